package gov.va.med.cds.tools.cleanup.errorq;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.annotation.Resource;
import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Updates error queue cleanup tasks log id for every steps with state changes
 * and status changes
 * 
 */
public class ErrorQueueCleanUpLogger
{
	/**
	 * Shared by every instance of the class.
	 */
	private static Log logger = LogFactory.getLog(ErrorQueueCleanUpLogger.class);
	private JdbcTemplate hdrJdbcTemplate;
	/**
	 * Row id that every per-message update targets. It stays 0 until logStart reads a sequence
	 * value, and logParseInfo may swap it for an older row's id. Because it is one field per
	 * instance, an instance can track only one message at a time.
	 */
	private long logId = 0l;

	/**
	 * log error queue cleanup is complete
	 * NOTE: the last step - should only called at the end when everything is completed
	 */
	public void logComplete() {
		StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append("update LOGGER.cds_errorq_process_log ");
		sqlQuery.append(" set success = 'T', last_process_date = sysdate ");
		sqlQuery.append(", num_times_processed = num_times_processed + 1 ");
		sqlQuery.append(" where errorq_process_log_id = ? ");
		logUpdate(sqlQuery.toString(), logId);
	}

	/**
	 * logs any database updates 
	 */
	private void logUpdate(final String updateString, final Object... args) {
		if (logger.isDebugEnabled())
			logger.debug("trying to log with SQL: " + updateString+"("+args+")");
		
		// A DataIntegrityViolationException is rethrown so that logParseInfo can catch it and
		// retry. Any other failure is only logged, so the caller carries on as if the update
		// succeeded.
		try {
			hdrJdbcTemplate.update(updateString, args);
		} catch (DataIntegrityViolationException e) {
			logger.fatal("DataIntegrityViolationException at database.", e);
			throw e;
		} catch (Exception e) {
			// We do not handle the exception, we log it.
			logger.fatal("Could not log to database.", e);
		}
	}

	/**
	 * delete a log entry
	 * @param aLogId the id of the log record to delete
	 */
	private void deleteLog(long aLogId){
		StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append("delete from LOGGER.cds_errorq_process_log ");
		sqlQuery.append(" where errorq_process_log_id = ?");
		logUpdate(sqlQuery.toString(), aLogId);
	}

	/**
	 * log late stage in error queue cleanup process
	 * @param propertyNameValues - format "property_name","property_value"
	 */
	private void logUpdateProperty(final String...propertyNameValues) {
		StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append("update LOGGER.cds_errorq_process_log ");
		sqlQuery.append(" set last_process_date = sysdate");
		ArrayList<Object> values = new ArrayList<Object>();
		// Arguments alternate between column name and value. Names are pasted into the SQL and
		// values are bound. For example, ("facility_id","12","facility_name","X") gives "set
		// last_process_date = sysdate, facility_id = ? , facility_name = ?" bound to
		// ["12","X",logId].
		for(int i=0; i<propertyNameValues.length; i+=2){
			sqlQuery.append(", ").append(propertyNameValues[i]).append(" = ? ");
		}
		for(int i=1; i<propertyNameValues.length; i+=2)
			values.add(propertyNameValues[i]);
		sqlQuery.append(" where errorq_process_log_id = ? ");
		// Added last because the where-clause placeholder comes after all the set placeholders.
		values.add(logId);
		logUpdate(sqlQuery.toString(), values.toArray());
	}

	/**
	 * log error queue cleanup process failure
	 * @param e
	 */
	public void logError(Throwable e){
		// A null exception and a null message both store placeholder text. A 5000-character
		// message is stored as its first 4000 characters.
		String message  = (e==null || e.getMessage()==null)?"no exception given":e.getMessage();
		if(message.length()>4000) message = message.substring(0,4000);
		StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append("update LOGGER.cds_errorq_process_log ");
		sqlQuery.append(" set success = 'F', last_process_date = sysdate ");
		sqlQuery.append(", num_times_processed = num_times_processed + 1 ");
		sqlQuery.append(", eq_process_exception_detail = ?");
		sqlQuery.append(" where errorq_process_log_id = ?");
		logUpdate(sqlQuery.toString(), message, logId);
	}

