package gov.va.med.cds.tools.cleanup.errorq;

import gov.va.med.cds.tools.cleanup.errorq.exception.ErrorQCleanupException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

/**
 * Age checks on message date-times.
 */
public class MessageDatetimeUtil
{
	/**
	 * True when the date-time, read with the SimpleDateFormat pattern, is more than ageInDays days
	 * old. A date-time that does not fit the pattern throws ErrorQCleanupException.
	 */
	public static boolean isMessageOutOfDate( String aDateTime, String aFormat, long anAgeInDays )
	{
		SimpleDateFormat format = new SimpleDateFormat( aFormat );
		format.setLenient( false );
		try {
			long age = System.currentTimeMillis() - format.parse( aDateTime ).getTime();
			return age > TimeUnit.DAYS.toMillis( anAgeInDays );
		}
		catch ( ParseException e ) {
			throw new ErrorQCleanupException( e, "Message date-time '" + aDateTime + "' does not fit the format " + aFormat );
		}
	}
}
