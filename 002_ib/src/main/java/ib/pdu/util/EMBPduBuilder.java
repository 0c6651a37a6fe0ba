/*
 * Decodes length-framed PDUs from a ByteBuffer, a ReadableByteChannel (with or without a timeout)
 * or an InputStream, and can unwrap encrypted ones with a symmetric key. Each frame starts with a
 * 20-byte ASCII header holding a 4-byte type, a 4-byte version and a 12-byte body length. The
 * stream paths run clear, readHeader, readBody and buildPdu in that order: the header is read into
 * a reused direct buffer, the length is checked, a buffer sized for header plus body is filled,
 * and then a concrete class picked by the type code decodes the whole frame. The parsed header
 * values, the frame buffer and the result are kept in instance fields between these steps, so one
 * builder holds the state of the frame it is decoding. The keyed overloads decode once and, when
 * the result is a crypto PDU, decrypt its inner bytes and decode those bytes again through the
 * ByteBuffer path.
 */
package ib.pdu.util;

import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.crypto.IBSymmSEEDCipher;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.net.NIOTcpUtil;
import ib.frame.net.TcpUtil;
import ib.frame.util.LogUtil;
import ib.frame.util.NIOAsciiUtil;
import ib.pdu.bridge.BridgePdu;
import ib.pdu.bridge.internal.EBCPduClientReq;
import ib.pdu.bridge.internal.EBCPduClientRes;
import ib.pdu.bridge.internal.EBCPduClientSessionCloseReq;
import ib.pdu.bridge.internal.EBCPduClientSessionCloseRes;
import ib.pdu.bridge.internal.EBCPduListenerReq;
import ib.pdu.bridge.internal.EBCPduListenerRes;
import ib.pdu.bridge.internal.EBCPduMORefreshReq;
import ib.pdu.bridge.internal.EBCPduMORefreshRes;
import ib.pdu.bridge.internal.EBCPduPingReq;
import ib.pdu.bridge.internal.EBCPduPingRes;
import ib.pdu.bridge.internal.EBCPduRefreshReq;
import ib.pdu.bridge.internal.EBCPduRefreshRes;
import ib.pdu.bridge.internal.EBCPduSesChkReq;
import ib.pdu.bridge.internal.EBCPduSesChkRes;
import ib.pdu.bridge.socket.EMBPdu;
import ib.pdu.bridge.socket.EMBPduClientHashReq;
import ib.pdu.bridge.socket.EMBPduClientHashRes;
import ib.pdu.bridge.socket.EMBPduClientHashSeedReq;
import ib.pdu.bridge.socket.EMBPduClientHashSeedRes;
import ib.pdu.bridge.socket.EMBPduClientPlainReq;
import ib.pdu.bridge.socket.EMBPduClientPlainRes;
import ib.pdu.bridge.socket.EMBPduCrypto;
import ib.pdu.bridge.socket.EMBPduCryptoReq;
import ib.pdu.bridge.socket.EMBPduCryptoRes;
import ib.pdu.bridge.socket.EMBPduMmsFileReq;
import ib.pdu.bridge.socket.EMBPduMmsFileRes;
import ib.pdu.bridge.socket.EMBPduMmsFileReuseReq;
import ib.pdu.bridge.socket.EMBPduMmsFileReuseRes;
import ib.pdu.bridge.socket.EMBPduMoMmsReq;
import ib.pdu.bridge.socket.EMBPduMoMmsRes;
import ib.pdu.bridge.socket.EMBPduMoSmsReq;
import ib.pdu.bridge.socket.EMBPduMoSmsRes;
import ib.pdu.bridge.socket.EMBPduMtMmsReq;
import ib.pdu.bridge.socket.EMBPduMtMmsRes;
import ib.pdu.bridge.socket.EMBPduMtMmsReuseReq;
import ib.pdu.bridge.socket.EMBPduMtMmsReuseRes;
import ib.pdu.bridge.socket.EMBPduMtReportReq;
import ib.pdu.bridge.socket.EMBPduMtReportRes;
import ib.pdu.bridge.socket.EMBPduMtReq;
import ib.pdu.bridge.socket.EMBPduMtSmsReq;
import ib.pdu.bridge.socket.EMBPduMtSmsRes;
import ib.pdu.bridge.socket.EMBPduMtUrlReq;
import ib.pdu.bridge.socket.EMBPduMtUrlRes;
import ib.pdu.bridge.socket.EMBPduPublicKeyReq;
import ib.pdu.bridge.socket.EMBPduPublicKeyRes;
import ib.pdu.bridge.socket.EMBPduSesChkReq;
import ib.pdu.bridge.socket.EMBPduSesChkRes;
import ib.pdu.bridge.socket.EMBPduTranReq;
import ib.pdu.bridge.socket.EMBPduTranRes;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMBPduBuilder implements IPduBuilder {
    
    static final Logger logger = LoggerFactory.getLogger(EMBPduBuilder.class);

    /**
     * Words spliced into the message built by createPduException to say which direction of coding
     * failed.
     */
    protected static final String ENCODEING = "encoding";
    protected static final String DECODEING = "decoding";

    /**
     * Reused for every frame's 20-byte header; the read paths clear it before filling it and
     * rewind it after parsing so readBody can copy all 20 bytes into pduBuffer.
     */
    private ByteBuffer pduHeaderBuffer = ByteBuffer.allocateDirect(20);
    /**
     * Header fields of the frame in progress, written by the header readers and reset to -1 by
     * clear; -1 marks that no header has been parsed yet.
     */
    private int pduType = -1;
    private int pduVersion = -1;
    private int bodyLength = -1;
    /**
     * Holds the whole current frame, header first and then the body; readHeader allocates it and
     * readBody fills it.
     */
    private ByteBuffer pduBuffer = null;
    private EMBPdu pduInstance = null;

    /**
     * Parses the header from buf's current position, then rewinds buf so the chosen PDU class
     * decodes from index 0 and sees the header as well as the body; the frame must therefore start
     * at index 0 of buf. This path neither calls clear nor checks the body length.
     */
    @Override
    public BridgePdu decodePdu(ByteBuffer buf) throws PduException {

        // Parsing the Pdu Decoding size.
        int encodeSize = 0;

        // Decoding the header.
        try {
            // The field widths 4, 4 and 12 add up to the 20 bytes the stream paths read as a
            // header; encodeSize tracks how many of them were parsed, for the error message.
            pduType = NIOAsciiUtil.getInt(buf, 4);
            encodeSize += 4;
            if (logger.isDebugEnabled()) {
                logger.debug("[pduType={}] {}/{}", pduType, encodeSize, buf.remaining());
            }

            pduVersion = NIOAsciiUtil.getInt(buf, 4);
            encodeSize += 4;
            if (logger.isDebugEnabled()) {
                logger.debug("[pduVersion={}] {}/{}", pduVersion, encodeSize, buf.remaining());
            }

            bodyLength = NIOAsciiUtil.getInt(buf, 12);
            encodeSize += 12;
            if (logger.isDebugEnabled()) {
                logger.debug("[bodyLength={}] {}/{}", bodyLength, encodeSize, buf.remaining());
            }

        } catch (Exception e) {
            // The exception carries a hex dump of the whole buffer and the count of header bytes
            // parsed before the failure.
            throw createPduException(e, buf, encodeSize, ENCODEING);
        }

        buf.rewind();

        // An unknown type code raises PduException here, before any body bytes are decoded.
        pduInstance = getMMBPPduInstance(pduType);
        pduInstance.decode(buf, pduVersion);

        return pduInstance;
        
    }

    @Override
    public BridgePdu decodePdu(ReadableByteChannel sc) throws PduException, NetException {
        // clear comes first so a failure part way through leaves no values from an earlier frame
        // behind; readBody relies on the bodyLength and pduBuffer that readHeader sets, so the
        // order cannot change.
        clear();
        readHeader(sc);
        readBody(sc);

        buildPdu();
        return pduInstance;
    }

    @Override
    public BridgePdu decodePdu(ReadableByteChannel sc, long timeout) throws NetException, PduException {
        clear();
        readHeader(sc, timeout);
        readBody(sc, timeout);
        buildPdu();
        return pduInstance;
    }

    @Override
    public BridgePdu decodePdu(InputStream is) throws NetException, PduException {
        clear();
        readHeader(is);
        readBody(is);
        buildPdu();
        return pduInstance;
    }
    
    /**
     * Drops the state of the previous frame; pduHeaderBuffer is kept, because it is reused and
     * cleared at each read.
     */
    public void clear() {
        pduType = -1;
        pduVersion = -1;
        bodyLength = -1;
        pduBuffer = null;
        pduInstance = null;
    }

    private void readHeader(InputStream is) throws NetException, PduException {
        byte[] header = null;
        int encodeSize = 0;
        
        try {
            // TcpUtil returns the 20 header bytes as an array; they are copied into the direct
            // buffer and flipped so parsing starts at position 0.
            header = TcpUtil.readPacket(is, 20);
            pduHeaderBuffer.clear();
            pduHeaderBuffer.put(header);
            pduHeaderBuffer.flip();
    
            // pduType
            pduType = NIOAsciiUtil.getInt(pduHeaderBuffer, 4);
            encodeSize += 4;
            if (logger.isDebugEnabled()) {
                logger.debug("[pduType={}] {}/{}", pduType, encodeSize, pduHeaderBuffer.remaining());
            }
    
            // pduVersion
            pduVersion = NIOAsciiUtil.getInt(pduHeaderBuffer, 4);
            encodeSize += 4;
            if (logger.isDebugEnabled()) {
                logger.debug("[pduVersion={}] {}/{}", pduVersion, encodeSize, pduHeaderBuffer.remaining());
            }
    
            // bodyLength
            bodyLength = NIOAsciiUtil.getInt(pduHeaderBuffer, 12);
            encodeSize += 12;
            if (logger.isDebugEnabled()) {
                logger.debug("[bodyLength={}] {}/{}", bodyLength, encodeSize, pduHeaderBuffer.remaining());
            }    
        }catch(NetException e) {
        	throw e;
        }catch(Exception e) {
            throw createPduException(e, pduHeaderBuffer, encodeSize, ENCODEING);
        } 
        
        // Parsing left the header buffer's position at 20; rewinding makes all 20 bytes readable
        // again for the copy in readBody.
        pduHeaderBuffer.rewind();    
        // Rejects negative lengths and any length whose sum with the 20 header bytes would
        // overflow int; for example Integer.MAX_VALUE - 19 plus 20 would wrap to a negative
        // capacity.
        if (bodyLength < 0 || bodyLength > Integer.MAX_VALUE - 20) {
            throw new PduException(new StringBuilder().append("Invalid Pdu Body Length ").append(bodyLength).toString());
        }
        // A heap buffer sized for the whole frame, so the decoder gets header and body in one
        // contiguous buffer.
        pduBuffer = ByteBuffer.allocate(20 + bodyLength);
    }

    private void readBody(InputStream is) throws NetException, PduException {
        byte[] body = null;
        // The header goes in first, moving pduBuffer to position 20; the body is appended after
        // it, and the flip sets position 0 and limit 20 + bodyLength.
        pduBuffer.clear();
        pduBuffer.put(pduHeaderBuffer);
        body = TcpUtil.readPacket(is, bodyLength);
        pduBuffer.put(body);
        pduBuffer.flip();
        
    }

    private void readHeader(ReadableByteChannel sc) throws PduException, NetException {
        // Parsing the Pdu Decoding size.
        int encodeSize = 0;

        // Decoding the header.
        try {
	        // The buffer is cleared before the read because it still holds the previous frame's
	        // header.
	        pduHeaderBuffer.clear();
	        // Reads exactly 20 bytes from the channel into the header buffer, then flips it for
	        // parsing.
	        NIOTcpUtil.readPacket(sc, pduHeaderBuffer, 20);
	        
	        pduHeaderBuffer.flip();	    
	        // pduType
            pduType = NIOAsciiUtil.getInt(pduHeaderBuffer, 4);
            encodeSize += 4;
            if (logger.isDebugEnabled()) {
                logger.debug("[pduType={}] {}/{}", pduType, encodeSize, pduHeaderBuffer.remaining());
            }

            // pduVersion
            pduVersion = NIOAsciiUtil.getInt(pduHeaderBuffer, 4);
            encodeSize += 4;
            if (logger.isDebugEnabled()) {
                logger.debug("[pduVersion={}] {}/{}", pduVersion, encodeSize, pduHeaderBuffer.remaining());
            }

            // bodyLength
            bodyLength = NIOAsciiUtil.getInt(pduHeaderBuffer, 12);
            encodeSize += 12;
            if (logger.isDebugEnabled()) {
                logger.debug("[bodyLength={}] {}/{}", bodyLength, encodeSize, pduHeaderBuffer.remaining());
            }
        }catch(NetException e) {
            throw e;
        }catch(Exception e) {
            throw createPduException(e, pduHeaderBuffer, encodeSize, ENCODEING);
        }
	         
        // Rewound so readBody can copy the full header; the length check and the allocation follow
        // the same rules as the InputStream path.
        pduHeaderBuffer.rewind();	        
        if (bodyLength < 0 || bodyLength > Integer.MAX_VALUE - 20) {
            throw new PduException(new StringBuilder().append("Invalid Pdu Body Length ").append(bodyLength).toString());
        }
        pduBuffer = ByteBuffer.allocate(20 + bodyLength);
    }

    /**
     * Copies the saved header into pduBuffer and then reads bodyLength more bytes from the channel
     * directly after it, so the frame buffer ends up as one contiguous header-plus-body frame.
     */
    private void readBody(ReadableByteChannel sc) throws NetException, PduException {
        try{
	        pduBuffer.clear();
	        pduBuffer.put(pduHeaderBuffer);
	        NIOTcpUtil.readPacket(sc, pduBuffer, bodyLength);
	        pduBuffer.flip();
        }
        catch(NetException e) {
        	throw e;
        }catch(Exception e) {
            // Non-network failures become a PduException that keeps the cause, but unlike header
            // failures they carry no packet dump.
            throw new PduException(e.getMessage(), e);
        }
        
    }

    /**
     * Identical to the untimed channel header read except that the 20-byte read is bounded by
     * timeout.
     */
    private void readHeader(ReadableByteChannel sc, long timeout) throws PduException, NetException {
        // Parsing the Pdu Decoding size.
        int encodeSize = 0;

        // Decoding the header.
        try {
	        pduHeaderBuffer.clear();
	        NIOTcpUtil.readPacket(sc, pduHeaderBuffer, 20, timeout);
	        pduHeaderBuffer.flip();		    
	        // pduType
            pduType = NIOAsciiUtil.getInt(pduHeaderBuffer, 4);
            encodeSize += 4;
            if (logger.isDebugEnabled()) {
                logger.debug("[pduType={}] {}/{}", pduType, encodeSize, pduHeaderBuffer.remaining());
            }

            // pduVersion
            pduVersion = NIOAsciiUtil.getInt(pduHeaderBuffer, 4);
            encodeSize += 4;
            if (logger.isDebugEnabled()) {
                logger.debug("[pduVersion={}] {}/{}", pduVersion, encodeSize, pduHeaderBuffer.remaining());
            }

            // bodyLength
            bodyLength = NIOAsciiUtil.getInt(pduHeaderBuffer, 12);
            encodeSize += 12;
            if (logger.isDebugEnabled()) {
                logger.debug("[encodeSize={}] {}/{}", encodeSize, encodeSize, pduHeaderBuffer.remaining());
            }
        }catch(NetException e) {
        	throw e;
        }catch(Exception e) {
            throw createPduException(e, pduHeaderBuffer, encodeSize, ENCODEING);
        }

        pduHeaderBuffer.rewind();	        
        if (bodyLength < 0 || bodyLength > Integer.MAX_VALUE - 20) {
            throw new PduException(new StringBuilder().append("Invalid Pdu Body Length ").append(bodyLength).toString());
        }
        pduBuffer = ByteBuffer.allocate(20 + bodyLength);
        
    }

    /**
     * Identical to the untimed body read except that reading the body is bounded by timeout.
     */
    private void readBody(ReadableByteChannel sc, long timeout) throws NetException, PduException {
        try{
	        pduBuffer.clear();
	        pduBuffer.put(pduHeaderBuffer);
	        NIOTcpUtil.readPacket(sc, pduBuffer, bodyLength, timeout);
	        pduBuffer.flip();
        }
    	catch(NetException e) {
        	throw e;
        }catch(Exception e) {
            throw new PduException(e.getMessage(), e);
        }	
    }

    /**
     * Chooses the PDU class from the parsed type and lets it decode the complete frame with the
     * parsed version.
     */
    private void buildPdu() throws PduException {
	    pduInstance = getMMBPPduInstance(pduType);
	    pduInstance.decode(pduBuffer, pduVersion);
	    
	    // The trace dump runs after decode, so rewinding and draining pduBuffer here cannot affect
	    // the decoded PDU; it leaves the buffer's position at its limit.
	    if (logger.isTraceEnabled()) {
	        int bufRemain = pduBuffer.rewind().remaining();
	        byte[] byteArray = new byte[bufRemain];
	        
	        pduBuffer.get(byteArray, 0, bufRemain);
	        
	        String packetDump = LogUtil.getPacketDumpLog(byteArray);
	        logger.trace(new StringBuilder().append("Pdu is Build.").append(packetDump).toString());
	    }
    }

    /**
     * Maps a type code to a new, empty PDU object, one per call, so decoded PDUs are never shared.
     * Codes fall into bands: 1000–1011 session, 2000–2013 message, 3001–3004 MO, 4000–4001 crypto,
     * 9000–9013 internal bridge.
     */
    private EMBPdu getMMBPPduInstance(int pduType) throws PduException {
        EMBPdu res = null;

        // In the 1000, 2000, 4000 and 9000 bands an even code is a request and the next odd code
        // its response; the MO band is offset, so 3001 and 3003 are requests and 3002 and 3004
        // responses, and 3000 is not mapped.
        switch (pduType) {
        /****************************************
         * 	 EMP Session Pdu
         ****************************************
		 */

            case 1000:
                res = new EMBPduPublicKeyReq();
                break;
            case 1001:
                res = new EMBPduPublicKeyRes();
                break;

            case 1002:
                res = new EMBPduClientPlainReq();
                break;
            case 1003:
                res = new EMBPduClientPlainRes();
                break;

		    case 1004:
		        res = new EMBPduClientHashSeedReq();
		        break;
		    case 1005:
		        res = new EMBPduClientHashSeedRes();
		        break;
            case 1006:
                res = new EMBPduClientHashReq();
                break;
            case 1007:
                res = new EMBPduClientHashRes();
                break;

		    case 1008:
		        res = new EMBPduSesChkReq();
		        break;
		    case 1009:
		        res = new EMBPduSesChkRes();
		        break;

		    case 1010:
		        res = new EMBPduTranReq();
		        break;
		    case 1011:
		        res = new EMBPduTranRes();
		        break;
		    /****************************************
		     *  EMP Message Pdu
		     ****************************************
			 */
            case 2000:
                res = new EMBPduMtSmsReq();
                break;
            case 2001:
                res = new EMBPduMtSmsRes();
                break;
            case 2002:
                res = new EMBPduMtUrlReq();
                break;
            case 2003:
                res = new EMBPduMtUrlRes();
                break;
            case 2004:
                res = new EMBPduMtMmsReq();
                break;
            case 2005:
                res = new EMBPduMtMmsRes();
                break;
            case 2006:
                res = new EMBPduMmsFileReq();
                break;
            case 2007:
                res = new EMBPduMmsFileRes();
                break;      
		    case 2008:
		        res = new EMBPduMtReportReq();
		        break;
		    case 2009:
		        res = new EMBPduMtReportRes();
		        break;
            case 2010:
                res = new EMBPduMtMmsReuseReq();
                break;
            case 2011:
                res = new EMBPduMtMmsReuseRes();
                break;
            case 2012:
                res = new EMBPduMmsFileReuseReq();
                break;
            case 2013:
                res = new EMBPduMmsFileReuseRes();
                break;     
            /****************************************
             *  EMP Mo Pdu
             ****************************************
		     */
            case 3001:
                res = new EMBPduMoSmsReq();
                break;
            case 3002:
                res = new EMBPduMoSmsRes();
                break;      
		    case 3003:
		        res = new EMBPduMoMmsReq();
		        break;      
		    case 3004:
		        res = new EMBPduMoMmsRes();
		        break;
		    /****************************************
		     *  EMP Crypto Pdu
		     ****************************************
			 */  
		    case 4000:
		        res = new EMBPduCryptoReq();
		        break;      
		    case 4001:
		        res = new EMBPduCryptoRes();
		        break;
		    /****************************************
		     *  Internal Bridge Pdu
		     ****************************************
			 */      
		    case 9000:
		        res = new EBCPduClientReq();
		        break;   
		    case 9001:
		        res = new EBCPduClientRes();
		        break; 
            case 9002:
                res = new EBCPduListenerReq();
                break;   
            case 9003:
                res = new EBCPduListenerRes();
                break; 

            case 9004:
                res = new EBCPduSesChkReq();
                break; 
            case 9005:
                res = new EBCPduSesChkRes();
                break; 

            case 9006:
                res = new EBCPduPingReq();
                break;
            case 9007:
                res = new EBCPduPingRes();
                break;
            
            case 9008:
                res = new EBCPduRefreshReq();
                break;
            case 9009:
                res = new EBCPduRefreshRes();
                break;
            
            case 9010:
                res = new EBCPduClientSessionCloseReq();
                break;
            case 9011:
                res = new EBCPduClientSessionCloseRes();
                break;
            
            case 9012:
                res = new EBCPduMORefreshReq();
                break;
            case 9013:
                res = new EBCPduMORefreshRes();
                break;
            
            // Any code not listed, including the -1 left by clear, ends decoding with this
            // exception.
            default:
                throw new PduException(new StringBuilder().append("Not Defined Pdu Type ").append(pduType).toString());
        }
        return res;
    }

    /**
     * Rewinds buf and copies from index 0 to its limit, so the dump shows the whole frame no
     * matter where parsing stopped; codingSize shows how far header parsing got, for example 4
     * means the type was read and the version failed. The buffer is left with its position at the
     * limit.
     */
    protected PduException createPduException(final Throwable e, ByteBuffer buf, int codingSize, String type) {

        int bufRemain = buf.rewind().remaining();
        byte[] byteArray = new byte[bufRemain];
        buf.get(byteArray, 0, bufRemain);

        String packetDump = LogUtil.getPacketDumpLog(byteArray);
        return new PduException(new StringBuilder().append("Exception occurred when ").append(type).append(" pdu. (").append(codingSize).append(")").append(packetDump).toString(), e);
    }
    
    /**
     * Asks the crypto PDU for its inner bytes under the given key and method, strips trailing
     * padding, and decodes the result as a new frame through decodePdu(ByteBuffer), which
     * overwrites this builder's parsed header fields.
     */
    private EMBPdu decrypt(EMBPduCrypto cryptPdu, byte[] symmKey, int cryptoMethod) throws PduException {
    	
    	byte[] encBuf = null;
        ByteBuffer decBuf = null;

        if (cryptPdu instanceof EMBPduCrypto) {
        	try {
        	    encBuf = cryptPdu.getBuffer(symmKey, cryptoMethod);
        	    // The last byte holds the padding size to strip.
        	    if(encBuf != null) {
        	        // The last byte gives how many trailing bytes to drop; for example 48 bytes
        	        // ending in 5 keep the first 43.
        	        byte gsize = encBuf[encBuf.length - 1];
                    byte[] temp = new byte[encBuf.length - gsize];
                    System.arraycopy(encBuf, 0, temp, 0, encBuf.length - gsize);
                    encBuf = temp;
        	    }
        	    
        	    decBuf = ByteBuffer.allocate(encBuf.length);
        	    decBuf.put(encBuf);
        	    decBuf.flip();
        	    // decodePdu(ByteBuffer) rewinds before decoding, so the inner bytes must begin
        	    // with a complete 20-byte header.
        	    return (EMBPdu) decodePdu(decBuf);	
        	}catch (SysException e) {
				// SysException from getBuffer is converted so callers only need to handle
				// PduException.
				throw new PduException(e.getMessage(), e);
			}
        }	
        
        return null;
    }
    
    @Override
    public BridgePdu decodePdu(ByteBuffer buf, byte[] symmKey, int cryptoMethod) throws PduException {
        if (cryptoMethod == 1000 || symmKey == null) {
        	return decodePdu(buf);
        }else {	    	    
    		// The length check runs before any bytes are decoded, so a short key fails without
    		// consuming input.
    		if(symmKey != null && symmKey.length < 32) {
    			throw new PduException("INVALID SYMMETRIC KEY LENGTH");
    		}
    		
    		BridgePdu cryptPdu = decodePdu(buf);
    		if( cryptPdu instanceof EMBPduCrypto ){	    
    		    return decrypt((EMBPduCrypto) cryptPdu, symmKey, cryptoMethod); 	 
    		    
    		}else if(cryptPdu instanceof EMBPduMtReq){
    		    // The error names the received class and the crypto request class that was
    		    // expected in its place.
    		    throw new PduException(new StringBuilder()
                        .append("INVALID MESSAGE TYPE, [recv:")
    					.append(cryptPdu.getClass().getSimpleName()).append("/expect:")
    					.append(EMBPduCryptoReq.class.getSimpleName()).append("]").toString());
    		}
    		// Session, MO, report and internal bridge PDUs are passed through unencrypted on this
    		// path.
    		return cryptPdu;
        }
    }

    @Override
    public BridgePdu decodePdu(InputStream is, byte[] symmKey, int cryptoMethod) throws NetException, PduException {
        if (cryptoMethod == 1000 || symmKey == null) {
            return decodePdu(is);
        }else {
            
            if(symmKey != null && symmKey.length < 32) {
                throw new PduException("INVALID SYMMETRIC KEY LENGTH");
            }
            
            BridgePdu cryptPdu = decodePdu(is);
            if( cryptPdu instanceof EMBPduCrypto ){             
                return decrypt((EMBPduCrypto) cryptPdu, symmKey, cryptoMethod);               
                
            }else if(cryptPdu instanceof EMBPduMtReq){
                throw new PduException(new StringBuilder()
                        .append("INVALID MESSAGE TYPE, [recv:")
                        .append(cryptPdu.getClass().getSimpleName()).append("/expect:")
                        .append(EMBPduCryptoReq.class.getSimpleName()).append("]").toString());
            }
            return cryptPdu;
        }
    }

    /**
     * Same rules as the ByteBuffer overload, with the outer frame read from the channel without a
     * timeout.
     */
    public BridgePdu decodePdu(ReadableByteChannel sc, byte[] symmKey, int cryptoMethod) throws NetException, PduException {
        if (cryptoMethod == 1000 || symmKey == null) {
            return decodePdu(sc);
        }else {         
            if(symmKey != null && symmKey.length < 32) {
                throw new PduException("INVALID SYMMETRIC KEY LENGTH");
            }
            
            BridgePdu cryptPdu = decodePdu(sc);
            if( cryptPdu instanceof EMBPduCrypto ){             
                return decrypt((EMBPduCrypto) cryptPdu, symmKey, cryptoMethod);               
                
            }else if(cryptPdu instanceof EMBPduMtReq){
                throw new PduException(new StringBuilder()
                        .append("INVALID MESSAGE TYPE, [recv:")
                        .append(cryptPdu.getClass().getSimpleName()).append("/expect:")
                        .append(EMBPduCryptoReq.class.getSimpleName()).append("]").toString());
            }
            return cryptPdu;
        }
    }

    /**
     * Timed variant with narrower checks: only a crypto request is decrypted, so a crypto response
     * is returned still wrapped, and only the SMS, URL and MMS MT requests are refused, so other
     * MT request types pass through.
     */
    public BridgePdu decodePdu(ReadableByteChannel sc, long timeout, byte[] symmKey, int cryptoMethod) throws NetException, PduException {
        if (cryptoMethod == 1000 || symmKey == null) {
            return decodePdu(sc, timeout);
        }else {
            if(symmKey != null && symmKey.length < 32) {
                throw new PduException("INVALID SYMMETRIC KEY LENGTH");
            }
            
            BridgePdu cryptPdu = decodePdu(sc, timeout);
            // cryptPdu cannot be null here, because an unknown type code throws before a PDU
            // object exists.
            logger.info("TEMP DECODED PDU TYPE : [{}]", cryptPdu.getClass().getSimpleName());
            if( cryptPdu instanceof EMBPduCryptoReq ){             
                return decrypt((EMBPduCrypto) cryptPdu, symmKey, cryptoMethod);               
                
            }else if(cryptPdu instanceof EMBPduMtSmsReq || cryptPdu instanceof EMBPduMtUrlReq || cryptPdu instanceof EMBPduMtMmsReq){
                throw new PduException(new StringBuilder()
                        .append("INVALID MESSAGE TYPE, [recv:")
                        .append(cryptPdu.getClass().getSimpleName()).append("/expect:")
                        .append(EMBPduCryptoReq.class.getSimpleName()).append("]").toString());
            }
            return cryptPdu;
        }
    }

	@Override
	public BridgePdu decodePdu(ReadableByteChannel sc, long timeout, byte[] symmKey, int cryptoMethod, String charset)
			throws NetException, PduException {
		throw new UnsupportedOperationException();
	}

    @Override
    public BridgePdu decodePdu(ReadableByteChannel sc, byte[] symmKey, int cryptoMethod, int keySize,
            IBSymmAESCipher cypherAes, IBSymmSEEDCipher cypherSeed)
            throws NetException, PduException {
        return null;
    }
}
