/*
 * Hands out shared message queues for SMS, URL and MMS sending, receiving, failures, result
 * reports, monitoring and alerts. Each queue is created lazily and created again when the held
 * instance is closed. A static block loads "queue.cf" once. If it loads, every queue is an
 * IBActiveMQue given a "que/..." path and the trimmed "que.prefix" value; otherwise every queue is
 * an IBFlexNIOQue over the same path. Fixed queues live in static fields, while queues named from
 * a bridge id, client code or index live in per-kind maps keyed by the generated file name.
 */
package ib.frame.collection.factory;

import ib.frame.collection.IBActiveMQue;
import ib.frame.collection.IBFlexNIOQue;
import ib.frame.collection.IBQue;
import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.SysException;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static, so callers never build an instance. The choice of backend is fixed at
 * class load, because serverQConf is assigned only in the static block.
 */
public class BridgeQueFactory {
	
	/**
	 * Shared by every getter. Configuration read failures are written here and are not rethrown to
	 * the caller.
	 */
	static final Logger logger = LoggerFactory.getLogger(BridgeQueFactory.class);
	
	/**
	 * Cached single queues for the send side. Each starts null, is assigned on the first call of
	 * its getter, and is replaced whenever isClosed() reports true.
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
	private static IBQue smsMtFailQueInstance = null;
	private static IBQue urlMtFailQueInstance = null;
	private static IBQue mmsMtFailQueInstance = null;
	/**
	 * Caches keyed by the queue file name without the "que/" folder, such as
	 * "eb_send_smsmt_dbB13.que" for bridge id "B1" and index 3. Entries are overwritten when
	 * closed, and no code here removes them.
	 */
	private static ConcurrentHashMap<String,IBQue> smsMtDBQueInstanceMap = new ConcurrentHashMap<String,IBQue>();
	private static ConcurrentHashMap<String,IBQue> urlMtDBQueInstanceMap = new ConcurrentHashMap<String,IBQue>();
	private static ConcurrentHashMap<String,IBQue> mmsMtDBQueInstanceMap = new ConcurrentHashMap<String,IBQue>();
	private static ConcurrentHashMap<String,IBQue> clientReportQueInstanceMap = new ConcurrentHashMap<String,IBQue>();
	private static ConcurrentHashMap<String,IBQue> bridgeReportQueInstanceMap = new ConcurrentHashMap<String,IBQue>();
	/**
	 * Single queues for the receive side, under the same lazy, recreate-when-closed rule as the
	 * send-side fields above.
	 */
	private static IBQue smsMoQueInstance = null;
	private static IBQue mmsMoQueInstance = null;
	private static IBQue smsMoFailQueInstance = null;
	private static IBQue mmsMoFailQueInstance = null;
	/**
	 * Receive-side caches. The DB and DB-failure maps are keyed by a name built from an index
	 * alone, and the client maps by a name built from a client code.
	 */
	private static ConcurrentHashMap<String,IBQue> smsMoDBQueInstanceMap = new ConcurrentHashMap<String,IBQue>();
	private static ConcurrentHashMap<String,IBQue> mmsMoDBQueInstanceMap = new ConcurrentHashMap<String,IBQue>();
	private static ConcurrentHashMap<String,IBQue> smsMoDBFailQueInstanceMap = new ConcurrentHashMap<String,IBQue>();
	private static ConcurrentHashMap<String,IBQue> mmsMoDBFailQueInstanceMap = new ConcurrentHashMap<String,IBQue>();
	private static ConcurrentHashMap<String,IBQue> smsMoClientQueInstanceMap = new ConcurrentHashMap<String,IBQue>();
	private static ConcurrentHashMap<String,IBQue> mmsMoClientQueInstanceMap = new ConcurrentHashMap<String,IBQue>();
	/**
	 * Monitoring and alert queues, served by the four fixed-name getters after the client getters.
	 */
	private static IBQue monSessQueInstance = null;
	private static IBQue monSendQueInstance = null;
	private static IBQue alertQueInstance = null;
	private static IBQue alertSystemQueInstance = null;
	/**
	 * Null when "queue.cf" could not be loaded. Every getter branches on this value to choose
	 * between IBActiveMQue and IBFlexNIOQue.
	 */
	private static IBConfiguration serverQConf;	

	static{
		// Runs once when the class is first initialized, before any getter can run, so the backend
		// is already chosen when the first queue is requested.
		try {
			serverQConf = IBConfiguration.getInstance("queue.cf");
		} catch (ConfigurationException e1) {
			// The second argument fills the {} placeholder. The load failure is only logged, so
			// class initialization still succeeds and the file-based fallback applies to every
			// getter.
			logger.warn("Cannot find ther Queue Configuration : {}"  , "queue.cf");
			// Leaving this null routes all getters into their IBFlexNIOQue branch.
			serverQConf = null;
		}
	}
	

