package gov.va.med.mediator.client.messagemediator;

import gov.va.med.cds.tools.cleanup.errorq.ErrorQueueConstant;
import gov.va.med.cds.tools.cleanup.errorq.ErrorQueueThreadLocal;
import gov.va.med.cds.tools.cleanup.errorq.GlobalValueObject;
import gov.va.med.cds.util.DateTimeUtil;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Map;
import java.util.Scanner;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;

/**
 * Routes an HL7 message to the JMS template configured for its sending organization and
 * application. Failures are returned as an errorSection string, never thrown.
 */
public class JmsMessageMediatorDelegate implements
      MessageMediatorInterface {

   public static final String SUCCESS = "SUCCESS";
   public static final String ERROR_SECTION = "errorSection";

   private static Log logger = LogFactory
         .getLog(JmsMessageMediatorDelegate.class);
   private Map<String, JmsTemplate> sendingApplicationToJmsTemplateMap;

   private SendingOrganization sendingOrganization;
   private String sendingApplication;
   private JmsTemplate runtimeJmsTemplate;

   private enum SendingOrganization {
      VHA, DOD, IHS
   }

   private static final String TIUHL7 = "TIUHL7";

   /**
    * @param runtimeJmsTemplate
    */
   public void setRuntimeJmsTemplate(JmsTemplate runtimeJmsTemplate) {
      this.runtimeJmsTemplate = runtimeJmsTemplate;
   }

   @Override
   public boolean isAlive() {
      return true;
   }

   @Override
   public String processMessage(String hl7MessageRequest) {
      // persistOriginalMessage defaults to false.
      return processMessage(hl7MessageRequest, Boolean.valueOf(false));
   }

   @Override
   public String processMessage(String hl7MessageRequest,
         Boolean persistOriginalMessage) {

      JmsTemplate jmsTemplate = null;
      String receivingAppKey = null;

      try {

         if (logger.isDebugEnabled())
            logger.debug("JmsMessageMediator.Delegate.processMessage() ->sendingOrganization: '"
                  + sendingOrganization + "'");

         // A null sendingOrganization throws here. Like every failure in this try block, it
         // becomes the error string returned below.
         switch (sendingOrganization) {

         case VHA:
            String sendingApplication = getMessageSendingApplication(hl7MessageRequest);

            if (logger.isDebugEnabled())
               logger.debug("JmsMessageMediator.Delegate.processMessage() ->sendingApplication: '"
                     + sendingApplication + "'");

            // TIU messages are routed by their receiving application, falling back to the sending application
            if (sendingApplication.equals(TIUHL7)) {
                try {
                    receivingAppKey = getReceivingApplication(hl7MessageRequest);

                    if (receivingAppKey != null) {
                        jmsTemplate = sendingApplicationToJmsTemplateMap.get(receivingAppKey);
                    }
                } catch (Exception e) {
                    if (null == jmsTemplate) {
                        jmsTemplate = sendingApplicationToJmsTemplateMap
                        .get(sendingApplication);
                    }

                }  finally {
                    // Falling back to the sending application also covers a receiving application
                    // that is blank, has no template, or could not be parsed.
                    if (null == jmsTemplate) {
                        jmsTemplate = sendingApplicationToJmsTemplateMap
                        .get(sendingApplication);
                    }
                }

            } else {
                jmsTemplate = sendingApplicationToJmsTemplateMap.get(sendingApplication);
            }

            if (jmsTemplate == null) {
               throw new IllegalArgumentException(String.format(
                     "No JMS Template defined for '%s'.", sendingApplication));
            }
            break;

         case DOD:
            // DoD messages all go to the CHDR queue.
            jmsTemplate = sendingApplicationToJmsTemplateMap.get("CHDR_QUEUE");
            break;

         default:
            // IHS reaches this branch, so only VHA and DOD messages are ever sent.
            throw new IllegalArgumentException("Invalid sending orgainzation.");
         }

         sendFromJMSTemplate(jmsTemplate, hl7MessageRequest, persistOriginalMessage);

      } catch (Exception e) {
         logger.error("Error processing message.", e); // NOPMD
         // e.getMessage() may be null; getVDEFString then yields an empty token.
         return createErrorMessage(e.getMessage());
      }

      // Return SUCCESS after the message is sent.
      if (logger.isDebugEnabled())
         logger.debug("JmsMessageMediator.Delegate.processMessage() return: '"
               + JmsMessageMediatorDelegate.SUCCESS + "'");

      return JmsMessageMediatorDelegate.SUCCESS;
   }
   /**
    * This Method will Pull out the Value of the receiving application from the supplied HL7 String
    *
    *
    * @param hl7MessageRequest
    * @return
    */
   private String getReceivingApplication(String hl7MessageRequest) {
      String receivingApplication = "";
      String[] parsedMSH = null;

      if (hl7MessageRequest != null && hl7MessageRequest.startsWith("MSH")) {
         char fieldSeparator = hl7MessageRequest.charAt(3);
         // The separator is escaped so that '|' is split on literally. The whole message is split,
         // so slot 1 is MSH-2 and slot 4 is MSH-5.
         parsedMSH = hl7MessageRequest.split ("\\"+fieldSeparator);
         // A message with fewer fields throws here, and the caller then falls back to the sending
         // application.
         receivingApplication = parsedMSH[4];
      }

      return receivingApplication;
   }
   /**
    * This Method will Pull out the Value of the ofiginal Message Control ID from the supplied HL7 String
    *
    *
    * @param hl7MessageRequest
    * @return
    */
   private String getOriginalMessageControlId(String hl7MessageRequest) {
      Scanner scanner = new Scanner(hl7MessageRequest);

      String messageControlId = "";
      String parsedMSA = null;

      if (hl7MessageRequest != null && hl7MessageRequest.startsWith("MSH")) {

         String[] parsedHl7Message = null;
         char fieldSeparator = hl7MessageRequest.charAt(3);
         //this will only pull out the first MSA segment
         while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            // Scanner ends a line at \r, \n or \r\n, so each segment is read as one line.
            if (line.startsWith("MSA")) {
               parsedMSA = line;
               break;
            }
         }
         scanner.close();
         if (parsedMSA != null){
            parsedHl7Message = parsedMSA.split ("\\"+fieldSeparator);
         }

         if(parsedHl7Message != null){
            // Slot 2 is MSA-2, the control id of the acknowledged message. With no MSA line the
            // result stays empty.
            messageControlId = parsedHl7Message[2];
          }

         return messageControlId;
      }
      return messageControlId;
   }

   /**
    * Create an error message which can be returned to the caller.
    *
    * @param message
    * @return
    */
   protected String createErrorMessage(String message) {
      // For "send failed VDEF123 retry" the result is "<errorSection>CDS-Socket-Facade: Error
      // sending message to queue. <date> VDEF123</errorSection>".
      String vdef = getVDEFString(message);

      String date = createMessageDateTime();

      String errorMessage = "<"+ERROR_SECTION+">CDS-Socket-Facade: Error sending message to queue. "
            + date + " " + vdef + "</"+ERROR_SECTION+">";
      return errorMessage;
   }


   /**
    * Extracts the VDEF token from the message, or an empty string if there is none.
    *
    * @param message
    * @return
    */
   protected String getVDEFString(String message) {

      if (message == null) {
         return "";
      }

      int beginIndex = message.indexOf("VDEF");
      if (beginIndex < 0) {
         return "";
      }

      // The token runs from the first "VDEF" to the next space, or to the end of the message.
      String vdefString = message.substring(beginIndex);
      return (vdefString.indexOf(" ") < 0) ? vdefString : vdefString
            .substring(0, vdefString.indexOf(" "));
   }
   /**
    * Pulls the sending application out of the MSH segment of the supplied HL7 String.
    *
    * HDRVTLS messages whose receiving application is 'HTH HDR' get '-HTH' appended,
    * so that HTH messages are differentiated from the other HDRVTLS messages.
    *
    * @param hl7MessageRequest
    * @return
    * @throws Exception
    */
   public String getMessageSendingApplication(String hl7MessageRequest) throws Exception {
      String messageSendingApplication = "";
      String[] parsedMSH = null;
      if (hl7MessageRequest != null && hl7MessageRequest.startsWith("MSH")) {
         // pull out all the fields from the MSH segment, and then test
         char fieldSeparator = hl7MessageRequest.charAt(3);
         parsedMSH = hl7MessageRequest.split ("\\"+fieldSeparator);
         // Slot 2 is MSH-3, because slot 1 holds the encoding characters, MSH-2.
         messageSendingApplication = parsedMSH[2];
      }

      // The length check guards slot 4, MSH-5, for short messages.
      if ("HDRVTLS".equals(messageSendingApplication) &&
            parsedMSH != null &&
            parsedMSH.length > 4 &&
            "HTH HDR".equals(parsedMSH[4])) {
         messageSendingApplication += "-HTH";
      }

      return messageSendingApplication;
   }
   public void setSendingOrganization(String sendingOrganization) {
      // Only the exact names VHA, DOD and IHS are accepted; any other name throws
      // IllegalArgumentException.
      this.sendingOrganization = SendingOrganization
            .valueOf(sendingOrganization);
   }

   public void setSendingApplicationToJmsTemplateMap(
         Map<String, JmsTemplate> sendingApplicationToJmsTemplateMap) {
      this.sendingApplicationToJmsTemplateMap = sendingApplicationToJmsTemplateMap; // NOPMD
   }

   public void sendFromJMSTemplate(JmsTemplate jmsTemplate,
         final String hl7MessageRequest, final Boolean persistOriginalMessage) {

       jmsTemplate.send(new MessageCreator() {

         public Message createMessage(Session session) throws JMSException {
             BytesMessage message = session.createBytesMessage();
             message.setBooleanProperty(
                     "persistOriginalMessage",
                     persistOriginalMessage.booleanValue());

             // ISO-8859-1 writes one byte per character, and characters outside it are replaced.
             Charset charset = Charset.forName("ISO-8859-1");
             ByteBuffer buffer=charset.encode(hl7MessageRequest);

             // TIU messages are correlated by the original message control id from the MSA segment
             try {
                 // A failure here only leaves the correlation id unset; the message is still sent.
                 if (getMessageSendingApplication(hl7MessageRequest).equals(TIUHL7)) {
                     message.setJMSCorrelationID(getOriginalMessageControlId(hl7MessageRequest));
                 }
             }catch (Exception e) {
                 //DO NOTHING IF UNABLE
             }

             message.writeBytes(buffer.array());

             /*
              * Get parsed out values from the ThreadLocalObject and set
              * the JMS properties in the message
              */
             GlobalValueObject gvo = ErrorQueueThreadLocal.get();

             if (logger.isDebugEnabled()) {
                 logger.debug("==============================================================================");
                 logger.debug("JmsMessageMediatorDelegate.sendFromJMSTemplate() - "+gvo.toString());
                 logger.debug("==============================================================================");
             }
             message.setStringProperty(ErrorQueueConstant.SENDING_APP, getSendingApplication());
             message.setStringProperty(ErrorQueueConstant.MESSAGE_CONTROL_ID, gvo.getMessageControlId());
             message.setStringProperty(ErrorQueueConstant.SENDING_APP, gvo.getSendingApp());
             message.setStringProperty(ErrorQueueConstant.SENDING_FACILITY, gvo.getSendingFacility());
             message.setStringProperty(ErrorQueueConstant.MESSAGE_DATETIME, gvo.getMessageDateTime());
             message.setIntProperty(ErrorQueueConstant.MESSAGE_PROCESSED_COUNT, gvo.getNumberOfTimeMessageProcessed());

             return message;
         }
       });
   }

   /**
    * @return the current date and time as formatted by DateTimeUtil
    */
   protected String createMessageDateTime() {
      return (DateTimeUtil.getDateTimeDotSeparated((new Date()).getTime(),
            null));
   }


   /**
   * @return the sendingApplication
   */
   public String getSendingApplication() {
      return sendingApplication;
   }
}
