/*
 * Holds an ACK packet with optional KEY, CODE and DATA fields. decode reads the lines of the
 * received bytes into these fields and then builds the message once through makeMessage.
 * makeMessage writes only the fields that are not null between the BEGIN ACK and END lines.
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

public class SMGPduAck extends SMGPdu {
	final static Logger logger = LoggerFactory.getLogger(SMGPduAck.class);

	private String key = null;
	private String code = null;
	private String data = null;

	public SMGPduAck() {
		super();
		init();
	}

	public void init() {
		super.init();
		setPduType(SMGPConst.SESSION_TYPE_ACK);
		key = null;
		code = null;
		data = null;
	}

	public void clear() {
		super.clear();
		setPduType(SMGPConst.SESSION_TYPE_ACK);
		key = null;
		code = null;
		data = null;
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

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	/* 
	 * 수신 패킷의 바디 부분을 인스턴스 변수에 넣어준다.
	 */
	public int decode(ByteBuffer buf) throws PduException {
		String inputLine = null;
		
		// The whole backing array is read from index 0 regardless of the buffer's position and
		// limit, its full length is returned, and the platform default charset turns the bytes
		// into text.
		byte [] bufArray = buf.array();
		InputStream is = new ByteArrayInputStream(bufArray);
		BufferedReader bReader = new BufferedReader(new InputStreamReader(is));
		try {
			while ((inputLine = bReader.readLine()) != null) {
				logger.debug("inputLine={}", inputLine);
				if ( inputLine.startsWith( SMGPConst.DATA_KEY )) {
					key = inputLine.substring(SMGPConst.DATA_KEY.length(), inputLine.length());
				} else if ( inputLine.startsWith( SMGPConst.DATA_CODE ) ) {
					code = inputLine.substring(SMGPConst.DATA_CODE.length(), inputLine.length());
				} else if ( inputLine.startsWith( SMGPConst.DATA_DATA ) ) {
					// Each DATA line is appended with CRLF to what data already holds, so DATA:a
					// then DATA:b give a\r\nb\r\n; fields are not cleared first, so call clear
					// before decoding into a reused instance.
					data = (data == null ? "" : data) + inputLine.substring(SMGPConst.DATA_DATA.length(), inputLine.length()) + SMGPConst.NEWLINE; 
				} else if (inputLine.startsWith(SMGPConst.SESSION_END)) {
					break;
				}
			}
			
			// Any exception raised here or while reading is rethrown as PduException with the same
			// message.
			makeMessage();
		} catch(Exception e) {
			throw new PduException( e.getMessage(), e);
		} finally {
			try {
				bReader.close();
			} catch(Exception e) {
			}
		}

		return bufArray.length;
	}

	@Override
	protected String makeMessage() throws PduException {
		
		StringBuilder msg = new StringBuilder();

		msg.append(SMGPConst.SESSION_TYPE_ACK	).append(SMGPConst.NEWLINE);
		if (key != null) {
			msg.append(SMGPConst.DATA_KEY).append(key).append(SMGPConst.NEWLINE);
		}
		if (code != null) {
			msg.append(SMGPConst.DATA_CODE).append(code).append(SMGPConst.NEWLINE);
		}
		if (data != null) {
			msg.append(SMGPConst.DATA_DATA).append(data).append(SMGPConst.NEWLINE);
		}
		msg.append(SMGPConst.SESSION_END		).append(SMGPConst.NEWLINE);
		
		return msg.toString();
	}

}
