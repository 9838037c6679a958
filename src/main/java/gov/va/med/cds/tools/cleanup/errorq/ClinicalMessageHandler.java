/*
 * Handles one clinical HL7 message. It counts rows in the named table whose record identifier
 * fields and update time match the message, then either returns a duplicate notice or runs the
 * message through the injected command. A response other than SUCCESS is checked for errors. A
 * found error, a failure while checking, or a failed query is each rethrown as
 * ErrorQCleanupException. Messages for LAB.LAB_TEST_PRM skip the count and always run.
 */
package gov.va.med.cds.tools.cleanup.errorq;

import gov.va.med.cds.exception.ResponseException;
import gov.va.med.cds.response.util.ResponseErrorSectionExtractor;
import gov.va.med.cds.tools.cleanup.errorq.exception.ErrorQCleanupException;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Checks clinical messages for duplicates and sends new ones to the clinical message command.
 */
public class ClinicalMessageHandler implements ErrorQMessageHandlerInterface {

    //Logger
    private static Log logger = LogFactory.getLog(ClinicalMessageHandler.class);
    /**
     * The placeholder is replaced with the validated table name, and the WHERE conditions are
     * appended in isDuplicateNonLabMessage.
     */
    private static String CLINICAL_SQL_STMT = "SELECT COUNT(*) FROM <DYNAMIC_TABLENAME>";
  
    //Injected Dependencies 
    private JdbcTemplate hdrJdbcTemplate;
    /**
     * Runs messages that are not duplicates; its returned string is compared, ignoring case,
     * against SUCCESS.
     */
    private MessageCommandInterface clinicalMessageCommand; 
    private ResponseErrorSectionExtractor responseErrorSectionExtractor;
    
    /**
     * Returns either a duplicate notice built from the four identifier fields and the date, or the
     * command's response. A response other than SUCCESS is returned only when the extractor raises
     * no exception for it.
     */
    @Override
    public String handleMessage(String hl7Message, String clinicalTableName, EntityIdentifier entityIdentifier, 
                                String messageDateTime, ErrorQueueCleanUpLogger anErrorQueueCleanUpLogger) {
        final String methodName = "handleMessage( String hl7Message, String clinicalTableName, EntityIdentifier entityIdentifier, String messageDateTime ): ";
        if (logger.isDebugEnabled()) {
            logger.debug( methodName + "Begin.");
        }
        String response;
        // A duplicate is neither executed nor treated as a failure; the notice string itself
        // becomes the response.
        if(isDuplicateMessage(hl7Message, clinicalTableName, entityIdentifier, messageDateTime)){
        	//Log
        	String identifierText = " RecordIdentity: " + entityIdentifier.getIdentity() + 
        							" RecordNamespaceId: " + entityIdentifier.getNamespaceId() + 
        							" RecordUniversalId: " + entityIdentifier.universalId +
        							" RecordUniversalType: " + entityIdentifier.universalIdType;
        	response =  "Duplicate message -- " + identifierText + " MessageDateTime: " + messageDateTime;
        	anErrorQueueCleanUpLogger.logDuplicate(true);
        	if (logger.isInfoEnabled()) {
        		logger.info( response );
        	}
        } else {
        	anErrorQueueCleanUpLogger.logDuplicate(false);
            response = clinicalMessageCommand.execute(hl7Message, true);
        	if(!"SUCCESS".equalsIgnoreCase(response)){
        		try{
        			responseErrorSectionExtractor.checkForErrorsInResponse(response);
        		}catch(ResponseException re){
        			//failed response found
        			anErrorQueueCleanUpLogger.logCdsExceptionDetail(hl7Message);
        			// The HL7 text is logged as detail first, and the response text is placed in
        			// the new exception's message.
        			throw new ErrorQCleanupException(re, "Error in response from CDS.  Response: " + response );
        		}catch(RuntimeException rte){
        			rte.printStackTrace();
        			anErrorQueueCleanUpLogger.logCdsExceptionDetail(hl7Message);
        			throw new ErrorQCleanupException(rte, "Problem while checking for errors in response.  Response: " + response );
        		}
        	}
        }
        if (logger.isDebugEnabled()) {
            logger.debug( methodName + "End.");
        }
        return response;
    }
    
    private boolean isDuplicateMessage(String hl7Message, String clinicalTableName, EntityIdentifier entityIdentifier, 
                                       String messageDateTime) {
        
        // The table name is compared ignoring case, and only this exact name bypasses the count.
        if(clinicalTableName.equalsIgnoreCase("LAB.LAB_TEST_PRM")){
            return false;
        } else {    
            return isDuplicateNonLabMessage(hl7Message, clinicalTableName, entityIdentifier, messageDateTime);
        }
    }
    
