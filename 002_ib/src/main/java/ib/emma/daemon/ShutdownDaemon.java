/*
 * Implements IBDaemon with no work: start and shutdown each return true immediately.
 */
package ib.emma.daemon;

import ib.frame.daemon.IBDaemon;
import ib.frame.exception.IBException;

public class ShutdownDaemon implements IBDaemon {
    
    @Override
    public boolean start() throws IBException {
        
        return true;
    }
    
    @Override
    public boolean shutdown() {

        return true;
    }
}
