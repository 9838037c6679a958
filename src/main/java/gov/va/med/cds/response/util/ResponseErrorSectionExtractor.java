package gov.va.med.cds.response.util;

import gov.va.med.cds.exception.ResponseException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks for the error section of a response, such as the one the message mediator writes when it
 * cannot send a message.
 */
public class ResponseErrorSectionExtractor
{
	private static final Pattern ERROR_SECTION = Pattern.compile( "<errorSection>(.*?)</errorSection>", Pattern.DOTALL );

	/**
	 * Throws ResponseException, carrying the section's text, when the response has an error
	 * section; returns quietly otherwise.
	 */
	public void checkForErrorsInResponse( String response ) throws ResponseException
	{
		Matcher matcher = ERROR_SECTION.matcher( response );
		if ( matcher.find() ) {
			throw new ResponseException( matcher.group( 1 ) );
		}
	}
}
