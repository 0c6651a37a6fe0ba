/*
 * Receives requests from one connected bridge over a non-blocking socket channel, decodes each PDU
 * and dispatches it by type. SMS, URL and MMS send requests are put on the send queue and answered
 * with a result code; pings get a pong; any other PDU shuts the service down. The run loop waits
 * on a selector in five-second slices. It calls pool.shutdownService when no PDU has arrived for
 * five ping intervals or when receiving throws. MMS attachments are written to disk under the
 * configured base path before the request is queued, and each request's result code is logged
 * together with its recipients.
 */
package ib.emma.bridge.worker;

import ib.frame.exception.IBException;
import ib.frame.exception.NetEOFException;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.file.FileUtil;
import ib.frame.pool.IBServicePool;
import ib.frame.util.BridgeFileKey;
import ib.pdu.bridge.internal.EBCPduPingReq;
import ib.pdu.bridge.internal.EBCPduPingRes;
import ib.pdu.bridge.socket.EMBPdu;
import ib.pdu.bridge.socket.EMBPduAttachMmsFileInfo;
import ib.pdu.bridge.socket.EMBPduMtMmsReq;
import ib.pdu.bridge.socket.EMBPduMtMmsRes;
import ib.pdu.bridge.socket.EMBPduMtReq;
import ib.pdu.bridge.socket.EMBPduMtSmsReq;
import ib.pdu.bridge.socket.EMBPduMtSmsRes;
import ib.pdu.bridge.socket.EMBPduMtUrlReq;
import ib.pdu.bridge.socket.EMBPduMtUrlRes;
import ib.pdu.bridge.socket.EMBPduRecipientInfo;
import ib.pdu.emma.IBPduMtMmsReq;
import ib.pdu.emma.IBPduMtSmsReq;
import ib.pdu.util.EMBPduBuilder;
import ib.pdu.util.queue.EmmaQueHandler;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves one accepted socket channel; the constructor prepares the selector, and run
 * then loops on it until shutdown or interrupt.
 */
public class BridgeAcceptorRecieveService extends BridgeAcceptorService {

	static final Logger logger = LoggerFactory.getLogger(BridgeAcceptorRecieveService.class);
	
	private String bridgeId = null;
	/**
	 * Compared against millisecond clock differences, so it is used as milliseconds; the idle
	 * limit is five times this value.
	 */
	private int pingInterval = -1;
	/**
	 * Reset when run starts and after every decoded PDU, so any PDU, a ping included, keeps the
	 * connection alive.
	 */
	private long lastReceivedTime = -1;
	
	/**
	 * Owned by this service and closed in close().
	 */
	private Selector selector = null;
	private EMBPduBuilder pduBuilder = null;
	private EmmaQueHandler emmaquehandler = null;
	/**
	 * Reused for every SMS and URL request and cleared before each enqueue, so fields from the
	 * previous request cannot carry over.
	 */
	private IBPduMtSmsReq pIBMtSmsReq = new IBPduMtSmsReq();
	private IBPduMtMmsReq pIBMtMmsReq = new IBPduMtMmsReq();
	
	// config value
	private String mmtFileBasePath = null;
	
	/**
	 * Passes the service type "MTS" to the base class and fails with IBException if the selector
	 * cannot be set up.
	 */
	public BridgeAcceptorRecieveService(IBServicePool<BridgeAcceptorService> pool, SocketChannel sc, String bridgeId, int pduVersion, String mmtFileBasePath, int pingInterval) throws IBException {
		super(pool, sc, bridgeId, "MTS", pduVersion);
		
		this.bridgeId = bridgeId;
		this.pingInterval = pingInterval;
		this.mmtFileBasePath = mmtFileBasePath;
		
		initWorker();
	}

	/**
	 * Creates the queue handler and PDU builder, then registers the channel for read readiness;
	 * any IOException is wrapped in a SysException.
	 */
	public void initWorker() throws IBException {
		emmaquehandler = new EmmaQueHandler();
		pduBuilder = new EMBPduBuilder();
		
		try {
			selector = Selector.open();
			// Must come before register, because SelectableChannel.register throws
			// IllegalBlockingModeException for a channel in blocking mode.
			sc.configureBlocking(false);
			sc.register(selector, SelectionKey.OP_READ);
			sc.finishConnect();
		} catch(IOException e) {
			throw new SysException("IOException occured when initialize.", e);
		}
	}

