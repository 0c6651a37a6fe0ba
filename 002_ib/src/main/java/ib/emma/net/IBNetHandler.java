package ib.emma.net;

import ib.frame.collection.FaultDelayed;
import ib.frame.collection.IBDelayQueue;
import ib.frame.collection.factory.EmmaDelayQueueFactory;
import ib.frame.exception.IBException;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.net.TcpUtil;
import ib.frame.util.ByteUtil;
import ib.frame.util.StringUtil;
import ib.pdu.emma.IBPduPublicKeyReq;
import ib.pdu.emma.IBPduPublicKeyRes;
import ib.pdu.emma.IBPduSesChkReq;
import ib.pdu.emma.IBPduSesChkRes;
import ib.pdu.emma.PduConst;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description    : network manager framework
 */
public abstract class IBNetHandler {
	/**
	 * The logger is static and declared on the base class, so subclass messages also log under
	 * IBNetHandler's name.
	 */
	protected final static Logger logger = LoggerFactory.getLogger(IBNetHandler.class);

	// socket for connecting within a server
	protected Socket socket = null;	
	// input stream
	protected DataInputStream dis = null;
	// output stream
	protected DataOutputStream dos = null;
	
	// remote host ip address, on default set to local host(safety)
	protected String hostIp = "127.0.0.1";
	// remote port
	protected int hostPort = 8079;
	// connection alive status
	private boolean alived = false;

	/** public key management */
	private IBPduPublicKeyReq pPublicKeyReq = null;
	private IBPduPublicKeyRes pPublicKeyRes = null;
    
	/** packet and session management */
	protected IBPduSesChkReq pSesChkReq = null;
	protected IBPduSesChkRes pSesChkRes = null;
	
    /** fault report queue (delay collection)
     * @see IBDelayQueue, EmmaDelayQueueFactory
     */
    protected IBDelayQueue<FaultDelayed> faultQue = null;

	public IBNetHandler() {	
		// packet and session management
		this.pSesChkReq = new IBPduSesChkReq();
		this.pSesChkRes = new IBPduSesChkRes();		
    	
    	// public key management
    	this.pPublicKeyReq = new IBPduPublicKeyReq();
    	this.pPublicKeyRes = new IBPduPublicKeyRes();

		// fault queue initiation (delay collection)
		this.faultQue = EmmaDelayQueueFactory.getInstance();
	}
    
	public IBNetHandler(String hostIp, int hostPort) {
		// remote host network informations
		this.hostIp = hostIp;
		this.hostPort = hostPort;
		
		// packet and session management
		this.pSesChkReq = new IBPduSesChkReq();
		this.pSesChkRes = new IBPduSesChkRes();
    	
    	// public key management
    	this.pPublicKeyReq = new IBPduPublicKeyReq();
    	this.pPublicKeyRes = new IBPduPublicKeyRes();
		
		// fault queue initiation (delay collection)
		this.faultQue = EmmaDelayQueueFactory.getInstance();
    }
	
	public void setPSesChkRes(IBPduSesChkRes pSesChkRes) {
		this.pSesChkRes = pSesChkRes;
	}
	
	public IBPduSesChkRes getPSesChkRes() {
		return this.pSesChkRes;
	}
    
    /**
     * The Socket constructor connects at once and waits with no connect timeout. alived reflects
     * the socket state just after connecting.
     */
    public boolean connect() throws NetException {
        // tcp socket connection setup
        try {
            this.socket = new Socket(hostIp, hostPort);
            this.dis = new DataInputStream(socket.getInputStream());
    		this.dos = new DataOutputStream(socket.getOutputStream());
        } catch (UnknownHostException e) {
        	// TODO NetException throws when unknown host exception occurs
            throw new NetException(e.getMessage(), e);
        } catch (IOException e) {
        	throw new NetException(
				"fail to connect authentication server"
					+ " ip: " + hostIp
					+ " port: " + hostPort,
            	e
			);
        }
				
		if (this.socket != null && this.socket.isConnected() &&
				!this.socket.isInputShutdown() && !this.socket.isOutputShutdown()) {
			this.alived = true;
		}
		else {
			this.alived = false;
		}
		
		return this.alived;
    }
    
