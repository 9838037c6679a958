/*
 * Takes each JMS message from an error queue, reads the body of a bytes or text message, strips
 * MLLP framing, and then either discards an MPI correlation graph or passes the HL7 text to the
 * injected parser. When handling fails, the kind of failure decides what happens next. An
 * ErrorQCleanupException is matched against configured token lists and maps. Depending on the
 * match, the message is dropped with nothing sent, replaced with an error text through the
 * subclass's sendWithConversionToPreventReprocessing, or requeued. Any other failure requeues the
 * raw body as a new text message. A GlobalValueObject set into ErrorQueueThreadLocal in onMessage
 * carries the incremented processed count to sendLowPriorityMessageForReprocessing, so it must be
 * set before any requeue.
 */
package gov.va.med.cds.tools.cleanup.errorq;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.parser.EncodingNotSupportedException;

import gov.va.med.cds.exception.ResponseException;
import gov.va.med.cds.tools.cleanup.errorq.exception.ErrorQCleanupException;
import gov.va.med.cds.util.MllpUtil;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.dao.DataAccessException;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;

/**
 * Subclasses supply only how a replacement message is sent. Spring injects the bean factory, which
 * is used to look up an errorQueueCleanUpLogger by name for every message.
 */
public abstract class AbstractErrorQListener  implements MessageListener, BeanFactoryAware{
    
    private static Log logger = LogFactory.getLog(AbstractErrorQListener.class);
    
    /**
     * Receives decoded text that has no <graph> element. Any ErrorQCleanupException it throws is
     * routed through processApplicationException.
     */
    private ErrorQMessageParser messageParser;  
    protected JmsTemplate jmsTemplate;  //Injected by the ErrorQ Cleanup Spring container.
    /**
     * Maps either an exact exception message or a fixed key (such as HL7Exception or
     * SchemaValidationException) to the text put in a replacement message.
     */
    private Map<String, String> exceptionsMap;
    /**
     * Each key is a substring searched for in the message of a failure caused by a
     * ResponseException. When a key matches, its value is the replacement text sent.
     */
    private Map<String, String> reprocessRejectionMap;
    /**
     * Substrings that, when found in a ResponseException-caused failure's message, cause the
     * original body to be requeued for another attempt.
     */
    private List<String> reprocessList; 
    /**
     * Substrings that, when found, end handling after logging the removal, with nothing sent back
     * to any queue.
     */
    private List<String> removeFromQueueList; 
    private BeanFactory beanFactory;
    /**
     * Incremented once for every received message, before any other work.
     */
    private AtomicCounter messageCounter;
    
	protected static final String REQUEST_ID = "REQUEST_ID";   	
	/**
	 * Indicates a template ID has not been provided.
	 */
	protected static final String NO_TEMPLATE_ID_PROVIDED = "NO_TEMPLATE_ID";
	/**
	 * Indicates a request ID has not been provided.
	 */
	protected static final String NO_REQUEST_ID_PROVIDED = "NO_REQUEST_ID";    
    
	/**
	 * Request id of the message being processed.
	 */	
	protected String requestId = null;
	
	/**
	 * JMS Message priority.
	 */		
	protected int jmsMessagePriority = -1;
       
