/*
 * Drives JmsMessageMediatorDelegate against an embedded, non-persistent ActiveMQ broker and reads
 * each sent message back from the queue it should reach. The delegate gets one JmsTemplate per
 * queue name and the organisation VHA, and setUp puts a GlobalValueObject into
 * ErrorQueueThreadLocal on the test thread, whose values come back as JMS properties. The tests
 * cover routing by sending application, by receiving application for TIUHL7, the HTH vitals queue,
 * the DOD queue, and the error text returned when no queue fits.
 */
package gov.va.med.mediator.client.messagemediator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gov.va.med.cds.tools.cleanup.errorq.ErrorQueueThreadLocal;
import gov.va.med.cds.tools.cleanup.errorq.GlobalValueObject;

import java.util.HashMap;
import java.util.Map;

import javax.jms.BytesMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Before;
import org.junit.Test;
import org.springframework.jms.connection.SingleConnectionFactory;
import org.springframework.jms.core.JmsTemplate;

public class JmsMessageMediatorDelegateTest {

    /** One shared connection keeps the embedded broker, and its messages, alive between sends. */
    private static final SingleConnectionFactory CONNECTION_FACTORY = new SingleConnectionFactory(
            new ActiveMQConnectionFactory("vm://mediator?broker.persistent=false&broker.useJmx=false"));

    /**
     * A new delegate per test, as JUnit makes a new instance for each, so the DOD test's change of
     * organisation does not carry over.
     */
    private final JmsMessageMediatorDelegate mediator = new JmsMessageMediatorDelegate();

    private static JmsTemplate template(String queue) {
        JmsTemplate template = new JmsTemplate(CONNECTION_FACTORY);
        template.setDefaultDestinationName(queue);
        // receive waits up to two seconds and returns null if nothing arrives, so a missing send
        // shows as a failed assertion instead of a hang.
        template.setReceiveTimeout(2000);
        return template;
    }

    @Before
    public void setUp() {
        Map<String, JmsTemplate> templates = new HashMap<String, JmsTemplate>();
        // The map keys are also the queue names; the delegate looks up a template by the name its
        // routing chooses, such as the sending application LA7LAB.
        for (String queue : new String[] {"LA7LAB", "TIUHL7", "RADIOLOGY", "HDRVTLS", "HDRVTLS-HTH", "CHDR_QUEUE"}) {
            templates.put(queue, template(queue));
        }
        mediator.setSendingApplicationToJmsTemplateMap(templates);
        mediator.setSendingOrganization("VHA");
        // These values are read back as message properties in the first test, for example 2 as the
        // int property CDSNumTimesProcessed.
        GlobalValueObject gvo = new GlobalValueObject();
        gvo.setSendingApp("LA7LAB");
        gvo.setMessageControlId("5081234");
        gvo.setSendingFacility("ATLANTA");
        gvo.setMessageDateTime("20240101120000-0500");
        gvo.setNumberOfTimeMessageProcessed(2);
        ErrorQueueThreadLocal.set(gvo);
    }

    private static String body(BytesMessage message) throws Exception {
        // Reads the whole body in one call into an array sized by its length.
        byte[] bytes = new byte[(int) message.getBodyLength()];
        message.readBytes(bytes);
        // ISO-8859-1 maps each byte to one character, so the text can be compared with the string
        // that was sent.
        return new String(bytes, "ISO-8859-1");
    }

    @Test
    public void vhaMessageGoesToItsSendingApplicationsQueueWithThreadLocalProperties() throws Exception {
        String hl7 = "MSH|^~\\&|LA7LAB|508^ATLANTA|CDS|200|20240101120000-0500||ORU^R01|5081234|P|2.4\rPID|1\r";
        // The two-argument call with TRUE shows up as persistOriginalMessage true, and the other
        // properties match what setUp stored.
        assertEquals("SUCCESS", mediator.processMessage(hl7, Boolean.TRUE));
        BytesMessage sent = (BytesMessage) template("LA7LAB").receive();
        assertEquals(hl7, body(sent));
        assertTrue(sent.getBooleanProperty("persistOriginalMessage"));
        assertEquals("LA7LAB", sent.getStringProperty("SendingApp"));
        assertEquals("5081234", sent.getStringProperty("MessageControlId"));
        assertEquals("ATLANTA", sent.getStringProperty("SendingFacility"));
        assertEquals("20240101120000-0500", sent.getStringProperty("MessageDateTime"));
        assertEquals(2, sent.getIntProperty("CDSNumTimesProcessed"));
    }