	/**
	 * The timeout is set after the connection is made, so it bounds each later read, not the
	 * connect itself; 0 means wait forever. A read that times out throws InterruptedIOException.
	 */
	public boolean connect(int timeout) throws NetException {
        // tcp socket connection setup
        try {
            this.socket = new Socket(hostIp, hostPort);
            this.dis = new DataInputStream(socket.getInputStream());
    		this.dos = new DataOutputStream(socket.getOutputStream());
			this.socket.setSoTimeout(timeout);
        } catch (UnknownHostException e) {
			throw new NetException(e.getMessage(), e);
        } catch (IOException e) {
			// TODO NetException throws when socket connection fails
        	throw new NetException(
				"fail to connect authentication server"
					+ " ip: " + hostIp
					+ " port: " + hostPort,
            	e
			);
        }
				
		if (this.socket != null && this.socket.isConnected() &&
				!this.socket.isInputShutdown() && !this.socket.isOutputShutdown()) {
			this.alived = true;
		}
		else {
			this.alived = false;
		}
		
		return this.alived;
    }

	/**
	 * Recomputed on every call without doing any read or write. close() sets socket to null, so
	 * this reports false afterwards.
	 */
	public boolean isAlived() {
		if (this.socket != null && this.socket.isConnected() &&
				!this.socket.isInputShutdown() && !this.socket.isOutputShutdown()) {
			this.alived = true;
		}
		else {
			this.alived = false;
		}
		
		return this.alived;
	}
    
	/**
	 * Closing the socket also closes its streams, but dis and dos keep their references. A later
	 * write then fails with IOException instead of hitting the null check in ping. Errors on close
	 * are dropped.
	 */
	public void close() {
		try {
			if (socket != null) {
				socket.close();
				socket = null;
				logger.debug("socket is closed ip[{}], port[{}]",
					hostIp, hostPort);
			}
		} catch (IOException e) {
			// do nothing
		}
	}
     
	/**
	 * clear() resets the reused request PDU before encoding. Always returns true; a failed write
	 * throws instead.
	 */
	public boolean requestPublicKey() throws NetException, IBException {
		this.pPublicKeyReq.clear();
		byte[] sendBuf = this.pPublicKeyReq.encodePacket();
		
		// send packet to immg server
		try {
			dos.write(sendBuf, 0, sendBuf.length);
			dos.flush();
			if (logger.isTraceEnabled()) {
				logger.trace("send buffer[public_key_req][{}]: {}", sendBuf.length,
					ByteUtil.byteToHex(sendBuf));
			}
		} catch (IOException e) {
			// TODO NetException throws when immg public key request send fails
			throw new NetException("public key send fail.", e);
		}

        return true;
	}

	/**
	 * 8바이트 헤더를 다 읽는다. 첫 바이트 전에 스트림이 끝나거나 헤더 중간에 끝나면 false.
	 * 헤더 중간의 timeout 은 idle 이 아닌 깨진 pdu 이므로 InterruptedIOException 이 아닌 IOException 으로 던진다.
	 */
	protected boolean readHead(byte[] headBuf) throws IOException {
		int headRead = 0;
		// read may return fewer bytes than asked for, so keep reading at offset headRead until all
		// 8 bytes are in.
		while (headRead < 8) {
			int n;
			try {
				n = dis.read(headBuf, headRead, 8 - headRead);
			} catch (InterruptedIOException e) {
				if (headRead == 0) {
					throw e;
				}
				throw new IOException("timed out inside a pdu header", e);
			}
			if (n == -1) {
				return false;
			}
			headRead += n;
		}
		return true;
	}

	/**
	 * Returns the shared pPublicKeyRes instance, which the next call clears and overwrites. The
	 * body is read before the type check, so an unexpected frame is fully consumed.
	 */
	public IBPduPublicKeyRes receivePublicKey() throws NetException, IBException {
		int pduType = 0, pduSize = 0;
		byte[] headBuf = new byte[8];
		byte[] readBuf = null;

		// receive packet from immg server
		try {
			if (!readHead(headBuf)) {
				// TODO NetException throws when immg public key response read fails
				throw new NetException("Unable to receive results from the "
					+ "immg server.");
			}
			
			// packet header check
			pduType = ByteUtil.getInt(headBuf, 0);
            pduSize = ByteUtil.getInt(headBuf, 4);
			logger.debug("recv type[{}], body size[{}]",
                ByteUtil.intToHex(pduType), pduSize);
			
			// allocate body buffer memory
			readBuf = TcpUtil.readPacket(dis, pduSize);
			if (logger.isTraceEnabled()) logger.trace("recv buffer[{}]: {}",
				readBuf.length, ByteUtil.byteToHex(readBuf));
			
			// packet unmarshall
			if (pduType == PduConst.PT_PUBLIC_KEY_RES) { 
				this.pPublicKeyRes.clear();
	            this.pPublicKeyRes.setHeader(
					ByteUtil.getInt(headBuf, 0), ByteUtil.getInt(headBuf, 4));
				this.pPublicKeyRes.setBodyBuf(readBuf, 0, readBuf.length);
	            this.pPublicKeyRes.decodePacket();
			}
			else {
				// TODO IBExcpetion throws when unexpected pdu type happens
				throw new IBException("unexpected pdu type, code: " + pduType);
			}
		} catch (IOException e) {
        	throw new NetException("public key receive fail", e);
        } 

        return this.pPublicKeyRes;
	}
	
