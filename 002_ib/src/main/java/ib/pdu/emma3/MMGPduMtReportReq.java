/*
 * Builds and parses the report request for a mobile-terminated send: after the common header it
 * carries a 4-byte report type, a 4-byte IB report code string, a 20-byte result id, the client
 * message key as a tag-length-value string, the recipient order, the recipient number as a
 * length-prefixed string, the carrier and the result date. Three optional tagged fields follow:
 * emmaTag, bridgeTag and mtResCnt. encode writes each optional field only when it holds a value,
 * and decode reads tags in any order until the buffer is exhausted. getLength must stay in step
 * with what encode writes, since the two compute the size separately.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;
import ib.frame.util.NIOUtil;
import ib.frame.util.StringUtil;

import java.nio.ByteBuffer;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * Class Name   : MMGPduMtReportReq
 * Description  : 이동 전송 레포트 전송 클래스
 * </pre>
 *
 */
public class MMGPduMtReportReq extends MMGPdu {

	static final Logger logger = LoggerFactory.getLogger(MMGPduMtReportReq.class);
			
	// 헤더 필드 
	private int    reportType       = -1;
	private String mtReportCodeIb   = null;
	private String rsId             = null;
	private String clientMsgKey     = null;
	private int    recipientOrder   = -1;
	private String recipeintNum     = null;
	private int    carrier          = -1;
	private int    dateRslt         = -1;	
	private String emmaTag          = null;
	private String bridgeTag        = null;
	private int    mtResCnt         = 0;
	
	public MMGPduMtReportReq() {
		init();
	}

	@Override
	public void init() {
		// init and clear reset every field to the same unset values, so a cleared object decodes
		// exactly like a new one.
		super.init();
		
		setPduType(MMGPConst.PT_EMMA_MT_REPORT_REQ);
		reportType       = -1;
		mtReportCodeIb   = null;
		rsId             = null;
		clientMsgKey     = null;
		recipientOrder   = -1;
		recipeintNum     = null;
		carrier          = -1;
		dateRslt         = -1;		
		emmaTag          = null;
		bridgeTag        = null;
		mtResCnt         = 0;
	}
	
	@Override
	public void clear() {
		super.clear();
		// Re-stamps the PDU type after super.clear() so the reused object still encodes as a
		// report request.
		setPduType(MMGPConst.PT_EMMA_MT_REPORT_REQ); 
		reportType       = -1;
		mtReportCodeIb   = null;
		rsId             = null;
		clientMsgKey     = null;
		recipientOrder   = -1;
		recipeintNum     = null;
		carrier          = -1;
		dateRslt         = -1;
		emmaTag          = null;
		bridgeTag        = null;
		mtResCnt         = 0;
	}

	//=============================================================
	// getter/setter 함수
	//=============================================================
	public int getReportType() {
		return reportType;
	}

	public void setReportType(int reportType) {
		this.reportType = reportType;
	}

	public String getMtReportCodeIb() {
		return mtReportCodeIb;
	}

	public void setMtReportCodeIb(String mtReportCodeIb) {
		this.mtReportCodeIb = mtReportCodeIb;
	}

	public String getRsId() {
		return rsId;
	}

	public void setRsId(String rsId) {
		this.rsId = rsId;
	}

	public String getClientMsgKey() {
		return clientMsgKey;
	}

	public void setClientMsgKey(String clientMsgKey) {
		this.clientMsgKey = clientMsgKey;
	}

	public int getRecipientOrder() {
		return recipientOrder;
	}

	public void setRecipientOrder(int recipientOrder) {
		this.recipientOrder = recipientOrder;
	}

	public String getRecipeintNum() {
		return recipeintNum;
	}

	public void setRecipeintNum(String recipeintNum) {
		this.recipeintNum = recipeintNum;
	}

	public int getCarrier() {
		return carrier;
	}

	public void setCarrier(int carrier) {
		this.carrier = carrier;
	}
	
	public int getDateRslt() {
		return dateRslt;
	}

	public void setDateRslt(int dateRslt) {
		this.dateRslt = dateRslt;
	}

	public String getEmmaTag() {
		return emmaTag;
	}

	public void setEmmaTag(String emmaTag) {
		this.emmaTag = emmaTag;
	}

	public String getBridgeTag() {
		return bridgeTag;
	}

	public void setBridgeTag(String bridgeTag) {
		this.bridgeTag = bridgeTag;
	}

