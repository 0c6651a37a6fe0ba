/*
 * Holds a division key and two flags and reads or writes them as one block: a 4-byte key length,
 * the key bytes, then one byte for each flag. It is not a PDU subclass. decode and encode return
 * the bytes they consumed or wrote, so an enclosing PDU can add that count to its own size. Both
 * wrap any failure in a PduException.
 */
package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMBPduDivisionKey {

	static final Logger logger = LoggerFactory.getLogger(EMBPduDivisionKey.class);
	
	/**
	 * Shared instance with an empty key, so keyLen is 0 and getLength returns 6.
	 */
	public static final EMBPduDivisionKey EMPTY = new EMBPduDivisionKey("", false, false);

	/**
	 * -1 means no key. The three-argument constructor sets it from the key's byte count in the
	 * default charset, which can exceed the character count.
	 */
	private int keyLen = -1;
	private String key = null;
	private boolean useSessionInfoKey = false;
	private boolean useSendingInfoKey = false;

	
	public EMBPduDivisionKey() {
		init();
	}
	
	/**
	 * key must not be null, because its byte length is taken at once.
	 */
	public EMBPduDivisionKey(String key, boolean useSessionKey, boolean useSendingKey) {
		init();
		this.key = key;
		keyLen = key.getBytes().length;
		useSendingInfoKey = useSendingKey;
		useSessionInfoKey = useSessionKey;
	}
	
	public void init() {
		keyLen = -1;
		key = null;
		useSessionInfoKey = false;
		useSendingInfoKey = false;
	}

	public void clear() {
		keyLen = -1;
		key = null;
		useSessionInfoKey = false;
		useSendingInfoKey = false;
		
	}

	public int getKeyLen() {
		return keyLen;
	}

	public String getKey() {
		return key;
	}

	public boolean isUseSeesionInfoKey() {
		return useSessionInfoKey;
	}

	
	public boolean isUseSendingInfoKey() {
		return useSendingInfoKey;
	}
	
	
	public int decode(ByteBuffer buf) throws PduException {

		int decodeSize = 0;

		try {

			// KEY길이
			keyLen = NIOAsciiUtil.getInt(buf, 4);
			decodeSize += 4;
			if (logger.isDebugEnabled()) logger.debug("[keyLen={}] {}/{}", keyLen, decodeSize, buf.remaining());
			// A negative length, or one longer than the unread bytes, is rejected before the
			// string read. The IllegalArgumentException is wrapped below as a PduException.
			if (keyLen < 0 || keyLen > buf.remaining()) {
				throw new IllegalArgumentException("invalid keyLen: " + keyLen + " (remaining " + buf.remaining() + ")");
			}

			// KEY 
			key = NIOAsciiUtil.getString(buf, keyLen);
			decodeSize += keyLen;
			if (logger.isDebugEnabled()) logger.debug("[key={}] {}/{}", key, decodeSize, buf.remaining());
			
			// 세션 정보 키 사용 여부
			useSessionInfoKey = NIOAsciiUtil.getBoolean(buf);
			decodeSize ++;
			if (logger.isDebugEnabled()) logger.debug("[useSessionInfoKey={}] {}/{}", useSessionInfoKey, decodeSize, buf.remaining());

			// 전송 정보 키 사용 여부
			useSendingInfoKey = NIOAsciiUtil.getBoolean(buf);
			decodeSize ++;
			if (logger.isDebugEnabled()) logger.debug("[useSendingInfoKey={}] {}/{}", useSendingInfoKey, decodeSize, buf.remaining());

		} catch (Exception e) {
			throw new PduException("Exception occurred when decoding.", e);
		}

		return decodeSize;

	}

	public int encode(ByteBuffer buf) throws PduException {

		int encodeSize = 0;

		try {

			// KEY길이
			NIOAsciiUtil.putInt(buf, this.keyLen, 4);
			encodeSize += 4;
			if (logger.isDebugEnabled()) logger.debug("[keyLen={}] {}/{}", keyLen, encodeSize, buf.remaining());

			// KEY 
			NIOAsciiUtil.putString(buf, this.key, this.keyLen);
			encodeSize += keyLen;
			if (logger.isDebugEnabled()) logger.debug("[key={}] {}/{}", key, encodeSize, buf.remaining());

			// 세션 정보 키 사용 여부
			NIOAsciiUtil.putBoolean(buf, useSessionInfoKey);
			encodeSize ++;
			if (logger.isDebugEnabled()) logger.debug("[useSeesionInfoKey={}] {}/{}", useSessionInfoKey, encodeSize, buf.remaining());

			// 전송 정보 키 사용 여부
			NIOAsciiUtil.putBoolean(buf, useSendingInfoKey);
			encodeSize ++;
			if (logger.isDebugEnabled()) logger.debug("[useSendingInfoKey={}] {}/{}", useSendingInfoKey, encodeSize, buf.remaining());

		} catch (Exception e) {
			throw new PduException("Exception occurred when encoding.", e);
		}

		return encodeSize;

	}

	public int getLength() {
		// Example: key "ABC" gives 4 + 3 + 1 + 1 = 9; after init keyLen is -1, which gives 5.
		return 4 + keyLen + 1 + 1;
	}

	@Override
	public String toString() {
		// Returns the key itself, which is null after init or clear.
		return key;
	}
	
}
