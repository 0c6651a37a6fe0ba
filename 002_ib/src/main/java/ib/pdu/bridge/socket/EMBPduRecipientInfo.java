/*
 * Holds one recipient entry of a bridge PDU and converts it to and from a ByteBuffer. The layout
 * is a 4-byte record length, a 4-byte recipient-number length and the number itself. Optional
 * tagged fields follow for substitution words, MT report time, MT report code and country code.
 * decode reads fields until the bytes consumed reach the declared length, while encode writes the
 * stored length unchanged, so callers refresh it with getLength or setLength after changing
 * fields, using the charset they will encode with. adjustChangeword re-reads the raw
 * substitution-word bytes kept by decode once a charset is known.
 */
package ib.pdu.bridge.socket;

import ib.frame.exception.IBException;
import ib.frame.exception.PduException;
import ib.frame.util.DateUtil;
import ib.frame.util.NIOAsciiUtil;
import ib.frame.util.StringUtil;
import ib.pdu.bridge.EMBPConst;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 수신자 정보를 담는 EMBPduRecipientInfo 클래스
 */
public class EMBPduRecipientInfo {
	
	// LOGGER //
	final static Logger logger = LoggerFactory.getLogger(EMBPduRecipientInfo.class);
	
	// MESSAGE TAG //
	private int length = -1; // optional field를 포함하여 현재 펄스의 길이를 담는다.
	
	private int recipientNumLen = -1; // 수신번호의 바이트 길이
	private String recipientNum = null; // 수신번호
	/**
	 * Substitution words in wire order; decode appends to this list without clearing it, so
	 * clear() must run before an instance is reused for another decode.
	 */
	private Vector<String> changeWords = null; // 사용자의 대체 문구들.
	private String mtReportcode = null;
	private String dateMtReport = null;
	
	private String countryCode = null; // 국가코드
	
	// 디코딩한 대체 문구의 원본 바이트 (adjustChangeword에서 charset으로 다시 해석)
	private byte[] changeworsBytes;
	
	/** constructor of EMBPduRecipientInfo Class */
	public EMBPduRecipientInfo() {
		init();
	}
	
	/**
	 * Resets fields and allocates a fresh word list; clear() does the same but reuses the list and
	 * also drops the saved raw word bytes, which init leaves untouched.
	 */
	public void init() {
		this.recipientNumLen = -1;
		this.recipientNum = null;
		this.changeWords = new Vector<String>(5);// 초기 용량 5
		this.mtReportcode = null;
		this.dateMtReport = null;
		this.countryCode = null;
		setLength();
	}
	
	public void clear() {
		this.recipientNumLen = -1;
		this.recipientNum = null;
		this.changeWords.clear();
		this.changeworsBytes = null;
		this.mtReportcode = null;
		this.dateMtReport = null;
		this.countryCode = null;
		setLength();
	}

	public int getLength(String charset) {
		setLength(charset);
		return length;
	}
	
	public void setLength(String charset) {
		// Starts from 4 plus the number's byte count; each optional part below adds its tag and
		// payload size as encode writes them. Example: an 11-byte number with words "A" and "BC"
		// in a one-byte charset gives 4+11=15, plus 8 for tag and length field, plus 1+1 and 1+2
		// for each word and its NUL, so 28.
		length = 4 + recipientNumLen;
		if (changeWords.size() > 0) {
			length += 8;
			for(String word : changeWords) {
				// An unknown charset name falls back to the platform default encoding instead of
				// failing, and a null or empty charset uses the default directly.
				if(charset != null && charset.length() > 0) {
					try {
						length += 1 + word.getBytes(charset).length;
					} catch (UnsupportedEncodingException e) {
						length += 1 + word.getBytes().length;
					}
				} else {
					length += 1 + word.getBytes().length;
				}
			}
		}
		
		// Tag plus fixed payload: 4+14 for the report time, 4+4 for the report code, 4+8 for the
		// country code.
		if (dateMtReport != null && dateMtReport.length() > 0) length += 18;
		if (mtReportcode != null && mtReportcode.length() > 0) length += 8;
		if (countryCode != null  && countryCode.length() > 0) length += 12;
	}

	public int getLength() {
		return getLength(null);
	}
	
	private void setLength() {
		setLength(null);
	}
	
