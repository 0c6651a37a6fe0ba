/*
 * Holds one fault record made of two ints and a string, and converts it to and from a ByteBuffer.
 * The wire layout is a 4-byte faultType, a 4-byte faultValue, and faultSrc with a 2-byte length
 * prefix. decode and encode walk that layout in the same order and return the bytes they handled.
 * getLength adds up the same sizes, so it matches what encode writes.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;
import ib.frame.util.NIOUtil;
import ib.frame.util.StringUtil;
import ib.pdu.bridge.BridgePdu;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MMGPStructFaultInfo extends MMGPStruct
{
	static final Logger logger = LoggerFactory.getLogger(MMGPStructFaultInfo.class);

	/**
	 * A value of -1 or null marks a field as unset; init and clear both put all three fields back
	 * to these defaults.
	 */
	private int faultType = -1;
	private int faultValue = -1;
	private String faultSrc = null;

	public MMGPStructFaultInfo()
	{
		this.init();
	}

	@Override
	public void init()
	{
		super.init();
		faultType = -1;
		faultValue = -1;
		faultSrc = null;
	}

	@Override
	public void clear()
	{
		super.clear();
		faultType = -1;
		faultValue = -1;
		faultSrc = null;
	}

	/**
	 * Sets all three fields at once, so a caller can fill the record before encode without three
	 * separate setter calls.
	 */
	public void set(int faultType, int faultValue, String faultSrc)
	{
		this.faultType = faultType;
		this.faultValue = faultValue;
		this.faultSrc = faultSrc;
	}


	public int getFaultType() {
		return faultType;
	}

	public void setFaultType(int faultType) {
		this.faultType = faultType;
	}

	public int getFaultValue() {
		return faultValue;
	}

	public void setFaultValue(int faultValue) {
		this.faultValue = faultValue;
	}

	public String getFaultSrc() {
		return faultSrc;
	}

	public void setFaultSrc(String faultSrc) {
		this.faultSrc = faultSrc;
	}

	@Override
	public int decode(ByteBuffer buf) throws PduException 
	{
		int decodeSize = 0; 

		logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());

		try
		{
			// Fields are read in wire order, and decodeSize grows by each field's width, so on
			// failure it shows how far decoding got.
			faultType = NIOUtil.getInt(buf);
			decodeSize += 4;
			if (logger.isDebugEnabled()) {logger.debug("[faultType={}] {}/{}", faultType, decodeSize, buf.remaining());}

			faultValue = NIOUtil.getInt(buf);
			decodeSize += 4;
			if (logger.isDebugEnabled()) {logger.debug("[faultValue={}] {}/{}", faultValue, decodeSize, buf.remaining());}

			faultSrc = NIOUtil.getLVString(buf, 2);
			// The 2 is the length prefix read by getLVString; the string's own byte length is
			// added on top, matching getLength.
			decodeSize += 2 + StringUtil.getByteLength(faultSrc);
			if (logger.isDebugEnabled()) {logger.debug("[faultSrc={}] {}/{}", faultSrc, decodeSize, buf.remaining());}
		}
		catch (Exception e)
		{
			// Any failure, such as a buffer that runs short, is rethrown as a PduException that
			// carries the buffer and the bytes consumed so far.
			throw BridgePdu.createPduException(e, buf, decodeSize, "decoding");
		}

		logger.debug("-- DECODE END {}/{}", decodeSize, buf.remaining());

		return decodeSize;
	}

	@Override
	public int encode(ByteBuffer buf) throws PduException 
	{
		int encodeSize = 0;

		try
		{
			NIOUtil.putInt(buf, faultType);
			encodeSize += 4;
			if (logger.isDebugEnabled()) {logger.debug("[faultType={}] {}/{}", faultType, encodeSize, buf.remaining());}

			NIOUtil.putInt(buf, faultValue);
			encodeSize += 4;
			if (logger.isDebugEnabled()) {logger.debug("[faultValue={}] {}/{}", faultValue, encodeSize, buf.remaining());}

			NIOUtil.putLVString(buf, 2, faultSrc);
			encodeSize += 2 + StringUtil.getByteLength(faultSrc);
			if (logger.isDebugEnabled()) {logger.debug("[faultSrc={}] {}/{}", faultSrc, encodeSize, buf.remaining());}
		}
		catch (Exception e)
		{
			throw BridgePdu.createPduException(e, buf, encodeSize, "encoding");
		}

		logger.debug("-- ENCODE END {}/{}", encodeSize, buf.remaining());

		return encodeSize;
	}

	@Override
	public int getLength() 
	{
		int length = 0;

		// Two 4-byte ints come first; a faultSrc of 5 bytes then adds 2 + 5, for 15 in total.
		length += 8;
		length += 2 + StringUtil.getByteLength(faultSrc);

		return length;
	}
}