    private boolean isDuplicateNonLabMessage(String hl7Message, String clinicalTableName, EntityIdentifier entityIdentifier,
                                             String messageDateTime) {
        final String methodName = "isDuplicateNonLabMessage( String hl7Message, String clinicalTableName, EntityIdentifier entityIdentifier, String messageDateTime ): ";
        if (logger.isDebugEnabled()) {
            logger.debug( methodName + "Begin.");
        }
        //The table name is put into the SQL text, so only plain identifiers are accepted.
        if (!clinicalTableName.matches("[A-Za-z0-9_.$#]+")) {
            throw new ErrorQCleanupException("Invalid clinical table name: " + clinicalTableName);
        }
        StringBuilder sqlStmt = new StringBuilder();
        ArrayList<String> parameters = new ArrayList<String>();
        sqlStmt.append(CLINICAL_SQL_STMT.replace("<DYNAMIC_TABLENAME>",clinicalTableName));
        sqlStmt.append(" WHERE ");
        // Each field becomes either a bound parameter or an IS NULL test, and null and empty are
        // treated alike. For example, identity "X" with an empty namespace gives
        // RECORDIDENTIFIER_IDENTITY = ? AND RECORDIDENTIFIER_NAMESPACEID IS NULL, with one
        // parameter.
        if ( null != entityIdentifier.identity && !"".equals(entityIdentifier.identity) ) {
            sqlStmt.append(" RECORDIDENTIFIER_IDENTITY = ?");
            // Parameters are added in the same order as their placeholders, and the binding in
            // queryForObject depends on that order.
            parameters.add(entityIdentifier.identity);
        } else {
            sqlStmt.append(" RECORDIDENTIFIER_IDENTITY IS NULL");
        }
        if ( null != entityIdentifier.namespaceId && !"".equals(entityIdentifier.namespaceId)) {
            sqlStmt.append(" AND RECORDIDENTIFIER_NAMESPACEID = ?");
            parameters.add(entityIdentifier.namespaceId);
        } else {
            sqlStmt.append(" AND RECORDIDENTIFIER_NAMESPACEID IS NULL");
        }
        if ( null != entityIdentifier.universalId && !"".equals(entityIdentifier.universalId)) {
            sqlStmt.append(" AND RECORDIDENTIFIER_UNIVERSALID = ?");
            parameters.add(entityIdentifier.universalId);
        } else {
            sqlStmt.append(" AND RECORDIDENTIFIER_UNIVERSALID IS NULL");
        }
        if ( null != entityIdentifier.universalIdType && !"".equals(entityIdentifier.universalIdType)) {
            sqlStmt.append(" AND RECORDIDENTIFIER_UNIVERSTYP = ?");
            parameters.add(entityIdentifier.universalIdType);
        } else {
            sqlStmt.append(" AND RECORDIDENTIFIER_UNIVERSTYP IS NULL");
        }
        if (  null != messageDateTime && !"".equals(messageDateTime) ) {
            sqlStmt.append(" AND RECORD_UPDATE_TM = ?");
            parameters.add(messageDateTime);
        } else {
            sqlStmt.append(" AND RECORD_UPDATE_TM IS NULL");
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug( methodName + "Duplicate check SQL - " + sqlStmt.toString() + "(" + parameters + ")" );
        }         

        //Execute
        int duplicateRecordCount = 0;
        try{
            // COUNT(*) returns a single row, so queryForObject yields one Integer.
            duplicateRecordCount = hdrJdbcTemplate.queryForObject(sqlStmt.toString(), parameters.toArray(), Integer.class);
        }catch(DataAccessException dae){
            logger.error("Unable to check for duplicates: " + dae.getMessage());
            // Rethrown as ErrorQCleanupException, wrapping the DataAccessException, instead of the
            // database exception.
            throw new ErrorQCleanupException(dae);
        }
        if (logger.isDebugEnabled()) {
            logger.debug( methodName + "End.");
        }
        // A single matching row is enough to mark the message as a duplicate.
        return duplicateRecordCount > 0;
    }    
    
    /**
     * Set the hdrJdbcTemplate. 
     */
    public void setHdrJdbcTemplate(JdbcTemplate hdrJdbcTemplate) {
        this.hdrJdbcTemplate = hdrJdbcTemplate;
    }
    
    public void setClinicalMessageCommand(MessageCommandInterface clinicalMessageCommand) {
        this.clinicalMessageCommand = clinicalMessageCommand; 
    }
    
    /**
     * Set the responseErrorSectionExtractor 
     */
    public void setResponseErrorSectionExtractor(
            ResponseErrorSectionExtractor responseErrorSectionExtractor) {
        this.responseErrorSectionExtractor = responseErrorSectionExtractor;
    }    
}
