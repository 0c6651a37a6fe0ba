/*
 * Holds one recipient's fields for a message PDU and converts them to and from a byte body. A
 * makePacket overload fills the fields from a JDBC row, a transaction record or a client record,
 * together with a reference object that supplies the number. length() then sizes the body, and
 * encodePacket writes it in a fixed order: a 4-byte order, the length-prefixed number, optional
 * tagged net, NP-send and country-code fields, and one tagged block of NUL-terminated replacement
 * words. decodePacket reads the same layout back from bodyBuf and accepts the optional fields by
 * tag in any order. Order and number must be set before encoding, because length() refuses to run
 * without them.
 */
package ib.pdu.emma;

import ib.emma.db.EmMmtClient;
import ib.emma.db.EmMmtTran;
import ib.emma.db.EmSmtClient;
import ib.emma.db.EmSmtTran;
import ib.frame.collection.IBRefObject;
import ib.frame.exception.IBException;
import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;
import ib.frame.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

public class IBPduRecipientInfo extends IBPdu
{
	/**
	 * -1 means unset; length(), and therefore encodePacket, throws while it stays -1.
	 */
	private int						recipientOrder;		//수신자 순번
	private IBField					recipientNum;		//수신자 번호
	private IBField					recipientNet;		//수신자 망번호 TV
	private IBField					recipientNpsend;	//수신자 NP송출 여부번호
	private IBField					countryCode;		//해외 국가코드
	
	/**
	 * Encoded as one string with a NUL after each word; init creates this Vector and clear only
	 * empties it.
	 */
	private Vector<String>			replaceWords;		//변경될 메시지 요소
	
	/**
	 * Used to size and encode the replacement words in both length() and encodePacket; the other
	 * string fields use the platform default through getBytes().
	 */
	private String charset;
	
	public IBPduRecipientInfo()
	{
		this(Charset.defaultCharset().name());
	}
	
	public IBPduRecipientInfo(String charset)
	{
		init();
		this.charset	= charset;
	}

	
	/**
	 * Resets the parent state and every field and allocates a new word list; the constructor calls
	 * this before the charset is assigned.
	 */
	public void init()
	{
		super.init();
		recipientOrder		= -1;
		recipientNum 		= null;
		recipientNet 		= null;
		recipientNpsend		= null;
		countryCode			= null;
		
		replaceWords	= new Vector<String>();
		

	}
	
	/**
	 * Unlike init, this keeps the parent state and the same word Vector, so a caller holding
	 * getReplaceWords() sees that list emptied.
	 */
	public void clear()
	{
		recipientOrder		= -1;
		recipientNum 		= null;
		recipientNet 		= null;
		recipientNpsend		= null;
		countryCode			= null;
		
		replaceWords.clear();		
	}
	

	public void setRecipientOrder(int recipientOrder){	this.recipientOrder = recipientOrder;	}	
	public int getRecipientOrder(){	return recipientOrder;	}	
	

	public void setRecipientNum(IBField recipientNum){	this.recipientNum = recipientNum;	}	
	/**
	 * The length is the byte count in the default charset. Unlike the makePacket overloads, this
	 * does not pass the value through addNull.
	 */
	public void setRecipientNum(String _recipientNum)
	{	
		recipientNum = new IBField(PduConst.TC_RECIPIENT_NUM, _recipientNum.getBytes().length, _recipientNum.getBytes());	
	}	
	public IBField getRecipientNum(){	return recipientNum;	}	

	
	public void setRecipientNet(IBField recipientNet)
	{	
		this.recipientNet = recipientNet;	
	}	
	/**
	 * The int is narrowed to short before it is stored as 2 bytes, so values outside -32768..32767
	 * wrap.
	 */
	public void setRecipientNet(int recipientNet){	this.recipientNet = new IBField(PduConst.TC_RECIPIENT_NET, 2, ByteUtil.shortToByte((short)recipientNet));	}	
	public void setRecipientNet(short recipientNet){	this.recipientNet = new IBField(PduConst.TC_RECIPIENT_NET, 2, ByteUtil.shortToByte(recipientNet));	}	
	public IBField getRecipientNet()
	{	
		return recipientNet;	
	}	

	
	public void setRecipientNpsend(IBField recipientNpsend){	this.recipientNpsend = recipientNpsend;	}	
	public void setRecipientNpsend(String recipientNpsend)
	{	
		// The field length is fixed at 1 whatever the string holds, which matches the single byte
		// decodePacket reads for this tag.
		this.recipientNpsend = new IBField(PduConst.TC_RECIPIENT_NPSEND, 1, recipientNpsend.getBytes());	
	}	
	public IBField getRecipientNpsend(){	return recipientNpsend;	}	
	

