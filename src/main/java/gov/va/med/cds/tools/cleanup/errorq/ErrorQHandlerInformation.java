package gov.va.med.cds.tools.cleanup.errorq;

/**
 * What the parser needs for one sending application: its handler, the clinical table checked for
 * duplicates and the segment (/ORC-3 or /OBR-3) holding the record identifier.
 */
public class ErrorQHandlerInformation
{
	private ErrorQMessageHandlerInterface messageHandler;
	private String hdrTableName;
	private String hl7RecordIdSegment;

	public ErrorQMessageHandlerInterface getMessageHandler()
	{
		return messageHandler;
	}

	public void setMessageHandler( ErrorQMessageHandlerInterface messageHandler )
	{
		this.messageHandler = messageHandler;
	}

	public String getHdrTableName()
	{
		return hdrTableName;
	}

	public void setHdrTableName( String hdrTableName )
	{
		this.hdrTableName = hdrTableName;
	}

	public String getHl7RecordIdSegment()
	{
		return hl7RecordIdSegment;
	}

	public void setHl7RecordIdSegment( String hl7RecordIdSegment )
	{
		this.hl7RecordIdSegment = hl7RecordIdSegment;
	}
}
