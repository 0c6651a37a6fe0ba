/*
 * Hands out the socket server's shared message queues: three fixed send queues, plus one result
 * queue per client id for each of the two report kinds. The static block loads "queue.cf" once,
 * and that decides the queue type for every getter: if it loads, each queue is an IBActiveMQue
 * with the configured prefix, and if it fails, each is an IBFlexNIOQue on its relative path. Each
 * getter keeps its queue and returns it again until the queue reports closed, then builds a new
 * one in its place. close() shuts only the queues held in the SMS result map.
 */
package ib.frame.collection.factory;

import ib.frame.collection.IBActiveMQue;
import ib.frame.collection.IBFlexNIOQue;
import ib.frame.collection.IBQue;
import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.SysException;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**Socket Server Queue Factory Class 이다.
 * 설정(queue.cf)이 있으면 <code>IBActiveMQue</code>, 없으면 <code>IBFlexNIOQue</code> 를 생성하고
 * 분산하는 Factory 클래스이다.<br>
 * 올바른 사용은 Queue를 사용하는 모든 곳에서 이 Class를 사용하여야 한다.<br>
 * <p>
 * Queue 생성할 수 없는 경우 Working Directory를 확인 및 Normal User가 접근할 수 있는지 검증해 보아야 한다.
 */
public class EmmaSockServerQueFactory {

	final static Logger logger = LoggerFactory.getLogger(EmmaSockServerQueFactory.class);

	/**
	 * These three fields are guarded by the IBQue.class monitor, which all three send getters
	 * share, so only one of them runs its check-and-create at a time.
	 */
	private static IBQue sockSmsMtQueInstance = null;
	private static IBQue sockMmsMtQueInstance = null;
	private static IBQue sockOldMtQueInstance = null;

    /**
     * The key is "smt_" + clientId + "_rslt.que". For example, clientId "A01" gives key
     * "smt_A01_rslt.que" and queue path "que/smt_A01_rslt.que". Entries are added or replaced here
     * but never removed.
     */
    private static HashMap<String,IBQue> sockSMtRptQueInstanceMap = new HashMap<String,IBQue>();
    /**
     * This is the MMS counterpart of the SMS result map, with keys built the same way but starting
     * with "mmt_".
     */
    private static HashMap<String,IBQue> sockMMtRptQueInstanceMap = new HashMap<String,IBQue>();

    @SuppressWarnings("deprecation")
	private static IBConfiguration serverQConf;

    static {
        try {
            // This runs once at class load, and since nothing else assigns serverQConf, the
            // backend chosen here holds for every getter for the life of the class.
            serverQConf =IBConfiguration.getInstance("queue.cf");
        } catch (ConfigurationException e1) {
        	logger.warn("Cannot find ther Queue Configuration : {}", "queue.cf");
        	// A null here sends every getter to the IBFlexNIOQue branch.
        	serverQConf = null;
        }
       
    }

    /**SMS  MT 전송 Queue 를 return 한다.
     * @return 요청 Queue Instance
     */
    @SuppressWarnings("deprecation")
	public static IBQue getSmsMtQueInstance() throws SysException {
        synchronized (IBQue.class) {
            // A closed queue counts as missing, so once a caller closes the shared queue, the next
            // call builds a fresh one instead of returning the closed instance.
            if (sockSmsMtQueInstance == null || sockSmsMtQueInstance.isClosed()) {
            	if(null != serverQConf ) {
                    try {
                        // A missing "que.prefix" key gives "", and surrounding spaces are trimmed,
                        // so a value of " ib " becomes "ib".
                        String quePrefix = serverQConf.get("que.prefix", "").trim();
                        sockSmsMtQueInstance = new IBActiveMQue("que/sock_smsmt.que", quePrefix);
                    } catch (ConfigurationException e) {
                    	// The error is only logged. The field keeps its earlier value, which is
                    	// null on first use or the closed queue later, and that value is returned.
                    	logger.error("Configuration Error:{}", e);
                    }
                }else{
                    sockSmsMtQueInstance = new IBFlexNIOQue("que/sock_smsmt.que");
                }
            }
        }
        return sockSmsMtQueInstance;
    }

    /**구 MT 전송 Queue 를 return 한다.
     * @return 요청 Queue Instance
     */
    @SuppressWarnings("deprecation")
	public static IBQue getOldMtQueInstance() throws SysException {
        synchronized (IBQue.class) {
            // This is the same check-and-create as the SMS getter, under the same IBQue.class
            // lock, for the path "que/sock_oldmt.que".
            if (sockOldMtQueInstance == null || sockOldMtQueInstance.isClosed()) {
            	if(null != serverQConf ) {
                    try {
                        String quePrefix = serverQConf.get("que.prefix", "").trim();
                        sockOldMtQueInstance = new IBActiveMQue("que/sock_oldmt.que", quePrefix);
                    } catch (ConfigurationException e) {
                    	logger.error("Configuration Error:{}", e);
                    }
                }else{
                    sockOldMtQueInstance = new IBFlexNIOQue("que/sock_oldmt.que");
                }
            }
        }
        return sockOldMtQueInstance;
    }

