package gov.va.med.cds.tools.cleanup.errorq;

import ca.uhn.hl7v2.HL7Exception;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * This class is in place to preprocess the HL7 message and fix HL7 messages so
 * that they are correctly parsed by the
 * CDS-SOCKET_FACADE before they are sent to the 'Errors' queue from which they will be consumed by
 * the CDS-ERRORS_QUEUE.
 * Lab messages get empty quoted OBX-5 values removed, pharmacy messages get RXE and NTE
 * segments that were split over several lines joined back into one line.
 *
 */
public class MessagePreProcessor {

   private static Log logger = LogFactory.getLog(MessagePreProcessor.class);

   /**
    * This is not a full HL7 parsing, it only parses the header segment, the delimiters, and the application.
    * @param aHL7Request the HL7 message, starting with its MSH segment
    * @return the MSH fields, indexed by their MSH field number
    * @throws HL7Exception if the message does not start with MSH
    */
   public static String[] getParsedMSHSegment (String aHL7Request)
          throws HL7Exception {
      if (!aHL7Request.startsWith("MSH")) { // NOPMD
         throw new HL7Exception("Message Invalid, HL7 messages must start with MSH");
      }
      // The character right after "MSH" is the field separator, MSH-1. Slot 1 holds it so that
      // slot n lines up with MSH-n: slot 2 is MSH-2 and slot 3 is the sending application, MSH-3.
      char fieldSeparator = aHL7Request.charAt(3);
      String[] parsedMSHSegment = new String[25]; // room for the segment name, the field separator and the MSH fields
      parsedMSHSegment[0] = "MSH";
      parsedMSHSegment[1] = aHL7Request.substring(3,4);
      int currentFieldIndex=2;
      int fieldStartIndex=4;
      for (int i = 4; i < aHL7Request.length(); i++) {
         if (aHL7Request.charAt(i) == fieldSeparator) {
            parsedMSHSegment[currentFieldIndex++] = aHL7Request.substring(fieldStartIndex, i);
            fieldStartIndex = i + 1;
         }
         // Scanning stops at the first carriage return or line feed, so only the MSH segment is
         // read. Slots that are never filled stay null.
         if (aHL7Request.charAt(i) == '\r' || aHL7Request.charAt(i) == '\n') {
            break;
         }
      }
      return parsedMSHSegment;
   }

   /**
    * Only LA7LAB and the three HDRP pharmacy applications are altered; every other message is
    * returned unchanged. A message that does not start with MSH throws HL7Exception.
    */
   public static String preProcessHL7Message(String aHL7Request) throws HL7Exception {

      // Extraction of the MSH segment and its fields
      String[] parsedMSHSegment = getParsedMSHSegment(aHL7Request);

      // The application then is MSH FIELD 3
      // Delimiters are MSH numbers 1 and 2
      String sendingApplication = parsedMSHSegment[3];
      // LA7LAB
      if (sendingApplication.equals("LA7LAB")) {
         aHL7Request = handleEmptyLabObx5(aHL7Request);
      }
      // HDRPREF HDRPRES HDRPPAR
      if (sendingApplication.equals("HDRPREF")
       || sendingApplication.equals("HDRPRES")
       || sendingApplication.equals("HDRPPAR")){
         // only do this for RXE and NTE segments
         aHL7Request = handleRxCRinRXEorNTE(aHL7Request);
      }

      return aHL7Request;
   }
   /**
    *
    * Removes the empty quoted ("") OBX-5 value from lab OBX segments.
    * @param hl7Message the HL7 message
    * @return the fixed HL7 message
    * @throws HL7Exception
    */
   private static String handleEmptyLabObx5(String hl7Message) throws HL7Exception {
      if (logger.isDebugEnabled()) logger.debug(" Begin.");
      // Matches an OBX segment with digits in OBX-1, an empty OBX-2, any OBX-3 and OBX-4, and ""
      // in OBX-5. The separator is hard-coded as '|', so no other field separator is ever matched.
      String regexPattern = "OBX\\|\\d*\\|\\|[^\\|]*\\|[^\\|]*\\|\"\"\\|";
      Pattern pattern = Pattern.compile(regexPattern);
      Matcher matcher = pattern.matcher(hl7Message);

      // of the form OBX|1||||""|, replace with OBX|1|||||
      while (matcher.find()) {
         MatchResult matchResult = matcher.toMatchResult();
         String replacementString = matchResult.group();
         // Stepping back two from the last separator lands on the opening quote, so
         // OBX|1||A|B|""| becomes OBX|1||A|B||.
         int idx = replacementString.lastIndexOf('|')-2;
         replacementString = replacementString.substring(0, idx) + "|";
         // replaceFirst rewrites the earliest match in the message, which is the one just found
         // because the matcher always starts from the beginning.
         hl7Message = hl7Message.replaceFirst(regexPattern, replacementString);
         // The message changed, so scanning restarts. Each pass removes one "", so that segment no
         // longer matches and the loop ends.
         matcher = pattern.matcher(hl7Message);
      }
      if (logger.isDebugEnabled()) logger.debug(" End.");
      return hl7Message;
   }
   /**
    * Joins the lines of an NTE segment that was split over several lines before the next OBX segment.
    * @param hl7Message the HL7 message
    * @return the fixed HL7 message
    * @throws HL7Exception
    */
   private static String handleCRinNTE(String hl7Message) throws HL7Exception {

      String regexPattern = "\\R(NTE(.*\\R(?!OBX))(.*\\R)+?(?=OBX))";
      return handleCRinSegmentAtEnd(hl7Message, regexPattern);
   }
   /**
    * Joins the lines of a TX comment OBX segment and everything after it.
    * @param hl7Message the HL7 message
    * @return the fixed HL7 message
    */
   private static String handleCRinOBX(String hl7Message) throws HL7Exception {

      // this should only modify the payload portion of the message, the last part.
      String regexPattern = "OBX.*TX.COMMENT.*(\\R.*)*";
      return handleCRinSegmentAtEnd(hl7Message, regexPattern);
   }

