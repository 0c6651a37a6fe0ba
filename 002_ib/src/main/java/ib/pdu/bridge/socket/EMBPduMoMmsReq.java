/*
 * Holds one MO MMS request PDU and converts it to and from a ByteBuffer. Decoding reads the
 * header, then a fixed-order body of 20-byte, length-prefixed and fixed-width fields, then tagged
 * optional fields until the buffer runs out. Encoding writes the same layout, and getLength adds
 * up the same widths, so the two must be changed together. The string setters keep each paired
 * length field equal to the string's byte count, and encode, getLength and encodeInternalField
 * rely on those lengths. init and clear reset every field so one instance can be reused across
 * messages.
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

/**
 * Request PDU whose body follows the common header; type and version are forced in both init and
 * clear, so a reused instance never keeps a previous type.
 */
public class EMBPduMoMmsReq extends EMBPSendPdu { 	

	/**
	 * Most debug lines are wrapped in isDebugEnabled so the argument lists are not built when
	 * debug logging is off.
	 */
	static final Logger logger = LoggerFactory.getLogger(EMBPduMoMmsReq.class);
	
	private String bridgeId = null;				// Nullable 값
	/**
	 * Each Len field holds the byte length of its paired string, or -1 while the string is null;
	 * setters recompute it and decode reads it from the wire before reading the string.
	 */
	private int clientMsgKeyLen = -1;			// 고객사 메시지 Key
	private String clientMsgKey = null;			// 고객사 메시지 Key
	private int moRecipientLen = -1;			// 수신전화번호
	private String moRecipient = null;			// 수신전화번호
	private int moOriginatorLen = -1;			// 발신전화번호
	private String moOriginator = null;			// 발신전화번호
	private int moCallbackLen = -1;				// 회신번호
	private String moCallback = null;			// 회신번호
	private int subjectLen = -1;				// 메세지 제목
	private String subject = null;				// 메세지 제목
	private int contentLen = -1;				// 메세지 Data
	private String content = null;				// 메세지 Data
	private String dateMo = null;				// MO 생성시각
	private int carrier = -1;					// 통신사
	/**
	 * Set from attachFileInfos.getLength() after each add, or from the 8-byte wire field on
	 * decode; encode and getLength include the attachment block only when this is above zero.
	 */
	private int attachFileInfosLen = -1;		// 첨부파일 Length
	private EMBPduAttachMmoFileInfos attachFileInfos = null;	// 첨부파일 정보
	private String dateRecv = null;			    // 브릿지 수신시각
    private int rsIdLen = -1;                   // 개별 RS-ID
    private String rsId = null;                 // 개별 RS-ID
    private int clientCodeLen = -1;             // Client ID
    private String clientCode = null;           // Client ID
	private int clientGroupCodeLen = -1;		// Client ID Group Code
	private String clientGroupCode = null;		// Client ID Group Code
	
	// Division Key
	protected List<EMBPduDivisionKey> divisionKeys = null;

	/**
	 * Runs init so attachFileInfos and divisionKeys exist before clear or any add call
	 * dereferences them.
	 */
	public EMBPduMoMmsReq() {
		init();
	}
	
	/**
	 * Creates fresh attachFileInfos and divisionKeys objects, unlike clear, which empties the
	 * existing ones.
	 */
	public void init() {
		super.init();
		
		// MO MMS request, protocol version 101
		setPduType(EMBPConst.PDU_TYPE_MO_MMS_REQ);
		// Same version number that the one-argument encode passes to encodeHeader.
		setPduVersion(101);
		this.bridgeId = null;
		this.clientMsgKeyLen = -1;
		this.clientMsgKey = null;
		this.moRecipientLen = -1;
		this.moRecipient = null;
		this.moOriginatorLen = -1;
		this.moOriginator = null;
		this.moCallbackLen = -1;
		this.moCallback = null;
		this.subjectLen = -1;
		this.subject = null;
		this.contentLen = -1;
		this.content = null;
		this.dateMo = null;
		this.carrier = -1;
		this.attachFileInfosLen = -1;
		this.attachFileInfos = new EMBPduAttachMmoFileInfos();
		this.dateRecv = null;
		this.rsIdLen = -1;
		this.rsId = null;
		this.clientCodeLen = -1;
		this.clientCode = null;
		this.clientGroupCodeLen = -1;
		this.clientGroupCode = null;
		
        this.divisionKeys = new ArrayList<EMBPduDivisionKey>();
	}
	
