/*
 * Checks that preProcessHL7Message chooses its rewrite by the sending application in MSH-3. For
 * LA7LAB it empties OBX-5 fields that hold a pair of double quotes, for HDRPREF it joins
 * continuation lines onto the RXE or NTE segment they follow, and for HDRVTLS it returns the text
 * as it was. Text that does not start with an MSH segment is refused with an HL7Exception.
 */
package gov.va.med.cds.tools.cleanup.errorq;

import static org.junit.Assert.assertEquals;

import ca.uhn.hl7v2.HL7Exception;

import org.junit.Test;

public class MessagePreProcessorTest {

    @Test
    public void labEmptyObx5IsRemoved() throws Exception {
        // Both OBX segments carry a quoted empty OBX-5; only the two quote characters go, so the
        // units field after it stays in place.
        String lab = "MSH|^~\\&|LA7LAB|508|CDS|200|20240101120000-0500||ORU^R01|1|P|2.4\r"
                + "OBX|1||GLU^Glucose|1|\"\"|mg/dL\rOBX|2||NA^Sodium|1|\"\"|\r";
        assertEquals("MSH|^~\\&|LA7LAB|508|CDS|200|20240101120000-0500||ORU^R01|1|P|2.4\r"
                + "OBX|1||GLU^Glucose|1||mg/dL\rOBX|2||NA^Sodium|1||\r", MessagePreProcessor.preProcessHL7Message(lab));
    }

    @Test
    public void mshSegmentEndsAtALineFeedToo() throws Exception {
        // Segments here end with line feeds instead of carriage returns; the expected text is the
        // input with only the quoted OBX-5 emptied, so the line feeds and the PID segment come
        // through unchanged.
        String lab = "MSH|^~\\&|LA7LAB|508|CDS|200|20240101120000-0500||ORU^R01|1|P|2.4\n"
                + "PID|1||100^^^USVHA^NI||DOE^JOHN||19500101|M\nOBX|1||GLU^Glucose|1|\"\"|mg/dL|70-110|N|||F\n";
        assertEquals(lab.replace("|\"\"|", "||"), MessagePreProcessor.preProcessHL7Message(lab));
    }

    @Test
    public void pharmacyRxeAndNteLinesAreJoined() throws Exception {
        // Lines such as take with food and second line do not begin with a segment name, so each
        // is appended with one space to the RXE or NTE before it, while ORC|NW|2 starts a segment
        // again.
        String pharmacy = "MSH|^~\\&|HDRPREF|508|CDS|200|20240101120000-0500||RDE^O11|1|P|2.4\r"
                + "ORC|NW|1\rRXE|1^BID\rtake with food|DRUG\rRXR|PO\r"
                + "NTE|1||first line\rsecond line\rthird line\rORC|NW|2\r";
        assertEquals("MSH|^~\\&|HDRPREF|508|CDS|200|20240101120000-0500||RDE^O11|1|P|2.4\r"
                + "ORC|NW|1\rRXE|1^BID take with food|DRUG\rRXR|PO\r"
                + "NTE|1||first line second line third line\rORC|NW|2\r", MessagePreProcessor.preProcessHL7Message(pharmacy));
    }

    @Test
    public void otherApplicationsAreUnchanged() throws Exception {
        // HDRVTLS text holding both a quoted OBX-5 and an NTE continuation line comes back equal
        // to the input.
        String vitals = "MSH|^~\\&|HDRVTLS|508|CDS|200|20240101120000-0500||ORU^R01|1|P|2.4\r"
                + "OBX|1||GLU|1|\"\"|\rNTE|1||a\rb\rORC|x\r";
        assertEquals(vitals, MessagePreProcessor.preProcessHL7Message(vitals));
    }

    @Test(expected = HL7Exception.class)
    public void textNotStartingWithMshIsRefused() throws Exception {
        // The text begins with a PID segment instead of MSH.
        MessagePreProcessor.preProcessHL7Message("PID|1||123\r");
    }
}
