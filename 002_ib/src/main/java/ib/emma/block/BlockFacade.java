/*
 * Runs spam checks on an outgoing message and signals a block by throwing SysException: E916 when
 * the recipient or callback is on an auth block list held in IBBlockAuth, E917 when IBBlockDB or
 * the caller-supplied send flag refuses the message. The serviceType set beforehand picks which
 * lists apply: checkSpamSmt handles "0" and "1", and checkSpamMmt handles "2" and "3". Each entry
 * point runs the auth check first, then the callback and content lookups, then the recipient flag,
 * so the first failing check decides the error code. Returning without an exception means the
 * message passed.
 */
package ib.emma.block;

import ib.frame.exception.SysException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockFacade{
	
	static final Logger logger = LoggerFactory.getLogger(BlockFacade.class); 

	/**
	 * Must be set through setServiceType before any check runs; while it is null, both entry
	 * points fail with NullPointerException at serviceType.equals.
	 */
	private String serviceType = null;
	
	public BlockFacade() { }	

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	/**
	 * Any serviceType other than "0" or "1" returns without running a check, so the message passes
	 * unchecked.
	 */
	public void checkSpamSmt(String recipientNum, String callback
							, String content, String sendYn) throws SysException {
		if(serviceType.equals("0")){
			checkSpamAuthSMT(recipientNum, callback);
			checkSpamDBSMT(recipientNum, callback, content);
			checkSpamDBRecipient(recipientNum, callback, sendYn);
 		}else if(serviceType.equals("1")){
 			checkSpamAuthURL(recipientNum, callback);
			checkSpamDBURL(recipientNum, callback, content);
			checkSpamDBRecipient(recipientNum, callback, sendYn);
 		}
	}
	
	public void checkSpamMmt(String recipientNum, String callback
								, String content, String sendYn) throws SysException {
		
		// Runs for every serviceType, unlike the DB checks below, so an MMT auth block applies
		// even when serviceType is neither "2" nor "3".
		checkSpamAuthMMT(recipientNum, callback);
		if(serviceType.equals("2")) {
			checkSpamDBMMT(recipientNum, callback, content);
			checkSpamDBRecipient(recipientNum, callback, sendYn);		
		}else if(serviceType.equals("3")){
			checkSpamDBLMS(recipientNum, callback, content);
			checkSpamDBRecipient(recipientNum, callback, sendYn);
		}

	}


	/**
	 * Blocks when the recipient is in the SMT auth map or the callback matches any callback
	 * pattern; both cases share code E916, and the message names only the recipient.
	 */
	private void checkSpamAuthSMT(String recipientNum, String callback) throws SysException {
		
 		if (IBBlockAuth.isSmtBlock(recipientNum) || IBBlockAuth.isCbBlock(callback)){
			throw new SysException("E916", "SPAM AUTH recipient: " + recipientNum);
		}
	}
 	
 	private void checkSpamAuthURL(String recipientNum, String callback) throws SysException {
		
 		if (IBBlockAuth.isUrlBlock(recipientNum) || IBBlockAuth.isCbBlock(callback)){
			throw new SysException("E916", "SPAM AUTH recipient: " + recipientNum);
		}
	}
	
	private void checkSpamAuthMMT(String recipientNum, String callback) throws SysException {
		
 		if (IBBlockAuth.isMmtBlock(recipientNum) || IBBlockAuth.isCbBlock(callback)){
			throw new SysException("E916", "SPAM AUTH recipient: " + recipientNum);
		}
	}
	
	private void checkSpamDBRecipient(String recipientNum, String callback, String sendYn)
			throws SysException {
		
		// sendYn has three outcomes: null passes silently, "Y" means listed but allowed and is
		// only logged, and any other value, for example "N", rejects with E917.
		if(sendYn != null) {
			if(!sendYn.equals("Y")) {
				throw new SysException("E917", "SPAM DB recipient: " + recipientNum);
			}else{
				logger.info("SPAM DB recipient: {}", recipientNum);
			}
		}
	}
	
	private void checkSpamDBSMT(String recipientNum, String callback, String content)
			throws SysException {
		
		String sendYn = null;

		// An empty callback skips the lookup. For a non-empty one, a null result from IBBlockDB
		// means not listed, "Y" means listed but allowed and is logged, and anything else throws
		// E917. Content is then checked the same way. Callback and content must be non-null
		// because equals is called on them.
		if (callback.equals("")) {
		} else if ((sendYn = IBBlockDB.isSmtCbBlock(callback)) == null) {
		} else if (!sendYn.equals("Y")) {

			throw new SysException("E917", "SPAM DB callback: " + callback);
		} else{
			logger.info("SPAM DB callback: {}", callback);
		}
		
		if (content.equals("")) {
		} else if ((sendYn = IBBlockDB.isSmtMsgBlock(content)) == null) {
			
		} else if (!sendYn.equals("Y")) {
		
			throw new SysException("E917", "SPAM DB content: " + content);
		} else{
			logger.info("SPAM DB content: {}", content);
		}
	}
	
	private void checkSpamDBURL(String recipientNum, String callback, String content)
			throws SysException {

		String sendYn = null;

		if (callback.equals("")) {
		} else if ((sendYn = IBBlockDB.isUrlCbBlock(callback)) == null) {
		} else if (!sendYn.equals("Y")) {

			throw new SysException("E917", "SPAM DB callback: " + callback);
		} else {
			logger.info("SPAM DB callback: {}", callback);
		}

		if (content.equals("")) {
		} else if ((sendYn = IBBlockDB.isUrlMsgBlock(content)) == null) {

		} else if (!sendYn.equals("Y")) {

			throw new SysException("E917", "SPAM DB content: " + content);
		} else {
			logger.info("SPAM DB content: {}", content);
		}
	}
	
	private void checkSpamDBMMT(String recipientNum, String callback, String content)
			throws SysException {

		String sendYn = null;

		if (callback.equals("")) {
		} else if ((sendYn = IBBlockDB.isMmtCbBlock(callback)) == null) {
		} else if (!sendYn.equals("Y")) {

			throw new SysException("E917", "SPAM DB callback: " + callback);
		} else {
			logger.info("SPAM DB callback: {}", callback);
		}

		if (content.equals("")) {
		} else if ((sendYn = IBBlockDB.isMmtMsgBlock(content)) == null) {

		} else if (!sendYn.equals("Y")) {

			throw new SysException("E917", "SPAM DB content: " + content);
		} else {
			logger.info("SPAM DB content: {}", content);
		}
	}

	private void checkSpamDBLMS(String recipientNum, String callback, String content)
			throws SysException {

		String sendYn = null;

		if (callback.equals("")) {
		} else if ((sendYn = IBBlockDB.isLmsCbBlock(callback)) == null) {
		} else if (!sendYn.equals("Y")) {

			throw new SysException("E917", "SPAM DB callback: " + callback);
		} else {
			logger.info("SPAM DB callback: {}", callback);
		}

		// length() == 0 behaves the same as the equals("") test used by the other DB checks.
		if (content.length() == 0) {
		} else if ((sendYn = IBBlockDB.isLmsMsgBlock(content)) == null) {

		} else if (!sendYn.equals("Y")) {

			throw new SysException("E917", "SPAM DB content: " + content);
		} else {
			logger.info("SPAM DB content: {}", content);
		}
	}	
}
