/*
 * Parses and builds the response PDU for an MMS reuse request. Its body holds a 4-byte result
 * code, a 20-byte bridge id, a 2-byte client key length and the key, then any optional fields.
 * Each optional field opens with a 4-byte code. The one it handles is a list of attachment file
 * keys, which is a 4-byte length followed by an EMBPduAttachMmsFileKeys block. decode, encode and
 * getLength all use the same rule to decide whether that optional block is present, so the length
 * they report matches the bytes written.
 */
package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;
import ib.frame.util.StringUtil;
import ib.pdu.bridge.EMBPConst;

import java.nio.ByteBuffer;

public class EMBPduMtMmsReuseRes extends EMBPduMtMmsRes {
    
    /**
     * Byte length of the encoded attachFileKeys block. -1 means no keys have been set or decoded,
     * and then encode and getLength leave the optional field out.
     */
    private int attachFileKeysLen = -1;
    private EMBPduAttachMmsFileKeys attachFileKeys = null;

    @Override
    public void init() {
        // The type and version are set after the super call, so these values are the ones left in
        // place whatever the parent sets.
        super.init();
        // EMBPdu --------
        setPduType(EMBPConst.PDU_TYPE_MT_MMS_REUSE_RES);
        setPduVersion(101);
        // self values ----
        attachFileKeysLen = -1;
        attachFileKeys = null;        
    }
    
    @Override
    public void clear() {
        // clear resets the same state as init. A reused instance therefore starts with no
        // attachment keys and keeps this PDU's type and version.
        super.clear();
        // EMBPdu --------
        setPduType(EMBPConst.PDU_TYPE_MT_MMS_REUSE_RES);
        setPduVersion(101);
        // self values ----
        attachFileKeysLen = -1;
        attachFileKeys = null;
    }
    
    public EMBPduAttachMmsFileKeys getAttachFileKeys() {
        return this.attachFileKeys;
    }

    /**
     * Creates the container on the first add. The cached length is recomputed after every add so
     * that getLength and encode always agree with the keys held, for example one key of 10 bytes
     * followed by another.
     */
    public void addAttachFileKeys(String attachFileKey) {
        if(attachFileKeys == null) {
            attachFileKeys = new EMBPduAttachMmsFileKeys();
        }
        attachFileKeys.addAttachFileKey(attachFileKey);
        attachFileKeysLen = attachFileKeys.getLength();
    }    
    
    @Override
    public int decode(ByteBuffer b)  throws PduException {
        int size = 0;
        logger.debug("-- DECODE START {}/{}", size, b.remaining());

        size += decodeHeader(b);

        try {            
            // The fields must be read in wire order. The inherited fields are filled here because
            // this class overrides the parent's decoding.
            mtResCode = NIOAsciiUtil.getInt(b, 4); size += 4;
            if(logger.isDebugEnabled()){ logger.debug("[mtResCode={}] {}/{}", mtResCode, size, b.remaining());}

            bridgeId = NIOAsciiUtil.getString(b, 20).trim(); size += 20;
            if(logger.isDebugEnabled()){logger.debug("[bridgeId={}] {}/{}", bridgeId, size, b.remaining());}

            clientMsgKeyLen = NIOAsciiUtil.getInt(b, 2); size += 2;
            if(logger.isDebugEnabled()){logger.debug("[clientMsgKeyLen={}] {}/{}", clientMsgKeyLen, size, b.remaining());}

            // The key is trimmed, so any padding is dropped, while clientMsgKeyLen keeps the
            // length read from the wire.
            clientMsgKey = NIOAsciiUtil.getString(b, clientMsgKeyLen).trim(); size += clientMsgKeyLen;
            if(logger.isDebugEnabled()){logger.debug("[clientMsgKey={}] {}/{}", clientMsgKey, size, b.remaining());}
            
            int optionalFieldCode = 0;
            
            // Everything after the key until the buffer is empty is read as optional fields. The
            // buffer limit has to end at this PDU.
            while(b.hasRemaining()) {

                optionalFieldCode = NIOAsciiUtil.getInt(b, 4); size += 4;
                logger.debug("[OptionalCode={}] {}/{}", optionalFieldCode, size, b.remaining());

                switch (optionalFieldCode) {
                    case EMBPConst.OPTIONAL_ATTACH_FILE_KEYS_TAG:
                        attachFileKeys = new EMBPduAttachMmsFileKeys();
                        attachFileKeysLen = NIOAsciiUtil.getInt(b, 4); size += 4;
                        if(logger.isDebugEnabled()) logger.debug("[attachFileKeysLen={}] {}/{}", attachFileKeysLen, size, b.remaining());
                        // The bytes consumed are the ones counted by the key block's own decode,
                        // not the length value just read.
                        size += attachFileKeys.decode(b);
                        if(logger.isDebugEnabled()){logger.debug("[attachFileKeys] {}/{}", size, b.remaining());}
                        break;

                    default:
                        // An unknown code stops the decode. The catch below wraps it with the
                        // buffer position and the byte count read so far.
                        throw new Exception("Not supporting Optional Field. " + String.valueOf(optionalFieldCode));
                }
            }
        } catch (Exception e) {
            throw createPduException(e, b, size, "decoding");
        }

        validate();

        logger.debug("-- DECODE END");

        return size;
    }