	/**
	 * content  : SMS를 전송하는 slow Que
	 * Que 파일 : eb_send_smsmt_slow.que
	 */
	public static synchronized IBQue getSmsMtSlowQueInstance() throws SysException {
		// Both checks are needed. Null means the queue was never created, and isClosed() catches a
		// queue closed elsewhere, so a fresh one replaces it instead of a dead instance being
		// handed back. The class lock keeps two threads from building two queues for this field at
		// once.
		if (smsMtSlowQueInstance == null || smsMtSlowQueInstance.isClosed()){
			if (serverQConf != null){
				try {
					// The prefix is read from the configuration each time a queue is created, not
					// kept in this class. "" is passed as the default value, and trim() turns "
					// dev " into "dev".
					String quePrefix = serverQConf.get("que.prefix","").trim();
					// The ActiveMQ-backed queue receives both the relative path and the prefix.
					// The fallback below receives only the path.
					smsMtSlowQueInstance = new IBActiveMQue("que/eb_send_smsmt_slow.que",quePrefix);
				} catch (ConfigurationException e) {
					logger.error("Configuration Error:{}", e);
				}
			}else{
				// Used when queue.cf did not load. It opens the same "que/" path without any
				// prefix.
				smsMtSlowQueInstance = new IBFlexNIOQue("que/eb_send_smsmt_slow.que");
			}	
		}
		return smsMtSlowQueInstance;
	}

	/**
	 * content  : SMS를 전송하는 fast Que
	 * Que 파일 : eb_send_smsmt_fast.que
	 */
	public static synchronized IBQue getSmsMtFastQueInstance() throws SysException {
		// Same lazy, recreate-when-closed steps as the slow queue, but over its own field and
		// file, so the slow, fast and real SMS queues are three separate objects.
		if (smsMtFastQueInstance == null || smsMtFastQueInstance.isClosed()){
			if (serverQConf != null) {
				try {
					String quePrefix = serverQConf.get("que.prefix","").trim();
					smsMtFastQueInstance = new IBActiveMQue("que/eb_send_smsmt_fast.que",quePrefix);
				} catch (ConfigurationException e) {
					logger.error("Configuration Error:{}", e);
				}
			}else{
				smsMtFastQueInstance = new IBFlexNIOQue("que/eb_send_smsmt_fast.que");
			}
		}
		return smsMtFastQueInstance;
	}

	/**
	 * content  : SMS를 전송하는 real Que
	 * Que 파일 : eb_send_smsmt_real.que
	 */
	public static synchronized IBQue getSmsMtRealQueInstance() throws SysException {
		// A closed real queue is rebuilt here without affecting the slow or fast SMS queues, which
		// are checked in their own getters.
		if(smsMtRealQueInstance == null || smsMtRealQueInstance.isClosed()){
			if(serverQConf != null) {
				try {
					// The prefix is fetched again on each rebuild, so a rebuilt queue uses
					// whatever "que.prefix" the configuration holds at that moment.
					String quePrefix = serverQConf.get("que.prefix","").trim();
					smsMtRealQueInstance = new IBActiveMQue("que/eb_send_smsmt_real.que",quePrefix);
				} catch (ConfigurationException e) {
					logger.error("Configuration Error:{}", e);
				}
				
			}else{
				smsMtRealQueInstance = new IBFlexNIOQue("que/eb_send_smsmt_real.que");
			}
			
		}
		return smsMtRealQueInstance;
	}

	/**
	 * content  : SMS_URL을 전송하는 slow Que
	 * Que 파일 : eb_send_urlmt_slow.que
	 */
	public static synchronized IBQue getUrlMtSlowQueInstance() throws SysException {
		// URL message queues follow the SMS pattern exactly, each bound to its own
		// "eb_send_urlmt_*" file.
		if (urlMtSlowQueInstance == null || urlMtSlowQueInstance.isClosed()){
			if (serverQConf != null) {
				try {
					String quePrefix = serverQConf.get("que.prefix","").trim();
					urlMtSlowQueInstance = new IBActiveMQue("que/eb_send_urlmt_slow.que",quePrefix);
				} catch (ConfigurationException e) {
					logger.error("Configuration Error:{}", e);
				}
			}else{
				urlMtSlowQueInstance = new IBFlexNIOQue("que/eb_send_urlmt_slow.que");
			}
			
		}
		return urlMtSlowQueInstance;
	}

	/**
	 * content  : SMS_URL을 전송하는 fast Que
	 * Que 파일 : eb_send_urlmt_fast.que
	 */
	public static synchronized IBQue getUrlMtFastQueInstance() throws SysException {
		// A ConfigurationException leaves urlMtFastQueInstance unchanged, so callers must allow a
		// null or closed return.
		if (urlMtFastQueInstance == null || urlMtFastQueInstance.isClosed()){
			if (serverQConf != null) {
				try {
					String quePrefix = serverQConf.get("que.prefix","").trim();
					urlMtFastQueInstance = new IBActiveMQue("que/eb_send_urlmt_fast.que",quePrefix);
				} catch (ConfigurationException e) {
					logger.error("Configuration Error:{}", e);
				}
			}else{
				urlMtFastQueInstance = new IBFlexNIOQue("que/eb_send_urlmt_fast.que");
			}
		}
		return urlMtFastQueInstance;
	}

