/*
 * Runs the main EMMA controller as a daemon. start builds an EmmaController, initializes it with a
 * null argument and starts its thread if it is not already running. shutdown raises the global
 * EMMA.isShutdown flag, waits, then interrupts and shuts the controller down.
 */
package ib.emma.daemon;

import ib.emma.controller.EmmaController;
import ib.emma.main.EMMA;
import ib.frame.daemon.IBDaemon;
import ib.frame.exception.IBException;
import ib.frame.util.ThreadUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmmaDaemon implements IBDaemon {
    static final Logger logger = LoggerFactory.getLogger(EmmaDaemon.class);
    
	private EmmaController emmaMain= null;

	
	@Override
	public boolean start() throws IBException {
		emmaMain= new EmmaController();
		
		emmaMain.init(null);
		
		if(!emmaMain.isAlive()) emmaMain.start();
		

		logger.info("EMMA daemon started.");
		
		return true;
	}
	
	@Override
	public boolean shutdown() {
		logger.error("EMMA daemon will be terminated immediately. please wait...");
		// shutdown reads emmaMain without a null check, so start must have run first.
		EMMA.isShutdown= true;
		
		// The one-second pause comes between raising the flag and interrupting the controller,
		// giving code that checks EMMA.isShutdown a chance to see it first.
		ThreadUtil.sleep(1000);
		emmaMain.interrupt();
		emmaMain.shutdown();
		
        logger.error("EMMA daemon is normally terminated.");
		
		return true;
	}
}
