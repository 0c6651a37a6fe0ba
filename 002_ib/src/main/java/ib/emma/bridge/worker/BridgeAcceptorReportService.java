/*
 * Streams delivery reports for one bridge connection. run takes one encoded report at a time from
 * the bridge's report queue and writes it to the socket. It then waits on the selector for that
 * report's response, answering any ping requests that arrive in the meantime. The report awaiting
 * a response is kept in pMMBPReportReq; a response code other than 1000, or a failure, puts it
 * back at the queue tail, and failures also ask the pool to shut the service down.
 * lastReceivedTime, refreshed on every received PDU, drives the idle timeouts.
 */
package ib.emma.bridge.worker;

import ib.frame.collection.IBQue;
import ib.frame.collection.factory.BridgeQueFactory;
import ib.frame.exception.IBException;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.pool.IBServicePool;
import ib.frame.util.ThreadUtil;
import ib.pdu.bridge.BridgePdu;
import ib.pdu.bridge.internal.EBCPduPingReq;
import ib.pdu.bridge.internal.EBCPduPingRes;
import ib.pdu.bridge.socket.EMBPduMtReportReq;
import ib.pdu.bridge.socket.EMBPduMtReportRes;
import ib.pdu.util.EMBPduBuilder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BridgeAcceptorReportService extends BridgeAcceptorService
{
	static final Logger logger = LoggerFactory.getLogger(BridgeAcceptorReportService.class);

	/**
	 * Per-bridge report queue obtained from BridgeQueFactory; reports are taken from its head and
	 * failed ones appended to its tail, so a retried report goes behind those already waiting.
	 */
	private IBQue brdigeReportQue = null;

	private EMBPduBuilder				pduBuilder		= null;
	
	private String							bridgeId					= null;
	private int									quePollingInterval	=	-1;
	private int           			pingInterval			=	-1;
	/**
	 * Time in milliseconds of the last PDU received from the peer, or of the start of run; it is
	 * compared against multiples of pingInterval, so pingInterval is read as milliseconds.
	 */
	private long              	lastReceivedTime	=	-1;
	private Selector						selector					= null;
	
	/**
	 * Report that has been written and is awaiting its response, or null when none is pending; at
	 * most one is outstanding, because run waits for the response before taking the next.
	 */
	private EMBPduMtReportReq pMMBPReportReq = null;

	public BridgeAcceptorReportService(	IBServicePool<BridgeAcceptorService> pool, 
																			SocketChannel sc,
																			String bridgeId,
																			int pduVersion, 
																			int quePollingInterval,
																			int pingInterval) throws IBException
	{
		super(pool, sc, bridgeId, "MTR", pduVersion);

		this.bridgeId = bridgeId;

		this.quePollingInterval = quePollingInterval;
		this.pingInterval				= pingInterval;
		
		initWorker();
	}

	public void initWorker() throws IBException
	{
		brdigeReportQue	= BridgeQueFactory.getBridgeReportQueInstance(this.bridgeId);

		this.pduBuilder		= new EMBPduBuilder();
		
		try
		{
			selector = Selector.open();
			// Registering with a selector requires a non-blocking channel; in this mode a write
			// may be partial, which is why sends go through writeFully.
			sc.configureBlocking(false);
			sc.register(selector, SelectionKey.OP_READ);
		}
		catch (IOException e)
		{
			throw new SysException("IOException occured when configureBlocking.", e);
		}
	}

	@Override
	public void run()
	{
		logger.debug("running normally... {}", bridgeId);
		
		long	currentTime	= 0;
		
		currentTime			=	System.currentTimeMillis();
		// Starting the idle clock here gives the peer a full grace period before the first timeout
		// check.
		this.lastReceivedTime	=	System.currentTimeMillis();

		while(!isInterrupted())
		{
			currentTime = System.currentTimeMillis();

			if(this.isShutdown)
			{
				break;
			}
			
			// The idle limit in the main loop is five ping intervals, for example 5 × 30000 =
			// 150000 ms without any PDU; the report-wait loop uses only two.
			if((currentTime - this.lastReceivedTime) > (this.pingInterval*5))
			{
				logger.error("no request or ping for more than ping interval. {}", currentTime - this.lastReceivedTime);
				
				// SHUTDOWN
				pool.shutdownService(this);
			}

			try
			{
				// Returns 1 only when a report was written; it returns 0 for an empty queue or for
				// a failed send, which has already been requeued.
				int	iCnt	=	sendReportFromQue();
				
				if(iCnt>0)
				{
					// Blocks until the response to that report arrives, so reports go out strictly
					// one at a time.
					tryProcessReportRes();
				}
				
				tryProcessPingReq();

				if(iCnt==0)
				{
					// Sleeps 100 ms only when nothing was sent, so a backlog is drained without
					// pause.
					ThreadUtil.sleepWithInterrupt(100);
				}
			}
			catch (Exception e)
			{
				if(!this.isShutdown)
				{
					logger.error("Exception occurred when write pdu to socket.", e);
				}
				
				// put the unanswered report back to the queue
				try
				{
					// Any exception, including an unexpected PDU type, lands here; the pending
					// report is re-encoded and appended to the queue so it is not dropped.
					if(this.pMMBPReportReq!=null)
					{
						ByteBuffer	bufMMBP	=	this.pMMBPReportReq.encode(this.pduVersion);

						int		retry	=	0;

						// Up to four enqueue attempts with 10 ms pauses: failures at retry 0, 1
						// and 2 warn and wait, the fourth logs an error, and ++retry reaching 4
						// ends the loop.
						while(true)
						{
							try
							{
								brdigeReportQue.putToTail(bufMMBP.array(), bufMMBP.array().length);

								this.pMMBPReportReq.clear();

								break;
							}
							catch(SysException e1)
							{
								if(retry>=3)
								{
									logger.error(	"message enque failed occurred when enque to {} queue.",
																(this.brdigeReportQue!=null) ? this.brdigeReportQue.getQueName() : "brdigeReportQue");
								}
								else
								{
									logger.warn(	"message enque failed, retry message enque to {} queue.",
																(this.brdigeReportQue!=null) ? this.brdigeReportQue.getQueName() : "brdigeReportQue");
									
									ThreadUtil.sleepWithInterrupt(10);
								}
							}
							
							if(++retry>3)
							{
								this.pMMBPReportReq.clear();

								break;
							}
						}
					}
				}
				catch (Exception e1)
				{
				}
				
				// Cleared so that no later step acts on a report that is already back in the
				// queue.
				this.pMMBPReportReq = null;
				
				pool.shutdownService(this);
			}
		}
	}
	
	/**
	 * Takes one raw report from the queue head, decodes it and re-encodes it in this connection's
	 * pduVersion before writing; a SysException from the queue is treated like an empty queue.
	 */
	private int sendReportFromQue()
	{
		ByteBuffer			buf				=	null;
		EMBPduMtReportReq pReportReq	= new EMBPduMtReportReq();

		try
		{
			buf	=	this.brdigeReportQue.getFromHead();
		}
		catch(SysException e)
		{
		}
		
		if(buf == null)
		{
			return 0;
		}
		else
		{
			try
			{
				pReportReq.decode(buf);
				
				buf.rewind();
				
				writeFully(pReportReq.encode(this.pduVersion));
				
				// Set only after the write completes, so a failed write is requeued here from the
				// raw bytes and not a second time by run.
				this.pMMBPReportReq = pReportReq;
				
				return 1;
			}
			catch (IOException e)
			{
				if(!this.isShutdown)
				{
					logger.error("IOException occurred when write pdu to socket.", e);
				}
				
				try
				{
					if(buf!=null)
					{
						int		retry	=	0;
						
						while(true)
						{
							try
							{
								// The buffer's whole backing array is requeued, whatever its
								// position.
								brdigeReportQue.putToTail(buf.array(), buf.array().length);
								
								break;
							}
							catch(SysException e1)
							{
								if(retry>=3)
								{
									logger.error(	"message enque failed occurred when enque to {} queue.",
																(this.brdigeReportQue!=null) ? this.brdigeReportQue.getQueName() : "brdigeReportQue");
								}
								else
								{
									logger.warn(	"message enque failed, retry message enque to {} queue.",
																(this.brdigeReportQue!=null) ? this.brdigeReportQue.getQueName() : "brdigeReportQue");
									
									ThreadUtil.sleepWithInterrupt(10);
								}
							}
							
							if(++retry>3)
							{
								break;
							}
						}
					}
				}
				catch (Exception e1)
				{
				}
				
				pReportReq.clear();
				pReportReq = null;

				// After requeueing, the service is shut down and 0 is returned, so run skips the
				// response wait.
				pool.shutdownService(this);
			}
			catch (Exception e)
			{
				if(!this.isShutdown)
				{
					logger.error("Exception occurred when write pdu to socket.", e);
				}
				
				try
				{
					if(buf!=null)
					{
						int		retry	=	0;
						
						while(true)
						{
							try
							{
								brdigeReportQue.putToTail(buf.array(), buf.array().length);
								
								break;
							}
							catch(SysException e1)
							{
								if(retry>=3)
								{
									logger.error(	"message enque failed occurred when enque to {} queue.",
																(this.brdigeReportQue!=null) ? this.brdigeReportQue.getQueName() : "brdigeReportQue");
								}
								else
								{
									logger.warn(	"message enque failed, retry message enque to {} queue.",
																(this.brdigeReportQue!=null) ? this.brdigeReportQue.getQueName() : "brdigeReportQue");
									
									ThreadUtil.sleepWithInterrupt(10);
								}
							}
							
							if(++retry>3)
							{
								break;
							}
						}
					}
				}
				catch (Exception e1)
				{
				}
				
				pReportReq.clear();
				pReportReq = null;

				pool.shutdownService(this);
			}
			finally
			{
				// Runs on every path, including the successful return of 1.
				if(buf!=null)
				{
					buf.clear();
				}
				
				buf	=	null;
			}
			
			return 0;
		}
	}
	
	/**
	 * Waits in one-second select rounds until a report response arrives, answering pings in
	 * between; it stops early on shutdown or interrupt, and any other PDU type raises PduException
	 * for run to handle.
	 */
	private void tryProcessReportRes() throws PduException, NetException
	{
		while(!isInterrupted())
		{
			logger.debug("wait for resport res.");
			
			long	currentTime = System.currentTimeMillis();

			if(this.isShutdown)
			{
				break;
			}
			
			// Here the limit is two ping intervals, for example 2 × 30000 = 60000 ms without any
			// PDU.
			if((currentTime - this.lastReceivedTime) > (this.pingInterval*2))
			{
				logger.error("no request or ping for more than ping interval. {}", currentTime - this.lastReceivedTime);
				
				// SHUTDOWN
				pool.shutdownService(this);
			}

			int selectNum = 0;

			try
			{
				selectNum = selector.select(1000);
			}
			catch (IOException e)
			{
				throw new NetException(e.getMessage(), e);
			}

			if (selectNum > 0)
			{
				// Only one channel is registered, so the whole selected-key set is cleared instead
				// of iterating its keys.
				selector.selectedKeys().clear();
			}
			else
			{
				continue;
			}

			BridgePdu pBridgePdu = pduBuilder.decodePdu(sc);
			
			// Any decoded PDU counts as activity for the idle timeout.
			this.lastReceivedTime = System.currentTimeMillis();
			
			if (pBridgePdu instanceof EMBPduMtReportRes)
			{
				processRecievedReportRes((EMBPduMtReportRes) pBridgePdu);
				
				break;
			}
			else if (pBridgePdu instanceof EBCPduPingReq)
			{
				processRecievedPing((EBCPduPingReq) pBridgePdu);
				
				continue;
			}
			else
			{
				throw new PduException("Unpredictted pdu type when write pdu to socket.");
			}
		}
	}

	/**
	 * Non-blocking check for one incoming PDU between reports; at this point only a ping is valid,
	 * since no report response is pending.
	 */
	private void tryProcessPingReq() throws NetException, PduException
	{
		int selectNum = 0;

		try
		{
			selectNum = selector.selectNow();
			logger.debug("Selector selectNum = {}", selectNum);
		}
		catch (IOException e)
		{
			throw new NetException(e.getMessage(), e);
		}

		if (selectNum > 0)
		{
			selector.selectedKeys().clear();
		}
		else
		{
			return;
		}

		BridgePdu pBridgePdu = pduBuilder.decodePdu(sc);
		
		this.lastReceivedTime = System.currentTimeMillis();
		
		if (pBridgePdu instanceof EBCPduPingReq)
		{
			processRecievedPing((EBCPduPingReq) pBridgePdu);
			
			return;
		}
		else
		{
			throw new PduException("Unknown pdu recv when processing ping.");
		}
	}
	
	/**
	 * Returns true on every path, and the pending report is released in every case.
	 */
	private boolean processRecievedReportRes(EMBPduMtReportRes pMMBPReportRes)
	{
		this.lastReceivedTime	=	System.currentTimeMillis();
		
		String	mtReportClientKey	=	pMMBPReportRes.getClientMsgKey();
		int			mtReportResCode		=	pMMBPReportRes.getMtResCode();
		
		logger.debug("RECV MT REPORT RES {}/{}", mtReportClientKey, mtReportResCode);
		
		// Code 1000 is the only value treated as accepted; any other code re-encodes the pending
		// report and appends it to the queue tail with the same four-attempt retry.
		if(mtReportResCode!=1000)
		{
			logger.debug("write back to BRDIGE REPORT QUE.");
			
			try
			{
				if(this.pMMBPReportReq!=null)
				{
					ByteBuffer	buf	=	this.pMMBPReportReq.encode(this.pduVersion);
					
					int		retry	=	0;
					
					while(true)
					{
						try
						{
							brdigeReportQue.putToTail(buf.array(), buf.array().length);
							
							break;
						}
						catch(SysException e1)
						{
							if(retry>=3)
							{
								logger.error(	"message enque failed occurred when enque to {} queue.",
															(this.brdigeReportQue!=null) ? this.brdigeReportQue.getQueName() : "brdigeReportQue");
							}
							else
							{
								logger.warn(	"message enque failed, retry message enque to {} queue.",
															(this.brdigeReportQue!=null) ? this.brdigeReportQue.getQueName() : "brdigeReportQue");
								
								ThreadUtil.sleepWithInterrupt(10);
							}
						}
						
						if(++retry>3)
						{
							break;
						}
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			String			serviceTypeString		=	null;

			// Maps report type 0, 1 or 2 to a label for the log line; any other value leaves the
			// label null.
			switch(pMMBPReportReq.getReportType())
			{
			case 0:

				serviceTypeString	=	"SMT";

				break;

			case 1:

				serviceTypeString	=	"URL";

				break;

			case 2:

				serviceTypeString	=	"MMT";

				break;
			}

			logger.info(	"ACCEPTOR REPORT. [{}/rsltCode={}/clientKey={}/bridgeKey={}/creditKey={}/recipient={}/order={}/rs={}/carrier={}/dateSent={}/dateRslt={}/dateReport={}/clientCode={}/brId={}/reportRecvYn={}/useTranInfo={}]",
										serviceTypeString,
										pMMBPReportReq.getMtReportcode(),
										pMMBPReportReq.getClientMsgKey(),
										pMMBPReportReq.getBridgeKey(),
										pMMBPReportReq.getCreditKey(),
										pMMBPReportReq.getRecipientNum(),
										pMMBPReportReq.getRecipientOrder(),
										pMMBPReportReq.getRsId(),
										pMMBPReportReq.getCarrier(),
										pMMBPReportReq.getDateSent(),
										pMMBPReportReq.getDateRslt(),
										pMMBPReportReq.getDateMtReport(),
										pMMBPReportReq.getClientCode(),
										pMMBPReportReq.getBridgeId(),
										(pMMBPReportReq.getReportRecvYn()) ? "Y" : "N",
										(pMMBPReportReq.getUseTranInfoYn()) ? "Y" : "N"
			);
		}
		
		// Released after both branches, so the next report can be taken.
		this.pMMBPReportReq.clear();
		this.pMMBPReportReq	=	null;
		
		return true;
	}
	
	/**
	 * Answers each ping request with a ping response in this connection's pduVersion; a write
	 * failure becomes NetException.
	 */
	private boolean processRecievedPing(EBCPduPingReq pBridgePdu) throws PduException, NetException
	{
		this.lastReceivedTime = System.currentTimeMillis();
		
		EBCPduPingRes pEBCPduPingRes = new EBCPduPingRes();

		try
		{
			writeFully(pEBCPduPingRes.encode(this.pduVersion));
		}
		catch (IOException e)
		{
			throw new NetException(e.getMessage(), e);
		}

		return true;
	}

	@Override
	protected void close()
	{
		// Closes the socket first, then the selector; an IOException from the selector close is
		// ignored.
		super.close();
		
		try
		{
			selector.close();
		}
		catch (IOException e)
		{
		}
	}

}
