/*
 * Loads a socket server implementation by class name through reflection and starts its two servers
 * once. Afterwards a periodic check either creates it, if none exists yet, or asks the running
 * instance to check itself. Shutdown is passed to that same instance when one was made.
 */
package ib.emma.threadfacade;

import ib.emma.sockserver.ISockServer;
import ib.frame.exception.IBException;

/**
 * <pre>
 * 1. 개요
 * Sock Server thread등을 관리하고 shutdown 시에 graceful하게 종료하기 위함.
 * </pre>
 */
public class SockServerThreadFacade 
{
	private ISockServer sockServerInstance = null;


	/** Sock Server Thread를 기동시킨다. */
	public boolean runSockServer(String className) throws IBException
	    {
		Class<?> sockServerClass=null;
		if(sockServerInstance == null)
		{		
			try 
			{				
				// The named class must implement ISockServer and have an accessible no-argument
				// constructor; lookup and construction failures are rethrown as IBException.
				sockServerClass = Class.forName(className);		
				this.sockServerInstance = (ISockServer) sockServerClass.newInstance();

				this.sockServerInstance.startSmtServer();
				this.sockServerInstance.startMmtServer();

			} catch (ClassNotFoundException e) {
				throw new IBException(e.getMessage(), e);
			
			} catch (InstantiationException e) {
				throw new IBException(e.getMessage(), e);
			
			} catch (IllegalAccessException e) {
				throw new IBException(e.getMessage(), e);
			}
		}					
		return true;	
	}

	/** Sock Server thread가 죽지 않도록 한다. */
	public boolean checkSockServer(String className) throws IBException
	{
		if(sockServerInstance == null)
		{
			return this.runSockServer(className);
		}
		
		return sockServerInstance.checkSockServer();
	}
	
	public void shutdownSockServer()
	{
		if(this.sockServerInstance != null)
		{
			this.sockServerInstance.shutdownSockServer();
		}
		
		return ;
	}

}
