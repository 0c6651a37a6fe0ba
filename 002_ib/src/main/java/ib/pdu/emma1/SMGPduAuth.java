/*
 * Holds an AUTH packet whose only field is VERSION. decode keeps the value of a VERSION: line,
 * stops at END and then calls makeMessage, so a packet without a VERSION line fails to decode.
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

public class SMGPduAuth extends SMGPdu {
	final Logger logger = LoggerFactory.getLogger(SMGPduAuth.class);

	public SMGPduAuth() {
		super();
		init();
	}

	public void init() {
		super.init();
		setPduType(SMGPConst.SESSION_TYPE_AUTH);
	}

	public void clear() {
		super.clear();
		setPduType(SMGPConst.SESSION_TYPE_AUTH);
	}

	/* 
	 * 수신 패킷의 바디 부분을 인스턴스 변수에 넣어준다.
	 */
	public int decode(ByteBuffer buf) throws PduException {
		String inputLine = null;

		byte [] bufArray = buf.array();
		InputStream is = new ByteArrayInputStream(bufArray);
		BufferedReader bReader = new BufferedReader(new InputStreamReader(is));
		try {
			while ((inputLine = bReader.readLine()) != null) {
				logger.debug("inputLine={}", inputLine);
				if ( inputLine.startsWith(SMGPConst.DATA_VERSION) ) {
					// No trimming is done, so any spaces after the colon stay in the version.
					version = inputLine.substring(SMGPConst.DATA_VERSION.length());
				} else if( inputLine.startsWith(SMGPConst.SESSION_END) ) {
					break;
				}
			}
			
			// Called only to validate; its PduException is caught below and rethrown with the same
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

	/* 
	 * 수신받은 PDU를 구성한다. 
	 * 수신받은 PDU를 단순히 처리하기 위함이다. 
	 */
	@Override
	protected String makeMessage() throws PduException {
		StringBuilder exception = new StringBuilder();
		
		if (version == null) {
			exception.append(SMGPConst.DATA_VERSION).append(",");
		}
		
		if (exception.length() > 0) {
			// The list is built with a trailing comma that substring removes, so a missing version
			// gives the message VERSION: is required.
			throw new PduException(exception.toString().substring(0, exception.length() - 1) + " is required.");
		}

		StringBuilder msg = new StringBuilder();
		msg.append(SMGPConst.SESSION_TYPE_AUTH	).append(SMGPConst.NEWLINE);
		msg.append(SMGPConst.DATA_VERSION		).append(version	).append(SMGPConst.NEWLINE);
		msg.append(SMGPConst.SESSION_END		).append(SMGPConst.NEWLINE);

		return msg.toString();
	}

}
