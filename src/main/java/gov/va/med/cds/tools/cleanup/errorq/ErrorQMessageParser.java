/*
 * Parses pipe-encoded HL7 messages taken from an error queue with HAPI and decides what becomes of
 * each one. Control ID, sending application, date/time and facility name are read from MSH through
 * a Terser and stored in the per-thread value object from ErrorQueueThreadLocal. A message is then
 * discarded if its sending application is on the rejectable list, or saved to the database if it
 * is older than that application's allowed age. Otherwise it may have its facility fields filled
 * in and re-encoded. A record identifier is taken from its filler order number, and the message
 * goes to the handler mapped to its sending application. The maps, the list and the bean factory
 * are injected by Spring through the setters.
 */
package gov.va.med.cds.tools.cleanup.errorq;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.v24.datatype.EI;
import ca.uhn.hl7v2.model.v24.message.ORU_R01;
import ca.uhn.hl7v2.model.v24.message.RDE_O11;
import ca.uhn.hl7v2.model.v24.message.RDS_O13;
import ca.uhn.hl7v2.parser.EncodingNotSupportedException;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;
import ca.uhn.hl7v2.validation.impl.ValidationContextImpl;

import gov.va.med.cds.tools.cleanup.errorq.exception.ErrorQCleanupException;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

/**
 * This bean acts as a farming mechanism by parsing ErrorQ messages and passing
 * them to the appropriate message handler.
 */
public class ErrorQMessageParser implements BeanFactoryAware
{
	static private Log logger = LogFactory.getLog( ErrorQMessageParser.class );

	/**
	 * Terser paths into MSH; MSH-4-1 and MSH-4-2 are the first and second components of the
	 * sending facility field.
	 */
	private static final String T_SENDING_APPLICATION	= "/MSH-3";		
	private static final String T_MESSAGE_DATE_TIME 		= "/MSH-7";
	private static final String T_STATION_NUMBER			= "/MSH-4-1";
	private static final String T_SENDING_FACILITY_NAME		= "/MSH-4-2";
	/**
	 * The leading "/." makes Terser search for the PID segment anywhere, and "(2)" is a zero-based
	 * repetition index, so this reads component 5 of the third PID-3 repetition.
	 */
	private static final String T_IDENTIFIER_TYPE 	= "/.PID-3(2)-5";
    /**
     * Second sub-component of component 6 of that same third PID-3 repetition; modifyHL7Msg writes
     * the station number here when it is empty.
     */
    private static final String T_ASSIGNING_FACILITY = "/.PID-3(2)-6-2";
	private static final String T_MESSAGE_CONTROL_ID 		= "/MSH-10";
	
	/**
	 * Keyed by the MSH-3 value; a miss in parseMessage throws ErrorQCleanupException, so every
	 * forwarded application needs an entry.
	 */
	private Map <String, ErrorQHandlerInformation> sendingApplicationToErrorQHandlerInfoMap;
	
	/**
	 * Messages from these applications are only logged and dropped; a null list disables
	 * discarding.
	 */
	private List<String> knownRejectableSendingAppList;
	
	/**
	 * Facility ID to facility name; modifyHL7Msg uses it forwards (ID to name) and in reverse
	 * through getKeyFromValue (name to ID).
	 */
	private Map<String, String> facilityIdMap;

	/**
	 * Sending application to maximum age in days, held as a string; isMessageOutOfDate reads it
	 * unguarded, so it must be injected before any non-rejected message with a sending application
	 * is parsed.
	 */
	private Map<String,String> messageValidAgeMap;

	/**
	 * Supplies an "errorQueueMessageDao" bean for each out-of-date message that is backed up.
	 */
	private BeanFactory beanFactory;

	public String parseMessage( String aDecodedHl7Message )
	{
		// Convenience overload that records into a new ErrorQueueCleanUpLogger.
		return parseMessage( aDecodedHl7Message, new ErrorQueueCleanUpLogger() );
	}

