/*
 * Builds and parses the client authentication request in two layers. The outer frame holds a
 * header, an RSA-wrapped AES key and an AES-encrypted inner block. The inner block holds the
 * client id, the RSA-processed CI_RV_ST bytes, the crypto method, the key size and up to four
 * optional strings. A sender sets the fields, wraps the AES key with setSymmKey and processes
 * CI_RV_ST with setCI_RV_ST, then calls encode with that same AES key. A receiver calls decode
 * with the server private key, then getCI_RV_ST with the client public key.
 */
package ib.pdu.emma3;

import ib.frame.crypto.IBRSACipher;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.exception.PduException;
import ib.frame.util.NIOUtil;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MMGPduAuthClientReq extends MMGPduCryptoReq
{
    static final Logger logger = LoggerFactory.getLogger(MMGPduAuthClientReq.class);
    
    /**
     * Held only in RSA-wrapped form: setSymmKey and decode fill it, while getSymmKey and decode
     * recover the plain AES key from it.
     */
    private byte[] encSymmKey = null; /* Client Symmetric Key for Payload */
    private String clientId = null; /* Client ID */
    private byte[] encCI_RV_ST = null; /* Client Private Key encrypted. (client인증, client-server 난수, 세션타입) */
    /**
     * -1 marks unset, but encode still writes whatever value is here, because this field is not
     * optional.
     */
    private short cryptoMethod = -1; /* Crypto Method */
    private short cryptoKeySize = -1; /* Crypto Key Size */
    private String sessionType = null; /* Client Session Type. */
    private String pduVersion = null; /* Client PDU Version. */
    private String emmaVersion = null; /* Client EMMA Version. */
    private String sessionCharset = null; /* Client Session Charset. */
    
    /**
     * Resets every field to its unset marker (null or -1) and restores the PDU type, so a reused
     * instance keeps nothing from a previous decode; clear does the same after super.clear().
     */
    @Override
    public void init()
    {
        super.init();
        
        setPduType(MMGPConst.PT_AUTH_CLIENT_REQ);
        
        encSymmKey = null;
        clientId = null;
        encCI_RV_ST = null;
        cryptoMethod = -1;
        cryptoKeySize = -1;
        sessionType = null;
        pduVersion = null;
        emmaVersion = null;
        sessionCharset = null;
    }
    
    @Override
    public void clear()
    {
        super.clear();
        
        setPduType(MMGPConst.PT_AUTH_CLIENT_REQ);
        
        encSymmKey = null;
        clientId = null;
        encCI_RV_ST = null;
        cryptoMethod = -1;
        cryptoKeySize = -1;
        sessionType = null;
        pduVersion = null;
        emmaVersion = null;
        sessionCharset = null;
    }
    
    public byte[] getEncSymmKey() {
        return encSymmKey;
    }
    
    public void setEncSymmKey(byte[] encSymmKey) {
        this.encSymmKey = encSymmKey;
    }
    
    /**
     * Recovers the plain AES key from encSymmKey with the server private key, the same step decode
     * performs internally.
     */
    public byte[] getSymmKey(byte[] serverPriKey) throws Exception
    {
        IBRSACipher rsaCipher = new IBRSACipher();
        rsaCipher.init(2);
        
        return rsaCipher.doFinalPrivate(encSymmKey, serverPriKey);
    }
    
    /**
     * Wraps symmKey with the server public key and stores only the result; encode must later get
     * this same symmKey, since the receiver unwraps encSymmKey to decrypt the inner block.
     */
    public void setSymmKey(byte[] symmKey, byte[] serverPubKey) throws Exception
    {
        IBRSACipher rsaCipher = new IBRSACipher();
        rsaCipher.init(1);
        
        encSymmKey = rsaCipher.doFinalPublic(symmKey, serverPubKey);
    }
    
    public String getClientId() {
        return clientId;
    }
    
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
    
    public void setEncCI_RV_ST(byte[] encCI_RV_ST) {
        this.encCI_RV_ST = encCI_RV_ST;
    }

    public byte[] getEncCI_RV_ST() {
        return encCI_RV_ST;
    }
    
    /**
     * Processes the CI_RV_ST bytes with the client private key in the mode setSymmKey uses, so
     * getCI_RV_ST with the matching public key turns them back; must run before encode, which
     * reads encCI_RV_ST both for sizing and for output.
     */
    public void setCI_RV_ST(byte[] CI_RV_ST, byte[] clientPriKey) throws Exception
    {
        IBRSACipher rsaCipher = new IBRSACipher();
        rsaCipher.init(1);
        
        encCI_RV_ST = rsaCipher.doFinalPrivate(CI_RV_ST, clientPriKey);
    }
    
    /**
     * Reverses setCI_RV_ST with the client public key; after decode this is how the receiver reads
     * the client authentication data.
     */
    public byte[] getCI_RV_ST(byte[] clientPubKey) throws Exception
    {
        IBRSACipher rsaCipher = new IBRSACipher();
        rsaCipher.init(2);
        
        return rsaCipher.doFinalPublic(encCI_RV_ST, clientPubKey);
    }

    public short getCryptoMethod() {
        return cryptoMethod;
    }

    public void setCryptoMethod(short cryptoMethod) {
        this.cryptoMethod = cryptoMethod;
    }
    
    public short getCryptoKeySize() {
        return cryptoKeySize;
    }

    public void setCryptoKeySize(short cryptoKeySize) {
        this.cryptoKeySize = cryptoKeySize;
    }
    
    public String getSessionType() {
        return sessionType;
    }
    
    public void setSessionType(String sessionType) {
        this.sessionType = sessionType;
    }
    
    public String getPduVersion() {
        return pduVersion;
    }
    
    public void setPduVersion(String pduVersion) {
        this.pduVersion = pduVersion;
    }
    
    public String getEmmaVersion() {
        return emmaVersion;
    }
    
    public void setEmmaVersion(String emmaVersion) {
        this.emmaVersion = emmaVersion;
    }
    
    public String getSessionCharset() {
        return sessionCharset;
    }
    
    public void setSessionCharset(String sessionCharset) {
        this.sessionCharset = sessionCharset;
    }

    /**
     * Returns the byte count of the outer frame only (header plus both outer TLVs); bytes read
     * from the decrypted inner block are not counted, and TLVencodeSize only feeds the debug logs.
     */
    @Override
    public int decode(ByteBuffer buf, byte[] serverPriKey) throws PduException
    {
        int decodeSize = 0;
        int TLVencodeSize = 0;
        byte[] symmKey = null;
        byte[] encTLV = null;
        byte[] plainTLV = null;
        
        ByteBuffer bufTLV = null;
        
        logger.debug("-- DECODE START");
        
        // Read outside the try, so exceptions from the header propagate unwrapped.
        decodeSize += decodeHeader(buf);

        try {
            IBSymmAESCipher aesCipher = new IBSymmAESCipher();
            IBRSACipher     rsaCipher = new IBRSACipher();
            rsaCipher.init(2);
            
            // Outer order is fixed: first the key TLV with a 2-byte length, then the encrypted
            // block TLV with a 4-byte length.
            encSymmKey = NIOUtil.getTLVBytes(buf, MMGPConst.TC_ENCRYPTED_SYMM_KEY, 2);
            decodeSize += getTLVLength(2, encSymmKey);
            
            if (logger.isDebugEnabled())
            {
                logger.debug("[encSymmKey] {}/{}", decodeSize, buf.remaining());
            }
            
            encTLV = NIOUtil.getTLVBytes(buf, MMGPConst.TC_ENCRYPTED_TLV, 4);
            decodeSize += getTLVLength(4, encTLV);
            
            if (logger.isDebugEnabled())
            {
                logger.debug("[encTLV] {}/{}", decodeSize, buf.remaining());
            }
            
            // The AES key is available only after both outer TLVs are read; it is unwrapped with
            // the server private key and used once, for the inner block.
            symmKey = rsaCipher.doFinalPrivate(encSymmKey, serverPriKey);
            
            if (logger.isDebugEnabled())
            {
                logger.debug("[symmKey] decryption ok.");
            }
            
            aesCipher.init(false, symmKey);
            
            plainTLV = aesCipher.doFinal(encTLV, 0);
            
            // Copying into a fresh buffer and flipping sets position 0 and the limit at the
            // plaintext length, so the field reads below stay inside the decrypted block.
            bufTLV = ByteBuffer.allocate(plainTLV.length);
            bufTLV.put(plainTLV).flip();
            
            if (logger.isDebugEnabled())
            {
                logger.debug("[encTLV] decryption ok. {}/{}", TLVencodeSize, bufTLV.remaining());
            }
            
            // The client id fills a fixed 20-byte slot; trim strips the padding around it.
            clientId = NIOUtil.getString(bufTLV, 20).trim();
            TLVencodeSize += 20;
            
            if (logger.isDebugEnabled())
            {
                logger.debug("[clientId={}] clieint ok. {}/{}", clientId, TLVencodeSize, bufTLV.remaining());
            }
            
            encCI_RV_ST = NIOUtil.getTLVBytes(bufTLV, MMGPConst.TC_CI_RV_ST, 2);
            // The counts add 4 bytes on top of each field's value part: this TLV adds 4 plus its
            // length-and-value size, a TV short 6 (4 + 2), a 4-char TV string 8 and a 16-char one
            // 20.
            TLVencodeSize += 4 + getLVLength(2, encCI_RV_ST);
            
            if (logger.isDebugEnabled())
            {
                logger.debug("[encCI_RV_ST] encCI_RV_ST ok. {}/{}", TLVencodeSize, bufTLV.remaining());
            }
            
            // The remaining fields are read in the order encode writes them: method, key size,
            // session type, PDU version, EMMA version, charset.
            cryptoMethod = NIOUtil.getTVShort(bufTLV, MMGPConst.TC_CRYPTO_METHOD);
            TLVencodeSize += 6;
            
            if (logger.isDebugEnabled())
            {
                logger.debug("[cryptoMethod={}] encCI_RV_ST ok. {}/{}", cryptoMethod, TLVencodeSize, bufTLV.remaining());
            }
            
            cryptoKeySize = NIOUtil.getTVShort(bufTLV, MMGPConst.TC_CRYPTO_KEY_SIZE);
            TLVencodeSize += 6;
            
            if (logger.isDebugEnabled())
            {
                logger.debug("[cryptoKeySize={}] encCI_RV_ST ok. {}/{}", cryptoKeySize, TLVencodeSize, bufTLV.remaining());
            }
            
            sessionType = NIOUtil.getTVString(bufTLV, MMGPConst.TC_SESSION_TYPE, 4);
            TLVencodeSize += 8;
            
            if (logger.isDebugEnabled())
            {
                logger.debug("[sessionType={}] encCI_RV_ST ok. {}/{}", sessionType, TLVencodeSize, bufTLV.remaining());
            }
            
            
            pduVersion = NIOUtil.getTVString(bufTLV, MMGPConst.TC_PDU_VERSION, 16);
            TLVencodeSize += 20;
            
            if (logger.isDebugEnabled())
            {
                logger.debug("[pduVersion={}] encCI_RV_ST ok. {}/{}", pduVersion, TLVencodeSize, bufTLV.remaining());
            }
            
            emmaVersion = NIOUtil.getTVString(bufTLV, MMGPConst.TC_EMMA_VERSION, 16);
            TLVencodeSize += 20;
            
            if (logger.isDebugEnabled())
            {
                logger.debug("[emmaVersion={}] encCI_RV_ST ok. {}/{}", emmaVersion, TLVencodeSize, bufTLV.remaining());
            }
            
            sessionCharset = NIOUtil.getTVString(bufTLV, MMGPConst.TC_SESSION_CHARSET, 16);
            TLVencodeSize += 20;
            
            if (logger.isDebugEnabled())
            {
                logger.debug("[sessionCharset={}] encCI_RV_ST ok. {}/{}", sessionCharset, TLVencodeSize, bufTLV.remaining());
            }
        }
        catch (PduException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw createPduException(e, buf, decodeSize, "decoding");
        }

        logger.debug("-- DECODE END");
        
        return decodeSize;
    }

    /**
     * Encrypts the inner block with symmKey, then builds a buffer sized exactly for the header and
     * both outer TLVs and returns it flipped. It needs encSymmKey and encCI_RV_ST set beforehand,
     * and symmKey must be the key wrapped in encSymmKey.
     */
    @Override
    public ByteBuffer encode(byte[] symmKey) throws PduException
    {
        int encodeSize = 0;

        byte[] encTLV = null;

        ByteBuffer buf = null;
        
        logger.debug("-- ENCODE START");

        try
        {
            int plnEncodeSize = 0;
            // Sized by getPlainTLVLength, which must match the puts below byte for byte: the whole
            // backing array is encrypted later, so an oversized buffer would add trailing zero
            // bytes to the plaintext and an undersized one overflows.
            ByteBuffer plnTLV = ByteBuffer.allocate(getPlainTLVLength());
        
            IBSymmAESCipher aesCipher = new IBSymmAESCipher();
            
            aesCipher.init(true, symmKey);
            
            // clientId is written into a fixed 20-byte slot, matching the 20-byte read in decode.
            NIOUtil.putString(plnTLV, clientId, 20);
            plnEncodeSize += 20;
            
            if (logger.isDebugEnabled())
            {
                logger.debug("[clientId={}] plain encode ok. {}/{}", clientId, plnEncodeSize, plnTLV.remaining());
            }
            
            NIOUtil.putTLVBytes(plnTLV, MMGPConst.TC_CI_RV_ST, 2, encCI_RV_ST);
            plnEncodeSize += getTLVLength(2, encCI_RV_ST);
            
            if (logger.isDebugEnabled())
            {
                logger.debug("[encCI_RV_ST] plain encode ok.");
            }
            
            NIOUtil.putTVShort(plnTLV, MMGPConst.TC_CRYPTO_METHOD, cryptoMethod);
            plnEncodeSize += 6;
            
            if (logger.isDebugEnabled()) {
                logger.debug("[cryptoMethod={}] plain encode ok. {}/{}", cryptoMethod, plnEncodeSize, plnTLV.remaining());
            }
            
            NIOUtil.putTVShort(plnTLV, MMGPConst.TC_CRYPTO_KEY_SIZE, cryptoKeySize);
            plnEncodeSize += 6;
            
            if (logger.isDebugEnabled())
            {
                logger.debug("[cryptoKeySize={}] plain encode ok. {}/{}", cryptoKeySize, plnEncodeSize, plnTLV.remaining());
            }
            
            // Optional strings are written only when non-null and non-empty, the same tests
            // getPlainTLVLength uses, so the buffer fills exactly.
            if (sessionType != null && sessionType.length() > 0)
            {
                NIOUtil.putTVString(plnTLV, MMGPConst.TC_SESSION_TYPE, sessionType, 4);
                plnEncodeSize += 8;
                
                if (logger.isDebugEnabled())
                {
                    logger.debug("[sessionType={}] plain encode ok. {}/{}", sessionType, plnEncodeSize, plnTLV.remaining());
                }
            }
            
            if (pduVersion != null && pduVersion.length() > 0)
            {
                NIOUtil.putTVString(plnTLV, MMGPConst.TC_PDU_VERSION, pduVersion, 16);
                plnEncodeSize += 20;
                
                if (logger.isDebugEnabled())
                {
                    logger.debug("[pduVersion={}] plain encode ok. {}/{}", pduVersion, plnEncodeSize, plnTLV.remaining());
                }
            }
            
            if (emmaVersion != null && emmaVersion.length() > 0)
            {
                NIOUtil.putTVString(plnTLV, MMGPConst.TC_EMMA_VERSION, emmaVersion, 16);
                plnEncodeSize += 20;
                
                if (logger.isDebugEnabled())
                {
                    logger.debug("[emmaVersion={}] plain encode ok. {}/{}", emmaVersion, plnEncodeSize, plnTLV.remaining());
                }
            }
            
            if (sessionCharset != null && sessionCharset.length() > 0)
            {
                NIOUtil.putTVString(plnTLV, MMGPConst.TC_SESSION_CHARSET, sessionCharset, 16);
                plnEncodeSize += 20;
                
                if (logger.isDebugEnabled())
                {
                    logger.debug("[sessionCharset={}] plain encode ok. {}/{}", sessionCharset, plnEncodeSize, plnTLV.remaining());
                }
            }
            
            plnTLV.flip();
            
            if (logger.isDebugEnabled())
            {
                logger.debug("[plain TLV] plain encode ok.");
            }
            
            // array() returns the entire backing array regardless of position; this equals the
            // written bytes only because the allocation was exact.
            encTLV = aesCipher.doFinal(plnTLV.array(), 0);
            
            if (logger.isDebugEnabled())
            {
                logger.debug("[plain TLV] encryption ok.");
            }
        }
        catch (Exception e)
        {
            throw new PduException(e.getMessage(),e);
        }
        
        try
        {
            int reqLen = 0;
            
            // Example: with header H, key TLV K and block TLV T, reqLen is H + K + T, and the
            // header is told the body length K + T.
            reqLen += getHeaderLength();
            reqLen += getTLVLength(2, encSymmKey);
            reqLen += getTLVLength(4, encTLV);
    
            buf = ByteBuffer.allocate(reqLen);

            encodeSize += encodeHeader(buf, reqLen - getHeaderLength());
            
            NIOUtil.putTLVBytes(buf, MMGPConst.TC_ENCRYPTED_SYMM_KEY, 2, encSymmKey);
            encodeSize += getTLVLength(2, encSymmKey);
            
            if (logger.isDebugEnabled())
            {
                logger.debug("[encSymmKey] {}/{}", encodeSize, buf.remaining());
            }
            
            NIOUtil.putTLVBytes(buf, MMGPConst.TC_ENCRYPTED_TLV, 4, encTLV);
            encodeSize += getTLVLength(4, encTLV);
            
            if (logger.isDebugEnabled())
            {
                logger.debug("[encTLV] {}/{}", encodeSize, buf.remaining());
            }

            // Flipping lets the caller read from the start up to the last written byte.
            buf.flip();
        }
        catch (PduException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw createPduException(e, buf, encodeSize, "encoding");
        }

        logger.debug("-- ENCODE END");
        
        return buf;
    }
    
    /**
     * Mirrors encode: 20 for the client id, the CI_RV_ST TLV, 12 for the two 6-byte shorts, then 8
     * or 20 for each optional string present. With all four present the total is 100 plus the TLV;
     * with none, 32 plus it.
     */
    private int getPlainTLVLength()
    {
        int len = 0;
        
        len += 20;
        len += getTLVLength(2, encCI_RV_ST);
        len += 12;
        
        if (sessionType != null && sessionType.length() > 0)
        {
            len += 8;
        }
        
        if (pduVersion != null && pduVersion.length() > 0)
        {
            len += 20;
        }
        
        if (emmaVersion != null && emmaVersion.length() > 0)
        {
            len += 20;
        }
        
        if (sessionCharset != null && sessionCharset.length() > 0)
        {
            len += 20;
        }
        
        return len;
    }
}
