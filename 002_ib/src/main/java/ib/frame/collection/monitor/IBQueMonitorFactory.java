/*
 * Hands out one shared IBQueMonitor per queue file under the directory passed as sDirPubEbCra, so
 * the package's classes reuse it instead of each building its own. Queues with a fixed file name
 * are held in volatile static fields. Queues numbered by an int, or named by a bridge id, are held
 * in HashMaps keyed by file name. Every getter creates its monitor lazily with double-checked
 * locking on the class object. It also builds a new monitor when the cached one reports
 * isClosed(), so a caller never gets a closed instance back from the cache.
 */
package ib.frame.collection.monitor;

import ib.frame.exception.SysException;

import java.util.HashMap;

//供本包内各类监控QUE file是否存在，不存在则生成QUE
//的各种类共同使用，因此要在本类中，避免使用其各自的QueMonitor来重复创建此同一个QUE FILE；
class IBQueMonitorFactory {

	// 静态，供全辅助类共同使用，采用懒汉式单例模式；
	private static volatile IBQueMonitor smsMtSlowQueInstance = null;
	/**
	 * These fixed-queue fields are volatile so the first, unlocked null/closed check sees a
	 * monitor fully built by another thread inside the lock, not a partly built one.
	 */
	private static volatile IBQueMonitor smsMtFastQueInstance = null;
	private static volatile IBQueMonitor smsMtRealQueInstance = null;
	private static volatile IBQueMonitor urlMtSlowQueInstance = null;
	private static volatile IBQueMonitor urlMtFastQueInstance = null;
	private static volatile IBQueMonitor urlMtRealQueInstance = null;
	private static volatile IBQueMonitor mmsMtSlowQueInstance = null;
	private static volatile IBQueMonitor mmsMtFastQueInstance = null;
	private static volatile IBQueMonitor mmsMtRealQueInstance = null;
	
	/**
	 * Keyed by "eb_recv_rslt_" + bridge id + ".que", giving one monitor per bridge id; the "que/"
	 * directory prefix is used only in the file path.
	 */
	private static HashMap<String, IBQueMonitor> bridgeReportQueInstanceMap = new HashMap<String, IBQueMonitor>();
	
	/**
	 * Unlike the other fixed queues, the two MO queue paths built for these fields carry no ".que"
	 * suffix.
	 */
	private static volatile IBQueMonitor smsMoQueInstance = null;
	private static volatile IBQueMonitor mmsMoQueInstance = null;
	/**
	 * DB maps are keyed by file name without the directory: which = 2 gives key
	 * "eb_send_smsmt_db2.que" and path "que/eb_send_smsmt_db2.que".
	 */
	private static HashMap<String, IBQueMonitor> smsMtDBQueInstanceMap = new HashMap<String, IBQueMonitor>();
	private static HashMap<String, IBQueMonitor> urlMtDBQueInstanceMap = new HashMap<String, IBQueMonitor>();
	private static HashMap<String, IBQueMonitor> mmsMtDBQueInstanceMap = new HashMap<String, IBQueMonitor>();
	private static HashMap<String, IBQueMonitor> smsMoDBQueInstanceMap = new HashMap<String, IBQueMonitor>();
	private static HashMap<String, IBQueMonitor> mmsMoDBQueInstanceMap = new HashMap<String, IBQueMonitor>();


	/**
	 * 取得短信慢速发送QUE的监控实例，未创建或已关闭时重新创建；
	 * @param sDirPubEbCra
	 * @throws SysException
	 */
	public static IBQueMonitor getSmsMtSlowQueInstance(String sDirPubEbCra) throws SysException {
		// Fast path: an existing open monitor is returned without taking the class lock.
		if (smsMtSlowQueInstance == null || smsMtSlowQueInstance.isClosed()) {
			synchronized (IBQueMonitorFactory.class) {
				// Re-checked under the lock so a thread that waited does not build a second
				// monitor after another thread has already replaced it.
				if (smsMtSlowQueInstance == null || smsMtSlowQueInstance.isClosed()) {
					// sDirPubEbCra is read only when a monitor is built; later calls with a
					// different directory get the cached monitor. If the constructor throws
					// SysException, the field keeps its old null or closed value and the next call
					// tries again.
					smsMtSlowQueInstance = new IBQueMonitor(sDirPubEbCra, "que/eb_send_smsmt_slow.que");
				}
			}
		}
		return smsMtSlowQueInstance;
	}
	