	@Override
	public int decode(ByteBuffer buf) throws PduException {
		int decodeSize    = 0;
		int fieldTagCode  = 0;
    	
		logger.debug("-- DECODE START {}/{}" , decodeSize, buf.remaining());
			    	
		// Read outside the try block, so header errors are not wrapped by createPduException.
		decodeSize += decodeHeader(buf);

		try {
 
			// 레포트 타입 디코딩 
			reportType = NIOUtil.getInt(buf);
			decodeSize += 4;
			if(logger.isDebugEnabled()) {
				logger.debug("[reportType={}] {}/{}", reportType, decodeSize, buf.remaining());
			}
   	 
			// 레포트 IB 코드 디코딩
			mtReportCodeIb = NIOUtil.getString(buf, 4);
			decodeSize += 4;
			if(logger.isDebugEnabled()) {
				logger.debug("[mtReportCodeIb={}] {}/{}", mtReportCodeIb, decodeSize, buf.remaining());
			}
    	 
			// 결과 아이디 디코딩
			rsId = NIOUtil.getString(buf, 20);
			decodeSize += 20;
			if(logger.isDebugEnabled()) {
				logger.debug("[rsId={}] {}/{}", rsId, decodeSize, buf.remaining());
			}
    	 
			// TLV 스트링 클라이언트 메시지 키 디코딩 
			clientMsgKey = NIOUtil.getTLVString(buf, MMGPConst.TC_CLIENT_MSG_KEY, 2);
			decodeSize += getTLVLength(2, clientMsgKey);
			if(logger.isDebugEnabled()) {
				logger.debug("[clientMsgKey={}] {}/{}", clientMsgKey, decodeSize, buf.remaining());
			}
    	 
			// 수신자 순번 디코딩 
			recipientOrder = NIOUtil.getInt(buf);
			decodeSize += 4;
			if(logger.isDebugEnabled()) {
				logger.debug("[recipientOrder={}] {}/{}", recipientOrder, decodeSize, buf.remaining());
			}
    	 
			// 수신 번호 디코딩
			recipeintNum = NIOUtil.getLVString(buf, 2);
			decodeSize += getLVLength(2, recipeintNum);
			if(logger.isDebugEnabled()) {
				logger.debug("[recipeintNum={}] {}/{}", recipeintNum, decodeSize, buf.remaining());
			}
    	 
			// 통신사 디코딩 
			carrier = NIOUtil.getInt(buf);
			decodeSize += 4;
			if(logger.isDebugEnabled()) {
				logger.debug("[carrier={}] {}/{}", carrier, decodeSize, buf.remaining());
			}
    	 
			// 외부 처리 결과 날짜
			dateRslt = NIOUtil.getLong(buf);
			decodeSize += 8;
			if(logger.isDebugEnabled()) {
				logger.debug("[dateRslt={}] {}/{}", dateRslt, decodeSize, buf.remaining());
			}
    	 
			// Optional fields may arrive in any order; a repeated tag overwrites the earlier
			// value, and the loop runs until the buffer is empty, so buf must hold only this PDU.
			while(buf.hasRemaining()) {
				fieldTagCode = NIOUtil.getInt(buf);
				decodeSize += 4;
				if(logger.isDebugEnabled()) {
					logger.debug("[fieldTagCode={}] {}/{}", Integer.toHexString(fieldTagCode), decodeSize, buf.remaining());
				}
    		 
				switch(fieldTagCode) {
					// 이엠엠에이 타입
					case MMGPConst.TC_EMMA_TAG:
						emmaTag = NIOUtil.getLVString(buf, 2);
						// Counted as the 2-byte length prefix plus the string's byte length, with
						// the tag already counted; for "ab" this adds 2 + 2 = 4, making 8 with the
						// tag.
						decodeSize += 2 + StringUtil.getByteLength(emmaTag);
						if(logger.isDebugEnabled()) {
							logger.debug("[emmaTag={}] {}/{}", emmaTag, decodeSize, buf.remaining());
						}
    					 
						break;
					// 브릿지 타입
					case MMGPConst.TC_BRIDGE_TAG:
						bridgeTag = NIOUtil.getLVString(buf, 2);
						decodeSize += 2 + StringUtil.getByteLength(bridgeTag);
						if(logger.isDebugEnabled()) {
							logger.debug("[bridgeTag={}] {}/{}", bridgeTag, decodeSize, buf.remaining());
						}
    					 
						break;
					// 이동 수신 응답 개수
					case MMGPConst.TC_MT_RES_CNT:
						// A fixed 4-byte int follows the tag with no length prefix, matching the
						// putTVInt call in encode.
						mtResCnt = NIOUtil.getInt(buf);
						decodeSize += 4;
						if(logger.isDebugEnabled()) {
							logger.debug("[mtResCnt={}] {}/{}", mtResCnt, decodeSize, buf.remaining());
						}
    					 
						break;

					default :
						// Caught by the catch below and rewrapped, so callers see one PduException
						// type for every decode failure.
						throw new PduException("Unknown field tag code. " + Integer.toHexString(fieldTagCode));
				}
			}
		} catch (Exception e) {
			throw createPduException(e, buf, decodeSize, "decoding");
		}
    	 
		logger.debug("-- DECODE END {}/{}" , decodeSize, buf.remaining());
    	 
		return decodeSize;
	}
	
