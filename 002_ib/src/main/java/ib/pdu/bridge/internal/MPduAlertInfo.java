/*
 * Carries one alert record as a fixed 96-byte body: a 4-byte int code, then client ID, time,
 * optional text, check value and result code as fixed-width ASCII fields of 8, 14, 16, 50 and 4
 * bytes. encode(ByteBuffer) writes the fields in that order into the caller's buffer, and
 * decode(ByteBuffer) reads them back in the same order and trims each string. encode() sizes a new
 * buffer from getLength and flips it so it is ready to read. The constructors stamp the current
 * time, and main round-trips one record through encode and decode, printing it before and after.
 */
package ib.pdu.bridge.internal;

import ib.frame.exception.IBException;
import ib.frame.exception.PduException;
import ib.frame.util.DateUtil;
import ib.frame.util.NIOAsciiUtil;
import ib.pdu.bridge.BridgePdu;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MPduAlertInfo extends BridgePdu {
	static final Logger logger = LoggerFactory.getLogger(MPduSessionStatInfo.class);

	/**
	 * Alert codes fall into three ranges: 1001-1004, 2001-2004 and 3001-3004. decode stores
	 * whatever int arrives without checking it against these constants.
	 */
	public static final int ALERT_CODE_SERVER_AUTH = 1001;
	public static final int ALERT_CODE_SERVER_GATEWAY = 1002;
	public static final int ALERT_CODE_SERVER_DBMS = 1003;
	public static final int ALERT_CODE_SERVER_QUEUE_SIZE = 1004;
	
	public static final int ALERT_CODE_CLIENT_DISCONNECTED = 2001;
	public static final int ALERT_CODE_CLIENT_NO_SEND = 2002;
	public static final int ALERT_CODE_CLIENT_NO_SEND_SVC_CODE = 2003;
	public static final int ALERT_CODE_CLIENT_NO_SEND_PORT = 2004;
	
	public static final int ALERT_CODE_CREDIT_GROUP_MONTHLY = 3001;
	public static final int ALERT_CODE_CREDIT_GROUP_DAILY = 3002;
	public static final int ALERT_CODE_CREDIT_CLIENT_MONTHLY = 3003;
	public static final int ALERT_CODE_CREDIT_CLIENT_DAILY = 3004;

	/**
	 * Field widths in wire order; they sum to 4 + 8 + 14 + 16 + 50 + 4 = 96.
	 */
	public static final int LEN_ALERT_CODE = 4;
	public static final int LEN_ALERT_CLIENT = 8;
	public static final int LEN_ALERT_TIME = 14;
	public static final int LEN_ALERT_OPTIONAL = 16;
	public static final int LEN_ALERT_CHECK_VAL = 50;
	public static final int LEN_ALERT_RESULT_CODE = 4;

	/**
	 * The code starts at -1 and the strings at null until a constructor, setter, clear or decode
	 * fills them.
	 */
	private int alertCode = -1;
	private String alertClientID = null;

	private String alertTime = null;
	private String alertOptional = null;
	private String alertCheckValue = null;

	private String alertResultCode = null;

	public MPduAlertInfo() {
	}

	/**
	 * Stamps alertTime as 14 digits in the pattern yyyyMMddHHmmss. If DateUtil throws IBException,
	 * the same pattern is formatted directly with SimpleDateFormat, so this constructor never
	 * leaves alertTime null.
	 */
	public MPduAlertInfo(int alertCode, String alertClient, String alertResultCode) {

		this.alertCode = alertCode;
		this.alertClientID = alertClient;
		this.alertResultCode = alertResultCode;
		try {
			this.alertTime = DateUtil.getCurrentDateString("yyyyMMddHHmmss");
		} catch (IBException e) {
			this.alertTime = new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis());
		}
	}

	/**
	 * Same as the three-argument constructor but also sets alertOptional; alertCheckValue stays
	 * null, which encode writes as an empty field.
	 */
	public MPduAlertInfo(int alertCode, String alertClient, String alertOptional, String alertResultCode) {

		this.alertCode = alertCode;
		this.alertClientID = alertClient;
		this.alertOptional = alertOptional;
		this.alertResultCode = alertResultCode;
		try {
			this.alertTime = DateUtil.getCurrentDateString("yyyyMMddHHmmss");
		} catch (IBException e) {
			this.alertTime = new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis());
		}
	}

	/**
	 * Resets the code to -1 and the client, optional and time fields to empty strings;
	 * alertCheckValue and alertResultCode keep their current values.
	 */
	public void clear() {
		this.alertCode = -1;
		this.alertClientID = "";
		this.alertOptional = "";
		this.alertTime = "";

	}

	public void setAlertCode(int alertCode) {
		this.alertCode = alertCode;
	}

	public void setAlertClientID(String alertClientID) {
		this.alertClientID = alertClientID;
	}

	public void setAlertTime(String alertTime) {
		this.alertTime = alertTime;
	}

	public void setAlertOptional(String alertOptional) {
		this.alertOptional = alertOptional;
	}

	public void setAlertCheckValue(String alertCheckValue) {
		this.alertCheckValue = alertCheckValue;
	}

	public void setAlertResultCode(String resultCode) {
		this.alertResultCode = resultCode;
	}

	public int getAlertCode() {
		return this.alertCode;
	}

	public String getAlertClientID() {
		return this.alertClientID;
	}

	public String getAlertTime() {
		return this.alertTime;
	}

	public String getAlertOptional() {
		return this.alertOptional;
	}

	public String getAlertCheckValue() {
		return this.alertCheckValue;
	}

	public String getAlertResultCode() {
		return this.alertResultCode;
	}

	@Override
	public int decode(ByteBuffer buf) throws PduException {
		int decodeLength = 0;
		try {
			logger.debug("-- DECODE START {}/{}", decodeLength,buf.remaining());

			// getInt reads 4 bytes in the buffer's byte order, which is big-endian unless the
			// caller changed it. Every later field is read at its fixed width, so a short or
			// shifted buffer misaligns or underflows everything after it.
			this.alertCode = buf.getInt();
			decodeLength += LEN_ALERT_CODE;
			logger.debug("[alertCode={}] {}/{}", this.alertCode, decodeLength, buf.remaining());

			// trim() removes leading and trailing whitespace from each fixed-width field, so
			// spaces at either end of an encoded value do not survive a round trip.
			this.alertClientID = NIOAsciiUtil.getString(buf, LEN_ALERT_CLIENT).trim();
			decodeLength += LEN_ALERT_CLIENT;
			logger.debug("[alertClientID={}] {}/{}", this.alertClientID, decodeLength, buf.remaining());

			this.alertTime = NIOAsciiUtil.getString(buf, LEN_ALERT_TIME).trim();
			decodeLength += LEN_ALERT_TIME;
			logger.debug("[alertTime={}] {}/{}", this.alertTime, decodeLength, buf.remaining());

			this.alertOptional = NIOAsciiUtil.getString(buf, LEN_ALERT_OPTIONAL).trim();
			decodeLength += LEN_ALERT_OPTIONAL;
			logger.debug("[alertOptional={}] {}/{}", this.alertOptional, decodeLength, buf.remaining());

			this.alertCheckValue = NIOAsciiUtil.getString(buf, LEN_ALERT_CHECK_VAL).trim();
			decodeLength += LEN_ALERT_CHECK_VAL;
			logger.debug("[alertCheckValue={}] {}/{}", this.alertCheckValue, decodeLength, buf.remaining());

			this.alertResultCode = NIOAsciiUtil.getString(buf, LEN_ALERT_RESULT_CODE).trim();
			decodeLength += LEN_ALERT_RESULT_CODE;
			logger.debug("[alertResultCode={}] {}/{}", this.alertResultCode, decodeLength, buf.remaining());

			logger.debug("-- DECODE END {}/{}",decodeLength, buf.remaining());
		} catch (Exception e) {
			// Any failure while reading is wrapped in a PduException, including a
			// BufferUnderflowException when fewer than 96 bytes remain.
			throw new PduException("Exception occurred when decoding session stat info.",e);
		}

		return decodeLength;
	}

	@Override
	public int encode(ByteBuffer buf) throws PduException {
		int encodeLength = 0;
		try {
			logger.debug("-- ENCODE START {}/{}", encodeLength,buf.remaining());

			buf.putInt(this.alertCode);
			encodeLength += LEN_ALERT_CODE;
			logger.debug("[alertCode={}] {}/{}", this.alertCode, encodeLength, buf.remaining());

			// alertClientID and alertTime are written as stored, while the three later strings
			// have null replaced by an empty string before writing.
			NIOAsciiUtil.putString(buf, this.alertClientID, LEN_ALERT_CLIENT);
			encodeLength += LEN_ALERT_CLIENT;
			logger.debug("[alertClientID={}] {}/{}", this.alertClientID, encodeLength, buf.remaining());

			NIOAsciiUtil.putString(buf, this.alertTime, LEN_ALERT_TIME);
			encodeLength += LEN_ALERT_TIME;
			logger.debug("[alertTime={}] {}/{}", this.alertTime, encodeLength, buf.remaining());

			NIOAsciiUtil.putString(buf, this.alertOptional == null ? "" : this.alertOptional, LEN_ALERT_OPTIONAL);
			encodeLength += LEN_ALERT_OPTIONAL;
			logger.debug("[alertOptional={}] {}/{}", this.alertOptional, encodeLength, buf.remaining());

			NIOAsciiUtil.putString(buf, this.alertCheckValue == null ? "" : this.alertCheckValue, LEN_ALERT_CHECK_VAL);
			encodeLength += LEN_ALERT_CHECK_VAL;
			logger.debug("[alertCheckValue={}] {}/{}", this.alertCheckValue, encodeLength, buf.remaining());

			NIOAsciiUtil.putString(buf, this.alertResultCode == null ? "" : this.alertResultCode, LEN_ALERT_RESULT_CODE);
			encodeLength += LEN_ALERT_RESULT_CODE;
			logger.debug("[alertResultCode={}] {}/{}", this.alertResultCode, encodeLength, buf.remaining());

			logger.debug("-- ENCODE END {}/{}", encodeLength,buf.remaining());
		} catch (Exception e) {
			throw new PduException("Exception occurred when encoding session stat info.",e);
		}

		return encodeLength;
	}

	@Override
	public int getLength() {
		return LEN_ALERT_CODE + LEN_ALERT_CLIENT + LEN_ALERT_TIME + LEN_ALERT_OPTIONAL + LEN_ALERT_CHECK_VAL + LEN_ALERT_RESULT_CODE; // 96
	}

	@Override
	public ByteBuffer encode() throws PduException {
		// Allocates exactly getLength() bytes so that encode(ByteBuffer) fills the buffer
		// completely. flip() then sets the limit to the bytes written and the position to 0, which
		// is where decode starts reading.
		int pduLength = getLength();
		ByteBuffer pduBuffer = ByteBuffer.allocate(pduLength);
		pduBuffer.clear();
		encode(pduBuffer);
		pduBuffer.flip();
		return pduBuffer;
	}

	@Override
	public String toString() {

		StringBuilder str = new StringBuilder();
		str.append("- CODE   : ").append(this.alertCode).append("\n").append("- CLIENT : ").append(this.alertClientID)
				.append("\n").append("- TIME   : ").append(this.alertTime).append("\n").append("- OPTION : ")
				.append(this.alertOptional).append("\n").append("- CHECK  : ").append(this.alertCheckValue).append("\n")
				.append("- RESULT : ").append(this.alertResultCode);

		return str.toString();
	}

	/**
	 * Round-trip demo that encodes a record with a null optional and a null result code, both
	 * written as empty fields. It then decodes into a fresh instance and prints both. Those fields
	 * come back as strings rather than null, since decode calls trim() on whatever getString
	 * returns.
	 */
	public static void main(String[] args) throws IBException {
		MPduAlertInfo info = new MPduAlertInfo();
		info.setAlertClientID("1234");
		info.setAlertCode(MPduAlertInfo.ALERT_CODE_CLIENT_NO_SEND);
		info.setAlertTime(DateUtil.getCurrentDateString("yyyyMMddHHmmss"));
		info.setAlertOptional(null);
		info.setAlertCheckValue("0");

		System.out.println("BEFORE");
		System.out.println(info);
		ByteBuffer buf = info.encode();

		MPduAlertInfo tinfo = new MPduAlertInfo();
		tinfo.decode(buf);
		System.out.println("AFTER");
		System.out.println(tinfo);
	}

}
