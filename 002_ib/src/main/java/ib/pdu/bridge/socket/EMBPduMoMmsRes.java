/*
 * Builds and parses the response PDU for an MO MMS callback. The layout is the common header
 * followed by a four-byte result code, a two-byte key length, and a key of exactly that many
 * bytes. Callers set the result code and key, then encode into a ByteBuffer; decode fills the same
 * fields back from a buffer. setClientMsgKey keeps the key and its length in step, and getLength,
 * encode and decode all size the variable field from that length.
 */
package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;
import ib.pdu.bridge.EMBPConst;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMBPduMoMmsRes extends EMBPdu {
    static final Logger logger = LoggerFactory.getLogger(EMBPduMoMmsRes.class);

    /**
     * Result code written as the first body field; -1 means it has not been set or decoded yet.
     */
    private int moResCode = -1;
    /**
     * 응답 패킷을 만들 때 사용자 코드값의 길이<br>
     * setClientMsgKey() 메서드를 이용해 변수 값을 지정해야 한다.
     */
    private int clientMsgKeyLen = -1;
    /**
     * MO MMS 응답의 사용자 매핑 값
     */
    private String clientMsgKey = null;

    public EMBPduMoMmsRes() {
        init();
    }

    /**
     * MO MMS 수신시 콜백에 대한 결과값
     * @param moResCode - int 값
     */
    public void setMoResCode(int moResCode) {
        this.moResCode = moResCode;
    }
    /**
     * MO MMS 수신시 콜백에 대한 결과값
     * @return int moResCode
     */
    public int getMoResCode() {
        return moResCode;
    }
    /**
     * 사용자 매핑 값의 바이트 길이
     * @return int 값
     */
    public int getClientMsgKeyLen() {
        return clientMsgKeyLen;
    }
    /**
     * 사용자 매핑 값을 지정하고 그 바이트 길이를 함께 설정한다.
     * @param clientMsgKey - String 값
     */
    public void setClientMsgKey(String clientMsgKey) {
        this.clientMsgKey = clientMsgKey;
        // The length is counted in bytes of the platform default charset, not in characters, so a
        // multi-byte character adds more than one. A null argument throws NullPointerException
        // here.
        this.clientMsgKeyLen = clientMsgKey.getBytes().length;
    }
    /**
     * MO MMS 응답의 사용자 매핑 값
     * @return String 값
     */
    public String getClientMsgKey() {
        return clientMsgKey;
    }

    @Override
    public void init() {
        super.init();
        setPduType(EMBPConst.PDU_TYPE_MO_MMS_RES);
        setPduVersion(101);

        moResCode = -1;
        clientMsgKeyLen = -1;
        clientMsgKey = null;
    }

    @Override
    public void clear() {
        // The type and version are stamped again after super.clear(), and the body fields return
        // to the same unset values that init() gives a new instance.
        super.clear();
        setPduType(EMBPConst.PDU_TYPE_MO_MMS_RES);
        setPduVersion(101);

        moResCode = -1;
        clientMsgKeyLen = -1;
        clientMsgKey = null;
    }

    @Override
    public void validate() throws PduException {
        // Only the header is checked; no rule on the body fields is enforced here.
        validateHeader();
    }

    @Override
    public int decode(ByteBuffer buf) throws PduException {
        int decodeSize = 0;
        logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());

        // The header is decoded outside the try block, so its errors propagate unchanged. Body
        // errors below are wrapped by createPduException together with the buffer and the byte
        // count reached so far.
        decodeSize += decodeHeader(buf);

        try {
            moResCode = NIOAsciiUtil.getInt(buf, 4);
            decodeSize += 4;
            if (logger.isDebugEnabled()) {
                logger.debug("[mtResCode={}] {}/{}", moResCode, decodeSize, buf.remaining());
            }

            clientMsgKeyLen = NIOAsciiUtil.getInt(buf, 2);
            decodeSize += 2;
            if (logger.isDebugEnabled()) {
                logger.debug("[clientMsgKeyLen={}] {}/{}", clientMsgKeyLen, decodeSize, buf.remaining());
            }

            // Reads exactly clientMsgKeyLen bytes and trims padding. The decoded length, not the
            // trimmed string's length, is added to the count.
            clientMsgKey = NIOAsciiUtil.getString(buf, clientMsgKeyLen).trim();
            decodeSize += clientMsgKeyLen;
            if (logger.isDebugEnabled()) {
                logger.debug("[clientMsgKey={}] {}/{}", clientMsgKey, decodeSize, buf.remaining());
            }
        }
        catch (Exception e) {
            throw createPduException(e, buf, decodeSize, "decoding");
        }

        validate();

        logger.debug("-- DECODE END");

        return decodeSize;
    }

    @Override
    public int encode(ByteBuffer buf) throws PduException {
        // Defaults to version 101, the same version init() records.
        return encode(buf, 101);
    }
    @Override
    public int decode(ByteBuffer buf, int version) throws PduException {
        return decode(buf);
    }
    @Override
    public int encode(ByteBuffer buf, int version) throws PduException {
        int encodeSize = 0;

        // Runs before validation and header encoding, so whatever body length it records is
        // already in place when encodeHeader writes the header.
        setBodyLength();

        logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());

        validate();

        encodeSize += encodeHeader(buf, version);

        try {
            NIOAsciiUtil.putInt(buf, moResCode, 4);
            encodeSize += 4;
            if (logger.isDebugEnabled()) {
                logger.debug("[mtResCode={}] {}/{}", moResCode, encodeSize, buf.remaining());
            }

            NIOAsciiUtil.putInt(buf, clientMsgKeyLen, 2);
            encodeSize += 2;
            if (logger.isDebugEnabled()) {
                logger.debug("[clientMsgKeyLen={}] {}/{}", clientMsgKeyLen, encodeSize, buf.remaining());
            }

            NIOAsciiUtil.putString(buf, clientMsgKey, clientMsgKeyLen);
            encodeSize += clientMsgKeyLen;
            if (logger.isDebugEnabled()) {
                logger.debug("[clientMsgKey={}] {}/{}", clientMsgKey, encodeSize, buf.remaining());
            }
        }
        catch (Exception e) {
            throw createPduException(e, buf, encodeSize, "encoding");
        }

        logger.debug("-- ENCODE END");

        return encodeSize;
    }

    @Override
    public int getLength() {
        int length = 0;

        length += getHeaderLength();
        // 6 covers the four-byte result code and the two-byte length field. With key "1", the body
        // is 6 + 1 = 7 bytes, matching the count encode returns after the header.
        length += 6 + clientMsgKeyLen;

        return length;
    }
    @Override
    public int getLength(int version) {
        return getLength();
    }
}
