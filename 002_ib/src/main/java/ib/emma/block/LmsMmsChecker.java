/*
 * Validates the attach-file key by service type: "3" must have key 0, "2" needs a non-zero key and
 * a non-empty attachment list, and any other type passes. Every failure surfaces as IBException.
 */
package ib.emma.block;

import ib.frame.exception.IBException;
import ib.frame.exception.PduException;
import ib.pdu.emma.AttachFileKey;

import java.util.ArrayList;

public class LmsMmsChecker {
	
	/**
	 * @param serviceType
	 * @param iFileKey
	 * @param attachFileKeyList
	 * @throws IBException
	 */
	public void checkLMSMMS(String serviceType, int iFileKey, ArrayList<AttachFileKey> attachFileKeyList) throws IBException {
		
		try {
			/*
			 * LMS, MMS TRAN TABLE Validate
			 * VERIFY ATTACH FILE KEY FOR LMS & MMS
			 */
			if(serviceType.equals("3")) {
				if(iFileKey!=0) {
					throw new PduException("E920", "attach_file_group_key is not required for LMSMT TRAN TABLE.");
				}
			}
			else if(serviceType.equals("2")) {
				if(iFileKey==0) {
					throw new PduException("E921", "attach_file_group_key is required for MMSMT TRAN TABLE.");
				}
				else if(attachFileKeyList.size()==0) {
					throw new PduException("E914", "attach_file_group_key is required for MMSMT FILE TABLE.");
				}
			}
			
		} catch(PduException e) {
			// Keeps the E920, E921 or E914 code from the PduException.
			throw new IBException(e.getCode(),"PduException: "+e.getMessage(),e);
		} catch(Exception e) {
			// Other failures, such as a null serviceType, or a null list for type "2" with a
			// non-zero key, are wrapped without a code.
			throw new IBException("Exception: "+e.getMessage(),e);
		}
	}
	
}
