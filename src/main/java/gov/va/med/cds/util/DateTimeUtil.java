package gov.va.med.cds.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date and time formatting helpers.
 */
public class DateTimeUtil
{
	private static final String DOT_SEPARATED_FORMAT = "yyyy.MM.dd.HH.mm.ss";

	/**
	 * Formats a time in milliseconds as "yyyy.MM.dd.HH.mm.ss" in the given time zone, or in the
	 * default time zone when it is null.
	 */
	public static String getDateTimeDotSeparated( long timeInMillis, TimeZone timeZone )
	{
		SimpleDateFormat format = new SimpleDateFormat( DOT_SEPARATED_FORMAT );
		if ( timeZone != null ) {
			format.setTimeZone( timeZone );
		}
		return format.format( new Date( timeInMillis ) );
	}
}
