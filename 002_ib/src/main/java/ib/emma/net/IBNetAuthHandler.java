/*
 * Runs request and response exchanges with an authentication server over the socket streams that
 * the base class's connect opens. Each send method encodes one request PDU, writes it and flushes
 * it. Each receive method reads an 8-byte header (type, then body size) through readHead and then
 * reads the body. When the type is PT_CRYPTO, it decrypts the body with AES under the session key
 * sk and parses the decrypted buffer's own inner header and body into a new response object.
 * Replies are read in order on one stream, so each send should be followed by its matching
 * receive, and setSK must come before any encrypted reply.
 */
package ib.emma.net;

import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.exception.NetException;
import ib.frame.exception.SysException;
import ib.frame.net.TcpUtil;
import ib.frame.util.ByteUtil;
import ib.pdu.emma.IBPduBlockInfoReq;
import ib.pdu.emma.IBPduBlockInfoRes;
import ib.pdu.emma.IBPduPublicKeyRegReq;
import ib.pdu.emma.IBPduPublicKeyRegRes;
import ib.pdu.emma.IBPduRunInfoReq;
import ib.pdu.emma.IBPduRunInfoRes;
import ib.pdu.emma.PduConst;

import java.io.IOException;

/**
 * Description    : authentication manager
 */
public class IBNetAuthHandler extends IBNetHandler {
	
	/** authentication management session */
	// authentication management session key
	private byte[] sk = null;
	// aes cipher handler
	private IBSymmAESCipher aesCipher = null;

	public IBNetAuthHandler() {
		// Every encrypted receive calls init on this one cipher with the current key, so each
		// decrypt uses whatever sk holds at that moment.
		this.aesCipher = new IBSymmAESCipher();
	}
	public IBNetAuthHandler(String hostIp, int hostPort) {
        super(hostIp, hostPort);
		this.aesCipher = new IBSymmAESCipher();
    }
    
	/**
	 * Stores the caller's array reference as-is, so later changes to that array change the key
	 * used by every later decrypt in the receive methods.
	 */
	public void setSK(byte[] sk) {
    	this.sk = sk;
    }
    public byte[] getSK() {
    	return this.sk;
    }
    
    /**
     * A null request is rejected with SysException before any bytes are written. An IOException
     * becomes a NetException. Every path that returns yields false, so success shows only as
     * returning without an exception.
     */
    public boolean sendAuth(IBPduRunInfoReq pRunInfoReq)
            throws NetException, SysException {
    	// TODO event throws exception when the instance of pRunInfoReq is null
    	if(pRunInfoReq == null) {
    		throw new SysException("[EMMA] PDU(RUN_INFO_REQ) is not set.");
    	}
    	
        byte[] sendBuf = pRunInfoReq.encodePacket();
		// send packet to authentication server
		try {
			// The whole encoded buffer is written and then flushed, so the request is on the wire
			// before the caller blocks in receiveAuth waiting for the reply.
			dos.write(sendBuf, 0, sendBuf.length);
			dos.flush();
			if (logger.isTraceEnabled()) {
				logger.trace("send buffer[run_info_req][{}]: {}", sendBuf.length,
					ByteUtil.byteToHex(sendBuf));
			}
		} catch (IOException e) {
			// TODO event throws exception when auth_run_info_request send failed
			throw new NetException("run_info_req send fail.", e);
		}

        return false;
    }
    
