/*
 * Models a session check request that carries a fault report after the common EMBPdu header.
 * faultType and faultValue are raw 4-byte binary ints, and faultSrc is a fixed 30-byte text field.
 * setFault fills all three at once. encode validates, sets the body length, writes the header and
 * then the fields in that order, and decode reads them back in the same order. Both return the
 * running byte count, which for a full PDU is the header length plus 38.
 */
package ib.pdu.bridge.internal;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;
import ib.frame.util.StringUtil;
import ib.pdu.bridge.EBCPConst;
import ib.pdu.bridge.EMBPConst;
import ib.pdu.bridge.socket.EMBPdu;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EBCPduSesChkReq extends EMBPdu {
    static final Logger logger = LoggerFactory.getLogger(EBCPduSesChkReq.class);

    /**
     * The three fault fields start as 0, 0 and null. init and clear do not touch them, so a reused
     * object keeps its previous fault values until they are set again.
     */
    private int faultType;
    private int faultValue;
    private String faultSrc;

    public void init() {
        super.init();
        setPduType(EBCPConst.PT_SES_CHK_REQ);
        setPduVersion(101);
    }

    public void clear() {
        super.clear();
        setPduType(EBCPConst.PT_SES_CHK_REQ);
        setPduVersion(101);
    }

    /**
     * Sets all three fault fields in one call. None of them is checked, here or in validate.
     */
    public void setFault(int faultType, int faultValue, String faultSrc) {
        this.faultType = faultType;
        this.faultValue = faultValue;
        this.faultSrc = faultSrc;
    }

    public int getFaultType() {
        return faultType;
    }

    public void setFaultType(int faultType) {
        this.faultType = faultType;
    }

    public int getFaultValue() {
        return faultValue;
    }

    public void setFaultValue(int faultValue) {
        this.faultValue = faultValue;
    }

    public String getFaultSrc() {
        return faultSrc;
    }

    public void setFaultSrc(String faultSrc) {
        this.faultSrc = faultSrc;
    }

    public int decode(ByteBuffer buf) throws PduException {
        int decodeSize = 0;
        logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());
        decodeSize += decodeHeader(buf);

        try {
            // Unlike the NIOAsciiUtil fields in the sibling PDUs, this field is read with
            // ByteBuffer.getInt. The four bytes are therefore binary, in the buffer's current byte
            // order.
            faultType = buf.getInt();
            decodeSize += 4;
            if (logger.isDebugEnabled()) {
                logger.debug("[faultType={}] {}/{}", faultType, decodeSize, buf.remaining());
            }

            faultValue = buf.getInt();
            decodeSize += 4;
            if (logger.isDebugEnabled()) {
                logger.debug("[faultValue={}] {}/{}", faultValue, decodeSize, buf.remaining());
            }

            // Reads the fixed 30-byte field and trims surrounding whitespace. A value like "SRC"
            // followed by spaces decodes as "SRC", and any leading spaces are lost too.
            faultSrc = NIOAsciiUtil.getString(buf, 30).trim();
            decodeSize += 30;
            if (logger.isDebugEnabled()) {
                logger.debug("[faultSrc={}] {}/{}", faultSrc, decodeSize, buf.remaining());
            }
        } catch (Exception e) {
            // decodeSize holds the bytes consumed before the failing field. For example, it is the
            // header length plus 8 when faultSrc cannot be read.
            throw createPduException(e, buf, decodeSize, "decoding");
        }
        logger.debug("-- DECODE END {}/{}", decodeSize, buf.remaining());
        return decodeSize;
    }

    public int encode(ByteBuffer buf) throws PduException {
        int encodeSize = 0;
        logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());
        validate();
        setBodyLength();
        encodeSize += encodeHeader(buf, EMBPConst.EMBP_VERSION_100);

        try {
            // Field order must match decode: faultType, faultValue, then faultSrc. Both ints go
            // through ByteBuffer.putInt, so sender and receiver need the same byte order.
            buf.putInt(faultType);
            encodeSize += 4;
            if (logger.isDebugEnabled()) {
                logger.debug("[faultType={}] {}/{}", faultType, encodeSize, buf.remaining());
            }

            buf.putInt(faultValue);
            encodeSize += 4;
            if (logger.isDebugEnabled()) {
                logger.debug("[faultValue={}] {}/{}", faultValue, encodeSize, buf.remaining());
            }

            // encodeSize counts 30 bytes for this field regardless of how long faultSrc is, in
            // step with the 30 that decode reads.
            NIOAsciiUtil.putString(buf, StringUtil.nvl(faultSrc), 30);
            encodeSize += 30;
            if (logger.isDebugEnabled()) {
                logger.debug("[faultSrc={}] {}/{}", faultSrc, encodeSize, buf.remaining());
            }

        } catch (Exception e) {
            throw createPduException(e, buf, encodeSize, "encoding");
        }
        logger.debug("-- ENCODE END {}/{}", encodeSize, buf.remaining());
        return encodeSize;
    }

    /**
     * The version is ignored, and all versions share one layout.
     */
    public int decode(ByteBuffer buf, int version) throws PduException {
        return decode(buf);
    }

    public int encode(ByteBuffer buf, int version) throws PduException {
        return encode(buf);
    }

    /**
     * Fixed size: the header length plus 38 body bytes, matching what decode and encode add up.
     */
    public int getLength() {
        int length = 0;
        length += getHeaderLength();
        // faultType(4) + faultValue(4) + faultSrc(30)
        length += 38;
        return length;
    }

    public int getLength(int version) {
        return getLength();
    }

    public void validate() throws PduException {
        validateHeader();
    }

}