	public void setCountryCode(IBField countryCode){	this.countryCode = countryCode;	}	
	public void setCountryCode(String countryCode)
	{	
		// The length is fixed at 8, the same width decodePacket reads for this tag.
		this.countryCode = new IBField(PduConst.TC_COUNTRY_CODE, 8, countryCode.getBytes());	
	}	
	public IBField getCountryCode(){	return countryCode;	}	
	
	
	public boolean addReplaceWords(String word){	return replaceWords.add(word);	}
	public int getReplaceWordsSize(){	return replaceWords.size();	}
	public Vector<String> getReplaceWords(){	return replaceWords;	}
	
	
	/**
	 * Computes the encoded size and caches it in bodyLen. Example: with replacement words "ab" and
	 * "c" in a one-byte charset, the word block adds 4 (tag) + 4 (length) + (2+1) + (1+1) = 13
	 * bytes on top of the 4-byte order and the number's LV size.
	 */
	public int length() throws PduException
	{
		// Both checks throw before any sizing is done, so a partly built recipient cannot be
		// encoded.
		if(recipientOrder == -1)
			throw new PduException("recipientOrder is not initiated.");
			
		if(recipientNum == null)
			throw new PduException("recipientNum is not initiated.");
		
		bodyLen = 0;
		
		bodyLen += 4;	//recipientOrder
		bodyLen += recipientNum.getLVLength(2);
		
		if(recipientNet != null)
			bodyLen += recipientNet.getTVLength();
		
		if(recipientNpsend != null)
			bodyLen += recipientNpsend.getTVLength();
		
		if(countryCode != null)
			bodyLen += countryCode.getTVLength();
		
		// The word block is counted only when the list has at least one word. encodePacket skips
		// the block only when the joined string is empty, and every word adds a NUL, so the two
		// checks agree.
		if(replaceWords.size() > 0)
		{
			bodyLen += 4;	//Tag
			bodyLen += 4;	//MessageWord length
			
			for(int i=0;i<replaceWords.size();i++)
			{
				// Sized with the instance charset, the same one encodePacket uses, so the buffer
				// holds the words exactly.
				bodyLen += StringUtil.getByteLength(replaceWords.elementAt(i), charset);
				bodyLen++;	//NULL
			}
		}
		
		return bodyLen;
	}
	
	
	public byte[] encodePacket(String pduCharset) throws PduException
	{
		int curPos		= 0;
		int len			= length();
		
		// The buffer is allocated at the size length() returned, so each step below must write
		// exactly the bytes length() counted.
		sendBuf = new byte[len];
		
		// The order goes first as a raw 4-byte int with no tag, which is why decodePacket reads it
		// by position.
		curPos = encode(ByteUtil.intToByte(recipientOrder), sendBuf, curPos, 4);
		if(logger.isDebugEnabled())
			logger.debug("[RECIPIENT_INFO] encoded recipientOrder[4]: {}", recipientOrder);
		
		// The number comes next, untagged and with a 2-byte length prefix.
		curPos = encodeLV(recipientNum, sendBuf, curPos, 2);
		if(logger.isDebugEnabled())
			logger.debug("[RECIPIENT_INFO] encoded recipientNum[{}]: {}", recipientNum.getLen(), recipientNum.getString(true));
		
		if(recipientNet != null)
		{
			curPos = encodeTV(recipientNet, sendBuf, curPos);
			if(logger.isDebugEnabled())
				logger.debug("[RECIPIENT_INFO] encoded recipientNet[{}]: {}", recipientNet.getLen(), recipientNet.getString(true));
		}
		
		if(recipientNpsend != null)
		{
			curPos = encodeTV(recipientNpsend, sendBuf, curPos);
			if(logger.isDebugEnabled())
				logger.debug("[RECIPIENT_INFO] encoded recipientNpsend[{}]: {}", recipientNpsend.getLen(), recipientNpsend.getString(true));
		}
		
		if(countryCode != null)
		{
			curPos = encodeTV(countryCode, sendBuf, curPos);
			if(logger.isDebugEnabled())
				logger.debug("[RECIPIENT_INFO] encoded countryCode[{}]: {}", countryCode.getLen(), countryCode.getString(true));
		}
		
		// A '\0' follows each word, so "ab" and "c" join to "ab\0c\0"; decodePacket splits on the
		// same NUL.
		String replaceWord="";
		for(int i=0;i<replaceWords.size();i++)
		{
			replaceWord += replaceWords.elementAt(i);
			replaceWord += '\0';
		}
		
		try
		{
			if(!replaceWord.equals(""))
			{
				// The value length is the byte count of the joined string in the instance charset,
				// written with a 4-byte tag and a 4-byte length.
				IBField field = new IBField(PduConst.TC_REPLACE_WORDS
											, replaceWord.getBytes(charset).length
											, replaceWord.getBytes(charset));
				curPos = encodeTLV(field, sendBuf, curPos, 4);
				if(logger.isDebugEnabled())
					logger.debug("[RECIPIENT_INFO] encoded replaceWord[{}]: {}", field.getLen(), replaceWord);
			}
		}
		catch(UnsupportedEncodingException e)
		{
			// An unknown charset name is reported as a PduException.
			throw new PduException(e);
		}
		
		
		return sendBuf;
	}
	
