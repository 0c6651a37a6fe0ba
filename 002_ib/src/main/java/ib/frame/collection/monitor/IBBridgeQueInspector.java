package ib.frame.collection.monitor;

import ib.frame.exception.IBException;
import ib.frame.exception.SysException;

import java.util.HashMap;

/**
 * Bridge큐의 모니터링을 위한 메시지 핸들러 클래스
 */
public class IBBridgeQueInspector {
	public static final String DEFAULT_BRIDGE_PATH = "./";

	/**
	 * Holds one inspector per key. The key is the path given to getInstance, which can differ from
	 * the path handed to the helper.
	 */
	private static HashMap<String, IBBridgeQueInspector> handlerInstanceMap = new HashMap<String, IBBridgeQueInspector>();

	private String bridgePath = null;

	private IBBridgeQueInspectorHelper handlerHelper = null;

	/**
	 * 기본 브릿지 메시지 핸들러 설정을 사용해서 메시지 핸들러 인스턴스를 생성하여 반환한다.
	 * 
	 * @return 메시지 핸들러 인스턴스
	 */
	public static IBBridgeQueInspector getInstance() throws IBException {
		IBBridgeQueInspector instance = null;
		try {
			instance = handlerInstanceMap.get(DEFAULT_BRIDGE_PATH);
		} catch (Exception ex) {
			throw new SysException(ex.getMessage(), ex);
		}
		// The map is checked again under the class lock so that two callers who both missed do not
		// each build an inspector for the same key.
		if (instance == null) {
			synchronized (IBBridgeQueInspector.class) {
				if (handlerInstanceMap.get(DEFAULT_BRIDGE_PATH) == null) {
					instance = new IBBridgeQueInspector(DEFAULT_BRIDGE_PATH);
					handlerInstanceMap.put(DEFAULT_BRIDGE_PATH, instance);
				} else {
					instance = handlerInstanceMap.get(DEFAULT_BRIDGE_PATH);
				}
			}
		}
		return instance;
	}

	/**
	 * 지정된 브릿지 메시지 핸들러 설정을 사용해서 메시지 핸들러 인스턴스를 생성하여 반환한다.
	 * 
	 * @param bridgePath - 브릿지 메시지 핸들러 설정 경로
	 * @return 메시지 핸들러 인스턴스
	 */
	public static IBBridgeQueInspector getInstance(String bridgePath) throws IBException {
		IBBridgeQueInspector instance = null;
		try {
			instance = handlerInstanceMap.get(bridgePath);
		} catch (Exception ex) {
			throw new SysException(ex.getMessage(), ex);
		}
		if (instance == null) {
			synchronized (IBBridgeQueInspector.class) {
				if (handlerInstanceMap.get(bridgePath) == null) {
					// "./" is appended to the helper path but not to the cache key. For example,
					// getInstance("conf/") caches under "conf/" with helper path "conf/./". A null
					// argument gives the path "null./". getInstance("./") shares its key with
					// getInstance(), so whichever runs first fixes the helper path for both.
					instance = new IBBridgeQueInspector(bridgePath + DEFAULT_BRIDGE_PATH);
					handlerInstanceMap.put(bridgePath, instance);
				} else {
					instance = handlerInstanceMap.get(bridgePath);
				}
			}
		}
		return instance;
	}

	/**
	 * If the helper constructor throws, nothing is cached and the next getInstance call tries
	 * again.
	 */
	private IBBridgeQueInspector(String path) throws IBException {
		bridgePath = path;
		handlerHelper = new IBBridgeQueInspectorHelper(bridgePath);
	}

	/**
	 * SMS MT Slow 큐의 사이즈를 반환한다.
	 * 
	 * @return SMS MT Slow 큐의 사이즈
	 */
	public int getSmsMtSlowQueSize() {
		// The size getters below only delegate to the helper and return whatever it reports.
		return handlerHelper.getSmsMtSlowQueSize();
	}

	/**
	 * SMS MT Fast 큐의 사이즈를 반환한다.
	 * 
	 * @return SMS MT Fast 큐의 사이즈
	 */
	public int getSmsMtFastQueSize() {
		return handlerHelper.getSmsMtFastQueSize();
	}

	/**
	 * SMS MT Real 큐의 사이즈를 반환한다.
	 * 
	 * @return SMS MT Real 큐의 사이즈
	 */
	public int getSmsMtRealQueSize() {
		return handlerHelper.getSmsMtRealQueSize();
	}

	/**
	 * URL MT Slow 큐의 사이즈를 반환한다.
	 * 
	 * @return URL MT Slow 큐의 사이즈
	 */
	public int getUrlMtSlowQueSize() {
		return handlerHelper.getUrlMtSlowQueSize();
	}

