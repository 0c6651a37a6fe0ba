/*
 * Holds an MO packet built from six fields supplied through setters. makeMessage checks that none
 * of them is null and then writes them as field lines between BEGIN MO and END.
 */
package ib.pdu.emma1;

import ib.frame.exception.PduException;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SMGPduMo extends SMGPdu {
	
	final static Logger logger = LoggerFactory.getLogger(SMGPduMo.class);

	/**
	 * All fields stay null after construction except data, so callers must set the other five
	 * before encode or getLength; getLength returns 0 instead of failing when one is missing.
	 */
	private String key					= null;
	private String code					= null;
	private String receiverNum = null;
	private String callback = null;
	private String date = null;
	private String data = null;
	
	public SMGPduMo() {
		super();
		init();
	}

	public void init() {
		super.init();
		setPduType(SMGPConst.SESSION_TYPE_MO);
		key = null;
		code = null;
		receiverNum = null;
		callback = null;
		date = null;
		// Because data begins as an empty string, a packet with no message text still passes
		// validation and writes an empty DATA: line.
		data = "";
	}

	public void clear() {
		super.clear();
		setPduType(SMGPConst.SESSION_TYPE_MO);
		key = null;
		code = null;
		receiverNum = null;
		callback = null;
		date = null;
		data = "";
	}

	public String getReceiverNum() {
		return receiverNum;
	}

	public void setReceiverNum(String receiverNum) {
		this.receiverNum = receiverNum;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getCallback() {
		return callback;
	}

	public void setCallback(String callback) {
		this.callback = callback;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int decode(ByteBuffer buf) throws PduException {
		throw new PduException("TODO");
	}

	@Override
	protected String makeMessage() throws PduException {
		StringBuilder exception = new StringBuilder();
		// Every null field is added to one message before throwing, so all gaps are reported at
		// once; with only the defaults in place the error is
		// RECEIVERNUM:,KEY:,DATE:,CODE:,CALLBACK: is required.
		if (receiverNum == null) {
			exception.append(SMGPConst.DATA_RECEIVERNUM).append(",");
		}
		if (data == null) {
			exception.append(SMGPConst.DATA_DATA).append(",");
		}
		if (key == null) {
			exception.append(SMGPConst.DATA_KEY).append(",");
		}
		if (date == null) {
			exception.append(SMGPConst.DATA_DATE).append(",");
		}
		if (code == null) {
			exception.append(SMGPConst.DATA_CODE).append(",");
		}
		if (callback == null) {
			exception.append(SMGPConst.DATA_CALLBACK).append(",");
		}
		if (exception.length() > 0) {
			throw new PduException(exception.toString().substring(0, exception.length() - 1) + " is required.");
		}

		StringBuilder msg = new StringBuilder();
		// The output order is KEY, CODE, RECEIVERNUM, CALLBACK, DATE, DATA, which differs from the
		// order of the checks, and no VERSION line is included.
		msg.append(SMGPConst.SESSION_TYPE_MO	).append(SMGPConst.NEWLINE);
		msg.append(SMGPConst.DATA_KEY).append(key).append(SMGPConst.NEWLINE);
		msg.append(SMGPConst.DATA_CODE).append(code).append(SMGPConst.NEWLINE);
		msg.append(SMGPConst.DATA_RECEIVERNUM).append(receiverNum).append(SMGPConst.NEWLINE);
		msg.append(SMGPConst.DATA_CALLBACK).append(callback).append(SMGPConst.NEWLINE);
		msg.append(SMGPConst.DATA_DATE).append(date).append(SMGPConst.NEWLINE);
		msg.append(SMGPConst.DATA_DATA).append(data).append(SMGPConst.NEWLINE);
		msg.append(SMGPConst.SESSION_END		).append(SMGPConst.NEWLINE);

		return msg.toString();
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