	/**
	 * MT 리포트 일시나 MT 리포트 코드 중 하나라도 비어 있으면 true를 반환한다.
	 */
	public boolean useYn() {
		return dateMtReport == null || 
			dateMtReport.length() <= 0 ||
			mtReportcode == null ||
			mtReportcode.length() <= 0;
	}
	
	public String getMtReportcode() {
		return mtReportcode;
	}

	public void setMtReportcode(String mtReportcode) {
		this.mtReportcode = mtReportcode;
	}

	public String getDateMtReport() {
		return dateMtReport;
	}

	public void setDateMtReport(String dateMtReport) {
		this.dateMtReport = dateMtReport;
	}
	
	public int getRecipientNumLen() {
		return recipientNumLen;
	}

	public String getRecipientNum() {
		return recipientNum;
	}

	public void setRecipientNum(String recipientNum) {
		this.recipientNum = recipientNum;
		// The byte count uses the platform default charset and becomes the field width encode
		// writes; a null number throws NullPointerException. Unlike addChangeWord, this setter and
		// the other field setters do not recalculate length.
		this.recipientNumLen = recipientNum.getBytes().length;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getCountryCode() {
		return countryCode;
	}
	
	public List<String> getChangeWords() {
		return changeWords;
	}

	public void addChangeWord(String changeWord) {
		this.changeWords.add(changeWord);
		// Recalculates with the default charset, so a later encode with another charset needs
		// getLength(charset) first.
		setLength();
	}

	/**
	 * buffer를 EMBPduRecipientInfo 객체로 만드는 메서드
	 * 
	 * @return int
	 * @param buf
	 *            디코딩할 buffer 값이 있는 ByteBuffer
	 * @throws PduException
	 */
	public int decode(ByteBuffer buf) throws PduException {
		int decodeSize = 0;
		try {
			// The declared length counts from the start of this field, since decodeSize already
			// includes these 4 bytes when the option loop compares against it.
			length = NIOAsciiUtil.getInt(buf, 4);
			decodeSize += 4;
			if (logger.isDebugEnabled()) {
				logger.debug("[length={}] {}/{}", length, decodeSize, buf.remaining());
			}
			
			recipientNumLen = NIOAsciiUtil.getInt(buf, 4);
			decodeSize += 4;
			if (logger.isDebugEnabled()) {
				logger.debug("[recipientNumLen={}] {}/{}", recipientNumLen, decodeSize, buf.remaining());
			}
			// Rejects negative lengths and lengths beyond the remaining bytes before reading the
			// number, which is then trimmed of surrounding whitespace.
			if (recipientNumLen < 0 || recipientNumLen > buf.remaining()) {
				throw new PduException("Invalid recipientNumLen. " + recipientNumLen);
			}
			
			recipientNum = NIOAsciiUtil.getString(buf, recipientNumLen).trim();
			decodeSize += recipientNumLen;
			if (logger.isDebugEnabled()) {
				logger.debug("[recipientNum={}] {}/{}", recipientNum, decodeSize, buf.remaining());
			}
			
			// Reads tagged options until the bytes consumed reach the declared length; the check
			// runs only before each tag, so an option that crosses the length is still read whole
			// and the returned count can exceed length.
			while(length > decodeSize) {
				int optionalFieldCode = NIOAsciiUtil.getInt(buf, 4);
				decodeSize += 4;
				logger.debug("[OptionalCode={}] {}/{}", optionalFieldCode, decodeSize, buf.remaining());
				switch (optionalFieldCode) {
				case EMBPConst.OPTIONAL_CHANGEWORD_TAG: // 대체 문구
					int chagneWordLen = NIOAsciiUtil.getInt(buf, 4);
					decodeSize += 4;
					if (logger.isDebugEnabled()) {
						logger.debug("[chagneWordLen={}] {}/{}", chagneWordLen, decodeSize, buf.remaining());
					}
					
					if (chagneWordLen < 0 || chagneWordLen > buf.remaining()) {
						throw new PduException("Invalid chagneWordLen. " + chagneWordLen);
					}
					
					// The raw bytes are copied aside for adjustChangeword, then the position is
					// restored so the same bytes are read again as a string with the default
					// decoding; only the last change-word option's bytes are kept.
					int old = buf.position();
					this.changeworsBytes = new byte[chagneWordLen];
					buf.get(this.changeworsBytes);
					buf.position(old);
					String changewords = NIOAsciiUtil.getString(buf, chagneWordLen);
					// Splits on NUL and drops empty pieces, so the trailing terminator and doubled
					// NULs add no empty words; "A\0BC\0" yields A and BC.
					String splitWord[] = StringUtil.split(changewords, Character.toString('\0'), true);
					for (int i=0 ; i<splitWord.length ; i++){
						if ((splitWord[i] != null) && (!splitWord[i].equals(""))){
							this.changeWords.add(splitWord[i]);
						}
					}
					decodeSize += chagneWordLen;
					if (logger.isDebugEnabled()) {
						logger.debug("[changewords={}]", changewords);
					}
					break;
				case EMBPConst.OPTIONAL_INTERNAL_DATE_MT_REPORT_TAG: // MT 리포트 일시
					// Fixed-width field, trimmed; 14 bytes fits the yyyyMMddHHmmss form that main
					// uses.
					dateMtReport = NIOAsciiUtil.getString(buf, 14).trim();
					decodeSize += 14;
					if (logger.isDebugEnabled()) {
						logger.debug("[dateMtReport={}] {}/{}", dateMtReport, decodeSize, buf.remaining());
					}
					break;
				case EMBPConst.OPTIONAL_INTERNAL_MT_REPORT_CODE_TAG: // MT 리포트 코드
					mtReportcode = NIOAsciiUtil.getString(buf, 4).trim();
					decodeSize += 4;
					if (logger.isDebugEnabled()) {
						logger.debug("[mtReportcode={}] {}/{}", mtReportcode, decodeSize, buf.remaining());
					}
					break;
				case EMBPConst.OPTIONAL_COUNTRY_CODE_TAG: // 국가코드
					countryCode = NIOAsciiUtil.getString(buf, 8).trim();
					decodeSize += 8;
					if (logger.isDebugEnabled()) {
						logger.debug("[countryCode={}] {}/{}", countryCode, decodeSize, buf.remaining());
					}
					break;
				// An unknown tag stops decoding, since the width of its payload cannot be known.
				default:
					throw new PduException("Unknown optional tag. " + optionalFieldCode);
				}
			}
			
			return decodeSize;
		} catch(Exception e) {
			// Every failure, including the PduExceptions thrown above, is wrapped in a new
			// PduException with this generic message and the original as cause.
			throw new PduException("Exception occurred when decoding.", e);
		}
	}
	
	/**
	 * EMBPduRecipientInfo 객체의 값들을 buffer에 넣는 메서드
	 * 
	 * @param buf
	 *            인스턴스변수의 값을 넣을 ByteBuffer
	 * @return int
	 * @throws PduException
	 */
	public int encode(ByteBuffer buf) throws PduException {
		return encode(buf, null);
	}

	public int encode(ByteBuffer buf, String charset) throws PduException {
		
		int encodeSize = 0;
		try {
			
			// Writes the stored length without recomputing it, so it matches the bytes written
			// only if setLength or getLength ran after the last field change with the same
			// charset.
			NIOAsciiUtil.putInt(buf, length, 4);
			encodeSize += 4;
			if (logger.isDebugEnabled()) {
				logger.debug("[length={}] {}/{}", length, encodeSize, buf.remaining());
			}
			
			NIOAsciiUtil.putInt(buf, recipientNumLen, 4);
			encodeSize += 4;
			if (logger.isDebugEnabled()) {
				logger.debug("[recipientNumLen={}] {}/{}", recipientNumLen, encodeSize, buf.remaining());
			}
			
			NIOAsciiUtil.putString(buf, recipientNum, recipientNumLen);
			encodeSize += recipientNumLen;
			if (logger.isDebugEnabled()) {
				logger.debug("[recipientNum={}] {}/{}", recipientNum, encodeSize, buf.remaining());
			}
			
			if (changeWords.size() > 0) {
				// Each word is followed by NUL, matching the split in decode; "A" and "BC" become
				// "A\0BC\0", 5 bytes in a one-byte charset.
				String strCW = "";
				for (String changeword : changeWords) {
					strCW += changeword;
					strCW += '\0';
				}
				int changeWordLen = strCW.getBytes().length;
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_CHANGEWORD_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) {
					logger.debug("[OPTIONAL_CHANGEWORD_TAG={}] {}/{}", 1017, encodeSize, buf.remaining());
				}
				
				// Recounts the bytes in the charset putString will use, so the length field
				// matches the bytes written; without a charset the default-encoding count from
				// above stands.
				if(charset != null && charset.length() > 0) {
					changeWordLen = strCW.getBytes(charset).length;
				}
				
				NIOAsciiUtil.putInt(buf, changeWordLen, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) {
					logger.debug("[changeWordLen={}] {}/{}", changeWordLen, encodeSize, buf.remaining());
				}

				NIOAsciiUtil.putString(buf, strCW, changeWordLen, charset);
				encodeSize += changeWordLen;
				if (logger.isDebugEnabled()) {
					logger.debug("[changeWord={}] {}/{}", strCW, encodeSize, buf.remaining());
				}
			}
			
			// Optional fields are written in this order only when non-empty, mirroring the
			// presence checks in setLength; decode accepts them in any order.
			if (dateMtReport != null && dateMtReport.length() > 0) {
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_DATE_MT_REPORT_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) {
					logger.debug("[OPTIONAL_INTERNAL_DATE_MT_REPORT_TAG={}] {}/{}", 2015, encodeSize, buf.remaining());
				}
				
				NIOAsciiUtil.putString(buf, StringUtil.nvl(dateMtReport), 14);
				encodeSize += 14;
				if (logger.isDebugEnabled()) {
					logger.debug("[dateMtReport={}] {}/{}", dateMtReport, encodeSize, buf.remaining());
				}
			}
			
			if (mtReportcode != null && mtReportcode.length() > 0) {
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_MT_REPORT_CODE_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) {
					logger.debug("[OPTIONAL_INTERNAL_MT_REPORT_CODE_TAG={}] {}/{}", 2016, encodeSize, buf.remaining());
				}
				
				NIOAsciiUtil.putString(buf, mtReportcode, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) {
					logger.debug("[mtReportcode={}] {}/{}", mtReportcode, encodeSize, buf.remaining());
				}
			}
			