   private static String handleRxCRinRXEorNTE(String hl7Message) throws HL7Exception {

      // Group 1 is either an RXE segment and its continuation lines up to the next RXR or FT1
      // line, stopping before a line that starts with NTE, or an NTE segment spanning at least two
      // line breaks up to the next NTE, ORC or FT1 line.
      String regexPattern = "\\R((RXE(.*\\R(?!NTE))*?)(?=RXR|FT1)|(NTE(.*\\R(?!(NTE|ORC|FT1))(.*\\R)+?)(?=(NTE|ORC|FT1))))";

      return handleRxCRinSegmentRXEorNTE(hl7Message, regexPattern);
   }

   /**
    * Joins the lines of every segment matched by group 1 of the pattern into a single
    * line ending with a carriage return.
    * @param hl7Message the HL7 message
    * @param regexPattern the pattern whose group 1 is the segment to join
    * @return the fixed HL7 message
    * @throws HL7Exception
    */
   private static String handleRxCRinSegmentRXEorNTE(String hl7Message, String regexPattern) throws HL7Exception {

      if (logger.isDebugEnabled()) logger.debug(" Begin.");

      Pattern pattern = Pattern.compile(regexPattern);
      Matcher matcher = pattern.matcher(hl7Message);
      while (matcher.find()) {
         if (logger.isDebugEnabled()) logger.info("Found RegEx match in HL7 message - checking for extra end of lines.");

         // get the group 1 which is the segment
         String regexMatch = matcher.group(1);
         if (logger.isDebugEnabled()) logger.debug("RegEx match: '" + regexMatch + "'");

         int group1Start = matcher.start(1);
         int group1End = matcher.end(1);
         String badPart = hl7Message.substring(group1Start, group1End);

         if (logger.isDebugEnabled()) logger.debug("group1 start/group1 end: "+group1Start + "/"+group1End);
         if (logger.isDebugEnabled()) logger.debug("badPart: '" + badPart + "'");

         String [] lines = regexMatch.split("\\R");

         // A single line needs no join; the matcher then continues after this match.
         if (lines.length > 1 ) { 
            if (logger.isInfoEnabled()) logger.info("Found CR in match - fix may be needed");

            StringBuilder newString = new StringBuilder();
            for (String string : lines) {
               if (logger.isDebugEnabled()) logger.debug("splitline: '" + string + "'");
               newString.append(string).append(' ');
            }
            // Every line was followed by a space, so the last space is the trailing one. Turning
            // it into a carriage return keeps the segment terminated: "RXE|a\rb\r" becomes "RXE|a
            // b\r".
            newString.setCharAt(newString.lastIndexOf(" "), '\r');
            if (logger.isDebugEnabled()) logger.debug("badpart replacement: '" + newString.toString() + "'");

            // String.replace swaps every literal occurrence of badPart, not only the one at
            // group1Start.
            hl7Message = hl7Message.replace(badPart, newString.toString());
            // Scanning restarts on the rewritten message. A joined group is a single line, so the
            // next pass leaves it alone.
            matcher.reset(hl7Message);
            if (logger.isInfoEnabled()) logger.info("Found CR in segment - fixed");

         }
      }
      if (logger.isDebugEnabled()) logger.debug(" End.");
      return hl7Message;
   }

   /**
    * Joins the lines of every full match of the pattern, separated by spaces.
    * @param hl7Message the HL7 message
    * @param regexPattern the pattern of the part to join
    * @return the fixed HL7 message
    * @throws HL7Exception
    */
   private static String handleCRinSegmentAtEnd(String hl7Message, String regexPattern) throws HL7Exception {

      if (logger.isDebugEnabled()) logger.debug(" Begin.");
      // like NTE, OBX is another segment that carries the payload
      // this should only modify the payload portion of the message, the last part.
      Pattern pattern = Pattern.compile(regexPattern);
      Matcher matcher = pattern.matcher(hl7Message);
      while (matcher.find()) {
         if (logger.isInfoEnabled()) logger.info("Found CR in segment - fixing...");
         // Get the group 0 which is the full match
         String replacementString = matcher.toMatchResult().group(0);
         String [] lines = replacementString.split("\\R");
         
         StringBuilder newString = new StringBuilder();
         for (String string : lines) {
            newString.append(string).append(' ');
         }
         hl7Message = hl7Message.replace(replacementString, newString.toString());
         if (logger.isInfoEnabled()) logger.info("Found CR in segment - fixed");
      }
      if (logger.isDebugEnabled()) logger.debug(" End.");
      return hl7Message;
   }
}
