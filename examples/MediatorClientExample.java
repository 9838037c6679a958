/*
 * Calls a message mediator web service through the JAX-WS client, with the WSDL URL given:
 *   java -cp "target/classes:target/lib/*" examples/MediatorClientExample.java WSDL_URL HL7_FILE
 */
import gov.va.med.mediator.client.messagemediator.MessageMediatorInterface;
import gov.va.med.mediator.client.messagemediator.jaxws.MessageMediatorServiceInterface;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.namespace.QName;
import javax.xml.ws.WebServiceClient;

public class MediatorClientExample {

    public static void main(String[] args) throws Exception {
        // The file is read as ISO-8859-1, which maps each byte to one char, so no byte of the HL7
        // message is lost or replaced when it becomes a String.
        String hl7Message = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.ISO_8859_1);
        // The namespace comes from the generated service class's @WebServiceClient annotation, so
        // the QName below matches that class without a copy of the namespace string.
        String namespace = MessageMediatorServiceInterface.class.getAnnotation(WebServiceClient.class).targetNamespace();
        // The service is built from the WSDL at args[0], and its HTTP port is a proxy that sends
        // each call to the endpoint.
        MessageMediatorInterface mediator = new MessageMediatorServiceInterface(new URL(args[0]),
                new QName(namespace, "MessageMediatorServiceInterface")).getMessageMediatorInterfaceHttpPort();

        System.out.println("isAlive: " + mediator.isAlive());
        // This overload goes out as the processMessage operation.
        System.out.println("processMessage: " + mediator.processMessage(hl7Message));
        // The two-argument overload goes out as processMessageWithPersist, because
        // MessageMediatorInterface gives it its own operation name.
        System.out.println("processMessage, persistOriginalMessage=true: " + mediator.processMessage(hl7Message, Boolean.TRUE));
    }
}
