/*
 * Encodes and decodes the transaction request PDU, with the type set in init and version 101, on a
 * ByteBuffer. After the header handled by EMBPdu, the body is a 4-wide transaction type followed
 * by optional tagged fields. Each tagged field is a 4-wide code, then a value whose width depends
 * on that code. A value of -1, or null billing info, marks a field as absent, so encode and
 * getLength both skip it under the same tests. decode overwrites only the fields whose tags it
 * meets and keeps the rest.
 */
package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;
import ib.pdu.bridge.EMBPConst;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 거래요청(1010)
 */
public class EMBPduTranReq extends EMBPdu {

	static final Logger logger = LoggerFactory.getLogger(EMBPduTranReq.class);
	
	/**
	 * Like tranServiceType and tranAmount, -1 means absent. encode and getLength include the field
	 * only when it is not -1, and init and clear put it back to -1.
	 */
	private int tranType = -1;
	
	private int tranServiceType = -1; 
	
	private int tranAmount = -1;
	
	/**
	 * No setter exists, so this length is set only by decode and reset to -1 by init and clear.
	 * Billing info is encoded only while it is above zero, so a request filled only through
	 * setters carries no billing info.
	 */
	private int billingInfoLen = -1;
	
	private String billingInfo = null;
	
	public EMBPduTranReq() { init(); }
	
	@Override
	public void init() {
		setPduType(EMBPConst.PDU_TYPE_TRANSACTION_REQ);
		setPduVersion(101);
		
		tranType = -1;
		tranServiceType = -1; 
		tranAmount = -1;
		billingInfoLen = -1;
		billingInfo = null;
	}
	
	/**
	 * Clear does the same reset as init. Call it before decoding into a reused instance, because
	 * decode leaves untouched any optional field whose tag is missing from the buffer.
	 */
	@Override
	public void clear() {
		setPduType(EMBPConst.PDU_TYPE_TRANSACTION_REQ);
		setPduVersion(101);
		
		tranType = -1;
		tranServiceType = -1; 
		tranAmount = -1;
		billingInfoLen = -1;
		billingInfo = null;
	}
	
	/**
	 * @return the transactionType
	 */
	public int getTranType() {
		return tranType;
	}

	/**
	 * @param transactionType the transactionType to set
	 */
	public void setTranType(int transactionType) {
		this.tranType = transactionType;
	}

	/**
	 * @return the tranServiceType
	 */
	public int getTranServiceType() {
		return tranServiceType;
	}

	/**
	 * @param transactionServiceType the tranServiceType to set
	 */
	public void setTranServiceType(int transactionServiceType) {
		this.tranServiceType = transactionServiceType;
	}

	/**
	 * @return the tranAmount
	 */
	public int getTranAmount() {
		return tranAmount;
	}

	/**
	 * @param transactionAmount the tranAmount to set
	 */
	public void setTranAmount(int transactionAmount) {
		this.tranAmount = transactionAmount;
	}

	/**
	 * @return the billingInfoLen
	 */
	public int getBillingInfoLen() {
		return billingInfoLen;
	}

	/**
	 * @return the billingInfo
	 */
	public String getBillingInfo() {
		return billingInfo;
	}

	/**
	 * @param billingInfo the billingInfo to set
	 */
	public void setBillingInfo(String billingInfo) {
		this.billingInfo = billingInfo;
	}
	
	public int decode(ByteBuffer buf) throws PduException {
		return decode(buf, 101);
	}
	
	public int encode(ByteBuffer buf) throws PduException {
		return encode(buf, 101);
	}
	
	/**
	 * Reads the header, the 4-wide transaction type, then tagged fields until the buffer has no
	 * bytes left. The buffer's limit must therefore end where this PDU ends, or the next bytes are
	 * taken as tags. Returns the number of bytes counted as consumed.
	 */
	public int decode(ByteBuffer buf, int version) throws PduException {

		int decodeSize = 0;
		logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());

		decodeSize += decodeHeader(buf);

