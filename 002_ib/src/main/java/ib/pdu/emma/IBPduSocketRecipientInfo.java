/*
 * Holds one recipient of an MT request and converts it to and from its byte block. The block
 * starts with a 4-byte order and a length-prefixed number. Optional tagged fields follow for
 * network, opt-out flag, country code and a NUL-terminated list of replace words. length computes
 * the block size from the fields that are set, encodePacket fills a buffer of that size, and
 * decodePacket walks bodyBuf in the same layout; the MT URL request writes and reads the 4-byte
 * length before each block.
 */
package ib.pdu.emma;

import ib.frame.exception.IBException;
import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;
import ib.frame.util.StringUtil;

import java.util.ArrayList;

/**
 * IB-EMMA 소켓 프로토콜의 MT 수신자 정보 부분
 */
public class IBPduSocketRecipientInfo extends IBPdu {

	/** 수신자 순번 */
	private int recipientOrder;

	/** 수신자 전화번호 */
	private String recipientNum;

	/** 수신자 통신사 TLV : 25296902 */
	private int recipientNet;

	/** :  수신자 수신거부 여부 TLV : 25296903 */
	private String recipientNpsend;

	/** :  수신자 국가코드 TLV :  25296904 */
	private String countryCode;

	/** :  치환 문자열 목록 TLV : 25296946 */
	private ArrayList<String> replaceWords;


	public IBPduSocketRecipientInfo() {
		init();
	}

	@Override
	public void init() {
		super.init();
		recipientOrder = -1;
		recipientNum = null;
		recipientNet = -1;
		recipientNpsend = null;
		countryCode = null;
		replaceWords = new ArrayList<String>();
	}

	@Override
	public void clear() {
		recipientOrder = -1;
		recipientNum = null;
		recipientNet = -1;
		recipientNpsend = null;
		countryCode = null;
		replaceWords.clear();
	}

	public void setRecipientOrder(int recipientOrder) {
		this.recipientOrder = recipientOrder;
	}

	public int getRecipientOrder() {
		return this.recipientOrder;
	}

	public void setRecipientNum(String recipientNum) {
		this.recipientNum = recipientNum;
	}

	public String getRecipientNum() {
		return this.recipientNum;
	}

	public void setRecipientNet(int recipientNet) {
		this.recipientNet = recipientNet;
	}

	public int getRecipientNet() {
		return this.recipientNet;
	}

	public void setRecipientNpsend(String recipientNpsend) {
		this.recipientNpsend = recipientNpsend;
	}

