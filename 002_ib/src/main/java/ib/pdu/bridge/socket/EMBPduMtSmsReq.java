/*
 * Encodes and decodes one message request PDU to and from a ByteBuffer in one of two body layouts,
 * picked by comparing a version with EMBP_VERSION_100. The older layout uses a 4-byte recipient
 * count and fixed-width optional fields. The newer one uses a 6-byte recipient count,
 * length-prefixed internal strings and content encoded in a given charset. Both layouts are a
 * fixed run of key, content, callback and recipient records, followed by tagged optional fields
 * that are read until the buffer is empty. decode and encode put the parent's header step around
 * the chosen body method and call validate, and getLength mirrors each encoder byte for byte. All
 * of these methods share the inherited fields, and decoding appends to the recipient, user-field
 * and division-key lists rather than replacing them.
 */
package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;
import ib.frame.util.StringUtil;
import ib.pdu.bridge.EMBPConst;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REQ_MT_SMS : 0x000007D0
 */
public final class EMBPduMtSmsReq  extends EMBPduMtReq {
	/**
	 * Shared by every instance. Most debug calls below are wrapped in isDebugEnabled checks, so
	 * their argument arrays are not built when debug logging is off.
	 */
	static final Logger logger = LoggerFactory.getLogger(EMBPduMtSmsReq.class);
	
	
	/**
	 * Calls init so that a new instance carries this PDU type and the default version before any
	 * setter or codec call.
	 */
	public EMBPduMtSmsReq() {
		init();
	}

	/**
	 * super.init runs first so that the parent's defaults cannot overwrite the type and version
	 * set here. The version-less decode, encode and getLength compare this version with
	 * EMBP_VERSION_100 to choose a body layout.
	 */
	@Override
	public void init() {
		super.init();
		setPduType(EMBPConst.PDU_TYPE_MT_SMS_REQ);
		
		//default version
		setPduVersion(101);
	}
	
	/**
	 * Resets through the parent, then restores the type and default version in the same order as
	 * init, so a cleared instance can be reused for encoding at once.
	 */
	@Override
	public void clear() {
		super.clear();
		setPduType(EMBPConst.PDU_TYPE_MT_SMS_REQ);
		
		//default version
		setPduVersion(101);
	}

	/**
	 * Checks only the header. Body rules such as a missing key, content, callback or recipients
	 * are reported by check() as result codes, not by exceptions here.
	 */
	@Override
	public void validate() throws PduException {
		validateHeader();
	}

	/**
	 * Reads the header and then the body from buf's current position, and returns the total bytes
	 * consumed, header included. The body layout follows getPduVersion() as it stands after
	 * decodeHeader, so any version that decodeHeader records from the wire is the one that decides
	 * the layout.
	 */
	@Override
	public int decode(ByteBuffer buf) throws PduException {
		int decodeSize = 0;
		logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());
		
		// decodeHeader runs outside the try below, so its failures reach the caller as it throws
		// them, without an extra wrap.
		decodeSize += decodeHeader(buf);
		
		try {
			// Versions equal to or below EMBP_VERSION_100 take the old body layout, and every
			// higher version takes the newer one.
			if(getPduVersion() <= EMBPConst.EMBP_VERSION_100) {
				decodeSize += decodeBodyV100(buf);
			} else {
				decodeSize += decodeBodyV101(buf);
			}
		} catch (PduException e) {
			// Both body methods already turn their failures into PduException through
			// createPduException, so rethrowing unchanged keeps that context instead of wrapping
			// it twice.
			throw e;
		} catch (Exception e) {
			// Wraps any other exception with the buffer and the count reached so far. That count
			// is the header size alone, because the body call did not return.
			throw createPduException(e, buf, decodeSize, "decoding");
		}
		
		// Runs after the whole body has been read, so a failure here comes after buf has already
		// been advanced past this PDU.
		validate();
		