	/**
	 * content  : SMS_URL을 전송하는 real Que
	 * Que 파일 : eb_send_urlmt_real.que
	 */
	public static synchronized IBQue getUrlMtRealQueInstance() throws SysException {
		// Lazily builds the real-priority URL queue, using the same null-or-closed test as the
		// other fixed getters.
		if (urlMtRealQueInstance == null || urlMtRealQueInstance.isClosed()){
			if (serverQConf != null) {
				try {
					String quePrefix = serverQConf.get("que.prefix","").trim();
					urlMtRealQueInstance = new IBActiveMQue("que/eb_send_urlmt_real.que",quePrefix);
				} catch (ConfigurationException e) {
					logger.error("Configuration Error:{}", e);
				}
			}else{
				urlMtRealQueInstance = new IBFlexNIOQue("que/eb_send_urlmt_real.que");
			}
			
		}
		return urlMtRealQueInstance;
	}

	/**
	 * content  : MMS를 전송하는 slow Que
	 * Que 파일 : eb_send_mmsmt_slow.que
	 */
	public static synchronized IBQue getMmsMtSlowQueInstance() throws SysException {
		// MMS slow queue: created on first use and rebuilt only when the cached one reports
		// closed.
		if (mmsMtSlowQueInstance == null || mmsMtSlowQueInstance.isClosed()){
			if (serverQConf != null) {
				try {
					String quePrefix = serverQConf.get("que.prefix","").trim();
					mmsMtSlowQueInstance = new IBActiveMQue("que/eb_send_mmsmt_slow.que",quePrefix);
				} catch (ConfigurationException e) {
					logger.error("Configuration Error:{}", e);
				}
			}else{
				mmsMtSlowQueInstance = new IBFlexNIOQue("que/eb_send_mmsmt_slow.que");
			}
		}
		return mmsMtSlowQueInstance;
	}

	/**
	 * content  : MMS를 전송하는 fast Que
	 * Que 파일 : eb_send_mmsmt_fast.que
	 */
	public static synchronized IBQue getMmsMtFastQueInstance() throws SysException {
		// Same pattern for the MMS fast queue, using the file "eb_send_mmsmt_fast.que".
		if (mmsMtFastQueInstance == null || mmsMtFastQueInstance.isClosed()){
			if (serverQConf != null) {
				try {
					String quePrefix = serverQConf.get("que.prefix","").trim();
					mmsMtFastQueInstance = new IBActiveMQue("que/eb_send_mmsmt_fast.que",quePrefix);
				} catch (ConfigurationException e) {
					logger.error("Configuration Error:{}", e);
				}
			}else{
				mmsMtFastQueInstance = new IBFlexNIOQue("que/eb_send_mmsmt_fast.que");
			}
		}
		return mmsMtFastQueInstance;
	}

	/**
	 * content  : MMS를 전송하는 real Que
	 * Que 파일 : eb_send_mmsmt_real.que
	 */
	public static synchronized IBQue getMmsMtRealQueInstance() throws SysException {
		// Same pattern for the MMS real queue. Its field is shared by every caller in the JVM.
		if (mmsMtRealQueInstance == null || mmsMtRealQueInstance.isClosed()){
			if (serverQConf != null) {
				try {
					String quePrefix = serverQConf.get("que.prefix","").trim();
					mmsMtRealQueInstance = new IBActiveMQue("que/eb_send_mmsmt_real.que",quePrefix);
				} catch (ConfigurationException e) {
					logger.error("Configuration Error:{}", e);
				}
			}else{
				mmsMtRealQueInstance = new IBFlexNIOQue("que/eb_send_mmsmt_real.que");
			}
		}
		return mmsMtRealQueInstance;
	}

	/**
	 * content  : SMS_MT 전송 실패 Que
	 * Que 파일 : eb_fail_send_smsmt.que
	 */
	public static synchronized IBQue getSmsMtFailQueInstance() throws SysException {
		// Send-failure queues have one fixed file per message type (SMS, URL and MMS), not one per
		// bridge.
		if (smsMtFailQueInstance == null || smsMtFailQueInstance.isClosed()){
			if (serverQConf != null) {
				try {
					String quePrefix = serverQConf.get("que.prefix","").trim();
					smsMtFailQueInstance = new IBActiveMQue("que/eb_fail_send_smsmt.que",quePrefix);
				} catch (ConfigurationException e) {
					logger.error("Configuration Error:{}", e);
				}
			}else{
				smsMtFailQueInstance = new IBFlexNIOQue("que/eb_fail_send_smsmt.que");
			}
		}
		return smsMtFailQueInstance;
	}