    @Override
    public int encode(ByteBuffer b, int version) throws PduException {
        int size = 0;
        
        // The body length is fixed before the header is written, because encodeHeader puts it into
        // the header.
        setBodyLength();
        
        logger.debug("-- ENCODE START {}/{}", size, b.remaining());
        
        validate();

        size += encodeHeader(b, version);

        try {
            NIOAsciiUtil.putInt(b, mtResCode, 4); size += 4;
            if(logger.isDebugEnabled()) logger.debug("[mtResCode={}] {}/{}", mtResCode, size, b.remaining());
            
            NIOAsciiUtil.putString(b, StringUtil.nvl(bridgeId), 20); size += 20;
            if(logger.isDebugEnabled()){logger.debug("[bridgeId={}] {}/{}", bridgeId, size, b.remaining());}

            NIOAsciiUtil.putInt(b, clientMsgKeyLen, 2); size += 2;
            if(logger.isDebugEnabled()){logger.debug("[clientMsgKeyLen={}] {}/{}", clientMsgKeyLen, size, b.remaining());}

            NIOAsciiUtil.putString(b, clientMsgKey, clientMsgKeyLen); size += clientMsgKeyLen;
            if(logger.isDebugEnabled()){logger.debug("[clientMsgKey={}] {}/{}", clientMsgKey, size, b.remaining());}
            
            // The same condition appears in getLength. The tag, the length and the block are
            // written only when a length is recorded and the key block is non-empty with at least
            // one file.
            if(attachFileKeysLen > 0 && 
                attachFileKeys != null && attachFileKeys.getLength() > 0 && attachFileKeys.getAttachFileCnt() > 0) {
                NIOAsciiUtil.putInt(b, 1006, 4); size += 4;
                if(logger.isDebugEnabled()) logger.debug("[OPTIONAL_ATTACH_FILE_KEYS_TAG={}] {}/{}", 1006, size, b.remaining());
                
                NIOAsciiUtil.putInt(b, attachFileKeysLen, 4); size += 4;
                if(logger.isDebugEnabled()) logger.debug("[attachFileKeysLen={}] {}/{}", attachFileKeysLen, size, b.remaining());
                
                size += attachFileKeys.encode(b);
                if(logger.isDebugEnabled()){logger.debug("[attachFileKeys] {}/{}", size, b.remaining());}
                
            }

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
        
        // Fixed body fields take 26 bytes plus the key. With a 10-byte key the body is 36 bytes,
        // and attachment keys of 30 bytes add 4 + 4 + 30, giving 74 bytes plus the header.
        length += 4+20+
                          2+clientMsgKeyLen;
        
        if(attachFileKeysLen > 0 && 
            attachFileKeys != null && attachFileKeys.getLength() > 0 && attachFileKeys.getAttachFileCnt() > 0) {
            
            length += 4+
                            4+attachFileKeysLen;
        }
        
        return length;
    }
}