	/**
	 * Reads bodyBuf, which the caller sets beforehand, as IBPduRecipients.decodePacket does with
	 * setBodyBuf. The order and the number are read by position; after them, a loop reads a 4-byte
	 * tag and consumes the width that its case knows.
	 */
	public boolean decodePacket() throws PduException
	{
		int pos = 0;
		int tag = 0;
		byte[] bTemp;
		
		if(logger.isDebugEnabled())
			logger.debug("RecipientInfo Buf:/r/n{}", ByteUtil.byteToHex(bodyBuf));
		bTemp = this.getNext(pos, 4);
		recipientOrder = ByteUtil.getInt(bTemp, 0);
		
		pos += 4;
		
		if(logger.isDebugEnabled())
			logger.debug("[RECIPIENT_INFO] pos: {}, decoded recipientOrder: {}", pos, recipientOrder);
		
		recipientNum = this.getNextLV(PduConst.TC_RECIPIENT_NUM, pos, 2);
		
		pos += recipientNum.getLVLength(2);
		
		if(logger.isDebugEnabled())
			logger.debug("[RECIPIENT_INFO] pos: {}, decoded recipientNum: {}", pos, recipientNum.getString(true));
		
		// For a tag outside the four cases, pos moves only past the tag itself, so the next 4
		// bytes are read as another tag.
		while(pos < bodyBuf.length)
		{
			if(logger.isDebugEnabled())
				logger.debug("pos:{} < bodyBuf.length:{}", pos, bodyBuf.length);
			
			tag = ByteUtil.getInt(this.getNext(pos, 4),0);
			pos += 4;
			
			switch(tag)
			{
				case PduConst.TC_RECIPIENT_NET:
					bTemp = this.getNext(pos, 2);
					recipientNet = new IBField(PduConst.TC_RECIPIENT_NET , 2, bTemp);
				
					pos += 2;
					
					if(logger.isDebugEnabled())
						logger.debug("[RECIPIENT_INFO] pos: {}, decoded recipientNet: {}", pos, recipientNet.getString(true));
		
					break;
				case PduConst.TC_RECIPIENT_NPSEND:
					bTemp = this.getNext(pos, 1);
					recipientNpsend = new IBField(PduConst.TC_RECIPIENT_NPSEND , 1, bTemp);
				
					pos++;
					
					if(logger.isDebugEnabled())
						logger.debug("[RECIPIENT_INFO] pos: {}, decoded recipientNpsend: {}", pos, recipientNpsend.getString(true));
					
					break;
				case PduConst.TC_COUNTRY_CODE:
					bTemp = this.getNext(pos, 8);
					countryCode = new IBField(PduConst.TC_COUNTRY_CODE , 8, bTemp);
					
					pos += 8;
					
					if(logger.isDebugEnabled())
						logger.debug("[RECIPIENT_INFO] pos: {}, decoded countryCode: {}", pos, countryCode.getString(true));
					
					break;
				case PduConst.TC_REPLACE_WORDS:
					// The words carry a 4-byte length rather than a fixed width, so pos advances
					// by the field's LV length with that 4-byte prefix.
					IBField field = this.getNextLV(PduConst.TC_REPLACE_WORDS, pos, 4);
					
					String word = field.getString(false);
					
					pos += field.getLVLength(4);
					
					word = StringUtil.nvl(word);
					
					if(logger.isDebugEnabled())
						logger.debug("[RECIPIENT_INFO] pos: {}, decoded replaceWords: {}", pos, word);
					
					
					try
					{
						// Splits "ab\0c\0" back into its words and appends them to any words
						// already in the list. An IBException from the split leaves the list
						// unchanged.
						String[] splitWord = StringUtil.split(word, Character.toString('\0'), true);
						
						for(int i=0;i<splitWord.length;i++)
							replaceWords.add(splitWord[i]);
					}
					catch(IBException e)
					{
						
					}
					
					break;
			}
		}
		
		return true;
	}

	
	/**
	 * Fills the recipient from a row with the columns mt_seq, recipient_net, recipient_npsend,
	 * country_code and change_word1..5. Each failure is rethrown as IBException, and the code E901
	 * is kept when the number is missing.
	 */
	public void makePacket(ResultSet rset, IBRefObject refObj, boolean encoding, boolean isMaster) throws IBException
	{
		try
		{
			// A missing or unreadable mt_seq column falls back to order 0 instead of failing.
			try
			{
				recipientOrder = rset.getInt("mt_seq");	
			}
			catch(Exception e)
			{
				recipientOrder = 0;
			}
			
			
			//수신자 번호 (필수)
			String strRecipientNum = StringUtil.phoneFormat(refObj.getRecipientNum());

			// A null or empty formatted number aborts with E901; the row's mt_pr is logged
			// alongside the order.
			if(strRecipientNum == null || strRecipientNum.getBytes().length < 1)
			{
				logger.error("Recipient Number is Required : {}/{}", rset.getString("mt_pr"), recipientOrder);
				throw new PduException("E901", "The recipient number is required.");
			}
			
			// The field length is taken after addNull, so whatever addNull appends is counted and
			// encoded.
			strRecipientNum = StringUtil.addNull(strRecipientNum);
			
			recipientNum = new IBField(PduConst.TC_RECIPIENT_NUM, strRecipientNum.getBytes().length, strRecipientNum.getBytes());
			
			
			//수신자 망코드 (선택)
			int iRecipientNet = rset.getInt("recipient_net");
			
			// Zero means no net, and the tag is then left out. JDBC getInt returns 0 for SQL NULL,
			// so a NULL column is handled the same way.
			if(iRecipientNet != 0)
				recipientNet = new IBField(PduConst.TC_RECIPIENT_NET, 2, ByteUtil.shortToByte((short)iRecipientNet));
			
			
			//NP 송출 여부 (선택)
			String strRecipientNpsend = StringUtil.nvl(rset.getString("recipient_npsend"));
			
			if(!strRecipientNpsend.equals(""))
				recipientNpsend = new IBField(PduConst.TC_RECIPIENT_NPSEND, strRecipientNpsend.length(), strRecipientNpsend.getBytes());
			
			
			//해외망국가코드(선택)
			String strCountryCode = StringUtil.nvl(rset.getString("country_code"));
			
			if(!strCountryCode.equals(""))
				countryCode = new IBField(PduConst.TC_COUNTRY_CODE, 8, strCountryCode.getBytes());
			
			
			//변경메시지요소 : Master가 아니면서 치환문자가 있는 경우만 전송
			if(isMaster == false)
			{
				String strChangeWord = "";
				
				// Reads change_word1 through change_word5, turning an empty or NULL column into a
				// single space. Each of the five positions is therefore kept, and a non-master
				// recipient always gets five words.
				for(int i=1;i<6;i++)
				{
					strChangeWord = StringUtil.nvl(rset.getString("change_word" + Integer.toString(i)));
					if(strChangeWord.equals(""))
						strChangeWord = " ";
					
					if(strChangeWord.equals(""))
						continue;
					else
						replaceWords.add(strChangeWord);
				}
			}
		}
		catch(SQLException e)
		{
			throw new IBException(e.getMessage(), e);
		}
		catch(PduException e)
		{
			throw new IBException(e.getCode(), "PduException: " + e.getMessage(), e);
		}
		catch(Exception e)
		{
			throw new IBException(e.getMessage(), e);
		}
	}
	
