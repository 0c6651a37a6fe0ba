/*
 * Encodes and decodes the response PDU for an MT MMS request, using the result code, bridge ID and
 * client key fields inherited from EMBPduMtRes. The body follows the header as a four-byte result
 * code, a twenty-byte bridge ID, a two-byte key length, and a key of that many bytes. init() and
 * clear() both defer to the parent and then stamp this PDU type and version 101. encode writes the
 * body fields in the same order that decode reads them.
 */
package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;
import ib.frame.util.StringUtil;
import ib.pdu.bridge.EMBPConst;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMBPduMtMmsRes extends EMBPduMtRes {
    static final Logger logger = LoggerFactory.getLogger(EMBPduMtMmsRes.class);

    public EMBPduMtMmsRes() {
        init();
    }

    @Override
    public void init() {
        super.init();
        setPduType(EMBPConst.PDU_TYPE_MT_MMS_RES);
        setPduVersion(101);
    }

    @Override
    public void clear() {
        super.clear();
        setPduType(EMBPConst.PDU_TYPE_MT_MMS_RES);
        setPduVersion(101);
    }

    @Override
    public void validate() throws PduException {
        validateHeader();
    }

    @Override
    public int decode(ByteBuffer buf) throws PduException {
        int decodeSize = 0;
        logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());

        // Decoded outside the try block, so header errors are not wrapped by createPduException.
        decodeSize += decodeHeader(buf);

        try {
            mtResCode = NIOAsciiUtil.getInt(buf, 4);
            decodeSize += 4;
            if (logger.isDebugEnabled()) {
                logger.debug("[mtResCode={}] {}/{}", mtResCode, decodeSize, buf.remaining());
            }

            // The bridge ID occupies a fixed 20 bytes; trimming drops any padding left in the
            // slot.
            bridgeId = NIOAsciiUtil.getString(buf, 20).trim();
            decodeSize += 20;
            if (logger.isDebugEnabled()) {
                logger.debug("[bridgeId={}] {}/{}", bridgeId, decodeSize, buf.remaining());
            }

            // This length sets how many bytes the key read below consumes.
            clientMsgKeyLen = NIOAsciiUtil.getInt(buf, 2);
            decodeSize += 2;
            if (logger.isDebugEnabled()) {
                logger.debug("[clientMsgKeyLen={}] {}/{}", clientMsgKeyLen, decodeSize, buf.remaining());
            }

            clientMsgKey = NIOAsciiUtil.getString(buf, clientMsgKeyLen).trim();
            decodeSize += clientMsgKeyLen;
            if (logger.isDebugEnabled()) {
                logger.debug("[clientMsgKey={}] {}/{}", clientMsgKey, decodeSize, buf.remaining());
            }
        }
        catch (Exception e) {
            throw createPduException(e, buf, decodeSize, "decoding");
        }

        // Runs only after the whole body is read and checks the header alone.
        validate();

        logger.debug("-- DECODE END");

        return decodeSize;
    }

    @Override
    public int encode(ByteBuffer buf) throws PduException {
        return encode(buf, 101);
    }
    @Override
    public int decode(ByteBuffer buf, int version) throws PduException {
        return decode(buf);
    }
    @Override
    public int encode(ByteBuffer buf, int version) throws PduException {
        int encodeSize = 0;

        // Runs before the header is encoded, so whatever body length it records is in place when
        // encodeHeader writes it.
        setBodyLength();

        logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());

        validate();

        encodeSize += encodeHeader(buf, version);

        try {
            NIOAsciiUtil.putInt(buf, mtResCode, 4);
            encodeSize += 4;
            if (logger.isDebugEnabled()) {
                logger.debug("[mtResCode={}] {}/{}", mtResCode, encodeSize, buf.remaining());
            }

            // bridgeId passes through StringUtil.nvl before it is written into the 20-byte slot;
            // the count advances by 20 whatever the ID's length.
            NIOAsciiUtil.putString(buf, StringUtil.nvl(bridgeId), 20);
            encodeSize += 20;
            if (logger.isDebugEnabled()) {
                logger.debug("[bridgeId={}] {}/{}", bridgeId, encodeSize, buf.remaining());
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
        // 26 is 4 for the result code, 20 for the bridge ID and 2 for the length field; a 5-byte
        // key gives a body of 31 bytes.
        length += 26 + clientMsgKeyLen;

        return length;
    }

    @Override
    public int getLength(int version) {
        return getLength();
    }
}