	public String getRecipientNpsend() {
		return this.recipientNpsend;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getCountryCode() {
		return this.countryCode;
	}

	public boolean addReplaceWords(String o) {
		return replaceWords.add(o);
	}

	public int getReplaceWordsSize() {
		return replaceWords.size();
	}

	/**
	 * Returns the internal list itself, so words added through it are counted by length and
	 * written by encodePacket.
	 */
	public ArrayList<String> getReplaceWords() {
		return replaceWords;
	}

	@Override
	public int length() throws PduException {
		// -1 and null are the unset markers. Because encodePacket calls length first, these checks
		// also stop an incomplete recipient from being encoded.
		if(recipientOrder == -1) throw new PduException("recipientOrder is not initiated.");
		if(recipientNum == null) throw new PduException("recipientNum is not initiated.");

		bodyLen = 0;
		bodyLen += 4;
		bodyLen += 4 + recipientNum.getBytes().length;

		// 수신번호 외의 모든 TLV 필드는
		// null 또는 -1 이 아닐 경우에만 length를 계산해주도록 한다.

		if (recipientNet != -1) bodyLen += 8;

		// Each optional field adds its tag plus a fixed value width: 8 for network (tag and int),
		// 5 for the opt-out flag (tag and 1 byte), 12 for country code (tag and 8 bytes).
		if (recipientNpsend != null) bodyLen += 5;

		if (countryCode != null) bodyLen += 12;

		// The replace-word field is a tag and a length (8 bytes) plus each word's bytes and one
		// NUL per word. For the words "A" and "BC" that gives 8 + 2 + 3 = 13.
		if (replaceWords.size() > 0){
			 // TLV 태그 4byte + 길이 4byte + 변환할 문자열 길이
			bodyLen += 8;

			for(int i = 0; i < replaceWords.size(); i++) {
				  bodyLen += StringUtil.getByteLength(replaceWords.get(i));
				  bodyLen++;
			}
		}

		return bodyLen;
	}

	@Override
	public byte[] encodePacket() throws PduException {
		int curPos = 0;
		int len = length();

		sendBuf = new byte[len];

		curPos = encode(ByteUtil.intToByte(recipientOrder), sendBuf, curPos, 4);

		curPos = encode(ByteUtil.intToByte(recipientNum.length()), sendBuf, curPos, 4);
		curPos = encode(recipientNum.getBytes(), sendBuf, curPos, recipientNum.getBytes().length);

		if(recipientNet != -1) {
			curPos = encode(ByteUtil.intToByte(PduConst.TC_RECIPIENT_NET), sendBuf, curPos, 4);
			curPos = encode(ByteUtil.intToByte(recipientNet), sendBuf, curPos, 4);
		}

		if(recipientNpsend != null) {
			curPos = encode(ByteUtil.intToByte(PduConst.TC_RECIPIENT_NPSEND), sendBuf, curPos, 4);
			// Only the first byte of recipientNpsend is written, matching the 1 byte counted in
			// length and read in decodePacket.
			curPos = encode(recipientNpsend.getBytes(), sendBuf, curPos, 1);
		}

		if(countryCode != null) {
			curPos = encode(ByteUtil.intToByte(PduConst.TC_COUNTRY_CODE), sendBuf, curPos, 4);
			// countryCode takes exactly 8 bytes after its tag, the width that length() reserves
			// and decodePacket reads.
			curPos = encode(countryCode.getBytes(), sendBuf, curPos, 8);
		}

		// 치환 문자열을 NUL 문자로 구분하여 이어 붙임
		String replaceWord = "";
		// Every word, including the last, is followed by a NUL. An empty list leaves replaceWord
		// empty, and the field is then skipped.
		for(int i = 0; i < replaceWords.size(); i++) {
	    	replaceWord = replaceWord + replaceWords.get(i) + (char)0x00;
    	}

		if(!replaceWord.equals("")) {
    		curPos = encode(ByteUtil.intToByte(PduConst.TC_REPLACE_WORDS), sendBuf, curPos, 4);
			curPos = encode(ByteUtil.intToByte(replaceWord.getBytes().length), sendBuf, curPos, 4);
    		curPos = encode(replaceWord.getBytes(), sendBuf, curPos, replaceWord.getBytes().length);
    		if (logger.isDebugEnabled()) logger.debug("[RECIPIENT_INFO] encoded replaceWord[{}]: {}", replaceWord.getBytes().length, replaceWord);
    	}

		return sendBuf;
	}

	@Override
	public boolean decodePacket() throws PduException {
		int pos = 0;
		int tag = 0;
		int length = 0;

		// recipient_order 설정
		recipientOrder = ByteUtil.getInt(getNext(pos, 4), 0);	pos += 4;
		if (logger.isDebugEnabled()) logger.debug("[SOCKET_SMS_REQ] pos: {}, decoded recipientOrder: {}", pos, recipientOrder);

		//  recipient_number 설정
		length = ByteUtil.getInt(getNext(pos, 4), 0);	pos += 4;
		// A negative length, or one that runs past bodyBuf, is rejected by comparing it against
		// the bytes remaining, so pos + length is never computed.
		if (length < 0 || pos > bodyBuf.length || length > bodyBuf.length - pos) {
			throw new PduException("invalid recipientNum length: " + length);
		}
		recipientNum = new String(getNext(pos, length));	pos += length;

		// TLV 설정
		while(pos < bodyBuf.length) {
    		// Fields after the number are tag-led and read until the end of this recipient's
    		// slice; an unknown tag consumes only its 4 bytes.
    		tag = ByteUtil.getInt(getNext(pos, 4), 0);		pos += 4;

			switch(tag) {
				case PduConst.TC_RECIPIENT_NET:
					recipientNet = ByteUtil.getInt(getNext(pos, 4), 0);	pos += 4;
					if (logger.isDebugEnabled()) logger.debug("[SOCKET_SMS_REQ] pos: {}, decoded recipientNet: {}", pos, recipientNet);
					break;

				case PduConst.TC_RECIPIENT_NPSEND:
					// 1자리 카피
					byte[] bTemp = getNext(pos, 1);	pos ++;
					recipientNpsend = StringUtil.nvl(new String(bTemp));
					if (logger.isDebugEnabled()) logger.debug("[SOCKET_MT_SMS_REQ] pos: {}, decoded recipientNpsend: {}", pos, recipientNpsend);
					break;

				case PduConst.TC_COUNTRY_CODE:
					// 8자리 카피
					bTemp = getNext(pos, 8);	pos += 8;
					countryCode = StringUtil.nvl(new String(bTemp));
					if (logger.isDebugEnabled()) logger.debug("[SOCKET_MT_SMS_REQ] pos: {}, decoded countryCode: {}", pos, countryCode);
					break;

				case PduConst.TC_REPLACE_WORDS:
					IBField field = getNextLV(PduConst.TC_REPLACE_WORDS, pos, 4);
					pos += field.getLVLength(4);
					String word = field.getString(true);
					if (logger.isDebugEnabled()) logger.debug("[RECIPIENT_INFO] pos: {}, decoded replaceWords: {}", pos, word);

					try {
						// Splitting on NUL restores the list that encodePacket wrote. The words
						// are appended to whatever replaceWords already holds, and if the split
						// throws IBException nothing is added and decoding continues.
						String[] splitWord = StringUtil.split(word, Character.toString((char)0x00), true);
			    		for(int i  =0; i < splitWord.length; i++) {
			    			replaceWords.add(splitWord[i]);
			    		}

					}catch(IBException ex) {
						// 분리 실패 시 무시
					}
					break;

				default:
					if (logger.isDebugEnabled()) logger.debug("[SOCKET_SMS_REQ] Invalid tag: {}", tag);
					break;
			}
    	}
		return true;
	}

}
