/*
 * Carries the server's answer to the client authentication request as a single int result code
 * after the common header, with no encryption. The constructor, init and clear set the PDU type
 * and mark the code unset with -1. Encode and decode handle the header first, then the code.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;
import ib.frame.util.NIOUtil;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MMGPduAuthClientRes extends MMGPdu
{
    static final Logger logger = LoggerFactory.getLogger(MMGPduAuthClientRes.class);
    
    private int authResCode = -1;

    /**
     * Calls init so that a new instance already has its PDU type and the -1 marker.
     */
    public MMGPduAuthClientRes()
    {
        init();
    }

    @Override
    public void init()
    {
        super.init();

        setPduType(MMGPConst.PT_AUTH_CLIENT_RES);
        
        authResCode = -1;
    }

    @Override
    public void clear()
    {
        super.clear();

        setPduType(MMGPConst.PT_AUTH_CLIENT_RES);
        
        authResCode = -1;
    }

    public int getAuthResCode() {
        return authResCode;
    }

    public void setAuthResCode(int authResCode) {
        this.authResCode = authResCode;
    }

    /**
     * The header is decoded outside the try, so its failures propagate unwrapped; errors while
     * reading the code are wrapped with the buffer and the count so far.
     */
    @Override
    public int decode(ByteBuffer buf) throws PduException
    {
        int decodeSize = 0;

        logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());

        decodeSize += decodeHeader(buf);

        try
        {
            authResCode = NIOUtil.getInt(buf);
            decodeSize += 4 + 4;
            
            if (logger.isDebugEnabled())
            {
                logger.debug("[authResCode={}] {}/{}", authResCode, decodeSize, buf.remaining());
            }
        }
        catch (Exception e)
        {
            throw createPduException(e, buf, decodeSize, "decoding");
        }

        logger.debug("-- DECODE END {}/{}", decodeSize, buf.remaining());

        return decodeSize;
    }

    /**
     * Writes into the caller's buffer, which needs getLength() bytes of room from its position;
     * the buffer is not flipped here.
     */
    @Override
    public int encode(ByteBuffer buf) throws PduException
    {
        int encodeSize = 0;

        logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());

        encodeSize += encodeHeader(buf);
        
        try
        {
            NIOUtil.putInt(buf, authResCode);
            encodeSize += 4 + 4;

            if (logger.isDebugEnabled())
            {
                logger.debug("[authResCode={}] {}/{}", authResCode, encodeSize, buf.remaining());
            }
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
        int length = 0;

        length += getHeaderLength();
        length += 4;

        return length;
    }
}