	/**
	 * Works like the row overload, except the replacement words come from changeWords. Empty
	 * strings are skipped, so positions can shift: ["a","","b"] yields two words. changeWords must
	 * be non-null when isMaster is false.
	 */
	public void makePacket(ResultSet rset, IBRefObject refObj, boolean encoding, boolean isMaster, List<String> changeWords) throws IBException
	{
		try
		{
			try
			{
				recipientOrder = rset.getInt("mt_seq");	
			}
			catch(Exception e)
			{
				recipientOrder = 0;
			}
			
			
			//수신자 번호 (필수)
			String strRecipientNum = StringUtil.phoneFormat(refObj.getRecipientNum());

			if(strRecipientNum == null || strRecipientNum.getBytes().length < 1)
			{
				logger.error("Recipient Number is Required : {}/{}", rset.getString("mt_pr"), recipientOrder);
				throw new PduException("E901", "The recipient number is required.");
			}
			
			strRecipientNum = StringUtil.addNull(strRecipientNum);
			
			recipientNum = new IBField(PduConst.TC_RECIPIENT_NUM, strRecipientNum.getBytes().length, strRecipientNum.getBytes());
			
			
			//수신자 망코드 (선택)
			int iRecipientNet = rset.getInt("recipient_net");
			
			if(iRecipientNet != 0)
				recipientNet = new IBField(PduConst.TC_RECIPIENT_NET, 2, ByteUtil.shortToByte((short)iRecipientNet));
			
			
			//NP 송출 여부 (선택)
			String strRecipientNpsend = StringUtil.nvl(rset.getString("recipient_npsend"));
			
			if(!strRecipientNpsend.equals(""))
				recipientNpsend = new IBField(PduConst.TC_RECIPIENT_NPSEND, strRecipientNpsend.length(), strRecipientNpsend.getBytes());
			
			
			//해외망국가코드(선택)
			String strCountryCode = StringUtil.nvl(rset.getString("country_code"));
			
			if(!strCountryCode.equals(""))
				countryCode = new IBField(PduConst.TC_COUNTRY_CODE, 8, strCountryCode.getBytes());
			
			
			//변경메시지요소 : Master가 아니면서 치환문자가 있는 경우만 전송
			if(isMaster == false && !changeWords.isEmpty())
			{
				for(int i=0;i<changeWords.size();i++)
				{
					String strChangeWord = changeWords.get(i);
					if(strChangeWord.equals(""))
						continue;
					else
						replaceWords.add(strChangeWord);
				}
			}
		}
		catch(SQLException e)
		{
			throw new IBException(e.getMessage(), e);
		}
		catch(PduException e)
		{
			throw new IBException(e.getCode(), "PduException: " + e.getMessage(), e);
		}
		catch(Exception e)
		{
			throw new IBException(e.getMessage(), e);
		}
	}
	