		try {
			tranType = NIOAsciiUtil.getInt(buf, 4);
			decodeSize += 4;

			if (logger.isDebugEnabled()) {
				logger.debug("[transactionType={}] {}/{}", tranType, decodeSize, buf.remaining());
			}

			// optional fields: 4-byte code followed by its value, until the buffer is exhausted
			while (buf.hasRemaining()) {
				// Each pass adds the tag plus its value to decodeSize. A service code adds 4 + 1 =
				// 5, an amount adds 4 + 8 = 12, and billing info adds 4 + 4 + billingInfoLen.
				int optionalFieldCode = NIOAsciiUtil.getInt(buf, 4);
				decodeSize += 4;
				logger.debug("[OptionalCode={}] {}/{}", optionalFieldCode, decodeSize,
						buf.remaining());
				switch (optionalFieldCode) {
					case EMBPConst.OPTIONAL_TRASACTION_SERVICE_CODE:
						tranServiceType = NIOAsciiUtil.getInt(buf, 1);
						decodeSize += 1;
						if (logger.isDebugEnabled()) {
							logger.debug("[transactionServiceType={}] {}/{}", tranServiceType, decodeSize,
									buf.remaining());
						}
					
						break;
					case EMBPConst.OPTIONAL_TRASACTION_AMOUNT:
						tranAmount = NIOAsciiUtil.getInt(buf, 8);
						decodeSize += 8;
						if (logger.isDebugEnabled()) {
							logger.debug("[transactionAmount={}] {}/{}", tranAmount, decodeSize,
									buf.remaining());
						}
						break;
					case EMBPConst.OPTIONAL_BILLING_INFO:
						billingInfoLen = NIOAsciiUtil.getInt(buf, 4);
						decodeSize += 4;
						if (logger.isDebugEnabled()) {
							logger.debug("[billingInfoLen={}] {}/{}", billingInfoLen, decodeSize,
									buf.remaining());
						}
							// The declared length read just above sets how many bytes are taken
							// for the string. decodeSize then grows by that same number.
							billingInfo = NIOAsciiUtil.getString(buf, billingInfoLen);
	
						decodeSize += billingInfoLen;
						
						if (logger.isDebugEnabled()) {
							logger.debug("[billingInfo={}] {}/{}", billingInfo, decodeSize,
									buf.remaining());
						}
						
						break;
					default:
						// Any other code stops decoding, since the width of its value is unknown.
						// The catch below wraps this exception like any other read failure.
						throw new PduException("Unknown optional tag. " + optionalFieldCode);
				}
			}
		} catch (Exception e) {
			throw createPduException(e, buf, decodeSize, "decoding");
		}

		// The header is checked only after the whole body has been read.
		validate();

		logger.debug("-- DECODE END {}/{}", decodeSize, buf.remaining());
		return decodeSize;
	}

	/**
	 * setBodyLength runs before validate and encodeHeader, so the header is checked and written
	 * after the body length is set. Fields then follow in the order decode expects: type, then
	 * service type, amount and billing info when present.
	 */
	public int encode(ByteBuffer buf, int version) throws PduException {
		int encodeSize = 0;
		setBodyLength();

		logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());

		validate();

		encodeSize += encodeHeader(buf, version);

		try {
			NIOAsciiUtil.putInt(buf, tranType, 4);
			encodeSize += 4;
			if (logger.isDebugEnabled()) {
				logger.debug("[transactionType={}] {}/{}", tranType, encodeSize, buf.remaining());
			}
			if (tranServiceType != -1) {
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_TRASACTION_SERVICE_CODE, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) {
					logger.debug("[OPTIONAL_TRASACTION_SERVICE_CODE={}] {}/{}",
							1014, encodeSize, buf.remaining());
				}
				NIOAsciiUtil.putInt(buf, tranServiceType, 1);
				encodeSize += 1;
				if (logger.isDebugEnabled()) {
					logger.debug("[transactionServiceType={}] {}/{}", tranServiceType, encodeSize, buf.remaining());
				}
			}

			if (tranAmount != -1) {
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_TRASACTION_AMOUNT, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) {
					logger.debug("[OPTIONAL_TRASACTION_AMOUNT={}] {}/{}", 1015,
							encodeSize, buf.remaining());
				}

				NIOAsciiUtil.putInt(buf, tranAmount, 8);
				encodeSize += 8;
				if (logger.isDebugEnabled()) {
					logger.debug("[msgType={}] {}/{}", tranAmount, encodeSize, buf.remaining());
				}
			}
			
			// This is the same three-part test used in getLength, which keeps the computed length
			// in step with the bytes written.
			if (billingInfo != null && billingInfo.length() > 0 && billingInfoLen > 0) {
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_BILLING_INFO, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) {
					logger.debug("[OPTIONAL_BILLING_INFO={}] {}/{}", 1018,
							encodeSize, buf.remaining());
				}
				
				NIOAsciiUtil.putInt(buf, billingInfoLen, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) {
					logger.debug("[billingInfoLen={}] {}/{}", billingInfoLen, encodeSize, buf.remaining());
				}
				
				NIOAsciiUtil.putString(buf, billingInfo, billingInfoLen);
				
				encodeSize += billingInfoLen;
				if (logger.isDebugEnabled()) {
					logger.debug("[billingInfo={}] {}/{}", billingInfo, encodeSize, buf.remaining());
				}
			}
			
		} catch (Exception e) {
			throw createPduException(e, buf, encodeSize, "encoding");
		}

		logger.debug("-- ENCODE END {}/{}", encodeSize, buf.remaining());
		return encodeSize;
	}
	
	public int getLength() {
		return getLength(101);
	}
	
	/**
	 * Adds up the bytes that encode writes. For example, with service type and amount set and
	 * billingInfoLen 10, the result is header + 4 + 5 + 12 + 18, which is header + 39.
	 */
	public int getLength(int version) {
		int length = 0;
		
		length += getHeaderLength();

		length += 4;

		if (tranServiceType != -1) {
			length += (4 + 1); 
		}

		if (tranAmount != -1) {
			length += (4 + 8); 
		}

		if (billingInfo != null && billingInfo.length() > 0 && billingInfoLen > 0) {
			length += (4 + 4 + billingInfoLen);
		}
		
		return length;
	}
	
	@Override
	public void validate() throws PduException {
		validateHeader();
	}
}