	/**
	 * Same pattern as the slow-queue getter; only the field and the queue file name differ.
	 */
	public static IBQueMonitor getSmsMtFastQueInstance(String sDirPubEbCra) throws SysException {
		if (smsMtFastQueInstance == null || smsMtFastQueInstance.isClosed()) {
			synchronized (IBQueMonitorFactory.class) {
				if (smsMtFastQueInstance == null || smsMtFastQueInstance.isClosed()) {
					smsMtFastQueInstance = new IBQueMonitor(sDirPubEbCra, "que/eb_send_smsmt_fast.que");
				}
			}
		}
		return smsMtFastQueInstance;
	}
	
	/**
	 * Same pattern for the real-time SMS MT queue file.
	 */
	public static IBQueMonitor getSmsMtRealQueInstance(String sDirPubEbCra) throws SysException {
		if (smsMtRealQueInstance == null || smsMtRealQueInstance.isClosed()) {
			synchronized (IBQueMonitorFactory.class) {
				if (smsMtRealQueInstance == null || smsMtRealQueInstance.isClosed()) {
					smsMtRealQueInstance = new IBQueMonitor(sDirPubEbCra, "que/eb_send_smsmt_real.que");
				}
			}
		}
		return smsMtRealQueInstance;
	}
	
	/**
	 * The three URL MT getters repeat the same pattern with their own fields and "urlmt" file
	 * names.
	 */
	public static IBQueMonitor getUrlMtSlowQueInstance(String sDirPubEbCra) throws SysException {
		if (urlMtSlowQueInstance == null || urlMtSlowQueInstance.isClosed()) {
			synchronized (IBQueMonitorFactory.class) {
				if (urlMtSlowQueInstance == null || urlMtSlowQueInstance.isClosed()) {
					urlMtSlowQueInstance = new IBQueMonitor(sDirPubEbCra, "que/eb_send_urlmt_slow.que");
				}
			}
		}
		return urlMtSlowQueInstance;
	}
	
	public static IBQueMonitor getUrlMtFastQueInstance(String sDirPubEbCra) throws SysException {
		if (urlMtFastQueInstance == null || urlMtFastQueInstance.isClosed()) {
			synchronized (IBQueMonitorFactory.class) {
				if (urlMtFastQueInstance == null || urlMtFastQueInstance.isClosed()) {
					urlMtFastQueInstance = new IBQueMonitor(sDirPubEbCra, "que/eb_send_urlmt_fast.que");
				}
			}
		}
		return urlMtFastQueInstance;
	}
	
	public static IBQueMonitor getUrlMtRealQueInstance(String sDirPubEbCra) throws SysException {
		if (urlMtRealQueInstance == null || urlMtRealQueInstance.isClosed()) {
			synchronized (IBQueMonitorFactory.class) {
				if (urlMtRealQueInstance == null || urlMtRealQueInstance.isClosed()) {
					urlMtRealQueInstance = new IBQueMonitor(sDirPubEbCra, "que/eb_send_urlmt_real.que");
				}
			}
		}
		return urlMtRealQueInstance;
	}
	
	/**
	 * The three MMS MT getters repeat the same pattern with "mmsmt" file names.
	 */
	public static IBQueMonitor getMmsMtSlowQueInstance(String sDirPubEbCra) throws SysException {
		if (mmsMtSlowQueInstance == null || mmsMtSlowQueInstance.isClosed()) {
			synchronized (IBQueMonitorFactory.class) {
				if (mmsMtSlowQueInstance == null || mmsMtSlowQueInstance.isClosed()) {
					mmsMtSlowQueInstance = new IBQueMonitor(sDirPubEbCra, "que/eb_send_mmsmt_slow.que");
				}
			}
		}
		return mmsMtSlowQueInstance;
	}
	
	public static IBQueMonitor getMmsMtFastQueInstance(String sDirPubEbCra) throws SysException {
		if (mmsMtFastQueInstance == null || mmsMtFastQueInstance.isClosed()) {
			synchronized (IBQueMonitorFactory.class) {
				if (mmsMtFastQueInstance == null || mmsMtFastQueInstance.isClosed()) {
					mmsMtFastQueInstance = new IBQueMonitor(sDirPubEbCra, "que/eb_send_mmsmt_fast.que");
				}
			}
		}
		return mmsMtFastQueInstance;
	}
	