	@Override
	public int encode(ByteBuffer buf) throws PduException {
		int encodeSize = 0;
    	
		logger.debug("-- ENCODE START {}/{}" , encodeSize, buf.remaining());
   	
		// Fields are written in the same order decode reads them; reordering any step breaks
		// decoding on the receiving side.
		encodeSize += encodeHeader(buf);
		
		try {

			// 리포트 타입 인코딩 
			NIOUtil.putInt(buf, reportType);
			encodeSize += 4;
			if(logger.isDebugEnabled()) {
				logger.debug("[reportType={}] {}/{}", reportType, encodeSize, buf.remaining());
			}
    	 
			// 리포트 IB 코드 인코딩 
			NIOUtil.putString(buf, mtReportCodeIb, 4);
			encodeSize += 4;
			if(logger.isDebugEnabled()) {
				logger.debug("[mtReportCodeIb={}] {}/{}", mtReportCodeIb, encodeSize, buf.remaining());
			}
    	 
			// 결과 아이디 코드 인코딩 
			NIOUtil.putString(buf, rsId, 20);
			encodeSize += 20;
			if(logger.isDebugEnabled()) {
				logger.debug("[rsId={}] {}/{}", rsId, encodeSize, buf.remaining());
			}
    
			// 클라이언트 메시지 키 인코딩 
			NIOUtil.putTLVString(buf, MMGPConst.TC_CLIENT_MSG_KEY, 2, clientMsgKey);
			encodeSize += getTLVLength(2, clientMsgKey);
			if(logger.isDebugEnabled()) {
				logger.debug("[clientMsgKey={}] {}/{}", clientMsgKey, encodeSize, buf.remaining());
			}

			// 수신자 순번 인코딩 
			NIOUtil.putInt(buf, recipientOrder);
			encodeSize += 4;
			if(logger.isDebugEnabled()) {
				logger.debug("[recipientOrder={}] {}/{}", recipientOrder, encodeSize, buf.remaining());
			}
    	 
			// 수신 번호 인코딩 
			NIOUtil.putLVString(buf, 2, recipeintNum);
			encodeSize += getLVLength(2, recipeintNum);
			if(logger.isDebugEnabled()) {
				logger.debug("[recipeintNum={}] {}/{}", recipeintNum, encodeSize, buf.remaining()); 
			}

			// 통신사 인코딩
			NIOUtil.putInt(buf, carrier);
			encodeSize += 4;
			if(logger.isDebugEnabled()) {
				logger.debug("[carrier={}] {}/{}", carrier, encodeSize, buf.remaining()); 
			}
    	 
			// 외부 처리 결과 날짜 인코딩
			NIOUtil.putLong(buf, dateRslt);
			encodeSize += 4;
			if(logger.isDebugEnabled()) {
				logger.debug("[dateRslt={}] {}/{}", dateRslt, encodeSize, buf.remaining());
			}
    	 
			// 이엠엠에이 타입 인코딩
			if(emmaTag	 != null && emmaTag.length() > 0) {
				NIOUtil.putTLVString(buf, MMGPConst.TC_EMMA_TAG, 2, emmaTag);
				encodeSize += getTLVLength(2, emmaTag);
				if(logger.isDebugEnabled()) {
					logger.debug("[emmaTag={}] {}/{}", emmaTag, encodeSize, buf.remaining());
				}
			}
    	 
			// 브릿지 타입 인코딩
			if(bridgeTag != null && bridgeTag.length() > 0) {
				NIOUtil.putTLVString(buf, MMGPConst.TC_BRIDGE_TAG, 2, bridgeTag);
				encodeSize += getTLVLength(2, bridgeTag);
				if(logger.isDebugEnabled()) {
					logger.debug("[bridgeTag={}] {}/{}", bridgeTag, encodeSize, buf.remaining());
				}
			}
			
			// 이동 수신 응답 개수 인코딩 (태그 4바이트 + 값 4바이트)
			if(mtResCnt > 0) {
				// Writes the 4-byte tag and the 4-byte value with no length, which is why 8 is
				// added.
				NIOUtil.putTVInt(buf, MMGPConst.TC_MT_RES_CNT, mtResCnt);
				encodeSize += 8;
				if(logger.isDebugEnabled()) {
					logger.debug("[mtResCnt={}] {}/{}", mtResCnt, encodeSize, buf.remaining());
				}
			}
		} catch (Exception e) {
			throw createPduException(e, buf, encodeSize, "encoding");
		}
		 
		logger.debug("-- ENCODE END {}/{}" , encodeSize, buf.remaining());
    	 
		return encodeSize;
	}
	
