/*
 * Static membership checks for header and message codes, where each method returns true only when
 * its argument falls in a fixed set or range.
 */
package ib.pdu.bridge.socket;

public class EMBPCodeValidator {
	
	/**
	 * The private constructor means the class is used only through its static methods.
	 */
	private EMBPCodeValidator(){}
	
	public static boolean isValidPduTypeCode(int code){
		
		// There are six closed ranges; for example 1005 and 9013 pass, while 1012 and 1093 fail.
		if( (1000 <= code  && code <= 1011) ||
			(1094 <= code  && code <= 1099) ||
			(2000 <= code  && code <= 2013) ||
			(3001 <= code  && code <= 3004) ||
		    (4000 <= code  && code <= 4001) ||
			(9000 <= code  && code <= 9013)
		)
			return true;
		else
			return false;
	}
	
	
	public static boolean isValidCharSetCode(String code){
		
		// The string checks call equals on the argument, so a null code throws
		// NullPointerException instead of returning false.
		if(	code.equals("KSC-5601") ||
			code.equals("UTF-8") ||
			code.equals("UTF-16") 
		)
			return true;
		else
			return false;
	}
	public static boolean isValidContentType(int code){
		
		if( code==0 ||
			code==1
		)
			return true;
		else
			return false;		
	}
	
	
	public static boolean isValidSessionTypeCode(int code){
		
		if( code != 1004	&&
			code != 1002	&&
			code != 1001	&&
			code != 1003
		)
			return false;
		else
			return true;
	}
	
	
	public static boolean isValidMsgTypeCode(String code){
		
		if( code.equals("1001")  ||
			code.equals("1004")  ||
			code.equals("1003")  ||
			code.equals("1002")
		  )
			return true;
		
		return false;
	}
	
	
	public static boolean isValidCarrierCode(String code){
		
		if(
			code.equals("10001") ||
			code.equals("10002") ||
			code.equals("10003") ||
			code.equals("10000")
		)
			return true;
		
		else
			return false;
	}
	
	
	public static boolean isValidCrytoMethod(int cryptoMethod){
		
		if( cryptoMethod != 1000	&&
			cryptoMethod != 1001	&&
			cryptoMethod != 1002
		)
			return false;
		else
			return true;
	}
}
