/*
 * Checks that ErrorQMessageParser's public parts work without the JMS listener: parseMessage on a
 * single MSH segment, and the static HAPI parsing and map lookup helpers.
 */
package gov.va.med.cds.tools.cleanup.errorq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.uhn.hl7v2.model.v24.message.ORU_R01;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ErrorQMessageParserTest {

    /**
     * MSH with sending app TESTAPP, facility 508^ATLANTA, control id 77, type ORU^R01 and version
     * 2.4.
     */
    private static final String MESSAGE = "MSH|^~\\&|TESTAPP|508^ATLANTA|CDS|200|20240101120000-0500||ORU^R01|77|P|2.4\r";

    @Test
    public void parseMessageWorksOutsideTheListener() {
        ErrorQMessageParser parser = new ErrorQMessageParser();
        parser.setKnownRejectableSendingAppList(Collections.singletonList("TESTAPP"));
        // TESTAPP is on the rejectable list, and parseMessage returns null for it.
        assertNull(parser.parseMessage(MESSAGE));
        // The parse still leaves its values in this thread's GlobalValueObject. The facility is
        // MSH-4.2, ATLANTA, not the 508 in MSH-4.1.
        assertEquals("77", ErrorQueueThreadLocal.get().getMessageControlId());
        assertEquals("ATLANTA", ErrorQueueThreadLocal.get().getSendingFacility());
    }

    @Test
    public void publicHelpersParseV24AndFindTheStationOfAFacility() throws Exception {
        assertTrue(ErrorQMessageParser.parseUsingHapi(MESSAGE) instanceof ORU_R01);
        Map<String, String> facilityIdMap = new HashMap<String, String>();
        facilityIdMap.put("508", "ATLANTA");
        facilityIdMap.put("516", "BAY PINES");
        // getKeyFromValue is a reverse lookup, from a facility name to its station.
        assertEquals("516", ErrorQMessageParser.getKeyFromValue(facilityIdMap, "BAY PINES"));
        assertNull(ErrorQMessageParser.getKeyFromValue(facilityIdMap, "NOWHERE"));
    }
}
