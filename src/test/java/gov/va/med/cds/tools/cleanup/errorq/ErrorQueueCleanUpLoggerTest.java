/*
 * Checks how ErrorQueueCleanUpLogger writes LOGGER.cds_errorq_process_log rows in an in-memory
 * database. Each logger instance follows one row: logStart inserts it and returns its id, and the
 * later log calls update that row. The second test shows that a second attempt at the same message
 * folds into the row of the first attempt.
 */
package gov.va.med.cds.tools.cleanup.errorq;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class ErrorQueueCleanUpLoggerTest {

    /**
     * Created once for the class, so rows from one test are still there in the other.
     */
    private static JdbcTemplate jdbc;

    @BeforeClass
    public static void createDatabase() {
        jdbc = TestDatabase.create("logger");
    }

    private static ErrorQueueCleanUpLogger newLogger() {
        ErrorQueueCleanUpLogger logger = new ErrorQueueCleanUpLogger();
        logger.setHdrJdbcTemplate(jdbc);
        return logger;
    }

    private static Map<String, Object> row(long id) {
        return jdbc.queryForMap("select * from LOGGER.cds_errorq_process_log where errorq_process_log_id = ?", id);
    }

    @Test
    public void messageRowGoesFromStartToComplete() {
        ErrorQueueCleanUpLogger logger = newLogger();
        // logStart stores the JMS message's class name as MESSAGE_TYPE.
        long id = logger.logStart(new ActiveMQTextMessage());
        logger.logDecoded();
        logger.logStyle("regular");
        logger.logFacility("508", "ATLANTA");
        logger.logComplete();
        Map<String, Object> row = row(id);
        assertEquals(ActiveMQTextMessage.class.getName(), row.get("MESSAGE_TYPE"));
        assertEquals("T", row.get("DECODED"));
        assertEquals("regular", row.get("MESSAGE_STYLE"));
        assertEquals("ATLANTA", row.get("FACILITY_NAME"));
        assertEquals("T", row.get("SUCCESS"));
        // A single start-to-complete pass counts as one processing.
        assertEquals(1, ((Number) row.get("NUM_TIMES_PROCESSED")).intValue());
    }

    @Test
    public void parseInfoMovesToTheEarlierRowOfTheSameMessage() {
        ErrorQueueCleanUpLogger first = newLogger();
        long firstId = first.logStart(new ActiveMQTextMessage());
        first.logParseInfo("CTRL1", "LA7LAB", "20240101120000-0500");
        // The first attempt ends in an error, and its message becomes the row's exception detail.
        first.logError(new RuntimeException("failed once"));

        ErrorQueueCleanUpLogger second = newLogger();
        long secondId = second.logStart(new ActiveMQTextMessage());
        // The same control id, sending app and date-time as the first attempt mark this as the
        // same message.
        second.logParseInfo("CTRL1", "LA7LAB", "20240101120000-0500");
        second.logComplete();

        // The second attempt's own row is gone once it completes.
        assertEquals(0, (int) jdbc.queryForObject(
                "select count(*) from LOGGER.cds_errorq_process_log where errorq_process_log_id = ?", Integer.class, secondId));
        Map<String, Object> row = row(firstId);
        assertEquals("T", row.get("SUCCESS"));
        assertEquals("failed once", row.get("EQ_PROCESS_EXCEPTION_DETAIL"));
        // The first row now shows success but keeps the earlier error detail, and it counts both
        // attempts.
        assertEquals(2, ((Number) row.get("NUM_TIMES_PROCESSED")).intValue());
    }
}
