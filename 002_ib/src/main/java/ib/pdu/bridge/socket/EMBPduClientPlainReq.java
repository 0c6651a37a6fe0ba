/*
 * Represents a client's plain login request. It has a 20-byte client id, a length-prefixed
 * password and a 4-byte session type, and from version 101 on these are followed by optional
 * tagged fields for a client group code and a report-receipt flag. Every encode, decode and length
 * path chooses between the version 100 and version 101 body by comparing a version with
 * EMBPConst.EMBP_VERSION_100. The one-argument forms use the version stored in the header, and the
 * two-argument forms use the caller's value. The setters derive the byte-length fields from the
 * strings, so fields should be set through them before encoding.
 */
package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;
import ib.pdu.bridge.EMBPConst;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMBPduClientPlainReq extends EMBPdu {
    
    static final Logger logger = LoggerFactory.getLogger(EMBPduClientPlainReq.class);
    
    
    private String clientId = null;
    
    /**
     * Byte length of the password in the platform default charset, not its character count. It is
     * -1 until set or decoded, and it drives both the length prefix and getLength.
     */
    private int clientPasswordLen = -1;
    private String clientPassword = null;
    
    private int sessionType = -1;
    
    /**
     * Is -1 when never set and 0 after setClientGroupCode received null or an empty string. The
     * code goes on the wire only when this is positive and the code is non-empty.
     */
    private int clientGroupCodeLen = -1;
    private String clientGroupCode = null;
    
    /**
     * Under version 100 decoding forces this to true, and encoding requires it to be true. Under
     * version 101 it travels as an optional field, and only when true.
     */
    private boolean reportRecvYn = false;
    
    public EMBPduClientPlainReq() {
        init();
    }
    
    @Override
    public void init() {
        super.init();
        
        setPduType(                     EMBPConst.PDU_TYPE_CLIENT_PLAIN_REQ);
        setPduVersion(                  101);
        
        clientId = null;
        
        clientPasswordLen = -1;
        clientPassword = null;
        
        sessionType = -1;
        
        clientGroupCodeLen = -1;
        clientGroupCode = null;
        
        reportRecvYn = false;

    }
    
    @Override
    public void clear() {
        super.clear();
        
        setPduType(                     EMBPConst.PDU_TYPE_CLIENT_PLAIN_REQ);
        setPduVersion(                  101);
        
        clientId = null;
        
        clientPasswordLen = -1;
        clientPassword = null;
        
        sessionType = -1;
        
        clientGroupCodeLen = -1;
        clientGroupCode = null;
        
        reportRecvYn = false;
    }
    
    
    public String getClientId() {
        return clientId;
    }    
    
    public void setClientId(String clientId) {
        this.clientId = clientId;        
    }
    
    public String getClientPassword() {
        return clientPassword;    
    }
    
    /**
     * Stores the byte count, so a password of 3 characters that the default charset encodes as 6
     * bytes records 6. A null argument throws NullPointerException from getBytes after the field
     * is already null.
     */
    public void setClientPassword(String clientPassword) {
        this.clientPassword = clientPassword;
        this.clientPasswordLen = clientPassword.getBytes().length;
    }
    
    public int getSessionType() {
        return sessionType;
    }
    
    public void setSessionType(int sessionType) {
        this.sessionType = sessionType;
    }
    
    public String getClientGroupCode() {
        return clientGroupCode;
    }
    
    /**
     * An empty string is stored as null with length 0, which keeps the group code out of encoded
     * version 101 bodies and out of getLengthV101.
     */
    public void setClientGroupCode(String clientGroupCode) {
        if (clientGroupCode != null && clientGroupCode.length() > 0) {
            this.clientGroupCode = clientGroupCode;        
            this.clientGroupCodeLen = clientGroupCode.getBytes().length;
        } else {
            this.clientGroupCode = null;        
            this.clientGroupCodeLen = 0;
        }
    }
    
    public int getClientGroupCodeLen() {
        return clientGroupCodeLen;
    }
    
    public boolean getReportRecvYn() {
        return this.reportRecvYn;
    }
    
    public void setReportRecvYn(boolean isReportReceiveYn) {
        this.reportRecvYn = isReportReceiveYn;
    }                
    
    /**
     * Only the header is validated. A missing id, password or session type is not rejected here;
     * check() reports those.
     */
    public void validate() throws PduException {
        validateHeader();        
    }  
    
    
    public int decode(ByteBuffer buf) throws PduException {
        
        int decodeSize = 0;

        if (logger.isDebugEnabled()) logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());
        decodeSize += decodeHeader(buf);                                            
        try {                    
            // decodeHeader has already run, so this compares the version just read from the
            // buffer's header.
            if ( getPduVersion() <= EMBPConst.EMBP_VERSION_100) {
                decodeSize += decodeBodyV100(buf);
            } else {
                decodeSize += decodeBodyV101(buf);
            }                                         
        } catch( PduException e) {
            throw e;    
        } catch (Exception e) {
            throw createPduException(e, buf, decodeSize, "decoding");
        }
        validate();
        
        if (logger.isDebugEnabled()) logger.debug("-- DECODE END");
        
        return decodeSize;
        
    }         
    
    public int encode(ByteBuffer buf) throws PduException {
        
        int encodeSize = 0;
        
        setBodyLength();        

        if (logger.isDebugEnabled()) logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());
        // Validation happens before the header is written, so a header failure leaves the buffer
        // unchanged.
        validate();
         
        encodeSize += encodeHeader(buf, getPduVersion());                               
        try {            
            // Uses the version stored on this object, which is 101 after init or clear unless
            // changed.
            if ( getPduVersion() <= EMBPConst.EMBP_VERSION_100) {
                encodeSize += encodeBodyV100(buf);
            } else {
                encodeSize += encodeBodyV101(buf);
            }                                                              
        } catch( PduException e) {
            throw e;    
        } catch(Exception e) {
            throw createPduException(e, buf, encodeSize, "encoding");
        }
        if (logger.isDebugEnabled()) logger.debug("-- ENCODE END");
        
        return encodeSize;        
    }
    
    /**
     * Unlike decode(buf), this picks the body layout from the version argument, even if the header
     * just read carries a different version.
     */
    public int decode(ByteBuffer buf, int version) throws PduException {
        int decodeSize = 0;

        if (logger.isDebugEnabled()) logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());
        decodeSize += decodeHeader(buf);                                            
        try {                    
            if ( version <= EMBPConst.EMBP_VERSION_100) {
                decodeSize += decodeBodyV100(buf);
            } else {
                decodeSize += decodeBodyV101(buf);
            }                                         
        } catch( PduException e) {
            throw e;    
        } catch (Exception e) {
            throw createPduException(e, buf, decodeSize, "decoding");
        }
        
        validate();
        
        if (logger.isDebugEnabled()) logger.debug("-- DECODE END");
        
        return decodeSize;
        
    }         
    
    /**
     * The body length, header and body layout all follow the version argument rather than the
     * stored version, so a version 101 object can be written in the version 100 layout.
     */
    public int encode(ByteBuffer buf, int version) throws PduException {
        int encodeSize = 0;
        
        setBodyLength(version);        

        if (logger.isDebugEnabled()) logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());
        
        validate();
         
        encodeSize += encodeHeader(buf, version);                               
        
        try {            
            if ( version <= EMBPConst.EMBP_VERSION_100) {
                encodeSize += encodeBodyV100(buf);
            } else {
                encodeSize += encodeBodyV101(buf);
            }                                                            
        } catch( PduException e) {
            throw e;        
        } catch(Exception e) {
            throw createPduException(e, buf, encodeSize, "encoding");
        }
        
        if (logger.isDebugEnabled()) logger.debug("-- ENCODE END");
        
        return encodeSize;        
    }
        
    /**
     * Reads the fixed version 100 body: id, password length, password and session type, with no
     * optional fields. This layout has no report flag, so the flag is set to true after the fields
     * are read.
     */
    private int decodeBodyV100(ByteBuffer buf) throws PduException {
        int decodeSize = 0;
        try {
                    
            // The id fills a fixed 20-byte slot and is trimmed, so padding from a shorter id is
            // dropped.
            clientId                        = NIOAsciiUtil.getString(buf, 20).trim();                        
            decodeSize += 20;
            if (logger.isDebugEnabled()) logger.debug("[clientId={}] {}/{}", clientId, decodeSize, buf.remaining());

            clientPasswordLen               = NIOAsciiUtil.getInt(buf,4);
            decodeSize += 4;
            if (logger.isDebugEnabled()) logger.debug("[clientPasswordLen={}] {}/{}", clientPasswordLen, decodeSize, buf.remaining());

            // The password is trimmed after reading, but clientPasswordLen keeps the wire length,
            // so the two can differ if the password had surrounding spaces.
            clientPassword            = NIOAsciiUtil.getString(buf, clientPasswordLen).trim();            
            decodeSize += clientPasswordLen;
            if (logger.isDebugEnabled()) logger.debug("[clientPassword=****] {}/{}", decodeSize, buf.remaining());

            sessionType                     = NIOAsciiUtil.getInt(buf,4);
            decodeSize += 4;
            if (logger.isDebugEnabled()) logger.debug("[sessionType={}] {}/{}", sessionType, decodeSize, buf.remaining());

            //protocol version 100이면 무조건 수신 보고 사용함.
            reportRecvYn = true;
            
        } catch(Exception e) {            
            throw createPduException(e, buf, decodeSize, "decoding");          
        }
        
        return decodeSize;
    }
    
    private int encodeBodyV100(ByteBuffer buf) throws PduException {
        
        int encodeSize = 0;

        // The version 100 layout cannot carry a false flag, so encoding refuses. This check is
        // outside the try block, so the exception reaches the caller directly.
        if ( !reportRecvYn ) throw new PduException("Cat't encode Pdu. reportRecvYn is false.");
        
        try {
            
            // The width of 20 matches the fixed slot that the decoder reads back with
            // getString(buf, 20).
            NIOAsciiUtil.putString(buf, clientId, 20);            
            encodeSize += 20;
            if (logger.isDebugEnabled()) logger.debug("[clientId={}] {}/{}", clientId, encodeSize, buf.remaining());                        
        
            NIOAsciiUtil.putInt(buf, clientPasswordLen, 4);
            encodeSize += 4;
            if (logger.isDebugEnabled()) logger.debug("[clientPasswordLen={}] {}/{}", clientPasswordLen, encodeSize, buf.remaining());
        
            // Writes clientPasswordLen bytes, which setClientPassword computed as the byte length,
            // so the prefix and the data agree.
            NIOAsciiUtil.putString(buf, clientPassword, clientPasswordLen);
            encodeSize += clientPasswordLen;
            if (logger.isDebugEnabled()) logger.debug("[clientPassword=****] {}/{}", encodeSize, buf.remaining()); 
            
            NIOAsciiUtil.putInt(buf, sessionType, 4);
            encodeSize += 4;
            if (logger.isDebugEnabled()) logger.debug("[sessionType={}] {}/{}", sessionType, encodeSize, buf.remaining());
            
        
        } catch(Exception e) {
            throw createPduException(e, buf, encodeSize, "encoding");
        }
        
        return encodeSize;
    }
    
    /**
     * Reads the same four fixed fields as version 100 and then any number of tagged optional
     * fields. The report flag keeps its current value when its tag is absent.
     */
    private int decodeBodyV101(ByteBuffer buf) throws PduException {
        int decodeSize = 0;
        try {
                    
            clientId                        = NIOAsciiUtil.getString(buf, 20).trim();                        
            decodeSize += 20;
            if (logger.isDebugEnabled()) logger.debug("[clientId={}] {}/{}", clientId, decodeSize, buf.remaining());

            clientPasswordLen               = NIOAsciiUtil.getInt(buf,4);
            decodeSize += 4;
            if (logger.isDebugEnabled()) logger.debug("[clientPasswordLen={}] {}/{}", clientPasswordLen, decodeSize, buf.remaining());

            clientPassword            = NIOAsciiUtil.getString(buf, clientPasswordLen).trim();            
            decodeSize += clientPasswordLen;
            if (logger.isDebugEnabled()) logger.debug("[clientPassword=****] {}/{}", decodeSize, buf.remaining());

            sessionType                     = NIOAsciiUtil.getInt(buf,4);
            decodeSize += 4;
            if (logger.isDebugEnabled()) logger.debug("[sessionType={}] {}/{}", sessionType, decodeSize, buf.remaining());

            //protocol version 101부터 optional field
            int optionalFieldCode = 0;
            
            // Every byte still in the buffer is treated as optional fields, so the buffer has to
            // end where this message ends. Each field starts with a 4-byte tag.
            while(buf.hasRemaining()) {
                                               
                optionalFieldCode = NIOAsciiUtil.getInt(buf, 4);
                decodeSize += 4;
                logger.debug("[OptionalCode={}] {}/{}", optionalFieldCode, decodeSize, buf.remaining());

                switch (optionalFieldCode) {                                     
                    case EMBPConst.OPTIONAL_REPORT_RECV_YN_TAG:                            
                        // The flag is one byte; any value other than "Y", including "N", gives
                        // false.
                        this.reportRecvYn = NIOAsciiUtil.getString(buf,1).equals("Y");        
                        decodeSize++;
                        if (logger.isDebugEnabled()) logger.debug("[reportRecvYn={}] {}/{}", reportRecvYn, decodeSize, buf.remaining());

                        break;
                                            
                    case EMBPConst.OPTIONAL_CLIENT_GROUP_CODE:
                        // The group code is length-prefixed and, unlike the id and the password,
                        // is not trimmed.
                        clientGroupCodeLen = NIOAsciiUtil.getInt(buf, 4);
                        decodeSize += 4;
                        if (logger.isDebugEnabled()) logger.debug("[clientGroupCodeLen={}] {}/{}", clientGroupCodeLen, decodeSize, buf.remaining());

                        clientGroupCode    = NIOAsciiUtil.getString(buf, clientGroupCodeLen);
                        decodeSize += clientGroupCodeLen;
                        if (logger.isDebugEnabled()) logger.debug("[clientGroupCode={}] {}/{}", clientGroupCode, decodeSize, buf.remaining());

                        break;
                                            
                    default:                        
                        // The stream does not say how long an unrecognised tag's data is, so
                        // decoding stops here. The outer catch wraps this exception with the
                        // buffer position.
                        throw new PduException("Unknown optional tag. " + optionalFieldCode);
                }
                                
            } 
            
        } catch(Exception e) {            
            throw createPduException(e, buf, decodeSize, "decoding");          
        }
        
        return decodeSize;
    }
    
    /**
     * Writes the four fixed fields and then only the optional fields that hold a value. The order
     * here is group code, then report flag, but the decoder accepts the tags in any order.
     */
    private int encodeBodyV101(ByteBuffer buf) throws PduException {
        
        int encodeSize = 0;
        
        try {
            
            NIOAsciiUtil.putString(buf, clientId, 20);            
            encodeSize += 20;
            if (logger.isDebugEnabled()) logger.debug("[clientId={}] {}/{}", clientId, encodeSize, buf.remaining());                        
        
            NIOAsciiUtil.putInt(buf, clientPasswordLen, 4);
            encodeSize += 4;
            if (logger.isDebugEnabled()) logger.debug("[clientPasswordLen={}] {}/{}", clientPasswordLen, encodeSize, buf.remaining());
        
            NIOAsciiUtil.putString(buf, clientPassword, clientPasswordLen);
            encodeSize += clientPasswordLen;
            if (logger.isDebugEnabled()) logger.debug("[clientPassword=****] {}/{}", encodeSize, buf.remaining()); 
            
            NIOAsciiUtil.putInt(buf, sessionType, 4);
            encodeSize += 4;
            if (logger.isDebugEnabled()) logger.debug("[sessionType={}] {}/{}", sessionType, encodeSize, buf.remaining());
            
            //protocol version 101부터 optional field로 그룹코드 추가
            if ( clientGroupCode != null && clientGroupCode.length() > 0 && clientGroupCodeLen > 0) {
                
                // Reached only when setClientGroupCode was given a non-empty value, or a decode
                // filled the code. The field is written as tag, length and code bytes.
                NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_CLIENT_GROUP_CODE, 4);
                encodeSize += 4;
                if (logger.isDebugEnabled()) logger.debug("[OPTIONAL_CLIENT_GROUP_CODE={}] {}/{}", 1013, encodeSize, buf.remaining());
                
                NIOAsciiUtil.putInt(buf, clientGroupCodeLen, 4);
                encodeSize += 4;
                if (logger.isDebugEnabled()) logger.debug("[clientGroupCodeLen={}] {}/{}", clientGroupCodeLen, encodeSize, buf.remaining());                
                
                NIOAsciiUtil.putString(buf, clientGroupCode, clientGroupCodeLen);
                encodeSize += clientGroupCodeLen;
                if (logger.isDebugEnabled()) logger.debug("[clientGroupCode={}] {}/{}", clientGroupCode, encodeSize, buf.remaining());                                                
            }
        
            
            //protocol version 101부터 optional field로 수신보고 사용여부 추가
            if ( reportRecvYn ) {
                // The tag is written only when the flag is true, so the byte is always "Y" here. A
                // receiver starting from init() sees false when the tag is absent.
                NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_REPORT_RECV_YN_TAG, 4);
                encodeSize += 4;
                if (logger.isDebugEnabled()) logger.debug("[OPTIONAL_REPORT_RECV_YN_TAG={}] {}/{}", 1012, encodeSize, buf.remaining());
                
                NIOAsciiUtil.putString(buf, reportRecvYn ? "Y" : "N", 1);
                encodeSize++;
                if (logger.isDebugEnabled()) logger.debug("[reportRecvYn={}] {}/{}", reportRecvYn, encodeSize, buf.remaining());
            }
                                 
        } catch(Exception e) {
            throw createPduException(e, buf, encodeSize, "encoding");
        }
        
        return encodeSize;
    }
    
    public int getLength() {
        // Chooses the layout from the stored version, in the same way as encode(buf).
        if ( getPduVersion() <= EMBPConst.EMBP_VERSION_100) {
            return getLengthV100();    
        } else {
            return getLengthV101();    
        }
        
    }
    
    public int getLength(int version) {        
        // Chooses the layout from the argument, matching encode(buf, version).
        if ( version <= EMBPConst.EMBP_VERSION_100) {
            return getLengthV100();    
        } else {
            return getLengthV101();    
        }
    }
    
    private int getLengthV100() {
        int length = 0;
        
        length += getHeaderLength();
        // 20 bytes for the id plus 4 for the password length field, then the password bytes and 4
        // for the session type.
        length += 24 + clientPasswordLen + 4;  
        
        return length;
    }  
    
    private int getLengthV101() {
        int length = 0;
        
        length += getHeaderLength();
        // The fixed part is the same as in version 100, and the optional fields below are added
        // only under the same conditions encodeBodyV101 uses to write them.
        length += 24 + clientPasswordLen + 4;
        
        if ( clientGroupCode != null && clientGroupCode.length() > 0 && clientGroupCodeLen > 0) {
            // 4-byte tag, 4-byte length field and the code bytes.
            length += 4 + 4 + clientGroupCodeLen;              
        }
                        
        // 4-byte tag plus the 1-byte flag. With a 12-byte password such as "pwdemoclient" and the
        // flag on, the total is header + 24 + 12 + 4 + 5 = header + 45.
        if ( reportRecvYn ) length += 5;                                                    
        
        return length;
    }  
    
    
    /**
     * Returns 1000 when the id, password and session type all pass. Otherwise it returns the code
     * of the first failing check, tested in the order id, password, session type. The session type
     * test is left to EMBPCodeValidator.
     */
    public int check() {

        if ( clientId == null || clientId.length() < 1) return 1001;
        if ( clientPassword == null || clientPassword.length() < 1) return 1004;                
        if ( !EMBPCodeValidator.isValidSessionTypeCode(sessionType)) return 1002;
        
        return 1000;
    }
    
    /**
     * Builds a sample request at the default version 101 with the report flag set and prints the
     * output of EMBPdu.getPacketDump, or the stack trace if that throws.
     */
    public static void main(String[] args) {
        
        EMBPduClientPlainReq request = new EMBPduClientPlainReq();
        
        request.setClientId( "democlient");
        request.setClientPassword("pwdemoclient");
        request.setReportRecvYn(true);
        request.setSessionType( 1001);
                        
        try {
            System.out.println( EMBPdu.getPacketDump( request));            
        } catch(PduException e) {
            e.printStackTrace();            
        }
        
    }    

            
}