	/**
	 * 스레드가 종료되어야 할 경우는 예외가 발생되거나 다른 인스턴스에 의해 interrupte 가 되었을때다.
	 * 이 경우 로컬변수인 isShutdown 값을 변경하게 되므로 이를 이용하도록 한다.
	 */
	@Override
	public void run() {
		logger.debug("running normally...");
		
		long currentTime = 0;
	
		EMBPdu receivedPdu = null;
		
		currentTime = System.currentTimeMillis();
		// Set before the loop so that the idle check measures from the start of work rather than
		// from the initial -1.
		lastReceivedTime = System.currentTimeMillis(); // last received time 은 업무 시작전에 먼저 -_-;

		while(!isShutdown && !isInterrupted()) {
			currentTime = System.currentTimeMillis();
			
			if(isShutdown) {
				break;
			}

			// Example: pingInterval 10000 gives a limit of 50000 ms. The loop does not break here;
			// it ends once isShutdown is seen on a later pass.
			if(currentTime - lastReceivedTime > (pingInterval * 5)) { // 마지막에 수신된 시간을 기준으로 한다.
				logger.error("no request or ping for more than ping interval. [{} ms]", (currentTime - lastReceivedTime));
				
				pool.shutdownService(this);
			}

			try {
				// The five-second limit lets the idle check above run regularly even when the
				// bridge sends nothing.
				int selectNum = selector.select(5000);
		        if (selectNum > 0) {
	                Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
	                while (iter.hasNext()) {
	                    SelectionKey key = iter.next();
	                    SocketChannel sockChannel = (SocketChannel) key.channel();

						// Reads one whole PDU from the ready channel; decode failures arrive as
						// the exceptions handled below.
						receivedPdu = (EMBPdu) pduBuilder.decodePdu(sockChannel);
						
						lastReceivedTime = System.currentTimeMillis();
						
						if(receivedPdu instanceof EMBPduMtSmsReq) {
							processSmsReq((EMBPduMtSmsReq)receivedPdu);
						} else if(receivedPdu instanceof EMBPduMtUrlReq) {
							processUrlReq((EMBPduMtUrlReq)receivedPdu);
						} else if(receivedPdu instanceof EMBPduMtMmsReq) {
							processMmsReq((EMBPduMtMmsReq)receivedPdu);
						} else if(receivedPdu instanceof EBCPduPingReq) {
							processPingReq((EBCPduPingReq)receivedPdu);
						} else {
							processUnknownPdu(receivedPdu);
						}

	                    // Removes the handled key from the selected set; otherwise the selector
	                    // would keep returning it on later selects.
	                    iter.remove();
	                }
		        }
			} catch(NetEOFException e) { // 예외사항을 업무 구간별로 구분하여 핸들링 하도록 한다.
				if(!isShutdown) {
					logger.error("EOF exist in stream. Shutdown service.");
				}
				
				pool.shutdownService(this);
			} catch(NetException e) {
				if(!isShutdown) {
					logger.error("NetException occured when recieving pdu from bridge. Shutdown service.", e);
				}
				
				pool.shutdownService(this);
			} catch(PduException e) {
				if(!isShutdown) {
					logger.error("SysException occured when recieving pdu from bridge. Shutdown service.", e);
				}
				
				pool.shutdownService(this);
			} catch(IOException e) {
				if(!isShutdown) {
					logger.error("IOException occured when recieving pdu from bridge. Shutdown service.", e);
				}
				
				pool.shutdownService(this);
			} catch(Exception e) {
				if(!isShutdown) {
					logger.error("Exception occured when recieving pdu from bridge. Shutdown service.", e);
				}
				
				pool.shutdownService(this);
			}
		}
	}
	
