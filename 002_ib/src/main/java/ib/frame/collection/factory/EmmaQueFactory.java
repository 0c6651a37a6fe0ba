/*
 * Hands out shared message queues, creating one the first time it is asked for and replacing it
 * when the cached one reports it is closed. init loads the queue names from emma.cf, or from
 * bridge.cf if that fails, and tries to load queue.cf. Whether queue.cf is present decides the
 * backend for every queue: an IBActiveMQue with a configured prefix, or a local IBFlexNIOQue file
 * queue. Indexed queues are cached in per-kind maps under the key name+index+".que", and single
 * queues in static fields. All lookups and creations share one lock, and init must have run before
 * any getter so that the names are set.
 */
package ib.frame.collection.factory;

import ib.frame.collection.IBActiveMQue;
import ib.frame.collection.IBFlexNIOQue;
import ib.frame.collection.IBMultiCircularFlexNIOQue;
import ib.frame.collection.IBQue;
import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.SysException;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * General Queue Factory That Guarantees Singleton
 */
public class EmmaQueFactory {

    static final Logger logger = LoggerFactory.getLogger(EmmaQueFactory.class);
        
    /**
     * Cache of SMS MT slow queues keyed by full file name, e.g. "send_smsmt3.que" for index 3 with
     * the fallback name. This map and the ones below are plain HashMaps, so they are only read or
     * written inside synchronized(lock).
     */
    private static HashMap<String, IBQue> smsMtSlowQueInstanceList = new HashMap<String, IBQue>();

    private static HashMap<String, IBQue> smsMtFastQueInstanceList = new HashMap<String, IBQue>();
    
    private static HashMap<String, IBQue> smsMtRealQueInstanceList = new HashMap<String, IBQue>();
    
    private static HashMap<String, IBQue> mmsMtSlowQueInstanceList = new HashMap<String, IBQue>();

    private static HashMap<String, IBQue> mmsMtFastQueInstanceList = new HashMap<String, IBQue>();
    
    private static HashMap<String, IBQue> mmsMtRealQueInstanceList = new HashMap<String, IBQue>();
    
    private static HashMap<String, IBQue> msgMtSlowQueInstanceList = new HashMap<String, IBQue>();

    private static HashMap<String, IBQue> msgMtFastQueInstanceList = new HashMap<String, IBQue>();
    
    private static HashMap<String, IBQue> msgMtRealQueInstanceList = new HashMap<String, IBQue>();
    
    /**
     * Result-report queues; the getter keys them like the MT queues, with the fallback name
     * "recv_rslt" giving "recv_rslt0.que" for index 0.
     */
    private static HashMap<String, IBQue> mtRptQueInstanceList = new HashMap<String, IBQue>();

    private static HashMap<String, IBQue> smsMoQueInstanceList = new HashMap<String, IBQue>();
    
    /**
     * MO MMS queues; in file mode these are built as IBMultiCircularFlexNIOQue, unlike every other
     * kind here.
     */
    private static HashMap<String, IBQue> mmsMoQueInstanceList = new HashMap<String, IBQue>();

    /**
     * Queues that are not split by index are kept in single fields instead of maps; a getter
     * rebuilds one when it is null or closed.
     */
    private static IBQue sessQueInstance = null;
    
    private static IBQue logDataQueInstance = null;
    
    private static IBQue distSMTQueInstance = null;
    
    private static IBQue distMMTQueInstance = null;

    /**
     * One monitor guards every getter and every cache, so creating any queue blocks lookups of all
     * other kinds until it finishes.
     */
    private static Object lock = new Object();
    
    /**
     * Source of the queue names; set by init from emma.cf, or bridge.cf as the fallback.
     */
    private static IBConfiguration emmaConf = null;
    
    /**
     * Non-null means broker mode (see isUseServerQueue); set by init from queue.cf or directly
     * through setQueueConf.
     */
    private static IBConfiguration serverQConf = null;
    
    /**
     * Base names filled in by init. Indexed getters append the index and ".que", and every getter
     * prefixes "que/" for the queue path.
     */
    private static String que_smsmt_slow = null;
    
