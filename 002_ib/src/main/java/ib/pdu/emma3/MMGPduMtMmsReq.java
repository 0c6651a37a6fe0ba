/*
 * Represents an MMS mobile-terminated request and serialises it in two parts after the common
 * header. The first part is a fixed sequence: client message key, subject, content info, callback
 * and recipients, always read and written in that order. The second part is a run of optional
 * tagged fields. decode accepts these in any order until the buffer is empty. encode writes only
 * the fields that hold something other than -1, null or empty, and writes them in a fixed order.
 * getLength repeats encode's size rules so its result can be used to allocate the output buffer.
 * wordCnt, ttl, callback, recipients and the other fields used here without a declaration come
 * from MMGPduMtReq.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;
import ib.frame.util.NIOUtil;
import ib.frame.util.StringUtil;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MMS용 MT 전문.
 */
public class MMGPduMtMmsReq extends MMGPduMtReq
{
    final static Logger        logger = LoggerFactory
                                              .getLogger(MMGPduMtMmsReq.class);

    /**
     * The subject is part of the fixed first section and is framed with a 4-byte length, unlike
     * the 2-byte lengths of the other strings.
     */
    private String             subject = null;

    /**
     * -1 means unset; in that case encode and getLength leave the message-class entry out.
     */
    private short              msgClass = -1;

    /**
     * Only init assigns this holder, so it is non-null after construction; clear empties the
     * existing object rather than replacing it.
     */
    private MMGPStructAttachFileKeys attachFileKeys = null;

    public MMGPduMtMmsReq() 
    {
        init();
    }

    @Override
	public void init() 
    {
        super.init();

        setPduType(MMGPConst.PT_EMMA_MT_MMS_REQ);
        
        subject = null;
        msgClass = -1;
        attachFileKeys = new MMGPStructAttachFileKeys();
    }
    
    @Override
	public void clear()
    {
        super.clear();

        setPduType(MMGPConst.PT_EMMA_MT_MMS_REQ);
        
        subject = null;
        msgClass = -1;
        // References obtained earlier from getAttachFileKeys still point at the live holder after
        // clear, because the same object is emptied.
        attachFileKeys.clear();
    }
    

    public String getSubject() 
    {
        return subject;
    }

    public void setSubject(String subject) 
    {
        this.subject = subject;
    }

    public short getMsgClass() 
    {
        return msgClass;
    }

    public void setMsgClass(short msgClass) 
    {
        this.msgClass = msgClass;
    }

    /**
     * Delegates to the holder, which is always present after construction.
     */
    public int getAttachFileKeysCnt() {
        return attachFileKeys.getAttachFileCnt();
    }

    public MMGPStructAttachFileKeys getAttachFileKeys() {
        return attachFileKeys;
    }


    @Override
    public int decode(ByteBuffer buf) throws PduException
    {
        int decodeSize = 0;

        logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());

        // The header is read outside the try block, so a header failure is not passed through
        // createPduException.
        decodeSize += decodeHeader(buf);
        
