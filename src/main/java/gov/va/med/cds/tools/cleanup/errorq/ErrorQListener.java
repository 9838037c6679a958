package gov.va.med.cds.tools.cleanup.errorq;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.springframework.jms.core.MessageCreator;

/**
 * The error queue listener of the cleanup run. A message that cannot be processed is replaced on
 * the error queue by its error text, marked as processed so that the run's selector never takes
 * it again.
 */
public class ErrorQListener extends AbstractErrorQListener
{
	@Override
	void sendWithConversionToPreventReprocessing( Message message, final String exceptionMsg, ErrorQueueCleanUpLogger aErrorQueueCleanUpLogger )
	{
		final GlobalValueObject gvo = ErrorQueueThreadLocal.get();
		jmsTemplate.send( new MessageCreator() {
			public Message createMessage( Session session ) throws JMSException
			{
				Message replacement = session.createTextMessage( exceptionMsg );
				replacement.setStringProperty( ErrorQueueConstant.MESSAGE_CONTROL_ID, gvo.getMessageControlId() );
				replacement.setStringProperty( ErrorQueueConstant.SENDING_APP, gvo.getSendingApp() );
				replacement.setStringProperty( ErrorQueueConstant.SENDING_FACILITY, gvo.getSendingFacility() );
				replacement.setStringProperty( ErrorQueueConstant.MESSAGE_DATETIME, gvo.getMessageDateTime() );
				replacement.setIntProperty( ErrorQueueConstant.MESSAGE_PROCESSED_COUNT, Integer.MAX_VALUE );
				return replacement;
			}
		} );
		aErrorQueueCleanUpLogger.logRequeued( false );
	}
}
