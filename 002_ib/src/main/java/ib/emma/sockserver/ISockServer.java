package ib.emma.sockserver;

/**
 * Contract for starting, checking and shutting down the MT and MMT socket servers.
 */
public interface ISockServer
{
	/**
	 * MT Socket Sever Start
	 */
	public abstract void startSmtServer();
	
	/**
	 * MMT Socket Server Start
	 */
	public abstract void startMmtServer();
	
	/**
	 * Socket Process Check
	 */
	public abstract boolean checkSockServer();
	
	/**
	 * Socket Process Shutdown
	 */
	public abstract void shutdownSockServer();
}
