/*
 * Shared property keys, default values and date pattern strings for the error queue cleanup code.
 * The interface holds only constants, so code reads them by name or by implementing it.
 */
package gov.va.med.cds.tools.cleanup.errorq;

public interface ErrorQueueConstant 
{
	//message format related constant
	public static final String SENDING_APP  =  "SendingApp";
	public static final String SENDING_FACILITY = "SendingFacility";
	public static final String MESSAGE_CONTROL_ID = "MessageControlId";
	public static final String MESSAGE_DATETIME = "MessageDateTime";
	
	public static final String MESSAGE_PRIORITY = "jms.message.priority";
	public static final String DEFAULT_MESSAGE_SENDING_APP = "UNKNOWN";
	
	/**
	 * 4 equals the JMS default priority defined as javax.jms.Message.DEFAULT_PRIORITY.
	 */
	public static final int JMS_MESSAGE_DEFAULT_PRIORITY = 4; 
	public static final String JMS_MESSAGE_THRESHOLD = "jms.message.priority.threshold"; // threshold value 

	public static final String MESSAGE_PROCESSED_COUNT = "CDSNumTimesProcessed"; 
	public static final String MESSAGE_BACKUP = "BK"; 
	
	public static final String DEFAULT_JMS_TIMESTAMP_END = "default.jms.timestamp.end"; 
	public static final String JMS_MESSAGE_TIMESTAMP_BEGIN = "jms.message.timestamp.begin"; 
	public static final String JMS_MESSAGE_TIMESTAMP_END = "jms.message.timestamp.end"; 
	public static final String JMS_MESSAGE_TIMESTAMP_TOKEN = "jmsTimestampToken"; 	
	public static final String JMS_MESSAGE_SENDING_APP = "jms.message.sendingapp"; // the sending app parameter name in the selector
	/**
	 * Derived from SENDING_APP, so it is 10, the length of "SendingApp"; changing that key changes
	 * this value too.
	 */
	public static final int SENDING_APP_LENGTH = SENDING_APP.length(); 

	public static final String JMS_OLD_MESSAGE_PROCESS_FREQUENCY = "jms.old.message.process.frequency";
	public static final String JMS_OLD_MESSAGE_LAST_PROCESS_TIME = "jms.old.message.last.process.time";
	public static final String IS_TIME_TO_PROCESS_OLD_MESSAGE = "is.time.to.process.old.message";

	public static final String YES = "Y";
	
	/**
	 * Both are date and time pattern strings: MESSAGE_FORMAT is compact with a trailing zone
	 * letter Z, while DATETIME_FORMAT uses separators for display.
	 */
	public static final String MESSAGE_FORMAT = "yyyyMMddHHmmssZ";
	public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";		
}
