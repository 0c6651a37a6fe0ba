/*
 * Holds the response to an MT file request and converts it to and from its wire form. The form is
 * a common header, then a 4-byte result code, then a fixed 20-byte rsId field, then the client
 * message key as a tagged entry with a 2-byte length. decode and encode walk these fields in the
 * same order and each returns the number of bytes it counted. getLength adds up the same sizes, so
 * a caller can size a buffer before calling encode. init and clear both restore this PDU's type
 * and the unset defaults, so one instance can be reused from message to message.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;
import ib.frame.util.NIOUtil;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MMGPduMtFileRes extends MMGPdu
{
    static final Logger logger = LoggerFactory.getLogger(MMGPduMtFileRes.class);

    /**
     * -1 stands for a result code that was never set; encode writes the field as it is, so an
     * instance that was never filled in goes out with -1.
     */
    private int      mtResCode   = -1;

    private String   rsId        = null;

    private String   clientMsgKey = null;

    public MMGPduMtFileRes() 
    {
        init();
    }

    @Override
    public void init()
    {
        // The type is set after super.init(), so the value left on the instance is this PDU's own
        // type whatever the base reset does.
        super.init();
        
        setPduType(MMGPConst.PT_EMMA_MT_FILE_RES);
        
        mtResCode = -1;
        rsId = null;
        clientMsgKey = null;
    }
    
    @Override
    public void clear()
    {
        super.clear();

        setPduType(MMGPConst.PT_EMMA_MT_FILE_RES);
        
        mtResCode = -1;
        rsId = null;
        clientMsgKey = null;
    }
    
    public int getMtResCode() {
        return mtResCode;
    }

    public void setMtResCode(int mtResCode) {
        this.mtResCode = mtResCode;
    }

    public String getRsId() {
        return rsId;
    }

    public void setRsId(String rsId) {
        this.rsId = rsId;
    }
    
    public String getClientMsgKey() {
        return clientMsgKey;
    }

    public void setClientMsgKey(String clientMsgKey) {
        this.clientMsgKey = clientMsgKey;
    }

    @Override
    public int decode(ByteBuffer buf) throws PduException
    {
        int decodeSize = 0;

        logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());

        // The header is read outside the try block, so a header failure is not passed through
        // createPduException; the running count starts with the header's byte size.
        decodeSize += decodeHeader(buf);
        
        try 
        {
            // mtResCode
            mtResCode = NIOUtil.getInt(buf);
            decodeSize += 4;
            
            if(logger.isDebugEnabled())
            	logger.debug("[mtResCode={}] {}/{}", mtResCode, decodeSize, buf.remaining());
                        
            // rsId
            rsId = NIOUtil.getString(buf, 20);
            // rsId always consumes 20 bytes of the buffer, however long the resulting string is,
            // so the count grows by a fixed 20.
            decodeSize += 20;
            
            if(logger.isDebugEnabled())
            	logger.debug("[rsId={}] {}/{}", rsId, decodeSize, buf.remaining());

            // clientMsgKey
            clientMsgKey = NIOUtil.getTLVString(buf, MMGPConst.TC_CLIENT_MSG_KEY, 2);
            // The key's size depends on its content, so the count is taken from the decoded string
            // rather than from a constant.
            decodeSize += getTLVLength(2, clientMsgKey);
            
            if(logger.isDebugEnabled())
            	logger.debug("[clientMsgKey={}] {}/{}", clientMsgKey, decodeSize, buf.remaining());            
        } 
        catch (Exception e) 
        {
            // Any failure in the field reads, buffer underflow included, is handed to
            // createPduException together with the buffer and the byte count reached so far.
            throw createPduException(e, buf, decodeSize, "decoding");
        }
        
        logger.debug("-- DECODE END {}/{}", decodeSize, buf.remaining());

        return decodeSize;
    }

    @Override
    public int encode(ByteBuffer buf) throws PduException
    {
        int encodeSize = 0;
        
        logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());
        
        // As in decode, the header is written outside the try block.
        encodeSize += encodeHeader(buf);
        
        try 
        {
            // mtResCode
            NIOUtil.putInt(buf, mtResCode);
            encodeSize += 4;
            
            if(logger.isDebugEnabled())
            	logger.debug("[mtResCode={}] {}/{}", mtResCode, encodeSize, buf.remaining());
            
            // rsId
            NIOUtil.putString(buf, rsId, 20);
            // rsId is written into a fixed 20-byte slot, so the size counted here does not depend
            // on the string.
            encodeSize += 20;
            
            if(logger.isDebugEnabled())
            	logger.debug("[rsId={}] {}/{}", rsId, encodeSize, buf.remaining());
            
            // clientMsgKey
            NIOUtil.putTLVString(buf, MMGPConst.TC_CLIENT_MSG_KEY, 2, clientMsgKey);
            encodeSize += getTLVLength(2, clientMsgKey);
            
            if(logger.isDebugEnabled())
            	logger.debug("[clientMsgKey={}] {}/{}", clientMsgKey, encodeSize, buf.remaining());            
        } 
        catch (Exception e) 
        {
            throw createPduException(e, buf, encodeSize, "encoding");
        }
        
        logger.debug("-- ENCODE END {}/{}", encodeSize, buf.remaining());

        return encodeSize;
    }

    @Override
    public int getLength()
    {
        // The result must stay equal to what encode returns. For a header of H bytes it is H + 4 +
        // 20 plus the tagged size of clientMsgKey, whatever mtResCode and rsId hold.
        int length = 0;

        // 헤더 길이.
        length += getHeaderLength();
        
        // mtResCode
        length += 4;
        
        // rsId
        length += 20;
        
        // clientMsgKey
        length += getTLVLength(2, clientMsgKey);
        
        return length;
    }
}