    private static String que_smsmt_fast = null;
    
    private static String que_smsmt_real = null;
    
    private static String que_mmsmt_slow = null;
    
    private static String que_mmsmt_fast = null;
    
    private static String que_mmsmt_real = null;
    
    private static String que_msgmt_slow = null;
    
    private static String que_msgmt_fast = null;
    
    private static String que_msgmt_real = null;
    
    private static String que_smsmo = null;
    
    private static String que_mmsmo = null;
    
    private static String que_mtrpt = null;
    
    private static String que_sess = null;
    
    private static String que_log = null;
    
    private static String que_dist_sms = null;
    
    private static String que_dist_mms = null;

    /**
     * Loads configuration and queue names into the static fields; it must run, directly or through
     * the constructor, before any getter uses the names. Calling it again re-reads queue.cf, so it
     * overwrites a value given earlier to setQueueConf.
     */
    public static void init() {
        try {
			// A missing or unreadable queue.cf is not an error: serverQConf becomes null and every
			// getter then creates local file queues.
			try {
				//1. if use queue server environment
				serverQConf = IBConfiguration.getInstance("queue.cf");
			} catch (ConfigurationException e) {
				serverQConf = null;
			}
            // emma.cf is tried first, and bridge.cf is used only when emma.cf throws. If bridge.cf
            // also throws, the outer catch logs it and the names keep their earlier values.
            try {
                emmaConf = IBConfiguration.getInstance("emma.cf");
            } catch (ConfigurationException e) {
                emmaConf = IBConfiguration.getInstance("bridge.cf");
            }
            
            // The second argument is passed as the fallback name, so with no key set the slow SMS
            // MT queue for index 0 is "send_smsmt0.que".
            que_smsmt_slow = emmaConf.getString("que.name.smsmt.s", "send_smsmt");
            que_smsmt_fast = emmaConf.getString("que.name.smsmt.f", "send_smsmt_fast");
            que_smsmt_real = emmaConf.getString("que.name.smsmt.v", "send_smsmt_real");
            que_mmsmt_slow = emmaConf.getString("que.name.mmsmt.s", "send_mmsmt");
            que_mmsmt_fast = emmaConf.getString("que.name.mmsmt.f", "send_mmsmt_fast");
            que_mmsmt_real = emmaConf.getString("que.name.mmsmt.v", "send_mmsmt_real");
            que_msgmt_slow = emmaConf.getString("que.name.msgmt.s", "send_msgmt");
            que_msgmt_fast = emmaConf.getString("que.name.msgmt.f", "send_msgmt_fast");
            que_msgmt_real = emmaConf.getString("que.name.msgmt.v", "send_msgmt_real");
            
            que_smsmo = emmaConf.getString("que.name.smsmo", "recv_smsmo");
            que_mmsmo = emmaConf.getString("que.name.mmsmo", "recv_mmsmo");
            que_mtrpt = emmaConf.getString("que.name.mtrpt", "recv_rslt");
            // The session fallback already ends in ".que" because getSessQueInstance uses this
            // name as-is, without an index or suffix.
            que_sess = emmaConf.getString("que.name.sess", "sess_info.que");
            que_dist_sms = emmaConf.getString("que.name.distribute.smsmt", "dist_que_smsmt");
            que_dist_mms = emmaConf.getString("que.name.distribute.mmsmt", "dist_que_mmsmt");
            // The log fallback has no ".que" because getLogQueInstance appends it, giving
            // "que/send_log.que" by default.
            que_log = emmaConf.getString("que.name.log", "send_log");
        } catch (ConfigurationException e) {
            logger.error("ConfigurationException : ", e);
        }
    }

    /**
     * Creating an instance only re-runs init; all state is static and shared.
     */
    public EmmaQueFactory() {
    	init();
    }
    