	/**
	 * Enqueues first and only then answers the bridge: 1000 when the queue accepts the request,
	 * and 1001 when it refuses or any exception is thrown. The same code is logged.
	 */
	private void processSmsReq(EMBPduMtSmsReq smsReq) {
		boolean result = false;
		
		try {
			this.pIBMtSmsReq.clear();
			
			result = emmaquehandler.enqueEmmaSendQue(smsReq, this.pIBMtSmsReq);

			if(result) { // 먼저 que에 등록하고 결과만 클라이언트에 던져준다.
				sendSMTAck(smsReq.getClientMsgKey(), bridgeId, smsReq.getBridgeKey(), 1000);
				sendLog(smsReq, 1000);
				
				logger.debug("success ack successsfully sended.");
			} else {
				sendSMTAck(smsReq.getClientMsgKey(), bridgeId, smsReq.getBridgeKey(), 1001);
				sendLog(smsReq, 1001);
			}
		} catch(NetException e) {
			logger.error("NetException occurred when insert to emma send queue from socket.", e);
			sendSMTAck(smsReq.getClientMsgKey(), bridgeId, smsReq.getBridgeKey(), 1001);
			sendLog(smsReq, 1001);
		} catch(IBException e) {
			logger.error("IBException occurred when insert to emma send queue from socket.", e);
			sendSMTAck(smsReq.getClientMsgKey(), bridgeId, smsReq.getBridgeKey(), 1001);
			sendLog(smsReq, 1001);
		} catch(Exception e) {
			logger.error("Exception occurred when insert to emma send queue from socket.", e);
			sendSMTAck(smsReq.getClientMsgKey(), bridgeId, smsReq.getBridgeKey(), 1001);
			sendLog(smsReq, 1001);
		}
	}
	
	/**
	 * Follows the SMS path and codes, but sends a URL response. It fills the same SMS holder,
	 * which is cleared first.
	 */
	private void processUrlReq(EMBPduMtUrlReq urlReq) {
		boolean result = false;
		
		try {
			this.pIBMtSmsReq.clear();
			
			result = emmaquehandler.enqueEmmaSendQue(urlReq, this.pIBMtSmsReq);

			if(result) { // 먼저 que에 등록하고 결과만 클라이언트에 던져준다.
				sendURLAck(urlReq.getClientMsgKey(), bridgeId, urlReq.getBridgeKey(), 1000);
				sendLog(urlReq, 1000);
				
				logger.debug("success ack successsfully sended.");
			} else {
				sendURLAck(urlReq.getClientMsgKey(), bridgeId, urlReq.getBridgeKey(), 1001);
				sendLog(urlReq, 1001);
			}
		} catch(NetException e) {
			if(!isShutdown) {
				logger.error("NetException occurred when insert to emma send queue from socket.", e);
			}
			
			sendURLAck(urlReq.getClientMsgKey(), bridgeId, urlReq.getBridgeKey(), 1001);
			sendLog(urlReq, 1001);
		} catch(IBException e) {
			if(!isShutdown) {
				logger.error("IBException occurred when insert to emma send queue from socket.", e);
			}
			
			sendURLAck(urlReq.getClientMsgKey(), bridgeId, urlReq.getBridgeKey(), 1001);
			sendLog(urlReq, 1001);
		} catch(Exception e) {
			if(!isShutdown) {
				logger.error("Exception occurred when insert to emma send queue from socket.", e);
			}
			
			sendURLAck(urlReq.getClientMsgKey(), bridgeId, urlReq.getBridgeKey(), 1001);
			sendLog(urlReq, 1001);
		}
	}
	
