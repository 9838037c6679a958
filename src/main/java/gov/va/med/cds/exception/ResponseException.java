package gov.va.med.cds.exception;

/**
 * A response from CDS or the message mediator that carries an error section.
 */
public class ResponseException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ResponseException( String message )
	{
		super( message );
	}
}
