package ib.emma.block;

import ib.frame.exception.SysException;

/**
 * TpsController를 위한 Factory Class
 * smsmt, mmsmt에 해당하는 하나씩만 존재해야 하기 때문에 Singleton 구조로 만들김
 *
 */
public class TpsControllerFactory {

	/**
	 * Each service type has one controller, created on first request. Both getters lock on
	 * TpsController.class.
	 */
	private static TpsController smsTpsController = null;
	private static TpsController mmsTpsController = null;
	
	/**
	 * SMT를 위한 Factory 메서드
	 * @return SMSController
	 * @throws SysException
	 */
	public static TpsController getSmsInstance() throws SysException {
		
		if(smsTpsController==null) {
			synchronized(TpsController.class) {
				// The configuration is read only here, so later changes to emma.cf are not picked
				// up by this instance.
				smsTpsController = new TpsController("SMT");
			}
		}
		
		return smsTpsController;
	}
	
	/**
	 * MMT를 위한 Factory 메서드
	 * @return MMSController
	 * @throws SysException
	 */
	public static TpsController getMmsInstance() throws SysException {
		
		if(mmsTpsController==null) {
			synchronized(TpsController.class) {
				mmsTpsController = new TpsController("MMT");
			}
		}
		
		return mmsTpsController;
	}
}
