package ib.emma.threadfacade;

import ib.emma.ha.HAServer;
import ib.frame.exception.IBException;

/**
 * Creates one HAServer on first use and passes checks and shutdown on to it.
 */
public class HAServerThreadFacade
{
	/**
	 * HAServer instance
	 */
	private	HAServer haServerInstance	=	null;

	/**
	 * HA Server Process create
	 * 
	 * @throws IBException
	 */
	public boolean runHAServer() throws IBException
	{
		if (haServerInstance == null)
		{
			try 
			{
				// The instance is assigned before the start, so if the start throws, later calls
				// see it as non-null and do not create another.
				haServerInstance = new HAServer();	
				haServerInstance.startHAWorker();	
				
			} catch (Exception e) {
				
				throw new IBException(e.getMessage(), e);
			}
		}
		return true;
	}
	
	/**
	 * HA Server process Check
	 * 
	 * @throws IBException
	 */
	public boolean checkHAServer() throws IBException
	{
		if(haServerInstance == null)
		{
			// A check before any start starts the HA worker instead.
			return runHAServer();
		}
		return haServerInstance.checkHAWorker();
	}
	
	/**
	 * HA Server process Shutdown
	 */
	public void shutdownHAServer()
	{
		if(haServerInstance != null)
		{
			haServerInstance.showdownHAWorker();
		}			
	}	
}