		logger.debug("-- DECODE END");
		return decodeSize;
	}

	/**
	 * Writes the header and then the body into buf, and returns the byte count written. The same
	 * stored version picks the body layout and is passed to encodeHeader, so the header and the
	 * body agree.
	 */
	@Override
	public int encode(ByteBuffer buf) throws PduException {
		int encodeSize = 0;
		
		// Runs first, so whatever it sets is in place before validate checks the header and before
		// encodeHeader writes it.
		setBodyLength();
		logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());
		
		// Validation comes before any byte is written, so a header that fails it leaves buf
		// unchanged.
		validate();
		
		// The header size starts the running total, so the value returned is the full PDU length
		// and not just the body.
		encodeSize += encodeHeader(buf, getPduVersion());

		try {
			if(getPduVersion() <= EMBPConst.EMBP_VERSION_100) {
				encodeSize += encodeBodyV100(buf);
			} else {
				encodeSize += encodeBodyV101(buf);
			}
		} catch (PduException e) {
			throw e;
		} catch (Exception e) {
			throw createPduException(e, buf, encodeSize, "encoding");
		}
		
		logger.debug("-- ENCODE END");
		return encodeSize;
	}
	
	/**
	 * Same steps as decode(buf), but the caller's version picks the body layout whatever the
	 * stored pduVersion is after the header has been read.
	 */
	@Override
	public int decode(ByteBuffer buf, int version) throws PduException {
		int decodeSize = 0;
		logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());
		
		decodeSize += decodeHeader(buf);
		
		try {
			// Only this branch differs from decode(buf): the argument, not getPduVersion(), is
			// compared with EMBP_VERSION_100.
			if(version <= EMBPConst.EMBP_VERSION_100) {
				decodeSize += decodeBodyV100(buf);
			} else {
				decodeSize += decodeBodyV101(buf);
			}
		} catch (PduException e) {
			throw e;
		} catch (Exception e) {
			throw createPduException(e, buf, decodeSize, "decoding");
		}
		
		validate();
		
		logger.debug("-- DECODE END");
		return decodeSize;
	}

	/**
	 * The caller's version drives setBodyLength, encodeHeader and the body choice alike, so the
	 * length, the header and the body all describe one layout. The stored pduVersion is not
	 * consulted.
	 */
	@Override
	public int encode(ByteBuffer buf, int version) throws PduException {
		int encodeSize = 0;
		
		// The version-aware overload is used so that the body length matches the layout chosen
		// below and not the stored version.
		setBodyLength(version);
		logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());
		
		validate();
		
		encodeSize += encodeHeader(buf, version);

		try {
			if(version <= EMBPConst.EMBP_VERSION_100) {
				encodeSize += encodeBodyV100(buf);
			} else {
				encodeSize += encodeBodyV101(buf);
			}
		} catch (PduException e) {
			throw e;
		} catch (Exception e) {
			throw createPduException(e, buf, encodeSize, "encoding");
		}
		
		logger.debug("-- ENCODE END");
		return encodeSize;
	}
	
	
	/**
	 * Reads the old body layout: a 2-byte key length and the key, a 4-byte content length and the
	 * content, a 4-byte callback length and the callback, a 4-byte recipient count and that many
	 * recipient records, then tagged optional fields. Returns the body bytes consumed. For
	 * example, key length 1, content 10, callback 10 and no recipients or options give
	 * 2+1+4+10+4+10+4 = 35.
	 */
	private int decodeBodyV100(ByteBuffer buf) throws PduException {
		int decodeSize = 0;
		
		try {
			// Each length read sets the width of the string read next, so a corrupt length shifts
			// every field after it.
			clientMsgKeyLen = NIOAsciiUtil.getInt(buf, 2);
			decodeSize += 2;
			if (logger.isDebugEnabled()) 
				logger.debug("[clientMsgKeyLen={}] {}/{}", clientMsgKeyLen, decodeSize, buf.remaining());	
			
			// trim removes padding from both ends of the key. The content below is only
			// right-trimmed, so leading spaces in message text survive.
			clientMsgKey = NIOAsciiUtil.getString(buf, clientMsgKeyLen).trim();
			decodeSize += clientMsgKeyLen;
			if (logger.isDebugEnabled()) 
				logger.debug("[clientMsgKey={}] {}/{}", clientMsgKey, decodeSize, buf.remaining());
			
			contentLen = NIOAsciiUtil.getInt(buf, 4);
			decodeSize += 4;
			if (logger.isDebugEnabled()) 
				logger.debug("[contentLen={}] {}/{}", contentLen, decodeSize, buf.remaining());

			// Content is read once with the helper's default decoding. The old layout never
			// re-reads it with the charset field.
			content = StringUtil.rtrim(NIOAsciiUtil.getString(buf, contentLen));
			decodeSize += contentLen;
			if (logger.isDebugEnabled()) 
				logger.debug("[content={}] {}/{}", content, decodeSize, buf.remaining());
			
			// Like the content length, this is a 4-byte field in both layouts. Only the recipient
			// count widens in the newer one.
			callbackLen = NIOAsciiUtil.getInt(buf, 4);
			decodeSize += 4;
			if (logger.isDebugEnabled()) 
				logger.debug("[callbackLen={}] {}/{}", callbackLen, decodeSize, buf.remaining());
			
			callback = NIOAsciiUtil.getString(buf, callbackLen).trim();
			decodeSize += callbackLen;
			if (logger.isDebugEnabled()) 
				logger.debug("[callback={}] {}/{}", callback, decodeSize, buf.remaining());
			
			// 4 bytes wide in this layout, against 6 in decodeBodyV101.
			receipientInfoCnt = NIOAsciiUtil.getInt(buf, 4);
			decodeSize += 4;
			if (logger.isDebugEnabled()) 
				logger.debug("[receipientNumCnt={}] {}/{}", receipientInfoCnt, decodeSize, buf.remaining());
			
			// Each record decodes itself and reports its own size, which is added to the running
			// total.
			for (int i = 0; i < receipientInfoCnt; i++) {
				EMBPduRecipientInfo recipientInfo = new EMBPduRecipientInfo();
				decodeSize += recipientInfo.decode(buf);
				
				// Appends to receipientInfoList, so recipients from an earlier decode into the
				// same instance stay ahead of these.
				receipientInfoList.add(recipientInfo);
				if (logger.isDebugEnabled()) 
					logger.debug("[receipientInfo[{}]] {}/{}", i, decodeSize, buf.remaining());
			}
			
			// Optional fields carry no count. The loop runs until buf is empty, so buf's limit
			// must end at this PDU, or the bytes of whatever follows would be read as tags.
			while (buf.hasRemaining()) {
				// Each optional field starts with a 4-byte tag whose value alone decides how many
				// bytes follow. For example, a priority tag is followed by 1 byte, so it consumes
				// 5 in total.
				int optionalFieldCode = NIOAsciiUtil.getInt(buf, 4);
				decodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OptionalCode={}] {}/{}", optionalFieldCode, decodeSize, buf.remaining());
				
				switch (optionalFieldCode) {
					case EMBPConst.OPTIONAL_PRIORITY_TAG:
						// A 1-byte field read as an int, matching the 1-byte width that
						// encodeBodyV100 writes for priority.
						priority = NIOAsciiUtil.getInt(buf, 1);
						decodeSize += 1;
						if (logger.isDebugEnabled()) 
							logger.debug("[prority={}] {}/{}", priority, decodeSize, buf.remaining());
					break;
					case EMBPConst.OPTIONAL_CHARSET_TAG :
						// A fixed 10-byte field. In this layout the charset is only stored, and
						// content that has already been decoded is left as it is.
						charset = NIOAsciiUtil.getString(buf, 10).trim();
						decodeSize += 10;
						if (logger.isDebugEnabled()) 
							logger.debug("[charset={}] {}/{}", charset, decodeSize, buf.remaining());
					break;
					case EMBPConst.OPTIONAL_MSG_TYPE_TAG :
						// A 4-byte field, so together with its tag it consumes 8 bytes, matching
						// the 8 that getLengthV100 counts for msgType.
						msgType = NIOAsciiUtil.getInt(buf, 4);
						decodeSize += 4;
						if (logger.isDebugEnabled()) 
							logger.debug("[msgType={}] {}/{}", msgType, decodeSize, buf.remaining());
					break;
					case EMBPConst.OPTIONAL_PAYMENT_CODE_TAG :
						paymentCode = NIOAsciiUtil.getString(buf, 20).trim();
						decodeSize += 20;
						if (logger.isDebugEnabled()) 
							logger.debug("[paymentCode={}] {}/{}", paymentCode, decodeSize, buf.remaining());
					break;
					case EMBPConst.OPTIONAL_USER_FIELD_TAG :
						// User fields are the only old-layout option with their own 2-byte length,
						// and the tag may repeat.
						int userFieldLen = NIOAsciiUtil.getInt(buf, 2);
						decodeSize += 2;
						if (logger.isDebugEnabled()) 
							logger.debug("[userFieldLen={}] {}/{}", userFieldLen, decodeSize, buf.remaining());
						
						String userField = NIOAsciiUtil.getString(buf, userFieldLen).trim();
						// Each occurrence is appended, so several user-field tags build a list in
						// wire order.
						userFieldList.add(userField);
						decodeSize += userFieldLen;
						// Kept equal to the list size. The encoders write user fields only when
						// both this count and the list size are above zero.
						userFieldCount = userFieldList.size();
						if (logger.isDebugEnabled()) 
							logger.debug("[userField={}] {}/{}", userField, decodeSize, buf.remaining());
					break;
					case EMBPConst.OPTIONAL_TTL_TAG :
						// ttl and dateClientReq are fixed 14-byte strings, trimmed like the other
						// client fields.
						ttl = NIOAsciiUtil.getString(buf, 14).trim();
						decodeSize += 14;
						if (logger.isDebugEnabled()) 
							logger.debug("[ttl={}] {}/{}", ttl, decodeSize, buf.remaining());
					break;
					case EMBPConst.OPTIONAL_DATE_CLIENT_REQ :
						dateClientReq = NIOAsciiUtil.getString(buf, 14).trim(); 
						decodeSize += 14;
						if (logger.isDebugEnabled()) 
							logger.debug("[dateClientReq={}] {}/{}", dateClientReq, decodeSize, buf.remaining());
					break;
					case EMBPConst.OPTIONAL_INTERNAL_BRIDGE_KEY_TAG :
						// The internal fields are passed through nvl and are not trimmed, so
						// unlike the fields above they keep any padding read within the fixed
						// width.
						bridgeKey = StringUtil.nvl(NIOAsciiUtil.getString(buf, 10));
						decodeSize += 10;
						if (logger.isDebugEnabled()) 
							logger.debug("[bridgeKey={}] {}/{}", bridgeKey, decodeSize, buf.remaining());
					break;
					case EMBPConst.OPTIONAL_INTERNAL_BRIDGE_RECV_TIME_TAG :
						bridgeRecvTime = StringUtil.nvl(NIOAsciiUtil.getString(buf, 14));
						decodeSize += 14;
						if (logger.isDebugEnabled()) 
							logger.debug("[bridgeRecvTime={}] {}/{}", bridgeRecvTime, decodeSize, buf.remaining());
					break;
					case EMBPConst.OPTIONAL_INTERNAL_BRIDGE_SEND_TIME_TAG :
						bridgeSendTime = StringUtil.nvl(NIOAsciiUtil.getString(buf, 14));
						decodeSize += 14;
						if (logger.isDebugEnabled()) 
							logger.debug("[bridgeSendTime={}] {}/{}", bridgeSendTime, decodeSize, buf.remaining());
					break;
					case EMBPConst.OPTIONAL_INTERNAL_CLIENT_CODE_TAG :
						clientCode = StringUtil.nvl(NIOAsciiUtil.getString(buf, 20));
						decodeSize += 20;
						if (logger.isDebugEnabled()) 
							logger.debug("[clientId={}] {}/{}", clientCode, decodeSize, buf.remaining());
					break;
					case EMBPConst.OPTIONAL_INTERNAL_REPORT_RECV_YN_TAG :
						// A boolean takes exactly 1 byte on the wire, which is why decodeSize
						// grows by 1.
						reportRecvYn = NIOAsciiUtil.getBoolean(buf);
						decodeSize += 1;
						if (logger.isDebugEnabled()) 
							logger.debug("[reportRecvYn={}] {}/{}", reportRecvYn, decodeSize, buf.remaining());
					break;
					case EMBPConst.OPTIONAL_INTERNAL_BRIDGE_ID_TAG :
						// Read at a fixed 30 bytes here. In the newer layout the same tag carries
						// a 2-byte length instead.
						bridgeId = StringUtil.nvl(NIOAsciiUtil.getString(buf, 30));
						// bridgeIdLen is derived from the default-charset byte length of the value
						// read, so a later encode in the newer layout has a length prefix to
						// write.
						bridgeIdLen = bridgeId.getBytes().length;
						decodeSize += 30;
						if (logger.isDebugEnabled()) 
							logger.debug("[bridgeId={}] {}/{}", bridgeId, decodeSize, buf.remaining());
					break;
					case EMBPConst.OPTIONAL_INTERNAL_DIVISIONKEY_TAG :
						// A division key decodes itself and reports its own size. The tag may
						// repeat, and each key is appended with divisionKeyCnt following the list
						// size.
						EMBPduDivisionKey divisionKey = new EMBPduDivisionKey();
						decodeSize += divisionKey.decode(buf); 
						if (logger.isDebugEnabled()) 
							logger.debug("[divisionKey] {}/{}", decodeSize, buf.remaining());
						
						divisionKeys.add(divisionKey);
						divisionKeyCnt = divisionKeys.size();
					
						break;
					default :
						// An unknown tag stops decoding, because with no length on the wire its
						// value cannot be skipped. This plain Exception becomes a PduException in
						// the catch below.
						throw new Exception("Not supporting Optional Field. "+String.valueOf(optionalFieldCode));
				}
			}
			// The returned count covers the body only. The callers add it to the header size.
			return decodeSize;
		} catch (Exception e) {
			// The count passed here covers only the body bytes read before the failure, not the
			// header.
			throw createPduException(e, buf, decodeSize, "decoding");
		}
	}

	/**
	 * Writes the old layout in the fixed order that decodeBodyV100 reads. Optional fields follow
	 * only when set, each as a 4-byte tag plus its value. Returns the body bytes written, which
	 * getLengthV100 must predict.
	 */
	private int encodeBodyV100(ByteBuffer buf) throws PduException {
		int encodeSize = 0;
		
		try {
			// Length fields are written from the stored length values, not measured from the
			// strings, so they must match the strings before encoding. putString is given the same
			// width.
			NIOAsciiUtil.putInt(buf, clientMsgKeyLen, 2);
			encodeSize += 2;
			if (logger.isDebugEnabled()) 
				logger.debug("[clientMsgKeyLen={}] {}/{}", clientMsgKeyLen, encodeSize, buf.remaining());	
			
			// The key is written into exactly clientMsgKeyLen bytes, which is the width
			// decodeBodyV100 reads back after the length field.
			NIOAsciiUtil.putString(buf, clientMsgKey, clientMsgKeyLen);
			encodeSize += clientMsgKeyLen;
			if (logger.isDebugEnabled()) 
				logger.debug("[clientMsgKey={}] {}/{}", clientMsgKey, encodeSize, buf.remaining());
			
			NIOAsciiUtil.putInt(buf, contentLen, 4);
			encodeSize += 4;
			if (logger.isDebugEnabled()) 
				logger.debug("[contentLen={}] {}/{}", contentLen, encodeSize, buf.remaining());
			
			// Content is written without a charset in this layout, unlike encodeBodyV101.
			NIOAsciiUtil.putString(buf, content, contentLen);
			encodeSize += contentLen;
			if (logger.isDebugEnabled()) 
				logger.debug("[content={}] {}/{}", content, encodeSize, buf.remaining());
			
			NIOAsciiUtil.putInt(buf, callbackLen, 4);
			encodeSize += 4;
			if (logger.isDebugEnabled()) 
				logger.debug("[receipientNumCnt={}] {}/{}", receipientInfoCnt, encodeSize, buf.remaining());
			
			NIOAsciiUtil.putString(buf, callback, callbackLen);
			encodeSize += callbackLen;
			if (logger.isDebugEnabled()) 
				logger.debug("[callback={}] {}/{}", callback, encodeSize, buf.remaining());
			
			// A 4-byte count, matching the width that decodeBodyV100 reads.
			NIOAsciiUtil.putInt(buf, receipientInfoCnt, 4);
			encodeSize += 4;
			if (logger.isDebugEnabled()) 
				logger.debug("[receipientNumCnt={}] {}/{}", receipientInfoCnt, encodeSize, buf.remaining());
			
			// The loop is driven by receipientInfoCnt, not by the list size. A count larger than
			// the list makes get(i) throw, and the catch below wraps that failure.
			for (int i = 0; i < receipientInfoCnt; i++) {
				EMBPduRecipientInfo recipientInfo = receipientInfoList.get(i);
				
				// Each recipient record writes itself and returns the bytes it wrote, which are
				// added to the total.
				encodeSize += recipientInfo.encode(buf);
				if (logger.isDebugEnabled()) 
					logger.debug("[receipientInfo[{}]] {}/{}", i, encodeSize, buf.remaining());
			}
			
			//option fields
			//optional field : ttl
			if (ttl != null && ttl.length() > 0) {
				// A string option is emitted only when it is non-null and non-empty. Because the
				// decoder dispatches on tags, the order of the options here need not match any
				// order on decode.
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_TTL_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_CHARSET_TAG={}] {}/{}", 1000, encodeSize, buf.remaining());

				NIOAsciiUtil.putString(buf, ttl, 14);
				encodeSize += 14;
				if (logger.isDebugEnabled()) 
					logger.debug("[ttl={}] {}/{}", ttl, encodeSize, buf.remaining());
			}
			
			//optional field : dateClientReq
			if (dateClientReq != null && dateClientReq.length() > 0) {
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_DATE_CLIENT_REQ, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_CHARSET_TAG={}] {}/{}", 1000, encodeSize, buf.remaining());

				NIOAsciiUtil.putString(buf, dateClientReq, 14);
				encodeSize += 14;
				if (logger.isDebugEnabled()) 
					logger.debug("[dateClientReq={}] {}/{}", dateClientReq, encodeSize, buf.remaining());
			}
			
			//optional field : priority
			if (priority != -1) {
				// Numeric options use -1 to mean unset. Any other priority is written as a 1-byte
				// value after its tag, 5 bytes in all.
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_PRIORITY_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_CHARSET_TAG={}] {}/{}", 1000, encodeSize, buf.remaining());
				
				NIOAsciiUtil.putInt(buf, priority, 1);
				encodeSize += 1;
				if (logger.isDebugEnabled()) 
					logger.debug("[prority={}] {}/{}", priority, encodeSize, buf.remaining());
			}
			
			//optional_field : charset
			if (charset != null && charset.length() > 0) {
				// Charset uses a fixed 10-byte width after its tag, 14 bytes in all, as
				// getLengthV100 counts it.
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_CHARSET_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_CHARSET_TAG={}] {}/{}", 1001, encodeSize, buf.remaining());
				
				NIOAsciiUtil.putString(buf, charset, 10);
				encodeSize += 10;
				if (logger.isDebugEnabled()) 
					logger.debug("[charset={}] {}/{}", charset, encodeSize, buf.remaining());
			}
			
			//optional_field : msgType
			if (msgType != -1) {
				// msgType uses the same -1 convention as priority but is written 4 bytes wide.
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_MSG_TYPE_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_MSG_TYPE_TAG={}] {}/{}", 1002, encodeSize, buf.remaining());
				
				NIOAsciiUtil.putInt(buf, msgType, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled())
					logger.debug("[msgType={}] {}/{}", msgType, encodeSize, buf.remaining());
			}
			
			//optional_field : paymentCode
			if (paymentCode != null && paymentCode.length() > 0) {
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_PAYMENT_CODE_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_PAYMENT_CODE_TAG={}] {}/{}", 1003, encodeSize, buf.remaining());
				
				NIOAsciiUtil.putString(buf, paymentCode, 20);
				encodeSize += 20;
				if (logger.isDebugEnabled()) 
					logger.debug("[paymentCode={}] {}/{}", paymentCode, encodeSize, buf.remaining());
			}
			
			// optional_field : userField 
			if (userFieldList.size() > 0 && userFieldCount > 0 ) {
				// Each user field gets its own tag and 2-byte length, so n fields add n tags.
				// decodeBodyV100 rebuilds the list one tag at a time.
				int userFieldCnt = userFieldList.size();
				
				for (int i = 0; i < userFieldCnt; i++) {
					NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_USER_FIELD_TAG, 4);
					encodeSize += 4;
					if (logger.isDebugEnabled()) 
						logger.debug("[OPTIONAL_USER_FIELD_TAG={}] {}/{}", 1004, encodeSize, buf.remaining());
					
					String userField = userFieldList.get(i);
					// The length is the string's byte count in the platform default charset.
					// getLengthV100 and getLengthV101 measure it the same way, so the two stay
					// equal.
					int userFieldLen = userField.getBytes().length;
					
					NIOAsciiUtil.putInt(buf, userFieldLen, 2);
					encodeSize += 2;
					if (logger.isDebugEnabled()) 
						logger.debug("[userFieldLen={}] {}/{}", userFieldLen, encodeSize, buf.remaining());
					
					NIOAsciiUtil.putString(buf, userField, userFieldLen);
					encodeSize += userFieldLen;
					if (logger.isDebugEnabled()) 
						logger.debug("[userField[{}]={}] {}/{}", i, userField, encodeSize, buf.remaining());
				}
			}
			
			//optional_field : bridgeId
			if (bridgeId != null && bridgeId.length() > 0) {
				// Fixed 30-byte width here, so the tag and value are 34 bytes. bridgeIdLen is not
				// written in this layout.
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_BRIDGE_ID_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_BRIDGE_KEY_TAG={}] {}/{}", 2006, encodeSize, buf.remaining());
				
				NIOAsciiUtil.putString(buf, bridgeId, 30);
				encodeSize += 30;
				if (logger.isDebugEnabled()) 
					logger.debug("[bridgeId={}] {}/{}", bridgeId, encodeSize, buf.remaining());
			}
			
			//optional_field : bridgekey
			if (bridgeKey != null && bridgeKey.length() > 0) {
				// A fixed 10-byte bridge key, unlike the length-prefixed form in encodeBodyV101.
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_BRIDGE_KEY_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_BRIDGE_KEY_TAG={}] {}/{}", 2000, encodeSize, buf.remaining());
				
				NIOAsciiUtil.putString(buf, bridgeKey, 10);
				encodeSize += 10;
				if (logger.isDebugEnabled()) 
					logger.debug("[bridgeKey={}] {}/{}", bridgeKey, encodeSize, buf.remaining());
			}
			
			//optional_field : bridgeRecvTime
			if (bridgeRecvTime != null && bridgeRecvTime.length() > 0) {
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_BRIDGE_RECV_TIME_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_BRIDGE_RECV_TIME_TAG={}] {}/{}", 2000, encodeSize, buf.remaining());
				
				NIOAsciiUtil.putString(buf, bridgeRecvTime, 14);
				encodeSize += 14;
				if (logger.isDebugEnabled()) 
					logger.debug("[bridgeRecvTime={}] {}/{}", bridgeRecvTime, encodeSize, buf.remaining());
			}
			
			//optional_field : bridgeSendTime
			if (bridgeSendTime != null && bridgeSendTime.length() > 0) {
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_BRIDGE_SEND_TIME_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_BRIDGE_SEND_TIME_TAG={}] {}/{}", 2002, encodeSize, buf.remaining());
				
				NIOAsciiUtil.putString(buf, bridgeSendTime, 14);
				encodeSize += 14;
				if (logger.isDebugEnabled()) 
					logger.debug("[bridgeSendTime={}] {}/{}", bridgeSendTime, encodeSize, buf.remaining());
			}
			
			//optional_field : clientCode
			if (clientCode != null && clientCode.length() > 0) {
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_CLIENT_CODE_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_CLIENT_ID_TAG={}] {}/{}", 2003, encodeSize, buf.remaining());
				
				NIOAsciiUtil.putString(buf, clientCode, 20);
				encodeSize += 20;
				if (logger.isDebugEnabled()) 
					logger.debug("[clientId={}] {}/{}", clientCode, encodeSize, buf.remaining());
			}
			
			//optional_field : reportRecvYn
			if (!reportRecvYn) {
				// reportRecvYn is written only when false, so this tag always carries false. A
				// decoder that sees no tag keeps whatever value its field already had.
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_REPORT_RECV_YN_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_REPORT_RECV_YN_TAG={}] {}/{}", 2004, encodeSize, buf.remaining());
				
				NIOAsciiUtil.putBoolean(buf, reportRecvYn);
				encodeSize += 1;
				if (logger.isDebugEnabled()) 
					logger.debug("[reportRecvYn={}] {}/{}", reportRecvYn, encodeSize, buf.remaining());
			}		
			//optional_field : divisionkey
			if (divisionKeys.size() > 0 && divisionKeyCnt > 0) {
				// Each division key is written as a tag plus the key's own encoding, repeated once
				// per key in list order.
				int userFieldCnt = divisionKeys.size();
				
				for (int i = 0; i < userFieldCnt; i++) {
					NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_DIVISIONKEY_TAG, 4);
					encodeSize += 4;
					if (logger.isDebugEnabled()) 
						logger.debug("[OPTIONAL_DIVISIONKEY_TAG={}] {}/{}", 2007, encodeSize, buf.remaining());
					
					EMBPduDivisionKey divisoinKey = divisionKeys.get(i);
					encodeSize += divisoinKey.encode(buf);
					if (logger.isDebugEnabled()) 
						logger.debug("[divisionKey[{}] {}/{}", i, encodeSize, buf.remaining());
				}
			}
			
			//optional_field : reservation
			if (reservedYn) {
				// Written only when true, so the value byte that follows the tag is always true.
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_RESERVED_YN_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_RESERVED_YN_TAG={}] {}/{}", 1016, encodeSize, buf.remaining());
				
				NIOAsciiUtil.putBoolean(buf, reservedYn);
				encodeSize += 1;
				if (logger.isDebugEnabled()) 
					logger.debug("[reservedYn={}] {}/{}", reservedYn, encodeSize, buf.remaining());
			}		

			//optional_field : billingInfo
			if (billingInfo != null && billingInfo.length() > 0 && billingInfoLen > 0) {
				// Needs a non-empty string and a positive billingInfoLen. It then writes a 4-byte
				// tag, a 4-byte length and that many bytes, 8 plus the length in all.
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_BILLING_INFO, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_BILLING_INFO={}] {}/{}", 1018, encodeSize, buf.remaining());
				
				NIOAsciiUtil.putInt(buf, billingInfoLen, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[billingInfoLen={}] {}/{}", billingInfoLen, encodeSize, buf.remaining());
				
				NIOAsciiUtil.putString(buf, billingInfo, billingInfoLen);
				encodeSize += billingInfoLen;
				if (logger.isDebugEnabled()) 
					logger.debug("[billingInfo={}] {}/{}", billingInfo, encodeSize, buf.remaining());
			}		
			
			//optional_field : spamCheckYn
			if (spamCheckYn) {
				// Written only when true, like reservedYn, so the value byte is always true.
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_SPAM_CHECK_YN_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_RESERVED_YN_TAG={}] {}/{}", 1016, encodeSize, buf.remaining());
				
				NIOAsciiUtil.putBoolean(buf, spamCheckYn);
				encodeSize += 1;
				if (logger.isDebugEnabled()) 
					logger.debug("[spamCheckYn={}] {}/{}", spamCheckYn, encodeSize, buf.remaining());
			}	
			
			//optional_field : dateMtReport
			if (dateMtReport != null && dateMtReport.length() > 0) {
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_DATE_MT_REPORT_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_INTERNAL_DATE_MT_REPORT_TAG={}] {}/{}", 2015, encodeSize, buf.remaining());
				
				// A fixed 14-byte date. The nvl wrapper acts on a value already checked to be
				// non-null and non-empty.
				NIOAsciiUtil.putString(buf, StringUtil.nvl(dateMtReport), 14);
				encodeSize += 14;
				if (logger.isDebugEnabled()) 
					logger.debug("[dateMtReport={}] {}/{}", dateMtReport, encodeSize, buf.remaining());
				
			}	
			
			//optional_field : mtReportcode
			if (mtReportcode != null && mtReportcode.length() > 0) {
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_MT_REPORT_CODE_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_INTERNAL_MT_REPORT_CODE_TAG={}] {}/{}", 2016, encodeSize, buf.remaining());
				
				// A fixed 4-byte code. getLengthV101 counts 8 for it, the tag plus this width.
				NIOAsciiUtil.putString(buf, mtReportcode, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[mtReportcode={}] {}/{}", mtReportcode, encodeSize, buf.remaining());
			}	
			
			// The count covers the body only. encode adds it to the header size.
			return encodeSize;
		} catch (Exception e) {
			throw createPduException(e, buf, encodeSize, "encoding");
		}
	}
	
	/**
	 * Reads the newer layout. The leading fields are the same as in the old layout except that the
	 * recipient count is 6 bytes, and it accepts a larger set of tags, most internal strings
	 * carrying their own 2-byte length. Content is decoded twice: at once with default decoding,
	 * and again from a saved copy if a charset tag appears later. Recipients are adjusted for the
	 * charset only after every tag has been read.
	 */
	private int decodeBodyV101(ByteBuffer buf) throws PduException {
		int decodeSize = 0;
		
		try {
			clientMsgKeyLen = NIOAsciiUtil.getInt(buf, 2);
			decodeSize += 2;
			if (logger.isDebugEnabled()) 
				logger.debug("[clientMsgKeyLen={}] {}/{}", clientMsgKeyLen, decodeSize, buf.remaining());	
			
			clientMsgKey = NIOAsciiUtil.getString(buf, clientMsgKeyLen).trim();
			decodeSize += clientMsgKeyLen;
			if (logger.isDebugEnabled()) 
				logger.debug("[clientMsgKey={}] {}/{}", clientMsgKey, decodeSize, buf.remaining());
			
			contentLen = NIOAsciiUtil.getInt(buf, 4);
			decodeSize += 4;
			
			if (logger.isDebugEnabled()) 
				logger.debug("[contentLen={}] {}/{}", contentLen, decodeSize, buf.remaining());
			
			// Records where the content starts so that buf can be rewound after the bytes are
			// copied.
			int contentPosition = buf.position();
			
			// keep the raw content bytes so they can be re-decoded once the charset field is read
			ByteBuffer contentBuf = ByteBuffer.allocate(contentLen);
			// Copies contentLen bytes one at a time and advances buf past them. A negative
			// contentLen has already made allocate throw, and the catch below wraps that failure.
			for (int i = 0; i < contentLen; i++) {
				contentBuf.put(buf.get());
			}
			   
			// Rewinds so that getString reads the same bytes again. decodeSize counts the content
			// only once, below.
			buf.position(contentPosition);
			
			// This default-decoded value stands unless a charset tag is found, in which case it is
			// replaced.
			content = StringUtil.rtrim(NIOAsciiUtil.getString(buf, contentLen));
			decodeSize += contentLen;
			if (logger.isDebugEnabled()) 
				logger.debug("[content={}] {}/{}", content, decodeSize, buf.remaining());
			
			callbackLen = NIOAsciiUtil.getInt(buf, 4);
			decodeSize += 4;
			if (logger.isDebugEnabled()) 
				logger.debug("[callbackLen={}] {}/{}", callbackLen, decodeSize, buf.remaining());
			
			callback = NIOAsciiUtil.getString(buf, callbackLen).trim();
			decodeSize += callbackLen;
			if (logger.isDebugEnabled()) 
				logger.debug("[callback={}] {}/{}", callback, decodeSize, buf.remaining());
			
			// 6 bytes wide in this layout, which is why getLengthV101 adds 6 where getLengthV100
			// adds 4.
			receipientInfoCnt = NIOAsciiUtil.getInt(buf, 6);
			decodeSize += 6;
			if (logger.isDebugEnabled()) 
				logger.debug("[receipientNumCnt={}] {}/{}", receipientInfoCnt, decodeSize, buf.remaining());
			
			for (int i = 0; i < receipientInfoCnt; i++) {
				EMBPduRecipientInfo recipientInfo = new EMBPduRecipientInfo();
				decodeSize += recipientInfo.decode(buf);
				
				receipientInfoList.add(recipientInfo);
				if (logger.isDebugEnabled()) 
					logger.debug("[receipientInfo[{}]] {}/{}", i, decodeSize, buf.remaining());
			}
			
			while (buf.hasRemaining()) {
				int optionalFieldCode = NIOAsciiUtil.getInt(buf, 4);
				decodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OptionalCode={}] {}/{}", optionalFieldCode, decodeSize, buf.remaining());
				
				switch (optionalFieldCode) {
					case EMBPConst.OPTIONAL_PRIORITY_TAG:
						priority = NIOAsciiUtil.getInt(buf, 1);
						decodeSize += 1;
						if (logger.isDebugEnabled()) 
							logger.debug("[prority={}] {}/{}", priority, decodeSize, buf.remaining());
					break;
					case EMBPConst.OPTIONAL_CHARSET_TAG :
						// A fixed 10-byte charset name, trimmed before it is used to decode the
						// content again.
						charset = NIOAsciiUtil.getString(buf, 10).trim();
						
						// flip sets the copy's limit to the bytes written and its position to
						// zero, so the whole content is decoded again with the named charset.
						contentBuf.flip();
						// Replaces the default-decoded content from the first pass. decodeSize is
						// not increased for it, since these bytes were counted once already.
						content = StringUtil.rtrim(NIOAsciiUtil.getString(contentBuf, contentLen, charset));
						
						decodeSize += 10;
						if (logger.isDebugEnabled()) 
							logger.debug("[charset={}] {}/{}", charset, decodeSize, buf.remaining());
					break;
					case EMBPConst.OPTIONAL_MSG_TYPE_TAG :
						msgType = NIOAsciiUtil.getInt(buf, 4);
						decodeSize += 4;
						if (logger.isDebugEnabled()) 
							logger.debug("[msgType={}] {}/{}", msgType, decodeSize, buf.remaining());
					break;
					case EMBPConst.OPTIONAL_PAYMENT_CODE_TAG :
						paymentCode = NIOAsciiUtil.getString(buf, 20).trim();
						decodeSize += 20;
						if (logger.isDebugEnabled()) 
							logger.debug("[paymentCode={}] {}/{}", paymentCode, decodeSize, buf.remaining());
					break;
					case EMBPConst.OPTIONAL_USER_FIELD_TAG :
						int userFieldLen = NIOAsciiUtil.getInt(buf, 2);
						decodeSize += 2;
						if (logger.isDebugEnabled()) 
							logger.debug("[userFieldLen={}] {}/{}", userFieldLen, decodeSize, buf.remaining());
						
						String userField = NIOAsciiUtil.getString(buf, userFieldLen).trim();
						userFieldList.add(userField);
						decodeSize += userFieldLen;
						userFieldCount = userFieldList.size();
						if (logger.isDebugEnabled()) 
							logger.debug("[userField={}] {}/{}", userField, decodeSize, buf.remaining());
					break;
					case EMBPConst.OPTIONAL_TTL_TAG :
						ttl = NIOAsciiUtil.getString(buf, 14).trim();
						decodeSize += 14;
						if (logger.isDebugEnabled()) 
							logger.debug("[ttl={}] {}/{}", ttl, decodeSize, buf.remaining());
					break;
					case EMBPConst.OPTIONAL_DATE_CLIENT_REQ :
						dateClientReq = NIOAsciiUtil.getString(buf, 14).trim(); 
						decodeSize += 14;
						if (logger.isDebugEnabled()) 
							logger.debug("[dateClientReq={}] {}/{}", dateClientReq, decodeSize, buf.remaining());
					break;
					case EMBPConst.OPTIONAL_RESERVED_YN_TAG :
						reservedYn = NIOAsciiUtil.getBoolean(buf);
						decodeSize += 1;
						if (logger.isDebugEnabled()) 
							logger.debug("[reservedYn={}] {}/{}", reservedYn, decodeSize, buf.remaining());
					break;
					case EMBPConst.OPTIONAL_BILLING_INFO: 
						// Billing info has a 4-byte length, wider than the 2-byte lengths of the
						// internal strings below.
						billingInfoLen = NIOAsciiUtil.getInt(buf, 4);
						decodeSize += 4;
						
						if (logger.isDebugEnabled()) 
							logger.debug("[billingInfoLen={}] {}/{}", billingInfoLen, decodeSize, buf.remaining());

						billingInfo = StringUtil.nvl(NIOAsciiUtil.getString(buf, billingInfoLen));
						decodeSize += billingInfoLen;
						
						if (logger.isDebugEnabled()) 
							logger.debug("[billingInfo={}] {}/{}", billingInfo, decodeSize, buf.remaining());

					break;
					
					
					case EMBPConst.OPTIONAL_CLIENT_SUB_ID: 
						// A 2-byte length followed by that many bytes. The length is stored so
						// that encodeBodyV101 can write the same prefix again.
						clientSubIdLen = NIOAsciiUtil.getInt(buf, 2);
						decodeSize += 2;
						
						if (logger.isDebugEnabled()) 
							logger.debug("[clientSubIdLen={}] {}/{}", clientSubIdLen, decodeSize, buf.remaining());

						clientSubId = StringUtil.nvl(NIOAsciiUtil.getString(buf, clientSubIdLen));
						decodeSize += clientSubIdLen;
						
						if (logger.isDebugEnabled()) 
							logger.debug("[clientSubId={}] {}/{}", clientSubId, decodeSize, buf.remaining());

					break;
					
					
					case EMBPConst.OPTIONAL_INTERNAL_BRIDGE_KEY_TAG :
						// Unlike the fixed 10 bytes of the old layout, the bridge key here has a
						// length prefix, kept in bridgeKeyLen for re-encoding.
						bridgeKeyLen = NIOAsciiUtil.getInt(buf, 2);
						decodeSize += 2;
						
						if (logger.isDebugEnabled()) 
							logger.debug("[bridgeKeyLen={}] {}/{}", bridgeKeyLen, decodeSize, buf.remaining());

						bridgeKey = StringUtil.nvl(NIOAsciiUtil.getString(buf, bridgeKeyLen));
						decodeSize += bridgeKeyLen;
						
						if (logger.isDebugEnabled()) 
							logger.debug("[bridgeKey={}] {}/{}", bridgeKey, decodeSize, buf.remaining());

					break;
					case EMBPConst.OPTIONAL_INTERNAL_BRIDGE_RECV_TIME_TAG :
						bridgeRecvTime = StringUtil.nvl(NIOAsciiUtil.getString(buf, 14));
						decodeSize += 14;
						if (logger.isDebugEnabled()) 
							logger.debug("[bridgeRecvTime={}] {}/{}", bridgeRecvTime, decodeSize, buf.remaining());
					break;
					case EMBPConst.OPTIONAL_INTERNAL_BRIDGE_SEND_TIME_TAG :
						bridgeSendTime = StringUtil.nvl(NIOAsciiUtil.getString(buf, 14));
						decodeSize += 14;
						if (logger.isDebugEnabled()) 
							logger.debug("[bridgeSendTime={}] {}/{}", bridgeSendTime, decodeSize, buf.remaining());
					break;
					case EMBPConst.OPTIONAL_INTERNAL_CLIENT_CODE_TAG :
						// Length-prefixed like the bridge key, with clientCodeLen kept for
						// re-encoding. The old layout reads a fixed 20 bytes instead.
						clientCodeLen = NIOAsciiUtil.getInt(buf, 2);
						decodeSize += 2;
						if (logger.isDebugEnabled()) 
							logger.debug("[clientCodeLen={}] {}/{}", clientCodeLen, decodeSize, buf.remaining());
						
						
						clientCode = StringUtil.nvl(NIOAsciiUtil.getString(buf, clientCodeLen));
						decodeSize += clientCodeLen;
						if (logger.isDebugEnabled()) 
							logger.debug("[clientCode={}] {}/{}", clientCode, decodeSize, buf.remaining());
					break;
					
					
					case EMBPConst.OPTIONAL_INTERNAL_REPORT_RECV_YN_TAG :
						reportRecvYn = NIOAsciiUtil.getBoolean(buf);
						decodeSize += 1;
						if (logger.isDebugEnabled()) 
							logger.debug("[reportRecvYn={}] {}/{}", reportRecvYn, decodeSize, buf.remaining());
					break;
					case EMBPConst.OPTIONAL_INTERNAL_BRIDGE_ID_TAG :
						// Length-prefixed here, whereas decodeBodyV100 reads a fixed 30 bytes and
						// derives bridgeIdLen from the value.
						bridgeIdLen = NIOAsciiUtil.getInt(buf, 2);
						decodeSize += 2;
						
						if (logger.isDebugEnabled()) 
							logger.debug("[bridgeIdLen={}] {}/{}", bridgeIdLen, decodeSize, buf.remaining());
						
						bridgeId = StringUtil.nvl(NIOAsciiUtil.getString(buf, bridgeIdLen));
						decodeSize += bridgeIdLen;
						
						if (logger.isDebugEnabled()) 
							logger.debug("[bridgeId={}] {}/{}", bridgeId, decodeSize, buf.remaining());
						
					break;
					case EMBPConst.OPTIONAL_INTERNAL_USE_TRAN_INFO_TAG :
						useTranInfoYn = NIOAsciiUtil.getBoolean(buf);
						decodeSize += 1;
						if (logger.isDebugEnabled()) 
							logger.debug("[useTranInfoYn={}] {}/{}", useTranInfoYn, decodeSize, buf.remaining());
					break;
					
					case EMBPConst.OPTIONAL_INTERNAL_CLIENT_GROUP_CODE_TAG : 
						clientGroupCodeLen = NIOAsciiUtil.getInt(buf, 2);
						decodeSize += 2;
						if (logger.isDebugEnabled()) 
							logger.debug("[clientGroupCodeLen={}] {}/{}", clientGroupCodeLen, decodeSize, buf.remaining());
						
						
						clientGroupCode = StringUtil.nvl(NIOAsciiUtil.getString(buf, clientGroupCodeLen));
						decodeSize += clientGroupCodeLen;
						if (logger.isDebugEnabled()) 
							logger.debug("[clientGroupCode={}] {}/{}", clientGroupCode, decodeSize, buf.remaining());
					break;
					
					//OPTIONAL_INTERNAL_CREDIT_KEY_TAG
					case EMBPConst.OPTIONAL_INTERNAL_CREDIT_KEY_TAG : 
						creditKeyLen = NIOAsciiUtil.getInt(buf, 2);
						decodeSize += 2;
						if (logger.isDebugEnabled()) 
							logger.debug("[creditKeyLen={}] {}/{}", creditKeyLen, decodeSize, buf.remaining());
						
						
						creditKey = StringUtil.nvl(NIOAsciiUtil.getString(buf, creditKeyLen));
						decodeSize += creditKeyLen;
						
						if (logger.isDebugEnabled()) 
							logger.debug("[creditKey={}] {}/{}", creditKey, decodeSize, buf.remaining());

					break;
					//OPTIONAL_INTERNAL_CLIENT_TYPE_TAG
					case EMBPConst.OPTIONAL_INTERNAL_CLIENT_TYPE_TAG : 
						clientTypeLen = NIOAsciiUtil.getInt(buf, 2);
						decodeSize += 2;
						if (logger.isDebugEnabled()) 
							logger.debug("[clientTypeLen={}] {}/{}", clientTypeLen, decodeSize, buf.remaining());
						
						
						clientType = StringUtil.nvl(NIOAsciiUtil.getString(buf, clientTypeLen));
						decodeSize += clientTypeLen;
						
						if (logger.isDebugEnabled()) 
							logger.debug("[clientType={}] {}/{}", clientType, decodeSize, buf.remaining());

					break;
					
					case EMBPConst.OPTIONAL_INTERNAL_DBQUE_KEY_TAG :
						// A 2-byte numeric field. encodeBodyV101 sends it back only when it is
						// above zero.
						dbQueKey = NIOAsciiUtil.getInt(buf, 2);
						decodeSize += 2;
						if (logger.isDebugEnabled()) 
							logger.debug("[dbQueKey={}] {}/{}", dbQueKey, decodeSize, buf.remaining());
					break;
					case EMBPConst.OPTIONAL_INTERNAL_SPAM_CHECK_YN_TAG :
						spamCheckYn = NIOAsciiUtil.getBoolean(buf);
						decodeSize += 1;
						if (logger.isDebugEnabled()) 
							logger.debug("[spamCheckYn={}] {}/{}", spamCheckYn, decodeSize, buf.remaining());
					break;
					case EMBPConst.OPTIONAL_INTERNAL_DATE_MT_REPORT_TAG :
						dateMtReport = NIOAsciiUtil.getString(buf, 14).trim(); 
						decodeSize += 14;
						if (logger.isDebugEnabled()) 
							logger.debug("[dateMtReport={}] {}/{}", dateMtReport, decodeSize, buf.remaining());
					break;
					case EMBPConst.OPTIONAL_INTERNAL_MT_REPORT_CODE_TAG :
						mtReportcode = NIOAsciiUtil.getString(buf, 4).trim(); 
						decodeSize += 4;
						
						if (logger.isDebugEnabled()) 
							logger.debug("[mtReportcode={}] {}/{}", mtReportcode, decodeSize, buf.remaining());
						
					break;
					case EMBPConst.OPTIONAL_INTERNAL_BILL_STATUS_TAG :
						billStatus = NIOAsciiUtil.getString(buf, 1).trim(); 
						decodeSize += 1;
						
						if (logger.isDebugEnabled()) 
							logger.debug("[billStatus={}] {}/{}", billStatus, decodeSize, buf.remaining());
					break;
					case EMBPConst.OPTIONAL_INTERNAL_TRANDBQUE_KEY_TAG :
						// Same 2-byte width and the same above-zero rule on encode as dbQueKey.
						tranDbQuekey = NIOAsciiUtil.getInt(buf, 2); 
						decodeSize += 2;
						
						if (logger.isDebugEnabled()) 
							logger.debug("[tranDbQueKey={}] {}/{}", tranDbQuekey, decodeSize, buf.remaining());
						
					break;
					case EMBPConst.OPTIONAL_INTERNAL_DIVISIONKEY_TAG :
						EMBPduDivisionKey divisionKey = new EMBPduDivisionKey();
						decodeSize += divisionKey.decode(buf); 
						if (logger.isDebugEnabled()) 
							logger.debug("[divisionKey] {}/{}", decodeSize, buf.remaining());
						
						divisionKeys.add(divisionKey);
						divisionKeyCnt = divisionKeys.size();
						
						break;
						
					case EMBPConst.OPTIONAL_INTERNAL_IS_BRAOADCAST :
						 // Stored through the setter rather than a field. encodeBodyV101 writes it
						 // back on every encode.
						 setBroadcast(NIOAsciiUtil.getBoolean(buf));
						decodeSize += 1;
						if (logger.isDebugEnabled()) 
							logger.debug("[ttl={}] {}/{}", isBroadcast(), decodeSize, buf.remaining());
					break;
					case EMBPConst.OPTIONAL_INTERNAL_DIST_CLIENT_ID:
						// distClientId and distCode are fixed 20-byte strings with no length
						// prefix, trimmed on read.
						distClientId = NIOAsciiUtil.getString(buf, 20).trim(); 
						decodeSize += 20;
						
						if (logger.isDebugEnabled()) 
							logger.debug("[distClientId={}] {}/{}", distClientId, decodeSize, buf.remaining());
						
					break;
					case EMBPConst.OPTIONAL_INTERNAL_DIST_CODE:
						distCode = NIOAsciiUtil.getString(buf, 20).trim(); 
						decodeSize += 20;
						
						if (logger.isDebugEnabled()) 
							logger.debug("[distCode={}] {}/{}", distCode, decodeSize, buf.remaining());
						
					break;
					case EMBPConst.OPTIONAL_INTERNAL_RETRY_COUNT:
						// A 4-byte count. On encode it is written whenever it is zero or above.
						retryCount = NIOAsciiUtil.getInt(buf, 4);
						decodeSize += 4;
						
						if (logger.isDebugEnabled()) 
							logger.debug("[retryCount={}] {}/{}", retryCount, decodeSize, buf.remaining());
						
					break;
					default :
						// As in the old layout, an unrecognised tag ends decoding, because its
						// value length is unknown.
						throw new Exception("Not supporting Optional Field. "+String.valueOf(optionalFieldCode));
				}
			}
			
			// Runs after the loop because the charset tag may arrive after the recipient records
			// on the wire. An empty or absent charset leaves the recipients as they were decoded.
			if(charset != null && charset.length() > 0) {
				for (EMBPduRecipientInfo recipient : receipientInfoList) {
					recipient.adjustChangeword(charset);
				}
			}
			
			// The count covers the body only. decode adds it to the header size.
			return decodeSize;
		} catch (Exception e) {
			throw createPduException(e, buf, decodeSize, "decoding");
		}
	}

	/**
	 * Writes the newer layout in the order decodeBodyV101 reads its fixed fields. It encodes the
	 * content and the recipients with the charset when one is set, and writes the internal strings
	 * as a tag, a 2-byte length and the bytes. The broadcast tag is written on every call, as the
	 * last field. getLengthV101 must be changed in step with this method.
	 */
	private int encodeBodyV101(ByteBuffer buf) throws PduException {
		int encodeSize = 0;
		
		try {
			NIOAsciiUtil.putInt(buf, clientMsgKeyLen, 2);
			encodeSize += 2;
			if (logger.isDebugEnabled()) 
				logger.debug("[clientMsgKeyLen={}] {}/{}", clientMsgKeyLen, encodeSize, buf.remaining());	
			
			NIOAsciiUtil.putString(buf, clientMsgKey, clientMsgKeyLen);
			encodeSize += clientMsgKeyLen;
			if (logger.isDebugEnabled()) 
				logger.debug("[clientMsgKey={}] {}/{}", clientMsgKey, encodeSize, buf.remaining());
			
			NIOAsciiUtil.putInt(buf, contentLen, 4);
			encodeSize += 4;
			if (logger.isDebugEnabled()) 
				logger.debug("[contentLen={}] {}/{}", contentLen, encodeSize, buf.remaining());
			
			// With a charset, the content is produced in that charset within contentLen bytes.
			// getLengthV101 recomputes contentLen from the same charset, so calling it before
			// encoding keeps the length field in step with the bytes.
			if(charset != null && charset.length() > 0) {
				NIOAsciiUtil.putString(buf, content, contentLen, charset);
			} else {
				NIOAsciiUtil.putString(buf, content, contentLen);
			}
			encodeSize += contentLen;
			if (logger.isDebugEnabled()) 
				logger.debug("[content={}] {}/{}", content, encodeSize, buf.remaining());
			
			NIOAsciiUtil.putInt(buf, callbackLen, 4);
			encodeSize += 4;
			if (logger.isDebugEnabled()) 
				logger.debug("[receipientNumCnt={}] {}/{}", receipientInfoCnt, encodeSize, buf.remaining());
			

			NIOAsciiUtil.putString(buf, callback, callbackLen);
			encodeSize += callbackLen;
			if (logger.isDebugEnabled()) 
				logger.debug("[callback={}] {}/{}", callback, encodeSize, buf.remaining());
			
			// A 6-byte count, matching the width that decodeBodyV101 reads.
			NIOAsciiUtil.putInt(buf, receipientInfoCnt, 6);
			encodeSize += 6;
			if (logger.isDebugEnabled()) 
				logger.debug("[receipientNumCnt={}] {}/{}", receipientInfoCnt, encodeSize, buf.remaining());
			
			for (int i = 0; i < receipientInfoCnt; i++) {
				EMBPduRecipientInfo recipientInfo = receipientInfoList.get(i);
				
				// The charset is passed even when it is null or empty. Each recipient decides how
				// to encode with it.
				encodeSize += recipientInfo.encode(buf, charset);
				if (logger.isDebugEnabled()) 
					logger.debug("[receipientInfo[{}]] {}/{}", i, encodeSize, buf.remaining());
			}
			
			//option fields
			//optional field : ttl
			if (ttl != null && ttl.length() > 0) {
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_TTL_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_CHARSET_TAG={}] {}/{}", 1000, encodeSize, buf.remaining());

				NIOAsciiUtil.putString(buf, ttl, 14);
				encodeSize += 14;
				if (logger.isDebugEnabled()) 
					logger.debug("[ttl={}] {}/{}", ttl, encodeSize, buf.remaining());
			}
			
			//optional field : dateClientReq
			if (dateClientReq != null && dateClientReq.length() > 0) {
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_DATE_CLIENT_REQ, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_CHARSET_TAG={}] {}/{}", 1000, encodeSize, buf.remaining());

				NIOAsciiUtil.putString(buf, dateClientReq, 14);
				encodeSize += 14;
				if (logger.isDebugEnabled()) 
					logger.debug("[dateClientReq={}] {}/{}", dateClientReq, encodeSize, buf.remaining());
			}
			
			//optional field : priority
			if (priority != -1) {
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_PRIORITY_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_CHARSET_TAG={}] {}/{}", 1000, encodeSize, buf.remaining());
				
				NIOAsciiUtil.putInt(buf, priority, 1);
				encodeSize += 1;
				if (logger.isDebugEnabled()) 
					logger.debug("[prority={}] {}/{}", priority, encodeSize, buf.remaining());
			}
			
			//optional_field : charset
			if (charset != null && charset.length() > 0) {
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_CHARSET_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_CHARSET_TAG={}] {}/{}", 1001, encodeSize, buf.remaining());
				
				NIOAsciiUtil.putString(buf, charset, 10);
				encodeSize += 10;
				if (logger.isDebugEnabled()) 
					logger.debug("[charset={}] {}/{}", charset, encodeSize, buf.remaining());
			}
			
			//optional_field : msgType
			if (msgType != -1) {
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_MSG_TYPE_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_MSG_TYPE_TAG={}] {}/{}", 1002, encodeSize, buf.remaining());
				
				NIOAsciiUtil.putInt(buf, msgType, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled())
					logger.debug("[msgType={}] {}/{}", msgType, encodeSize, buf.remaining());
			}
			
			//optional_field : paymentCode
			if (paymentCode != null && paymentCode.length() > 0) {
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_PAYMENT_CODE_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_PAYMENT_CODE_TAG={}] {}/{}", 1003, encodeSize, buf.remaining());
				
				NIOAsciiUtil.putString(buf, paymentCode, 20);
				encodeSize += 20;
				if (logger.isDebugEnabled()) 
					logger.debug("[paymentCode={}] {}/{}", paymentCode, encodeSize, buf.remaining());
			}
			
			// optional_field : userField 
			if (userFieldList.size() > 0 && userFieldCount > 0 ) {
				int userFieldCnt = userFieldList.size();
				
				for (int i = 0; i < userFieldCnt; i++) {
					NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_USER_FIELD_TAG, 4);
					encodeSize += 4;
					if (logger.isDebugEnabled()) 
						logger.debug("[OPTIONAL_USER_FIELD_TAG={}] {}/{}", 1004, encodeSize, buf.remaining());
					
					String userField = userFieldList.get(i);
					// Measured in the default charset, as getLengthV101 does, not in the message
					// charset.
					int userFieldLen = userField.getBytes().length;
					
					NIOAsciiUtil.putInt(buf, userFieldLen, 2);
					encodeSize += 2;
					if (logger.isDebugEnabled()) 
						logger.debug("[userFieldLen={}] {}/{}", userFieldLen, encodeSize, buf.remaining());
					
					NIOAsciiUtil.putString(buf, userField, userFieldLen);
					encodeSize += userFieldLen;
					if (logger.isDebugEnabled()) 
						logger.debug("[userField[{}]={}] {}/{}", i, userField, encodeSize, buf.remaining());
				}
			}
			
			// optional field : RESERVED YN
			if (reservedYn ) {
				// Written only when true, so the value byte after the tag is always true.
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_RESERVED_YN_TAG, 4);
				encodeSize += 4;
				
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_RESERVED_YN_TAG={}] {}/{}", 1016, encodeSize, buf.remaining());

				NIOAsciiUtil.putBoolean(buf, reservedYn);
				encodeSize += 1;
				
				if (logger.isDebugEnabled()) 
					logger.debug("[reservedYn={}] {}/{}", reservedYn, encodeSize, buf.remaining());

			}	
			
			// optional field : billing info
			if (billingInfo != null && billingInfo.length() > 0 && billingInfoLen > 0) {
				// Same triple condition and the same tag, length and value shape as in the old
				// layout: 8 bytes plus billingInfoLen.
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_BILLING_INFO, 4);
				encodeSize += 4;
				
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_BILLING_INFO={}] {}/{}", 1018, encodeSize, buf.remaining());
				
				NIOAsciiUtil.putInt(buf, billingInfoLen, 4);
				encodeSize += 4;
				
				if (logger.isDebugEnabled()) 
					logger.debug("[billingInfoLen={}] {}/{}", billingInfoLen, encodeSize, buf.remaining());

				NIOAsciiUtil.putString(buf, billingInfo, billingInfoLen);
				encodeSize += billingInfoLen;
				
				if (logger.isDebugEnabled()) 
					logger.debug("[billingInfo={}] {}/{}", billingInfo, encodeSize, buf.remaining());

			}	
			
			//optional_field : spamCheckYn
			if (spamCheckYn) {
				// Written only when true, so the value byte after the tag is always true.
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_SPAM_CHECK_YN_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_RESERVED_YN_TAG={}] {}/{}", 1016, encodeSize, buf.remaining());
				
				NIOAsciiUtil.putBoolean(buf, spamCheckYn);
				encodeSize += 1;
				if (logger.isDebugEnabled()) 
					logger.debug("[spamCheckYn={}] {}/{}", spamCheckYn, encodeSize, buf.remaining());
			}	
			
			
			//optional_field : dateMtReport
			if (dateMtReport != null && dateMtReport.length() > 0) {
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_DATE_MT_REPORT_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_INTERNAL_DATE_MT_REPORT_TAG={}] {}/{}", 2015, encodeSize, buf.remaining());
				
				// A fixed 14-byte date, the same width decodeBodyV101 reads back.
				NIOAsciiUtil.putString(buf, StringUtil.nvl(dateMtReport), 14);
				encodeSize += 14;
				if (logger.isDebugEnabled()) 
					logger.debug("[dateMtReport={}] {}/{}", dateMtReport, encodeSize, buf.remaining());
				
			}	
			
			//optional_field : mtReportcode
			if (mtReportcode != null && mtReportcode.length() > 0) {
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_MT_REPORT_CODE_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_INTERNAL_MT_REPORT_CODE_TAG={}] {}/{}", 2016, encodeSize, buf.remaining());
				
				NIOAsciiUtil.putString(buf, mtReportcode, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[mtReportcode={}] {}/{}", mtReportcode, encodeSize, buf.remaining());
			}	
			
			//optional_field : bridgeId
			if (bridgeId != null && bridgeId.length() > 0 && bridgeIdLen > 0) {
				// Length-prefixed: the tag, then a 2-byte bridgeIdLen, then that many bytes, 6
				// plus the length in all. A bridgeIdLen of zero suppresses the field even when
				// bridgeId is set.
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_BRIDGE_ID_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_BRIDGE_KEY_TAG={}] {}/{}", 2006, encodeSize, buf.remaining());
				
				
				NIOAsciiUtil.putInt(buf, bridgeIdLen, 2);
				encodeSize += 2;
				if (logger.isDebugEnabled()) 
					logger.debug("[bridgeIdLen={}] {}/{}", bridgeIdLen, encodeSize, buf.remaining());

				
				NIOAsciiUtil.putString(buf, bridgeId, bridgeIdLen);
				encodeSize += bridgeIdLen;
				if (logger.isDebugEnabled()) 
					logger.debug("[bridgeId={}] {}/{}", bridgeId, encodeSize, buf.remaining());
			}
			
			//optional_field : bridgekey
			if (bridgeKey != null && bridgeKey.length() > 0 && bridgeKeyLen > 0) {
				// Same length-prefixed shape as bridgeId. A zero bridgeKeyLen suppresses the
				// field.
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_BRIDGE_KEY_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_BRIDGE_KEY_TAG={}] {}/{}", 2000, encodeSize, buf.remaining());
				
				
				NIOAsciiUtil.putInt(buf, bridgeKeyLen, 2);
				encodeSize += 2;
				if (logger.isDebugEnabled()) 
					logger.debug("[bridgeKeyLen={}] {}/{}", bridgeKeyLen, encodeSize, buf.remaining());

				
				NIOAsciiUtil.putString(buf, bridgeKey, bridgeKeyLen);
				encodeSize += bridgeKeyLen;
				if (logger.isDebugEnabled()) 
					logger.debug("[bridgeKey={}] {}/{}", bridgeKey, encodeSize, buf.remaining());
			}
			
			//OPTIONAL_INTERNAL_CREDIT_KEY_TAG
			if (creditKey != null && creditKey.length() > 0 && creditKeyLen > 0) {
				// Same length-prefixed shape, and likewise skipped when creditKeyLen is zero.
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_CREDIT_KEY_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_INTERNAL_CREDIT_KEY_TAG={}] {}/{}", 2011, encodeSize, buf.remaining());
				
				
				NIOAsciiUtil.putInt(buf, creditKeyLen, 2);
				encodeSize += 2;
				if (logger.isDebugEnabled()) 
					logger.debug("[creditKeyLen={}] {}/{}", creditKeyLen, encodeSize, buf.remaining());

				
				NIOAsciiUtil.putString(buf, creditKey, creditKeyLen);
				encodeSize += creditKeyLen;
				if (logger.isDebugEnabled()) 
					logger.debug("[creditKey={}] {}/{}", creditKey, encodeSize, buf.remaining());
			}
			
			// OPTIONAL_INTERNAL_DBQUE_KEY_TAG
			if (dbQueKey > 0) {
				// Only a value above zero is sent, so zero and negative keys are indistinguishable
				// on the wire.
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_DBQUE_KEY_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_INTERNAL_DBQUE_KEY_TAG={}] {}/{}", 2013, encodeSize, buf.remaining());
				
				NIOAsciiUtil.putInt(buf, dbQueKey, 2);
				encodeSize += 2;
				if (logger.isDebugEnabled()) 
					logger.debug("[dbQueKey={}] {}/{}", dbQueKey, encodeSize, buf.remaining());
			}
			
			//optional_field : bridgeRecvTime
			if (bridgeRecvTime != null && bridgeRecvTime.length() > 0) {
				// The bridge times stay fixed 14-byte strings in both layouts.
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_BRIDGE_RECV_TIME_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_BRIDGE_RECV_TIME_TAG={}] {}/{}", 2000, encodeSize, buf.remaining());
				
				NIOAsciiUtil.putString(buf, bridgeRecvTime, 14);
				encodeSize += 14;
				if (logger.isDebugEnabled()) 
					logger.debug("[bridgeRecvTime={}] {}/{}", bridgeRecvTime, encodeSize, buf.remaining());
			}
			
			//optional_field : bridgeSendTime
			if (bridgeSendTime != null && bridgeSendTime.length() > 0) {
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_BRIDGE_SEND_TIME_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_BRIDGE_SEND_TIME_TAG={}] {}/{}", 2002, encodeSize, buf.remaining());
				
				NIOAsciiUtil.putString(buf, bridgeSendTime, 14);
				encodeSize += 14;
				if (logger.isDebugEnabled()) 
					logger.debug("[bridgeSendTime={}] {}/{}", bridgeSendTime, encodeSize, buf.remaining());
			}
			
			//optional_field : clientCode
			if (clientCode != null && clientCode.length() > 0 && clientCodeLen > 0) {
				// Length-prefixed in this layout, where encodeBodyV100 writes a fixed 20 bytes.
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_CLIENT_CODE_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_CLIENT_ID_TAG={}] {}/{}", 2003, encodeSize, buf.remaining());
				
				
				NIOAsciiUtil.putInt(buf, clientCodeLen, 2);
				encodeSize += 2;
				if (logger.isDebugEnabled()) 
					logger.debug("[clientCodeLen={}] {}/{}", clientCodeLen, encodeSize, buf.remaining());
				
				NIOAsciiUtil.putString(buf, clientCode, clientCodeLen);
				encodeSize += clientCodeLen;
				if (logger.isDebugEnabled()) 
					logger.debug("[clientCode={}] {}/{}", clientCode, encodeSize, buf.remaining());
			}
			
			// Skipped unless the string and its stored length are both set, like the other
			// length-prefixed fields.
			if (clientGroupCode != null && clientGroupCode.length() > 0 && clientGroupCodeLen > 0) {
				//optional field : clientGroupCode
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_CLIENT_GROUP_CODE_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_CLIENT_GROUP_TAG={}] {}/{}", 2009, encodeSize, buf.remaining());
				
				
				NIOAsciiUtil.putInt(buf, clientGroupCodeLen, 2);
				encodeSize += 2;
				if (logger.isDebugEnabled()) 
					logger.debug("[clientGroupCodeLen={}] {}/{}", clientGroupCodeLen, encodeSize, buf.remaining());

				
				NIOAsciiUtil.putString(buf, clientGroupCode, clientGroupCodeLen);
				encodeSize += clientGroupCodeLen;
				
				if (logger.isDebugEnabled()) 
					logger.debug("[clientGroupCode={}] {}/{}", clientGroupCode, encodeSize, buf.remaining());
				
			}

			
			// Skipped unless clientType and clientTypeLen are both set. The tag, length and bytes
			// total 6 plus the length.
			if (clientType != null && clientType.length() > 0 && clientTypeLen > 0) {
				//OPTIONAL_INTERNAL_CLIENT_TYPE_TAG
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_CLIENT_TYPE_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_INTERNAL_CLIENT_TYPE_TAG={}] {}/{}", 2012, encodeSize, buf.remaining());
				
				
				NIOAsciiUtil.putInt(buf, clientTypeLen, 2);
				encodeSize += 2;
				if (logger.isDebugEnabled()) 
					logger.debug("[clientTypeLen={}] {}/{}", clientTypeLen, encodeSize, buf.remaining());
				
				NIOAsciiUtil.putString(buf, clientType, clientTypeLen);
				encodeSize += clientTypeLen;
				if (logger.isDebugEnabled()) 
					logger.debug("[clientType={}] {}/{}", clientType, encodeSize, buf.remaining());
			}
			
			
			//optional field : useTranInfoYn
			if (useTranInfoYn) {
				// Written only when true, so the value byte after the tag is always true.
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_USE_TRAN_INFO_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_INTERNAL_USE_TRAN_INFO_TAG={}] {}/{}", 2017, encodeSize, buf.remaining());
				
				NIOAsciiUtil.putBoolean(buf, useTranInfoYn);
				encodeSize += 1;
				if (logger.isDebugEnabled()) 
					logger.debug("[useTranInfoYn={}] {}/{}", useTranInfoYn, encodeSize, buf.remaining());
			}	
			
			//optional_field : reportRecvYn
			if (!reportRecvYn) {
				// As in the old layout, this is sent only when false, so the tag always carries
				// false.
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_REPORT_RECV_YN_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_REPORT_RECV_YN_TAG={}] {}/{}", 2004, encodeSize, buf.remaining());
				
				NIOAsciiUtil.putBoolean(buf, reportRecvYn);
				encodeSize += 1;
				if (logger.isDebugEnabled()) 
					logger.debug("[reportRecvYn={}] {}/{}", reportRecvYn, encodeSize, buf.remaining());
			}		
			
			//OPTIONAL_INTERNAL_BILL_STATUS_TAG
			if (billStatus != null && billStatus.length() > 0) {
				// A 1-byte status, 5 bytes with its tag. Only the first character fits the width.
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_BILL_STATUS_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_INTERNAL_BILL_STATUS_TAG={}] {}/{}", 2018, encodeSize, buf.remaining());
				
				NIOAsciiUtil.putString(buf, billStatus, 1);
				encodeSize += 1;
				if (logger.isDebugEnabled()) 
					logger.debug("[billStatus={}] {}/{}", billStatus, encodeSize, buf.remaining());
			}
			
			//optional_field : divisionkey
			if (divisionKeys.size() > 0 && divisionKeyCnt > 0) {
				int userFieldCnt = divisionKeys.size();
				
				for (int i = 0; i < userFieldCnt; i++) {
					// One tag per division key, each followed by the key's own encoding.
					NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_DIVISIONKEY_TAG, 4);
					encodeSize += 4;
					if (logger.isDebugEnabled()) 
						logger.debug("[OPTIONAL_DIVISIONKEY_TAG={}] {}/{}", 2007, encodeSize, buf.remaining());
					
					EMBPduDivisionKey divisoinKey = divisionKeys.get(i);
					encodeSize += divisoinKey.encode(buf);
					if (logger.isDebugEnabled()) 
						logger.debug("[divisionKey[{}] {}/{}", i, encodeSize, buf.remaining());
				}
			}
			
			// Length-prefixed, and skipped unless both clientSubId and clientSubIdLen are set.
			if (clientSubId != null && clientSubId.length() > 0 && clientSubIdLen > 0) {
				//optional field : clientSubId
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_CLIENT_SUB_ID, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_CLIENT_SUB_ID={}] {}/{}", 1024, encodeSize, buf.remaining());
				
				
				NIOAsciiUtil.putInt(buf, clientSubIdLen, 2);
				encodeSize += 2;
				if (logger.isDebugEnabled()) 
					logger.debug("[clientSubIdLen={}] {}/{}", clientSubIdLen, encodeSize, buf.remaining());

				
				NIOAsciiUtil.putString(buf, clientSubId, clientSubIdLen);
				encodeSize += clientSubIdLen;
				if (logger.isDebugEnabled()) 
					logger.debug("[clientSubId={}] {}/{}", clientSubId, encodeSize, buf.remaining());
			}
			
			//distClientId
			if (distClientId != null && distClientId.length() > 0 ) {
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_DIST_CLIENT_ID, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_DIST_CLIENT_ID_TAG={}] {}/{}", 7000, encodeSize, buf.remaining());
				
				
				// A fixed 20-byte field with no length prefix, matching the width decodeBodyV101
				// reads.
				NIOAsciiUtil.putString(buf, distClientId, 20);
				encodeSize += 20;
				if (logger.isDebugEnabled()) 
					logger.debug("[distClientId={}] {}/{}", distClientId, encodeSize, buf.remaining());

			}
			
			//distCode
			if (distCode != null && distCode.length() > 0) {
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_DIST_CODE, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_DIST_CODE_TAG={}] {}/{}", 7001, encodeSize, buf.remaining());
				
				
				NIOAsciiUtil.putString(buf, distCode, 20);
				encodeSize += 20;
				if (logger.isDebugEnabled()) 
					logger.debug("[distCode={}] {}/{}", distCode, encodeSize, buf.remaining());

			}
			
			// retryCount
			if (retryCount >= 0) {
				// Written for zero as well. Only a negative retryCount leaves the field out.
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_RETRY_COUNT, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_RETRY_COUNT_TAG={}] {}/{}", 7100, encodeSize, buf.remaining());
				
				NIOAsciiUtil.putInt(buf, retryCount, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[retryCount={}] {}/{}", retryCount, encodeSize, buf.remaining());
			}
			
			//tranDbQueKey
			if (tranDbQuekey > 0) {
				// Same rule as dbQueKey: only a value above zero is sent, as 2 bytes.
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_TRANDBQUE_KEY_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) 
					logger.debug("[OPTIONAL_INTERNAL_TRANDBQUE_KEY_TAG={}] {}/{}", 2019, encodeSize, buf.remaining());
				
				NIOAsciiUtil.putInt(buf, tranDbQuekey, 2);
				encodeSize += 2;
				if (logger.isDebugEnabled()) 
					logger.debug("[tranDbQueKey={}] {}/{}", tranDbQuekey, encodeSize, buf.remaining());
			}
			
			//broadcastYn
			NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_IS_BRAOADCAST, 4);
			encodeSize += 4;
			NIOAsciiUtil.putBoolean(buf,isBroadcast());
			encodeSize += 1;
			
			// The count covers the body only. encode adds it to the header size.
			return encodeSize;
		} catch (Exception e) {
			throw createPduException(e, buf, encodeSize, "encoding");
		}
	}

	/**
	 * Full PDU length including the header, for the layout that getPduVersion() selects.
	 */
	@Override
	public int getLength() {
		if(getPduVersion() <= EMBPConst.EMBP_VERSION_100) {
			return getLengthV100();
		} else {
			return getLengthV101();
		}
	}
	
	/**
	 * Same choice as getLength() but driven by the caller's version, so it matches encode(buf,
	 * version) for that version.
	 */
	@Override
	public int getLength(int version) {
		if(version <= EMBPConst.EMBP_VERSION_100) {
			return getLengthV100();
		} else {
			return getLengthV101();
		}
	}
	
	/**
	 * Predicts the size of the header plus the old body layout by adding fixed widths for each
	 * option that encodeBodyV100 would emit under the same conditions.
	 */
	private int getLengthV100() {
		int length = 0;
		length += getHeaderLength();
		
		// The fixed part is 2+4+4+4 = 14 bytes plus the key, content and callback lengths. For
		// example, lengths 1, 10 and 10 give 35 on top of the header.
		length += 2 + clientMsgKeyLen + 4 + contentLen + 4 + callbackLen + 4; 

		// Adds 4 per recipient on top of the length each record reports.
		for (int i = 0; i < receipientInfoCnt; i++) {
			length += 4;
			EMBPduRecipientInfo recipient = receipientInfoList.get(i);
			length += recipient.getLength();
		}
		
		// 18 is the 4-byte tag plus the 14-byte value, and the same sum holds for every 14-byte
		// field.
		if (ttl != null && ttl.length() > 0) {
			length += 18;
		}
		
		if (dateClientReq != null && dateClientReq.length() > 0) {
			length += 18;
		}
		
		if (priority != -1) {
			length += 5;
		}
		
		if (charset != null && charset.length() > 0) {
			length += 14;
		}
		
		if (msgType != -1) {
			length += 8;
		}		
		
		if (paymentCode != null && paymentCode.length() > 0) {
			length += 24;
		}
		
		if (userFieldList.size() > 0 && userFieldCount > 0) {
			int userFieldCnt = userFieldList.size();
			
			for (int i = 0; i < userFieldCnt; i++) {
				length += 4;
				String userField = userFieldList.get(i);
				int userFieldLen = userField.getBytes().length;
				length += 2 + userFieldLen;
			}
		}
		
		// 34 is the 4-byte tag plus the fixed 30-byte bridge id of this layout.
		if (bridgeId != null && bridgeId.length() > 0) {
			length += 34;
		}
		
		if (bridgeKey != null && bridgeKey.length() > 0) {
			length += 14;
		}
		
		if (bridgeRecvTime != null && bridgeRecvTime.length() > 0) {
			length += 18;
		}
		
		if (bridgeSendTime != null && bridgeSendTime.length() > 0) {
			length += 18;
		}
		
		if (clientCode != null && clientCode.length() > 0) {
			length += 24;
		}
		
		// The same inverted rule as the encoder: 5 bytes are counted only when reportRecvYn is
		// false.
		if (!reportRecvYn) {
			length += 5;
		}
		
		// Both sides of this & are evaluated, which is harmless here since neither has side
		// effects.
		if (divisionKeys.size() > 0 & divisionKeyCnt > 0) {
			int divisionKeyCount = divisionKeys.size();
			for (int i = 0; i < divisionKeyCount ; i++) {
				length +=4;
				
				EMBPduDivisionKey divisionKey = divisionKeys.get(i);
				length += divisionKey.getLength();
			}
		}
		
		return length;
	}
	
	/**
	 * Predicts the size of the header plus the newer body layout. It also rewrites contentLen as a
	 * side effect, so a call made before encoding keeps the content length field in step with the
	 * charset bytes.
	 */
	private int getLengthV101() {
		int length = 0;
		length += getHeaderLength();
		
		try {
			// contentLen is recomputed only when charset is non-null. With a null charset the
			// stored value stands. Null content gives -1. For example, 3 characters of 3 UTF-8
			// bytes each give 9.
			if(charset != null) {
				contentLen = content != null ? content.getBytes(charset).length : -1;
			}
		} catch (UnsupportedEncodingException e) {
			// Falls back to the default platform charset when the charset name is not supported.
			contentLen = content != null ? content.getBytes().length : -1;
		}
		
		// The fixed part is 2+4+4+6 = 16 bytes plus the three lengths. The 6-byte recipient count
		// is 2 more than in getLengthV100.
		length += 2 + clientMsgKeyLen + 4 + contentLen + 4 + callbackLen + 6; 

		// Recipient lengths are measured with the charset, matching recipientInfo.encode(buf,
		// charset).
		for (int i = 0; i < receipientInfoCnt; i++) {
			length += 4;
			EMBPduRecipientInfo recipient = receipientInfoList.get(i);
			length += recipient.getLength(charset);
		}
		
		if (ttl != null && ttl.length() > 0) {
			length += 18;
		}
		
		if (dateClientReq != null && dateClientReq.length() > 0) {
			length += 18;
		}
		
		if (priority != -1) {
			length += 5;
		}
		
		if (charset != null && charset.length() > 0) {
			length += 14;
		}
		
		if (msgType != -1) {
			length += 8;
		}		
		
		if (paymentCode != null && paymentCode.length() > 0) {
			length += 24;
		}
		
		if (userFieldList.size() > 0 && userFieldCount > 0) {
			int userFieldCnt = userFieldList.size();
			
			for (int i = 0; i < userFieldCnt; i++) {
				length += 4;
				String userField = userFieldList.get(i);
				int userFieldLen = userField.getBytes().length;
				length += 2 + userFieldLen;
			}
		}

		if(reservedYn) {
			length += 5;
		}
		
		// 8 is the tag plus the 4-byte length, to which billingInfoLen is added.
		if (billingInfo != null && billingInfo.length() > 0 && billingInfoLen > 0) {
			length += 8 + billingInfoLen;
		}

		
		if(spamCheckYn) {
			length += 5;
		}
		
		if (dateMtReport != null && dateMtReport.length() > 0) {
			length += 18;
		}
		
		if (mtReportcode != null && mtReportcode.length() > 0) {
			length += 8;
		}
		
		
		// 6 is the tag plus the 2-byte length prefix, so a 12-byte bridge id counts 18.
		if (bridgeId != null && bridgeId.length() > 0 && bridgeIdLen > 0) {
			length += 6 + bridgeIdLen;
		}
		
		
		if (bridgeKey != null && bridgeKey.length() > 0 && bridgeKeyLen > 0) {
			length += 6 + bridgeKeyLen;
		}
		
		if (creditKey != null && creditKey.length() > 0 && creditKeyLen > 0) {
			length += 6 + creditKeyLen;
		}
		
		// 6 is the tag plus the 2-byte value, the same sum used for tranDbQuekey below.
		if (dbQueKey > 0) {
			length += 6; 
		}
		
		if (bridgeRecvTime != null && bridgeRecvTime.length() > 0) {
			length += 18;
		}
		
		if (bridgeSendTime != null && bridgeSendTime.length() > 0) {
			length += 18;
		}
		
		if (clientCode != null && clientCode.length() > 0 && clientCodeLen > 0) {
			length += 6 + clientCodeLen;
		}
		
		if (clientGroupCode != null && clientGroupCode.length() > 0 && clientGroupCodeLen > 0 ) {
			length += 6 + clientGroupCodeLen;
		}
		
		if (clientType != null && clientType.length() > 0 && clientTypeLen > 0) {
			length += 6 + clientTypeLen;
		}
		
		
		if (useTranInfoYn) {
			length += 5;
		}
		
		if (!reportRecvYn) {
			length += 5;
		}
		
		if (billStatus != null && billStatus.length() > 0) {
			// 5 is the tag plus the 1-byte status.
			length += 5;
		}
		
		if (divisionKeys.size() > 0 & divisionKeyCnt > 0) {
			int divisionKeyCount = divisionKeys.size();
			for (int i = 0; i < divisionKeyCount ; i++) {
				length +=4;
				
				EMBPduDivisionKey divisionKey = divisionKeys.get(i);
				length += divisionKey.getLength();
			}
		}
		
		if (clientSubId != null && clientSubId.length() > 0 && clientSubIdLen > 0 ) {
			length += 6 + clientSubIdLen;
		}
		
		// 24 is the tag plus the fixed 20 bytes, the same for distCode below.
		if (distClientId != null && distClientId.length() > 0 ) {
			length += 24;
		}
		
		if (distCode != null && distCode.length() > 0) {
			length += 24;
		}
		
		// Uses the same zero-or-above rule as the encoder: tag plus 4-byte value, 8 bytes.
		if (retryCount >= 0) {
			length += 8;
		}
		if (tranDbQuekey > 0) {
			length += 6; 
		}
		
		// Matches the broadcast field that encodeBodyV101 always writes: a 4-byte tag and a 1-byte
		// flag.
		length += 5; //set Broadcast
		
		return length;
	}

	/**
	 * Returns a result code for the body: the first failed rule wins, and 1000 means all four
	 * rules pass. Unlike validate, it throws nothing.
	 */
	@Override
	public int check() {
		// The string and its length field must both be set. For example, a key of "1" with
		// clientMsgKeyLen 0 still returns 1004.
		if (null == clientMsgKey || clientMsgKey.length() == 0 || clientMsgKeyLen < 1) {
			return 1004;
		}
		
		// Checked only after the key, so a request with both key and content missing returns 1004,
		// not 1005.
		if (null == content || content.length() == 0 || contentLen < 1) {
			return 1005;
		}
		
		if (null == callback || callback.length() == 0 || callbackLen < 1) {
			return 1006;
		}
		
		// Only a count of exactly zero fails. The list itself is not consulted.
		if (0 == receipientInfoCnt) {
			return 1007;
		}
		
		// Reached only when key, content, callback and recipient count all pass.
		return 1000;
	}

	
	/**
	 * Builds a request with one recipient, a callback, a key and non-ASCII content, then prints
	 * its packet dump, printing the stack trace if dumping fails.
	 */
	public static void main(String[] args) {
		EMBPduMtSmsReq request = new EMBPduMtSmsReq();
		
		EMBPduRecipientInfo recipient = new EMBPduRecipientInfo();
		recipient.setRecipientNum("01098765432");
		
		request.setCallback("0212345678");
		request.setClientMsgKey("1");
		request.setContent("메시지 테스트");
		
		// Adds the single recipient that the encoders iterate over.
		request.addReceipientInfo(recipient);
		
		try {
			// getPacketDump is the inherited static helper that renders the whole request, so any
			// PduException it raises is caught and printed below.
			System.out.println(getPacketDump(request));
		} catch (PduException e) {
			e.printStackTrace();
		}
		
	}
}
