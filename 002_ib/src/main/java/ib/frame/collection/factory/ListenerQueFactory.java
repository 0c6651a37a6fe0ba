/*
 * Serves nine shared send queues, one for each pairing of message kind (SMS, URL, MMS) and speed
 * tier (slow, fast, real), each on its own fixed path under "que/". The static block tries once to
 * load "queue.cf". If it loads, every getter builds an IBActiveMQue with the configured
 * "que.prefix"; if it fails, every getter builds an IBFlexNIOQue on the bare path. Every getter is
 * static synchronized, so all nine share the class monitor and only one check-and-create runs at a
 * time. A cached queue is reused until it reports closed, and is then replaced on the next call.
 */
package ib.frame.collection.factory;

import ib.frame.collection.IBActiveMQue;
import ib.frame.collection.IBFlexNIOQue;
import ib.frame.collection.IBQue;
import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.SysException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**Listener Queue Factory Class 이다.
 * 설정(queue.cf)이 있으면 <code>IBActiveMQue</code>, 없으면 <code>IBFlexNIOQue</code> 를 생성하고
 * 분산하는 Factory 클래스이다.<br>
 * 올바른 사용은 Queue를 사용하는 모든 곳에서 이 Class를 사용하여야 한다.<br>
 * <p>
 * Queue 생성할 수 없는 경우 Working Directory를 확인 및 Normal User가 접근할 수 있는지 검증해 보아야 한다.
 */
public class ListenerQueFactory {

	final static Logger logger = LoggerFactory.getLogger(ListenerQueFactory.class);

	/**
	 * Each field is written only by its own getter and stays null until that getter first builds a
	 * queue.
	 */
	private static IBQue smsMtSlowQueInstance = null;
	private static IBQue smsMtFastQueInstance = null;
	private static IBQue smsMtRealQueInstance = null;
	
	private static IBQue urlMtSlowQueInstance = null;
	private static IBQue urlMtFastQueInstance = null;
	private static IBQue urlMtRealQueInstance = null;
	
	private static IBQue mmsMtSlowQueInstance = null;
	private static IBQue mmsMtFastQueInstance = null;
	private static IBQue mmsMtRealQueInstance = null;

    /**
     * This is null when "queue.cf" could not be loaded. Every getter reads it, and nothing changes
     * it after the static block.
     */
    @SuppressWarnings("deprecation")
	private static IBConfiguration serverQConf;

    static {
        try {
            // Failure here is logged as a warning rather than thrown, so class loading still
            // succeeds and the file-based queues are used instead.
            serverQConf =IBConfiguration.getInstance("queue.cf");
        } catch (ConfigurationException e1) {
        	logger.warn("Cannot find ther Queue Configuration : {}", "queue.cf");
        	serverQConf = null;
        }
       
    }

    /**SMS  SLOW MT 전송 Queue 를 return 한다.
     * @return 요청 Queue Instance
     */
    @SuppressWarnings("deprecation")
	public static synchronized IBQue getSmsMtSlowQueInstance() throws SysException {
		// For example, if a consumer closed the slow SMS queue, the next call builds a new queue
		// on "que/eb_lt_send_smsmt_slow.que" and the old instance is no longer referenced here.
		if (smsMtSlowQueInstance == null || smsMtSlowQueInstance.isClosed()) {
			if(null != serverQConf ) {
			    try {
			    	// The prefix is read from the configuration on every rebuild rather than kept
			    	// in a field. A missing key yields "", and spaces are trimmed.
			    	String quePrefix = serverQConf.get("que.prefix", "").trim();
			    	smsMtSlowQueInstance = new IBActiveMQue("que/eb_lt_send_smsmt_slow.que", quePrefix);
                } catch (ConfigurationException e) {
                	// The error is only logged. The field keeps its previous value, null on first
                	// use or the closed queue later, and that value is returned to the caller.
                	logger.error("Configuration Error:{}", e);
                }
		    }else{
		        smsMtSlowQueInstance = new IBFlexNIOQue("que/eb_lt_send_smsmt_slow.que");
		    }
		}
		return smsMtSlowQueInstance;
	}