	/**
	 * Empties the existing collections instead of replacing them, so any reference a caller got
	 * from getAttachFileInfos sees the cleared state.
	 */
	public void clear() {
		super.clear();
		
		setPduType(EMBPConst.PDU_TYPE_MO_MMS_REQ);
		setPduVersion(101);
		this.bridgeId = null;
		this.clientMsgKeyLen = -1;
		this.clientMsgKey = null;
		this.moRecipientLen = -1;
		this.moRecipient = null;
		this.moOriginatorLen = -1;
		this.moOriginator = null;
		this.moCallbackLen = -1;
		this.moCallback = null;
		this.subjectLen = -1;
		this.subject = null;
		this.contentLen = -1;
		this.content = null;
		this.dateMo = null;
		this.carrier = -1;
		this.attachFileInfosLen = -1;
		this.attachFileInfos.clear();
		this.dateRecv = null;
		this.rsIdLen = -1;
		this.rsId = null;
		this.clientCodeLen = -1;
		this.clientCode = null;
		this.clientGroupCodeLen = -1;
		this.clientGroupCode = null;
		
        this.divisionKeys.clear();
	}

	public String getBridgeId() {
		return bridgeId;
	}
	public void setBridgeId(String bridgeId) {
		this.bridgeId = bridgeId;
	}
	public String getClientGroupCode() {
		return clientGroupCode;
	}
	/**
	 * getBytes uses the platform default charset, so the length is a byte count: "AB" gives 2, but
	 * a multi-byte character adds more than 1; null resets the length to -1.
	 */
	public void setClientGroupCode(String clientGroupCode) {
		this.clientGroupCode = clientGroupCode;
		this.clientGroupCodeLen = this.clientGroupCode != null ? this.clientGroupCode.getBytes().length : -1;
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
	public int getClientMsgKeyLen() {
		return clientMsgKeyLen;
	}
	public String getClientMsgKey() {
		return clientMsgKey;
	}
	/**
	 * Same pattern as the other string setters: string and byte length are stored together, and
	 * encode writes exactly that many bytes.
	 */
	public void setClientMsgKey(String clientMsgKey) {
		this.clientMsgKey = clientMsgKey;
		this.clientMsgKeyLen = this.clientMsgKey != null ? this.clientMsgKey.getBytes().length : -1;
	}
	public int getMoRecipientLen() {
		return moRecipientLen;
	}
	public String getMoRecipient() {
		return moRecipient;
	}
	public void setMoRecipient(String moRecipient) {
		this.moRecipient = moRecipient;
		this.moRecipientLen = this.moRecipient != null ? this.moRecipient.getBytes().length : -1;
	}
	public int getMoOriginatorLen() {
		return moOriginatorLen;
	}
	public String getMoOriginator() {
		return moOriginator;
	}
	public void setMoOriginator(String moOriginator) {
		this.moOriginator = moOriginator;
		this.moOriginatorLen = this.moOriginator != null ? this.moOriginator.getBytes().length : -1;
	}
	public int getMoCallbackLen() {
		return moCallbackLen;
	}
	public String getMoCallback() {
		return moCallback;
	}
	public void setMoCallback(String moCallback) {
		this.moCallback = moCallback;
		this.moCallbackLen = this.moCallback != null ? this.moCallback.getBytes().length : -1;
	}
	public int getSubjectLen() {
		return subjectLen;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
		this.subjectLen = this.subject != null ? this.subject.getBytes().length : -1;
	}	
	public int getContentLen() {
		return contentLen;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
		this.contentLen = this.content != null ? this.content.getBytes().length : -1;
	}
	public String getDateMo() {
		return dateMo;
	}
	/**
	 * No length field; encode and decode always use a fixed 14-byte slot for this value.
	 */
	public void setDateMo(String dateMo) {
		this.dateMo = dateMo;
	}
	public int getCarrier() {
		return carrier;
	}
	/**
	 * Encoded as a 5-byte numeric field; the -1 set by init is still written if never set.
	 */
	public void setCarrier(int carrier) {
		this.carrier = carrier;
	}
	public int getAttachFileInfosLen() {
		return attachFileInfosLen;
	}
	public EMBPduAttachMmoFileInfos getAttachFileInfos() {
		return attachFileInfos;
	}
	/**
	 * Recomputes the total length after each add, so the 8-byte length that encode writes covers
	 * every entry added so far.
	 */
	public void addAttachFileInfo(EMBPduAttachMmoFileInfo atachFileInfo) {
		this.attachFileInfos.addAttachFileInfos(atachFileInfo);
		this.attachFileInfosLen = this.attachFileInfos.getLength();
	}
	public String getDateRecv() {
		return dateRecv;
	}
	/**
	 * Fixed 14-byte slot; an empty or null value leaves out the whole optional receive-time block
	 * on encode.
	 */
	public void setDateRecv(String dateRecv) {
		this.dateRecv = dateRecv;
	}
	public String getRsId() {
		return rsId;
	}
	public void setRsId(String rsId) {
		this.rsId = rsId;
		this.rsIdLen = this.rsId != null ? this.rsId.getBytes().length : -1;
	}
	public String getClientCode() {
		return clientCode;
	}
	public void setClientCode(String clientCode) {
		this.clientCode = clientCode;
		this.clientCodeLen = this.clientCode != null ? this.clientCode.getBytes().length : -1;
	}

	/**
	 * Counts the in-memory keys only; none of them reach the wire.
	 */
	public int getDivisionKeyCnt() {
		return divisionKeys.size();
	}
	/**
	 * An index outside the list makes List.get throw; a null element is returned as EMPTY so
	 * callers never get null.
	 */
	public EMBPduDivisionKey getDivisionKey(int index) {
		EMBPduDivisionKey divisionKey = divisionKeys.get(index);
		if (divisionKey == null)
			divisionKey = EMBPduDivisionKey.EMPTY;
		
		return divisionKey;
	}
	/**
	 * Shorthand for a key with both session-info and sending-info flags false.
	 */
	public void addDivisionKey(String key) {
		this.divisionKeys.add(new EMBPduDivisionKey(key, false, false));
	}
	public void addDivisionKey(String key, boolean isUseSessionInfoKey, boolean isUseSendingInfoKey) {
		this.divisionKeys.add(new EMBPduDivisionKey(key, isUseSessionInfoKey, isUseSendingInfoKey));
	}
	public void clearDivisionKey() {
		this.divisionKeys.clear();
	}
	
	/**
	 * Checks only the header; body fields are not range-checked here.
	 */
	public void validate() throws PduException{
		validateHeader();
	}

	/**
	 * Fields must be read in exactly the order encode writes them, because every variable-length
	 * string is located by the length read just before it.
	 */
	public int decode(ByteBuffer buf) throws PduException {
		int decodeSize = 0;
		
		if (logger.isDebugEnabled())
			logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());
		
		// decodeHeader runs outside the try, so a header failure is not wrapped by
		// createPduException with the body offset.
		decodeSize += decodeHeader(buf);
		 
		try {
			// 20-byte fixed slot; trim removes the padding, so leading or trailing spaces in a
			// real id are lost.
			this.bridgeId = NIOAsciiUtil.getString(buf, 20).trim();
			decodeSize += 20;
			if (logger.isDebugEnabled())
				logger.debug("[bridgeId={}] {}/{}", this.bridgeId, decodeSize, buf.remaining());
			
			// 2-byte length prefix for the client message key, read before the key itself.
			this.clientMsgKeyLen = NIOAsciiUtil.getInt(buf, 2);
			decodeSize += 2;
			if (logger.isDebugEnabled())
				logger.debug("[clientMsgKeyLen={}] {}/{}", this.clientMsgKeyLen, decodeSize, buf.remaining());
			
			// Reads exactly the length just decoded; a wrong length shifts every later field.
			this.clientMsgKey = NIOAsciiUtil.getString(buf, clientMsgKeyLen).trim();
			decodeSize += this.clientMsgKeyLen;
			if (logger.isDebugEnabled())
				logger.debug("[clientMsgKey={}] {}/{}", this.clientMsgKey, decodeSize, buf.remaining());
			
			// From here on the mandatory strings use 4-byte length prefixes.
			this.moRecipientLen = NIOAsciiUtil.getInt(buf, 4);
			decodeSize += 4;
			if (logger.isDebugEnabled())
				logger.debug("[moRecipientNum={}] {}/{}", this.moRecipientLen, decodeSize, buf.remaining());

			this.moRecipient = NIOAsciiUtil.getString(buf, this.moRecipientLen).trim();
			decodeSize += this.moRecipientLen;
			if (logger.isDebugEnabled())
				logger.debug("[moRecipient={}] {}/{}", this.moRecipient, decodeSize, buf.remaining());
			
			this.moOriginatorLen = NIOAsciiUtil.getInt(buf, 4);
			decodeSize += 4;
			if (logger.isDebugEnabled())
				logger.debug("[moOriginatorLen={}] {}/{}", this.moOriginatorLen, decodeSize, buf.remaining());

			this.moOriginator = NIOAsciiUtil.getString(buf, this.moOriginatorLen).trim();
			decodeSize += this.moOriginatorLen;
			if (logger.isDebugEnabled())
				logger.debug("[moOriginator={}] {}/{}", this.moOriginator, decodeSize, buf.remaining());
			
			this.moCallbackLen = NIOAsciiUtil.getInt(buf, 4);
			decodeSize += 4;
			if (logger.isDebugEnabled())
				logger.debug("[moCallbackLen={}] {}/{}", this.moCallbackLen, decodeSize, buf.remaining());

			this.moCallback = NIOAsciiUtil.getString(buf, this.moCallbackLen).trim();
			decodeSize += this.moCallbackLen;
			if (logger.isDebugEnabled())
				logger.debug("[moCallback={}] {}/{}", this.moCallback, decodeSize, buf.remaining());

			this.subjectLen = NIOAsciiUtil.getInt(buf, 4);
			decodeSize += 4;
			if (logger.isDebugEnabled())
				logger.debug("[subjectLen={}] {}/{}", this.subjectLen, decodeSize, buf.remaining());

			this.subject = NIOAsciiUtil.getString(buf, this.subjectLen).trim();
			decodeSize += this.subjectLen;
			if (logger.isDebugEnabled())
				logger.debug("[subject={}] {}/{}", this.subject, decodeSize, buf.remaining());

			this.contentLen = NIOAsciiUtil.getInt(buf, 4);
			decodeSize += 4;
			if (logger.isDebugEnabled())
				logger.debug("[contentLen={}] {}/{}", this.contentLen, decodeSize, buf.remaining());

			this.content = NIOAsciiUtil.getString(buf, this.contentLen).trim();
			decodeSize += this.contentLen;
			if (logger.isDebugEnabled())
				logger.debug("[content={}] {}/{}", this.content, decodeSize, buf.remaining());
			
			// Fixed 14-byte slot with no length prefix.
			this.dateMo = NIOAsciiUtil.getString(buf, 14).trim();
			decodeSize += 14;
			if (logger.isDebugEnabled())
				logger.debug("[dateMo={}] {}/{}", this.dateMo, decodeSize, buf.remaining());
			
			this.carrier = NIOAsciiUtil.getInt(buf, 5);
			decodeSize += 5;
			if (logger.isDebugEnabled())
				logger.debug("[carrier={}] {}/{}", this.carrier, decodeSize, buf.remaining());
			
 			// Reads optional fields until the buffer is empty, so the buffer must be limited to
 			// this one PDU; any trailing bytes would be read as another tag and most likely
 			// rejected.
 			while (buf.hasRemaining()) {
	          // Each optional field starts with a 4-byte tag that picks how the rest of the field
	          // is parsed; tags may arrive in any order.
	          int optionalFieldCode = NIOAsciiUtil.getInt(buf, 4);
	          decodeSize += 4;
	          logger.debug("[OptionalCode={}] {}/{}", optionalFieldCode, decodeSize, buf.remaining());
	          
	          switch (optionalFieldCode) {
		          case EMBPConst.OPTIONAL_ATTACH_FILE_INFOS_TAG : // attach file infos
		        	  // The 8-byte length is only stored; the attachment decoder's own return
		        	  // value is what advances decodeSize.
		        	  attachFileInfosLen = NIOAsciiUtil.getInt(buf, 8);
		        	  decodeSize += 8;
		        	  if (logger.isDebugEnabled())
		        		  logger.debug("[atachFileInfosLen={}] {}/{}", attachFileInfosLen, decodeSize, buf.remaining());
			
		        	  // Clearing first keeps a repeated attachment tag from appending to entries
		        	  // decoded earlier.
		        	  attachFileInfos.clear();
		        	  decodeSize += this.attachFileInfos.decode(buf);
		        	  if (logger.isDebugEnabled())
		        		  logger.debug("[atachFileInfo] {}/{}", decodeSize, buf.remaining());
		        	  
		        	  break;
		          
	              case EMBPConst.OPTIONAL_INTERNAL_RECV_TIME_TAG : // internal receive time
	            	  // Receive time has no length prefix; it is always 14 bytes after its tag.
	            	  this.dateRecv = NIOAsciiUtil.getString(buf, 14).trim();
						decodeSize += 14;
						if (logger.isDebugEnabled())
							logger.debug("[dateRecv={}] {}/{}", this.dateRecv, decodeSize, buf.remaining());
					
	            	  break;
                  case EMBPConst.OPTIONAL_INTERNAL_RS_ID_TAG : // internal RS-ID
                      // RS-ID uses a 2-byte length prefix, and its value is trimmed like the
                      // mandatory strings.
                      rsIdLen = NIOAsciiUtil.getInt(buf, 2);
                      decodeSize += 2;
                      if (logger.isDebugEnabled())
                          logger.debug("[rsIdLen={}] {}/{}", rsIdLen, decodeSize, buf.remaining());
                      
                      rsId = NIOAsciiUtil.getString(buf, rsIdLen).trim();
                      decodeSize += rsIdLen;
                      if (logger.isDebugEnabled())
                          logger.debug("[rsId={}] {}/{}", rsId, decodeSize, buf.remaining());
                      
                      break;
                  case EMBPConst.OPTIONAL_INTERNAL_CLIENT_CODE_TAG : // client ID
                      clientCodeLen = NIOAsciiUtil.getInt(buf, 2);
                      decodeSize += 2;
                      if (logger.isDebugEnabled())
                          logger.debug("[clientIdLen={}] {}/{}", clientCodeLen, decodeSize, buf.remaining());
                      
                      // Unlike rsId, the client code is not trimmed; nvl is applied to the decoded
                      // string.
                      clientCode = StringUtil.nvl(NIOAsciiUtil.getString(buf, clientCodeLen));
                      decodeSize += clientCodeLen;
                      if (logger.isDebugEnabled())
                          logger.debug("[clientId={}] {}/{}", clientCode, decodeSize, buf.remaining());
                      
                      break;
                      
                  case EMBPConst.OPTIONAL_INTERNAL_CLIENT_GROUP_CODE_TAG : // internal client group code
                	  clientGroupCodeLen = NIOAsciiUtil.getInt(buf, 2);
                      decodeSize += 2;
                      if (logger.isDebugEnabled())
                          logger.debug("[clientGroupCodeLen={}] {}/{}", clientGroupCodeLen, decodeSize, buf.remaining());
                      
                      // Same 2-byte-prefix layout as the client code, and also left untrimmed.
                      clientGroupCode = StringUtil.nvl(NIOAsciiUtil.getString(buf, clientGroupCodeLen));
                      decodeSize += clientGroupCodeLen;
                      if (logger.isDebugEnabled())
                          logger.debug("[clientGroupCode={}] {}/{}", clientGroupCode, decodeSize, buf.remaining());
                	  
                	  break;
	          	  default:
	                  // An unrecognised tag stops decoding, because its length and layout cannot
	                  // be known.
	                  throw new PduException("Unknown optional tag. " + optionalFieldCode);
	          }
 			}
		} catch (Exception e) {
		    // Every failure inside the body, including the unknown-tag exception, is rethrown
		    // through createPduException with the offset reached, for diagnosis.
		    throw createPduException(e, buf, decodeSize, "decoding");
		}
		// Runs only after the whole buffer has been consumed.
		validate();

		if (logger.isDebugEnabled())
			logger.debug("-- DECODE END {}/{}", decodeSize, buf.remaining());
		return decodeSize;
	}