	/**
	 * content  : URL_MT 전송 실패 Que
	 * Que 파일 : eb_fail_send_urlmt.que
	 */
	public static synchronized IBQue getUrlMtFailQueInstance() throws SysException {
		// URL failure queue. An open cached instance is returned without touching the
		// configuration.
		if (urlMtFailQueInstance == null || urlMtFailQueInstance.isClosed()){
			if (serverQConf != null) {
				try {
					String quePrefix = serverQConf.get("que.prefix","").trim();
					urlMtFailQueInstance = new IBActiveMQue("que/eb_fail_send_urlmt.que",quePrefix);
				} catch (ConfigurationException e) {
					logger.error("Configuration Error:{}", e);
				}
			}else{
				urlMtFailQueInstance = new IBFlexNIOQue("que/eb_fail_send_urlmt.que");
			}
		}
		return urlMtFailQueInstance;
	}

	/**
	 * content  : MMS_MT 전송 실패 Que
	 * Que 파일 : eb_fail_send_mmsmt.que
	 */
	public static synchronized IBQue getMmsMtFailQueInstance() throws SysException {
		// MMS failure queue, built the same way as the SMS and URL failure queues.
		if (mmsMtFailQueInstance == null || mmsMtFailQueInstance.isClosed()){
			
			if (serverQConf != null) {
				try {
					String quePrefix = serverQConf.get("que.prefix","").trim();
					mmsMtFailQueInstance = new IBActiveMQue("que/eb_fail_send_mmsmt.que",quePrefix);
				} catch (ConfigurationException e) {
					logger.error("Configuration Error:{}", e);
				}
			}else{
				mmsMtFailQueInstance = new IBFlexNIOQue("que/eb_fail_send_mmsmt.que");
			}
			
		}
		return mmsMtFailQueInstance;
	}

	/**
	 * content  : 브리지 아이디와 Index 별 SMS_MT DB Que
	 * Que 파일 : eb_send_smsmt_db접속용Que아이디Index.que
	 */
	public static synchronized IBQue getSmsMtDBQueInstance(String bridgeId, int index) throws SysException {
		// The parts are joined with no separator, so bridge id "B1" with index 23 and bridge id
		// "B12" with index 3 both give "eb_send_smsmt_dbB123.que" and share one cached queue. A
		// null bridge id becomes the text "null".
		String queueName = "eb_send_smsmt_db" + bridgeId + index + ".que";
		IBQue smsMtDBQueInstance = null;
		try {
			// Any exception raised by the lookup is wrapped in a SysException with the same
			// message and passed to the caller through the throws clause.
			smsMtDBQueInstance = smsMtDBQueInstanceMap.get(queueName);
		}catch(Exception e){
			throw new SysException(e.getMessage(),e);
		}
		// A missing entry or a closed one leads to a new queue being created. An open cached queue
		// is returned as it is.
		if ( smsMtDBQueInstance == null || smsMtDBQueInstance.isClosed()){
			if(serverQConf != null){
				try {
					String quePrefix = serverQConf.get("que.prefix","").trim();
					smsMtDBQueInstance = new IBActiveMQue("que/"+queueName,quePrefix);
				} catch (ConfigurationException e) {
					logger.error("Configuration Error:{}", e);
				}
			}else{
				smsMtDBQueInstance = new IBFlexNIOQue("que/"+queueName);
			}
			// Putting under the same key replaces a closed entry, so the map holds at most one
			// queue per generated name.
			smsMtDBQueInstanceMap.put(queueName, smsMtDBQueInstance);
		}
		return smsMtDBQueInstance;
	}
	/**
	 * content  : 브리지 아이디와 Index 별 URL_MT DB Que
	 * Que 파일 : eb_send_urlmt_db접속용Que아이디Index.que
	 */
	public static synchronized IBQue getUrlMtDBQueInstance(String bridgeId, int index) throws SysException {
		// For example, bridge id "B2" with index 0 gives "eb_send_urlmt_dbB20.que". This map is
		// separate from the SMS one, so the same bridge id and index map to distinct queues.
		String queueName = "eb_send_urlmt_db" + bridgeId + index + ".que";
		IBQue urlMtDBQueInstance = null;
		try {
			// The lookup runs inside the class lock, so the get, the closed check and the put
			// below happen as one step for the synchronized getters.
			urlMtDBQueInstance = urlMtDBQueInstanceMap.get(queueName);
		}catch(Exception e){
			throw new SysException(e.getMessage(),e);
		}
		if (urlMtDBQueInstance == null || urlMtDBQueInstance.isClosed()){			
			if(serverQConf != null){
				try {
					String quePrefix = serverQConf.get("que.prefix","").trim();
					urlMtDBQueInstance = new IBActiveMQue("que/"+queueName,quePrefix);
				} catch (ConfigurationException e) {
					logger.error("Configuration Error:{}", e);
				}
			}else{
				urlMtDBQueInstance = new IBFlexNIOQue("que/"+queueName);	
			}
			urlMtDBQueInstanceMap.put(queueName, urlMtDBQueInstance);
		}
		return urlMtDBQueInstance;
	}
	/**
	 * content  : 브리지 아이디와 Index 별 MMS_MT DB Que
	 * Que 파일 : eb_send_mmsmt_db접속용Que아이디Index.que
	 */
	public static synchronized IBQue getMmsMtDBQueInstance(String bridgeId, int index) throws SysException {
		// Same scheme for MMS. Bridge "B2" with index 1 gives "eb_send_mmsmt_dbB21.que".
		String queueName = "eb_send_mmsmt_db" + bridgeId + index + ".que";
		IBQue mmsMtDBQueInstance = null;
		try {
			mmsMtDBQueInstance = mmsMtDBQueInstanceMap.get(queueName);
		}catch(Exception e){
			throw new SysException(e.getMessage(),e);
		}
		if ( mmsMtDBQueInstance == null || mmsMtDBQueInstance.isClosed()){
			if(serverQConf != null){
				try {
					String quePrefix = serverQConf.get("que.prefix","").trim();
					mmsMtDBQueInstance = new IBActiveMQue("que/"+queueName,quePrefix);
				} catch (ConfigurationException e) {
					logger.error("Configuration Error:{}", e);
				}
			}else{
				mmsMtDBQueInstance = new IBFlexNIOQue("que/"+queueName);
			}
			// The freshly created queue becomes the cached entry that later calls with the same
			// bridge id and index return.
			mmsMtDBQueInstanceMap.put(queueName, mmsMtDBQueInstance);
		}
		return mmsMtDBQueInstance;
	}

