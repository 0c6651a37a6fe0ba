/*
 * Throttles calls to execute so that at most N pass per window of M seconds, with N/M read from
 * emma.cf. "SMT" reads the tpsc.smsmt keys and any other type reads the tpsc.mmsmt keys.
 * checkRuntime must run first, since execute does nothing while isWorkingTime is false.
 */
package ib.emma.block;

import ib.frame.conf.IBConfiguration;
import ib.frame.exception.SysException;
import ib.frame.util.DateUtil;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;

/**
 * TPS Controller
 *
 */
public class TpsController {

	private IBConfiguration emmaConf = null;
	private String serviceType = null;
	
	private boolean cfUseTpsControl = false;
	/**
	 * N from the "N/M" setting: calls allowed per window.
	 */
	private int cfTpsValue = 1;
	/**
	 * M, the window length in seconds.
	 */
	private int cfTpsUnit = 1;
	private String cfRuntimeStart = null;
	private String cfRuntimeEnd = null;
	
	private long lastUpdate = 0;
	private long current = 0;
	/**
	 * Calls counted since lastUpdate, the start of the current window.
	 */
	private int currentCnt = 0;
	
	private boolean isWorkingTime = false;
	
	/**
	 * TPS Control 설정유무
	 * @return
	 */
	public boolean useTps() {
		return cfUseTpsControl;
	}
	
	/**
	 * ServiceType은 SMT, MMT를 따른다.
	 * @param serviceType
	 * @throws SysException
	 */
	public TpsController(String serviceType) throws SysException {
		this.serviceType = serviceType;
		
		readEMMACF();
		
		long currTime = System.currentTimeMillis();
		lastUpdate = currTime;
		current = currTime;
	}
	
	/**
	 *
	 * @throws SysException
	 */
	private void readEMMACF() throws SysException {
		String temp = null;
		try {
			emmaConf = IBConfiguration.getInstance("emma.cf");
			
			if(serviceType.equals("SMT")) {
				cfUseTpsControl = emmaConf.get("tpsc.smsmt.use","0").equals("1");
				temp = emmaConf.get("tpsc.smsmt.unitpersec","1/1");
				
				// A value without exactly one "/" gives a SysException; non-numeric parts throw
				// NumberFormatException, which the catch below also wraps.
				String[] divInput = StringUtil.split(temp, "/", true);
				if(divInput == null || divInput.length != 2) {
					throw new SysException("tpsc.smsmt.unitpersec value is invalid..");
				}
				
				cfTpsValue = Integer.parseInt(divInput[0]);
				cfTpsUnit = Integer.parseInt(divInput[1]);
				
				cfRuntimeStart = emmaConf.get("tpsc.smsmt.starttime","00:00").trim();
				cfRuntimeEnd = emmaConf.get("tpsc.smsmt.endime","24:00").trim();
			} else {
				cfUseTpsControl = emmaConf.get("tpsc.mmsmt.use","0").equals("1");
				temp = emmaConf.get("tpsc.mmsmt.unitpersec","1/1");
				
				String[] divInput = StringUtil.split(temp, "/", true);
				if(divInput == null || divInput.length != 2) {
					throw new SysException("tpsc.mmsmt.unitpersec value is invalid..");
				}
				
				cfTpsValue = Integer.parseInt(divInput[0]);
				cfTpsUnit = Integer.parseInt(divInput[1]);
				
				cfRuntimeStart = emmaConf.get("tpsc.mmsmt.starttime","00:00").trim();
				cfRuntimeEnd = emmaConf.get("tpsc.mmsmt.endime","24:00").trim();
			}
		} catch(Exception e) {
			throw new SysException(e.getMessage(),e);
		}
	}
	
	/**
	 * runtime을 초기화 시킴. 설정 시간에 따라 동작시기가 달라지기 때문에 서비스를 계속 유지하고
	 * Controller가 동작되는 상태인지 Check하고자 하는 경우 Thread로 동작시키면서 시간마다 Check
	 */
	public void checkRuntime() {
		if(cfUseTpsControl) {
			// Both times must be five characters, such as "09:00", to be checked by DateUtil. Both
			// empty means always on, and any other mix turns throttling off. When control is
			// disabled the flag stays false.
			if(cfRuntimeStart.length() == 5 && cfRuntimeEnd.length() == 5) {
				isWorkingTime = DateUtil.isWorkingTime(cfRuntimeStart, cfRuntimeEnd);
			} else if(cfRuntimeStart.equals("") && cfRuntimeEnd.equals("")) {
				isWorkingTime = true;
			} else {
				isWorkingTime = false;
			}
		}
	}
	
	/**
	 * TPS Controller가 설정되었으면, 내부 값 갱신. 
	 * 리턴값 없음
	 */
	public void execute() {
		if(!isWorkingTime) return;
		currentCnt++;
		
		current = System.currentTimeMillis();
		long interval = current-lastUpdate;
		// With "5/2", a fifth call 1200 ms into the window sleeps 2000 - 1200 + 10 = 810 ms.
		if(currentCnt >= cfTpsValue && interval <= cfTpsUnit*1000) {
			ThreadUtil.sleep((cfTpsUnit*1000 - interval)+10);
		}
		current = System.currentTimeMillis();
		interval = current-lastUpdate;
		
		// After that sleep the interval exceeds 1990 ms, so a new window starts with the count
		// reset; the 10 ms margins make the reset follow the sleep.
		if(interval>(cfTpsUnit*1000-10)) {
			lastUpdate = current;
			currentCnt = 0;
		}

	}
}