    /**MMS  MT 전송 Queue 를 return 한다.
     * @return 요청 Queue Instance
     */
    @SuppressWarnings("deprecation")
	public static IBQue getMmsMtQueInstance() throws SysException {
        synchronized (IBQue.class) {
            if (sockMmsMtQueInstance == null || sockMmsMtQueInstance.isClosed()) {
            	if(null != serverQConf ) {
                    try {
                        String quePrefix = serverQConf.get("que.prefix", "").trim();
                        sockMmsMtQueInstance = new IBActiveMQue("que/sock_mmsmt.que", quePrefix);
                    } catch (ConfigurationException e) {
                    	logger.error("Configuration Error:{}", e);
                    }
                }else{
                    sockMmsMtQueInstance = new IBFlexNIOQue("que/sock_mmsmt.que");
                }
            }
        }
        return sockMmsMtQueInstance;
    }

    /*SMS 전송 결과 Queue 를 return 한다.
     * @return 요청 Queue Instance
     */
    @SuppressWarnings("deprecation")
	public static synchronized IBQue getSmtRptQueInstance(String clientId) throws SysException {
    	IBQue sockSmtRptQueInstance = null;
        synchronized (sockSMtRptQueInstanceMap) {
            try {
				// Any exception from the lookup is rethrown as SysException with the same message
				// and cause.
				sockSmtRptQueInstance = sockSMtRptQueInstanceMap.get("smt_"+clientId+"_rslt.que");
			} catch (Exception e) {
				throw new SysException(e.getMessage(), e);
			}
        	// A null result means this client id has never been seen. A closed result means its
        	// queue was shut, for example by close(), and is rebuilt here.
        	if (sockSmtRptQueInstance == null || sockSmtRptQueInstance.isClosed()) {
        		if(null != serverQConf ) {
                    try {
                        String quePrefix = serverQConf.get("que.prefix", "").trim();
                        sockSmtRptQueInstance = new IBActiveMQue("que/smt_"+clientId+"_rslt.que", quePrefix);
                    } catch (ConfigurationException e) {
                    	logger.error("Configuration Error:{}", e);
                    }
                }else{
                	sockSmtRptQueInstance = new IBFlexNIOQue("que/smt_"+clientId+"_rslt.que");
                }
                
        		// This put runs whenever the entry was missing or closed, even after a logged
        		// configuration error. In that case it stores back what the lookup returned: null
        		// or the closed queue.
        		sockSMtRptQueInstanceMap.put("smt_"+clientId+"_rslt.que", sockSmtRptQueInstance);
        	}
        }
        return sockSmtRptQueInstance;
    }

    /*MMS 전송 결과 Queue 를 return 한다.
     * @return 요청 Queue Instance
     */
    @SuppressWarnings("deprecation")
	public static synchronized IBQue getMmtRptQueInstance(String clientId) throws SysException {
    	IBQue sockMmtRptQueInstance = null;
        // The method holds two locks: the class monitor, because it is static synchronized, and
        // the MMS map. close() takes only the class monitor, so the two cannot run at once.
        synchronized (sockMMtRptQueInstanceMap) {
            try {
            	sockMmtRptQueInstance = sockMMtRptQueInstanceMap.get("mmt_"+clientId+"_rslt.que") ;
			} catch (Exception e) {
				throw new SysException(e.getMessage(), e);
			}
        	if (sockMmtRptQueInstance == null || sockMmtRptQueInstance.isClosed()) {
        		if(null != serverQConf ) {
                    try {
                        String quePrefix = serverQConf.get("que.prefix", "").trim();
                        sockMmtRptQueInstance = new IBActiveMQue("que/mmt_"+clientId+"_rslt.que", quePrefix);
                    } catch (ConfigurationException e) {
                    	logger.error("Configuration Error:{}", e);
                    }
                }else{
                	sockMmtRptQueInstance = new IBFlexNIOQue("que/mmt_"+clientId+"_rslt.que");
                }
        		sockMMtRptQueInstanceMap.put("mmt_"+clientId+"_rslt.que", sockMmtRptQueInstance);
        	}
        }
        return sockMmtRptQueInstance;
    }
    
    /**
     * SMS 전송 결과 Queue 들을 닫는다.
     */
	public static synchronized void close() {
		// Only the SMS result map is walked here. MMS result queues and the three send queues stay
		// open. Null entries, which the getters can store after a configuration error, are
		// skipped.
		for(IBQue que : sockSMtRptQueInstanceMap.values()) {
			if (que != null) {
				que.close();
			}
		}
	}
}
