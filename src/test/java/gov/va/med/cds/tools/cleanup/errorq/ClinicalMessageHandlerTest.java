/*
 * Tests ClinicalMessageHandler against an in-memory database from TestDatabase. A lambda stands in
 * for the clinical message command: it records each message it is given and returns the answer
 * field. One PHARM.PHARMACY_ORDER row with identity RX1 and namespace PSO is inserted once for the
 * class, so RX1 in that table is a duplicate and any other identity is new.
 */
package gov.va.med.cds.tools.cleanup.errorq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gov.va.med.cds.exception.ResponseException;
import gov.va.med.cds.response.util.ResponseErrorSectionExtractor;
import gov.va.med.cds.tools.cleanup.errorq.exception.ErrorQCleanupException;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class ClinicalMessageHandlerTest {

    private static JdbcTemplate jdbc;
    private final List<String> sent = new ArrayList<String>();
    /**
     * JUnit 4 builds a new instance for each test, so both fields start fresh and an answer set in
     * one test does not reach the next.
     */
    private String answer = "SUCCESS";

    @BeforeClass
    public static void createDatabase() {
        jdbc = TestDatabase.create("handler");
        jdbc.update("insert into PHARM.PHARMACY_ORDER values ('RX1', 'PSO', null, null, '20240101120000-0500')");
    }

    private String handle(String table, String identity) {
        ClinicalMessageHandler handler = new ClinicalMessageHandler();
        handler.setHdrJdbcTemplate(jdbc);
        handler.setResponseErrorSectionExtractor(new ResponseErrorSectionExtractor());
        handler.setClinicalMessageCommand((hl7Message, persist) -> {
            sent.add(hl7Message);
            return answer;
        });
        EntityIdentifier id = new EntityIdentifier();
        id.setIdentity(identity);
        id.setNamespaceId("PSO");
        id.setUniversalId("");
        ErrorQueueCleanUpLogger logger = new ErrorQueueCleanUpLogger();
        logger.setHdrJdbcTemplate(jdbc);
        // The date-time is the same one stored with the RX1 row.
        return handler.handleMessage("MSH|x", table, id, "20240101120000-0500", logger);
    }

    @Test
    public void duplicateIsAnsweredWithoutCallingTheCommand() {
        String response = handle("PHARM.PHARMACY_ORDER", "RX1");
        // The response is the assertion's message, so a failure shows what came back.
        assertTrue(response, response.startsWith("Duplicate message -- "));
        assertTrue(sent.isEmpty());
    }

    @Test
    public void newMessageGoesToTheCommand() {
        assertEquals("SUCCESS", handle("PHARM.PHARMACY_ORDER", "RX2"));
        // Lab messages are never checked for duplicates.
        jdbc.update("insert into LAB.LAB_TEST_PRM values ('L1', 'PSO', null, null, '20240101120000-0500')");
        // L1 is now in the lab table, yet the handler still forwards it.
        assertEquals("SUCCESS", handle("LAB.LAB_TEST_PRM", "L1"));
        // Two sends: RX2 from the pharmacy call and L1 from the lab call.
        assertEquals(2, sent.size());
    }

    @Test
    public void errorSectionAnswerEndsInCleanupExceptionCausedByResponseException() {
        // ResponseErrorSectionExtractor finds this section and throws ResponseException with the
        // text between the tags.
        answer = "<errorSection>CDS-Socket-Facade: Error sending message to queue. VDEF9</errorSection>";
        try {
            handle("PHARM.PHARMACY_ORDER", "RX3");
            fail();
        } catch (ErrorQCleanupException e) {
            assertTrue(e.getCause() instanceof ResponseException);
            // The cause carries only the inner text, while the outer exception's message holds the
            // whole answer.
            assertEquals("CDS-Socket-Facade: Error sending message to queue. VDEF9", e.getCause().getMessage());
            assertTrue(e.getMessage().contains(answer));
        }
    }
}
