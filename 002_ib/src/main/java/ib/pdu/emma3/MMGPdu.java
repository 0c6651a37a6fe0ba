/*
 * Base for PDUs that begin with an 8-byte header: a 4-byte pduType followed by a 4-byte
 * bodyLength. Subclasses supply decode, encode and getLength, and call decodeHeader or
 * encodeHeader to handle the header part. The version field is kept here but is not part of the
 * header written or read. The LV and TLV helpers give the size of length-prefixed fields, with an
 * extra 4 bytes for a tag.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;
import ib.frame.util.NIOUtil;
import ib.pdu.bridge.BridgePdu;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MMGPdu extends BridgePdu
{
	static final Logger logger = LoggerFactory.getLogger(MMGPdu.class);

	/**
	 * All three fields default to -1 as an unset marker, and both init and clear reset them.
	 */
	protected int pduType = -1;
	protected int bodyLength = -1;
	protected int version = -1;

	public void init()
	{
		pduType = -1;
		bodyLength = -1;
		version = -1;
	}

	public void clear()
	{
		pduType = -1;
		bodyLength = -1;
		version = -1;
	}

	public int getPduType() 
	{
		return pduType;
	}

	public void setPduType(int pduType) 
	{
		this.pduType = pduType;
	}

	public int getBodyLength() 
	{
		return bodyLength;
	}

	public void setBodyLength(int bodyLength) 
	{
		this.bodyLength = bodyLength;
	}

	protected void setBodyLength()
	{
		// Derives the body size as the total minus the header. For this to work, a subclass's
		// getLength must include the 8 header bytes; a total of 50 gives a body of 42.
		this.bodyLength = this.getLength() - this.getHeaderLength(); 
	}

	public int getHeaderLength()
	{
		return 4 + 4;
	}

	public int getVersion()
	{
		return version;
	}

	protected void setVersion(int version)
	{
		this.version = version;
	}

	public abstract int decode(ByteBuffer buf) throws PduException;
	public abstract int encode(ByteBuffer buf) throws PduException;
	public abstract int getLength();

	protected int encodeHeader(ByteBuffer buf) throws PduException
	{
		int encodeSize = 0;

		try
		{
			// The body length is computed from the current field values before any bytes are
			// written, so those fields must already be set when encode starts.
			setBodyLength();

			NIOUtil.putInt(buf, pduType);
			encodeSize += 4;
			if (logger.isDebugEnabled()) {logger.debug("[pduType={}] {}/{}", Integer.toHexString(pduType), encodeSize, buf.remaining());}

			NIOUtil.putInt(buf, bodyLength);
			encodeSize += 4;
			if (logger.isDebugEnabled()) {logger.debug("[bodyLength={}] {}/{}", bodyLength, encodeSize, buf.remaining());}
		}
		catch (Exception e)
		{
			throw this.createPduException(e, buf, encodeSize, "encoding");
		}

		return encodeSize;
	}

	protected int decodeHeader(ByteBuffer buf) throws PduException
	{
		int decodeSize = 0;

		try
		{
			pduType = NIOUtil.getInt(buf);
			decodeSize += 4;
			if (logger.isDebugEnabled()) {logger.debug("[pduType={}] {}/{}", Integer.toHexString(pduType), decodeSize, buf.remaining());}

			// The body length is stored as read; nothing here checks it against the bytes that
			// remain in the buffer.
			bodyLength = NIOUtil.getInt(buf);
			decodeSize += 4;
			if (logger.isDebugEnabled()) {logger.debug("[bodyLength={}] {}/{}", bodyLength, decodeSize, buf.remaining());}
		}
		catch (Exception e)
		{
			throw this.createPduException(e, buf, decodeSize, "decoding");
		}

		return decodeSize;
	}

	protected int encodeHeader(ByteBuffer buf, int bodyLen) throws PduException
	{
		int encodeSize = 0;

		try
		{
			// Uses the caller's body length as given instead of deriving it from getLength.
			setBodyLength(bodyLen);

			NIOUtil.putInt(buf, pduType);
			encodeSize += 4;
			if (logger.isDebugEnabled()) {logger.debug("[pduType={}] {}/{}", Integer.toHexString(pduType), encodeSize, buf.remaining());}

			NIOUtil.putInt(buf, bodyLength);
			encodeSize += 4;
			if (logger.isDebugEnabled()) {logger.debug("[bodyLength={}] {}/{}", bodyLength, encodeSize, buf.remaining());}
		}
		catch (Exception e)
		{
			throw this.createPduException(e, buf, encodeSize, "encoding");
		}

		return encodeSize;
	}

	// LV length: size of the length field plus size of the value
	public int getLVLength(int len, int vLen)
	{
		return len + vLen;
	}

	protected int getLVLength(int len, String value)
	{
		// The len argument is the width of the length field; for example, len 2 with "AB" gives 4.
		return len + value.getBytes().length;
	}

	protected int getLVLength(int len, byte[] value)
	{
		return len + value.length;
	}

	protected int getTLVLength(int len, int vLen)
	{
		// Adds a 4-byte tag in front of the length and the value; for example, len 4 with a 5-byte
		// value gives 13.
		return 4 + len + vLen;
	}

	protected int getTLVLength(int len, String value)
	{
		return 4 + len + value.getBytes().length;
	}

	protected int getTLVLength(int len, byte[] value)
	{
		return 4 + len + value.length;
	}
}