	/**
	 * log exception detail, truncated to 4000 characters
	 * @param message
	 */
	public void logCdsExceptionDetail(String message){
		// Same 4000-character cap as logError, written with Math.min so that short messages pass
		// through whole.
		message  = (message == null)?"no detail given":message.substring(0,Math.min(message.length(), 4000));
		StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append("update LOGGER.cds_errorq_process_log ");
		sqlQuery.append(" set cds_exception_detail = ?");
		sqlQuery.append(" where errorq_process_log_id = ?");
		logUpdate(sqlQuery.toString(), message, logId);
	}

	/**
	 * log error queue cleanup process start date and re-use the same log id in afterwards step/info log
	 * 
	 * @param message
	 */
	public long logStart(Message message){
		if (logger.isDebugEnabled()) {
			try {
				logger.debug("message dest: " + message.getJMSDestination());
				Enumeration<?> names = message.getPropertyNames();
				while (names.hasMoreElements()) {
					String name = names.nextElement().toString();
					logger.debug("property: " + name + ", value: " + message.getObjectProperty(name));
				}
			} catch (JMSException e) {
				// swallow it
			}
		}

		// Records the JMS implementation class name, not a property read from the message.
		String messageType = message.getClass().getName();
		StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append("insert into LOGGER.cds_errorq_process_log ");
		sqlQuery.append(" columns ( ");
		sqlQuery.append("errorq_process_log_id, message_type, first_process_date");
		sqlQuery.append(" ) ");
		sqlQuery.append(" values ( ");
		sqlQuery.append("?, ?, sysdate");
		sqlQuery.append(" ) ");

		try {
			// The id is drawn before the insert so it can be returned and reused by every later
			// update. If the sequence read fails, logId is 0. If only the insert fails, the new id
			// is kept with no row behind it. Either way later updates match nothing.
			logId = 0l;
			logId = hdrJdbcTemplate.queryForObject("select seq_errorq_process_log_id.nextval from dual",Long.class);
			String queryString = sqlQuery.toString();
			if (logger.isDebugEnabled()) {
				logger.debug("logId: " + logId);
				logger.debug("trying to log with SQL: " + queryString);
			}
			hdrJdbcTemplate.update(queryString, new Object[] {
				logId, messageType
			});
		} catch (Exception e) {
			// We do not handle the exception, we log it.
			logger.fatal("Could not log to database.", e);
		}

		return logId;
	}

	/**
	 * log the type of the message processed by error queue cleanup process
	 * @param message
	 */
	public void logMessageType(ca.uhn.hl7v2.model.Message message){
		String messageType = (message!=null)?message.getClass().getName():"null message";
		StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append("update LOGGER.cds_errorq_process_log ");
		// Appends to the type written by logStart, giving "<jms class> / <hl7 class>".
		sqlQuery.append(" set message_type = message_type || ' / ' || ? ");
		sqlQuery.append(" where errorq_process_log_id = ?");
		logUpdate(sqlQuery.toString(), messageType, logId);
	}

	/**
	 * log message style
	 * 
	 * @param style
	 */
	public void logStyle(String style){
		logUpdateProperty("message_style",style);
	}

	/**
	 * add another message style into the same message.
	 * @param style
	 */
	public void addLogStyle(String style){
		StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append("update LOGGER.cds_errorq_process_log ");
		sqlQuery.append(" set message_style = message_style || ' / ' || ? ");
		sqlQuery.append(" where errorq_process_log_id = ?");
		logUpdate(sqlQuery.toString(), style, logId);
	}

	/**
	 * log that the message has been decoded
	 */
	public void logDecoded(){
		logUpdateProperty("decoded","T");
	}
	