    @Test
    public void tiuMessageGoesByReceivingApplicationWithMsa2AsCorrelationId() throws Exception {
        // For TIUHL7 the queue is picked by the receiving application in MSH-5, here RADIOLOGY,
        // and MSA-2, ORIG42, becomes the JMS correlation id; the one-argument call leaves
        // persistOriginalMessage false.
        String toRadiology = "MSH|^~\\&|TIUHL7|508|RADIOLOGY|200|20240101||ACK|1|P|2.4\rMSA|AA|ORIG42\r";
        assertEquals("SUCCESS", mediator.processMessage(toRadiology));
        BytesMessage sent = (BytesMessage) template("RADIOLOGY").receive();
        assertEquals("ORIG42", sent.getJMSCorrelationID());
        assertTrue(!sent.getBooleanProperty("persistOriginalMessage"));

        // NOWHERE has no template, so the message falls back to the TIUHL7 queue.
        String toUnknown = "MSH|^~\\&|TIUHL7|508|NOWHERE|200|20240101||ACK|2|P|2.4\rMSA|AA|ORIG43\r";
        assertEquals("SUCCESS", mediator.processMessage(toUnknown));
        assertEquals("ORIG43", template("TIUHL7").receive().getJMSCorrelationID());
    }

    @Test
    public void vitalsForHthGoToTheirOwnQueue() throws Exception {
        // HDRVTLS addressed to the receiving application HTH HDR goes to HDRVTLS-HTH.
        String hth = "MSH|^~\\&|HDRVTLS|508|HTH HDR|200|20240101||ORU^R01|1|P|2.4\r";
        assertEquals("SUCCESS", mediator.processMessage(hth));
        assertEquals(hth, body((BytesMessage) template("HDRVTLS-HTH").receive()));
        JmsTemplate vitals = template("HDRVTLS");
        // A short wait is enough to show that nothing went to the plain HDRVTLS queue.
        vitals.setReceiveTimeout(200);
        assertNull(vitals.receive());
    }

    @Test
    public void dodMessagesGoToTheChdrQueue() throws Exception {
        // Under DOD the sending application ANYAPP, which has no template, still reaches
        // CHDR_QUEUE.
        mediator.setSendingOrganization("DOD");
        String hl7 = "MSH|^~\\&|ANYAPP|DOD|CDS|200|20240101||ORU^R01|1|P|2.4\r";
        assertEquals("SUCCESS", mediator.processMessage(hl7));
        assertEquals(hl7, body((BytesMessage) template("CHDR_QUEUE").receive()));
    }

    @Test
    public void ihsAndUnknownApplicationsAnswerAnErrorSection() {
        String unknown = "MSH|^~\\&|UNKNOWNAPP|508|CDS|200|20240101||ORU^R01|1|P|2.4\r";
        // UNKNOWNAPP has no queue, so the answer is an error section ending with a timestamp of
        // four digits and five dot-separated digit pairs, then a space.
        assertTrue(mediator.processMessage(unknown).matches("<errorSection>CDS-Socket-Facade: Error sending message to queue\\. "
                + "\\d{4}\\.\\d\\d\\.\\d\\d\\.\\d\\d\\.\\d\\d\\.\\d\\d </errorSection>"));
        // Under IHS the same message also yields an error section.
        mediator.setSendingOrganization("IHS");
        assertTrue(mediator.processMessage(unknown).startsWith("<errorSection>"));
    }
}