	public static IBQueMonitor getMmsMtRealQueInstance(String sDirPubEbCra) throws SysException {
		if (mmsMtRealQueInstance == null || mmsMtRealQueInstance.isClosed()) {
			synchronized (IBQueMonitorFactory.class) {
				if (mmsMtRealQueInstance == null || mmsMtRealQueInstance.isClosed()) {
					mmsMtRealQueInstance = new IBQueMonitor(sDirPubEbCra, "que/eb_send_mmsmt_real.que");
				}
			}
		}
		return mmsMtRealQueInstance;
	}
	
	/**
	 * which selects the numbered DB queue file; any int is accepted, so -1 yields
	 * "eb_send_smsmt_db-1.que".
	 */
	public static IBQueMonitor getSmsMtDBQueInstance(String sDirPubEbCra, int which) throws SysException {
		IBQueMonitor smsMtDBQueInstance = null;
		try {
			// A runtime exception raised by the map lookup is rethrown as SysException, keeping
			// its message and cause.
			smsMtDBQueInstance = smsMtDBQueInstanceMap.get("eb_send_smsmt_db" + which + ".que");
		}catch(Exception eMain) {
			throw new SysException(eMain.getMessage(), eMain);
		}
		
		// Both a missing entry and a closed entry lead to building a new monitor for the same key.
		if (smsMtDBQueInstance == null || smsMtDBQueInstance.isClosed()) {
			synchronized (IBQueMonitorFactory.class) {
				if (smsMtDBQueInstance == null || smsMtDBQueInstance.isClosed()) {
					smsMtDBQueInstance = new IBQueMonitor(sDirPubEbCra, "que/eb_send_smsmt_db" + which + ".que");
					// put overwrites a closed monitor under the same key, so the map keeps at most
					// one entry per file name.
					smsMtDBQueInstanceMap.put("eb_send_smsmt_db" + which + ".que", smsMtDBQueInstance);
				}
			}
		}
		return smsMtDBQueInstance;
	}
	
	/**
	 * Same as the SMS MT DB getter, using the URL MT map and "urlmt" file names.
	 */
	public static IBQueMonitor getUrlMtDBQueInstance(String sDirPubEbCra, int which) throws SysException {
		IBQueMonitor urlMtDBQueInstance = null;
		try {
		    urlMtDBQueInstance = urlMtDBQueInstanceMap.get("eb_send_urlmt_db" + which + ".que");
		}catch(Exception eMain) {
			throw new SysException(eMain.getMessage(), eMain);
		}
		
		if (urlMtDBQueInstance == null || urlMtDBQueInstance.isClosed()) {
			synchronized (IBQueMonitorFactory.class) {
				if (urlMtDBQueInstance == null || urlMtDBQueInstance.isClosed()) {
					urlMtDBQueInstance = new IBQueMonitor(sDirPubEbCra, "que/eb_send_urlmt_db" + which + ".que");
					urlMtDBQueInstanceMap.put("eb_send_urlmt_db" + which + ".que", urlMtDBQueInstance);
				}
			}
		}
		return urlMtDBQueInstance;
	}
	
	/**
	 * Same as the SMS MT DB getter, using the MMS MT map and "mmsmt" file names.
	 */
	public static IBQueMonitor getMmsMtDBQueInstance(String sDirPubEbCra, int which) throws SysException {
		IBQueMonitor mmsMtDBQueInstance = null;
		try {
			mmsMtDBQueInstance = mmsMtDBQueInstanceMap.get("eb_send_mmsmt_db" + which + ".que");
		}catch(Exception eMain) {
			throw new SysException(eMain.getMessage(), eMain);
		}
		
		if (mmsMtDBQueInstance == null || mmsMtDBQueInstance.isClosed()) {
			synchronized (IBQueMonitorFactory.class) {
				if (mmsMtDBQueInstance == null || mmsMtDBQueInstance.isClosed()) {
					mmsMtDBQueInstance = new IBQueMonitor(sDirPubEbCra, "que/eb_send_mmsmt_db" + which + ".que");
					mmsMtDBQueInstanceMap.put("eb_send_mmsmt_db" + which + ".que", mmsMtDBQueInstance);
				}
			}
		}
		return mmsMtDBQueInstance;
	}
	
