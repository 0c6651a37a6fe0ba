/*
 * Starts and stops the EMMA daemon and, when configured, a bridge daemon. The constructor reads
 * emma.cf once and fixes whether the bridge is used and which class to load. start and shutdown
 * both handle EMMA first and then the bridge. Each daemon is created by reflection and kept in a
 * field so shutdown can reach the same instance.
 */
package ib.emma.daemon;

import ib.frame.conf.IBConfiguration;
import ib.frame.daemon.IBDaemon;
import ib.frame.exception.IBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartupDaemon implements IBDaemon {
	static final Logger logger = LoggerFactory.getLogger(StartupDaemon.class);
	
	// Daemon Instances
	private IBDaemon emmaInstance	= null;
	private IBDaemon bridgeInstance	= null;
	
	// configuration
	private IBConfiguration emmaConf	= null;
	private boolean cfUseBridge			= false;
	private String bridgeClassName		= null;
	
	public StartupDaemon() throws IBException {
		init();
	}

	/**
	 * Service Startup Daemon 초기화.
	 * @throws IBException - Configuration 로드 오류
	 */
	private void init() throws IBException {
		emmaConf= IBConfiguration.getInstance("emma.cf");
		
		// The bridge is enabled only when service.bridge.use is exactly "1"; a missing key
		// defaults to "0", so it is off.
		cfUseBridge = emmaConf.get("service.bridge.use","0").equals("1");
		bridgeClassName = emmaConf.get("service.bridge.class","ib.bridge.daemon.BridgeDaemon");
	}
	
	@Override
	public boolean start() throws IBException {
		startEmma();
		
		// If startEmma throws, this line is never reached, so a failed EMMA start also leaves the
		// bridge unstarted.
		if ( cfUseBridge ) {
			startBridge();
		}
		
		return true;
	}

	@Override
	public boolean shutdown() {
		shutdownEmma();
		
		if ( cfUseBridge ) {
			shutdownBridge();
		}

		return true;
	}
	
	private void startEmma() throws IBException {
		Class<?> emmaDaemonClass=null;
		
		try {
			emmaDaemonClass= Class.forName("ib.emma.daemon.EmmaDaemon");
			// newInstance needs a public no-argument constructor; a missing class, a failed
			// instantiation or an access failure is each rethrown as IBException with the original
			// cause.
			emmaInstance= (IBDaemon)emmaDaemonClass.newInstance();
			emmaInstance.start();
		} catch (ClassNotFoundException e) {
			throw new IBException(e.getMessage(),e);
		} catch (InstantiationException e) {
			throw new IBException(e.getMessage(),e);
		} catch (IllegalAccessException e) {
			throw new IBException(e.getMessage(),e);
		}
	}
	
	private void shutdownEmma() {
		// The null check covers a shutdown after start failed before the instance was assigned.
		if ( emmaInstance != null ) {
			emmaInstance.shutdown();
		}
	}
	
	private void startBridge() throws IBException {
		Class<?> bridgeDaemonClass=null;
		
		try {
			// The class name comes from service.bridge.class and must name an IBDaemon
			// implementation, or the cast throws ClassCastException, which is not wrapped here.
			bridgeDaemonClass= Class.forName(bridgeClassName);
			bridgeInstance= (IBDaemon)bridgeDaemonClass.newInstance();
			bridgeInstance.start();
		} catch (ClassNotFoundException e) {
			throw new IBException(e.getMessage(),e);
		} catch (InstantiationException e) {
			throw new IBException(e.getMessage(),e);
		} catch (IllegalAccessException e) {
			throw new IBException(e.getMessage(),e);
		}
	}	
	
	private void shutdownBridge() {
		if ( bridgeInstance != null ) {
			bridgeInstance.shutdown();
		}
	}	
}