    /**SMS  FAST MT 전송 Queue 를 return 한다.
     * @return 요청 Queue Instance
     */
    @SuppressWarnings("deprecation")
	public static synchronized IBQue getSmsMtFastQueInstance() throws SysException {
        // This follows the same reuse-until-closed rule as the slow tier, but caches separately,
        // so closing the slow SMS queue leaves the fast one untouched.
        if (smsMtFastQueInstance == null || smsMtFastQueInstance.isClosed()) {
            if(null != serverQConf ) {
                try {
                    String quePrefix = serverQConf.get("que.prefix", "").trim();
                    smsMtFastQueInstance = new IBActiveMQue("que/eb_lt_send_smsmt_fast.que", quePrefix);
                } catch (ConfigurationException e) {
                	logger.error("Configuration Error:{}", e);
                }
            }else{
                // With no configuration loaded, the prefix is not used; the queue is identified
                // only by "que/eb_lt_send_smsmt_fast.que".
                smsMtFastQueInstance = new IBFlexNIOQue("que/eb_lt_send_smsmt_fast.que");
            }
        }
        return smsMtFastQueInstance;
    }

    /**SMS  REAL MT 전송 Queue 를 return 한다.
     * @return 요청 Queue Instance
     */
    @SuppressWarnings("deprecation")
	public static synchronized IBQue getSmsMtRealQueInstance() throws SysException {
        // The real-time SMS tier waits on the same class monitor as the other eight getters, so a
        // slow queue construction in any getter delays this one.
        if (smsMtRealQueInstance == null || smsMtRealQueInstance.isClosed()) {
            if(null != serverQConf ) {
                try {
                    String quePrefix = serverQConf.get("que.prefix", "").trim();
                    smsMtRealQueInstance = new IBActiveMQue("que/eb_lt_send_smsmt_real.que", quePrefix);
                } catch (ConfigurationException e) {
                	logger.error("Configuration Error:{}", e);
                }
            }else{
                smsMtRealQueInstance = new IBFlexNIOQue("que/eb_lt_send_smsmt_real.que");
            }
        }
        return smsMtRealQueInstance;
    }
    
    /**URL  SLOW MT 전송 Queue 를 return 한다.
     * @return 요청 Queue Instance
     */
    @SuppressWarnings("deprecation")
	public static synchronized IBQue getUrlMtSlowQueInstance() throws SysException {
		// The URL getters repeat the SMS pattern, with "urlmt" in place of "smsmt" in each path.
		if (urlMtSlowQueInstance == null || urlMtSlowQueInstance.isClosed()) {
			if(null != serverQConf ) {
			    try {
			    	String quePrefix = serverQConf.get("que.prefix", "").trim();
			    	urlMtSlowQueInstance = new IBActiveMQue("que/eb_lt_send_urlmt_slow.que", quePrefix);
                } catch (ConfigurationException e) {
                	logger.error("Configuration Error:{}", e);
                }
		    }else{
		        urlMtSlowQueInstance = new IBFlexNIOQue("que/eb_lt_send_urlmt_slow.que");
		    }
		}
		return urlMtSlowQueInstance;
	}

    /**URL  FAST MT 전송 Queue 를 return 한다.
     * @return 요청 Queue Instance
     */
    @SuppressWarnings("deprecation")
	public static synchronized IBQue getUrlMtFastQueInstance() throws SysException {
        if (urlMtFastQueInstance == null || urlMtFastQueInstance.isClosed()) {
            if(null != serverQConf ) {
                try {
                    String quePrefix = serverQConf.get("que.prefix", "").trim();
                    // For example, with "que.prefix" set to "ib", this builds an IBActiveMQue from
                    // "que/eb_lt_send_urlmt_fast.que" and "ib"; the two are passed separately and
                    // not joined here.
                    urlMtFastQueInstance = new IBActiveMQue("que/eb_lt_send_urlmt_fast.que", quePrefix);
                } catch (ConfigurationException e) {
                	logger.error("Configuration Error:{}", e);
                }
            }else{
                urlMtFastQueInstance = new IBFlexNIOQue("que/eb_lt_send_urlmt_fast.que");
            }
        }
        return urlMtFastQueInstance;
    }

