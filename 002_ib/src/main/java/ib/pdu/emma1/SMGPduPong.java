/*
 * Mirrors the ping type for the "BEGIN PONG" reply, with the same single "KEY:" field and
 * CRLF-terminated lines ending in "END". decode fills key from a received frame without validating
 * it. makeMessage builds the outbound text and throws PduException when key is null.
 */
package ib.pdu.emma1;

import ib.frame.exception.PduException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SMGPduPong extends SMGPdu {
	static final Logger logger = LoggerFactory.getLogger( SMGPduPong.class );

	// <DATA>
	private String key = null;
	// </DATA>
	
	public SMGPduPong() {
		init();
	}

	@Override
	public void init() {
		super.init();
		setPduType("BEGIN PONG");
		this.key = null;
	}

	@Override
	public void clear() {
		super.clear();
		setPduType("BEGIN PONG");
		this.key = null;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public int decode(ByteBuffer buf) throws PduException {
		
		String inputLine = null;
		byte[] bufArray = buf.array();
		InputStream is = new ByteArrayInputStream(bufArray);
		// The platform default charset decodes the bytes, since none is supplied.
		BufferedReader bReader = new BufferedReader(new InputStreamReader(is));
		
		try {
			// Reading stops at the first line starting with "END" or at the end of the array; only
			// the last KEY line seen is kept.
			while ( (inputLine=bReader.readLine()) != null ) {
				logger.debug("inputLine={}", inputLine);
			
				if (inputLine.startsWith("KEY:") ) {
					this.key = inputLine.substring("KEY:".length() );
				} else if(inputLine.startsWith("END") ) {
					break;
				}
			}

		} catch ( Exception e ) {
			// Any read error is rethrown as PduException carrying the same message.
			throw new PduException( e.getMessage(), e );
		} finally {
			try { bReader.close(); } catch ( Exception e) {}
		}
		
		// The full backing array length is reported as consumed, not the count of bytes up to END.
		return bufArray.length;
	}

	@Override
	protected String makeMessage() throws PduException {
		
		StringBuilder exception = new StringBuilder();
		// With key null the builder holds "KEY:,"; the trailing comma is cut, giving "KEY:is
		// required."
		if ( key == null ) exception.append( "KEY:" ).append( "," );
		if ( exception.length() > 0 ) {
			throw new PduException( 
					exception.toString().substring( 0, exception.length() - 1 )
					+ "is required." );
		}
		
		StringBuilder msg = new StringBuilder();
		msg.append("BEGIN PONG").append( "\r\n" )
			.append("KEY:").append(this.key).append( "\r\n" )
			.append("END").append( "\r\n" );
		return msg.toString();
	}
	
}