	/**
	 * Defaults to version 101, matching the version set in init.
	 */
	public int encode(ByteBuffer buf) throws PduException {
		return encode(buf, 101);
	}
    /**
     * The version is ignored; there is only one body layout.
     */
    public int decode(ByteBuffer buf, int version) throws PduException {
        return decode(buf);
    }

	/**
	 * Writes the header, the fixed body in the same order decode reads it, then only the optional
	 * blocks that hold data, in a fixed order.
	 */
	public int encode(ByteBuffer buf, int version) throws PduException {
		int encodeSize = 0;
		
		// Runs before encodeHeader so the header carries a body length that reflects the current
		// field values.
		setBodyLength();
		
		if (logger.isDebugEnabled())
			logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());
		
		validate();
		encodeSize += encodeHeader(buf, version);

		try {
			// nvl lets a null bridge id be written as a padded 20-byte slot instead of failing.
			NIOAsciiUtil.putString(buf, StringUtil.nvl(this.bridgeId), 20);
			encodeSize += 20;
			if (logger.isDebugEnabled())
				logger.debug("[bridgeId={}] {}/{}", this.bridgeId, encodeSize, buf.remaining());

			// The length written here is the one cached by setClientMsgKey; the string written
			// next must be exactly that many bytes.
			NIOAsciiUtil.putInt(buf, this.clientMsgKeyLen, 2);
			encodeSize += 2;
			if (logger.isDebugEnabled())
				logger.debug("[clientMsgKeyLen={}] {}/{}", this.clientMsgKeyLen, encodeSize, buf.remaining());
			
			NIOAsciiUtil.putString(buf, this.clientMsgKey, this.clientMsgKeyLen);
			encodeSize += this.clientMsgKeyLen;
			if (logger.isDebugEnabled())
				logger.debug("[clientMsgKey={}] {}/{}", this.clientMsgKey, encodeSize, buf.remaining());

			NIOAsciiUtil.putInt(buf, this.moRecipientLen, 4);
			encodeSize += 4;
			if (logger.isDebugEnabled())
				logger.debug("[moRecipientLen={}] {}/{}", this.moRecipientLen, encodeSize, buf.remaining());

			NIOAsciiUtil.putString(buf, this.moRecipient, this.moRecipientLen);
			encodeSize += this.moRecipientLen;
			if (logger.isDebugEnabled())
				logger.debug("[moRecipient={}] {}/{}", this.moRecipient, encodeSize, buf.remaining());

			NIOAsciiUtil.putInt(buf, this.moOriginatorLen, 4);
			encodeSize += 4;
			if (logger.isDebugEnabled())
				logger.debug("[moOriginatorLen={}] {}/{}", this.moOriginatorLen, encodeSize, buf.remaining());
			
			NIOAsciiUtil.putString(buf, this.moOriginator, this.moOriginatorLen);
			encodeSize += this.moOriginatorLen;
			if (logger.isDebugEnabled())
				logger.debug("[moOriginator={}] {}/{}", this.moOriginator, encodeSize, buf.remaining());

			NIOAsciiUtil.putInt(buf, this.moCallbackLen, 4);
			encodeSize += 4;
			if (logger.isDebugEnabled())
				logger.debug("[moCallbackLen={}] {}/{}", this.moCallbackLen, encodeSize, buf.remaining());
			
			NIOAsciiUtil.putString(buf, this.moCallback, this.moCallbackLen);
			encodeSize += this.moCallbackLen;
			if (logger.isDebugEnabled())
				logger.debug("[moCallback={}] {}/{}", this.moCallback, encodeSize, buf.remaining());

			NIOAsciiUtil.putInt(buf, this.subjectLen, 4);
			encodeSize += 4;
			if (logger.isDebugEnabled())
				logger.debug("[subjectLen={}] {}/{}", this.subjectLen, encodeSize, buf.remaining());

			NIOAsciiUtil.putString(buf, this.subject, this.subjectLen);
			encodeSize += this.subjectLen;
			if (logger.isDebugEnabled())
				logger.debug("[subject={}] {}/{}", this.subject, encodeSize, buf.remaining());

			NIOAsciiUtil.putInt(buf, this.contentLen, 4);
			encodeSize += 4;
			if (logger.isDebugEnabled())
				logger.debug("[contentLen={}] {}/{}", this.contentLen, encodeSize, buf.remaining());
			
			NIOAsciiUtil.putString(buf, this.content, this.contentLen);
			encodeSize += this.contentLen;
			if (logger.isDebugEnabled())
				logger.debug("[content={}] {}/{}", this.content, encodeSize, buf.remaining());
			
			NIOAsciiUtil.putString(buf, this.dateMo, 14);
			encodeSize += 14;
			if (logger.isDebugEnabled())
				logger.debug("[dateMo={}] {}/{}", this.dateMo, encodeSize, buf.remaining());
			
			// Numeric value in a 5-byte slot, the same width decode reads.
			NIOAsciiUtil.putInt(buf, this.carrier, 5);
			encodeSize += 5;
			if (logger.isDebugEnabled())
				logger.debug("[carrier={}] {}/{}", this.carrier, encodeSize, buf.remaining());

			// The attachment block is tag, 8-byte total length, then the entries; it is left out
			// entirely when nothing was added.
			if (attachFileInfos != null && attachFileInfosLen > 0) {
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_ATTACH_FILE_INFOS_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled())
					logger.debug("[OPTIONAL_ATTACH_FILE_INFOS_TAG={}] {}/{}", 1007, encodeSize, buf.remaining());
				NIOAsciiUtil.putInt(buf, this.attachFileInfosLen, 8);
				encodeSize += 8;
				if (logger.isDebugEnabled())
					logger.debug("[atachFileInfosLen={}] {}/{}", this.attachFileInfosLen, encodeSize, buf.remaining());
				
				encodeSize += this.attachFileInfos.encode(buf);
				if (logger.isDebugEnabled())
					logger.debug("[atachFileInfos] {}/{}", encodeSize, buf.remaining());
			}					
			