	/**
	 * Delegates using the JVM default charset name.
	 */
	@Override
	public byte[] encodePacket() throws PduException{
		return encodePacket(Charset.defaultCharset().name());
	}
	
	/**
	 * Fills the recipient from a transaction record. The order is always 0 and no replacement
	 * words are added. A null getRecipientNet() throws a NullPointerException, which is rethrown
	 * as IBException.
	 */
	public void makePacket(EmSmtTran emSmtTran, IBRefObject refObj, boolean encoding, boolean isMaster) throws IBException
	{
		try
		{
			recipientOrder = 0;

			//수신자 번호 (필수)
			String strRecipientNum = StringUtil.phoneFormat(refObj.getRecipientNum());

			if(strRecipientNum == null || strRecipientNum.getBytes().length < 1)
			{
				logger.error("Recipient Number is Required : {}/{}", emSmtTran.getMtPr(), recipientOrder);
				throw new PduException("E901", "The recipient number is required.");
			}
			
			strRecipientNum = StringUtil.addNull(strRecipientNum);
			
			recipientNum = new IBField(PduConst.TC_RECIPIENT_NUM, strRecipientNum.getBytes().length, strRecipientNum.getBytes());
			
			
			//수신자 망코드 (선택)
			int iRecipientNet = emSmtTran.getRecipientNet().shortValue();
			
			if(iRecipientNet != 0)
				recipientNet = new IBField(PduConst.TC_RECIPIENT_NET, 2, ByteUtil.shortToByte((short)iRecipientNet));
			
			
			//NP 송출 여부 (선택)
			String strRecipientNpsend = StringUtil.nvl(emSmtTran.getRecipientNpsend());
			
			if(!strRecipientNpsend.equals(""))
				recipientNpsend = new IBField(PduConst.TC_RECIPIENT_NPSEND, strRecipientNpsend.length(), strRecipientNpsend.getBytes());
			
			
			//해외망국가코드(선택)
			String strCountryCode = StringUtil.nvl(emSmtTran.getCountryCode());
			
			if(!strCountryCode.equals(""))
				countryCode = new IBField(PduConst.TC_COUNTRY_CODE, 8, strCountryCode.getBytes());
			
		}
		catch(PduException e)
		{
			throw new IBException(e.getCode(), "PduException: " + e.getMessage(), e);
		}
		catch(Exception e)
		{
			throw new IBException(e.getMessage(), e);
		}
	}
	