	/**
	 * log operation exception type
	 * @param aValue
	 */
	public void logExceptionType(String aValue){
		// A null leaves any earlier exception_type unchanged.
		if (null != aValue)
			logUpdateProperty("exception_type", aValue);
	}
	
	/**
	 * log errors queue cleanup process acknowledge duplicate messages status
	 * @param isDuplicate
	 */
	public void logDuplicate(boolean isDuplicate){
		logUpdateProperty("duplicate", (isDuplicate)?"Y":"N");
	}

	/**
	 * log errors queue cleanup process facility information
	 * @param sendingFacilityId
	 * @param sendingFacilityName
	 */
	public void logFacility(String sendingFacilityId, String sendingFacilityName){
		logUpdateProperty("facility_id",sendingFacilityId,"facility_name",sendingFacilityName);
	}
	
	/**
	 * log errors queue cleanup process facility information
	 * @param sendingFacilityId
	 */
	public void logFacilityId(String sendingFacilityId){
		logUpdateProperty("facility_id",sendingFacilityId);
	}
	
	/**
	 * Appends to domain_name instead of replacing it, so repeated calls accumulate " NID: ..."
	 * entries.
	 */
	public void logPsimNationalId(String nid){
		StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append("update LOGGER.cds_errorq_process_log ");
		sqlQuery.append(" set domain_name = domain_name || ' NID: ' || ? ");
		sqlQuery.append(" where errorq_process_log_id = ?");
		logUpdate(sqlQuery.toString(), nid, logId);
	}

	public void logPsimLocalId(String lid){
		StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append("update LOGGER.cds_errorq_process_log ");
		sqlQuery.append(" set domain_name = domain_name || ' LID: ' || ? ");
		sqlQuery.append(" where errorq_process_log_id = ?");
		logUpdate(sqlQuery.toString(), lid, logId);
	}

	/**
	 * Writes the same exception_type column as logExceptionType, so whichever is called last wins.
	 */
	public void logPsimCorrelation(String correlationStatus){
		logUpdateProperty("exception_type", correlationStatus);
	}

	/**
	 * log message parse information
	 * NOTE: this should only executed after a successful message decode
	 * @param messageControlId
	 * @param sendingApp
	 * @param messageDateTime
	 */
	public void logParseInfo(String messageControlId, String sendingApp, String messageDateTime){
		logParseInfo(messageControlId, sendingApp, messageDateTime, 1);
	}