    /**
     * Returns the cached slow SMS MT queue for this index, or builds one if none is cached or the
     * cached one is closed. For example, index 2 with the fallback name gives key
     * "send_smsmt2.que" and path "que/send_smsmt2.que". Different indexes get independent queues,
     * and repeated calls with the same index return the same object until it closes. The other MT,
     * MO and report getters follow this same sequence with their own map and name.
     */
    public static IBQue getSmsMtSlowQueInstance(int index) throws SysException {
        IBQue smsMtSlowQueInstance = null;
        synchronized (lock) {
        	// The lookup key is the bare file name without "que/", and the put below uses the same
        	// string, so each index has exactly one map entry.
        	smsMtSlowQueInstance = smsMtSlowQueInstanceList.get(que_smsmt_slow + index + ".que");
        	// A closed queue is treated like a missing one: a new instance is created and
        	// overwrites the stale entry.
        	if(smsMtSlowQueInstance == null || smsMtSlowQueInstance.isClosed()) {
        		if(isUseServerQueue()) {
        			try {
                        // The prefix is read on every creation rather than cached, so it always
                        // reflects the current serverQConf; an unset prefix becomes "" and
                        // surrounding spaces are trimmed.
                        String quePrefix = serverQConf.get("que.prefix", "").trim();
        				// Broker and file mode get the same "que/"-prefixed name, so switching
        				// backends keeps the same queue identity string.
        				smsMtSlowQueInstance = new IBActiveMQue("que/"+ que_smsmt_slow + index + ".que", quePrefix);
        			} catch (ConfigurationException e) {
        				logger.error("Configuration Error:{}", e);
					}
        		} else {
	        	    smsMtSlowQueInstance = new IBFlexNIOQue("que/"+  que_smsmt_slow + index + ".que");
        		}
        		// The put stays inside the lock so two threads asking for the same index cannot
        		// both create and cache separate queues.
        		smsMtSlowQueInstanceList.put(que_smsmt_slow + index + ".que", smsMtSlowQueInstance);
        	}
    	}
    	
    	return smsMtSlowQueInstance;
    }

    /**
     * Fast SMS MT queue per index; fallback key for index 1 is "send_smsmt_fast1.que".
     */
    public static IBQue getSmsMtFastQueInstance(int index) throws SysException {
        IBQue smsMtFastQueInstance = null;
        synchronized (lock) {
        	smsMtFastQueInstance = smsMtFastQueInstanceList.get(que_smsmt_fast + index + ".que");
        	if(smsMtFastQueInstance == null || smsMtFastQueInstance.isClosed()) {
        		if(isUseServerQueue()) {
        			try {
                        String quePrefix = serverQConf.get("que.prefix", "").trim();
        				smsMtFastQueInstance = new IBActiveMQue("que/"+ que_smsmt_fast + index + ".que", quePrefix);
        			} catch (ConfigurationException e) {
        				logger.error("Configuration Error:{}", e);
					}
        		} else {
	        	    smsMtFastQueInstance = new IBFlexNIOQue("que/"+  que_smsmt_fast + index + ".que");
        		}
        		smsMtFastQueInstanceList.put(que_smsmt_fast + index + ".que", smsMtFastQueInstance);
        	}
    	}
    	
    	return smsMtFastQueInstance;
    }
    
    /**
     * Real SMS MT queue per index; fallback key "send_smsmt_real"+index+".que".
     */
    public static IBQue getSmsMtRealQueInstance(int index) throws SysException {
        IBQue smsMtRealQueInstance = null;
        synchronized (lock) {
        	smsMtRealQueInstance = smsMtRealQueInstanceList.get(que_smsmt_real + index + ".que");
        	if(smsMtRealQueInstance == null || smsMtRealQueInstance.isClosed()) {
        		if(isUseServerQueue()) {
        			try {
                        String quePrefix = serverQConf.get("que.prefix", "").trim();
        				smsMtRealQueInstance = new IBActiveMQue("que/"+ que_smsmt_real + index + ".que", quePrefix);
        			} catch (ConfigurationException e) {
        				logger.error("Configuration Error:{}", e);
					}
        		} else {
	        	    smsMtRealQueInstance = new IBFlexNIOQue("que/"+  que_smsmt_real + index + ".que");
        		}
        		smsMtRealQueInstanceList.put(que_smsmt_real + index + ".que", smsMtRealQueInstance);
        	}
    	}
    	
    	return smsMtRealQueInstance;
    }
    
