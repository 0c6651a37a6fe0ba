package ib.emma.bridge;

import ib.frame.exception.IBException;

/**
 * Lifecycle of a bridge acceptor: start it, poll whether it is alive, then shut it down.
 */
public interface IBridgeAcceptor {
	
	/**
	 * start acceptor
	 * 
	 * @return should return true in normal case or exception
	 * @throws IBException
	 */
	public boolean startAcceptor() throws IBException;
	
	/**
	 * check acceptor status
	 * 
	 * @return true if acceptor is alive
	 */
	public boolean checkAcceptor();
	
	/**
	 * shutdown acceptor
	 * 
	 * @return true after shutdown
	 * @throws IBException
	 */
	public boolean shutwdownAcceptor() throws IBException;
	
}
