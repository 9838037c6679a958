package gov.va.med.cds.util;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Minimal Lower Layer Protocol (MLLP) framing: a message is sent as start block 0x0B, the
 * message bytes, then end block 0x1C and carriage return 0x0D.
 */
public class MllpUtil
{
	public static final byte START_BLOCK = 0x0B;
	public static final byte END_BLOCK = 0x1C;
	public static final byte CARRIAGE_RETURN = 0x0D;

	/**
	 * Joins the buffers, strips the MLLP frame and transcodes the message from one charset to the
	 * other. The returned buffer's backing array holds exactly the message.
	 *
	 * @param buffers the received bytes, in order
	 * @param requireEndBlock when true, a frame without its end block gives null; when false, the
	 *            message runs to the end of the bytes
	 * @return the message, or null when the bytes do not start with a start block
	 */
	public static ByteBuffer decode( ByteBuffer[] buffers, boolean requireEndBlock, Charset fromCharset, Charset toCharset )
	{
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for ( ByteBuffer buffer : buffers ) {
			ByteBuffer source = buffer.duplicate();
			byte[] bytes = new byte[source.remaining()];
			source.get( bytes );
			joined.write( bytes, 0, bytes.length );
		}
		byte[] bytes = joined.toByteArray();
		if ( bytes.length == 0 || bytes[0] != START_BLOCK ) {
			return null;
		}
		int end = 1;
		while ( end < bytes.length - 1 && !( bytes[end] == END_BLOCK && bytes[end + 1] == CARRIAGE_RETURN ) ) {
			end++;
		}
		if ( end >= bytes.length - 1 ) {
			if ( requireEndBlock ) {
				return null;
			}
			end = bytes.length;
		}
		ByteBuffer encoded = toCharset.encode( fromCharset.decode( ByteBuffer.wrap( bytes, 1, end - 1 ) ) );
		byte[] message = new byte[encoded.remaining()];
		encoded.get( message );
		return ByteBuffer.wrap( message );
	}
}