    /**
     * Slow MMS MT queue per index, cached in its own map, so it never shares an instance with the
     * SMS queue of the same index.
     */
    public static IBQue getMmsMtSlowQueInstance(int index) throws SysException {
        IBQue mmsMtSlowQueInstance = null;
        synchronized (lock) {
        	mmsMtSlowQueInstance = mmsMtSlowQueInstanceList.get(que_mmsmt_slow + index + ".que");
        	if(mmsMtSlowQueInstance == null || mmsMtSlowQueInstance.isClosed()) {
        		if(isUseServerQueue()) {
        			try {
                        String quePrefix = serverQConf.get("que.prefix", "").trim();
        				mmsMtSlowQueInstance = new IBActiveMQue("que/"+ que_mmsmt_slow + index + ".que", quePrefix);
        			} catch (ConfigurationException e) {
        				logger.error("Configuration Error:{}", e);
					}
        		} else {
        			mmsMtSlowQueInstance = new IBFlexNIOQue("que/"+  que_mmsmt_slow + index + ".que");
        		}
        		mmsMtSlowQueInstanceList.put(que_mmsmt_slow + index + ".que", mmsMtSlowQueInstance);
        	}
    	}
    	
    	return mmsMtSlowQueInstance;
    }
    
    /**
     * Fast MMS MT queue per index; fallback key "send_mmsmt_fast"+index+".que".
     */
    public static IBQue getMmsMtFastQueInstance(int index) throws SysException {
        IBQue mmsMtFastQueInstance = null;
        synchronized (lock) {
        	mmsMtFastQueInstance = mmsMtFastQueInstanceList.get(que_mmsmt_fast + index + ".que");
        	if(mmsMtFastQueInstance == null || mmsMtFastQueInstance.isClosed()) {
        		if(isUseServerQueue()) {
        			try {
                        String quePrefix = serverQConf.get("que.prefix", "").trim();
        				mmsMtFastQueInstance = new IBActiveMQue("que/"+ que_mmsmt_fast + index + ".que", quePrefix);
        			} catch (ConfigurationException e) {
        				logger.error("Configuration Error:{}", e);
					}
        		} else {
        			mmsMtFastQueInstance = new IBFlexNIOQue("que/"+  que_mmsmt_fast + index + ".que");
        		}
        		mmsMtFastQueInstanceList.put(que_mmsmt_fast + index + ".que", mmsMtFastQueInstance);
        	}
    	}
    	
    	return mmsMtFastQueInstance;
    }

    /**
     * Real MMS MT queue per index; fallback key "send_mmsmt_real"+index+".que".
     */
    public static IBQue getMmsMtRealQueInstance(int index) throws SysException {
        IBQue mmsMtRealQueInstance = null;
        synchronized (lock) {
        	mmsMtRealQueInstance = mmsMtRealQueInstanceList.get(que_mmsmt_real + index + ".que");
        	if(mmsMtRealQueInstance == null || mmsMtRealQueInstance.isClosed()) {
        		if(isUseServerQueue()) {
        			try {
                        String quePrefix = serverQConf.get("que.prefix", "").trim();
        				mmsMtRealQueInstance = new IBActiveMQue("que/"+ que_mmsmt_real + index + ".que", quePrefix);
        			} catch (ConfigurationException e) {
        				logger.error("Configuration Error:{}", e);
					}
        		} else {
	        	    mmsMtRealQueInstance = new IBFlexNIOQue("que/"+  que_mmsmt_real + index + ".que");
        		}
        		mmsMtRealQueInstanceList.put(que_mmsmt_real + index + ".que", mmsMtRealQueInstance);
        	}
    	}
    	
    	return mmsMtRealQueInstance;
    }
    