	/**
	 * URL MT Fast 큐의 사이즈를 반환한다.
	 * 
	 * @return URL MT Fast 큐의 사이즈
	 */
	public int getUrlMtFastQueSize() {
		return handlerHelper.getUrlMtFastQueSize();
	}

	/**
	 * URL MT Real 큐의 사이즈를 반환한다.
	 * 
	 * @return URL MT Real 큐의 사이즈
	 */
	public int getUrlMtRealQueSize() {
		return handlerHelper.getUrlMtRealQueSize();
	}

	/**
	 * MMS MT Slow 큐의 사이즈를 반환한다.
	 * 
	 * @return MMS MT Slow 큐의 사이즈
	 */
	public int getMmsMtSlowQueSize() {
		return handlerHelper.getMmsMtSlowQueSize();
	}

	/**
	 * MMS MT Fast 큐의 사이즈를 반환한다.
	 * 
	 * @return MMS MT Fast 큐의 사이즈
	 */
	public int getMmsMtFastQueSize() {
		return handlerHelper.getMmsMtFastQueSize();
	}

	/**
	 * MMS MT Real 큐의 사이즈를 반환한다.
	 * 
	 * @return MMS MT Real 큐의 사이즈
	 */
	public int getMmsMtRealQueSize() {
		return handlerHelper.getMmsMtRealQueSize();
	}

	/**
	 * 브릿지 결과 리포트 큐의 사이즈를 반환한다.
	 * 
	 * @return 브릿지 결과 리포트 큐의 사이즈
	 */
	public int getMtReportQueSize() {
		// Reads the helper's bridge report queue, although the method name says MT.
		return handlerHelper.getBridgeReportQueSize();
	}

	/**
	 * SMS MO 수신 큐의 사이즈를 반환한다.
	 * 
	 * @return SMS MO 수신 큐의 사이즈
	 */
	public int getSmsMoRecvQueSize() {
		return handlerHelper.getSmsMoRecvQueSize();
	}

	public int getMmsMoRecvQueSize() {
		return handlerHelper.getMmsMoRecvQueSize();
	}

	/**
	 * 각 SMS MT DB 큐의 사이즈를 배열로 반환한다.
	 * 
	 * @return all Sms Db Que Size
	 */
	public Integer[] getSmsMtDBQueSize() {
		return handlerHelper.getSmsMtDBQueSize();
	}

	/**
	 * 각 URL MT DB 큐의 사이즈를 반환한다.
	 * 
	 * @return all URL Db Que Size
	 */
	public Integer[] getUrlMtDBQueSize() {
		return handlerHelper.getUrlMtDBQueSize();
	}

	/**
	 * 각 MMS MT DB 큐의 사이즈를 배열로 반환한다.
	 * 
	 * @return all Mms Mt Db Que Size
	 */
	public Integer[] getMmsMtDBQueSize() {
		return handlerHelper.getMmsMtDBQueSize();
	}

	/**
	 * 각 SMS MO DB 큐의 사이즈를 반환한다.
	 * 
	 * @return all Sms Mo Db Que Size
	 */
	public Integer[] getSmsMoDBQueSize() {
		return handlerHelper.getSmsMoDBQueSize();
	}

	/**
	 * MMS MO DB 큐의 사이즈를 반환한다. (현재 MMS MT DB 큐의 사이즈를 반환)
	 * 
	 * @return all Mms Mt Db Que Size
	 */
	public Integer[] getMmsMoDBQueSize() {
		return handlerHelper.getMmsMtDBQueSize();
	}

	/**
	 * SMS DB 전송 큐의 갯수를 반환한다.
	 * 
	 * @return SMS DB 전송 큐 갯수
	 */
	public int getSmsMtDBQueCount() {
		return handlerHelper.getSmsMtDBQueCount();
	}

	/**
	 * URL DB 전송 큐의 갯수를 반환한다.
	 * 
	 * @return URL DB 전송 큐 갯수
	 */
	public int getUrlMtDBQueCount() {
		return handlerHelper.getUrlMtDBQueCount();
	}

	/**
	 * MMS DB 전송 큐의 갯수를 반환한다.
	 * 
	 * @return MMS DB 전송 큐 갯수
	 */
	public int getMmsMtDBQueCount() {
		return handlerHelper.getMmsMtDBQueCount();
	}

	/**
	 * SMS DB MO 큐의 갯수를 반환한다.
	 * 
	 * @return SMS DB MO 큐 갯수
	 */
	public int getSmsMoDBQueCount() {
		return handlerHelper.getSmsMoDBQueCount();
	}

	/**
	 * MMS DB MO 큐의 갯수를 반환한다.
	 * 
	 * @return MMS DB MO 큐 갯수
	 */
	public int getMmsMoDBQueCount() {
		return handlerHelper.getMmsMoDBQueCount();
	}
}