			if (countryCode != null && countryCode.length() > 0) {
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_COUNTRY_CODE_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) {
					logger.debug("[OPTIONAL_COUNTRY_CODE_TAG={}] {}/{}", 1023, encodeSize, buf.remaining());
				}
				
				NIOAsciiUtil.putString(buf, StringUtil.nvl(countryCode), 8);
				encodeSize += 8;
				if (logger.isDebugEnabled()) {
					logger.debug("[countryCode={}] {}/{}", countryCode, encodeSize, buf.remaining());
				}
			}
			
		} catch(Exception e) {
			throw new PduException("Exception occurred when encoding.", e);
		}
		
		return encodeSize;
	}
	
	
	/**
	 * Rebuilds the word list by decoding the raw bytes saved by the last decode with the given
	 * charset, replacing all words present, including ones added with addChangeWord; with no saved
	 * bytes the list is left as is. Length is not recalculated here.
	 */
	public void adjustChangeword(String charset) throws IBException {
		if (this.changeworsBytes != null) {
			changeWords.clear();

			int chagneWordLen = this.changeworsBytes.length;
			ByteBuffer buf = ByteBuffer.allocate(this.changeworsBytes.length);
			buf.put(this.changeworsBytes);
			buf.flip();
			String changewords = NIOAsciiUtil.getString(buf, chagneWordLen, charset);
			String splitWord[] = StringUtil.split(changewords, Character.toString('\0'), true);
			for (int i=0 ; i<splitWord.length ; i++){
				if ((splitWord[i] != null) && (!splitWord[i].equals(""))){
					this.changeWords.add(splitWord[i]);
				}
			}
		}
	}
	
	/**
	 * Prints true for an empty entry, then false once both report fields are set.
	 */
	public static void main(String[] args) throws IBException {
		EMBPduRecipientInfo info = new EMBPduRecipientInfo();
		System.out.println(info.useYn());
		
		info.setDateMtReport(DateUtil.getCurrentDateString("yyyyMMddHHmmss"));
		info.setMtReportcode("1111");
		System.out.println(info.useYn());
	}
}