	/**
	 * Same pattern for the SMS MO DB queues; the file name contains "smsmo" and, like the MT
	 * queues, begins "eb_send_".
	 */
	public static IBQueMonitor getSmsMoDBQueInstance(String sDirPubEbCra, int which) throws SysException {
		IBQueMonitor smsMoDBQueInstance = null;
		try {
			smsMoDBQueInstance = smsMoDBQueInstanceMap.get("eb_send_smsmo_db" + which + ".que");
		}catch(Exception eMain) {
			throw new SysException(eMain.getMessage(), eMain);
		}
		
		if (smsMoDBQueInstance == null || smsMoDBQueInstance.isClosed()) {
			synchronized (IBQueMonitorFactory.class) {
				if (smsMoDBQueInstance == null || smsMoDBQueInstance.isClosed()) {
					smsMoDBQueInstance = new IBQueMonitor(sDirPubEbCra, "que/eb_send_smsmo_db" + which + ".que");
					smsMoDBQueInstanceMap.put("eb_send_smsmo_db" + which + ".que", smsMoDBQueInstance);
				}
			}
		}
		return smsMoDBQueInstance;
	}
	
	/**
	 * Same pattern for the MMS MO DB queues, keyed by "eb_send_mmsmo_db" + which + ".que".
	 */
	public static IBQueMonitor getMmsMoDBQueInstance(String sDirPubEbCra, int which) throws SysException {
		IBQueMonitor mmsMoDBQueInstance = null;
		try { 
		    mmsMoDBQueInstance = mmsMoDBQueInstanceMap.get("eb_send_mmsmo_db" + which + ".que");
		}catch(Exception eMain) {
			throw new SysException(eMain.getMessage(), eMain);
		}
		if (mmsMoDBQueInstance == null || mmsMoDBQueInstance.isClosed()) {
			synchronized (IBQueMonitorFactory.class) {
				if (mmsMoDBQueInstance == null || mmsMoDBQueInstance.isClosed()) {
					mmsMoDBQueInstance = new IBQueMonitor(sDirPubEbCra, "que/eb_send_mmsmo_db" + which + ".que");
					mmsMoDBQueInstanceMap.put("eb_send_mmsmo_db" + which + ".que", mmsMoDBQueInstance);
				}
			}
		}
		return mmsMoDBQueInstance;
	}
	
	/**
	 * The MO receive queue getters follow the fixed-field pattern used by the MT getters.
	 */
	public static IBQueMonitor getSmsMoQueInstance(String sDirPubEbCra) throws SysException {
		if (smsMoQueInstance == null || smsMoQueInstance.isClosed()) {
			synchronized (IBQueMonitorFactory.class) {
				if (smsMoQueInstance == null || smsMoQueInstance.isClosed()) {
					// The path is "que/recv_smsmo" with no ".que" suffix, unlike the send queues.
					smsMoQueInstance = new IBQueMonitor(sDirPubEbCra, "que/recv_smsmo");
				}
			}
		}
		return smsMoQueInstance;
	}
	
	public static IBQueMonitor getMmsMoQueInstance(String sDirPubEbCra) throws SysException {
		if (mmsMoQueInstance == null || mmsMoQueInstance.isClosed()) {
			synchronized (IBQueMonitorFactory.class) {
				if (mmsMoQueInstance == null || mmsMoQueInstance.isClosed()) {
					// The path is "que/recv_mmsmo", likewise with no ".que" suffix.
					mmsMoQueInstance = new IBQueMonitor(sDirPubEbCra, "que/recv_mmsmo");
				}
			}
		}
		return mmsMoQueInstance;
	}
	
	/**
	 * sBridgeId goes straight into the file name by string concatenation; a null id gives key
	 * "eb_recv_rslt_null.que".
	 */
	public static IBQueMonitor getBridgeReportQueInstance(String sDirPubEbCra, String sBridgeId) throws SysException {
		IBQueMonitor bridgeReportQueInstance = null;
		try {
			bridgeReportQueInstance = bridgeReportQueInstanceMap.get("eb_recv_rslt_" + sBridgeId + ".que");
		}catch(Exception eMain) {
			throw new SysException(eMain.getMessage(), eMain);
		}
		if (bridgeReportQueInstance == null || bridgeReportQueInstance.isClosed()) {
			synchronized (IBQueMonitorFactory.class) {
				if (bridgeReportQueInstance == null || bridgeReportQueInstance.isClosed()) {
					// The bridge monitor is built under the same class lock shared by every
					// getter, so creating one queue blocks creation of all the others for that
					// time.
					bridgeReportQueInstance = new IBQueMonitor(sDirPubEbCra, "que/eb_recv_rslt_" + sBridgeId + ".que");
					bridgeReportQueInstanceMap.put("eb_recv_rslt_" + sBridgeId + ".que", bridgeReportQueInstance);
				}
			}
		}
		return bridgeReportQueInstance;
	}
	
}
