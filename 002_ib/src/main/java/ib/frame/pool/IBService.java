package ib.frame.pool;

import ib.frame.exception.IBException;

/**
 * <p>An Interface for service pool.</p>
 */
public interface IBService {
	
	/**
	 * <p>Start the service and return whether succeeded or not.</p>
	 * 
	 * @return boolean status of success when starting the service.
	 */
	public boolean startService() throws IBException;
	
	/**
	 * <p>Check the status fo service.</p>
	 * 
	 * <p>This method is designed for checking the service running or not.</p>
	 * 
	 * @return boolean status of whether the service is running or not.
	 */
	public boolean checkService();
	
	/**
	 * <p>Shutdown the service.</p>
	 * 
	 * <p>This method is designed for shutting down the service.</p>
	 * 
	 * @return boolean status of success when shutting down the service.
	 */
	public boolean shutdownService();
}