	/**
	 * Returns the handler's result, or null when the message is discarded or backed up. HL7 parse
	 * and Terser failures are logged with the message text and rethrown wrapped in
	 * ErrorQCleanupException, which must be unchecked since no throws clause is declared.
	 */
	public String parseMessage( String aDecodedHl7Message, ErrorQueueCleanUpLogger anErrorQueueCleanUpLogger )
	{
		String returnValue = null;
		String messageControlId;
		String sendingApp = ErrorQueueConstant.DEFAULT_MESSAGE_SENDING_APP;
		String messageDateTime;
		String sendingFacility;

		if ( logger.isDebugEnabled() ) logger.debug( " Begin." );

		// The default sending application is stored before parsing so the thread-local value still
		// holds one if parsing fails.
		GlobalValueObject globalValueObject = ErrorQueueThreadLocal.get();
		globalValueObject.setSendingApp( sendingApp );
		ErrorQueueThreadLocal.set( globalValueObject );
		
		try {
			// From here on the preprocessed text is what is backed up, forwarded or logged on
			// failure, not the text passed in.
			aDecodedHl7Message = MessagePreProcessor.preProcessHL7Message( aDecodedHl7Message );
			Message message = parseUsingHapi( aDecodedHl7Message );
			anErrorQueueCleanUpLogger.logMessageType( message );
			Terser terser = new Terser( message );
			messageControlId = terser.get( T_MESSAGE_CONTROL_ID );
			sendingApp = terser.get( T_SENDING_APPLICATION );
			messageDateTime = terser.get( T_MESSAGE_DATE_TIME );
			sendingFacility = terser.get( T_SENDING_FACILITY_NAME );

			// Add additional message properties to the global thread local object
			globalValueObject = ErrorQueueThreadLocal.get();
			// Overwrites the default stored above with the real MSH values.
			globalValueObject.setSendingApp( sendingApp );
			globalValueObject.setMessageControlId( messageControlId );
			globalValueObject.setMessageDateTime(messageDateTime);
			globalValueObject.setSendingFacility(sendingFacility);
			
			if ( logger.isDebugEnabled() ) logger.debug( "Message properties: " + globalValueObject.toString() );
			// Store this in the thread local object since we won't be
			// able to store any other parameters.
			ErrorQueueThreadLocal.set( globalValueObject );

			anErrorQueueCleanUpLogger.logParseInfo( messageControlId, sendingApp, messageDateTime );
			//Check if the sendingApp is present to discard list
            if (knownRejectableSendingAppList != null && knownRejectableSendingAppList.contains(sendingApp))
            {              
            	anErrorQueueCleanUpLogger.logCdsExceptionDetail( "Discarding message based on Sending Application" );
            }
            else if ( sendingApp != null && this.isMessageOutOfDate(messageDateTime, ErrorQueueConstant.MESSAGE_FORMAT,  sendingApp) )
            {
            	//Backup the message.
            	if ( logger.isDebugEnabled() ) logger.debug( "messageControlId: " + messageControlId + " is out-of-date, backup message to database" );
            	ErrorQueueMessageDao dao = (ErrorQueueMessageDao)beanFactory.getBean("errorQueueMessageDao");
            	dao.setRequestId(messageControlId);
            	dao.setHl7Clob(aDecodedHl7Message);
            	dao.setMessageDateTime(messageDateTime);
            	// Marks the saved row as a backup before save() is called.
            	dao.setMessageStatus(ErrorQueueConstant.MESSAGE_BACKUP);
            	dao.setMessageType(sendingApp);
            	dao.save();
            	if (logger.isDebugEnabled()) logger.debug("Message: messageControlId: " + messageControlId + " successfully saved " );
            	//Then update the process log to indicate that it was deleted.
            	anErrorQueueCleanUpLogger.logRemovedFromQueue();
            	if (logger.isDebugEnabled()) logger.debug("Message: messageControlId: " + messageControlId + " process log is updated" );
            }
            else
            {
        		// Facility repair is skipped when the raw text contains "MSA" anywhere or the
        		// sending application contains "MPIF TRIGGER"; those messages are forwarded as
        		// preprocessed.
        		if ( !( aDecodedHl7Message.contains("MSA") || ( sendingApp != null && sendingApp.trim().contains("MPIF TRIGGER") ) ) ) {
        			// The Terser edits in modifyHL7Msg change the parsed message itself, so the
        			// re-encoded text replaces the string that is forwarded.
        			aDecodedHl7Message = modifyHL7Msg( message, terser, messageControlId, anErrorQueueCleanUpLogger );
        		}

        		ErrorQHandlerInformation errorQHandlerInfo = sendingApplicationToErrorQHandlerInfoMap.get( sendingApp );
        		EntityIdentifier recordIdentifier;
        		try {
        			if ( errorQHandlerInfo == null )
        			{
        				logger.error( " Unknown sending app (" + sendingApp + ") in sendingApplicationToErrorQHandlerInfoMap."
        					+ "  Unable to get record identifier for messageControlId: " + messageControlId );
        				throw new ErrorQCleanupException( "Unknown sending app (" + sendingApp + ") in sendingApplicationToErrorQHandlerInfoMap."
        						+ "  Unable to get record identifier for messageControlId: " + messageControlId );
        			}
        			else
        			{
        				recordIdentifier = getRecordIdentifier( message, errorQHandlerInfo.getHl7RecordIdSegment() );
        			}
        		}
        		catch( ErrorQCleanupException e )
        		{
        			throw e;
        		}
        		catch( HL7Exception e )
        		{
        			logger.error( " Unable to get record identifier for message: " + e.getMessage() );
        			logger.error( " messageControlId: " + messageControlId + ", sendingApp: " + sendingApp );
        			throw e;
        		}
        		catch( RuntimeException e )
        		{
        			logger.error( " Unable to get record identifier for message: " + e.getMessage() );
        			logger.error( " messageControlId: " + messageControlId + ", sendingApp: " + sendingApp );
        			throw e;
        		}
        		if ( logger.isDebugEnabled() ) logger.debug( " Forward message to Mediator "  );
        		returnValue = errorQHandlerInfo.getMessageHandler().handleMessage(
        				aDecodedHl7Message, errorQHandlerInfo.getHdrTableName(), recordIdentifier, messageDateTime, anErrorQueueCleanUpLogger );
            }
		}
		catch( EncodingNotSupportedException ense ) {
				anErrorQueueCleanUpLogger.logCdsExceptionDetail( aDecodedHl7Message );
				throw new ErrorQCleanupException( ense, ense.getMessage() );
		}
		catch ( HL7Exception e ) {
			anErrorQueueCleanUpLogger.logCdsExceptionDetail( aDecodedHl7Message );
			throw new ErrorQCleanupException( e, e.getMessage() );
		}

		if ( logger.isDebugEnabled() ) logger.debug( " End with return value: '" + returnValue + "'" );
		return returnValue;
	}

