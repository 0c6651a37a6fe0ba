/*
 * Checks whether a session type code is one of the two accepted values, the MT send or MT report
 * constant; every other value returns false.
 */
package ib.pdu.bridge.internal;

import ib.pdu.bridge.EBCPConst;

public class EBCPValidator {

	private EBCPValidator() {
		
	}
	
	public static boolean isValdateSessionType(int sessionType) {
		
		boolean isValidate = false;
		
		switch (sessionType) {
		case EBCPConst.CODE_SESSION_TYPE_MT_SEND:
		case EBCPConst.CODE_SESSION_TYPE_MT_REPORT:
			isValidate = true;
			break;

		default:
			isValidate = false;
			break;
		}
		
		return isValidate;
		
		

	}	   
}
