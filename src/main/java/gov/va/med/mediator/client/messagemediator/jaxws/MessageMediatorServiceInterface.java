package gov.va.med.mediator.client.messagemediator.jaxws;

import gov.va.med.mediator.client.messagemediator.MessageMediatorInterface;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

/**
 * JAX-WS client for the message mediator service.
 * 
 * Besides the default WSDL location, the WSDL URL and service name can be
 * supplied by the caller.
 */
@WebServiceClient(name = "MessageMediatorServiceInterface", targetNamespace = "http://messagemediator.client.mediator.URL       ", wsdlLocation = "http://IP              /mediator-ws/mediator-service?wsdl")
public class MessageMediatorServiceInterface
    extends Service
{

    private final static URL MESSAGEMEDIATORSERVICEINTERFACE_WSDL_LOCATION;
    private final static Logger logger = Logger.getLogger(MessageMediatorServiceInterface.class.getName());
    static {
    	URL url = null;
        try {
            URL baseUrl;
            baseUrl = MessageMediatorServiceInterface.class.getResource(".");
	    // The spec is an absolute URL, so it overrides baseUrl; the class-relative base would only
	    // matter if the spec were relative.
	    url = new URL(baseUrl, "http://IP              /mediator-ws/mediator-service?wsdl");
        } catch (MalformedURLException e) {
            logger.warning("Failed to create URL for the wsdl Location: 'http://IP              /mediator-ws/mediator-service?wsdl', retrying as a local file");
            logger.warning(e.getMessage());
        }
        // If parsing failed, url is still null here, and that null is what the no-argument
        // constructor passes as the WSDL location.
        MESSAGEMEDIATORSERVICEINTERFACE_WSDL_LOCATION = url;
    }

    /**
     * Allows the location of the WSDL to be supplied at runtime.
     */
    public MessageMediatorServiceInterface(URL wsdlLocation, QName serviceName) {
    	super(wsdlLocation, serviceName);
    }

    public MessageMediatorServiceInterface() {
    	super(MESSAGEMEDIATORSERVICEINTERFACE_WSDL_LOCATION, new QName("http://messagemediator.client.mediator.URL       ", "MessageMediatorServiceInterface"));
    }

    /**
     * 
     * @return
     *     returns MessageMediatorInterface
     */
    @WebEndpoint(name = "MessageMediatorInterfaceHttpPort")
    public MessageMediatorInterface getMessageMediatorInterfaceHttpPort() {
        // The local part must match the @WebEndpoint name and the port name in the WSDL, or
        // getPort cannot find the port.
        return super.getPort(new QName("http://messagemediator.client.mediator.URL       ", "MessageMediatorInterfaceHttpPort"), MessageMediatorInterface.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns MessageMediatorInterface
     */
    @WebEndpoint(name = "MessageMediatorInterfaceHttpPort")
    public MessageMediatorInterface getMessageMediatorInterfaceHttpPort(WebServiceFeature... features) {
        // Same port lookup, with the given features applied to the returned proxy.
        return super.getPort(new QName("http://messagemediator.client.mediator.URL       ", "MessageMediatorInterfaceHttpPort"), MessageMediatorInterface.class, features);
    }

}
