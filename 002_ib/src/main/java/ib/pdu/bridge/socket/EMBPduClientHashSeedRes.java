/*
 * Holds a variable-length hash seed and converts it to and from a byte buffer as a protocol
 * message: a common header, then a 4-byte length, then that many seed bytes. init and clear return
 * the object to the no-seed state, with length -1 and the response type and version 101 restored,
 * so one instance can be reused. Both decode and encode call validate, which requires a non-empty
 * seed, so a message without a seed can be neither read nor written. getLength adds the 4-byte
 * length field and the seed bytes to the header length.
 */
package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;
import ib.pdu.bridge.EMBPConst;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMBPduClientHashSeedRes extends EMBPdu {        
    static final Logger logger = LoggerFactory.getLogger(EMBPduClientHashSeedRes.class);
    
    
    /**
     * Stays -1 until a seed is set or decoded. encode and getLength use this value rather than the
     * array's length, so it has to match hashSeed.
     */
    private int hashSeedLen = -1;    
    private byte[] hashSeed = null;
    
    public EMBPduClientHashSeedRes() {
        init();
    }
    
    public void init() {
        super.init();
        
        setPduType(                     EMBPConst.PDU_TYPE_CLIENT_HASH_SEED_RES);
        setPduVersion(                  101);
        
        hashSeedLen = -1;
        hashSeed = null;    
    }
    
    public void clear() {
        hashSeedLen = -1;                
        super.clear();
        
        setPduType(                     EMBPConst.PDU_TYPE_CLIENT_HASH_SEED_RES);
        setPduVersion(                  101);
        
        hashSeed = null;    
    }
    
    public int getHashSeedLen() {
        return hashSeedLen;
    }        
    
    public byte[] getHashSeed() {
        return hashSeed;
    }
    
    /**
     * Keeps the caller's array and records its length. A null argument throws NullPointerException
     * on the length read, after hashSeed has already been set to null.
     */
    public void setHashSeed(byte[] hashSeed) {        
        this.hashSeed = hashSeed;
        this.hashSeedLen = hashSeed.length;
    }       
    
        
    @Override
    public void validate() throws PduException {
        validateHeader();
        
        if ( hashSeed != null && hashSeed.length >= 1) {
            //Can Process                                           
        } else throw new PduException("hashSeed does not exists.");             
    }
       
    
    public int decode(ByteBuffer buf) throws PduException {
        
        int decodeSize = 0;

        if (logger.isDebugEnabled()) logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());
        
        decodeSize += decodeHeader(buf);
                
        try {
            
            // The length field is read first and then decides how many seed bytes are taken.
            // decodeSize counts both, so the caller learns how many bytes this message used:
            // header plus 4 plus 16 for a 16-byte seed.
            hashSeedLen                 = NIOAsciiUtil.getInt(buf, 4);
            decodeSize += 4;
            if (logger.isDebugEnabled()) logger.debug("[hashSeedLen={}] {}/{}", hashSeedLen, decodeSize, buf.remaining());
            
            hashSeed                    = NIOAsciiUtil.getBytes(buf, hashSeedLen);
            decodeSize += hashSeedLen;
            if (logger.isDebugEnabled()) logger.debug("[hashSeed] {}/{}", decodeSize, buf.remaining());
            
        } catch (Exception e) {
            // Any failure while reading the body is turned into a PduException that carries the
            // buffer and the byte count reached so far.
            throw createPduException(e, buf, decodeSize, "decoding");
        }
                    
        // Runs after the bytes are read, so a seed of length zero is still rejected.
        validate();
        
        if (logger.isDebugEnabled()) logger.debug("-- DECODE END {}/{}", decodeSize, buf.remaining());
        
        return decodeSize;
    }        
    
    
    public int encode(ByteBuffer buf) throws PduException {
        return encode(buf, 101);
    }
    
    /**
     * The version argument is ignored because this message has a single layout.
     */
    public int decode(ByteBuffer buf, int version) throws PduException {
        return decode(buf);
    }
    
    
    public int encode(ByteBuffer buf, int version) throws PduException {
        
        int encodeSize = 0;
        
        setBodyLength();
        
        if (logger.isDebugEnabled()) logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());
        
        // Checked before anything is written, so a missing seed leaves the buffer unchanged.
        validate();
                                        
        encodeSize += encodeHeader(buf, version);                              
        
        try {
            
            NIOAsciiUtil.putInt(buf, hashSeedLen, 4);
            encodeSize += 4;
            if (logger.isDebugEnabled()) logger.debug("[hashSeedLen={}] {}/{}", hashSeedLen, encodeSize, buf.remaining());
            
            
            NIOAsciiUtil.putBytes(buf, hashSeed, hashSeedLen);
            encodeSize += hashSeedLen;
            if (logger.isDebugEnabled()) logger.debug("[hashSeed] {}/{}", encodeSize, buf.remaining());
        } catch(Exception e) {
            throw createPduException(e, buf, encodeSize, "encoding");
        }
        
        if (logger.isDebugEnabled()) logger.debug("-- ENCODE END {}/{}", encodeSize, buf.remaining());
        
        return encodeSize;        
    }
    
     
    
    
    /**
     * With a 16-byte seed the result is getHeaderLength() + 4 + 16, that is header + 20.
     */
    public int getLength() {
        int length = 0;
        
        length += getHeaderLength();
                        
        length += 4 + hashSeedLen;                   
               
        return length;
    }    
    
    public int getLength(int version) {
        return getLength();
    }
   
}
