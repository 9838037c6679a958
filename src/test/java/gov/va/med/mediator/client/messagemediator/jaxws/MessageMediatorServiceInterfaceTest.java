/*
 * Publishes EchoMediator as a JAX-WS endpoint on a free local port and calls it through the
 * generated MessageMediatorServiceInterface client, which reads its WSDL from that endpoint. Each
 * of the three operations is checked by its echoed answer, showing that the request text and the
 * Boolean flag cross the wire intact.
 */
package gov.va.med.mediator.client.messagemediator.jaxws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.va.med.mediator.client.messagemediator.MessageMediatorInterface;

import java.net.ServerSocket;
import java.net.URL;

import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.ws.Endpoint;
import javax.xml.ws.WebServiceClient;

import org.junit.Test;

public class MessageMediatorServiceInterfaceTest {

    /** Answers with what it was called with. */
    @WebService(endpointInterface = "gov.va.med.mediator.client.messagemediator.MessageMediatorInterface",
            serviceName = "MessageMediatorServiceInterface", portName = "MessageMediatorInterfaceHttpPort",
            targetNamespace = "http://messagemediator.client.mediator.URL       ")
    public static class EchoMediator implements MessageMediatorInterface {
        public boolean isAlive() {
            return true;
        }

        public String processMessage(String hl7MessageRequest) {
            return "processed " + hl7MessageRequest;
        }

        public String processMessage(String hl7MessageRequest, Boolean persistOriginalMessage) {
            return "processed " + hl7MessageRequest + " persist=" + persistOriginalMessage;
        }
    }

    @Test
    public void clientCallsTheServiceAtTheGivenWsdl() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed at once so the endpoint
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String address = "http://localhost:" + port + "/mediator-ws/mediator-service";
        // Endpoint.publish serves the operations and, under ?wsdl, a WSDL built from
        // EchoMediator's annotations.
        Endpoint endpoint = Endpoint.publish(address, new EchoMediator());
        try {
            // The namespace comes from the client's own @WebServiceClient annotation, so the QName
            // matches the service the client expects, whose local name EchoMediator's serviceName
            // repeats.
            String namespace = MessageMediatorServiceInterface.class.getAnnotation(WebServiceClient.class).targetNamespace();
            MessageMediatorInterface mediator = new MessageMediatorServiceInterface(new URL(address + "?wsdl"),
                    new QName(namespace, "MessageMediatorServiceInterface")).getMessageMediatorInterfaceHttpPort();
            assertTrue(mediator.isAlive());
            assertEquals("processed MSH|1", mediator.processMessage("MSH|1"));
            // The Boolean reaches the server as true and is printed there by string concatenation.
            assertEquals("processed MSH|2 persist=true", mediator.processMessage("MSH|2", Boolean.TRUE));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            endpoint.stop();
        }
    }
}