    /**
     * Slow queue for the combined message type per index; fallback "send_msgmt"+index+".que".
     */
    public static IBQue getMsgMtSlowQueInstance(int index) throws SysException {
        IBQue msgMtSlowQueInstance = null;
        synchronized (lock) {
        	msgMtSlowQueInstance = msgMtSlowQueInstanceList.get(que_msgmt_slow + index + ".que");
        	if(msgMtSlowQueInstance == null || msgMtSlowQueInstance.isClosed()) {
        		if(isUseServerQueue()) {
        			try {
                        String quePrefix = serverQConf.get("que.prefix", "").trim();
        				msgMtSlowQueInstance = new IBActiveMQue("que/"+ que_msgmt_slow + index + ".que", quePrefix);
        			} catch (ConfigurationException e) {
        				logger.error("Configuration Error:{}", e);
					}
        		} else {
	        	    msgMtSlowQueInstance = new IBFlexNIOQue("que/"+  que_msgmt_slow + index + ".que");
        		}
        		msgMtSlowQueInstanceList.put(que_msgmt_slow + index + ".que", msgMtSlowQueInstance);
        	}
    	}
    	
    	return msgMtSlowQueInstance;
    }
    
    /**
     * Fast combined-message MT queue per index; fallback "send_msgmt_fast"+index+".que".
     */
    public static IBQue getMsgMtFastQueInstance(int index) throws SysException {
        IBQue msgMtFastQueInstance = null;
        synchronized (lock) {
        	msgMtFastQueInstance = msgMtFastQueInstanceList.get(que_msgmt_fast + index + ".que");
        	if(msgMtFastQueInstance == null || msgMtFastQueInstance.isClosed()) {
        		if(isUseServerQueue()) {
        			try {
                        String quePrefix = serverQConf.get("que.prefix", "").trim();
        				msgMtFastQueInstance = new IBActiveMQue("que/"+ que_msgmt_fast + index + ".que", quePrefix);
        			} catch (ConfigurationException e) {
        				logger.error("Configuration Error:{}", e);
					}
        		} else {
	        	    msgMtFastQueInstance = new IBFlexNIOQue("que/"+  que_msgmt_fast + index + ".que");
        		}
        		msgMtFastQueInstanceList.put(que_msgmt_fast + index + ".que", msgMtFastQueInstance);
        	}
    	}
    	
    	return msgMtFastQueInstance;
    }

    /**
     * Real combined-message MT queue per index; fallback "send_msgmt_real"+index+".que".
     */
    public static IBQue getMsgMtRealQueInstance(int index) throws SysException {
        IBQue msgMtRealQueInstance = null;
        synchronized (lock) {
        	msgMtRealQueInstance = msgMtRealQueInstanceList.get(que_msgmt_real + index + ".que");
        	if(msgMtRealQueInstance == null || msgMtRealQueInstance.isClosed()) {
        		if(isUseServerQueue()) {
        			try {
                        String quePrefix = serverQConf.get("que.prefix", "").trim();
        				msgMtRealQueInstance = new IBActiveMQue("que/"+ que_msgmt_real + index + ".que", quePrefix);
        			} catch (ConfigurationException e) {
        				logger.error("Configuration Error:{}", e);
					}
        		} else {
	        	    msgMtRealQueInstance = new IBFlexNIOQue("que/"+  que_msgmt_real + index + ".que");
        		}
        		msgMtRealQueInstanceList.put(que_msgmt_real + index + ".que", msgMtRealQueInstance);
        	}
    	}
    	
    	return msgMtRealQueInstance;
    }

    /**
     * Returns one shared SMS distribution queue held in a static field, at "que/dist_que_smsmt" by
     * default with no ".que" added. Every caller gets the same instance until it closes.
     */
    public static IBQue getDistQueSMSInstance(int index) throws SysException {
        synchronized(lock) {
        	if(distSMTQueInstance == null || distSMTQueInstance.isClosed()) {
        		if(isUseServerQueue()) {
        			try {
                        String quePrefix = serverQConf.get("que.prefix", "").trim();
        				distSMTQueInstance = new IBActiveMQue("que/" + que_dist_sms, quePrefix);
        			} catch (ConfigurationException e) {
        				logger.error("Configuration Error:{}", e);
					}
        		} else {
        			distSMTQueInstance = new IBFlexNIOQue("que/"+  que_dist_sms);
        		}
        	}
    	}
        return distSMTQueInstance;
    }

