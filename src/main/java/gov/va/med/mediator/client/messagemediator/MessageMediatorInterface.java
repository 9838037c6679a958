package gov.va.med.mediator.client.messagemediator;

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * The message mediator: takes an HL7 message and sends it on. Also the service endpoint interface
 * of the message mediator web service. RPC style, with its own operation name for the second
 * processMessage, so the two overloads stay apart on the wire.
 */
@WebService(targetNamespace = "http://messagemediator.client.mediator.URL       ")
@SOAPBinding(style = SOAPBinding.Style.RPC)
public interface MessageMediatorInterface {

   @WebMethod
   boolean isAlive();

   @WebMethod
   String processMessage(String hl7MessageRequest);

   @WebMethod(operationName = "processMessageWithPersist")
   String processMessage(String hl7MessageRequest, Boolean persistOriginalMessage);
}
