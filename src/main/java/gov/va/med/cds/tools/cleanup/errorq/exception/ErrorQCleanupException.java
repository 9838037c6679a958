package gov.va.med.cds.tools.cleanup.errorq.exception;

/**
 * Unchecked failure of the error queue cleanup of one message. The listener decides from its
 * message and its cause whether the message is removed, replaced or requeued.
 */
public class ErrorQCleanupException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public ErrorQCleanupException( String message )
	{
		super( message );
	}

	public ErrorQCleanupException( Throwable cause )
	{
		super( cause );
	}

	public ErrorQCleanupException( Throwable cause, String message )
	{
		super( message, cause );
	}
}