	@Override
	public int getLength() {
		int length = 0;
    	 
    	// 해더 길이 계산
		length += getHeaderLength();
		 
		// 리포트 타입 길이 계산
		length += 4;
		 
		// ib 코드 길이 계산
		length += 4;
    	 
		// 결과 아이디 길이 계산
		length += 20;
    	 
		// 클라이언트 메시지 키 길이 계산
		length += getTLVLength(2, clientMsgKey);
    	 
		// 수신자 순번 길이 계산
		length += 4;
    	 
		// 수신 번호 길이 계산
		length += getLVLength(2, recipeintNum);

		// 통신사 길이 계산
		length += 4;

		// 날짜 길이 계산
		length += 4;
    	 
		// 이엠엠에이 타입 계산
		if(emmaTag  != null && emmaTag.length() > 0) {
			length += getTLVLength(2, emmaTag);
		}
    	 
		// 브릿지 타입 계산
		if(bridgeTag != null && bridgeTag.length() > 0) {
			length += getTLVLength(2, bridgeTag);
		}
		 
		// Tag plus value for the response count, 8 bytes, only when encode would write it.
		if(mtResCnt > 0) {
			length += 4;
			length += 4;
		}
    	 
		return length;
	}

	/**
	 * <pre>
	 * 이동 수신 응답 개수 설정
	 * </pre>
	 * @param mtResCnt
	 */
	public void setMtResCnt(int mtResCnt) {
		this.mtResCnt = mtResCnt;
	}

	/**
	 * <pre>
	 * 이동 수신 응답 개수 리턴
	 * </pre>
	 */
	public int getMtResCnt() {
		return this.mtResCnt;
	}

	/**
	 * Exercises an encode, clear and decode round trip on one object and prints the buffer length
	 * and the decoded count.
	 */
	public static void main(String [] args) throws PduException {
		MMGPduMtReportReq mmgPduMtReportReq = new MMGPduMtReportReq();
		mmgPduMtReportReq.setReportType(1);
		mmgPduMtReportReq.setMtReportCodeIb("1000");
		mmgPduMtReportReq.setRsId("rsid");
		mmgPduMtReportReq.setClientMsgKey("cliMsgkey");
		mmgPduMtReportReq.setRecipientOrder(1);
		mmgPduMtReportReq.setRecipeintNum("1111");
		mmgPduMtReportReq.setCarrier(10001);
		// The int cast keeps only the low 32 bits of the epoch millisecond time.
		mmgPduMtReportReq.setDateRslt((int)(new Date().getTime()));
		// With 0 no TC_MT_RES_CNT tag is written, so the count printed after decoding is the 0
		// that clear restored.
		mmgPduMtReportReq.setMtResCnt(0);

		ByteBuffer byteBuffer = mmgPduMtReportReq.encode();
		System.out.println("length:"+byteBuffer.array().length);
		// Resets every field so the values seen after decode come only from the encoded bytes.
		mmgPduMtReportReq.clear();

		mmgPduMtReportReq.decode(byteBuffer);
		System.out.println("mtResCnt:"+mmgPduMtReportReq.getMtResCnt());
	}
}
