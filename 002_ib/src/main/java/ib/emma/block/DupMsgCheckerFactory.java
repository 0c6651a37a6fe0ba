/*
 * Hands out one shared DupMsgChecker for "SMT" and one for "MMT", each created on first request;
 * synchronized so that concurrent first calls create only one instance per kind.
 */
package ib.emma.block;

import ib.frame.exception.SysException;

public class DupMsgCheckerFactory{
	private static DupMsgChecker dupSmsChecker 	= null;
	private static DupMsgChecker dupMmsChecker		= null;
	
	public synchronized static DupMsgChecker getSmsInstance() throws SysException {
		if ( dupSmsChecker == null  ){
			dupSmsChecker = new DupMsgChecker("SMT");
		}
		return dupSmsChecker;
	}
	
	public synchronized static DupMsgChecker getMmsInstance() throws SysException{
		if ( dupMmsChecker == null  ){
			dupMmsChecker = new DupMsgChecker("MMT");
		}
		return dupMmsChecker;
	}
}
