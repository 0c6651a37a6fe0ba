/*
 * Holds one class-wide emmaID, read once when the class initializes from key ha.emma.id in the
 * emma.cf configuration.
 */
package ib.frame.util;

import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class MsgKeyHelper {

    private static String emmaID = null;

    private static String SMT_PREFIX = "S";
    private static String MMT_PREFIX = "M";
    private static String DELIMETER = "_";
    
    private static Pattern p = Pattern.compile(".*?\\d+.*?(\\d+)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    static {
    	    	
    	 try {
			emmaID = IBConfiguration.getInstance("emma.cf").get("ha.emma.id");

			// An empty value becomes null, the same state left when IBConfiguration throws
			// ConfigurationException.
			if (emmaID == null || StringUtils.isEmpty(emmaID))
				emmaID = null;

		} catch (ConfigurationException e) {
			// configuration 없으면 ID 미 부여 방식
		}
    }
        
}