			// Presence is decided by the string alone, since the receive time has no length field.
			if (this.dateRecv != null && this.dateRecv.length() > 0) {
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_RECV_TIME_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled())
					logger.debug("[OPTIONAL_INTERNAL_RECV_TIME_TAG={}] {}/{}", 2008, encodeSize, buf.remaining());

				NIOAsciiUtil.putString(buf, StringUtil.nvl(this.dateRecv), 14);
				encodeSize += 14;
				if (logger.isDebugEnabled())
					logger.debug("[dateRecv={}] {}/{}", this.dateRecv, encodeSize, buf.remaining());
			}

            // Requires a non-empty string and a positive cached length, the same test getLength
            // uses, so the computed length matches what is written.
            if (rsId != null && rsId.length() > 0 && rsIdLen > 0) {
                NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_RS_ID_TAG, 4);
                encodeSize += 4;
                
                if (logger.isDebugEnabled())
                    logger.debug("[OPTIONAL_INTERNAL_RS_ID_TAG={}] {}/{}", 2005, encodeSize, buf.remaining());

                NIOAsciiUtil.putInt(buf, rsIdLen, 2);
                encodeSize += 2;
                if (logger.isDebugEnabled())
                    logger.debug("[rsIdLen={}] {}/{}", rsIdLen, encodeSize, buf.remaining());
                
                NIOAsciiUtil.putString(buf, StringUtil.nvl(rsId), rsIdLen);
                encodeSize += rsIdLen;
                if (logger.isDebugEnabled())
                    logger.debug("[rsId={}] {}/{}", rsId, encodeSize, buf.remaining());
            }
             
            // Same presence test as rsId; without it a null code would be sent with a -1 length.
            if (clientCode != null && clientCode.length() > 0 && clientCodeLen > 0) {
                NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_CLIENT_CODE_TAG, 4);
                encodeSize += 4;
                
                if (logger.isDebugEnabled())
                    logger.debug("[OPTIONAL_CLIENT_ID_TAG={}] {}/{}", 2003, encodeSize, buf.remaining());
                
                NIOAsciiUtil.putInt(buf, clientCodeLen, 2);
                encodeSize += 2;
                if (logger.isDebugEnabled())
                    logger.debug("[clientIdLen={}] {}/{}", clientCodeLen, encodeSize, buf.remaining());
                
                NIOAsciiUtil.putString(buf, clientCode, clientCodeLen);
                encodeSize += clientCodeLen;
                if (logger.isDebugEnabled())
                    logger.debug("[clientId={}] {}/{}", clientCode, encodeSize, buf.remaining());                
            }
            
            // Last optional block; decode accepts the blocks in any order, but encode always
            // writes them in this order.
            if (clientGroupCode != null && clientGroupCode.length() > 0 && clientGroupCodeLen > 0) {
            	NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_CLIENT_GROUP_CODE_TAG, 4);
                encodeSize += 4;
                
                if (logger.isDebugEnabled())
                    logger.debug("[OPTIONAL_INTERNAL_CLIENT_GROUP_CODE_TAG={}] {}/{}", 2009, encodeSize, buf.remaining());
                
                NIOAsciiUtil.putInt(buf, clientGroupCodeLen, 2);
                encodeSize += 2;
                if (logger.isDebugEnabled())
                    logger.debug("[clientGroupCodeLen={}] {}/{}", clientGroupCodeLen, encodeSize, buf.remaining());
                
                NIOAsciiUtil.putString(buf, clientGroupCode, clientGroupCodeLen);
                encodeSize += clientGroupCodeLen;
                if (logger.isDebugEnabled())
                    logger.debug("[clientGroupCode={}] {}/{}", clientGroupCode, encodeSize, buf.remaining());                      	
            }
		} catch (Exception e) {
		    throw createPduException(e, buf, encodeSize, "encoding");
		}

		if (logger.isDebugEnabled())
			logger.debug("-- ENCODE END {}/{}", encodeSize, buf.remaining());
		return encodeSize;
	}
	
	/**
	 * Encodes the PDU without the four internal fields: it saves them, clears them, encodes, then
	 * restores them through the setters so their lengths are recomputed.
	 */
	public int encodeInternalField(ByteBuffer buf) throws PduException {
		int encodeSize = 0;
		
		String dateRecv = this.getDateRecv();
		String rsId = this.getRsId();
		String clientId = this.getClientCode();
		String clientGroupCode = this.getClientGroupCode();
		
		// Must run before encode so that both setBodyLength and the optional-field checks see the
		// internal fields as absent.
		clearInternalField();
		encodeSize += encode(buf);		
		setDateRecv(dateRecv);
		setRsId(rsId);
		setClientCode(clientId);
		setClientGroupCode(clientGroupCode);
		
		return encodeSize;
	}

    @Override
    public int encodeInternalField(ByteBuffer buf, int version) throws PduException {
        return encodeInternalField(buf);
    }
	
	/**
	 * Goes through the setters so each length field drops to -1 along with its string.
	 */
	public void clearInternalField() {
		setDateRecv(null);
		setRsId(null);
		setClientCode(null);
		setClientGroupCode(null);
	}
	
	/**
	 * Mirrors encode field by field. Example: fixed body widths are 20+2+4*5+14+5 = 61; with key
	 * 10, recipient 11, originator 11, callback 11, subject 5 and content 20 bytes the body is
	 * 129, plus 18 more if a receive time is set.
	 */
	public int getLength() {
		int length = 0;

		length += getHeaderLength();
		
		// 20-byte bridge id plus the 2-byte client message key length prefix.
		length += 20 + 2;
		length += clientMsgKeyLen;
		length += 4;
		length += moRecipientLen;
		length += 4;
		length += moOriginatorLen;
		length += 4;
		length += moCallbackLen;
		length += 4;
		length += subjectLen;
		length += 4;
		length += contentLen;
		length += 14;
		// 14-byte MO time plus 5-byte carrier, the last mandatory fields.
		length += 5;				

		// Optional blocks use the same presence tests as encode, so they add 4 for the tag plus
		// their own length prefix and data.
		if (attachFileInfos != null && attachFileInfosLen > 0) {
			length += 4;			
			length += 8;
			length += attachFileInfosLen;
		}
		
		if (dateRecv != null && dateRecv.length() > 0) {
			length += 4;
			length += 14;
		}
		
		if (rsId != null && rsId.length() > 0 && rsIdLen > 0) {
            length += 4;
            length += 2;
            length += rsIdLen;
        }
		
		if (clientCode != null && clientCode.length() > 0 && clientCodeLen > 0) {
            length += 4;
            length += 2;
            length += clientCodeLen;
        }
		
		if (clientGroupCode != null && clientGroupCode.length() > 0 && clientGroupCodeLen > 0) {
            length += 4;
            length += 2;
            length += clientGroupCodeLen;
        }
		
		return length;		
	}
	
    /**
     * The version is ignored, as in decode and encode.
     */
    public int getLength(int version) {
        return getLength();
    }
    
    /**
     * Always returns 0 for this PDU type.
     */
    public int getDbQueKey() {
        return 0;
    }
	
}