    /**
     * Fails with NetException when the stream ends before or during the header. A timeout before
     * the first header byte arrives as an InterruptedIOException, which the IOException handler
     * also turns into a NetException. Any outer type other than PT_CRYPTO is rejected with
     * SysException.
     */
    public IBPduRunInfoRes receiveAuth() throws NetException, SysException {
        int pduType = 0, pduSize = 0;
		byte[] headBuf = new byte[8];
        byte[] recvBuf = null;
        IBPduRunInfoRes pRunInfoRes = null;
		
		// receive packet from authentication server
		try {
			if (!readHead(headBuf)) {
				// TODO event throws exception when auth_run_info_res reading failed
				throw new NetException("Unable to receive results from the "
					+ "authentication server.");
			}
			
			// packet header check
			pduType = ByteUtil.getInt(headBuf, 0);
            // The header holds two ints, the type at offset 0 and the body length at offset 4. The
            // body length decides how many bytes readPacket reads next.
            pduSize = ByteUtil.getInt(headBuf, 4);
			if (logger.isDebugEnabled()) {
				logger.debug("recv type[{}], body size[{}]",
                    ByteUtil.intToHex(pduType), pduSize);
			}
			
			// allocate body buffer memory
			recvBuf = TcpUtil.readPacket(dis, pduSize);
			if (logger.isTraceEnabled())
                logger.trace("recv buffer[{}]: {}", recvBuf.length, ByteUtil.byteToHex(recvBuf));
				
			
			/////////////////////////////////////////////////////////////
			// crypto decryption
			/////////////////////////////////////////////////////////////// 
			if (pduType == PduConst.PT_CRYPTO) {			
				// aes descryption
				aesCipher.init(false, sk);
				// Decrypts the whole received body starting at offset 0. The plaintext begins with
				// an inner 8-byte header of its own.
				byte[] decbuf = aesCipher.doFinal(recvBuf, 0);
				
        		// The outer type and size are replaced by the inner ones, so the response header
        		// gets the real PDU type rather than PT_CRYPTO.
        		pduType = ByteUtil.getInt(decbuf, 0);
        		pduSize = ByteUtil.getInt(decbuf, 4);
        		
        		if (logger.isTraceEnabled()) {
					logger.trace("crypto decrypted recv type[{}], body size[{}]",
						ByteUtil.intToHex(pduType), pduSize);
					logger.trace("crypto decrypted recv buffer[{}]: {}",
						decbuf.length, ByteUtil.byteToHex(decbuf));
        		}

        		// A fresh response object is made on each call, so an earlier result is not
        		// overwritten by a later receive.
        		pRunInfoRes = new IBPduRunInfoRes();
        		pRunInfoRes.setHeader(pduType, pduSize);
        		// The body is the plaintext after the inner header. For example, 40 decrypted
        		// bytes give a body that starts at offset 8 and is 32 bytes long.
        		pRunInfoRes.setBodyBuf(decbuf, 8, decbuf.length-8);
        		pRunInfoRes.decodePacket();
        		
				logger.debug("run_info_res: {}",
					pRunInfoRes.getAuthResCode());
			}
			else
			    throw new SysException("unexpected pdu type code: "
                    + ByteUtil.intToHex(pduType));
		}
		catch (IOException e) {
			// TODO event throws exception when auth_run_info_res reading failed
			throw new NetException("run_info_res receive fail.", e);
        }
		
        // Never null here, because the only branch that falls through assigns pRunInfoRes and the
        // other branch throws.
        return pRunInfoRes;
	}
	
    /**
     * Follows the same pattern as sendAuth for the block info request: a null check, then write
     * and flush, with false returned on success.
     */
    public boolean sendBlock(IBPduBlockInfoReq pBlockInfoReq) 
            throws NetException, SysException {
    	if(pBlockInfoReq == null) {
    	    throw new SysException("[EMMA] PDU(BLOCK_INFO_REQ) is not set.");
    	}
    	
        byte[] sendBuf = pBlockInfoReq.encodePacket();
		// send packet to authentication server
		try {
			dos.write(sendBuf, 0, sendBuf.length);
			dos.flush();
			if (logger.isTraceEnabled()) {
				logger.trace("send buffer[block_info_req][{}]: {}", sendBuf.length,
					ByteUtil.byteToHex(sendBuf));
			}
		} catch (IOException e) {
			throw new NetException("block_info_req send fail.", e);
		}

        return false;
    }
    
    /**
     * Mirrors receiveAuth but yields a block info response. Only an encrypted (PT_CRYPTO) reply is
     * accepted, so sk must already be set.
     */
    public IBPduBlockInfoRes receiveBlock() throws NetException, SysException {
        int pduType = 0, pduSize = 0;
		byte[] headBuf = new byte[8];
        byte[] recvBuf = null;
        IBPduBlockInfoRes pBlockInfoRes = null;
        
		// receive packet from authentication server
		try {
			if (!readHead(headBuf)) {
				throw new NetException("Unable to receive results from the "
					+ "authentication server.");
			}
			
			// packet header check
			pduType = ByteUtil.getInt(headBuf, 0);
            pduSize = ByteUtil.getInt(headBuf, 4);
			if (logger.isDebugEnabled()) {
				logger.debug("recv type[{}], body size[{}]",
                    ByteUtil.intToHex(pduType), pduSize);
			}
			
			// allocate body buffer memory
			recvBuf = TcpUtil.readPacket(dis, pduSize);
			if (logger.isTraceEnabled())
                logger.trace("recv buffer[{}]: {}", recvBuf.length, ByteUtil.byteToHex(recvBuf));
				
			
			/////////////////////////////////////////////////////////////
			// crypto decryption
			/////////////////////////////////////////////////////////////// 
			if (pduType == PduConst.PT_CRYPTO) {			
				// aes descryption
				aesCipher.init(false, sk);
				byte[] decbuf = aesCipher.doFinal(recvBuf, 0);
				
        		pduType = ByteUtil.getInt(decbuf, 0);
        		pduSize = ByteUtil.getInt(decbuf, 4);
        		
        		if (logger.isTraceEnabled()) {
					logger.trace("crypto decrypted recv type[{}], body size[{}]",
						ByteUtil.intToHex(pduType), pduSize);
					logger.trace("crypto decrypted recv buffer[{}]: {}",
						decbuf.length, ByteUtil.byteToHex(decbuf));
        		}

        		pBlockInfoRes = new IBPduBlockInfoRes();
        		pBlockInfoRes.setHeader(pduType, pduSize);
        		pBlockInfoRes.setBodyBuf(decbuf, 8, decbuf.length-8);
        		pBlockInfoRes.decodePacket();
        		
				logger.debug("block_info_res: {}",
					pBlockInfoRes.getAuthResCode());
			}
			else
			    throw new SysException("unexpected pdu type code: "
                    + ByteUtil.intToHex(pduType));
		}
		catch (IOException e) {
			throw new NetException("block_info_res receive fail.", e);
        }
		
        return pBlockInfoRes;
    }
    