	/**
	 * Saves every attachment, records its file key, drops the attachment contents and then
	 * enqueues the request. The reply is 1000 on success, 1008 when the IBException clause
	 * catches, and 1001 otherwise. A path or save failure stops the loop, so the request is not
	 * queued, but files saved before the failure stay on disk.
	 */
	private void processMmsReq(EMBPduMtMmsReq mmsReq) {
		// Starts from an empty key list so that only this request's saved attachments are
		// recorded.
		mmsReq.clearAttachFileKeys(); // 미연에 방지용으로 clear 시킨다.

		boolean isHasAttachFiles = mmsReq.hasFileInfos();
		boolean result = false;
		
		try {
			if(isHasAttachFiles) {
				List<EMBPduAttachMmsFileInfo> attachFileInfos = mmsReq.getAttachFileInfos();
				for(EMBPduAttachMmsFileInfo attachFileInfo : attachFileInfos) {
					String fileKey = attachFileInfo.getAttachFileKey();
					byte[] contents = attachFileInfo.getAttachFileContent();
					
					// The file key alone determines the subdirectory and the name used for saving.
					BridgeFileKey brFileKey = new BridgeFileKey(fileKey);
					String fileSubPath =  brFileKey.getSubpath();
					String saveFileName = brFileKey.getSavingFileName();
					
					// Rejects keys whose path, once resolved, is not strictly inside the base
					// directory. The IOException is answered with 1001.
					if(!isUnderBasePath(mmtFileBasePath+fileSubPath, saveFileName)) {
						throw new IOException("attach file path is outside of base path. fileKey=" + fileKey);
					}
					
					// The directory is the base path joined directly with the subpath, with no
					// separator added, so the subpath's own form decides where the file lands.
					FileUtil.saveFile(mmtFileBasePath+fileSubPath, saveFileName, contents);
					
					mmsReq.addAttachFileKeys(fileKey);
				}
				
				// Once the files are on disk, the queued request carries only the file keys, not
				// the contents.
				mmsReq.clearAttachFileInfos(); // 첨부 파일을 모두 생성하면 파일 정보는 지우기로 한다.
			}
			
			this.pIBMtMmsReq.clear();
			
			result = emmaquehandler.enqueEmmaSendQue(mmsReq, this.pIBMtMmsReq);
			
			if(result) {
				sendMMTAck(mmsReq.getClientMsgKey(), bridgeId, mmsReq.getBridgeKey(), 1000);
				sendLog(mmsReq, 1000);

				logger.debug("success ack successsfully sended.");
			} else {
				sendMMTAck(mmsReq.getClientMsgKey(), bridgeId, mmsReq.getBridgeKey(), 1001);
				sendLog(mmsReq, 1001);
			}
		} catch(NetException e) {
			if(!isShutdown) {
				logger.error("NetException occurred when insert to emma send queue from socket.", e);
			}
			
			sendMMTAck(mmsReq.getClientMsgKey(), bridgeId, mmsReq.getBridgeKey(), 1001);
			sendLog(mmsReq, 1001);
		} catch(IBException e) {
			if(!isShutdown) {
				logger.error("IBException occurred when insert to emma send queue from socket.", e);
			}
			
			sendMMTAck(mmsReq.getClientMsgKey(), bridgeId, mmsReq.getBridgeKey(), 1008);
			sendLog(mmsReq, 1008);
		} catch(IOException e) {
			if(!isShutdown) {
				logger.error("IOException occurred when save file.", e);
			}
			
			sendMMTAck(mmsReq.getClientMsgKey(), bridgeId, mmsReq.getBridgeKey(), 1001);
			sendLog(mmsReq, 1001);
		} catch(Exception e) {
			if(!isShutdown) {
				logger.error("IOException occurred when insert to emma send queue from socket.", e);
			}
			
			sendMMTAck(mmsReq.getClientMsgKey(), bridgeId, mmsReq.getBridgeKey(), 1001);
			sendLog(mmsReq, 1001);
		}
	}
	