	public boolean ping() throws NetException {
		int pduType = 0, pduSize = 0;
		byte[] readBuf = null, sendBuf = null;
        FaultDelayed fd = null;

		// client message key from the current time in seconds
		String clientMsgKey = Integer.toString((int)(System.currentTimeMillis()/1000));
		clientMsgKey = StringUtil.addNull(clientMsgKey);
		
		// send and receive ping packet with immg server
		try {
			// init ses_chk request
			do {
				this.pSesChkReq.clear();
				this.pSesChkReq.setClientMsgKey(clientMsgKey);
				
				// check fault queue if fault, set ses_chk request
				if (!this.faultQue.isEmpty()) {
					// An InterruptedException raised inside the loop is swallowed, and ping still
					// returns true.
					fd = this.faultQue.take();
					    				
					this.pSesChkReq.setFaultType(fd.getFaultCode());
					this.pSesChkReq.setFaultValue(fd.getFaultValue());
					this.pSesChkReq.setFaultSrc(StringUtil.addNull(fd.getFaultSrc()));
					    		   			
					logger.error("FAULT ALARM: {}/{}/{}",
						fd.getFaultCode(), fd.getFaultValue(), fd.getFaultSrc());
				}
				    			
				// ping send
				sendBuf = this.pSesChkReq.encodePacket();
				if (dos == null)
                    throw new NetException("socket is not initiated.");
				dos.write(sendBuf, 0, sendBuf.length);
				dos.flush();
				
				if (logger.isTraceEnabled())
				    logger.trace("ping send buffer[{}]: {}", sendBuf.length,
						ByteUtil.byteToHex(sendBuf));
	
				// ping receive
				byte[] headBuf = new byte[8];
				if (!readHead(headBuf)) {
					// TODO immg ping read failed with NetException
					throw new NetException("Unable to receive ping "
						+ "from the immg server.");
				}
								
				// packet header check
				pduType = ByteUtil.getInt(headBuf, 0);
	            pduSize = ByteUtil.getInt(headBuf, 4);
				if (logger.isDebugEnabled()) {
					logger.debug("ping recv type[{}], body size[{}]",
					    ByteUtil.intToHex(pduType), pduSize);
				}
				
				// allocate body buffer memory
				readBuf = TcpUtil.readPacket(dis, pduSize);
				if (logger.isTraceEnabled()) logger.trace("ping recv buffer[{}]: {}",
					readBuf.length, ByteUtil.byteToHex(readBuf));
					    			
				// packet unmarshall
				if (pduType == PduConst.PT_SESSION_CHECK_RES) { 
					// A fresh instance is created each time, so a reference taken earlier from
					// getPSesChkRes keeps the older response.
					pSesChkRes = new IBPduSesChkRes();
					pSesChkRes.setHeader(pduType, pduSize);
					pSesChkRes.setBodyBuf(readBuf, 0, readBuf.length);
					pSesChkRes.decodePacket();
					    		   			
					// fault reported, clear the fault queue
					this.faultQue.clear();
				}	    			
				else {
					// TODO PduException throws when unexpected pdu type happens
					throw new PduException("unexpected pdu type, code: "
						+ pduType);
				}
				
            } while (!this.faultQue.isEmpty());	
        } catch (InterruptedException e) {
        	// do nothing
        } catch (IOException e) {
			// TODO immg ping read failed with NetException
        	throw new NetException("ping() receive fail", e);
        } catch (PduException e) {
        	throw new NetException("ping() pdu fail", e);
		}
		
        return true;
    }

	public abstract boolean send(byte[] buf) throws NetException, SysException;
	public abstract boolean receive() throws NetException, SysException;
}
