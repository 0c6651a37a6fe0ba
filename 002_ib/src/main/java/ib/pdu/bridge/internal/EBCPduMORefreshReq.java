/*
 * Models a refresh request whose body is one 4-byte refreshType field after the common EMBPdu
 * header. encode runs validate and setBodyLength, then writes the header and the field. decode
 * reads the header and then the field. Both return the bytes handled, which equals getLength when
 * they succeed. init and clear restore the PDU type, version 101 and a refreshType of -1.
 */
package ib.pdu.bridge.internal;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;
import ib.pdu.bridge.EBCPConst;
import ib.pdu.bridge.EMBPConst;
import ib.pdu.bridge.socket.EMBPdu;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EBCPduMORefreshReq extends EMBPdu {
    static final Logger logger = LoggerFactory.getLogger(EBCPduMORefreshReq.class);

    /**
     * -1 marks an unset type. validate does not check it, so an unset value is still encoded as
     * -1.
     */
    private int refreshType = -1;

    public int getRefreshType() {
        return refreshType;
    }

    public void setRefreshType(int refreshType) {
        this.refreshType = refreshType;
    }

    public EBCPduMORefreshReq() {
        init();
    }

    public void init() {
        super.init();
        setPduType(EBCPConst.PT_MO_REFRESH_REQ);
        setPduVersion(101);

        refreshType = -1;
    }

    public void clear() {
        super.clear();
        setPduType(EBCPConst.PT_MO_REFRESH_REQ);
        setPduVersion(101);

        refreshType = -1;
    }

    public int decode(ByteBuffer buf) throws PduException {
        int decodeSize = 0;
        logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());
        // decodeSize already holds the header bytes. If refreshType cannot be read, the exception
        // reports the header length as the point of failure.
        decodeSize += decodeHeader(buf);

        try {
            // Reads a fixed 4-byte field through NIOAsciiUtil, the same width that encode writes
            // and getLength counts.
            refreshType = NIOAsciiUtil.getInt(buf, 4);
            decodeSize += 4;
            if (logger.isDebugEnabled()) {
                logger.debug("[refreshType={}] {}/{}", refreshType, decodeSize, buf.remaining());
            }
        } catch (Exception e) {
            throw createPduException(e, buf, decodeSize, "decoding");
        }
        logger.debug("-- DECODE END {}/{}", decodeSize, buf.remaining());
        return decodeSize;
    }

    public int encode(ByteBuffer buf) throws PduException {
        int encodeSize = 0;
        logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());
        // Validation runs before any byte is written. setBodyLength runs before encodeHeader, so
        // whatever length it records is in place when the header is built.
        validate();
        setBodyLength();
        encodeSize += encodeHeader(buf, EMBPConst.EMBP_VERSION_100);

        try {
            NIOAsciiUtil.putInt(buf, refreshType, 4);
            encodeSize += 4;
            if (logger.isDebugEnabled()) {
                logger.debug("[refreshType={}] {}/{}", refreshType, encodeSize, buf.remaining());
            }
        } catch (Exception e) {
            throw createPduException(e, buf, encodeSize, "encoding");
        }
        logger.debug("-- ENCODE END {}/{}", encodeSize, buf.remaining());
        return encodeSize;
    }

    /**
     * The version argument is ignored, so every version uses the same layout.
     */
    public int decode(ByteBuffer buf, int version) throws PduException {
        return decode(buf);
    }

    public int encode(ByteBuffer buf, int version) throws PduException {
        return encode(buf);
    }

    /**
     * Header length plus the 4-byte refreshType field. A header of H bytes gives H + 4.
     */
    public int getLength() {
        int length = 0;
        length += getHeaderLength();
        length += 4;
        return length;
    }

    public int getLength(int version) {
        return getLength();
    }

    public void validate() throws PduException {
        validateHeader();
    }
}
