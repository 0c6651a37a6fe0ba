/*
 * Holds a list of recipient entries and converts it to and from a ByteBuffer. The layout is a
 * 4-byte count, then for each entry a 4-byte length followed by that many bytes of
 * MMGPStructRecipientInfo data. The length prefix is what splits the entries apart, because each
 * entry's own decoding reads until its input runs out.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.util.NIOUtil;
import ib.pdu.bridge.BridgePdu;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MMGPStructRecipients extends MMGPStruct
{
	static final Logger logger = LoggerFactory.getLogger(MMGPStructRecipients.class);

	/**
	 * Filled by addRecipientInfo or by decode; decode appends to whatever the list already holds.
	 */
	private List<MMGPStructRecipientInfo> recipientInfos = null;

	public MMGPStructRecipients()
	{
		this.init();
	}

	@Override
	public void init()
	{
		super.init();
		recipientInfos = new LinkedList<MMGPStructRecipientInfo>();
	}

	@Override
	public void clear()
	{
		super.clear();
		recipientInfos.clear();
	}

	public int getRecipientCnt()
	{
		return recipientInfos.size();
	}

	/**
	 * Returns the live list rather than a copy.
	 */
	public List<MMGPStructRecipientInfo> getRecipieintInfos()
	{
		return recipientInfos;
	}

	public void addRecipientInfo(MMGPStructRecipientInfo recipientInfo)
	{
		recipientInfos.add(recipientInfo);
	}

	@Override
	public int decode(ByteBuffer buf) throws PduException 
	{
		int decodeSize = 0; 

		try
		{
			// The count read here controls the loop, so exactly that many length-prefixed entries
			// are read.
			int recipientInfosCnt = NIOUtil.getInt(buf);
			decodeSize += 4;
			if (logger.isDebugEnabled()) {logger.debug("[recipientInfosCnt={}] {}/{}", recipientInfosCnt, decodeSize, buf.remaining());}

			for (int i = 0; i < recipientInfosCnt; i++)
			{
				int recipientInfoLength = NIOUtil.getInt(buf);
				decodeSize += 4;
				if (logger.isDebugEnabled()) {logger.debug("[recipientInfoLength={}] {}/{}", recipientInfoLength, decodeSize, buf.remaining());}

				// Cutting out exactly recipientInfoLength bytes keeps each recipient apart from
				// the next. MMGPStructRecipientInfo.decode reads tagged fields until its buffer is
				// empty, so it needs this bounded input.
				byte[] bArrRecipientInfo = NIOUtil.getBytes(buf, recipientInfoLength);

				MMGPStructRecipientInfo recipientInfo = new MMGPStructRecipientInfo();
				recipientInfo.putBytes(bArrRecipientInfo);

				recipientInfos.add(recipientInfo);

				// The size grows by the declared length, not by anything the nested struct
				// reports.
				decodeSize += recipientInfoLength;
				if (logger.isDebugEnabled()) {logger.debug("[recipientInfo] {}/{}", decodeSize, buf.remaining());}
			}

		}
		catch (Exception e)
		{
			throw BridgePdu.createPduException(e, buf, decodeSize, "decoding");
		}

		return decodeSize;
	}

	@Override
	public int encode(ByteBuffer buf) throws PduException 
	{
		int encodeSize = 0;
		int recipientInfosCnt = recipientInfos.size();

		try
		{
			NIOUtil.putInt(buf, recipientInfosCnt);
			encodeSize += 4;
			if (logger.isDebugEnabled()) {logger.debug("[recipientInfosCnt={}] {}/{}", recipientInfosCnt, encodeSize, buf.remaining());}

			for (MMGPStructRecipientInfo recipientInfo : recipientInfos)
			{
				// The same getLength value serves as the written prefix and as the number of bytes
				// copied from getBytes.
				int length = recipientInfo.getLength();
				byte[] value = recipientInfo.getBytes();
				// each recipient info is prefixed by its own length
				NIOUtil.putInt(buf, length);
				encodeSize += 4;
				if (logger.isDebugEnabled()) {logger.debug("[recipientInfoLength={}] {}/{}", length, encodeSize, buf.remaining());}

				NIOUtil.putBytes(buf, value, length);
				encodeSize += length;
				if (logger.isDebugEnabled()) {logger.debug("[recipientInfo] {}/{}", encodeSize, buf.remaining());}
			}
		}
		catch (SysException e)
		{
			throw BridgePdu.createPduException(e, buf, encodeSize, "encoding");
		}

		return encodeSize;
	}

	@Override
	public int getLength() 
	{
		int length = 0;

		// Two entries of 40 bytes each give 4 + (4 + 40) + (4 + 40) = 92.
		length += 4;
		for (MMGPStructRecipientInfo recipientInfo : recipientInfos)
		{
			length += 4 + recipientInfo.getLength(); //length prefix plus recipient info
		}

		return length;
	}
}
