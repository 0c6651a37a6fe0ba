/*
 * Turns a numeric error code plus extra text into a message line, looking the text up in a
 * resource bundle that the first constructed instance loads and every instance then shares.
 */
package ib.frame.net;

import ib.frame.util.StringUtil;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Message { 

	private static ResourceBundle bundle = null;
	private static final String msgFile = "ib.emma.net.errorMsg";

	public Message() {
		if (bundle == null)
			bundle = ResourceBundle.getBundle(Message.msgFile);
	}

	public String getMessage(int key, String parms) {
		return (intToString(key, parms));
	}

	private String intToString(int key, String parms) {
		String result = null;
		String text = null;
		try { 
			result = StringUtil.intToString(key, 5);
			text = bundle.getString(result);
			// For code 250 the result reads SYNERR-, then the five-width key, a colon, the bundle
			// text, a space and parms.
			result = new StringBuilder(String.valueOf(divider(key))).append(result).append(":").append(text).append(" ").append(parms).toString();

		} catch (MissingResourceException e) {
			// An unknown key yields parms alone, with no prefix or code.
			result = parms; 
		} 
		return result; 
	}

	/**
	 * 값의 범위로 메시지구분위치를 알아내는 로직.
	 * 
	 * 1-200 : 네트웍오류. 201-600 : 동기화오류. 그 외 : 일반오류.
	 */
	private String divider(int intcode) {
		String divstr = "ERR-";

		if (intcode >= 1 && intcode <= 200) {
			divstr = "NETERR-";
		}
		if (intcode >= 201 && intcode <= 600) {
			divstr = "SYNERR-";
		}
		return divstr;
	}
}