	/**
	 * tryNum starts at 1 and a retry happens while tryNum <= 3, so there are at most 4 attempts
	 * before the fatal log.
	 */
	private void logParseInfo(String messageControlId, String sendingApp, String messageDateTime, final int tryNum){
		StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append("select count(errorq_process_log_id) ");
		sqlQuery.append(" from LOGGER.cds_errorq_process_log ");
		sqlQuery.append(" where REQUEST_ID = ? and SENDING_APP = ? and MESSAGE_DATE_TIME = ?");
		try {
			String queryString = sqlQuery.toString();
			if (logger.isDebugEnabled()){
				logger.debug("trying to log with SQL: " + queryString);
				logger.debug("trying to log parse info - try: " + tryNum);
			}
			// Counts rows already carrying this control id, sending app and date-time triple.
			long logCount = hdrJdbcTemplate.queryForObject(queryString,new Object[]{messageControlId, sendingApp, messageDateTime},Long.class);
			if(logCount==0l){
				try{
					logUpdateProperty("REQUEST_ID",messageControlId,"SENDING_APP",sendingApp,"MESSAGE_DATE_TIME",messageDateTime);
				}catch (DataIntegrityViolationException e) {
					// We do not handle the exception, we log it.
					if(tryNum<=3){
						logger.warn("trying again to log parse info - try: " + tryNum);
						logParseInfo(messageControlId, sendingApp, messageDateTime, tryNum+1);
					}else
						logger.fatal("Could not log parse info after "+tryNum+" tries.");
				}
			}else if(logCount==1l){
				// a record for this message already exists: drop the current entry and continue with the existing log id
				if(logger.isDebugEnabled())
					logger.debug("log parse info try "+tryNum+": record already exists: (requestId, sendingApp, messageDateTime) "+messageControlId+", "+sendingApp+", "+messageDateTime);
				// Exactly one match: that earlier row becomes the target of every later update for
				// this message.
				sqlQuery = new StringBuilder();
				sqlQuery.append("select errorq_process_log_id ");
				sqlQuery.append(" from LOGGER.cds_errorq_process_log ");
				sqlQuery.append(" where REQUEST_ID = ? and SENDING_APP = ? and MESSAGE_DATE_TIME = ?");
				long existingLogId = hdrJdbcTemplate.queryForObject(sqlQuery.toString(),new Object[]{messageControlId, sendingApp, messageDateTime},Long.class);
				// Must run before logId is reassigned, because it deletes the row created by
				// logStart for this pass.
				deleteLog(logId);
				logId = existingLogId;
			}else if(logCount>1l){
				// More than one match cannot be resolved to a single row, so the values are
				// written to the current row anyway.
				logger.error("multiple log records already exists: (requestId, sendingApp, messageDateTime) "+messageControlId+", "+sendingApp+", "+messageDateTime);
				logUpdateProperty("REQUEST_ID",messageControlId,"SENDING_APP",sendingApp,"MESSAGE_DATE_TIME",messageDateTime);
			}
		} catch (Exception e) {
			// We do not handle the exception, we log it.
			logger.fatal("Had some problem.", e);
		}
	}

	/**
	 * Indicates that the message has been removed from the queue during processing
	 */
	public void logRemovedFromQueue()
	{
		// Shares the column with logRequeued, where "R" sits beside "Y" and "N".
		logUpdateProperty("queued_for_reprocess", "R");
	}

	/**
	 * Indicates whether the message has been requeued for reprocessing
	 */
	public void logRequeued(boolean requeued)
	{
		logUpdateProperty("queued_for_reprocess", (requeued)?"Y":"N");
	}

	/**
	 * log error queue cleanup process finish date and the number of processed messages
	 */
	public void logProcessFinish(final long aProcessLogId, final long messagesProcessed){
		StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append("update LOGGER.cds_eq_process_run_log ");
		sqlQuery.append(" set finish_date = sysdate ");
		sqlQuery.append(", processed_count = ? ");
		sqlQuery.append(" where eq_process_run_log_id = ? ");
		logUpdate(sqlQuery.toString(), messagesProcessed, aProcessLogId);
	}

	/**
	 * Returns 0 if the sequence read fails. The caller passes the result to logProcessFinish.
	 */
	public long logProcessStart(final String configFile){
		long processLogId = 0l;	
		StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append("insert into LOGGER.cds_eq_process_run_log ");
		sqlQuery.append(" columns ( ");
		sqlQuery.append("eq_process_run_log_id, config_file, start_date ");
		sqlQuery.append(" ) ");
		sqlQuery.append(" values ( ");
		sqlQuery.append("?, ?, sysdate");
		sqlQuery.append(" ) ");
		try {
			processLogId = hdrJdbcTemplate.queryForObject("select seq_eq_process_run_log_id.nextval from dual",Long.class);
			String queryString = sqlQuery.toString();
			if (logger.isDebugEnabled()) {
				logger.debug("process logId: " + processLogId + ", trying to log with SQL: " + queryString);
			}
			hdrJdbcTemplate.update(queryString, new Object[] {
				processLogId, configFile 
			});
		} catch (Exception e) {
			// We do not handle the exception, we log it.
			logger.fatal("Could not log to database.", e);
		}
		return processLogId;
	}

	@Resource
	public void setHdrJdbcTemplate(JdbcTemplate hdrJdbcTemplate) {
		this.hdrJdbcTemplate = hdrJdbcTemplate;
	}
}