	/**
	 * content  : 하나의 client에 대해 1개의 result 수신하는 Que
	 * Que 파일 : eb_recv_rslt_브리지접속용Que아이디클라이언트발송ID.que
	 */
	public static synchronized IBQue getClientReportQueInstance(String bridgeId, String clientCode) throws SysException {
		// Bridge id and client code are concatenated directly. Bridge "B1" with client "C9" gives
		// "eb_recv_rslt_B1C9.que", one queue per client of a bridge.
		String queueName = "eb_recv_rslt_" + bridgeId + clientCode + ".que";
		IBQue clientReportQueInstance = null;
		try {
			clientReportQueInstance = clientReportQueInstanceMap.get(queueName);
		}catch(Exception e){
			throw new SysException(e.getMessage(),e);
		}
		// A closed report queue for one client is rebuilt without affecting the report queues of
		// other clients.
		if (clientReportQueInstance == null || clientReportQueInstance.isClosed()){
			if(serverQConf != null){
				try {
					String quePrefix = serverQConf.get("que.prefix","").trim();
					clientReportQueInstance = new IBActiveMQue("que/"+queueName,quePrefix);
				} catch (ConfigurationException e) {
					logger.error("Configuration Error:{}", e);
				}
			}else{
				clientReportQueInstance = new IBFlexNIOQue("que/"+queueName);
			}
			clientReportQueInstanceMap.put(queueName, clientReportQueInstance);
		}
		return clientReportQueInstance;
	}

	/**
	 * content  : 하나의 Bridge에 대해 1개의 result 수신하는 Que
	 * Que 파일 : eb_recv_rslt_브리지접속용Que아이디.que
	 */
	public static synchronized IBQue getBridgeReportQueInstance(String bridgeId) throws SysException {
		// The key uses the bridge id alone, so bridge "B1" gives "eb_recv_rslt_B1.que". This queue
		// is cached in its own map, apart from the per-client report queues.
		String queueName = "eb_recv_rslt_" + bridgeId + ".que";
		IBQue bridgeReportQueInstance = null;
		try {
			bridgeReportQueInstance = bridgeReportQueInstanceMap.get(queueName);
		}catch(Exception e){
			throw new SysException(e.getMessage(),e);
		}
		// Rebuilt when missing or closed, like every cached queue in this class.
		if (bridgeReportQueInstance == null || bridgeReportQueInstance.isClosed()){
			if(serverQConf != null){
				try {
					String quePrefix = serverQConf.get("que.prefix","").trim();
					bridgeReportQueInstance = new IBActiveMQue("que/"+queueName,quePrefix);
				} catch (ConfigurationException e) {
					logger.error("Configuration Error:{}", e);
				}
			}else{
				bridgeReportQueInstance = new IBFlexNIOQue("que/"+queueName);
			}
			bridgeReportQueInstanceMap.put(queueName, bridgeReportQueInstance);
		}
		return bridgeReportQueInstance;
	}

	/**
	 * content  : MO SMS를 수신하는 Que
	 * Que 파일 : eb_recv_smsmo.que
	 */
	public static synchronized IBQue getSmsMoQueInstance() throws SysException {
		// One fixed queue for all received SMS, created lazily like the send-side singletons.
		if (smsMoQueInstance == null || smsMoQueInstance.isClosed()){
			if(serverQConf != null){
				try {
					String quePrefix = serverQConf.get("que.prefix","").trim();
					smsMoQueInstance = new IBActiveMQue("que/eb_recv_smsmo.que",quePrefix);
				} catch (ConfigurationException e) {
					logger.error("Configuration Error:{}", e);
				}
			}else{
				smsMoQueInstance = new IBFlexNIOQue("que/eb_recv_smsmo.que");
			}
			
		}
		return smsMoQueInstance;
	}

