/*
 * Models a ping request made of the common EMBPdu header alone, with no body fields. decode reads
 * just the header, and encode validates, sets the body length and writes the header with version
 * 101. Each returns the number of bytes handled.
 */
package ib.pdu.bridge.internal;

import ib.frame.exception.PduException;
import ib.pdu.bridge.EBCPConst;
import ib.pdu.bridge.socket.EMBPdu;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EBCPduPingReq extends EMBPdu {
    static final Logger logger = LoggerFactory.getLogger(EBCPduListenerReq.class);

    public EBCPduPingReq() {
        init();
    }

    public void init() {
        super.init();
        setPduType(EBCPConst.PT_SES_PING_REQ);
        setPduVersion(101);
    }

    public void clear() {
        super.clear();
        setPduType(EBCPConst.PT_SES_PING_REQ);
        setPduVersion(101);
    }

    public int decode(ByteBuffer buf) throws PduException {
        int decodeSize = 0;
        logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());
        // The whole message is the header, so the header byte count is the full decoded size.
        decodeSize += decodeHeader(buf);
        logger.debug("-- DECODE END {}/{}", decodeSize, buf.remaining());
        return decodeSize;
    }

    public int encode(ByteBuffer buf) throws PduException {
        int encodeSize = 0;
        logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());
        // Header checks run before setBodyLength and encodeHeader, so nothing is written for an
        // invalid header.
        validate();
        setBodyLength();
        encodeSize += encodeHeader(buf, 101);
        logger.debug("-- ENCODE END {}/{}", encodeSize, buf.remaining());
        return encodeSize;
    }

    /**
     * The version is ignored, and the layout is the same for all versions.
     */
    public int decode(ByteBuffer buf, int version) throws PduException {
        return decode(buf);
    }

    public int encode(ByteBuffer buf, int version) throws PduException {
        return encode(buf);
    }

    /**
     * With no body, the length is the header length alone.
     */
    public int getLength() {
        int length = 0;
        length += getHeaderLength();
        return length;
    }

    public int getLength(int version) {
        return getLength();
    }

    public void validate() throws PduException {
        validateHeader();
    }
}