	/**
	 * Copies only the number, net, NP-send flag and country code into a temporary EmSmtTran and
	 * reuses that overload. The number actually encoded still comes from refObj.
	 */
	public void makePacket(EmMmtTran emMmtTran, IBRefObject refObj, boolean encoding, boolean isMaster) throws IBException
	{
		EmSmtTran emSmtTran = new EmSmtTran();
		
		emSmtTran.setRecipientNum(emMmtTran.getRecipientNum());
		emSmtTran.setRecipientNet(emMmtTran.getRecipientNet());
		emSmtTran.setRecipientNpsend(emMmtTran.getRecipientNpsend());
		emSmtTran.setCountryCode(emMmtTran.getCountryCode());
		
		makePacket(emSmtTran, refObj, encoding, isMaster);
	}
	
	/**
	 * Client-record variant that takes its words from changeWords, as the list-taking row overload
	 * does. A failing getMtSeq falls back to order 0.
	 */
	public void makePacket(EmSmtClient emSmtClient, IBRefObject refObj, boolean encoding, boolean isMaster, List<String> changeWords) throws IBException
	{
		try
		{
			try
			{
				recipientOrder = emSmtClient.getMtSeq();	
			}
			catch(Exception e)
			{
				recipientOrder = 0;
			}
			
			
			//수신자 번호 (필수)
			String strRecipientNum = StringUtil.phoneFormat(refObj.getRecipientNum());

			if(strRecipientNum == null || strRecipientNum.getBytes().length < 1)
			{
				logger.error("Recipient Number is Required : {}/{}", emSmtClient.getMtPr(), recipientOrder);
				throw new PduException("E901", "The recipient number is required.");
			}
			
			strRecipientNum = StringUtil.addNull(strRecipientNum);
			
			recipientNum = new IBField(PduConst.TC_RECIPIENT_NUM, strRecipientNum.getBytes().length, strRecipientNum.getBytes());
			
			
			//수신자 망코드 (선택)
			int iRecipientNet = emSmtClient.getRecipientNet().shortValue();
			
			if(iRecipientNet != 0)
				recipientNet = new IBField(PduConst.TC_RECIPIENT_NET, 2, ByteUtil.shortToByte((short)iRecipientNet));
			
			
			//NP 송출 여부 (선택)
			String strRecipientNpsend = StringUtil.nvl(emSmtClient.getRecipientNpsend());
			
			if(!strRecipientNpsend.equals(""))
				recipientNpsend = new IBField(PduConst.TC_RECIPIENT_NPSEND, strRecipientNpsend.length(), strRecipientNpsend.getBytes());
			
			
			//해외망국가코드(선택)
			String strCountryCode = StringUtil.nvl(emSmtClient.getCountryCode());
			
			if(!strCountryCode.equals(""))
				countryCode = new IBField(PduConst.TC_COUNTRY_CODE, 8, strCountryCode.getBytes());
			
			
			//변경메시지요소 : Master가 아니면서 치환문자가 있는 경우만 전송
			if(isMaster == false && !changeWords.isEmpty())
			{
				for(int i=0;i<changeWords.size();i++)
				{
					String strChangeWord = changeWords.get(i);
					
					if(strChangeWord.equals(""))
						continue;
					else
						replaceWords.add(strChangeWord);
				}
			}
		}
		catch(PduException e)
		{
			throw new IBException(e.getCode(), "PduException: " + e.getMessage(), e);
		}
		catch(Exception e)
		{
			throw new IBException(e.getMessage(), e);
		}
	}
	
