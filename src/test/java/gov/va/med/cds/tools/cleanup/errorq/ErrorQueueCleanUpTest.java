package gov.va.med.cds.tools.cleanup.errorq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gov.va.med.cds.exception.ResponseException;
import gov.va.med.cds.tools.cleanup.errorq.exception.ErrorQCleanupException;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.TextMessage;

import ca.uhn.hl7v2.parser.EncodingNotSupportedException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.jms.connection.SingleConnectionFactory;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/** Runs the start over the shipped configuration, pointed at an embedded broker and an in-memory database. */
public class ErrorQueueCleanUpTest {

    private static final String BROKER = "vm://cleanup?broker.persistent=false&broker.useJmx=false";
    private static final String CONFIG = "classpath:errorq-cleanup.xml";
    /** Held open so that the embedded broker outlives the run's own connection. */
    private static final SingleConnectionFactory CONNECTION_FACTORY = new SingleConnectionFactory(new ActiveMQConnectionFactory(BROKER));
    private static JdbcTemplate jdbc;

    @BeforeClass
    public static void setUp() {
        System.setProperty("jms.broker.url", BROKER);
        System.setProperty("jdbc.url", TestDatabase.url("cleanup"));
        System.setProperty("errorq.receive.timeout", "1000");
        jdbc = TestDatabase.create("cleanup");
    }

    private static JmsTemplate queue(String name) {
        JmsTemplate template = new JmsTemplate(CONNECTION_FACTORY);
        template.setDefaultDestinationName(name);
        template.setReceiveTimeout(500);
        return template;
    }

    private static String hl7(String app, String facility, String receiver, String dateTime, String type, String controlId, String body) {
        return "MSH|^~\\&|" + app + "|" + facility + "|" + receiver + "|200|" + dateTime + "||" + type + "|" + controlId + "|P|2.4\r"
                + "PID|1||100^^^USVHA^NI~200^^^USSSA^SS~7171^^^USVHA^PI||DOE^JOHN\r" + body;
    }

    private static Map<String, Object> logRow(String controlId) {
        return jdbc.queryForMap("select * from LOGGER.cds_errorq_process_log where request_id = ?", controlId);
    }

    @Test
    public void runDrainsTheErrorQueue() throws Exception {
        String now = new SimpleDateFormat("yyyyMMddHHmmssZ").format(new Date());
        String lab = hl7("LA7LAB", "^ATLANTA", "CDS", "20240101120000-0500", "ORU^R01", "508001",
                "OBR|1||LAB1^LA7^1.2.3^ISO|GLU\rOBX|1||GLU^Glucose|1|\"\"|mg/dL\r");
        String framedLab = "\u000b" + hl7("LA7LAB", "508^ATLANTA", "CDS", "20240101120000-0500", "ORU^R01", "508002",
                "OBR|1||LAB2^LA7|GLU\r") + "\u001c\r";
        String duplicate = hl7("HDRPREF", "508^ATLANTA", "CDS", "20240101120000-0500", "RDE^O11", "508003",
                "ORC|NW|1|RX1^PSO\rRXE|1^BID|ASPIRIN\r");
        jdbc.update("insert into PHARM.PHARMACY_ORDER values ('RX1', 'PSO', null, null, '20240101120000-0500')");
        String outOfDate = hl7("HDRVTLS", "508^ATLANTA", "CDS", "20200101120000-0500", "ORU^R01", "508004", "OBR|1||VS1^GMRV|BP\r");
        String noApp = hl7("", "508^ATLANTA", "CDS", "20240101120000-0500", "ORU^R01", "508006", "OBR|1||LAB3^LA7|GLU\r");
        String toHth = hl7("HDRVTLS", "508^ATLANTA", "HTH HDR", now, "ORU^R01", "508005", "OBR|1||VS2^GMRV|BP\r");

        JmsTemplate errorQueue = queue("CDS.ERRORQ");
        errorQueue.convertAndSend(lab);
        errorQueue.send(session -> {
            BytesMessage message = session.createBytesMessage();
            message.writeBytes(framedLab.getBytes(StandardCharsets.ISO_8859_1));
            return message;
        });
        errorQueue.convertAndSend(duplicate);
        errorQueue.convertAndSend(outOfDate);
        errorQueue.convertAndSend("<graph><correlation/></graph>");
        errorQueue.convertAndSend("NOT HL7");
        errorQueue.convertAndSend(noApp);
        errorQueue.convertAndSend(toHth);

        ErrorQueueCleanUp.main(new String[] {"-config", CONFIG});

        // Both lab messages forwarded, the first with PID-3.6.2 and MSH-4-2 filled from the facility map.
        JmsTemplate labQueue = queue("CDS.LA7LAB");
        BytesMessage forwarded = (BytesMessage) labQueue.receive();
        byte[] body = new byte[(int) forwarded.getBodyLength()];
        forwarded.readBytes(body);
        String forwardedText = new String(body, StandardCharsets.ISO_8859_1);
        assertTrue(forwardedText.contains("7171^^^USVHA^PI^&508|"));
        assertTrue(forwardedText.contains("OBX|1||GLU^Glucose|1||mg/dL"));
        assertEquals("508001", forwarded.getStringProperty("MessageControlId"));
        assertEquals("LA7LAB", forwarded.getStringProperty("SendingApp"));
        assertEquals("ATLANTA", forwarded.getStringProperty("SendingFacility"));
        assertEquals(1, forwarded.getIntProperty("CDSNumTimesProcessed"));
        assertEquals("T", logRow("508001").get("SUCCESS"));
        assertEquals("508002", labQueue.receive().getStringProperty("MessageControlId"));

        assertEquals("Y", logRow("508003").get("DUPLICATE"));
        assertNull(queue("CDS.HDRPREF").receive());

        assertEquals("BK", jdbc.queryForObject("select message_status from LOGGER.cds_errorq_message_backup where request_id = '508004'", String.class));
        assertEquals("R", logRow("508004").get("QUEUED_FOR_REPROCESS"));
        assertNull(queue("CDS.HDRVTLS").receive());

        assertEquals(1, (int) jdbc.queryForObject("select count(*) from LOGGER.cds_errorq_process_log where message_style = 'graph' and success = 'T'", Integer.class));

        // Left on the error queue: the replacements of the unparsable text and of the message with
        // no sending application, and the message the mediator could not route after its three attempts.
        TextMessage replacement = (TextMessage) errorQueue.receive();
        assertEquals("The message could not be parsed as HL7 v2.4.", replacement.getText());
        assertEquals(Integer.MAX_VALUE, replacement.getIntProperty("CDSNumTimesProcessed"));
        assertTrue(((TextMessage) errorQueue.receive()).getText().startsWith(
                "Failure to process the message in ErrorQ cleanup process: Unknown sending app (null)"));
        Message requeued = errorQueue.receive();
        assertEquals(3, requeued.getIntProperty("CDSNumTimesProcessed"));
        assertEquals("508005", requeued.getStringProperty("MessageControlId"));
        assertEquals(3, ((Number) logRow("508005").get("NUM_TIMES_PROCESSED")).intValue());
        assertEquals("Y", logRow("508005").get("QUEUED_FOR_REPROCESS"));
        assertNull(errorQueue.receive());

        Map<String, Object> run = jdbc.queryForMap("select * from LOGGER.cds_eq_process_run_log");
        assertEquals(CONFIG, run.get("CONFIG_FILE"));
        assertEquals(10, ((Number) run.get("PROCESSED_COUNT")).intValue());
    }