	/**
	 * Parses with a default validation context. On any exception the same parse is tried once
	 * more, and a second failure propagates to the caller.
	 */
	public static Message parseUsingHapi( String aHL7Request )
	throws EncodingNotSupportedException, HL7Exception
	{
		Message returnMessage = null;
		if ( logger.isDebugEnabled() ) logger.debug( " Begin" );
		PipeParser hapiParser = new PipeParser();
		hapiParser.setValidationContext( new ValidationContextImpl() );
		try {
			returnMessage = hapiParser.parse( aHL7Request );
			if ( logger.isDebugEnabled() ) logger.debug( "Call hapiParser.parse() completed successfully" );
		}
		catch (Exception e) {
			if ( logger.isDebugEnabled() ) logger.debug( "Call hapiParser.parse( aHL7Request ) - Exception: " + e.getMessage() );
			returnMessage = hapiParser.parse( aHL7Request );
		}
		if ( logger.isDebugEnabled() ) logger.debug( " End." );
		return returnMessage;
	}
	/**
	 * Needs MSH-4-1 or MSH-4-2 to be non-empty, or it throws. Edits happen only when the third
	 * PID-3 repetition has identifier type "PI". The message is always re-encoded and returned,
	 * changed or not.
	 */
	private String modifyHL7Msg( Message aMessage, Terser aTerser, String aMessageControlId, ErrorQueueCleanUpLogger anErrorQueueCleanUpLogger )
	throws HL7Exception {
		String sendingFacilityId = null;
		String sendingFacilityName = null;
		String assigningFacility = null;
		String messageIdentifier = null;
		String modifiedHl7Msg = null;

		if ( logger.isDebugEnabled() ) logger.debug("modifyHL7Msg(Message msg, Terser terser): Begin." );

		//Modify the HL7 message, if necessary
		//First look at MSH - 4.1 (Sending facility ID) and
		//If it is empty, try the sending facility name and get it
		//from the facility Id map
		try {

			sendingFacilityId = aTerser.get( T_STATION_NUMBER );
			sendingFacilityName = aTerser.get( T_SENDING_FACILITY_NAME );

			anErrorQueueCleanUpLogger.logFacility( sendingFacilityId, sendingFacilityName );

			// Either field being present is enough to continue; the branches below fill in
			// whichever one is missing.
			if ( (sendingFacilityId != null && !sendingFacilityId.equals("")) || (sendingFacilityName != null && !sendingFacilityName.equals(""))) {

				assigningFacility  = aTerser.get(T_ASSIGNING_FACILITY);
				messageIdentifier = aTerser.get(T_IDENTIFIER_TYPE);

				//If sending facility Id is empty, try to fill it in
				// by looking it up in the facilityId map
				if (messageIdentifier != null && messageIdentifier.equals("PI") &&  (assigningFacility == null || assigningFacility.equals(""))) {
					if ((sendingFacilityId == null || sendingFacilityId.equals("")) && sendingFacilityName != null && !sendingFacilityName.equals("")) {
						logger.warn("modifyHL7Msg(Message msg, Terser terser): MSH 4.1 is empty and getting it from facilityId Map");
						sendingFacilityId = (String)getKeyFromValue(facilityIdMap, sendingFacilityName);
						if (sendingFacilityId == null || sendingFacilityId.equals("")) {
							tryToLogMessage( aMessage, anErrorQueueCleanUpLogger );
							throw new ErrorQCleanupException("MSH 4.1 is empty and not in facilityId map and thus cannot populate the empty PID 3.6.2");
						}
					}
					aTerser.set( T_ASSIGNING_FACILITY, sendingFacilityId);
				} else if (messageIdentifier != null && messageIdentifier.equals("PI") && (sendingFacilityName == null || sendingFacilityName.equals(""))) {
					logger.warn("modifyHL7Msg(Message msg, Terser terser): MSH 4.2 is empty and getting it from facilityId Map");
					//If sending facility name is empty, try to fill it in
	                //by looking it up in the facilityId map
					sendingFacilityName = facilityIdMap.get(sendingFacilityId);

					// When station "200" has no mapped name, the first three characters of the
					// control ID are tried as the station, e.g. control ID "5231234" gives "523",
					// and that code is also written into the PID-3 assigning facility.
					if (sendingFacilityName == null && sendingFacilityId.equals("200"))
					{
						try {
							sendingFacilityId = aMessageControlId.substring(0, 3);
							sendingFacilityName = facilityIdMap.get(sendingFacilityId);
							aTerser.set( T_ASSIGNING_FACILITY, sendingFacilityId );
						}catch(Exception e ) {
							//Ignore, if it errored out we know we didn't get a station number as part of message control id
						}
					}

					if (sendingFacilityName == null || sendingFacilityName.equals("")) {
						tryToLogMessage( aMessage, anErrorQueueCleanUpLogger );
						throw new ErrorQCleanupException("MSH 4.2 is empty and 4.1 ( " + sendingFacilityId +" ) is not in facilityId map and thus cannot populate the empty MSH 4.2");
					}
					aTerser.set(T_SENDING_FACILITY_NAME, sendingFacilityName);

				}

				// A fresh parser encodes the edited message back to pipe-delimited text.
				PipeParser hapiParser = new PipeParser();
				hapiParser.setValidationContext( new ValidationContextImpl() );
				modifiedHl7Msg = hapiParser.encode(aMessage);
				if ( logger.isDebugEnabled() ) logger.debug("modifyHL7Msg(Message msg, Terser terser): End." );
				return modifiedHl7Msg;
			} else {
				tryToLogMessage( aMessage, anErrorQueueCleanUpLogger );
				throw new ErrorQCleanupException("MSH 4.1 and MSH 4.2 in the message are empty");
			}
		} catch (HL7Exception e) {
			throw e;
		}
	}
	/**
	 * Writes the message's encoded form to the cleanup log before an exception is thrown; if
	 * encoding fails, the exception text is logged instead, so logging does not throw at this
	 * step.
	 */
	private void tryToLogMessage( Message aMessage, ErrorQueueCleanUpLogger anErrorQueueCleanUpLogger ) {
		String logMessage;
		try {
			PipeParser hapiParser = new PipeParser();
			hapiParser.setValidationContext( new ValidationContextImpl() );
			logMessage = hapiParser.encode( aMessage );
		} catch ( Exception e ) {
			logMessage = "Exception trying to log parse message in order to log it: " + e.getMessage();
		}
		anErrorQueueCleanUpLogger.logCdsExceptionDetail( logMessage );
	}
	/**
	 * Only ORU_R01, RDS_O13 and RDE_O11 are handled. ORU uses the segment path, matched
	 * case-insensitively, to choose ORC-3 or OBR-3, while the other two always use ORC-3. Any
	 * other type or path returns an identifier with no fields set.
	 */
	private EntityIdentifier getRecordIdentifier( Message aMessage, String anHL7Segment )
		throws HL7Exception
	{
		if ( logger.isDebugEnabled() ) logger.debug( "getRecordIdentifier( Message message, String hl7Segment ): Begin." );
		EntityIdentifier recordIdentifier = new EntityIdentifier();
		EI ei = null;
		if ( aMessage instanceof ORU_R01 ) {
			ORU_R01 oruR01 = (ORU_R01)aMessage;
			if ( anHL7Segment.equalsIgnoreCase("/ORC-3") ) {
				// HAPI group getters without an index return the first repetition, so only the
				// first patient result and order observation are read.
				ei = oruR01.getPATIENT_RESULT().getORDER_OBSERVATION().getORC().getFillerOrderNumber();
			} else if ( anHL7Segment.equalsIgnoreCase("/OBR-3") ) {
				ei = oruR01.getPATIENT_RESULT().getORDER_OBSERVATION().getOBR().getFillerOrderNumber();
			}
		} else if ( aMessage instanceof RDS_O13 ) {
			RDS_O13 rds13 = (RDS_O13)aMessage;
			ei = rds13.getORDER().getORC().getFillerOrderNumber();
		} else if( aMessage instanceof RDE_O11 ) {
			RDE_O11 rdeO11 = (RDE_O11)aMessage;
			ei = rdeO11.getORDER().getORC().getFillerOrderNumber();
		}
		if ( null != ei ) {
			// Each null component becomes an empty string, so every field of the identifier is set
			// once a filler order number exists.
			recordIdentifier.setIdentity( ( ei.getEntityIdentifier() != null ) ? ei.getEntityIdentifier().toString() : "" );
			recordIdentifier.setNamespaceId( ( ei.getNamespaceID() != null ) ? ei.getNamespaceID().toString() : "" );
			recordIdentifier.setUniversalId( ( ei.getUniversalID() != null ) ? ei.getUniversalID().toString() : "" );
			recordIdentifier.setUniversalIdType( ( ei.getUniversalIDType() != null ) ? ei.getUniversalIDType().toString() : "" );
		}
		if ( logger.isDebugEnabled() ) logger.debug( "getRecordIdentifier( Message message, String hl7Segment ): End." );
		return recordIdentifier;
	}
	public void setSendingApplicationToErrorQHandlerInfoMap(
			Map <String, ErrorQHandlerInformation> aSendingApplicationToErrorQHandlerInfoMap)
	{
		this.sendingApplicationToErrorQHandlerInfoMap = aSendingApplicationToErrorQHandlerInfoMap;
	}

