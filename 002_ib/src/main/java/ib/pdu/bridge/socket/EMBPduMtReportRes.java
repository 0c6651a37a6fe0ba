/*
 * Parses and builds the response to a report PDU. Its body is a 4-byte result code, a 2-byte
 * client key length and the key bytes, and it has no optional fields. The versioned encode and
 * decode entry points both reach the same version-101 layout. setClientMsgKey stores the key and
 * its byte length together, and encode and getLength both rely on that length.
 */
package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;
import ib.pdu.bridge.EMBPConst;

import java.nio.ByteBuffer;

public final class EMBPduMtReportRes extends EMBPdu {
    
    /**
     * Sent as the result code. The setter and getter named MtResCode read and write this field.
     */
    private int reportResCode = -1;

    /**
     * -1 until a key is set or decoded. getLength and encode use it as the key field width.
     */
    private int clientMsgKeyLen = -1;
    private String clientMsgKey = null;    
    
    public EMBPduMtReportRes() {
        init();
    }
    
    public void setMtResCode(int reportResCode) {
        this.reportResCode = reportResCode;
    }

    public int getMtResCode() {
        return this.reportResCode;
    }

    public void setClientMsgKey(String clientMsgKey) {
        this.clientMsgKey = clientMsgKey;
        // The length counts the key's bytes in the default charset, so a multi-byte key takes more
        // than one byte per character. A null key throws here.
        this.clientMsgKeyLen = clientMsgKey.getBytes().length;
    }
    
    public String getClientMsgKey() {
        return this.clientMsgKey;
    }
    
    @Override
    public void init() {
        super.init();
        // EMBPdu --------
        setPduType(EMBPConst.PDU_TYPE_MT_REPORT_RES);
        setPduVersion(101);
        // self values ----
        this.reportResCode = -1;
        this.clientMsgKeyLen = -1;
        this.clientMsgKey = null;
    }
    
    @Override
    public void clear() {
        super.clear();
        // EMBPdu --------
        setPduType(EMBPConst.PDU_TYPE_MT_REPORT_RES);
        setPduVersion(101);
        // self values ----
        this.reportResCode = -1;
        this.clientMsgKeyLen = -1;
        this.clientMsgKey = null;
    }

    @Override
    public void validate() throws PduException {
        // Only the header is checked, so any body values are accepted.
        validateHeader();
    }
    
    @Override
    public int decode(ByteBuffer b)  throws PduException {
        int size = 0;
        logger.debug("-- DECODE START {}/{}", size, b.remaining());

        size += decodeHeader(b);

        try {            
            reportResCode = NIOAsciiUtil.getInt(b, 4); size += 4;
            if(logger.isDebugEnabled()){ logger.debug("[reportResCode={}] {}/{}", reportResCode, size, b.remaining());}

            clientMsgKeyLen = NIOAsciiUtil.getInt(b, 2); size += 2;
            if(logger.isDebugEnabled()){logger.debug("[clientMsgKeyLen={}] {}/{}", clientMsgKeyLen, size, b.remaining());}
            
            // clientMsgKeyLen bytes are read and then trimmed, so padding spaces are removed from
            // the stored key.
            clientMsgKey = NIOAsciiUtil.getString(b, clientMsgKeyLen).trim(); size += clientMsgKeyLen;
            if(logger.isDebugEnabled()){logger.debug("[clientMsgKey={}] {}/{}", clientMsgKey, size, b.remaining());}
            
        } catch (Exception e) {
            throw createPduException(e, b, size, "decoding");
        }

        validate();

        logger.debug("-- DECODE END");

        return size;
    }

    @Override
    public int encode(ByteBuffer b) throws PduException {
        // The unversioned call always encodes as version 101.
        return encode(b, 101);
    }
    
    @Override
    public int decode(ByteBuffer b, int version) throws PduException {
        // The version is ignored because the body has a single layout.
        return decode(b);
    }
    
    @Override
    public int encode(ByteBuffer b, int version) throws PduException {
        int size = 0;
        
        setBodyLength();
        
        logger.debug("-- ENCODE START {}/{}", size, b.remaining());
        
        validate();

        size += encodeHeader(b, version);

        try {
            NIOAsciiUtil.putInt(b, reportResCode, 4); size += 4;
            if(logger.isDebugEnabled()) logger.debug("[reportResCode={}] {}/{}", reportResCode, size, b.remaining());

            NIOAsciiUtil.putInt(b, clientMsgKeyLen, 2); size += 2;
            if(logger.isDebugEnabled()){logger.debug("[clientMsgKeyLen={}] {}/{}", clientMsgKeyLen, size, b.remaining());}

            // The trimmed key is written into a field as wide as the untrimmed key's byte length,
            // taken from setClientMsgKey or decode.
            NIOAsciiUtil.putString(b, clientMsgKey.trim(), clientMsgKeyLen); size += clientMsgKeyLen;
            if(logger.isDebugEnabled()){logger.debug("[clientMsgKey={}] {}/{}", clientMsgKey, size, b.remaining());}
        } catch(Exception e) {
             throw createPduException(e, b, size, "encoding");
        }

        logger.debug("-- ENCODE END");
        
        return size;
    }
    
    @Override
    public int getLength() {
        int length = 0;
        
        length += getHeaderLength();
        // 4-byte code plus 2-byte length plus key. For the key "1" the body is 7 bytes.
        length += 4+2+clientMsgKeyLen;
        
        return length;       
    }
    
    @Override
    public int getLength(int version) {
        return getLength();
    }
    
    public static void main(String[] args) {
        // test code
        EMBPduMtReportRes res = new EMBPduMtReportRes();
        // Setting the key first fixes clientMsgKeyLen at 1, and the dump needs that value to size
        // and encode the body.
        res.setClientMsgKey("1");
        res.setMtResCode(1000);
        try {
            System.out.println(getPacketDump(res));;
        } catch(PduException e) {
            e.printStackTrace();
        }
    }
    
}
