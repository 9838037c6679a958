package gov.va.med.cds.tools.cleanup.errorq;

/**
 * Handles a parsed error queue message for its sending application.
 */
public interface ErrorQMessageHandlerInterface
{
	String handleMessage( String hl7Message, String clinicalTableName, EntityIdentifier entityIdentifier,
			String messageDateTime, ErrorQueueCleanUpLogger anErrorQueueCleanUpLogger );
}
