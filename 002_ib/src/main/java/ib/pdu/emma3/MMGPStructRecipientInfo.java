/*
 * Holds one recipient entry and converts it to and from a ByteBuffer. The fixed part is a 4-byte
 * order and a number with a 2-byte length prefix. After that come tagged fields, each led by a
 * 4-byte tag code, and decode keeps reading them until the buffer is empty. That open-ended loop
 * needs a buffer holding only this recipient. encode always writes every tagged field in a fixed
 * order, and getLength adds up exactly those sizes.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.util.NIOUtil;
import ib.frame.util.StringUtil;
import ib.pdu.bridge.BridgePdu;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MMGPStructRecipientInfo extends MMGPStruct
{
	static final Logger logger = LoggerFactory.getLogger(MMGPStructRecipientInfo.class);

	/**
	 * Defaults of -1, null and 0 stand for unset; decode leaves any tagged field that is absent
	 * from the input at this default.
	 */
	private int recipientOrder = -1;
	private String recipientNum = null;
	private short recipientNet = -1;
	private char recipientNpsend = 0;
	private String countryCode = null;
	private List<String> changeWords = null;

	public MMGPStructRecipientInfo()
	{
		this.init();
	}

	@Override
	public void init()
	{
		super.init();
		recipientOrder = -1;
		recipientNum = null;
		recipientNet = -1;
		recipientNpsend = 0;
		countryCode = null;
		// init creates a new list, while clear empties the existing one in place, so a list
		// reference taken earlier sees the clear.
		changeWords = new LinkedList<String>();
	}

	@Override
	public void clear()
	{
		super.clear();
		recipientOrder = -1;
		recipientNum = null;
		recipientNet = -1;
		recipientNpsend = 0;
		countryCode = null;
		changeWords.clear();
	}

	/**
	 * @return the recipientOrder
	 */
	public int getRecipientOrder() 
	{
		return recipientOrder;
	}

	/**
	 * @param recipientOrder the recipientOrder to set
	 */
	public void setRecipientOrder(int recipientOrder) 
	{
		this.recipientOrder = recipientOrder;
	}

	/**
	 * @return the recipientNum
	 */
	public String getRecipientNum() 
	{
		return recipientNum;
	}

	/**
	 * @param recipientNum the recipientNum to set
	 */
	public void setRecipientNum(String recipientNum) 
	{
		this.recipientNum = recipientNum;
	}

	/**
	 * @return the recipientNet
	 */
	public short getRecipientNet() 
	{
		return recipientNet;
	}

	/**
	 * @param recipientNet the recipientNet to set
	 */
	public void setRecipientNet(short recipientNet) 
	{
		this.recipientNet = recipientNet;
	}

	/**
	 * @return the recipientNpsend
	 */
	public char getRecipientNpsend() 
	{
		return recipientNpsend;
	}

	/**
	 * @param recipientNpsend the recipientNpsend to set
	 */
	public void setRecipientNpsend(char recipientNpsend) 
	{
		this.recipientNpsend = recipientNpsend;
	}

	/**
	 * @return the countryCode
	 */
	public String getCountryCode() 
	{
		return countryCode;
	}

	/**
	 * @param countryCode the countryCode to set
	 */
	public void setCountryCode(String countryCode) 
	{
		this.countryCode = countryCode;
	}

	/**
	 * @return the changeWords
	 */
	public List<String> getChangeWords() 
	{
		// Returns the live list, so changes made by the caller affect what encode writes.
		return changeWords;
	}

	/**
	 * @param changeWord the changeWord to add
	 */
	public void addChangeWord(String changeWord) 
	{
		this.changeWords.add(changeWord);
	}

	@Override
	public int decode(ByteBuffer buf) throws PduException 
	{
		int decodeSize = 0; 

		try
		{
			recipientOrder = NIOUtil.getInt(buf);
			decodeSize += 4;
			if (logger.isDebugEnabled()) {logger.debug("[recipientOrder={}] {}/{}", recipientOrder, decodeSize, buf.remaining());}

			recipientNum = NIOUtil.getLVString(buf, 2);
			decodeSize += 2 + StringUtil.getByteLength(recipientNum);
			if (logger.isDebugEnabled()) {logger.debug("[recipientNum={}] {}/{}", recipientNum, decodeSize, buf.remaining());}

			// optional tagged fields follow until the buffer is exhausted
			while (buf.hasRemaining())
			{
				// Each tagged field starts with a 4-byte int tag, and the tag decides how many
				// value bytes follow: 2, 1, 8, or a 4-byte length plus that many bytes.
				int fieldTagCode = NIOUtil.getInt(buf);
				decodeSize += 4;
				if (logger.isDebugEnabled()) {logger.debug("[fieldTagCode={}] {}/{}", fieldTagCode, decodeSize, buf.remaining());}

				switch (fieldTagCode)
				{
				case MMGPConst.TC_RECIPIENT_NET:
					recipientNet = NIOUtil.getShort(buf);
					decodeSize += 2;
					if (logger.isDebugEnabled()) {logger.debug("[recipientNet={}] {}/{}", recipientNet, decodeSize, buf.remaining());}
					break;
				case MMGPConst.TC_RECIPIENT_NPSEND:
					recipientNpsend = NIOUtil.getChar(buf);
					decodeSize += 1;
					if (logger.isDebugEnabled()) {logger.debug("[recipientNpsend={}] {}/{}", recipientNpsend, decodeSize, buf.remaining());}
					break;
				case MMGPConst.TC_COUNTRY_CODE:
					// Country code is a fixed 8-byte field, not length-prefixed, so exactly 8
					// bytes are consumed whatever the text length.
					countryCode = NIOUtil.getString(buf, 8);
					decodeSize += 8;
					if (logger.isDebugEnabled()) {logger.debug("[countryCode={}] {}/{}", countryCode, decodeSize, buf.remaining());}
					break;
				case MMGPConst.TC_REPLACE_WORDS:
					{
						// Replacement words arrive as one block with a 4-byte length prefix; the
						// words inside are separated by 0x00 characters.
						byte[] bArrCW = NIOUtil.getLVBytes(buf, 4);
						String changewords = new String (bArrCW);
						String[] splitWord = StringUtil.split(changewords, Character.toString((char)0x00), true);

						for (int i = 0; i < splitWord.length; i++)
						{
							if (splitWord[i].equals("") == false) //빈값 없도록..
							{
								changeWords.add(splitWord[i]);
							}
						}

						// The size grows by the raw block length, which includes the separators
						// and any empty pieces that were dropped.
						decodeSize += 4 + bArrCW.length;
						if (logger.isDebugEnabled()) {logger.debug("[changewords={}] {}/{}", changewords, decodeSize, buf.remaining());}
					}
					break;
				default:
					// An unrecognized tag leaves its value width unknown, so decoding cannot go
					// on; the catch below wraps this exception like any other.
					throw new PduException("Unknown field tag code. " + fieldTagCode);
				}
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

		try
		{
			NIOUtil.putInt(buf, recipientOrder);
			encodeSize += 4;
			if (logger.isDebugEnabled()) {logger.debug("[recipientOrder={}] {}/{}", recipientOrder, encodeSize, buf.remaining());}

			NIOUtil.putLVString(buf, 2, recipientNum);
			encodeSize += 2 + StringUtil.getByteLength(recipientNum);
			if (logger.isDebugEnabled()) {logger.debug("[recipientNum={}] {}/{}", recipientNum, encodeSize, buf.remaining());}

			// Every tagged field is written every time, even when it still holds its unset
			// default, so getLength can use fixed sizes.
			NIOUtil.putTVShort(buf, MMGPConst.TC_RECIPIENT_NET, recipientNet);
			encodeSize += 4 + 2;
			if (logger.isDebugEnabled()) {logger.debug("[recipientNet={}] {}/{}", recipientNet, encodeSize, buf.remaining());}

			NIOUtil.putTVChar(buf, MMGPConst.TC_RECIPIENT_NPSEND, recipientNpsend);
			encodeSize += 4 + 1;
			if (logger.isDebugEnabled()) {logger.debug("[recipientNpsend={}] {}/{}", recipientNpsend, encodeSize, buf.remaining());}

			NIOUtil.putTVString(buf, MMGPConst.TC_COUNTRY_CODE, countryCode, 8);
			encodeSize += 4 + 8;
			if (logger.isDebugEnabled()) {logger.debug("[countryCode={}] {}/{}", countryCode, encodeSize, buf.remaining());}

			// Each word is followed by one 0x00; for example, "A" and "BC" become "A\0BC\0", which
			// is 5 bytes.
			String strCW = "";
			for (String changeword : changeWords)
			{
				strCW += changeword;
				strCW += (char)0x00;
			}

			byte[] changeWord = strCW.getBytes();
			NIOUtil.putTLVBytes(buf, MMGPConst.TC_REPLACE_WORDS, 4, changeWord);
			// Counts the 4-byte tag, the 4-byte length and the block; for the 5-byte example above
			// this is 13.
			encodeSize += 4 + 4 + changeWord.length;
			if (logger.isDebugEnabled()) {logger.debug("[changeWord={}] {}/{}", strCW, encodeSize, buf.remaining());}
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

		// Mirrors encode field by field; with a 3-byte recipientNum and no words the total is 4 +
		// 5 + 6 + 5 + 12 + 8 = 40.
		length += 4;
		length += 2 + StringUtil.getByteLength(recipientNum);
		length += 4 + 2;
		length += 4 + 1;
		length += 4 + 8;
		length += 4 + 4; //change words tag and length
		for (String changeword : changeWords)
		{
			length += StringUtil.getByteLength(changeword);
			length += 1; //null char
		}

		return length;
	}
}