	/**
	 * content  : MO MMS를 수신하는 Que
	 * Que 파일 : eb_recv_mmsmo.que
	 */
	public static synchronized IBQue getMmsMoQueInstance() throws SysException {
		// Fixed queue for received MMS, independent of the SMS one.
		if (mmsMoQueInstance == null || mmsMoQueInstance.isClosed()){
			if(serverQConf != null){
				try {
					String quePrefix = serverQConf.get("que.prefix","").trim();
					mmsMoQueInstance = new IBActiveMQue("que/eb_recv_mmsmo.que",quePrefix);
				} catch (ConfigurationException e) {
					logger.error("Configuration Error:{}", e);
				}
			}else{
				mmsMoQueInstance = new IBFlexNIOQue("que/eb_recv_mmsmo.que");
			}
		}
		return mmsMoQueInstance;
	}

	/**
	 * content  : SMS_MO 수신 실패 Que
	 * Que 파일 : eb_fail_recv_smsmo.que
	 */
	public static synchronized IBQue getSmsMoFailQueInstance() throws SysException {
		// Receive-failure queue for SMS. It keeps its previous value if the prefix cannot be read.
		if (smsMoFailQueInstance == null || smsMoFailQueInstance.isClosed()){
			if(serverQConf != null){
				try {
					String quePrefix = serverQConf.get("que.prefix","").trim();
					smsMoFailQueInstance = new IBActiveMQue("que/eb_fail_recv_smsmo.que",quePrefix);
				} catch (ConfigurationException e) {
					logger.error("Configuration Error:{}", e);
				}
			}else{
				smsMoFailQueInstance = new IBFlexNIOQue("que/eb_fail_recv_smsmo.que");
			}
			
		}
		return smsMoFailQueInstance;
	}

	/**
	 * content  : MMS_MO 수신 실패 Que
	 * Que 파일 : eb_fail_recv_mmsmo.que
	 */
	public static synchronized IBQue getMmsMoFailQueInstance() throws SysException {
		// Receive-failure queue for MMS, built the same way as the SMS one.
		if (mmsMoFailQueInstance == null || mmsMoFailQueInstance.isClosed()){
			if(serverQConf != null){
				try {
					String quePrefix = serverQConf.get("que.prefix","").trim();
					mmsMoFailQueInstance = new IBActiveMQue("que/eb_fail_recv_mmsmo.que",quePrefix);
				} catch (ConfigurationException e) {
					logger.error("Configuration Error:{}", e);
				}
			}else{
				mmsMoFailQueInstance = new IBFlexNIOQue("que/eb_fail_recv_mmsmo.que");
			}
			
		}
		return mmsMoFailQueInstance;
	}

	/**
	 * content  : Index 별 SMS_MO DB Que
	 * Que 파일 : eb_recv_smsmo_db접속Index.que
	 */
	public static synchronized IBQue getSmsMoDBQueInstance(int index) throws SysException {
		// Only the index forms the name, so 0 gives "eb_recv_smsmo_db0.que". An int concatenation
		// keeps the sign, so -1 gives "eb_recv_smsmo_db-1.que".
		String queueName = "eb_recv_smsmo_db" + index + ".que";
		IBQue smsMoDBQueInstance = null;
		try {
			smsMoDBQueInstance = smsMoDBQueInstanceMap.get(queueName);
		}catch(Exception e){
			throw new SysException(e.getMessage(),e);
		}
		if (smsMoDBQueInstance == null || smsMoDBQueInstance.isClosed()){
			if(serverQConf != null){
				try {
					String quePrefix = serverQConf.get("que.prefix","").trim();
					smsMoDBQueInstance = new IBActiveMQue("que/"+queueName,quePrefix);
				} catch (ConfigurationException e) {
					logger.error("Configuration Error:{}", e);
				}
			}else{
				smsMoDBQueInstance = new IBFlexNIOQue("que/"+queueName);
			}
			// Caches the queue under its name so later calls with the same index reuse it until it
			// closes.
			smsMoDBQueInstanceMap.put(queueName, smsMoDBQueInstance);
		}
		return smsMoDBQueInstance;
	}

	/**
	 * content  : Index 별 MMS_MO DB Que
	 * Que 파일 : eb_recv_mmsmo_db접속Index.que
	 */
	public static synchronized IBQue getMmsMoDBQueInstance(int index) throws SysException {
		// MMS counterpart. Index 2 gives "eb_recv_mmsmo_db2.que", cached in its own map.
		String queueName = "eb_recv_mmsmo_db" + index + ".que";
		IBQue mmsMoDBQueInstance = null;
		try {
			mmsMoDBQueInstance = mmsMoDBQueInstanceMap.get(queueName);
		}catch(Exception e){
			throw new SysException(e.getMessage(),e);
		}
		if (mmsMoDBQueInstance == null || mmsMoDBQueInstance.isClosed() ){
			if(serverQConf != null){
				try {
					String quePrefix = serverQConf.get("que.prefix","").trim();
					mmsMoDBQueInstance = new IBActiveMQue("que/"+queueName,quePrefix);
				} catch (ConfigurationException e) {
					logger.error("Configuration Error:{}", e);
				}
			}else{
				mmsMoDBQueInstance = new IBFlexNIOQue("que/"+queueName);
			}
			mmsMoDBQueInstanceMap.put(queueName, mmsMoDBQueInstance);
		}
		return mmsMoDBQueInstance;
	}