    /**
     * MMS counterpart of getDistQueSMSInstance, stored in its own field at "que/dist_que_mmsmt" by
     * default.
     */
    public static IBQue getDistQueMMSInstance(int index) throws SysException {
        synchronized(lock) {
        	if(distMMTQueInstance == null || distMMTQueInstance.isClosed()) {
        		if(isUseServerQueue()) {
        			try {
                        String quePrefix = serverQConf.get("que.prefix", "").trim();
        				distMMTQueInstance = new IBActiveMQue("que/" + que_dist_mms, quePrefix);
        			} catch (ConfigurationException e) {
        				logger.error("Configuration Error:{}", e);
					}
        		} else {
        			distMMTQueInstance = new IBFlexNIOQue("que/"+  que_dist_mms);
        		}
        	}
    	}
        return distMMTQueInstance;
    }

    /**
     * Result-report queue per index, created and cached with the same key scheme as the MT queues.
     */
    public static IBQue getMtRptQueInstance(int index) throws SysException {
        IBQue mtRptQueInstance = null;
        synchronized (lock) {
        	mtRptQueInstance = mtRptQueInstanceList.get(que_mtrpt + index + ".que");
        	if(mtRptQueInstance == null || mtRptQueInstance.isClosed()) {
        		if(isUseServerQueue()) {
        			try {
                        String quePrefix = serverQConf.get("que.prefix", "").trim();
        				mtRptQueInstance = new IBActiveMQue("que/"+ que_mtrpt + index + ".que", quePrefix);
        			} catch (ConfigurationException e) {
        				logger.error("Configuration Error:{}", e);
					}
        		} else {
	        	    mtRptQueInstance = new IBFlexNIOQue("que/"+  que_mtrpt + index + ".que");
        		}
        		mtRptQueInstanceList.put(que_mtrpt + index + ".que", mtRptQueInstance);
        	}
    	}
    	
    	return mtRptQueInstance;
    }

    /**
     * SMS MO queue per index; with the fallback name, index 0 maps to "que/recv_smsmo0.que".
     */
    public static IBQue getSmsMoQueInstance(int index) throws SysException {
        IBQue smsMoQueInstance = null;
        synchronized (lock) {
        	smsMoQueInstance = smsMoQueInstanceList.get(que_smsmo + index + ".que");
        	if(smsMoQueInstance == null || smsMoQueInstance.isClosed()) {
        		if(isUseServerQueue()) {
        			try {
                        String quePrefix = serverQConf.get("que.prefix", "").trim();
        				smsMoQueInstance = new IBActiveMQue("que/"+ que_smsmo + index + ".que", quePrefix);
        			} catch (ConfigurationException e) {
        				logger.error("Configuration Error:{}", e);
					}
        		} else {
        			smsMoQueInstance = new IBFlexNIOQue("que/"+  que_smsmo + index + ".que");
        		}
        		smsMoQueInstanceList.put(que_smsmo + index + ".que", smsMoQueInstance);
        	}
    	}
    	
    	return smsMoQueInstance;
    }

    public static IBQue getMmsMoQueInstance(int index) throws SysException {
        IBQue mmsMoQueInstance = null;
        synchronized (lock) {
        	mmsMoQueInstance = mmsMoQueInstanceList.get(que_mmsmo + index + ".que");
        	if(mmsMoQueInstance == null || mmsMoQueInstance.isClosed()) {
        		if(isUseServerQueue()) {
        			try {
                        String quePrefix = serverQConf.get("que.prefix", "").trim();
        				mmsMoQueInstance = new IBActiveMQue("que/"+ que_mmsmo + index + ".que", quePrefix);
        			} catch (ConfigurationException e) {
        				logger.error("Configuration Error:{}", e);
					}
        		} else {
        			// Only the MMS MO file queue uses the multi-circular implementation. In broker
        			// mode it is an IBActiveMQue like the rest.
        			mmsMoQueInstance = new IBMultiCircularFlexNIOQue("que/"+  que_mmsmo + index + ".que");
        		}
        		mmsMoQueInstanceList.put(que_mmsmo + index + ".que", mmsMoQueInstance);
        	}
    	}
    	
    	return mmsMoQueInstance;
    }
    
