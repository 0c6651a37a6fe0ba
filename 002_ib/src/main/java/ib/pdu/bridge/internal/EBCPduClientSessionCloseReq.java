/*
 * Builds and parses the session-close request: after the shared header comes a 12-byte body of an
 * 8-character client code and a 4-character session type. The constructor calls init, so a fresh
 * instance already carries the type, version 101, a null client code and session type -1. encode
 * refuses to write unless the client code is non-blank and the session type is in the accepted
 * set. decode trims the client code but performs no validation.
 */
package ib.pdu.bridge.internal;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;
import ib.pdu.bridge.EBCPConst;
import ib.pdu.bridge.socket.EMBPdu;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EBCPduClientSessionCloseReq extends EMBPdu{

	static final Logger logger = LoggerFactory.getLogger(EBCPduClientSessionCloseReq.class);

	/**
	 * Field widths shared by decode, encode and getLength; changing one changes the wire layout
	 * for all three.
	 */
	private static final int LEN_CLIENT_CODE = 8;
	private static final int LEN_SESSION_TYPE = 4;
	
	private String clientCode = null; 			//	[0] [8]clientCode
	private int sessionType = -1; 				//	[8] [4]sessionType

	public  EBCPduClientSessionCloseReq() {
		init();
	}
	
	@Override
	public void init() {
		super.init();
		
		setPduType(EBCPConst.PT_CLIENT_SESSION_CLOSE_REQ);
		setPduVersion(101);
		clientCode = null;
		sessionType = -1;
	}
	
	@Override
	public void clear() {
		super.clear();
		
		setPduType(EBCPConst.PT_CLIENT_SESSION_CLOSE_REQ);
		setPduVersion(101);
		clientCode = null;
		sessionType = -1;
	}
	
	public String getClientCode(){ return this.clientCode; }								public void setClientCode(String clientCode){ this.clientCode = clientCode; }
	public int getSessionType(){ return this.sessionType; }									public void setSessionType(int sessionType){ this.sessionType = sessionType; }

	@Override
	public int decode(ByteBuffer buf) throws PduException {

		int decodeSize = 0;
		logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());

		decodeSize += decodeHeader(buf);

		try{

			/* -------------------------------------------------------------------------------------
			 * [12]
			 -------------------------------------------------------------------------------------*/

			// [8]clientCode
			this.clientCode = NIOAsciiUtil.getString(buf, LEN_CLIENT_CODE).trim();				/* [8-008] */
			decodeSize += LEN_CLIENT_CODE;
			logger.debug("[clientCode={}] {}/{}", this.clientCode, decodeSize, buf.remaining());

			// [4]sessionType
			this.sessionType = NIOAsciiUtil.getInt(buf, LEN_SESSION_TYPE);						/* [12-004] */
			decodeSize += LEN_SESSION_TYPE;
			logger.debug("[sessionType={}] {}/{}", this.sessionType, decodeSize, buf.remaining());


		} catch (Exception e) {
			throw createPduException(e, buf, decodeSize, "decoding");
		}
		
		logger.debug("-- DECODE END {}/{}", decodeSize, buf.remaining());
		return decodeSize;
	}

	
	@Override
	public int encode(ByteBuffer buf) throws PduException {

		int encodeSize = 0;

		logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());

		// validate runs first, so clientCode is known to be non-null and non-blank when it is
		// written below.
		validate();

		setBodyLength();

		encodeSize += encodeHeader(buf, 101);

		try{

			/* -------------------------------------------------------------------------------------
			 * [12]
			 -------------------------------------------------------------------------------------*/

			// [8] clientCode
			NIOAsciiUtil.putString(buf, this.clientCode, LEN_CLIENT_CODE);
			encodeSize += LEN_CLIENT_CODE;
			logger.debug("[clientCode={}] {}/{}", this.clientCode, encodeSize, buf.remaining());

			// [4] sessionType
			NIOAsciiUtil.putInt(buf, this.sessionType, LEN_SESSION_TYPE);
			encodeSize += LEN_SESSION_TYPE;
			logger.debug("[sessionType={}] {}/{}", this.sessionType, encodeSize, buf.remaining());


		} catch (Exception e) {
			throw createPduException(e, buf, encodeSize, "encoding");
		}


		logger.debug("-- ENCODE END {}/{}", encodeSize, buf.remaining());
		return encodeSize;
	}


	@Override
	public int decode(ByteBuffer buf, int version) throws PduException {
		return decode(buf);
	}

	@Override
	public int encode(ByteBuffer buf, int version) throws PduException {
		return encode(buf);
	}

	@Override
	public int getLength() {

		int length = 0;

		length += getHeaderLength();

		// 8 + 4 = 12 body bytes, matching the two fields encode writes.
		length += LEN_CLIENT_CODE;
		length += LEN_SESSION_TYPE;

		return length;
	}

	@Override
	public int getLength(int version) {
		return getLength();
	}
	
	@Override
	public void validate() throws PduException {

		validateHeader();

		// Null is tested separately from blank so the message tells the two cases apart.
		if(clientCode==null){
			throw new PduException("clientCode is null");
		}else if(clientCode.trim().length()==0){
			throw new PduException("clientCode is empty string");
		}

		// Accepts 1001 through 1004 and 1010 only. For example, 1005 is outside the range and is
		// not 1010, so it throws, while 1010 is outside the range but passes the second test.
		if((sessionType > 1004 || sessionType < 1001) && sessionType != 1010){
			throw new PduException("invalid sessionType.");
		}
		
	}

}
