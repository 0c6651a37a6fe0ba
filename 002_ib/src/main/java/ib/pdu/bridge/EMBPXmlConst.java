/*
 * Root element names for XML messages: auth and userInfo request/response pairs, plus a
 * parse-error root.
 */
package ib.pdu.bridge;

public class EMBPXmlConst {

	private EMBPXmlConst(){}
	
	public static final String ROOT_TAG_AUTH_REQ = "authReq";
	
	public static final String ROOT_TAG_AUTH_RES = "authRes";
	
	public static final String ROOT_TAG_CREDIT_REQ = "userInfoReq";
	
	public static final String ROOT_TAG_CREDIT_RES = "userInfoRes";
	
	public static final String ROOT_TAG_PARSE_ERROR = "parseError";
	
}