	/**
	 * Resolves both paths canonically, which removes ".." segments and follows links, then
	 * requires the target to start with the base plus a separator. Example: base /data/mmt, dir
	 * /data/mmt/../etc and file x resolve to /data/etc/x, so the result is false. A null base is
	 * treated as an empty string.
	 */
	private boolean isUnderBasePath(String dirPath, String fileName) throws IOException {
		String base = (mmtFileBasePath == null) ? "" : mmtFileBasePath;
		String basePath = new File(base).getCanonicalPath();
		// An empty or null directory resolves the file name alone.
		File target = (dirPath == null || dirPath.isEmpty()) ? new File(fileName) : new File(dirPath, fileName);
		String targetPath = target.getCanonicalPath();
		
		// The trailing separator stops a sibling such as /data/mmtx from passing as a match for
		// /data/mmt.
		if(!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		
		// A target equal to the base directory itself is refused.
		return targetPath.startsWith(basePath) && !targetPath.equals(basePath);
	}
	
	/**
	 * Replies with an empty pong encoded in the connection's PDU version; any write or encode
	 * failure shuts the service down.
	 */
	private void processPingReq(EBCPduPingReq pingReq) {
		EBCPduPingRes pingRes = new EBCPduPingRes();
		pingRes.clear();
		
		try {
			writeFully(pingRes.encode(pduVersion));
		} catch(PduException e) {
			if(!isShutdown) {
				logger.error("PduException occured when pong send to bridge. Shutdown service.", e);
			}
			
			pool.shutdownService(this);
		} catch(IOException e) {
			if(!isShutdown) {
				logger.error("IOException occured when pong send to bridge. Shutdown service.", e);
			}
			
			pool.shutdownService(this);
		} catch(Exception e) {
			if(!isShutdown) {
				logger.error("Exception occured when pong send to bridge. Shutdown service.", e);
			}
			
			pool.shutdownService(this);
		}
	}
	
	/**
	 * Logs the class and a packet dump, then shuts the service down. A PduException from building
	 * the dump reaches run, which also shuts down.
	 */
	private void processUnknownPdu(EMBPdu pdu) throws PduException {
		logger.error(new StringBuilder("Unknown Pdu Recieved. Shutdown service. class=").append(pdu.getClass().getName()).append(EMBPdu.getPacketDump(pdu)).toString());
		
		pool.shutdownService(this);
	}
	
	/**
	 * Fills the response, validates it, then encodes it into a buffer sized exactly by
	 * getLength(). Errors are not thrown: they shut the service down, and the caller still goes on
	 * to sendLog.
	 */
	private void sendSMTAck(String msgKey, String bridgeId, String bridgeKey, int code) {
		EMBPduMtSmsRes response = new EMBPduMtSmsRes();
		
		try {
			response.setClientMsgKey(msgKey);
			response.setBridgeId(bridgeId);
			response.setMtResCode(code);
		
			response.validate();
			
			int pduLength = response.getLength();

			ByteBuffer resTemp = ByteBuffer.allocate(pduLength);
	        resTemp.clear();
       		response.encode(resTemp, pduVersion);
     		// Flip moves position back to 0 so that writeFully sends the encoded bytes.
     		resTemp.flip();
     		
     		resTemp.rewind();
			writeFully(resTemp);
		} catch(PduException e) {
			if(!isShutdown) {
				logger.error("PduException occured when response send to bridge. Shutdown service.", e);
			}
			
			pool.shutdownService(this);
		} catch(IOException e) {
			if(!isShutdown) {
				logger.error("IOException occured when response send to bridge. Shutdown service.", e);
			}

			pool.shutdownService(this);
		} catch(Exception e) {
			if(!isShutdown) {
				logger.error("Exception occured when response send to bridge. Shutdown service.", e);
			}
			
			pool.shutdownService(this);
		}
	}
	
	/**
	 * Uses the same build, encode and write steps and the same failure handling as sendSMTAck,
	 * with a URL response type.
	 */
	private void sendURLAck(String msgKey, String bridgeId, String bridgeKey, int code) {
		EMBPduMtUrlRes response = new EMBPduMtUrlRes();
		
		try {
			response.setClientMsgKey(msgKey);
			response.setBridgeId(bridgeId);
			response.setMtResCode(code);
			
			response.validate();

			int pduLength = response.getLength();
			
			ByteBuffer resTemp = ByteBuffer.allocate(pduLength);
	        resTemp.clear();
       		response.encode(resTemp, pduVersion);
     		resTemp.flip();
     		
     		resTemp.rewind();
			writeFully(resTemp);
		} catch(PduException e) {
			if(!isShutdown) {
				logger.error("PduException occured when response send to bridge. Shutdown service.", e);
			}
			
			pool.shutdownService(this);
		} catch(IOException e) {
			if(!isShutdown) {
				logger.error("IOException occured when response send to bridge. Shutdown service.", e);
			}

			pool.shutdownService(this);
		} catch(Exception e) {
			if(!isShutdown) {
				logger.error("Exception occured when response send to bridge. Shutdown service.", e);
			}
			
			pool.shutdownService(this);
		}
	}
	
	/**
	 * Uses the same build, encode and write steps and the same failure handling as sendSMTAck,
	 * with an MMS response type.
	 */
	private void sendMMTAck(String msgKey, String bridgeId, String bridgeKey, int code) {
		EMBPduMtMmsRes response = new EMBPduMtMmsRes();
		
		try {
			response.setClientMsgKey(msgKey);
			response.setBridgeId(bridgeId);
			response.setMtResCode(code);
		
			response.validate();

			int pduLength = response.getLength();
			
			ByteBuffer resTemp = ByteBuffer.allocate(pduLength);
	        resTemp.clear();
       		response.encode(resTemp, pduVersion);
     		resTemp.flip();
     		
     		resTemp.rewind();
			writeFully(resTemp);
		} catch(PduException e) {
			if(!isShutdown) {
				logger.error("PduException occured when response send to bridge. Shutdown service.", e);
			}
			
			pool.shutdownService(this);
		} catch(IOException e) {
			if(!isShutdown) {
				logger.error("IOException occured when response send to bridge. Shutdown service.", e);
			}
			
			pool.shutdownService(this);
		} catch(Exception e) {
			if(!isShutdown) {
				logger.error("Exception occured when response send to bridge. Shutdown service.", e);
			}
			
			pool.shutdownService(this);
		}
	}
	
	/**
	 * Logs one line per request. Each recipient is written as "number|flag,". The flag is Y when
	 * the whole request is blocked or that recipient is not in use, and N otherwise. The spam
	 * field is Y if the request is blocked or any recipient is not in use. Example: recipients A
	 * in use and B not, request not blocked, gives "A|N,B|Y," with spam Y.
	 */
	private void sendLog(EMBPduMtReq request, int resCode) {
		StringBuilder recipientList = new StringBuilder();
		EMBPduRecipientInfo recipient = null;
		String serviceTypeString = null;
		boolean spam = request.isBlocked();
		
		// The service type string stays null for any request class other than these three.
		if(request instanceof EMBPduMtSmsReq) {
			serviceTypeString = "SMT";
		} else if(request instanceof EMBPduMtUrlReq) {
			serviceTypeString = "URL";
		} else if(request instanceof EMBPduMtMmsReq) {
			serviceTypeString = "MMT";
		}
		
		for(int i = 0; i < request.getReceipientInfoList().size(); i++) {
			recipient = request.getReceipientInfoList().get(i);

			// 수신거부 처리된 번호는 recipientstatus = Y, 처리되지 않은 번호는 recipientstatus = N 으로 로그 남기기
			recipientList.append(recipient.getRecipientNum()).append("|").append((request.isBlocked() || !(recipient.useYn())) ? "Y" : "N").append(",");
			if(!recipient.useYn()) {
				spam = true;
			}
		}
		
		// Only 1000 is logged as success; 1001, 1008 and any other code go to the failure line.
		switch(resCode) {
			case 1000:
				logger.info("ACCEPTOR REQ RECV SUCC. [{}/{}/clientKey={}/bridgeKey={}/creditKey={}/callback={}/paymentCode={}/priority={}/dateReq={}/reserved={}/spamCheck={}/useTranInfo={}/clientCode={}/charset={}/spam={}/sender={}/recipient={}]",
						serviceTypeString, resCode, request.getClientMsgKey(), request.getBridgeKey(), request.getCreditKey(), request.getCallback(), request.getPaymentCode(), request.getPriority(), request.getDateClientReq(), (request.getReservedYn())?"Y":"N", (request.getSpamCheckYn())?"Y":"N", (request.getUseTranInfoYn())?"Y":"N", request.getClientCode(), request.getCharset(), spam ? "Y" : "N", request.getBridgeId(), recipientList.toString());
				break;
			default: // failure
				logger.info("ACCEPTOR REQ RECV FAIL. [{}/{}/clientKey={}/bridgeKey={}/creditKey={}/callback={}/paymentCode={}/priority={}/dateReq={}/reserved={}/spamCheck={}/useTranInfo={}/clientCode={}/charset={}/spam={}/sender={}/recipient={}]",
						serviceTypeString, resCode, request.getClientMsgKey(), request.getBridgeKey(), request.getCreditKey(), request.getCallback(), request.getPaymentCode(), request.getPriority(), request.getDateClientReq(), (request.getReservedYn())?"Y":"N", (request.getSpamCheckYn())?"Y":"N", (request.getUseTranInfoYn())?"Y":"N", request.getClientCode(), request.getCharset(), spam ? "Y" : "N", request.getBridgeId(), recipientList.toString());
				break;
		}		
	}
	
	/**
	 * Closes the base resources first and then the selector, ignoring any IOException from closing
	 * the selector.
	 */
	protected void close() {
		super.close();
		
		try { selector.close(); } catch (IOException e) { }
	}
}