	public void setKnownRejectableSendingAppList(
			List<String> knownRejectableSendingAppList) {
		this.knownRejectableSendingAppList = knownRejectableSendingAppList;
	}
	
	public void setFacilityIdMap(Map<String, String> facilityIdMap) {
		this.facilityIdMap = facilityIdMap;
	}
	
    /**
     * Linear scan of every entry. When several keys map to the value, the last one iterated wins;
     * null means no match.
     */
    public static Object getKeyFromValue(Map<?,?> anyHashMap, String aValue) {
        Object keyVal = null;
        for (Object o : anyHashMap.keySet()) {
            if (anyHashMap.get(o).equals(aValue)) {
            	keyVal = o;
            }
        }
		return keyVal;
    }

	public void setMessageValidAgeMap(Map<String,String> aMessageValidAgeMap) {
		messageValidAgeMap = aMessageValidAgeMap;
	}

	@Override
	public void setBeanFactory(BeanFactory aBeanFactory) throws BeansException {
		this.beanFactory = aBeanFactory;
	}
	/**
	 * A missing or empty age entry means the message is never out of date. For "30", the age is 30
	 * days and MessageDatetimeUtil compares the message time against it. A non-numeric entry makes
	 * Long.parseLong throw NumberFormatException.
	 */
	private boolean isMessageOutOfDate( String aStringMessageDatetime, String aFormat, String aSendingApp )
	{
		boolean returnValue = false;
		String ageMsgValid = messageValidAgeMap.get(aSendingApp);

		if( null != ageMsgValid && ageMsgValid.length() > 0 )
		{
			long anAgeInDays = Long.parseLong(ageMsgValid);
			returnValue = MessageDatetimeUtil.isMessageOutOfDate( aStringMessageDatetime, aFormat, anAgeInDays );
			if ( logger.isDebugEnabled() ) logger.debug( "Message datetime: " + aStringMessageDatetime + ", ageInDays: " + anAgeInDays + ", message out of date? : " + returnValue );
		}

		return returnValue;
	}
}
