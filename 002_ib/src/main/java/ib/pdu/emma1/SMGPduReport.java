/*
 * Models a report message with KEY, CODE, DATE and DATA lines plus an optional NET line, framed by
 * "BEGIN REPORT" and "END" with CRLF line ends. decode first resolves a Charset from the base
 * class's getCharset name, then fills the fields line by line and calls makeMessage to check the
 * required ones. makeMessage writes the fields in a fixed order and leaves NET out when it is
 * null. init and clear reset the same state, so an instance can be reused after clear.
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

public class SMGPduReport extends SMGPdu {
	static final Logger logger = LoggerFactory.getLogger( SMGPduReport.class );

	// <DATA>
	private String key = null;
	private String code = null;
	private String date = null;
	private String data = null;
	/**
	 * This is the only field that makeMessage does not require.
	 */
	private String net = null;
	// </DATA>
	
	public SMGPduReport() {
		init();
	}

	@Override
	public void init() {
		super.init();
		setPduType("BEGIN REPORT");
		this.key = null;
		this.code = null;
		this.date = null;
		// DATA starts empty rather than null, so the DATA check in makeMessage passes even for a
		// frame with no DATA line; only setData(null) makes it fail.
		this.data = "";
		this.net = null;
	}

	@Override
	public void clear() {
		super.clear();
		setPduType("BEGIN REPORT");
		this.key = null;
		this.code = null;
		this.date = null;
		this.data = "";
		this.net = null;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
	
	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getNet() {
		return net;
	}

	public void setNet(String net) {
		this.net = net;
	}
	
	@Override
	public int decode(ByteBuffer buf) throws PduException {
		
		String inputLine = null;
		byte[] bufArray = buf.array();
		Charset charset = null;
		if ( getCharset() != null ) {
			// The charset is looked up by name among the available charsets. A name that is not
			// one of its keys leaves charset null, and decoding stops before any field is read.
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
			
				// Each field holds one value, and a repeated prefix overwrites it, so unlike SEND
				// a second DATA line replaces the first.
				if (inputLine.startsWith("KEY:") ) {
					this.key = inputLine.substring("KEY:".length() );
				} else if (inputLine.startsWith("CODE:") ) {
					this.code = inputLine.substring("CODE:".length() );
				} else if (inputLine.startsWith("DATE:") ) {
					this.date = inputLine.substring("DATE:".length() );
				} else if (inputLine.startsWith("DATA:") ) {
					this.data = inputLine.substring("DATA:".length() );
				} else if (inputLine.startsWith("NET:") ) {
					this.net = inputLine.substring("NET:".length() );
				} else if(inputLine.startsWith("END") ) {
					break;
				}
			}

			// The result is dropped. A missing KEY, CODE or DATE raises PduException, which the
			// catch below rewraps with the same message.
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
		if ( key == null ) exception.append( "KEY:" ).append( "," );
		if ( code == null ) exception.append( "CODE:" ).append( "," );
		// Example: with key and date null the builder holds "KEY:,DATE:,", which becomes
		// "KEY:,DATE: is required."
		if ( date == null ) exception.append( "DATE:" ).append( "," );
		if ( data == null ) exception.append( "DATA:" ).append( "," );
		if ( exception.length() > 0 ) {
			throw new PduException( 
					exception.toString().substring( 0, exception.length() - 1 )
					+ " is required." );
		}
		
		StringBuilder msg = new StringBuilder();
		msg.append("BEGIN REPORT\r\n")
			.append("KEY:").append(this.key).append( "\r\n" )
			.append("CODE:").append(this.code).append( "\r\n" )
			.append("DATE:").append(this.date).append( "\r\n" )
			.append("DATA:").append(this.data).append( "\r\n" );
		// The NET line is emitted only when set and always sits between DATA and END.
		if ( this.net != null )
			msg.append("NET:").append(this.net).append( "\r\n" );
		msg.append("END").append( "\r\n" );
		return msg.toString();
	}
	
}