    /**URL  REAL MT 전송 Queue 를 return 한다.
     * @return 요청 Queue Instance
     */
    @SuppressWarnings("deprecation")
	public static synchronized IBQue getUrlMtRealQueInstance() throws SysException {
        // This check holds only under the class monitor. If a caller read urlMtRealQueInstance
        // without the lock, it could see a queue that another thread is replacing.
        if (urlMtRealQueInstance == null || urlMtRealQueInstance.isClosed()) {
            if(null != serverQConf ) {
                try {
                    String quePrefix = serverQConf.get("que.prefix", "").trim();
                    urlMtRealQueInstance = new IBActiveMQue("que/eb_lt_send_urlmt_real.que", quePrefix);
                } catch (ConfigurationException e) {
                	logger.error("Configuration Error:{}", e);
                }
            }else{
                urlMtRealQueInstance = new IBFlexNIOQue("que/eb_lt_send_urlmt_real.que");
            }
        }
        return urlMtRealQueInstance;
    }
    
    /**MMS  SLOW MT 전송 Queue 를 return 한다.
     * @return 요청 Queue Instance
     */
    @SuppressWarnings("deprecation")
	public static synchronized IBQue getMmsMtSlowQueInstance() throws SysException {
		// The MMS getters repeat the same pattern, with paths ending in "mmsmt_slow", "mmsmt_fast"
		// and "mmsmt_real".
		if (mmsMtSlowQueInstance == null || mmsMtSlowQueInstance.isClosed()) {
			if(null != serverQConf ) {
			    try {
			    	String quePrefix = serverQConf.get("que.prefix", "").trim();
			    	mmsMtSlowQueInstance = new IBActiveMQue("que/eb_lt_send_mmsmt_slow.que", quePrefix);
                } catch (ConfigurationException e) {
                	logger.error("Configuration Error:{}", e);
                }
		    }else{
		        mmsMtSlowQueInstance = new IBFlexNIOQue("que/eb_lt_send_mmsmt_slow.que");
		    }
		}
		return mmsMtSlowQueInstance;
	}

    /**MMS  FAST MT 전송 Queue 를 return 한다.
     * @return 요청 Queue Instance
     */
    @SuppressWarnings("deprecation")
	public static synchronized IBQue getMmsMtFastQueInstance() throws SysException {
        if (mmsMtFastQueInstance == null || mmsMtFastQueInstance.isClosed()) {
            if(null != serverQConf ) {
                try {
                    String quePrefix = serverQConf.get("que.prefix", "").trim();
                    mmsMtFastQueInstance = new IBActiveMQue("que/eb_lt_send_mmsmt_fast.que", quePrefix);
                } catch (ConfigurationException e) {
                	// As in every getter, nothing is thrown here despite the SysException in the
                	// signature. Any SysException can only come from isClosed or the queue
                	// constructors.
                	logger.error("Configuration Error:{}", e);
                }
            }else{
                mmsMtFastQueInstance = new IBFlexNIOQue("que/eb_lt_send_mmsmt_fast.que");
            }
        }
        return mmsMtFastQueInstance;
    }

    /**MMS  REAL MT 전송 Queue 를 return 한다.
     * @return 요청 Queue Instance
     */
    @SuppressWarnings("deprecation")
	public static synchronized IBQue getMmsMtRealQueInstance() throws SysException {
        // This is the last of the nine cached queues, and it follows the same rules: created
        // lazily, replaced when closed, and null after a configuration error on first use.
        if (mmsMtRealQueInstance == null || mmsMtRealQueInstance.isClosed()) {
            if(null != serverQConf ) {
                try {
                    String quePrefix = serverQConf.get("que.prefix", "").trim();
                    mmsMtRealQueInstance = new IBActiveMQue("que/eb_lt_send_mmsmt_real.que", quePrefix);
                } catch (ConfigurationException e) {
                	logger.error("Configuration Error:{}", e);
                }
            }else{
                // The file-based queue is built on "que/eb_lt_send_mmsmt_real.que" whenever
                // "queue.cf" was absent at class load.
                mmsMtRealQueInstance = new IBFlexNIOQue("que/eb_lt_send_mmsmt_real.que");
            }
        }
        return mmsMtRealQueInstance;
    }
    

}
