/*
 * Base thread for one accepted bridge connection, holding the socket, pool, bridge id, session
 * type and PDU version that subclasses use in run. The pool drives its lifecycle: startService
 * starts the thread, and shutdownService sets isShutdown, interrupts the thread and closes the
 * socket, which subclass loops watch in order to exit.
 */
package ib.emma.bridge.worker;

import ib.frame.exception.IBException;
import ib.frame.pool.IBService;
import ib.frame.pool.IBServicePool;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BridgeAcceptorService extends Thread implements IBService
{
	static final Logger logger = LoggerFactory.getLogger(BridgeAcceptorService.class);
	
	protected IBServicePool<BridgeAcceptorService>	pool						=	null;
	protected SocketChannel												sc							=	null;
	protected int 																pduVersion			=	-1;
	
	/**
	 * Set by shutdownService and polled by run loops; subclasses also read it to skip error logs
	 * for failures caused by the shutdown itself.
	 */
	protected boolean					isShutdown			=	false;
	protected String					bridgeId				=	null;
	protected String					sessionTypeStr	=	null;
	
	public BridgeAcceptorService(	IBServicePool<BridgeAcceptorService> pool,
																SocketChannel sc,
																String bridgeId,
																String sessionTypeStr,
																int pduVersion)
	{
		this.pool						=	pool;
		this.sc							=	sc;
		this.bridgeId				=	bridgeId;
		this.sessionTypeStr	=	sessionTypeStr;
		this.pduVersion			=	pduVersion;
	}
	
	@Override
	abstract public void run();

	public boolean startService() throws IBException
	{
		this.start();
		
		this.isShutdown	=	false;
		
		return true;
	}

	public boolean checkService()
	{
		Thread thd = null;
		
		// currentThread is static, so this checks the calling thread's interrupt flag.
		thd = this.currentThread();

		return !thd.isInterrupted();
	}

	public boolean shutdownService()
	{
		isShutdown	=	true;
		
		this.interrupt();
		
		this.close();
		
		logger.info("showdown is ok.");
		
		return true;
	}

	/**
	 * <pre>
	 * non-blocking 채널은 한 번에 일부만 쓸 수 있으므로 버퍼를 다 쓸 때까지 쓴다.
	 * </pre>
	 */
	protected void writeFully(ByteBuffer buf) throws IOException
	{
		while(buf.hasRemaining())
		{
			sc.write(buf);
		}
	}

	protected void close()
	{
		if(sc==null)
		{
			return;
		}
		
		// Address and port are read before closing so the log line can still report them.
		String ipAddr 	= sc.socket().getInetAddress().getHostAddress();
		int port 		= sc.socket().getPort();
		
		try
		{
			sc.close();
			// Setting sc to null makes any later close call return early.
			sc = null;

			logger.info("bridge client closed. [bridgeId={}/serviceType={}/version={}/ip={}/port={}]", this.bridgeId, this.sessionTypeStr, this.pduVersion, ipAddr, port);
		}
		catch (IOException e)
		{
		}
	}
}