    /**
     * Processes one error-queue message. ErrorQCleanupException, other runtime exceptions and
     * checked exceptions are caught and turned into a replacement, removal or requeue. An Error is
     * rethrown, and any other Throwable is wrapped in an Error, in both cases after the body has
     * been requeued.
     */
    public void onMessage(Message message) {
        //Grab the current count and increment it for this message
        messageCounter.incrementCount();
        // The catch blocks all build a String from this array, so a failure before the body is
        // read requeues empty text.
        byte[] messageBytes = new byte[0]; //Stays empty when the body cannot be read.
        String hl7Message = null; //Decoded.
        String jmsMessageId = null;
        if (logger.isDebugEnabled()) {
            logger.debug("Begin.");
        }
        // Looked up by name on each call rather than held in a field.
        ErrorQueueCleanUpLogger errorQueueCleanUpLogger = (ErrorQueueCleanUpLogger) beanFactory.getBean("errorQueueCleanUpLogger");
        errorQueueCleanUpLogger.logStart(message);
        //Get the current Message properties and initialize a new object to be stored in thread local.
        GlobalValueObject gvo = new GlobalValueObject();
        int count = getMessageNumberOfTimesProcessed(message);   //Read the number of times the message gets selected for processing, in case of an error.
        // Keeps a count already at Integer.MAX_VALUE from wrapping to a negative value. For
        // example, a first-time message has no property, reads 0 and is stored as 1.
        if(count < Integer.MAX_VALUE) {
            count ++;
        }
        // This object is placed in the thread local before the try block because the requeue paths
        // in the catch blocks read it back.
        gvo.setNumberOfTimeMessageProcessed(count);
        //Store it in the thread local for later use to re-queue messages.
        ErrorQueueThreadLocal.set(gvo);
        try {
            if (message instanceof BytesMessage) {
                BytesMessage bytesMsg = (BytesMessage)message;
                // getBodyLength returns a long and is cast to int here; readBytes then fills the
                // whole array.
                int msgLength = (int)bytesMsg.getBodyLength();
                messageBytes = new byte[msgLength];
                bytesMsg.readBytes(messageBytes);
            }  else if (message instanceof TextMessage) {
                TextMessage textMsg = (TextMessage)message;
                // getBytes uses the platform default charset, whereas the catch blocks turn the
                // bytes back into a String with the same default.
                messageBytes = textMsg.getText().getBytes();
            } else {
                logger.fatal(" Message is not of type BytesMessage or TextMessage");
                // Thrown inside the try, so it is caught below and goes through
                // processApplicationException like a parser failure.
                throw new ErrorQCleanupException("Unknown message type");
            }
            // Read only after the body, so a failure while reading the body leaves this null when
            // it is passed to logExceptionType.
            jmsMessageId = message.getJMSCorrelationID();
            hl7Message = decodeMessage(messageBytes);            
            errorQueueCleanUpLogger.logDecoded();
            // A message containing a <graph> element is only logged and completed: it is neither
            // parsed nor requeued.
            if(hl7Message.contains("<graph>")){
                errorQueueCleanUpLogger.logStyle("graph");
                errorQueueCleanUpLogger.logCdsExceptionDetail("Discarding MPI correlation message");
            }else{
                errorQueueCleanUpLogger.logStyle("regular");
                messageParser.parseMessage(hl7Message, errorQueueCleanUpLogger);
            }
            errorQueueCleanUpLogger.logComplete();
        } catch (ErrorQCleanupException eqe) {
            logger.error("ErrorQCleanupException occurred for the message ", eqe);
            errorQueueCleanUpLogger.logError(eqe);
            errorQueueCleanUpLogger.logExceptionType( jmsMessageId );
            // The raw body text, not the decoded HL7, is passed on, so any requeue sends the
            // original framing.
            processApplicationException(message, new String(messageBytes), eqe, errorQueueCleanUpLogger); 
        } catch (RuntimeException re) {
            logger.error("RuntimeException occurred for the message ", re);
            errorQueueCleanUpLogger.logError(re);            
            // Any runtime failure other than a cleanup exception requeues the body unchanged,
            // together with the incremented count.
            sendLowPriorityMessageForReprocessing(new String(messageBytes),errorQueueCleanUpLogger);
        } catch (Exception e) {
            logger.error("Exception occurred for the message ", e);
            errorQueueCleanUpLogger.logError(e);
            sendLowPriorityMessageForReprocessing(new String(messageBytes),errorQueueCleanUpLogger);
        } catch (Error err) {
            logger.error("Error occurred for the message ", err);
            errorQueueCleanUpLogger.logError(err);
            sendLowPriorityMessageForReprocessing(new String(messageBytes),errorQueueCleanUpLogger);
            // Rethrown after the requeue attempt so that it still propagates out of onMessage.
            throw err;
        } catch (Throwable t) {
            logger.error("Throwable occurred for the message ", t);
            errorQueueCleanUpLogger.logError(t);
            sendLowPriorityMessageForReprocessing(new String(messageBytes),errorQueueCleanUpLogger);
            // Wrapped because onMessage cannot declare a checked Throwable.
            throw new Error(t);
        }
        
       logger.debug(" End.");
    }
    
    
    /**
     * Chooses exactly one outcome for a cleanup failure, in a fixed order. If the cause is a
     * ResponseException, the exception message is checked against removeFromQueueList, then
     * reprocessRejectionMap, then reprocessList, then a set of fixed error strings, and the first
     * substring match wins. Otherwise the exact message is looked up in exceptionsMap and, failing
     * that, the type of the cause picks the key. Every path except removal and requeue sends a
     * replacement.
     */
    private void processApplicationException(Message message, String msg, RuntimeException rte, ErrorQueueCleanUpLogger errorQueueCleanUpLogger) { 
        String exceptionMsg = null;
        // In the ResponseException branch this must be non-null, since contains is called on it
        // directly.
        String runtimeExceptionMessage = rte.getMessage();
        boolean messageProcessed = false;            
        //Resubmitting CDS Exceptions
        if(rte.getCause() instanceof ResponseException) {
            //remove or replace based on the configuration			
            if (logger.isDebugEnabled()){
                logger.debug("processApplicationException - ResponseException.");
            }
            //Check "REMOVE ENTIRELY" cases    
            for (String token : removeFromQueueList) {		 
                // Matching is by containment, so a short token matches every message that includes
                // it anywhere.
                if (runtimeExceptionMessage.contains(token)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Removing message from queue due to: " + token);
                    }
                    errorQueueCleanUpLogger.logRemovedFromQueue();
                    messageProcessed = true;
                    break;
                }
			}
            //Check "REPLACE MESSAGE ON THE QUEUE" cases    
            if(!messageProcessed) {
                // When several keys match, the map's iteration order decides which replacement
                // text is used.
                for (String token : reprocessRejectionMap.keySet()) { 
                    if(runtimeExceptionMessage.contains(token)) {
                        //replace message as processed with error
                        sendWithConversionToPreventReprocessing(message, reprocessRejectionMap.get(token), errorQueueCleanUpLogger);
                        if (logger.isDebugEnabled()) {
                            logger.debug("Replaced message on queue as processed with error due to: " + token);
                        }
                        messageProcessed = true;
                        break;
                    }
                }
            }				
			//Check "REPLACE MESSAGE ON THE QUEUE FOR REPROCESSING" cases    
            if(!messageProcessed) {
                for (String token : reprocessList) { 
                    if(runtimeExceptionMessage.contains(token)) {
                        //send message for processing
                        sendLowPriorityMessageForReprocessing(msg, errorQueueCleanUpLogger);
                        if (logger.isDebugEnabled()) {
                            logger.debug("Replaced message on queue for reprocessing due to: " + token);
                        }
                        messageProcessed = true;
                        break;
                    }
                }
            }
            //Map other known errors to a replacement message
            if(!messageProcessed) {
                // Three spellings of a HAPI encoding failure all map to the same replacement key.
                if (runtimeExceptionMessage.contains("HL7_SUPPORT_HAPI_ENCODE_EXCEPTION") || runtimeExceptionMessage.contains("ca.uhn.hl7v2.HL7Exception: Can't encode group")
                    || runtimeExceptionMessage.contains("gov.va.med.cds.hapi.HL7SupportException")) {
                    //Send Message for processing but change msg only.                    
                    exceptionMsg = exceptionsMap.get("HL7_SUPPORT_HAPI_ENCODE_EXCEPTION");
                } else if (runtimeExceptionMessage.contains("gov.va.med.cds.xml.schema.SchemaValidationException") || runtimeExceptionMessage.contains("SCHEMA_VALIDATION_FAILED")) {
                    // Re-sending message with the "Schema Validation Exception" message.
                    exceptionMsg = exceptionsMap.get("SchemaValidationException");
                } else if (runtimeExceptionMessage.contains("HDRII_OPERATION_FAILED")) {
                    exceptionMsg = exceptionsMap.get("HDRII_OPERATION_FAILED");
                } else {
                    //CDS general exception not covered by the above mapping.
                    if(runtimeExceptionMessage.contains("Unable to process message") && runtimeExceptionMessage.contains("ErrorCode") && runtimeExceptionMessage.contains("DisplayMessage")) {
                        //Grab the bounded text to send an explanatory message back.
                        exceptionMsg = runtimeExceptionMessage.substring(runtimeExceptionMessage.indexOf("ErrorCode"), runtimeExceptionMessage.indexOf("DisplayMessage"));
                    } else {
                        //default to message substitute
                        exceptionMsg = "Failure to process the message in CDS or message mediator. Look for the cause in cds application log table";
                    }
                }
                // Reached after any of the mapping branches above. For a general message such as
                // "Unable to process message ErrorCode=X DisplayMessage=Y", the text sent is
                // "ErrorCode=X ", the span from ErrorCode up to but not including DisplayMessage.
                sendWithConversionToPreventReprocessing(message, exceptionMsg, errorQueueCleanUpLogger);                    
            }
        } else {  
            //Resubmit with replacement where the error is prevented by the mapping file.
            exceptionMsg = exceptionsMap.get(runtimeExceptionMessage);
            // The exact exception message is tried as a key first. A missing or empty mapping
            // falls through to the checks on the type of the cause.
            if (exceptionMsg != null && !exceptionMsg.equals("")) {
                sendWithConversionToPreventReprocessing(message, exceptionMsg, errorQueueCleanUpLogger); 
            } else if (rte.getCause() instanceof EncodingNotSupportedException) {
                exceptionMsg = exceptionsMap.get("EncodingNotSupportedException");
                sendWithConversionToPreventReprocessing(message, exceptionMsg, errorQueueCleanUpLogger);
            } else if (rte.getCause() instanceof HL7Exception) {
                exceptionMsg = exceptionsMap.get("HL7Exception");
                sendWithConversionToPreventReprocessing(message, exceptionMsg, errorQueueCleanUpLogger);
            } else if (rte.getCause() instanceof DataAccessException) {
                exceptionMsg = exceptionsMap.get("DataAccessException");
                sendWithConversionToPreventReprocessing(message, exceptionMsg, errorQueueCleanUpLogger);
            } else {
                // An unmapped failure still gets a replacement, which carries the original
                // exception message.
                exceptionMsg = "Failure to process the message in ErrorQ cleanup process: " + runtimeExceptionMessage;
                sendWithConversionToPreventReprocessing(message, exceptionMsg, errorQueueCleanUpLogger);
            }
        } 
    }

    /**
     * Wraps the bytes and asks MllpUtil to strip MLLP framing, passing ISO-8859-1 and the platform
     * default charset. When that returns null, it falls back to the raw bytes.
     */
    private String decodeMessage(byte[] messageBytes) {
        String decodedMessage = null;
        ByteBuffer byteBuffer = null;
        if(logger.isDebugEnabled()){
            logger.debug(" Begin.");
        }
        byteBuffer = ByteBuffer.wrap(messageBytes);        
        //Attempt to strip MLLP chars.
        byteBuffer = MllpUtil.decode(new ByteBuffer[]{byteBuffer}, true, Charset.forName("ISO-8859-1"), Charset.defaultCharset());
        if( byteBuffer != null) {
            // array() converts the whole backing array, regardless of the buffer's position and
            // limit, using the default charset.
            decodedMessage = new String(byteBuffer.array());
        } else {
            //Fall back to the raw bytes.
            decodedMessage = new String(messageBytes);        
        }
        if (logger.isDebugEnabled()) {
            logger.debug(" End.");
        }
        
        return decodedMessage;
    }   
    
    /**
     * Implemented by subclasses to send a replacement for the failed message, carrying
     * exceptionMsg, so that the original is not processed again.
     */
    abstract void sendWithConversionToPreventReprocessing(Message message, String exceptionMsg,ErrorQueueCleanUpLogger aErrorQueueCleanUpLogger);

    /**
     * Requeues the text as a new text message through jmsTemplate's default destination. The
     * header values and processed count are copied from the GlobalValueObject that onMessage
     * stored for this thread, so that object must already be set.
     */
    private void sendLowPriorityMessageForReprocessing(final String strMessage, ErrorQueueCleanUpLogger errorQueueCleanUpLogger) {
        final GlobalValueObject gvo = ErrorQueueThreadLocal.get();
        if(logger.isDebugEnabled()){
            logger.debug("AbstractErrorQListener.sendLowPriorityMessageForReprocessing - " + gvo.toString());
        }
        // The anonymous creator captures the final text and gvo, and it runs during send.
        jmsTemplate.send(new MessageCreator(){
            public Message createMessage(Session session) throws JMSException {            
                Message message = session.createTextMessage(strMessage);                
                message.clearProperties();//Clear the properties from the original message.
                message.setStringProperty(ErrorQueueConstant.MESSAGE_CONTROL_ID, gvo.getMessageControlId());
                message.setStringProperty(ErrorQueueConstant.SENDING_APP, gvo.getSendingApp());
                message.setStringProperty(ErrorQueueConstant.SENDING_FACILITY, gvo.getSendingFacility());
                message.setStringProperty(ErrorQueueConstant.MESSAGE_DATETIME, gvo.getMessageDateTime());
                // The count travels with the requeued message, so the next
                // getMessageNumberOfTimesProcessed continues from it instead of starting at 0.
                message.setIntProperty(ErrorQueueConstant.MESSAGE_PROCESSED_COUNT, gvo.getNumberOfTimeMessageProcessed());
                return message;
            }             
        }); 
        // Reached only when send returns without throwing.
        errorQueueCleanUpLogger.logRequeued(true);
    }

    /**
     * Sets the reprocessRejectionMap.
     */
    @Resource
    public void setReprocessRejectionMap(Map<String, String> reprocessRejectionMap) {
        this.reprocessRejectionMap = reprocessRejectionMap;
    }

    public void setReprocessList(List<String> reprocessList) {
        this.reprocessList = reprocessList;
    }

    public void setRemoveFromQueueList(List<String> removeFromQueueList) {
        this.removeFromQueueList = removeFromQueueList;
    }

    /**
     * Sets the messageParser.
     */
    public void setMessageParser(ErrorQMessageParser messageParser) {
        this.messageParser = messageParser;
    }

    public void setJmsTemplate(JmsTemplate jmsTemplate) {
        this.jmsTemplate = jmsTemplate;
    }

    public void setExceptionsMap(Map<String, String> exceptionsMap) {
        this.exceptionsMap = exceptionsMap;
    }
    
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;        
    }
    
    public void setMessageCounter(AtomicCounter messageCounter) {
        this.messageCounter = messageCounter;
    }
    
    /**
     * Returns 0 when the property is missing or unreadable, because every exception from
     * getIntProperty is swallowed. A message that was never requeued therefore reads 0.
     */
    protected int getMessageNumberOfTimesProcessed(Message msg) {
    	int numTimesProcessed = 0; 
    	try {
    		numTimesProcessed = msg.getIntProperty(ErrorQueueConstant.MESSAGE_PROCESSED_COUNT);
    	}catch(Exception e) {
    		//property may not have been set
    	}
    	return numTimesProcessed;
    }
}