    /**
     * Follows the same pattern as sendAuth for the public key registration request.
     */
    public boolean sendPublicKeyReg(IBPduPublicKeyRegReq pPublicKeyRegReq) 
            throws NetException, SysException {
    	if(pPublicKeyRegReq == null) {
    	    throw new SysException("[EMMA] PDU(PUBLIC_KEY_REG_REQ) is not set.");
    	}
    	
        byte[] sendBuf = pPublicKeyRegReq.encodePacket();
		// send packet to authentication server
		try {
			dos.write(sendBuf, 0, sendBuf.length);
			dos.flush();
			if (logger.isTraceEnabled()) {
				logger.trace("send buffer[public_key_reg_req][{}]: {}", sendBuf.length,
					ByteUtil.byteToHex(sendBuf));
			}
		} catch (IOException e) {
			throw new NetException("public_key_reg_req send fail.", e);
		}

        return false;
    }
    
    /**
     * Unlike the other receive methods, this one accepts either an encrypted reply or a plain
     * PT_PUBLIC_KEY_REG_RES. The plain path needs no session key, so it can be used before sk is
     * set.
     */
    public IBPduPublicKeyRegRes receivePublicKeyReg() 
            throws NetException, SysException {
        int pduType = 0, pduSize = 0;
		byte[] headBuf = new byte[8];
        byte[] recvBuf = null;
        IBPduPublicKeyRegRes pPublicKeyRegRes = null;
        
		// receive packet from authentication server
		try {
			if (!readHead(headBuf)) {
				throw new NetException("Unable to receive results from the "
					+ "authentication server.");
			}
			
			// packet header check
			pduType = ByteUtil.getInt(headBuf, 0);
            pduSize = ByteUtil.getInt(headBuf, 4);
			if (logger.isDebugEnabled()) {
				logger.debug("recv type[{}], body size[{}]",
                    ByteUtil.intToHex(pduType), pduSize);
			}
			
			// allocate body buffer memory
			recvBuf = TcpUtil.readPacket(dis, pduSize);
			if (logger.isTraceEnabled())
                logger.trace("recv buffer[{}]: {}", recvBuf.length, ByteUtil.byteToHex(recvBuf));
				
			
			// On the encrypted path, the inner header type is stored as-is and is not checked
			// against PT_PUBLIC_KEY_REG_RES.
			if (pduType == PduConst.PT_CRYPTO) {
    			/////////////////////////////////////////////////////////////
    			// crypto decryption
    			/////////////////////////////////////////////////////////////// 		
    			// aes descryption
    			aesCipher.init(false, sk);
    			byte[] decbuf = aesCipher.doFinal(recvBuf, 0);
    			
            	pduType = ByteUtil.getInt(decbuf, 0);
            	pduSize = ByteUtil.getInt(decbuf, 4);
            	
            	if (logger.isTraceEnabled()) {
    				logger.trace("crypto decrypted recv type[{}], body size[{}]",
    					ByteUtil.intToHex(pduType), pduSize);
    				logger.trace("crypto decrypted recv buffer[{}]: {}",
    					decbuf.length, ByteUtil.byteToHex(decbuf));
            	}
    
            	pPublicKeyRegRes = new IBPduPublicKeyRegRes();
            	pPublicKeyRegRes.setHeader(pduType, pduSize);
            	pPublicKeyRegRes.setBodyBuf(decbuf, 8, decbuf.length-8);
            	pPublicKeyRegRes.decodePacket();
            	
    			logger.debug("public_key_reg_res: {}",
    				pPublicKeyRegRes.getAuthResCode());
			}
            else if (pduType == PduConst.PT_PUBLIC_KEY_REG_RES) {
    			// packet unmarshall (plain, not encrypted)
    			pPublicKeyRegRes = new IBPduPublicKeyRegRes();
				pPublicKeyRegRes.setHeader(pduType, pduSize);
				// The plain body starts at offset 0 because readHead has already consumed the
				// outer header. The outer type and size are therefore used directly in the header
				// set above.
				pPublicKeyRegRes.setBodyBuf(recvBuf, 0, recvBuf.length);
				pPublicKeyRegRes.decodePacket();
				
				logger.debug("public_key_reg_res: {}",
					pPublicKeyRegRes.getAuthResCode());
            }
            else {
			    throw new SysException("unexpected pdu type code: "
                    + ByteUtil.intToHex(pduType));
            }
		}
		catch (IOException e) {
			throw new NetException("public_key_reg_res receive fail.", e);
        }
		
        return pPublicKeyRegRes;
    }

	/**
	 * Does no I/O and returns true. Traffic for this handler goes through the typed send methods
	 * above.
	 */
	@Override
	public boolean send(byte[] buf) throws NetException, SysException {
		return true;
	}

	/**
	 * Does no I/O and returns true. Replies are read by the typed receive methods above.
	 */
	@Override
	public boolean receive() throws NetException, SysException {
		return true;
	}
}
