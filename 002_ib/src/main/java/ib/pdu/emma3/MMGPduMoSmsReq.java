/*
 * Builds the request PDU for a mobile-originated SMS and writes it to a ByteBuffer. setters fill
 * the fields, and getLength() sums the sizes that encode() will write. encode() emits the header,
 * then the body in a fixed order that ends with an optional RMDF field. Compared with the MMS
 * request, the body has no subject and no attachments. It adds a 4-byte extra value after the
 * carrier.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;
import ib.frame.util.NIOUtil;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MMGPduMoSmsReq extends MMGPdu {

	static final Logger logger = LoggerFactory.getLogger(MMGPduMoSmsReq.class);

	private String rsId; // 20 - Reserved ID
	private String clientMsgKey; // 1~64
	private String moRecipient; // 1~25
	private String moOriginator; // 1~25
	private String moCallback; // 1~25
	private String content; // 0~300
	private int dateMo; // MO Date
	private int carrier; // Mobile Carrier
	/**
	 * Always written as a 4-byte int; 0 after init or clear.
	 */
	private int extraValue; // Extra
	/**
	 * Sent only when not exactly 'N'; the default 'N' leaves the field off the wire.
	 */
	private char rmdf; // Reply Message Disallow Flag - Y/N

	public MMGPduMoSmsReq() {
		this.init();
	}

	@Override
	public void init() {
		super.init();

		setPduType(MMGPConst.PT_EMMA_MO_SMS_REQ);

		rsId = null;
		clientMsgKey = null;
		moRecipient = null;
		moOriginator = null;
		moCallback = null;
		content = null;
		// -1 marks date and carrier as unset; encode sends the value as is.
		dateMo = -1;
		carrier = -1;
		rmdf = 'N';
		extraValue = 0;
	}

	@Override
	public void clear() {
		super.clear();

		setPduType(MMGPConst.PT_EMMA_MO_SMS_REQ);

		rsId = null;
		clientMsgKey = null;
		moRecipient = null;
		moOriginator = null;
		moCallback = null;
		content = null;
		dateMo = -1;
		carrier = -1;
		rmdf = 'N';
		extraValue = 0;
	}

	@Override
	public int decode(ByteBuffer buf) throws PduException {
		int decodeSize = 0;
		return decodeSize;
	}

	@Override
	public int encode(ByteBuffer buf) throws PduException {
        int encodeSize = 0;

        logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());

        // The header is written outside the try, so its exceptions reach the caller unwrapped.
        encodeSize += encodeHeader(buf);

        // Write order is the wire layout and must match getLength(): RSID, key, recipient,
        // originator, callback, content, date, carrier, extra value, then RMDF.
        try {
        	// [20] RSID
        	NIOUtil.putString(buf, rsId, 20);
        	// Fixed 20-byte slot, counted in full regardless of rsId length.
        	encodeSize += 20;

        	// [TL2][1~64] Client Msg Key
        	NIOUtil.putTLVString(buf, MMGPConst.TC_CLIENT_MSG_KEY, 2, clientMsgKey);
        	encodeSize += getTLVLength(2, clientMsgKey);

        	// [L2][1~25] MO Recipient
        	NIOUtil.putLVString(buf, 2, moRecipient);
        	encodeSize += getLVLength(2, moRecipient);

        	// [L2][1~25] MO Originator
        	NIOUtil.putLVString(buf, 2, moOriginator);
        	encodeSize += getLVLength(2, moOriginator);

        	// [L2][1~25] MO Callback
        	NIOUtil.putLVString(buf, 2, moCallback);
        	encodeSize += getLVLength(2, moCallback);

            // [TL4] Content
        	NIOUtil.putTLVString(buf, MMGPConst.TC_CONTENT, 4, content);
        	encodeSize += getTLVLength(4, content);

            // [4] Date MO
        	NIOUtil.putInt(buf, dateMo);
        	encodeSize += 4;

            // [4] Carrier
        	NIOUtil.putInt(buf, carrier);
        	encodeSize += 4;

            // [4] Extra Value
        	NIOUtil.putInt(buf, extraValue);
        	// Unlike RMDF, the extra value is unconditional, so it always costs 4 bytes.
        	encodeSize += 4;

            // [TV] RMDF
        	if (rmdf != 'N') {
        		NIOUtil.putTVChar(buf, MMGPConst.TC_RMDF, rmdf);
        		// 5 = 4-byte tag + 1 char, matching the 4 + 1 added in getLength().
        		encodeSize += 5;
        	}
        } catch (Exception e) {
        	// Wraps any body failure with the count of bytes encoded before it.
        	throw createPduException(e, buf, encodeSize, "encoding");
        }

        logger.debug("-- ENCODE END {}/{}", encodeSize, buf.remaining());

		return encodeSize;
	}

	@Override
	public int getLength() {
		// The fixed body part is 20 + 4 + 4 + 4 = 32 bytes, plus the variable key, address and
		// content fields. Setting rmdf to 'Y' adds 5 more.
		int headLen = getHeaderLength();
		int bodyLen = 0;

		bodyLen += 20; // [20] RSID
		bodyLen += getTLVLength(2, clientMsgKey);
		bodyLen += getLVLength(2, moRecipient);
		bodyLen += getLVLength(2, moOriginator);
		bodyLen += getLVLength(2, moCallback);
		bodyLen += getTLVLength(4, content);
		bodyLen += 4;
		bodyLen += 4;
		bodyLen += 4;

		if (rmdf != 'N') {
			bodyLen += 4;
			bodyLen += 1;
		}

		return (headLen + bodyLen);
	}

	public void setRsId(String rsId) {
		this.rsId = rsId;
	}

	public String getRsId() {
		return rsId;
	}

	public void setClientMsgKey(String clientMsgKey) {
		this.clientMsgKey = clientMsgKey;
	}

	public String getClientMsgKey() {
		return clientMsgKey;
	}

	public void setMoRecipient(String moRecipient) {
		this.moRecipient = moRecipient;
	}

	public String getMoRecipient() {
		return moRecipient;
	}

	public void setMoOriginator(String moOriginator) {
		this.moOriginator = moOriginator;
	}

	public String getMoOriginator() {
		return moOriginator;
	}

	public void setMoCallback(String moCallback) {
		this.moCallback = moCallback;
	}

	public String getMoCallback() {
		return moCallback;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	public void setDateMo(int dateMo) {
		this.dateMo = dateMo;
	}

	public int getDateMo() {
		return dateMo;
	}

	public void setCarrier(int carrier) {
		this.carrier = carrier;
	}

	public int getCarrier() {
		return carrier;
	}

	public void setExtraValue(int extraValue) {
		this.extraValue = extraValue;
	}

	public int getExtraValue() {
		return extraValue;
	}

	public void setRMDF(char rmdf) {
		this.rmdf = rmdf;
	}

	public char getRMDF() {
		return rmdf;
	}

}
