/*
 * Stand-in for the message mediator web service, the server that MessageMediatorServiceInterface
 * calls. The real service is another program; this one does the mediator's work with the
 * project's own JmsMessageMediatorDelegate (organisation VHA): it sends each message to the queue
 * named after its sending application, for the applications given on its command line.
 *
 * Run, after the build, with the broker of the README's run section:
 *   java -cp "target/classes:target/lib/*" stubs/MessageMediatorService.java ADDRESS BROKER_URL APPLICATION...
 * for example
 *   java -cp "target/classes:target/lib/*" stubs/MessageMediatorService.java http://localhost:8088/mediator-ws/mediator-service tcp://localhost:61616 LA7LAB
 */
import gov.va.med.mediator.client.messagemediator.JmsMessageMediatorDelegate;

import java.util.HashMap;
import java.util.Map;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.springframework.jms.connection.CachingConnectionFactory;
import org.springframework.jms.core.JmsTemplate;

@WebService(endpointInterface = "gov.va.med.mediator.client.messagemediator.MessageMediatorInterface",
        serviceName = "MessageMediatorServiceInterface", portName = "MessageMediatorInterfaceHttpPort",
        targetNamespace = "http://messagemediator.client.mediator.URL       ")
public class MessageMediatorService extends JmsMessageMediatorDelegate {

    public static void main(String[] args) {
        String address = args[0];
        CachingConnectionFactory connectionFactory = new CachingConnectionFactory(new ActiveMQConnectionFactory(args[1]));
        Map<String, JmsTemplate> templates = new HashMap<String, JmsTemplate>();
        for (int i = 2; i < args.length; i++) {
            JmsTemplate template = new JmsTemplate(connectionFactory);
            template.setDefaultDestinationName(args[i]);
            templates.put(args[i], template);
        }
        MessageMediatorService service = new MessageMediatorService();
        service.setSendingOrganization("VHA");
        service.setSendingApplicationToJmsTemplateMap(templates);
        Endpoint.publish(address, service);
        System.out.println("Message mediator stand-in: " + address + "?wsdl");
    }
}