    /** Fails as the test says, in place of parsing. */
    private static class FailingParser extends ErrorQMessageParser {
        RuntimeException failure;

        @Override
        public String parseMessage(String aDecodedHl7Message, ErrorQueueCleanUpLogger anErrorQueueCleanUpLogger) {
            throw failure;
        }
    }

    private static ErrorQCleanupException response(String errorSection) {
        return new ErrorQCleanupException(new ResponseException(errorSection),
                "Error in response from CDS.  Response: <errorSection>" + errorSection + "</errorSection>");
    }

    @Test
    public void failuresAreRemovedReplacedOrRequeuedAsConfigured() throws Exception {
        Map<RuntimeException, String> expected = new LinkedHashMap<RuntimeException, String>();
        expected.put(response("DUPLICATE_MESSAGE"), null);
        expected.put(response("VDEF_REJECTED"), "The message was rejected by VDEF.");
        expected.put(response("HL7_SUPPORT_HAPI_ENCODE_EXCEPTION"), "CDS could not encode the HL7 message.");
        expected.put(response("SCHEMA_VALIDATION_FAILED"), "The message failed CDS schema validation.");
        expected.put(response("HDRII_OPERATION_FAILED"), "The HDR operation failed for the message.");
        expected.put(response("Unable to process message ErrorCode: 42 DisplayMessage: none"), "ErrorCode: 42 ");
        expected.put(response("other"), "Failure to process the message in CDS or message mediator. Look for the cause in cds application log table");
        expected.put(new ErrorQCleanupException("MSH 4.1 and MSH 4.2 in the message are empty"), "The message has no sending facility in MSH-4.");
        expected.put(new ErrorQCleanupException(new EncodingNotSupportedException("none"), "none"), "The message is not in a supported HL7 encoding.");
        expected.put(new ErrorQCleanupException(new DataRetrievalFailureException("down")), "The clinical database could not be read for the duplicate check.");
        expected.put(new ErrorQCleanupException("other"), "Failure to process the message in ErrorQ cleanup process: other");
        expected.put(new IllegalStateException("transient"), "MSH|original");

        try (FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext(CONFIG)) {
            AbstractErrorQListener listener = context.getBean("errorQListener", AbstractErrorQListener.class);
            FailingParser parser = new FailingParser();
            listener.setMessageParser(parser);
            JmsTemplate errorQueue = queue("CDS.ERRORQ");
            for (Map.Entry<RuntimeException, String> failure : expected.entrySet()) {
                parser.failure = failure.getKey();
                ActiveMQTextMessage message = new ActiveMQTextMessage();
                message.setText("MSH|original");
                listener.onMessage(message);
                Message sent = errorQueue.receive();
                if (failure.getValue() == null) {
                    assertNull(sent);
                } else {
                    assertEquals(failure.getKey().toString(), failure.getValue(), ((TextMessage) sent).getText());
                }
            }
        }
    }
}