	/**
	 * content  : Index 별 SMS_MO DB 실패 Que
	 * Que 파일 : eb_fail_recv_smsmo_db접속Index.que
	 */
	public static synchronized IBQue getSmsMoDBFailQueInstance(int index) throws SysException {
		// Failure queue per index. Index 2 gives "eb_fail_recv_smsmo_db2.que", kept apart from the
		// non-failure DB queue of the same index.
		String queueName = "eb_fail_recv_smsmo_db" + index + ".que";
		IBQue smsMoDBFailQueInstance = null;
		try {
			smsMoDBFailQueInstance = smsMoDBFailQueInstanceMap.get(queueName);
		}catch(Exception e){
			throw new SysException(e.getMessage(),e);
		}
		if (smsMoDBFailQueInstance == null || smsMoDBFailQueInstance.isClosed() ){
			if(serverQConf != null){
				try {
					String quePrefix = serverQConf.get("que.prefix","").trim();
					smsMoDBFailQueInstance = new IBActiveMQue("que/"+queueName,quePrefix);
				} catch (ConfigurationException e) {
					logger.error("Configuration Error:{}", e);
				}
			}else{
				smsMoDBFailQueInstance = new IBFlexNIOQue("que/"+queueName);
			}
			// Replacing the entry here is what lets a closed failure queue be reopened on the next
			// call.
			smsMoDBFailQueInstanceMap.put(queueName, smsMoDBFailQueInstance);
			
		}
		return smsMoDBFailQueInstance;
	}

	/**
	 * content  : Index 별 MMS_MO DB 실패 Que
	 * Que 파일 : eb_fail_recv_mmsmo_db접속Index.que
	 */
	public static synchronized IBQue getMmsMoDBFailQueInstance(int index) throws SysException {
		// MMS failure counterpart. Index 2 gives "eb_fail_recv_mmsmo_db2.que".
		String queueName = "eb_fail_recv_mmsmo_db" + index + ".que";
		IBQue mmsMoDBFailQueInstance = null;
		try {
			mmsMoDBFailQueInstance = mmsMoDBFailQueInstanceMap.get(queueName);
		}catch(Exception e){
			throw new SysException(e.getMessage(),e);
		}
		if (mmsMoDBFailQueInstance == null || mmsMoDBFailQueInstance.isClosed() ){			
			if(serverQConf != null){
				try {
					String quePrefix = serverQConf.get("que.prefix","").trim();
					mmsMoDBFailQueInstance = new IBActiveMQue("que/"+queueName,quePrefix);
				} catch (ConfigurationException e) {
					logger.error("Configuration Error:{}", e);
				}
			}else{
				mmsMoDBFailQueInstance = new IBFlexNIOQue("que/"+queueName);
			}
			mmsMoDBFailQueInstanceMap.put(queueName, mmsMoDBFailQueInstance);
			
		}
		return mmsMoDBFailQueInstance;
	}

	/**
	 * content  : MO SMS를 client 별로 전달하는 Que
	 * Que 파일 : eb_recv_smsmo_클라이언트시스템ID.que
	 */
	public static synchronized IBQue getSmsMoClientQueInstance(String clientCode) throws SysException {
		// Client code "C9" gives "eb_recv_smsmo_C9.que", one receive queue per client code.
		String queueName = "eb_recv_smsmo_" + clientCode + ".que";
		IBQue smsMoClientQueInstance = null;
		try {
			smsMoClientQueInstance = smsMoClientQueInstanceMap.get(queueName);
		}catch(Exception e){
			throw new SysException(e.getMessage(),e);
		}
		if (smsMoClientQueInstance == null || smsMoClientQueInstance.isClosed() ){			
			if(serverQConf != null){
				try {
					String quePrefix = serverQConf.get("que.prefix","").trim();
					smsMoClientQueInstance = new IBActiveMQue("que/"+queueName,quePrefix);
				} catch (ConfigurationException e) {
					logger.error("Configuration Error:{}", e);
				}
			}else{
				smsMoClientQueInstance = new IBFlexNIOQue("que/"+queueName);
			}
			smsMoClientQueInstanceMap.put(queueName, smsMoClientQueInstance);
		}
		return smsMoClientQueInstance;
	}