	/**
	 * Copies the sequence, the recipient fields and change words 1..5 into a temporary
	 * EmSmtClient. The words that get encoded still come from changeWords, not from those copied
	 * fields.
	 */
	public void makePacket(EmMmtClient emMmtClient, IBRefObject refObj, boolean encoding, boolean isMaster, List<String> changeWords) throws IBException
	{
		EmSmtClient emSmtClient = new EmSmtClient();
		emSmtClient.setMtSeq(emMmtClient.getMtSeq());
		emSmtClient.setRecipientNum(emMmtClient.getRecipientNum());
		emSmtClient.setRecipientNet(emMmtClient.getRecipientNet());
		emSmtClient.setRecipientNpsend(emMmtClient.getRecipientNpsend());
		emSmtClient.setCountryCode(emMmtClient.getCountryCode());
		emSmtClient.setChangeWord1(emMmtClient.getChangeWord1());
		emSmtClient.setChangeWord2(emMmtClient.getChangeWord2());
		emSmtClient.setChangeWord3(emMmtClient.getChangeWord3());
		emSmtClient.setChangeWord4(emMmtClient.getChangeWord4());
		emSmtClient.setChangeWord5(emMmtClient.getChangeWord5());
		
		makePacket(emSmtClient, refObj, encoding, isMaster, changeWords);
	}
}
