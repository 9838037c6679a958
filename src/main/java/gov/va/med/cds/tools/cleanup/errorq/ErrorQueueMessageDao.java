/*
 * Writes one error queue message as a row of LOGGER.cds_errorq_message_backup. A caller fills the
 * five values through the setters and then calls save, which binds them into the insert and lets
 * the database stamp backup_date. A field never set is still null when save runs.
 */
package gov.va.med.cds.tools.cleanup.errorq;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Backs up one error queue message into LOGGER.cds_errorq_message_backup.
 */
public class ErrorQueueMessageDao
{
	/**
	 * The placeholders take save's arguments in this order; backup_date is not a parameter but the
	 * database's sysdate.
	 */
	private static final String INSERT_SQL = "insert into LOGGER.cds_errorq_message_backup "
			+ "( request_id, hl7_clob, message_date_time, message_status, message_type, backup_date ) "
			+ "values ( ?, ?, ?, ?, ?, sysdate )";

	private JdbcTemplate hdrJdbcTemplate;
	private String requestId;
	private String hl7Clob;
	private String messageDateTime;
	private String messageStatus;
	private String messageType;

	public void save()
	{
		// Each call inserts a new row, so two calls for one message give two backup rows.
		hdrJdbcTemplate.update( INSERT_SQL, requestId, hl7Clob, messageDateTime, messageStatus, messageType );
	}

	@Resource
	public void setHdrJdbcTemplate( JdbcTemplate hdrJdbcTemplate )
	{
		this.hdrJdbcTemplate = hdrJdbcTemplate;
	}

	public void setRequestId( String requestId )
	{
		this.requestId = requestId;
	}

	public void setHl7Clob( String hl7Clob )
	{
		this.hl7Clob = hl7Clob;
	}

	public void setMessageDateTime( String messageDateTime )
	{
		this.messageDateTime = messageDateTime;
	}

	public void setMessageStatus( String messageStatus )
	{
		this.messageStatus = messageStatus;
	}

	public void setMessageType( String messageType )
	{
		this.messageType = messageType;
	}
}
