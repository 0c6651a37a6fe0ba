/*
 * Reports the sizes of a bridge's message queues for monitoring, reading each one through
 * IBQueMonitorFactory and caching the result. The constructor loads bridge.cf from the given path
 * once. Its use flags decide whether each getter reads a queue at all, and its logger counts
 * decide how many DB queues are read per message type. Every size getter follows one pattern:
 * return 0 when the type is disabled, otherwise refresh under that queue's own lock object at most
 * once per sleeptime and return the cached value.
 */
package ib.frame.collection.monitor;

import ib.frame.conf.IBConfiguration;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class IBBridgeQueInspectorHelper {

	/**
	 * Minimum gap in milliseconds between two reads of the same queue; sleeptime starts at this
	 * value and nothing shown changes it.
	 */
	public static final int				DEFAULT_SLEEP = 2000; // 2sec
	
	private IBConfiguration				bridgeConf = null;
	private String						cfBridgeID = null;
	private boolean						cfUseSmsMt = false;
	private boolean						cfUseUrlMt = false;
	private boolean						cfUseMmsMt = false;
	private boolean						cfUseSmsMo = false;
	private boolean						cfUseMmsMo = false;
	private boolean						cfUseDbLogger = false;
	/**
	 * Number of DB logger queues per type, each defaulting to 1 from the config; the DB size
	 * getters read queue indexes 0 through count minus 1.
	 */
	private int							cfDBSmtLoggerCount = -1;
	private int							cfDBUrlLoggerCount = -1;
	private int							cfDBMmtLoggerCount = -1;
	private int							cfDBSmoLoggerCount = -1;
	private int							cfDBMmoLoggerCount = -1;
	/**
	 * Cached sizes and the time each was last refreshed; timestamps start at 0, so the first call
	 * always reads the queue because any current time minus 0 exceeds the interval.
	 */
	private int					smsMtSlowQueSize = 0;
	private int					smsMtFastQueSize = 0;
	private int					smsMtRealQueSize = 0;
	private long				smsMtSlowQueLastUpdate = 0L;
	private long				smsMtFastQueLastUpdate = 0L;
	private long				smsMtRealQueLastUpdate = 0L;
	/**
	 * Each queue has its own lock guarding its cached size and timestamp, so a slow read of one
	 * queue does not block callers of another.
	 */
	private Object				lockSmsMtSlow = new Object();
	private Object				lockSmsMtFast = new Object();
	private Object				lockSmsMtReal = new Object();
	private int					urlMtSlowQueSize = 0;
	private int					urlMtFastQueSize = 0;
	private int					urlMtRealQueSize = 0;
	private long				urlMtSlowQueLastUpdate = 0L;
	private long				urlMtFastQueLastUpdate = 0L;
	private long				urlMtRealQueLastUpdate = 0L;
	private Object				lockUrlMtSlow = new Object();
	private Object				lockUrlMtFast = new Object();
	private Object				lockUrlMtReal = new Object();
	private int					mmsMtSlowQueSize = 0;
	private int					mmsMtFastQueSize = 0;
	private int					mmsMtRealQueSize = 0;
	private long				mmsMtSlowQueLastUpdate = 0L;
	private long				mmsMtFastQueLastUpdate = 0L;
	private long				mmsMtRealQueLastUpdate = 0L;
	private Object				lockMmsMtSlow = new Object();
	private Object				lockMmsMtFast = new Object();
	private Object				lockMmsMtReal = new Object();
	private int					bridgeReportQueSize = 0;
	private long				bridgeReportQueLastUpdate = 0L;
	private Object				lockReportMt = new Object();
	private int					smsMoQueSize = 0;
	private int					mmsMoQueSize = 0;
	private long				smsMoQueLastUpdate = 0L;
	private long				mmsMoQueLastUpdate = 0L;
	private Object				lockSmsMo = new Object();
	private Object				lockMmsMo = new Object();
	/**
	 * Per-logger cached sizes for the DB queues, created empty in init and rebuilt in logger index
	 * order on each refresh.
	 */
	private List<Integer>		smsMtDBQueSizeList = null;
	private List<Integer>		urlMtDBQueSizeList = null;
	private List<Integer>		mmsMtDBQueSizeList = null;
	private List<Integer>		smsMoDBQueSizeList = null;
	private List<Integer>		mmsMoDBQueSizeList = null;
	private long				smsMtDBQueLastUpdate = 0L;
	private long				urlMtDBQueLastUpdate = 0L;
	private long				mmsMtDBQueLastUpdate = 0L;
	private long				smsMoDBQueLastUpdate = 0L;
	private long				mmsMoDBQueLastUpdate = 0L;
	private Object				lockSmsMtDB = new Object();
	private Object				lockUrlMtDB = new Object();
	private Object				lockMmsMtDB = new Object();
	private Object				lockSmsMoDB = new Object();
	private Object				lockMmsMoDB = new Object();
	private String				bridgePath = null;
	private int					sleeptime = DEFAULT_SLEEP;
	
	public IBBridgeQueInspectorHelper(String path) throws IBException {
		this.bridgePath = path;
		// init runs here so the config flags and the lists exist before any getter is called; a
		// bad bridge ID makes construction fail with IBException.
		init();
	}
	
	private void init() throws IBException {
		initConfigurations();

		this.smsMtDBQueSizeList = new LinkedList<Integer>();
		this.urlMtDBQueSizeList = new LinkedList<Integer>();
		this.mmsMtDBQueSizeList = new LinkedList<Integer>();
		this.smsMoDBQueSizeList = new LinkedList<Integer>();
		this.mmsMoDBQueSizeList = new LinkedList<Integer>();
	}
	
	private void initConfigurations() throws IBException {
		// Values are copied into fields once, so this instance keeps using what was read here.
		bridgeConf = IBConfiguration.getInstance(bridgePath, "bridge.cf");
		this.cfBridgeID = bridgeConf.getString("bridge.id", "BR1");
		// Rejects an empty ID, one starting with a digit, or one containing an underscore or at
		// sign; the default BR1 passes, while 1BR or BR_1 throw.
		if (this.cfBridgeID.length() == 0
				|| Character.isDigit(this.cfBridgeID.charAt(0))
				|| this.cfBridgeID.contains("_")
				|| this.cfBridgeID.contains("@")) {
			throw new IBException("INVALID BRIDGE ID [{}]", this.cfBridgeID);
		}
		// A feature is on only when its value is exactly the string 1; a missing key, 0, true or
		// any other text leaves it off.
		this.cfUseSmsMt = bridgeConf.get("bridge.use.smsmt", "0").equals("1");
		this.cfUseUrlMt = bridgeConf.get("bridge.use.urlmt", "0").equals("1");
		this.cfUseMmsMt = bridgeConf.get("bridge.use.mmsmt", "0").equals("1");
		this.cfUseSmsMo = bridgeConf.get("bridge.use.smsmo", "0").equals("1");
		this.cfUseMmsMo = bridgeConf.get("bridge.use.mmsmo", "0").equals("1");
		this.cfUseDbLogger = bridgeConf.get("bridge.use.dblogger", "0").equals("1");
		this.cfDBSmtLoggerCount = bridgeConf.getInt("bridge.dblogger.smsmt.count", 1);
		this.cfDBUrlLoggerCount = bridgeConf.getInt("bridge.dblogger.urlmt.count", 1);
		this.cfDBMmtLoggerCount = bridgeConf.getInt("bridge.dblogger.mmsmt.count", 1);
		this.cfDBSmoLoggerCount = bridgeConf.getInt("bridge.dblogger.smsmo.count", 1);
		this.cfDBMmoLoggerCount = bridgeConf.getInt("bridge.dblogger.mmsmo.count", 1);
	}
	
	public int getSmsMtSlowQueSize() {
		// A disabled type answers 0 without touching its queue.
		if (this.cfUseSmsMt == false) {
			return 0;
		}
		// Time is taken before waiting on the lock, so a caller that waited behind another
		// thread's refresh compares against the timestamp just written and skips its own read.
		long current = System.currentTimeMillis();
		synchronized (this.lockSmsMtSlow) {
			// Refreshes only when more than sleeptime has passed: with the 2000 ms default, a call
			// exactly 2000 ms after the last refresh returns the cached size and one at 2001 ms
			// reads the queue.
			if (current - this.smsMtSlowQueLastUpdate > this.sleeptime) {
				try {
					// On SysException the old cached size is kept and the timestamp below is still
					// advanced, so that value is served for another full interval instead of being
					// retried on every call.
					this.smsMtSlowQueSize = IBQueMonitorFactory.getSmsMtSlowQueInstance(this.bridgePath).getSize();
				} catch (SysException e) {
					// no need
				}
				this.smsMtSlowQueLastUpdate = current;
			}
		}
		return smsMtSlowQueSize;
	}

	/**
	 * Same cache-and-refresh steps as getSmsMtSlowQueSize, applied to the fast SMS MT queue.
	 */
	public int getSmsMtFastQueSize() {
		if (this.cfUseSmsMt == false) {
			return 0;
		}
		long current = System.currentTimeMillis();
		synchronized (this.lockSmsMtFast) {
			if (current - this.smsMtFastQueLastUpdate > this.sleeptime) {
				try {
					smsMtFastQueSize = IBQueMonitorFactory.getSmsMtFastQueInstance(this.bridgePath).getSize();
				} catch (SysException e) {
					// no need
				}
				this.smsMtFastQueLastUpdate = current;
			}
		}
		return smsMtFastQueSize;
	}
	
	/**
	 * Same cache-and-refresh steps, applied to the real SMS MT queue.
	 */
	public int getSmsMtRealQueSize() {
		if (this.cfUseSmsMt == false) {
			return 0;
		}
		long current = System.currentTimeMillis();
		synchronized (this.lockSmsMtReal) {
			if (current - this.smsMtRealQueLastUpdate > this.sleeptime) {
				try {
					smsMtRealQueSize = IBQueMonitorFactory.getSmsMtRealQueInstance(this.bridgePath).getSize();
				} catch (SysException e) {
					// no need
				}
				this.smsMtRealQueLastUpdate = current;
			}
		}
		return smsMtRealQueSize;
	}
	
	/**
	 * Same cache-and-refresh steps for the URL MT queues, gated by the URL MT flag.
	 */
	public int getUrlMtSlowQueSize() {
		if (this.cfUseUrlMt == false) {
			return 0;
		}
		long current = System.currentTimeMillis();
		synchronized (this.lockUrlMtSlow) {
			if (current - this.urlMtSlowQueLastUpdate > this.sleeptime) {
				try {
					urlMtSlowQueSize = IBQueMonitorFactory.getUrlMtSlowQueInstance(this.bridgePath).getSize();
				} catch (SysException e) {
					// no need
				}
				this.urlMtSlowQueLastUpdate = current;
			}
		}
		return urlMtSlowQueSize;
	}

	public int getUrlMtFastQueSize() {
		if (this.cfUseUrlMt == false) {
			return 0;
		}
		long current = System.currentTimeMillis();
		synchronized (this.lockUrlMtFast) {
			if (current - this.urlMtFastQueLastUpdate > this.sleeptime) {
				try {
					urlMtFastQueSize = IBQueMonitorFactory.getUrlMtFastQueInstance(this.bridgePath).getSize();
				} catch (SysException e) {
					// no need
				}
				this.urlMtFastQueLastUpdate = current;
			}
		}
		return urlMtFastQueSize;
	}
	
	public int getUrlMtRealQueSize() {
		if (this.cfUseUrlMt == false) {
			return 0;
		}
		long current = System.currentTimeMillis();
		synchronized (this.lockUrlMtReal) {
			if (current - this.urlMtRealQueLastUpdate > this.sleeptime) {
				try {
					urlMtRealQueSize = IBQueMonitorFactory.getUrlMtRealQueInstance(this.bridgePath).getSize();
				} catch (SysException e) {
					// no need
				}
				this.urlMtRealQueLastUpdate = current;
			}
		}
		return urlMtRealQueSize;
	}
	
	/**
	 * Same cache-and-refresh steps for the MMS MT queues, gated by the MMS MT flag.
	 */
	public int getMmsMtSlowQueSize() {
		if (this.cfUseMmsMt == false) {
			return 0;
		}
		long current = System.currentTimeMillis();
		synchronized (this.lockMmsMtSlow) {
			if (current - this.mmsMtSlowQueLastUpdate > this.sleeptime) {
				try {
					mmsMtSlowQueSize = IBQueMonitorFactory.getMmsMtSlowQueInstance(this.bridgePath).getSize();
				} catch (SysException e) {
					// no need
				}
				this.mmsMtSlowQueLastUpdate = current;
			}
		}
		return mmsMtSlowQueSize;
	}
	
	public int getMmsMtFastQueSize() {
		if (this.cfUseMmsMt == false) {
			return 0;
		}
		long current = System.currentTimeMillis();
		synchronized (this.lockMmsMtFast) {
			if (current - this.mmsMtFastQueLastUpdate > this.sleeptime) {
				try {
					mmsMtFastQueSize = IBQueMonitorFactory.getMmsMtFastQueInstance(this.bridgePath).getSize();
				} catch (SysException e) {
					// no need
				}
				this.mmsMtFastQueLastUpdate = current;
			}
		}
		return mmsMtFastQueSize;
		
	}
	
	public int getMmsMtRealQueSize() {
		if (this.cfUseMmsMt == false) {
			return 0;
		}
		long current = System.currentTimeMillis();
		synchronized (this.lockMmsMtReal) {
			if (current - this.mmsMtRealQueLastUpdate > this.sleeptime) {
				try {
					mmsMtRealQueSize = IBQueMonitorFactory.getMmsMtRealQueInstance(this.bridgePath).getSize();
				} catch (SysException e) {
					// no need
				}
				this.mmsMtRealQueLastUpdate = current;
			}
		}
		return mmsMtRealQueSize;
	}
	
	public int getBridgeReportQueSize() {
		// The report queue serves all MT types, so it is read if any one of SMS, URL or MMS MT is
		// enabled and returns 0 only when all three are off.
		if (this.cfUseSmsMt != true && this.cfUseUrlMt != true && this.cfUseMmsMt != true) {
			return 0;
		}
		long current = System.currentTimeMillis();
		synchronized (this.lockReportMt) {
			if (current - this.bridgeReportQueLastUpdate > this.sleeptime) {
				try {
					// Unlike the other queues, this one is located by both the path and the bridge
					// ID validated at startup.
					bridgeReportQueSize = IBQueMonitorFactory.getBridgeReportQueInstance(this.bridgePath, this.cfBridgeID).getSize();
				} catch (SysException e) {
					// no need
				}
				this.bridgeReportQueLastUpdate = current;
			}
		}
		return bridgeReportQueSize;
		
	}
	
	/**
	 * Same cache-and-refresh steps for the received SMS MO queue, gated by the SMS MO flag.
	 */
	public int getSmsMoRecvQueSize() {
		if (this.cfUseSmsMo == false) {
			return 0;
		}
		long current = System.currentTimeMillis();
		synchronized (this.lockSmsMo) {
			if (current - this.smsMoQueLastUpdate > this.sleeptime) {
				try {
					smsMoQueSize = IBQueMonitorFactory.getSmsMoQueInstance(this.bridgePath).getSize();
				} catch (SysException e) {
					// no need
				}
				this.smsMoQueLastUpdate = current;
			}
		}
		return smsMoQueSize;
	}
	
	/**
	 * Same cache-and-refresh steps for the received MMS MO queue, gated by the MMS MO flag.
	 */
	public int getMmsMoRecvQueSize() {
		if (this.cfUseMmsMo == false) {
			return 0;
		}
		long current = System.currentTimeMillis();
		synchronized (this.lockMmsMo) {
			if (current - this.mmsMoQueLastUpdate > this.sleeptime) {
				try {
					mmsMoQueSize = IBQueMonitorFactory.getMmsMoQueInstance(this.bridgePath).getSize();
				} catch (SysException e) {
					// no need
				}
				this.mmsMoQueLastUpdate = current;
			}
		}
		return mmsMoQueSize;
	}
	
	/**
	 * Returns one size per configured SMS MT DB logger queue, indexed by logger number; when SMS
	 * MT or the DB logger is off it returns a one-element array holding 0 rather than an empty
	 * array.
	 */
	public Integer[] getSmsMtDBQueSize() {
		Integer[] res = null;
		long current = System.currentTimeMillis();
		if (this.cfUseSmsMt == true && this.cfUseDbLogger == true) {
			synchronized (this.lockSmsMtDB) {
				// On refresh the list is cleared and rebuilt, so its length follows the configured
				// count: with a count of 3 it holds the sizes of queues 0, 1 and 2 in that order.
				if (current - this.smsMtDBQueLastUpdate > this.sleeptime) {
					this.smsMtDBQueSizeList.clear();
					for (int i = 0; i < cfDBSmtLoggerCount; i++) {
						int temp = 0;
						try {
							// A queue that fails to read contributes 0 instead of being skipped,
							// keeping each position aligned with its logger index.
							temp = IBQueMonitorFactory.getSmsMtDBQueInstance(this.bridgePath, i).getSize();
						} catch (SysException e) {
							// no need
						}
						this.smsMtDBQueSizeList.add(temp);
						// The timestamp is set inside the loop, so with a count of 0 or less
						// nothing is added, the timestamp stays put and an empty array is returned
						// on every call.
						this.smsMtDBQueLastUpdate = current;
					}
				}
				// The copy is made under the lock, so the returned array never reflects a
				// half-rebuilt list and callers get their own array rather than the cached list.
				res = new Integer[this.smsMtDBQueSizeList.size()];
				Iterator<Integer> iter = this.smsMtDBQueSizeList.iterator();
				int i = 0;
				while (iter.hasNext()) {
					res[i] = iter.next();
					i++;
				}
				return res;
			}
		} else {
			res = new Integer[1];
			res[0] = 0;
			return res;
		}
	}

	/**
	 * Same steps as getSmsMtDBQueSize, for the URL MT DB logger queues and their count.
	 */
	public Integer[] getUrlMtDBQueSize() {
		Integer[] res = null;
		long current = System.currentTimeMillis();
		if (this.cfUseUrlMt == true && this.cfUseDbLogger == true) {
			synchronized (this.lockUrlMtDB) {
				if (current - this.urlMtDBQueLastUpdate > this.sleeptime) {
					this.urlMtDBQueSizeList.clear();
					for (int i = 0; i < cfDBUrlLoggerCount; i++) {
						int temp = 0;
						try {
							temp = IBQueMonitorFactory.getUrlMtDBQueInstance(this.bridgePath, i).getSize();
						} catch (SysException e) {
							// no need
						}
						this.urlMtDBQueSizeList.add(temp);
						this.urlMtDBQueLastUpdate = current;
					}
				}
				res = new Integer[this.urlMtDBQueSizeList.size()];
				Iterator<Integer> iter = this.urlMtDBQueSizeList.iterator();
				int i = 0;
				while (iter.hasNext()) {
					res[i] = iter.next();
					i++;
				}
				return res;
			}
		} else {
			res = new Integer[1];
			res[0] = 0;
			return res;
		}
	}

	/**
	 * Same steps as getSmsMtDBQueSize, for the MMS MT DB logger queues and their count.
	 */
	public Integer[] getMmsMtDBQueSize() {
		Integer[] res = null;
		long current = System.currentTimeMillis();
		if (this.cfUseMmsMt == true && this.cfUseDbLogger == true) {
			synchronized (this.lockMmsMtDB) {
				if (current - this.mmsMtDBQueLastUpdate > this.sleeptime) {
					this.mmsMtDBQueSizeList.clear();
					for (int i = 0; i < cfDBMmtLoggerCount; i++) {
						int temp = 0;
						try {
							temp = IBQueMonitorFactory.getMmsMtDBQueInstance(this.bridgePath, i).getSize();
						} catch (SysException e) {
							// Sets 0 explicitly; the other DB getters reach the same result
							// through temp's initial value.
							temp = 0;
						}
						this.mmsMtDBQueSizeList.add(temp);
						this.mmsMtDBQueLastUpdate = current;
					}
				}
				res = new Integer[this.mmsMtDBQueSizeList.size()];
				Iterator<Integer> iter = this.mmsMtDBQueSizeList.iterator();
				int i = 0;
				while (iter.hasNext()) {
					res[i] = iter.next();
					i++;
				}
				return res;
			}
		} else {
			res = new Integer[1];
			res[0] = 0;
			return res;
		}
	}

	/**
	 * Same steps as getSmsMtDBQueSize, for the SMS MO DB logger queues and their count.
	 */
	public Integer[] getSmsMoDBQueSize() {
		Integer[] res = null;
		long current = System.currentTimeMillis();
		if (this.cfUseSmsMo == true && this.cfUseDbLogger == true) {
			synchronized (this.lockSmsMoDB) {
				if (current - this.smsMoDBQueLastUpdate > this.sleeptime) {
					this.smsMoDBQueSizeList.clear();
					for (int i = 0; i < cfDBSmoLoggerCount; i++) {
						int temp = 0;
						try {
							temp = IBQueMonitorFactory.getSmsMoDBQueInstance(this.bridgePath, i).getSize();
						} catch (SysException e) {
							// no need
						}
						this.smsMoDBQueSizeList.add(temp);
						this.smsMoDBQueLastUpdate = current;
					}
				}
				res = new Integer[this.smsMoDBQueSizeList.size()];
				Iterator<Integer> iter = this.smsMoDBQueSizeList.iterator();
				int i = 0;
				while (iter.hasNext()) {
					res[i] = iter.next();
					i++;
				}
				return res;
			}
		} else {
			res = new Integer[1];
			res[0] = 0;
			return res;
		}
	}

	/**
	 * Same steps as getSmsMtDBQueSize, for the MMS MO DB logger queues and their count.
	 */
	public Integer[] getMmsMoDBQueSize() {
		Integer[] res = null;
		long current = System.currentTimeMillis();
		if (this.cfUseMmsMo == true && this.cfUseDbLogger == true) {
			synchronized (this.lockMmsMoDB) {
				if (current - this.mmsMoDBQueLastUpdate > this.sleeptime) {
					this.mmsMoDBQueSizeList.clear();
					for (int i = 0; i < cfDBMmoLoggerCount; i++) {
						int temp = 0;
						try {
							temp = IBQueMonitorFactory.getMmsMoDBQueInstance(this.bridgePath, i).getSize();
						} catch (SysException e) {
							// no need
						}
						this.mmsMoDBQueSizeList.add(temp);
						this.mmsMoDBQueLastUpdate = current;
					}
				}
				res = new Integer[this.mmsMoDBQueSizeList.size()];
				Iterator<Integer> iter = this.mmsMoDBQueSizeList.iterator();
				int i = 0;
				while (iter.hasNext()) {
					res[i] = iter.next();
					i++;
				}
				return res;
			}
		} else {
			res = new Integer[1];
			res[0] = 0;
			return res;
		}
	}
	
	/**
	 * Reports the configured count even when the type or DB logger is disabled, so it can differ
	 * from the length of the array getSmsMtDBQueSize returns.
	 */
	public int getSmsMtDBQueCount() {
		return this.cfDBSmtLoggerCount;
	}
	
	public int getUrlMtDBQueCount() {
		return this.cfDBUrlLoggerCount;
	}
	
	public int getMmsMtDBQueCount() {
		return this.cfDBMmtLoggerCount;
	}

	public int getSmsMoDBQueCount() {
		return this.cfDBSmoLoggerCount;
	}
	
	public int getMmsMoDBQueCount() {
		return this.cfDBMmoLoggerCount;
	}
}
