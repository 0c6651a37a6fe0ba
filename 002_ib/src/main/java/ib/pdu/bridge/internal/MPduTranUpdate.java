/*
 * Carries a transaction-update message made of three length-prefixed strings and an int key, and
 * converts it to and from a ByteBuffer through NIOAsciiUtil. Each string travels as a two-wide
 * length field followed by that many bytes, and the key is a four-wide field at the end. decode,
 * encode and getLength must agree on this layout, so a change to one field's width has to be made
 * in all three.
 */
package ib.pdu.bridge.internal;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;
import ib.pdu.bridge.BridgePdu;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MPduTranUpdate extends BridgePdu{
	
	static final Logger logger = LoggerFactory
			.getLogger(MPduTranUpdate.class);
	
	/**
	 * All four fields start as null or 0, and init and clear reset them to those values; encode
	 * and getLength need the three strings to be set non-null first.
	 */
	private String bridgeId = null;
	private String creditKey = null;
	private String mtReportCode = null;
	private int tranDbQueKey = 0;
	
	public MPduTranUpdate(){
		super();
		init();
	}

	public void init() {
		this.bridgeId = null;
		this.creditKey = null;
		this.mtReportCode = null;
		this.tranDbQueKey = 0;
		
	}
	
	public void clear() {
		this.bridgeId = null;
		this.creditKey = null;
		this.mtReportCode = null;
		this.tranDbQueKey = 0;
	}
	
	public String getBridgeId() {
		return bridgeId;
	}

	public void setBridgeId(String bridgeId) {
		this.bridgeId = bridgeId;
	}

	public String getCreditKey() {
		return creditKey;
	}

	public void setCreditKey(String creditKey) {
		this.creditKey = creditKey;
	}

	public String getMtReportCode() {
		return mtReportCode;
	}

	public void setMtReportCode(String mtReportCode) {
		this.mtReportCode = mtReportCode;
	}

	public int getTranDbQueKey() {
		return tranDbQueKey;
	}

	public void setTranDbQueKey(int tranDbQueKey) {
		this.tranDbQueKey = tranDbQueKey;
	}

	@Override
	public int decode(ByteBuffer buf) throws PduException{
		int decodeLength = 0;
		int length = 0;
		try{
			if(logger.isDebugEnabled())logger.debug("-- DECODE START {}/{}", decodeLength, buf.remaining());
			// Each string is read by first taking its two-wide length, so the value read here
			// decides how many bytes the next call consumes.
			length = NIOAsciiUtil.getInt(buf,2);
			decodeLength += 2;
			if (logger.isDebugEnabled())logger.debug("[bridgeIdLen={}] {}/{}", length, decodeLength, buf.remaining());
			// The value is trimmed after reading, so leading or trailing spaces in the sent value
			// are lost and the string can be shorter than its length field said.
			this.bridgeId = NIOAsciiUtil.getString(buf, length).trim();
			decodeLength += length;
			if (logger.isDebugEnabled())logger.debug("[bridgeId={}] {}/{}", bridgeId, decodeLength,buf.remaining());
			
			length = NIOAsciiUtil.getInt(buf,2);
			decodeLength += 2;
			if (logger.isDebugEnabled())logger.debug("[creditKeyLen={}] {}/{}", length, decodeLength, buf.remaining());
			this.creditKey = NIOAsciiUtil.getString(buf, length).trim();
			decodeLength += length;
			if (logger.isDebugEnabled())logger.debug("[creditKey={}] {}/{}", creditKey, decodeLength,buf.remaining());
			
			length = NIOAsciiUtil.getInt(buf,2);
			decodeLength += 2;
			if (logger.isDebugEnabled())logger.debug("[mtReportCodeLen={}] {}/{}", length, decodeLength, buf.remaining());
			this.mtReportCode = NIOAsciiUtil.getString(buf, length).trim();
			decodeLength += length;
			if (logger.isDebugEnabled())logger.debug("[mtReportCode={}] {}/{}", mtReportCode, decodeLength,buf.remaining());
			
			// The key is read only when exactly four bytes are left. With any other remainder it
			// is skipped and keeps its earlier value, which is 0 after init or clear, so a message
			// without the trailing key still decodes.
			if(buf.remaining() == 4){
				this.tranDbQueKey = NIOAsciiUtil.getInt(buf, 4);
				decodeLength += 4;
				if (logger.isDebugEnabled())logger.debug("[dbKey={}] {}/{}", tranDbQueKey, decodeLength, buf.remaining());
			}
			
			if(logger.isDebugEnabled())logger.debug("-- DECODE END");
		}catch(Exception e){
			throw new PduException("Exception occurred when decoding pdu.", e);
		}
		return decodeLength;
	}

	@Override
	public int encode(ByteBuffer buf) throws PduException {
		int encodeSize = 0;
		try{
			// The length written is the byte count from getBytes in the platform default charset,
			// not the char count; a null field throws here and is wrapped below.
			int length = bridgeId.getBytes().length;
			NIOAsciiUtil.putInt(buf,length,2);
			encodeSize += 2;
			if (logger.isDebugEnabled()) logger.debug("[bridgeIdLen={}] {}/{}", length, encodeSize, buf.remaining());
			NIOAsciiUtil.putString(buf, bridgeId, length);
			encodeSize += length;
			if (logger.isDebugEnabled()) logger.debug("[bridgeId={}] {}/{}",bridgeId, encodeSize, buf.remaining());
			
			length = creditKey.getBytes().length;
			NIOAsciiUtil.putInt(buf,length,2);
			encodeSize += 2;
			if (logger.isDebugEnabled()) logger.debug("[creditKeyLen={}] {}/{}", length, encodeSize, buf.remaining());
			NIOAsciiUtil.putString(buf, creditKey, length);
			encodeSize += length;
			if (logger.isDebugEnabled()) logger.debug("[creditKey={}] {}/{}",creditKey, encodeSize, buf.remaining());
			
			length = mtReportCode.getBytes().length;
			NIOAsciiUtil.putInt(buf,length,2);
			encodeSize += 2;
			if (logger.isDebugEnabled()) logger.debug("[mtReportCodeLen={}] {}/{}", length, encodeSize, buf.remaining());
			NIOAsciiUtil.putString(buf, mtReportCode, length);
			encodeSize += length;
			if (logger.isDebugEnabled()) logger.debug("[mtReportCode={}] {}/{}",mtReportCode, encodeSize, buf.remaining());
		
			// Unlike decode, encode always writes the key, so encoded output always has the full
			// layout.
			NIOAsciiUtil.putInt(buf, tranDbQueKey, 4);
			encodeSize += 4;
			if (logger.isDebugEnabled())logger.debug("[dbKey={}] {}/{}", tranDbQueKey, encodeSize, buf.remaining());
			
		}catch(Exception e){
			throw new PduException("Exception occurred when encoding pdu.", e);
		}
		return encodeSize;
	}

	@Override
	public int getLength() {
		int length = 0;
		
		// Example: bridgeId "AB", creditKey "KEY1" and mtReportCode "0" give (2+2)+(2+4)+(2+1)+4 =
		// 17, the same count encode returns. A null field throws NullPointerException here,
		// unwrapped.
		length += 2 + bridgeId.getBytes().length;
		length += 2 + creditKey.getBytes().length;
		length += 2 + mtReportCode.getBytes().length;
		length += 4;
		
		return length;
	}
	

}
