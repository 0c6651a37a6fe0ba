/*
 * Holds the fields of one bridge request of type PDU_TYPE_MO_SMS_REQ and converts them to and from
 * a ByteBuffer. Each setter for a variable-length string also stores that string's byte length.
 * Those lengths drive encode, decode and getLength, so the three must agree byte for byte. decode
 * reads a fixed run of fields, then tagged optional fields until the buffer is empty, and
 * validates at the end. encode validates first, writes the same fixed run, then writes each
 * optional field that is non-empty. encodeInternalField strips the four optional fields for one
 * encode and then puts them back.
 */
package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;
import ib.frame.util.StringUtil;
import ib.pdu.bridge.EMBPConst;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMBPduMoSmsReq extends EMBPSendPdu {
	static final Logger logger = LoggerFactory.getLogger(EMBPduMoSmsReq.class);
	
	/**
	 * No length field goes with bridgeId: it is always a fixed 20-byte block, trimmed on decode.
	 */
	private String bridgeId = null;
	/**
	 * Each *Len field mirrors its string. It is -1 while the string is null, otherwise
	 * getBytes().length in the default charset, so a multibyte character counts for more than one.
	 */
	private int clientMsgKeyLen = -1;
	private String clientMsgKey = null;
	private int moRecipientLen = -1;
	private String moRecipient = null;
	private int moOriginatorLen = -1;
	private String moOriginator = null;
	private int moCallbackLen = -1;
	private String moCallback = null;
	private int contentLen = -1;
	private String content = null;
	/**
	 * dateMo and dateRecv are fixed 14-byte blocks, carrier is 5 bytes wide and ems is 1 byte;
	 * none of them carries a length.
	 */
	private String dateMo = null;
	private int carrier = -1;
	private String ems = null;
	private String dateRecv = null;
	private int rsIdLen = -1;
	private String rsId = null;
	private int clientCodeLen = -1;
	private String clientCode = null;
	private int clientGroupCodeLen = -1;
	private String clientGroupCode = null;
	
	/**
	 * Neither encode nor decode reads or writes these keys; they only travel with the object.
	 */
	protected List<EMBPduDivisionKey> divisionKeys = null;
	
	/**
	 * init must run here: clear and addDivisionKey both assume divisionKeys already holds a list.
	 */
	public EMBPduMoSmsReq() {
		init();
	}

	@Override
	public void init() {
		super.init();
		setPduType(EMBPConst.PDU_TYPE_MO_SMS_REQ);
		setPduVersion(101);
		bridgeId = null;
		clientMsgKeyLen = -1;
		clientMsgKey = null;
		moRecipientLen = -1;
		moRecipient = null;
		moOriginatorLen = -1;
		moOriginator = null;
		moCallbackLen = -1;
		moCallback = null;
		contentLen = -1;
		content = null;		
		dateMo = null;
		carrier = -1;
		ems = null;
		dateRecv = null;
		rsIdLen = -1;
		rsId = null;
		clientCodeLen = -1;
		clientCode = null;
		clientGroupCodeLen = -1;
		clientGroupCode = null;
		divisionKeys = new ArrayList<EMBPduDivisionKey>();
	}

	@Override
	public void clear() {
		super.clear();
		setPduType(EMBPConst.PDU_TYPE_MO_SMS_REQ);
		setPduVersion(101);
		bridgeId = null;
		clientMsgKeyLen = -1;
		clientMsgKey = null;
		moRecipientLen = -1;
		moRecipient = null;
		moOriginatorLen = -1;
		moOriginator = null;
		moCallbackLen = -1;
		moCallback = null;
		contentLen = -1;
		content = null;		
		dateMo = null;
		carrier = -1;
		ems = null;
		dateRecv = null;
		rsIdLen = -1;
		rsId = null;
		clientCodeLen = -1;
		clientCode = null;
		clientGroupCodeLen = -1;
		clientGroupCode = null;
		divisionKeys.clear();
	}

	public String getBridgeId() {
		return bridgeId;
	}

	public void setBridgeId(String bridgeId) {
		this.bridgeId = bridgeId;
	}

	public int getClientMsgKeyLen() {
		return clientMsgKeyLen;
	}

	public String getClientGroupCode() {
		return clientGroupCode;
	}

	public void setClientGroupCode(String clientGroupCode) {
		this.clientGroupCode = clientGroupCode;
		// Same pattern as every length-tracking setter: null gives -1 and the optional block is
		// then skipped in encode and getLength.
		clientGroupCodeLen = clientGroupCode != null ? this.clientGroupCode.getBytes().length : -1;
	}

	public int getRsIdLen() {
		return rsIdLen;
	}

	public int getClientCodeLen() {
		return clientCodeLen;
	}

	public int getClientGroupCodeLen() {
		return clientGroupCodeLen;
	}

	public String getClientMsgKey() {
		return clientMsgKey;
	}

	public void setClientMsgKey(String clientMsgKey) {
		this.clientMsgKey = clientMsgKey;
		// For example "1" gives clientMsgKeyLen 1, and null gives -1.
		clientMsgKeyLen = clientMsgKey != null ? clientMsgKey.getBytes().length : -1;
	}

	public int getMoRecipientLen() {
		return moRecipientLen;
	}

	public String getMoRecipient() {
		return moRecipient;
	}

	public void setMoRecipient(String moRecipient) {
		this.moRecipient = moRecipient;
		moRecipientLen = moRecipient != null ? moRecipient.getBytes().length : -1;
	}

	public int getMoOriginatorLen() {
		return moOriginatorLen;
	}

	public String getMoOriginator() {
		return moOriginator;
	}

	public void setMoOriginator(String moOriginator) {
		this.moOriginator = moOriginator;
		moOriginatorLen = moOriginator != null ? moOriginator.getBytes().length : -1;
	}

	public int getMoCallbackLen() {
		return moCallbackLen;
	}

	public String getMoCallback() {
		return moCallback;
	}

	public void setMoCallback(String moCallback) {
		this.moCallback = moCallback;
		moCallbackLen = moCallback != null ? moCallback.getBytes().length : -1;
	}

	public int getContentLen() {
		return contentLen;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
		// contentLen counts bytes, not chars, so content with multibyte characters yields a length
		// greater than content.length().
		contentLen = content != null ? content.getBytes().length : -1;
	}

	public String getDateMo() {
		return dateMo;
	}

	public void setDateMo(String dateMo) {
		this.dateMo = dateMo;
	}

	public int getCarrier() {
		return carrier;
	}

	public void setCarrier(int carrier) {
		this.carrier = carrier;
	}

	public String getEms() {
		return ems;
	}

	public void setEms(String ems) {
		this.ems = ems;
	}

	public String getDateRecv() {
		return dateRecv;
	}

	public void setDateRecv(String dateRecv) {
		this.dateRecv = dateRecv;
	}

	public String getRsId() {
		return rsId;
	}

	public void setRsId(String rsId) {
		this.rsId = rsId;
		rsIdLen = rsId != null ? rsId.getBytes().length : -1;
	}

	public String getClientCode() {
		return clientCode;
	}

	public void setClientCode(String clientCode) {
		this.clientCode = clientCode;
		clientCodeLen = clientCode != null ? clientCode.getBytes().length : -1;
	}

	public int getDivisionKeyCnt() {
		return divisionKeys.size();
	}
	
	public EMBPduDivisionKey getDivisionKey(int index) {
		// An index outside the list still throws from List.get; only a null entry is replaced by
		// EMPTY.
		EMBPduDivisionKey divisionKey = divisionKeys.get(index);
		if (divisionKey == null)
			divisionKey = EMBPduDivisionKey.EMPTY;
		return divisionKey;
	}

	public void addDivisionKey(String key) {
		// Both flags default to false here.
		divisionKeys.add(new EMBPduDivisionKey(key, false, false));
	}

	public void addDivisionKey(String key, boolean isUseSessionInfoKey, boolean isUseSendingInfoKey) {
		divisionKeys.add(new EMBPduDivisionKey(key, isUseSessionInfoKey, isUseSendingInfoKey));
	}

	public void clearDivisionKey() {
		divisionKeys.clear();
	}
	
	@Override
	public void validate() throws PduException {
		validateHeader();
	}
	
	@Override
	public int decode(ByteBuffer buf) throws PduException {
		// 101 matches the version set in init and clear.
		return decode(buf, 101);
	}

	@Override
	public int encode(ByteBuffer buf) throws PduException {
		return encode(buf, 101);
	}

	@Override
	public int decode(ByteBuffer buf, int version) throws PduException {
		int decodeSize = 0;
		logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());
		// The header is read first and its size counts toward the returned total.
		decodeSize += decodeHeader(buf);
		
		try
		{
			// Field order must match encode exactly, since nothing on the wire names the fixed
			// fields.
			bridgeId = NIOAsciiUtil.getString(buf, 20).trim();
			decodeSize += 20;
			if (logger.isDebugEnabled()) logger.debug("[bridgeId={}] {}/{}", bridgeId, decodeSize, buf.remaining());
			clientMsgKeyLen = NIOAsciiUtil.getInt(buf, 2);
			decodeSize +=2;
			if (logger.isDebugEnabled()) logger.debug("[clientMsgKeyLen={}] {}/{}", clientMsgKeyLen, decodeSize, buf.remaining());
			// Each variable field is a width-prefixed length followed by that many bytes: 2 digits
			// wide for clientMsgKey, 4 for the recipient, originator, callback and content.
			clientMsgKey = NIOAsciiUtil.getString(buf, clientMsgKeyLen).trim();
			decodeSize += clientMsgKeyLen;
			if (logger.isDebugEnabled()) logger.debug("[clientMsgKey={}] {}/{}", clientMsgKey, decodeSize, buf.remaining());

			moRecipientLen = NIOAsciiUtil.getInt(buf, 4);
			decodeSize += 4;
			if (logger.isDebugEnabled()) logger.debug("[moRecipientNum={}] {}/{}", moRecipientLen, decodeSize, buf.remaining());
			moRecipient = NIOAsciiUtil.getString(buf, moRecipientLen).trim();
			decodeSize += moRecipientLen;
			if (logger.isDebugEnabled()) logger.debug("[moRecipient={}] {}/{}", moRecipient, decodeSize, buf.remaining());

			moOriginatorLen = NIOAsciiUtil.getInt(buf, 4);
			decodeSize += 4;
			if (logger.isDebugEnabled()) logger.debug("[moOriginatorLen={}] {}/{}", moOriginatorLen, decodeSize, buf.remaining());
			moOriginator = NIOAsciiUtil.getString(buf, moOriginatorLen).trim();
			decodeSize += moOriginatorLen;
			if (logger.isDebugEnabled()) logger.debug("[moOriginator={}] {}/{}", moOriginator, decodeSize, buf.remaining());
			
			moCallbackLen = NIOAsciiUtil.getInt(buf, 4);
			decodeSize += 4;
			if (logger.isDebugEnabled()) logger.debug("[moCallbackLen={}] {}/{}", moCallbackLen, decodeSize, buf.remaining());
			moCallback = NIOAsciiUtil.getString(buf, moCallbackLen).trim();
			decodeSize += moCallbackLen;
			if (logger.isDebugEnabled()) logger.debug("[moCallback={}] {}/{}", moCallback, decodeSize, buf.remaining());
			
			contentLen = NIOAsciiUtil.getInt(buf, 4);
			decodeSize += 4;
			if (logger.isDebugEnabled()) logger.debug("[contentLen={}] {}/{}", contentLen, decodeSize, buf.remaining());
			content = NIOAsciiUtil.getString(buf, contentLen).trim();
			decodeSize += contentLen;
			if (logger.isDebugEnabled()) logger.debug("[content={}] {}/{}", content, decodeSize, buf.remaining());
			
			dateMo = NIOAsciiUtil.getString(buf, 14).trim();
			decodeSize += 14;
			if (logger.isDebugEnabled()) logger.debug("[dateMo={}] {}/{}", dateMo, decodeSize, buf.remaining());
			carrier = NIOAsciiUtil.getInt(buf, 5);
			decodeSize += 5;
			if (logger.isDebugEnabled()) logger.debug("[carrier={}] {}/{}", carrier, decodeSize, buf.remaining());
			ems = NIOAsciiUtil.getString(buf, 1).trim();
			decodeSize += 1;
			if (logger.isDebugEnabled()) logger.debug("[ems={}] {}/{}", ems, decodeSize, buf.remaining());
			
			// optional fields: 4-byte tag followed by the tag's value
			while (buf.hasRemaining()) {
				// The loop runs until the buffer is empty, so the caller must limit buf to exactly
				// this PDU. Optional tags may arrive in any order, and a repeated tag overwrites
				// the earlier value.
				int optionalFieldCode = NIOAsciiUtil.getInt(buf, 4);
				decodeSize += 4;
				logger.debug("[OptionalCode={}] {}/{}", optionalFieldCode, decodeSize, buf.remaining());
				
				switch (optionalFieldCode) {
					case EMBPConst.OPTIONAL_INTERNAL_RS_ID_TAG :
						rsIdLen = NIOAsciiUtil.getInt(buf, 2);
						decodeSize += 2;
						if (logger.isDebugEnabled()) logger.debug("[rsIdLen={}] {}/{}", rsIdLen, decodeSize, buf.remaining());
						rsId = NIOAsciiUtil.getString(buf, rsIdLen).trim();
						decodeSize += rsIdLen;
						if (logger.isDebugEnabled()) logger.debug("[rsId={}] {}/{}", rsId, decodeSize, buf.remaining());
						break;
					case EMBPConst.OPTIONAL_INTERNAL_RECV_TIME_TAG :
						dateRecv = NIOAsciiUtil.getString(buf, 14).trim();
						decodeSize += 14;
						if (logger.isDebugEnabled()) logger.debug("[dateRecv={}] {}/{}", dateRecv, decodeSize, buf.remaining());
						break;
					case EMBPConst.OPTIONAL_INTERNAL_CLIENT_CODE_TAG :
						clientCodeLen = NIOAsciiUtil.getInt(buf, 2);
						decodeSize += 2;
						if (logger.isDebugEnabled()) logger.debug("[clientIdLen={}] {}/{}", clientCodeLen, decodeSize, buf.remaining());
						// Unlike rsId, clientCode and clientGroupCode are passed through nvl
						// rather than trimmed, so padding read from the wire is kept.
						clientCode = StringUtil.nvl(NIOAsciiUtil.getString(buf, clientCodeLen));
						decodeSize += clientCodeLen;
						if (logger.isDebugEnabled()) logger.debug("[clientId={}] {}/{}", clientCode, decodeSize, buf.remaining());
						break;
					case EMBPConst.OPTIONAL_INTERNAL_CLIENT_GROUP_CODE_TAG :
						clientGroupCodeLen = NIOAsciiUtil.getInt(buf, 2);
						decodeSize += 2;
						if (logger.isDebugEnabled()) logger.debug("[clientGroupCodeLen={}] {}/{}", clientGroupCodeLen, decodeSize, buf.remaining());
						clientGroupCode = StringUtil.nvl(NIOAsciiUtil.getString(buf, clientGroupCodeLen));
						decodeSize += clientGroupCodeLen;
						if (logger.isDebugEnabled()) logger.debug("[clientGroupCode={}] {}/{}", clientGroupCode, decodeSize, buf.remaining());
						break;
					default : 
						// This exception is caught just below and rewrapped together with the
						// other exceptions.
						throw new PduException("Unknown optional tag. " + optionalFieldCode);
				}
			}
		} catch(Exception e) {
			// Any failure, including a short buffer or a bad tag, is rewrapped with the byte count
			// decoded so far, which helps locate the fault in the packet.
			throw createPduException(e, buf, decodeSize, "decoding");
		}
		
		// validate runs only after every field is read; a header problem therefore surfaces after
		// the body has been consumed.
		validate();
		logger.debug("-- DECODE END {}/{}", decodeSize, buf.remaining());
		// The returned size includes the header and every optional block consumed.
		return decodeSize;
	}
	
	@Override
	public int encode(ByteBuffer buf, int version) throws PduException {
		int encodeSize = 0;
		// setBodyLength runs before the header is written, and the byte counts below mirror
		// getLength; adding or resizing a field needs both places changed.
		setBodyLength();
		logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());
		validate();
		
		// version reaches only the header; the body layout below is the same for every version.
		encodeSize += encodeHeader(buf, version);
		try
		{
			// nvl lets a null bridgeId still fill its 20-byte block, so the fixed offsets stay
			// aligned.
			NIOAsciiUtil.putString(buf, StringUtil.nvl(bridgeId), 20);
			encodeSize += 20;
			if (logger.isDebugEnabled()) logger.debug("[bridgeId={}] {}/{}", bridgeId, encodeSize, buf.remaining());
			NIOAsciiUtil.putInt(buf, clientMsgKeyLen, 2);
			encodeSize += 2;
			if (logger.isDebugEnabled()) logger.debug("[clientMsgKeyLen={}] {}/{}", clientMsgKeyLen, encodeSize, buf.remaining());
			NIOAsciiUtil.putString(buf, clientMsgKey, clientMsgKeyLen);
			encodeSize += clientMsgKeyLen;
			if (logger.isDebugEnabled()) logger.debug("[clientMsgKey={}] {}/{}", clientMsgKey, encodeSize, buf.remaining());
			NIOAsciiUtil.putInt(buf, moRecipientLen, 4);
			encodeSize += 4;
			if (logger.isDebugEnabled()) logger.debug("[moRecipientLen={}] {}/{}", moRecipientLen, encodeSize, buf.remaining());
			NIOAsciiUtil.putString(buf, moRecipient, moRecipientLen);
			encodeSize += moRecipientLen;
			if (logger.isDebugEnabled()) logger.debug("[moRecipient={}] {}/{}", moRecipient, encodeSize, buf.remaining());
			NIOAsciiUtil.putInt(buf, moOriginatorLen, 4);
			encodeSize += 4;
			if (logger.isDebugEnabled()) logger.debug("[moOriginatorLen={}] {}/{}", moOriginatorLen, encodeSize, buf.remaining());
			NIOAsciiUtil.putString(buf, moOriginator, moOriginatorLen);
			encodeSize += moOriginatorLen;
			if (logger.isDebugEnabled()) logger.debug("[moOriginator={}] {}/{}", moOriginator, encodeSize, buf.remaining());
			NIOAsciiUtil.putInt(buf, moCallbackLen, 4);
			encodeSize += 4;
			if (logger.isDebugEnabled()) logger.debug("[moRecipientLen={}] {}/{}", moCallbackLen, encodeSize, buf.remaining());
			NIOAsciiUtil.putString(buf, moCallback, moCallbackLen);
			encodeSize += moCallbackLen;
			if (logger.isDebugEnabled()) logger.debug("[moCallback={}] {}/{}", moCallback, encodeSize, buf.remaining());
			NIOAsciiUtil.putInt(buf, contentLen, 4);
			encodeSize += 4;
			if (logger.isDebugEnabled()) logger.debug("[contentLen={}] {}/{}", contentLen, encodeSize, buf.remaining());
			NIOAsciiUtil.putString(buf, content, contentLen);
			encodeSize += contentLen;
			if (logger.isDebugEnabled()) logger.debug("[content={}] {}/{}", content, encodeSize, buf.remaining());
			NIOAsciiUtil.putString(buf, dateMo, 14);
			encodeSize += 14;
			if (logger.isDebugEnabled()) logger.debug("[dateMo={}] {}/{}", dateMo, encodeSize, buf.remaining());
			NIOAsciiUtil.putInt(buf, carrier, 5);
			encodeSize += 5;
			if (logger.isDebugEnabled()) logger.debug("[carrier={}] {}/{}", carrier, encodeSize, buf.remaining());
			NIOAsciiUtil.putString(buf, StringUtil.nvl(ems), 1);
			encodeSize += 1;
			if (logger.isDebugEnabled()) logger.debug("[ems={}] {}/{}", ems, encodeSize, buf.remaining());
			
			// Optional blocks go out in a fixed order of receive time, rsId, clientCode, then
			// clientGroupCode; decode accepts any order. Each block is written only under the same
			// test getLength uses to count it.
			if (dateRecv != null && dateRecv.length() > 0) {
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_RECV_TIME_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) logger.debug("[OPTIONAL_INTERNAL_RECV_TIME_TAG={}] {}/{}", 2008, encodeSize, buf.remaining());
				NIOAsciiUtil.putString(buf, StringUtil.nvl(dateRecv), 14);
				encodeSize += 14;
				if (logger.isDebugEnabled()) logger.debug("[dateRecv={}] {}/{}", dateRecv, encodeSize, buf.remaining());
			}
			
			// Both the string and its byte length must be non-empty; a length of -1 from a null
			// setter call fails the check.
			if (rsId != null && rsId.length() > 0 && rsIdLen > 0) {
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_RS_ID_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) logger.debug("[OPTIONAL_INTERNAL_RS_ID_TAG={}] {}/{}", 2005, encodeSize, buf.remaining());
				NIOAsciiUtil.putInt(buf, rsIdLen, 2);
				encodeSize += 2;
				if (logger.isDebugEnabled()) logger.debug("[rsIdLen={}] {}/{}", rsIdLen, encodeSize, buf.remaining());
				NIOAsciiUtil.putString(buf, StringUtil.nvl(rsId), rsIdLen);
				encodeSize += rsIdLen;
				if (logger.isDebugEnabled()) logger.debug("[rsId={}] {}/{}", rsId, encodeSize, buf.remaining());
			}
			
			// Block layout: 4-byte tag, 2-byte length, then clientCodeLen bytes, the 6 +
			// clientCodeLen that getLength adds.
			if (clientCode != null && clientCode.length() > 0 && clientCodeLen > 0) {
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_CLIENT_CODE_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) logger.debug("[OPTIONAL_CLIENT_ID_TAG={}] {}/{}", 2003, encodeSize, buf.remaining());
				NIOAsciiUtil.putInt(buf, clientCodeLen, 2);
				encodeSize += 2;
				if (logger.isDebugEnabled()) logger.debug("[clientIdLen={}] {}/{}", clientCodeLen, encodeSize, buf.remaining());
				NIOAsciiUtil.putString(buf, clientCode, clientCodeLen);
				encodeSize += clientCodeLen;
				if (logger.isDebugEnabled()) logger.debug("[clientId={}] {}/{}", clientCode, encodeSize, buf.remaining());
			}
			
			// Same tag, length, value layout as the blocks above.
			if (clientGroupCode != null && clientGroupCode.length() > 0 && clientGroupCodeLen > 0) {
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_CLIENT_GROUP_CODE_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) logger.debug("[OPTIONAL_INTERNAL_CLIENT_GROUP_CODE_TAG={}] {}/{}", 2009, encodeSize, buf.remaining());
				
				NIOAsciiUtil.putInt(buf, clientGroupCodeLen, 2);
				encodeSize += 2;
				if (logger.isDebugEnabled()) logger.debug("[clientGroupCodeLen={}] {}/{}", clientGroupCodeLen, encodeSize, buf.remaining());
				
				NIOAsciiUtil.putString(buf, clientGroupCode, clientGroupCodeLen);
				encodeSize += clientGroupCodeLen;
				if (logger.isDebugEnabled()) logger.debug("[clientGroupCode={}] {}/{}", clientGroupCode, encodeSize, buf.remaining());
			}
		} catch(Exception e) {
			throw createPduException(e, buf, encodeSize, "encoding");
		}
		
		logger.debug("-- ENCODE END {}/{}", encodeSize, buf.remaining());
		return encodeSize;
	}
	
	// encodes without the internal fields, then restores them
	@Override
	public int encodeInternalField(ByteBuffer buf) throws PduException {
		int encodeSize = 0;
		// Copies are taken before clearInternalField, because clearing nulls both the strings and
		// their lengths.
		String dateRecv = getDateRecv();
		String rsId = getRsId();
		String clientId = getClientCode();
		String clientGroupCode = getClientGroupCode();
		
		clearInternalField();
		// encode(buf) writes version 101, and with all four optional fields cleared it writes only
		// the fixed part.
		encodeSize += encode(buf);
		
		// Restoring through the setters recomputes every length field, so the object ends as it
		// began.
		setDateRecv(dateRecv);
		setRsId(rsId);
		setClientCode(clientId);

		setClientGroupCode(clientGroupCode);
		
		return encodeSize;
	}

	@Override
	public int encodeInternalField(ByteBuffer buf, int version) throws PduException {
		// The version argument is ignored; this always encodes at the default version.
		return this.encodeInternalField(buf);
	}
	
	@Override
	public void clearInternalField() {
		// Passing null through the setters also sets each length to -1, so both encode and
		// getLength skip every optional block.
		setDateRecv(null);
		setRsId(null);
		setClientCode(null);
	
		setClientGroupCode(null);
	}
	
	@Override
	public int getLength() {
		// For the sample in main, the fixed body apart from content is 23 + 9 + 15 + 15 + 4 + 14 +
		// 6 = 86 bytes. The total is that plus contentLen plus the header length.
		int length = 0;
		length += getHeaderLength();
		// clientMsgKeyLen of -1 (never set) would shrink this total by one below the fixed 22.
		length += 22 + clientMsgKeyLen;	// 20 + 2 + msgKeyLen
		length += 4 + moRecipientLen;
		length += 4 + moOriginatorLen;
		length += 4 + moCallbackLen;
		length += 4 + contentLen;
		length += 14;
		length += 6;	//5+1 
		// 18 is a 4-byte tag plus the 14-byte time, with no length prefix.
		if (dateRecv != null && dateRecv.length() > 0)
			length += 18;
		// 6 is a 4-byte tag plus a 2-byte length; clientCode and clientGroupCode below follow the
		// same form.
		if (rsId != null && rsId.length() > 0 && rsIdLen > 0)
			length += 6 + rsIdLen;
		if (clientCode != null && clientCode.length() > 0 && clientCodeLen > 0)
			length += 6 + clientCodeLen;
		if (clientGroupCode != null && clientGroupCode.length() > 0 && clientGroupCodeLen > 0)
			length += 6 + clientGroupCodeLen;
			
		return length;
	}

	@Override
	public int getLength(int version) {
		// version has no effect on the body size.
		return getLength();
	}

	public int getDbQueKey() {
		// Always returns 0 for this request type.
		return 0;
	}
	
	// prints the packet dump of a sample request
	public static void main(String[] args)
	{
		// Fills every fixed field and no optional one, so the dump holds only the header and fixed
		// body. The resulting lengths are clientMsgKeyLen 1, moRecipientLen 5, moOriginatorLen 11
		// and moCallbackLen 11.
		EMBPduMoSmsReq request = new EMBPduMoSmsReq();
		
		request.setBridgeId("BR1");
		request.setClientMsgKey("1");
		request.setMoRecipient("#0000");
		request.setMoOriginator("01098765432");
		request.setMoCallback("01098765432");
		request.setContent("MO \u00b8\u00de\u00bdAAo \u00b3\u226b\u00bfe");
		request.setDateMo("20120313140322");
		// 10001 fills the 5-byte carrier field exactly.
		request.setCarrier(10001);
		request.setEms("N");
		
		try {
			// getPacketDump is expected to encode the request, so an encoding failure arrives here
			// as a PduException and is printed.
			System.out.println(getPacketDump(request));
		} catch (PduException e) {
			e.printStackTrace();
		}

	}
}
