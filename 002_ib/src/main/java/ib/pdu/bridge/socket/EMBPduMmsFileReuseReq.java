/*
 * Models an MMS file-reuse request: a header, then a client message key with a 2-byte length
 * prefix, then any number of optional fields. Each optional field is a 4-byte tag followed by an
 * EMBPduAttachMmsFileInfo body. decode reads optional fields until the buffer has no bytes left,
 * so the buffer's limit must end exactly at this message. encode writes each stored info under the
 * same tag. check reports the first missing or invalid part as a numeric code.
 */
package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;
import ib.pdu.bridge.EMBPConst;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMBPduMmsFileReuseReq extends EMBPdu {

	final static Logger logger = LoggerFactory.getLogger(EMBPduMmsFileReuseReq.class);

	/**
	 * The key length is kept apart from the key because encode and getLength use the byte count,
	 * not the character count.
	 */
	protected int clientMsgKeyLen = -1;
	protected String clientMsgKey = null;
	private List<EMBPduAttachMmsFileInfo> attachFileInfos = null;

	public EMBPduMmsFileReuseReq() {
		init();
	}

	@Override
	public void init() {
		super.init();
		setPduType(EMBPConst.PDU_TYPE_MT_MMS_FILE_REUSE_REQ);
		setPduVersion(PDU_VERSION_101);
		this.clientMsgKeyLen = -1;
		this.clientMsgKey = null;
		// A fresh list is made here and in clear, so decode and addAttachFileInfo can add to it
		// without a null check.
		this.attachFileInfos = new ArrayList<EMBPduAttachMmsFileInfo>();
	}

	@Override
	public void clear() {
		super.clear();
		setPduType(EMBPConst.PDU_TYPE_MT_MMS_FILE_REUSE_REQ);
		setPduVersion(PDU_VERSION_101);
		this.clientMsgKeyLen = -1;
		this.clientMsgKey = null;
		this.attachFileInfos = new ArrayList<EMBPduAttachMmsFileInfo>();
	}

	public int getClientMsgKeyLen() {
		return this.clientMsgKeyLen;
	}

	public void setClientMsgKey(String clientMsgKey) {
		this.clientMsgKey = clientMsgKey;
		// The key length counts bytes in the default charset. A null key throws.
		this.clientMsgKeyLen = this.clientMsgKey.getBytes().length;
	}

	public String getClientMsgKey() {
		return this.clientMsgKey;
	}

	public List<EMBPduAttachMmsFileInfo> getAttachFileInfos() {
		return this.attachFileInfos;
	}

	public void addAttachFileInfo(EMBPduAttachMmsFileInfo attachFileInfo) {
		this.attachFileInfos.add(attachFileInfo);
	}

	/**
	 * The list is set to null, not emptied, so addAttachFileInfo then throws until init or clear
	 * makes a new list. encode, check and getLength all handle the null.
	 */
	public void clearAttachFileInfos() {
		if (this.attachFileInfos != null) {
			this.attachFileInfos.clear();
			this.attachFileInfos = null;
		}
	}

	@Override
	public void validate() throws PduException {
		validateHeader();
	}

	@Override
	public int decode(ByteBuffer buf) throws PduException {
		int decodeSize = 0;
		logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());
		validate();
		decodeSize += decodeHeader(buf);
		try {
			this.clientMsgKeyLen = NIOAsciiUtil.getInt(buf, 2);
			decodeSize += 2;
			if (logger.isDebugEnabled()) {
				logger.debug("[clientMsgKeyLen={}] {}/{}", this.clientMsgKeyLen, decodeSize, buf.remaining());
			}
			// Trimming may leave clientMsgKey shorter than clientMsgKeyLen. decodeSize still
			// advances by the declared length.
			this.clientMsgKey = NIOAsciiUtil.getString(buf, this.clientMsgKeyLen).trim();
			decodeSize += this.clientMsgKeyLen;
			if (logger.isDebugEnabled()) {
				logger.debug("[clientMsgKey={}] {}/{}", this.clientMsgKey, decodeSize, buf.remaining());
			}
			// Every byte left after the key must belong to a tag and its info body. Any other
			// trailing data ends in the default case.
			while (buf.hasRemaining()) {
				int optionalFieldCode = NIOAsciiUtil.getInt(buf, 4);
				decodeSize += 4;
				logger.debug("[OptionalCode={}] {}/{}", optionalFieldCode, decodeSize, buf.remaining());
				switch (optionalFieldCode) {
				case EMBPConst.OPTIONAL_ATTACH_FILE_INFO_TAG: {
					EMBPduAttachMmsFileInfo info = new EMBPduAttachMmsFileInfo();
					decodeSize += info.decode(buf);
					if (logger.isDebugEnabled()) {
						logger.debug("[attachFileInfo] {}/{}", decodeSize, buf.remaining());
					}
					this.attachFileInfos.add(info);
					break;
				}
				default:
					// An unknown tag stops decoding, and the catch below turns it into a
					// PduException.
					throw new Exception("Not supporting Optional Field. " + String.valueOf(optionalFieldCode));
				}
			}
		}
		catch (Exception e) {
			throw createPduException(e, buf, decodeSize, "decoding");
		}
		validate();
		logger.debug("-- DECODE END {}/{}", decodeSize, buf.remaining());
		return decodeSize;
	}

	@Override
	public int encode(ByteBuffer buf) throws PduException {
		return this.encode(buf, PDU_VERSION_101);
	}

	@Override
	public int decode(ByteBuffer buf, int version) throws PduException {
		return decode(buf);
	}

	@Override
	public int encode(ByteBuffer buf, int version) throws PduException {
		int encodeSize = 0;
		setBodyLength();
		logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());
		encodeSize += encodeHeader(buf, version);
		try {
			NIOAsciiUtil.putInt(buf, this.clientMsgKeyLen, 2);
			encodeSize += 2;
			if (logger.isDebugEnabled()) {
				logger.debug("[clientMsgKeyLen={}] {}/{}", this.clientMsgKeyLen, encodeSize, buf.remaining());
			}
			NIOAsciiUtil.putString(buf, this.clientMsgKey, this.clientMsgKeyLen);
			encodeSize += this.clientMsgKeyLen;
			if (logger.isDebugEnabled()) {
				logger.debug("[clientMsgKey={}] {}/{}", this.clientMsgKey, encodeSize, buf.remaining());
			}
			// With no infos, or a null list, only the header and the key are written.
			if (this.attachFileInfos != null && this.attachFileInfos.size() > 0) {
				Iterator<EMBPduAttachMmsFileInfo> iter = this.attachFileInfos.iterator();
				while (iter.hasNext()) {
					EMBPduAttachMmsFileInfo info = iter.next();
					NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_ATTACH_FILE_INFO_TAG, 4);
					encodeSize += 4;
					if (logger.isDebugEnabled()) {
						logger.debug("[OPTIONAL_ATTACH_FILE_INFO_TAG={}] {}/{}", 1011, encodeSize, buf.remaining());
					}
					encodeSize += info.encode(buf);
					if (logger.isDebugEnabled()) {
						logger.debug("[AttachFileInfo] {}/{}", encodeSize, buf.remaining());
					}
				}
			}
		}
		catch (Exception e) {
			throw createPduException(e, buf, encodeSize, "encoding");
		}
		validate();
		logger.debug("-- ENCODE END {}/{}", encodeSize, buf.remaining());
		return encodeSize;
	}

	/**
	 * check returns 1004 when the key is missing or empty and 1003 when there are no attach infos.
	 * Otherwise it returns the first info check result that is not 1000, or 1000 when every info
	 * passes.
	 */
	public int check() {
		if (this.clientMsgKey == null || this.clientMsgKey.length() < 1 || this.clientMsgKeyLen < 1) {
			return 1004;
		}
		else if (this.attachFileInfos == null || this.attachFileInfos.isEmpty()) {
			return 1003;
		}
		else {
			Iterator<EMBPduAttachMmsFileInfo> iter = this.attachFileInfos.iterator();
			int result = 1000;
			while (iter.hasNext()) {
				EMBPduAttachMmsFileInfo info = iter.next();
				if ((result = info.check()) != 1000) {
					return result;
				}
			}
		}
		return 1000;
	}

	@Override
	public int getLength() {
		int length = 0;
		length += getHeaderLength();
		// Example: a 4-byte key with two infos whose getLength is 50 each gives the header length
		// plus (2 + 4) + 2 × (4 + 50) = 114.
		length += (2 + this.clientMsgKeyLen);
		if (this.attachFileInfos != null && this.attachFileInfos.size() > 0) {
			int attachFileInfosCnt = this.attachFileInfos.size();
			for (int i = 0; i < attachFileInfosCnt; i++) {
				EMBPduAttachMmsFileInfo info = this.attachFileInfos.get(i);
				// Each info also counts its 4-byte tag, which encode writes ahead of it.
				length += (4 + info.getLength());
			}
		}
		return length;
	}

	@Override
	public int getLength(int version) {
		return this.getLength();
	}

}
