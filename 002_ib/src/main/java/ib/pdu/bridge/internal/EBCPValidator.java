package ib.pdu.bridge.internal;

public class EBCPValidator {

	private EBCPValidator() {
		
	}
	
	public static boolean isValdateSessionType(int sessionType) {
		
		boolean isValidate = false;
		
		switch (sessionType) {
		case 1001:
		case 1002:
			isValidate = true;
			break;

		default:
			isValidate = false;
			break;
		}
		
		return isValidate;
		
		

	}	   
}