	/**
	 * content  : MO MMS를 client 별로 전달하는 Que
	 * Que 파일 : eb_recv_mmsmo_클라이언트시스템ID.que
	 */
	public static IBQue getMmsMoClientQueInstance(String clientCode) throws SysException {
		// Same lookup-then-create steps as the SMS client getter, over its own map, so SMS and MMS
		// client queues for one code are separate objects.
		String queueName = "eb_recv_mmsmo_" + clientCode + ".que";
		IBQue mmsMoClientInstance = null;
		try {
			mmsMoClientInstance = mmsMoClientQueInstanceMap.get(queueName);
		}catch(Exception e){
			throw new SysException(e.getMessage(),e);
		}
		if (mmsMoClientInstance == null || mmsMoClientInstance.isClosed() ) {
			if(serverQConf != null){
				try {
					String quePrefix = serverQConf.get("que.prefix","").trim();
					mmsMoClientInstance = new IBActiveMQue("que/"+queueName,quePrefix);
				} catch (ConfigurationException e) {
					logger.error("Configuration Error:{}", e);
				}
			}else{
				mmsMoClientInstance = new IBFlexNIOQue("que/"+queueName);
			}
			// Stores or replaces the cached entry for this client code.
			mmsMoClientQueInstanceMap.put(queueName, mmsMoClientInstance);
		}
		return mmsMoClientInstance;
	}

	/**
	 * Monitoring queue for sessions, using the fixed file "eb_mon_sess.que".
	 */
	public static synchronized IBQue getMonSessQueInstance() throws SysException {
		if ( monSessQueInstance == null || monSessQueInstance.isClosed() ){
			if(serverQConf != null){
				try {
					String quePrefix = serverQConf.get("que.prefix","").trim();
					monSessQueInstance = new IBActiveMQue("que/eb_mon_sess.que",quePrefix);
				} catch (ConfigurationException e) {
					logger.error("Configuration Error:{}", e);
				}
			}else{
				monSessQueInstance = new IBFlexNIOQue("que/eb_mon_sess.que");
			}
		}
		return monSessQueInstance;
	}

	/**
	 * Monitoring queue for send activity. It is rebuilt only when the cached one is missing or
	 * closed.
	 */
	public static synchronized IBQue getMonSendQueInstance() throws SysException {
		if ( monSendQueInstance == null || monSendQueInstance.isClosed() ){
			if(serverQConf != null){
				try {
					String quePrefix = serverQConf.get("que.prefix","").trim();
					monSendQueInstance = new IBActiveMQue("que/eb_mon_send.que",quePrefix);
				} catch (ConfigurationException e) {
					logger.error("Configuration Error:{}", e);
				}
			}else{
				monSendQueInstance = new IBFlexNIOQue("que/eb_mon_send.que");
			}
		}
		return monSendQueInstance;
	}

	/**
	 * Alert queue, created lazily and shared by every caller in the JVM.
	 */
	public static synchronized IBQue getBridgeAlertQueInstance() throws SysException {
		if ( alertQueInstance == null || alertQueInstance.isClosed() ){
			if(serverQConf != null){
				try {
					String quePrefix = serverQConf.get("que.prefix","").trim();
					alertQueInstance = new IBActiveMQue("que/eb_alert.que",quePrefix);
				} catch (ConfigurationException e) {
					logger.error("Configuration Error:{}", e);
				}
			}else{
				alertQueInstance = new IBFlexNIOQue("que/eb_alert.que");
			}
		}
		return alertQueInstance;
	}

	/**
	 * System alert queue. It keeps the same null-or-closed rebuild rule as the other alert queue.
	 */
	public static synchronized IBQue getBridgeAlertSystemQueInstance() throws SysException {
		if ( alertSystemQueInstance == null || alertSystemQueInstance.isClosed() ){
			if(serverQConf != null){
				try {
					String quePrefix = serverQConf.get("que.prefix","").trim();
					// The name is joined when the method runs, but it yields the same
					// "que/eb_alert_system.que" path as the fallback branch.
					alertSystemQueInstance = new IBActiveMQue("que/"+"eb_alert_system.que",quePrefix);
				} catch (ConfigurationException e) {
					logger.error("Configuration Error:{}", e);
				}
			}else{
				alertSystemQueInstance = new IBFlexNIOQue("que/eb_alert_system.que");
			}
		}
		return alertSystemQueInstance;
	}

	/**
	 * The caller supplies the whole path, with no "que/" added. Every call constructs a new queue
	 * that this class keeps no reference to, so this class never reuses or closes it.
	 */
	public static synchronized IBQue getTargetQueue(String queueName) throws SysException {
		IBQue queueInstance = null;
		if(serverQConf != null){
			try {
				String quePrefix = serverQConf.get("que.prefix","").trim();
				queueInstance = new IBActiveMQue(queueName,quePrefix);
			} catch (ConfigurationException e) {
				// On a configuration read failure the error is logged and null is returned,
				// because queueInstance was never assigned.
				logger.error("Configuration Error:{}", e);
			}
		}else{
			queueInstance = new IBFlexNIOQue(queueName);
		}
		return queueInstance;
	}
}
