/*
 * Holds the header fields of the message being handled plus a processing count; reset clears only
 * the four header fields between messages.
 */
package gov.va.med.cds.tools.cleanup.errorq;

/**
 * value object for storing common data attribute
 *
 */
public class GlobalValueObject
{
	// message attributes from the message header
	private String sendingApp;
	private String sendingFacility;
	private String messageControlId;
	private String messageDateTime;
	
	// how many times the message has been processed
	private int numberOfTimeMessageProcessed;
	
	public String getSendingApp() {
		return sendingApp;
	}

	public void setSendingApp(String sendingApp) {
		this.sendingApp = sendingApp;
	}

	public String getSendingFacility() {
		return sendingFacility;
	}

	public void setSendingFacility(String sendingFacility) {
		this.sendingFacility = sendingFacility;
	}

	public String getMessageControlId() {
		return messageControlId;
	}

	public void setMessageControlId(String messageControlId) {
		this.messageControlId = messageControlId;
	}

	public String getMessageDateTime() {
		return messageDateTime;
	}

	public void setMessageDateTime(String messageDateTime) {
		this.messageDateTime = messageDateTime;
	}
	
	/**
	 * reset does not clear this count, so callers must set it for each new message themselves.
	 */
	public int getNumberOfTimeMessageProcessed()
	{
		return numberOfTimeMessageProcessed;
	}

	public void setNumberOfTimeMessageProcessed(int numberOfTimeMessageProcessed)
	{
		this.numberOfTimeMessageProcessed = numberOfTimeMessageProcessed;
	}

	/**
	 * clean up the message related variables
	 */
	public void reset()
	{
		// The count is deliberately left as is here; only the header fields return to null.
		setMessageControlId(null);
		setSendingApp(null);
		setSendingFacility(null);
		setMessageDateTime(null);
	}
	
	/**
	 * create display information
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// A null field prints as 'null' inside the quotes, because StringBuilder appends the text
		// null for a null String; after reset all four fields show 'null'.
		sb.append("SendingApp: '").append(getSendingApp()).append("', SendingFacility: '").append(getSendingFacility()).append("', ")
		  .append("Message Control ID: '").append(getMessageControlId()).append("', ").append("Message Datetime: '").append(getMessageDateTime()).append("'");
		return sb.toString();
	}
}
