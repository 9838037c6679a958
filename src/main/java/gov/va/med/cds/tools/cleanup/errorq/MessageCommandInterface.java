package gov.va.med.cds.tools.cleanup.errorq;

/**
 * Sends an HL7 message on and returns the answer.
 */
public interface MessageCommandInterface
{
	String execute( String hl7Message, boolean persistOriginalMessage );
}
