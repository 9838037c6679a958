package gov.va.med.cds.tools.cleanup.errorq;

import java.io.File;

import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.jms.core.JmsTemplate;

/**
 * Runs the error queue cleanup once: takes every message the selector lets through off the error
 * queue and hands it to the listener, until a receive times out.
 *
 * Usage: java gov.va.med.cds.tools.cleanup.errorq.ErrorQueueCleanUp -config SPRING_RESOURCE
 * where SPRING_RESOURCE is a file path or, for the shipped one, classpath:errorq-cleanup.xml.
 */
public class ErrorQueueCleanUp
{
	private static Log logger = LogFactory.getLog( ErrorQueueCleanUp.class );

	public static void main( String[] args )
	{
		GetArgs getArgs = new GetArgs( ErrorQueueCleanUp.class, args, "config", "config", GetArgs.BINARY_ONLY );
		String config = getArgs.getArg( "config" );

		// Spring reads a plain path as relative to the working directory even when it is absolute
		String location = new File( config ).isAbsolute() ? "file:" + config : config;

		try ( FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext( location ) ) {
			ErrorQueueCleanUpLogger runLogger = context.getBean( "errorQueueCleanUpLogger", ErrorQueueCleanUpLogger.class );
			long runId = runLogger.logProcessStart( config );

			JmsTemplate errorQueue = context.getBean( "errorQueueJmsTemplate", JmsTemplate.class );
			MessageListener listener = context.getBean( "errorQListener", MessageListener.class );
			String messageSelector = context.getBean( "messageSelector", String.class );
			Message message;
			while ( ( message = errorQueue.receiveSelected( messageSelector ) ) != null ) {
				listener.onMessage( message );
			}

			long count = context.getBean( "messageCounter", AtomicCounter.class ).getCount();
			runLogger.logProcessFinish( runId, count );
			logger.info( "Run " + runId + " finished." );
			System.out.println( "Error queue cleanup processed " + count + " messages." );
		}
	}
}