    /**
     * Relay queues come from BridgeQueFactory; this class neither caches them nor applies its own
     * names or backend choice.
     */
    public static IBQue getSmsMoRelayQueInstance(int index) throws SysException {
    	return BridgeQueFactory.getSmsMoQueInstance();
    }

    public static IBQue getMmsMoRelayQueInstance(int index) throws SysException {
    	return BridgeQueFactory.getMmsMoQueInstance();
    }

    /**
     * Single session queue; the path is "que/" plus the configured name with nothing appended,
     * "que/sess_info.que" by default.
     */
    public static IBQue getSessQueInstance() throws SysException {
        synchronized(lock) {
        	if(sessQueInstance == null || sessQueInstance.isClosed()) {
        		if(isUseServerQueue()) {
        			try {
                        String quePrefix = serverQConf.get("que.prefix", "").trim();
        				sessQueInstance = new IBActiveMQue("que/" + que_sess, quePrefix);
        			} catch (ConfigurationException e) {
        				logger.error("Configuration Error:{}", e);
					}
        		} else {
        			sessQueInstance = new IBFlexNIOQue("que/"
        				+  que_sess);
        		}
        	}
    	}
        return sessQueInstance;
    }

    /**
     * Single log queue; ".que" is appended here, so the configured name should not include it.
     */
    public static IBQue getLogQueInstance() throws SysException {
        synchronized(lock) {
        	if(logDataQueInstance == null || logDataQueInstance.isClosed()) {
        		if(isUseServerQueue()) {
        			try {
                        String quePrefix = serverQConf.get("que.prefix", "").trim();
        				logDataQueInstance = new IBActiveMQue("que/" + que_log + ".que", quePrefix);
        			} catch (ConfigurationException e) {
        				logger.error("Configuration Error:{}", e);
					}
        		} else {
        			logDataQueInstance = new IBFlexNIOQue("que/"
        				+  que_log + ".que");
        		}
        	}
    	}
        return logDataQueInstance;
    }
    
    /**
     * Manual exercise of the MMS MT getters: each pass requests the three index-0 queues three
     * times per iteration, 100000 iterations, printing the counter. After the first creation, each
     * call should be served from the cache.
     */
    public static void main(String[] args) throws SysException {
        for(int i = 0; i < 2; i++) {
            // run() is called directly instead of start(), so the two passes execute one after the
            // other on the calling thread rather than concurrently.
            new Thread() {
    			public void run() {
	    			for(int i = 0; i < 100000; i++) {
	    				System.out.print(i);
	    				try {
	    				EmmaQueFactory.getMmsMtSlowQueInstance(0);
	    				EmmaQueFactory.getMmsMtFastQueInstance(0);
	    				EmmaQueFactory.getMmsMtRealQueInstance(0);
	    				EmmaQueFactory.getMmsMtSlowQueInstance(0);
	    				EmmaQueFactory.getMmsMtFastQueInstance(0);
	    				EmmaQueFactory.getMmsMtRealQueInstance(0);
	    				EmmaQueFactory.getMmsMtSlowQueInstance(0);
	    				EmmaQueFactory.getMmsMtFastQueInstance(0);
	    				EmmaQueFactory.getMmsMtRealQueInstance(0);
	    				} catch (SysException e) {
	    					logger.error("SysException = {}", e);
	    				}
	    			}
    			}
    		}.run();
    	}
    }
    
	/**
	 * Returns the broker configuration, or null when file queues are in use.
	 */
	public static IBConfiguration getQueueConf() {
		return serverQConf;
	}

	/**
	 * Switches the backend for queues created afterwards; queues already cached keep their type
	 * until they close. A later init call replaces this value.
	 */
	public static void setQueueConf(IBConfiguration queueConf) {
		EmmaQueFactory.serverQConf = queueConf;
	}

	/**
	 * Broker mode is chosen only by whether a queue configuration object is present; its contents
	 * are not checked here.
	 */
	public static boolean isUseServerQueue() {
		if(serverQConf == null) {
			return false;
		} else {
			return true;
		}
	}

}
