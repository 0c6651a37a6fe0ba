/*
 * Models a request with the same fields and framing as SEND under a "BEGIN URL" header. decode
 * resolves the charset, collects the fields with repeated DATA lines joined by CRLF, then calls
 * makeMessage to check that RECEIVERNUM is present. makeMessage writes each CRLF-separated segment
 * of data as its own DATA line. A multi-line DATA block read by decode is therefore written back
 * as the same number of DATA lines.
 */
package ib.pdu.emma1;

import ib.frame.exception.PduException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SMGPduUrl extends SMGPdu {
	static final Logger logger = LoggerFactory.getLogger( SMGPduUrl.class );

	// <DATA>
	private String receiverNum = null;
	private String data = null;
	private String callback = null;;
	private String key = null;;
	// </DATA>
	
	public SMGPduUrl() {
		init();
	}

	@Override
	public void init() {
		super.init();
		setPduType("BEGIN URL");
		this.receiverNum = null;
		// Starting from "" rather than null keeps the first DATA line from being preceded by
		// "null" and a separator.
		this.data = "";
		this.callback = null;
		this.key = null;
	}

	@Override
	public void clear() {
		super.clear();
		setPduType("BEGIN URL");
		this.receiverNum = null;
		this.data = "";
		this.callback = null;
		this.key = null;
	}

	public String getReceiverNum() {
		return receiverNum;
	}

	public void setReceiverNum(String receiverNum) {
		this.receiverNum = receiverNum;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
	
	public String getCallback() {
		return callback;
	}

	public void setCallback(String callback) {
		this.callback = callback;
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
		Charset charset = null;
		if ( getCharset() != null ) {
			// An unknown or null charset name leaves charset null, so decoding stops before any
			// line is read.
			charset = Charset.availableCharsets().get( getCharset() );
		}
		if ( charset == null ) {
			throw new PduException("Not available Charset");
		}

		InputStream is = new ByteArrayInputStream(bufArray);
		BufferedReader bReader = new BufferedReader(new InputStreamReader(is, charset));
		
		try {
			while ( (inputLine=bReader.readLine()) != null ) {
				logger.debug("inputLine={}", inputLine);
			
				if (inputLine.startsWith("RECEIVERNUM:") ) {
					this.receiverNum = inputLine.substring("RECEIVERNUM:".length() );
				} else if (inputLine.startsWith("CALLBACK:") ) {
					this.callback = inputLine.substring("CALLBACK:".length() );
				} else if (inputLine.startsWith("KEY:") ) {
					this.key = inputLine.substring("KEY:".length() );
				} else if(inputLine.startsWith("DATA:") ) {
					// multiple DATA lines are joined with a line break
					if ( ! "".equals(this.data) ) {
						// Example: "DATA:x" then "DATA:y" give "x", then "x\r\ny"; an empty first
						// DATA line leaves data "", so the next gets no separator.
						this.data += new String( "\r\n".getBytes( getCharset()) );
					}
					this.data += inputLine.substring("DATA:".length() );
				} else if(inputLine.startsWith("END") ) {
					break;
				}
			}

			// The text is discarded; a frame with no RECEIVERNUM line fails here with
			// PduException.
			makeMessage();
			
		} catch ( Exception e ) {
			throw new PduException( e.getMessage(), e );
		} finally {
			try { bReader.close(); } catch ( Exception e) {}
		}
		
		return bufArray.length;
	}

	@Override
	protected String makeMessage() throws PduException {
		
		StringBuilder exception = new StringBuilder();
		if ( receiverNum == null ) exception.append( "RECEIVERNUM:" ).append( "," );
		if ( data == null ) exception.append( "DATA:" ).append( "," );
		if ( exception.length() > 0 ) {
			throw new PduException( 
					exception.toString().substring( 0, exception.length() - 1 )
					+ " is required." );
		}
		
		StringBuilder msg = new StringBuilder();
		msg.append("BEGIN URL").append( "\r\n" )
			.append("RECEIVERNUM:").append(this.receiverNum).append( "\r\n" );
		if ( this.callback != null ) {
			msg.append("CALLBACK:").append(this.callback).append( "\r\n" );
		}
		if ( this.key != null ) {
			msg.append("KEY:").append(this.key).append( "\r\n" );
		}
		// The split limit of -1 keeps trailing empty segments, so "a\r\n" yields "DATA:a" and
		// "DATA:", and empty data yields one bare "DATA:" line. The null check above keeps data
		// non-null here.
		for ( String line : this.data.split( "\r\n", -1 ) ) {
			msg.append("DATA:").append(line).append( "\r\n" );
		}
		msg.append("END").append( "\r\n" );
		return msg.toString();
	}
	
}
