/*
 * Models the response to a refresh request: the common EMBPdu header followed by a 4-byte result
 * code. encode validates, sets the body length, writes the header with version 101 and then the
 * code. decode reads them back in the same order. Both return the running byte count and, on
 * failure, wrap the cause with the count reached so far.
 */
package ib.pdu.bridge.internal;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;
import ib.pdu.bridge.EBCPConst;
import ib.pdu.bridge.socket.EMBPdu;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EBCPduMORefreshRes extends EMBPdu {
	static final Logger logger = LoggerFactory.getLogger(EBCPduMORefreshRes.class);

	/**
	 * Width of the result code field, shared by decode, encode and getLength so the three stay in
	 * step.
	 */
	private static final int LEN_RES_CODE = 4;
	/**
	 * -1 means no result yet. validate rejects it, so encode throws until setResCode stores
	 * another value.
	 */
	private int resCode = -1;

	public EBCPduMORefreshRes() {
		init();
	}

	public void init() {
        super.init();
        setPduType(EBCPConst.PT_MO_REFRESH_RES);
        setPduVersion(101);

        // Resetting to -1 here and in clear means a reused object needs a new result code before
        // it can be encoded again.
        resCode = -1;
    }

	public void clear() {
        super.clear();
        setPduType(EBCPConst.PT_MO_REFRESH_RES);
        setPduVersion(101);

        resCode = -1;
    }

	public int getResCode() {
		return resCode;
	}

	public void setResCode(int resCode) {
		this.resCode = resCode;
	}

	public int decode(ByteBuffer buf) throws PduException {
        int decodeSize = 0;
        logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());

        // The header is consumed first, so decodeSize points at the result code if reading it
        // fails.
        decodeSize += decodeHeader(buf);

        try {
            resCode = NIOAsciiUtil.getInt(buf, LEN_RES_CODE);
            decodeSize += LEN_RES_CODE;

            logger.debug("[resCode={}] {}/{}", resCode, decodeSize, buf.remaining());
        } catch (Exception e) {
            throw createPduException(e, buf, decodeSize, "decoding");
        }
        logger.debug("-- DECODE END {}/{}", decodeSize, buf.remaining());
        return decodeSize;
    }

	public int encode(ByteBuffer buf) throws PduException {
        int encodeSize = 0;
        logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());
        // Because validate runs first, a missing resCode makes encode fail before any header byte
        // enters the buffer.
        validate();

        setBodyLength();
        encodeSize += encodeHeader(buf, 101);

        try {
            NIOAsciiUtil.putInt(buf, resCode, LEN_RES_CODE);
            encodeSize += LEN_RES_CODE;

            logger.debug("[resCode={}] {}/{}", resCode, encodeSize, buf.remaining());
        } catch (Exception e) {
            throw createPduException(e, buf, encodeSize, "decoding");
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
	 * Header length plus LEN_RES_CODE. A header of H bytes gives H + 4.
	 */
	public int getLength() {
        int length = 0;
        length += getHeaderLength();
        length += LEN_RES_CODE;

        return length;
    }

	public int getLength(int version) {
        return getLength();
    }

	public void validate() throws PduException {
        validateHeader();

        if (resCode == -1) {
            throw new PduException("invalid resCode=" + resCode);
        }
    }
}