        try 
        {
            // MT 헤더 부분 ////////////////////////////////////////////////

            // clientMsgKey
            clientMsgKey = NIOUtil.getTLVString(buf, MMGPConst.TC_CLIENT_MSG_KEY, 2);
            decodeSize += getTLVLength(2, clientMsgKey);
            
            if(logger.isDebugEnabled())
            	logger.debug("[clientMsgKey={}] {}/{}", clientMsgKey, decodeSize, buf.remaining());
            
            // subject
            subject = NIOUtil.getTLVString(buf, MMGPConst.TC_SUBJECT, 4);
            decodeSize += getTLVLength(4, subject);
            
            if(logger.isDebugEnabled())
            	logger.debug("[subject={}] {}/{}", subject, decodeSize, buf.remaining());

            // contentInfo
            int contentTag = NIOUtil.getInt(buf);
            byte[] value = NIOUtil.getLVBytes(buf, 4);
            // A new holder is built on every decode, so the content info of a previous message is
            // dropped.
            contentInfo = new MMGPStructContentInfo();
            decodeSize += 4 + contentInfo.decodeTag(contentTag, value);
            
            if(logger.isDebugEnabled())
            	logger.debug("[contentInfo] {}/{}", decodeSize, buf.remaining());
            
            // callback
            callback = NIOUtil.getTLVString(buf, MMGPConst.TC_CALLBACK, 2);
            decodeSize += getTLVLength(2, callback);
            
            if(logger.isDebugEnabled())
            	logger.debug("[callback={}] {}/{}", callback, decodeSize, buf.remaining());
            
            // recipients
            byte[] bArrRecipient = NIOUtil.getTLVBytes(buf, MMGPConst.TC_RECIPIENTS, 4);
            // Recipients are rebuilt from the value bytes. The 8 covers the 4-byte tag and 4-byte
            // length in front of those bytes, so recipients whose bytes total 30 add 38.
            recipients = new MMGPStructRecipients();
            recipients.putBytes(bArrRecipient);
            decodeSize += 8 + recipients.getLength();
            
            if(logger.isDebugEnabled())
            	logger.debug("[recipients] {}/{}", decodeSize, buf.remaining());
            
            // MT 데이터 부분 ////////////////////////////////////////////
            while(buf.hasRemaining()) {
                int fieldTagCode = NIOUtil.getInt(buf);
                decodeSize += 4;
                
                if(logger.isDebugEnabled())
                    logger.debug("[fieldTagCode={}] {}/{}", fieldTagCode, decodeSize, buf.remaining());
                
                // The tags may come in any order, and a tag that appears twice simply overwrites
                // the earlier value.
                switch(fieldTagCode) {
                    case MMGPConst.TC_WORD_CNT : // wordCnt
                        wordCnt = NIOUtil.getInt(buf);
                        decodeSize += 4;
                        
                        if(logger.isDebugEnabled())
                        	logger.debug("[wordCnt={}] {}/{}", wordCnt, decodeSize, buf.remaining());
                        
                        break;
    
                    case MMGPConst.TC_MSG_TYPE : // msgType
                        msgType = NIOUtil.getShort(buf);
                        decodeSize += 2;
                        
                        if(logger.isDebugEnabled())
                        	logger.debug("[msgType={}] {}/{}", msgType, decodeSize, buf.remaining());
                        
                        break;
    
                    case MMGPConst.TC_MSG_CLASS : // msgClass
                        // Like msgType, a short field adds 2 bytes to the 4 already counted for
                        // its tag.
                        msgClass = NIOUtil.getShort(buf);
                        decodeSize += 2;
                        
                        if(logger.isDebugEnabled())
                        	logger.debug("[msgClass={}] {}/{}", msgClass, decodeSize, buf.remaining());
                        
                        break;
    
                    case MMGPConst.TC_TTL : // ttl
                        ttl = NIOUtil.getLong(buf);
                        decodeSize += 4;
                        
                        if(logger.isDebugEnabled())
                        	logger.debug("[ttl={}] {}/{}", ttl, decodeSize, buf.remaining());
                        
                        break;
    
                    case MMGPConst.TC_PRIORITY : // priority
                        priority = NIOUtil.getString(buf, 2);
                        decodeSize += 4;
                        
                        if(logger.isDebugEnabled())
                        	logger.debug("[priority={}] {}/{}", priority, decodeSize, buf.remaining());
                        
                        break;
    
                    case MMGPConst.TC_CHARSET : // charset
                        charset = NIOUtil.getString(buf, 8);
                        decodeSize += 10;
                        
                        if(logger.isDebugEnabled())
                        	logger.debug("[charset={}] {}/{}", charset, decodeSize, buf.remaining());
                        
                        break;
    
                    case MMGPConst.TC_DATE_CLIENT_REQ : // dateClientReq
                        dateClientReq = NIOUtil.getLong(buf);
                        decodeSize += 4;
                        
                        if(logger.isDebugEnabled())
                        	logger.debug("[dateClientReq={}] {}/{}", dateClientReq, decodeSize, buf.remaining());
                        
                        break;

                    case MMGPConst.TC_ATTACH_FILE_KEYS : // attachFileKeys
                        // The attachment keys arrive as one block with a 4-byte length and are
                        // handed to the holder created in init.
                        byte[] bArrayAttachFileKeys = NIOUtil.getLVBytes(buf, 4);
                        decodeSize += getLVLength(4, bArrayAttachFileKeys);
                        attachFileKeys.putBytes(bArrayAttachFileKeys);
                        
                        if(logger.isDebugEnabled())
                        	logger.debug("[attachFileKeys] {}/{}", decodeSize, buf.remaining());
                        
                        break;
                    case MMGPConst.TC_EMMA_TAG: // emmaTag
                        // emmaTag, bridgeTag and paymentCode each carry a 2-byte length, so each
                        // adds 2 plus the decoded string's byte length; a string of 5 bytes adds
                        // 7.
                        emmaTag = NIOUtil.getLVString(buf, 2);
                        decodeSize += 2 + StringUtil.getByteLength(emmaTag);
                        
                        if(logger.isDebugEnabled())
                            logger.debug("[emmaTag={}] {}/{}", emmaTag, decodeSize, buf.remaining());
                        
                        break;
                    case MMGPConst.TC_BRIDGE_TAG: // bridgeTag
                        bridgeTag = NIOUtil.getLVString(buf, 2);
                        decodeSize += 2 + StringUtil.getByteLength(bridgeTag);
                        
                        if(logger.isDebugEnabled())
                            logger.debug("[bridgeTag={}] {}/{}", bridgeTag, decodeSize, buf.remaining());
                        
                        break;
                    case MMGPConst.TC_PAYMENT_CODE : // paymentCode
                        paymentCode = NIOUtil.getLVString(buf, 2);
                        decodeSize += 2 + StringUtil.getByteLength(paymentCode);
                        
                        if(logger.isDebugEnabled())
                            logger.debug("[paymentCode={}] {}/{}", paymentCode, decodeSize, buf.remaining());
                        
                        break;                    
                    // An unrecognised tag ends decoding. The PduException thrown here is caught
                    // below and passed through createPduException like any other failure.
                    default :
                        throw new PduException("Unknown field tag code. " + fieldTagCode);
                }
            }
        } 
        catch (Exception e) 
        {
            // Wraps every failure in the field section together with the buffer and the byte count
            // reached so far.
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
            // MT 헤더 부분 ////////////////////////////////////////////////

            // clientMsgKey
            NIOUtil.putTLVString(buf, MMGPConst.TC_CLIENT_MSG_KEY, 2, clientMsgKey);
            encodeSize += getTLVLength(2, clientMsgKey);
            
            if(logger.isDebugEnabled())
            	logger.debug("[clientMsgKey={}] {}/{}", clientMsgKey, encodeSize, buf.remaining());
            
            // subject
            NIOUtil.putTLVString(buf, MMGPConst.TC_SUBJECT, 4, subject);
            encodeSize += getTLVLength(4, subject);
            
            if(logger.isDebugEnabled())
            	logger.debug("[subject={}] {}/{}", subject, encodeSize, buf.remaining());

            // contentInfo
            NIOUtil.putTLVBytes(buf, MMGPConst.TC_CONTENT_INFO, 4, contentInfo.getBytes());
            encodeSize += 8 + contentInfo.getLength();
            
            if(logger.isDebugEnabled())
            	logger.debug("[contentInfo={}] {}/{}", encodeSize, buf.remaining());
            
            // callback
            NIOUtil.putTLVString(buf, MMGPConst.TC_CALLBACK, 2, callback);
            encodeSize += getTLVLength(2, callback);
            
            if(logger.isDebugEnabled())
            	logger.debug("[callback={}] {}/{}", callback, encodeSize, buf.remaining());
            
            // recipients
            NIOUtil.putTLVBytes(buf, MMGPConst.TC_RECIPIENTS, 4, recipients.getBytes());
            // The 8 is the 4-byte tag plus the 4-byte length written in front of the recipient
            // bytes.
            encodeSize += 8 + recipients.getLength();
            
            if(logger.isDebugEnabled())
            	logger.debug("[recipients] {}/{}", encodeSize, buf.remaining());
            
            // MT 데이터 부분 ////////////////////////////////////////////

            if (wordCnt != -1) 
            {
                NIOUtil.putTVInt(buf, MMGPConst.TC_WORD_CNT, wordCnt);
                encodeSize += 8;
                
                if(logger.isDebugEnabled())
                	logger.debug("[wordCnt={}] {}/{}", wordCnt, encodeSize, buf.remaining());
            }
            
            if (ttl != -1) 
            {
                NIOUtil.putTVLong(buf, MMGPConst.TC_TTL, ttl);
                encodeSize += 8;
                
                if(logger.isDebugEnabled())
                	logger.debug("[ttl={}] {}/{}", ttl, encodeSize, buf.remaining());
            }
            
            if (dateClientReq != -1) 
            {
                NIOUtil.putTVLong(buf, MMGPConst.TC_DATE_CLIENT_REQ, dateClientReq);
                encodeSize += 8;
                
                if(logger.isDebugEnabled())
                	logger.debug("[dateClientReq={}] {}/{}", dateClientReq, encodeSize, buf.remaining());
            }
            
            // priority and charset are written as fixed-width strings of 2 and 8 bytes, so with
            // the 4-byte tag they count 6 and 12.
            if (priority != null && priority.length() > 0) 
            {
                NIOUtil.putTVString(buf, MMGPConst.TC_PRIORITY, priority, 2);
                encodeSize += 6;
                
                if(logger.isDebugEnabled())
                	logger.debug("[priority={}] {}/{}", priority, encodeSize, buf.remaining());
            }
            
            if (charset != null && charset.length() > 0) 
            {
                NIOUtil.putTVString(buf, MMGPConst.TC_CHARSET, charset, 8);
                encodeSize += 12;
                
                if(logger.isDebugEnabled())
                	logger.debug("[charset={}] {}/{}", charset, encodeSize, buf.remaining());
            }
            
            // A short value counts 4 tag bytes plus 2, giving 6; msgType follows the same rule.
            if (msgClass != -1) 
            {
                NIOUtil.putTVShort(buf, MMGPConst.TC_MSG_CLASS, msgClass);
                encodeSize += 6;
                
                if(logger.isDebugEnabled())
                	logger.debug("[msgClass={}] {}/{}", msgClass, encodeSize, buf.remaining());
            }
            
            if (msgType != -1) 
            {
                NIOUtil.putTVShort(buf, MMGPConst.TC_MSG_TYPE, msgType);
                encodeSize += 6;
                
                if(logger.isDebugEnabled())
                	logger.debug("[msgType={}] {}/{}", msgType, encodeSize, buf.remaining());
            }

            // Keys are written only when at least one is held. An empty holder produces no entry
            // at all, and a later decode of that output then leaves its holder empty.
            if (attachFileKeys != null && attachFileKeys.getAttachFileCnt() > 0) 
            {
                byte[] bArrAttahFileKeys = attachFileKeys.getBytes();
                NIOUtil.putTLVBytes(buf, MMGPConst.TC_ATTACH_FILE_KEYS, 4, bArrAttahFileKeys);
                encodeSize += getTLVLength(4, bArrAttahFileKeys);
                
                if(logger.isDebugEnabled())
                	logger.debug("[attachFileKeys] {}/{}", encodeSize, buf.remaining());
            }
            
            // 결제 관련 Tag 와 Value 부분
            if (paymentCode != null && paymentCode.length() > 0) 
            {
                NIOUtil.putTLVString(buf, MMGPConst.TC_PAYMENT_CODE, 2, paymentCode);
                encodeSize += getTLVLength(2, paymentCode);
                
                if(logger.isDebugEnabled())
                	logger.debug("[paymentCode={}] {}/{}", paymentCode, encodeSize, buf.remaining());
            }
            
            // Like paymentCode, emmaTag and bridgeTag use 2-byte lengths and are sized from their
            // content by getTLVLength.
            if (emmaTag != null && emmaTag.length() > 0) 
            {
                NIOUtil.putTLVString(buf, MMGPConst.TC_EMMA_TAG, 2, emmaTag);
                encodeSize += getTLVLength(2, emmaTag);
                
                if(logger.isDebugEnabled())
                	logger.debug("[emmaTag={}] {}/{}", emmaTag, encodeSize, buf.remaining());
            }

            if (bridgeTag != null && bridgeTag.length() > 0) 
            {
                NIOUtil.putTLVString(buf, MMGPConst.TC_BRIDGE_TAG, 2, bridgeTag);
                encodeSize += getTLVLength(2, bridgeTag);
                
                if(logger.isDebugEnabled())
                	logger.debug("[bridgeTag={}] {}/{}", bridgeTag, encodeSize, buf.remaining());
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
        // The optional entries are summed here in a different order from encode, which does not
        // matter because only the total is used. Any change to encode's conditions or widths must
        // be repeated here, or a buffer sized from this value will not match what encode writes.
        int length = 0;

        // 헤더 길이.
        length += getHeaderLength();
        
        // clientMsgKey
        length += getTLVLength(2, clientMsgKey);
        
        // subject
        length += getTLVLength(4, subject);

        // contentInfo
        length += 8 + contentInfo.getLength();
        
        // callback
        length += getTLVLength(2, callback);
        
        // recipients
        length += 8 + recipients.getLength();
        
        if (wordCnt != -1) 
        {
            length += 8;
        }
        
        if (ttl != -1) 
        {
            length += 8;
        }
        
        if (dateClientReq != -1) 
        {
            length += 8;
        }
        
        if (priority != null && priority.length() > 0) 
        {
            length += 6;
        }
        
        if (charset != null && charset.length() > 0) 
        {
            length += 12;
        }
        
        if (msgClass != -1) 
        {
            length += 6;
        }
        
        // Counted as 8 framing bytes plus the holder's own length, matching the 4-byte tag and
        // 4-byte length that encode writes in front of the keys.
        if (attachFileKeys != null && attachFileKeys.getAttachFileCnt() > 0) 
        {
            length += 8 + attachFileKeys.getLength();
        }
        
        if (msgType != -1) 
        {
            length += 6;
        }
        
        if (paymentCode != null && paymentCode.length() > 0) 
        {
            length += getTLVLength(2, paymentCode);
        }
        
        if (emmaTag != null && emmaTag.length() > 0) 
        {
            length += getTLVLength(2, emmaTag);
        }
        
        if (bridgeTag != null && bridgeTag.length() > 0) 
        {
            length += getTLVLength(2, bridgeTag);
        }
        
        return length;
    }
}
