/*
 * Loads a bridge acceptor by class name through reflection, keeps one instance in a field and
 * starts it. The check call creates that instance lazily if none exists, otherwise it asks the
 * instance whether it is still running. Shutdown hands off to the instance and discards any
 * exception it throws. Reflection failures reach the caller wrapped in IBException.
 */
package ib.emma.threadfacade;

import ib.emma.bridge.IBridgeAcceptor;
import ib.frame.exception.IBException;

public class BridgeThreadFacade
{
	/**
	 * Bridge Acceptor instance
	 */
	private IBridgeAcceptor bridgeAcceptorInstance	=	null;
	
	/**
	 * Bridge Acceptor Process Create
	 * 
	 * @param bridgeAcceptorClassName
	 * @throws IBException
	 */
	public boolean runBridgeAcceptor(String bridgeAcceptorClassName) throws IBException
	{
		Class<?>	bridgeAcceptorClass	=	null;
		
		// Only a call made while the field is null creates an acceptor; after that the class name
		// argument is ignored and true is returned.
		if (bridgeAcceptorInstance == null)
		{
			try
			{
				bridgeAcceptorClass	=	Class.forName(bridgeAcceptorClassName);
				
				// The named class needs an accessible no-argument constructor, and it is cast to
				// IBridgeAcceptor.
				bridgeAcceptorInstance	=	(IBridgeAcceptor)bridgeAcceptorClass.newInstance();
				
				// The field is already set before startAcceptor runs, so later checks query this
				// instance and do not reload the class.
				bridgeAcceptorInstance.startAcceptor();	
				
			} 
			catch (ClassNotFoundException e)
			{
				throw new IBException(e.getMessage(), e);
				
			} catch (InstantiationException e)
			{
				throw new IBException(e.getMessage(), e);
				
			} catch (IllegalAccessException e)
			{
				throw new IBException(e.getMessage(), e);
			}
		}
		return true;
	}
	
	/**
	 * Bridge Acceptor Process Check
	 * 
	 * @param bridgeAcceptorClassName
	 * @throws IBException
	 */
	public boolean checkBridgeAcceptor(String bridgeAcceptorClassName) throws IBException
	{
		if(bridgeAcceptorInstance == null)
		{
			// If no acceptor has been created yet, the check starts one instead of reporting
			// failure.
			return runBridgeAcceptor(bridgeAcceptorClassName);
		}		
		return bridgeAcceptorInstance.checkAcceptor();
	}
	
	/**
	 * Bridge Acceptor Process Shutdown
	 */
	public void shutdownBridgeAcceptor()
	{
		try
		{
			if(bridgeAcceptorInstance != null)
			{
				bridgeAcceptorInstance.shutwdownAcceptor();
			}
			
		} catch (Exception e) { }
	}
	
}
