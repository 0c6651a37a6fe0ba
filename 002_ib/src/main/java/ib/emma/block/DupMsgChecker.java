/*
 * Keeps an in-memory record of recently sent recipient and content pairs so that a repeat within a
 * configured time window can be rejected with E915. The constructor reads the on/off flag and the
 * window length from emma.cf for the given service type. Callers record sends with putRecentMsg,
 * test new sends with checkDupMsg, and call removeRecentMsg to drop entries older than the window.
 */
package ib.emma.block;

import ib.frame.conf.IBConfiguration;
import ib.frame.exception.SysException;
import ib.frame.util.ConvertUtil;
import ib.frame.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*
 * MDN + 내용  길이가 긴 메시지의 경우 해쉬 일치 확률이 높다.
 */

public class DupMsgChecker{
	
	private IBConfiguration emmaConf 	= null;
	private Map<String, MsgInfo> hashMap 			= null;
	private String					serviceType = null;
	
	private boolean cfDupCheck 		= false;
	/**
	 * Window in milliseconds: the configured value is multiplied by 1000, so the default 60 gives
	 * 60000.
	 */
	private int 	cfCacheInterval = 0;		// 캐쉬 유지 시간 

	/**
	 * checkDupMsg and putRecentMsg do not read this flag, so honouring it is left to the caller.
	 */
	public boolean checkDo(){
		return cfDupCheck;
	}
	
	public DupMsgChecker(String serviceType) throws SysException{
		this.hashMap 		= new HashMap<String, MsgInfo>();
		this.serviceType 	= serviceType;
		
		readEMMACF();
	}
	
	private void readEMMACF() throws SysException {
		String temp = null;
		try {
			emmaConf 	 = IBConfiguration.getInstance("emma.cf");
			// Only "SMT" reads the dupcheck.smsmt keys; every other service type, including "MMT",
			// reads the dupcheck.mmsmt keys.
			if (serviceType.equals("SMT")) {
				// 중복 체크 수행 여부
				temp 				= StringUtil.nvl(emmaConf.get("dupcheck.smsmt", "0")) ;
				cfDupCheck 			= ConvertUtil.toBoolean(temp);
				cfCacheInterval 	= emmaConf.getInt( "dupcheck.smsmt.cacheinteval", 60) * 1000;
			} else {
				// 중복 체크 수행 여부
				temp 				= StringUtil.nvl(emmaConf.get( "dupcheck.mmsmt", "0")) ;
				cfDupCheck 			= ConvertUtil.toBoolean(temp);
				cfCacheInterval 	= emmaConf.getInt( "dupcheck.mmsmt.cacheinteval", 60) * 1000;
			}
		}catch (Exception e) {
			throw new SysException(e.getMessage(), e);
		}
	} 
	
	/**
	 * Entries stay until this runs, so expiry happens only when the caller invokes it. An entry
	 * stamped at time 0 with a 60000 ms window is removed once the current time exceeds 60000.
	 * Returns true in every case.
	 */
	public boolean removeRecentMsg(){
		
		Map.Entry<String, MsgInfo> entry 	= null;
		long currTime = System.currentTimeMillis();
		
		if(!this.hashMap.isEmpty()) {
			
			Iterator<Map.Entry<String, MsgInfo>> it = hashMap.entrySet().iterator();
			
			while( it.hasNext() ){
				
				entry = it.next();
				if((currTime - entry.getValue().getPrcTime()) > this.cfCacheInterval) {		
					it.remove();
				}
			}
			return true;
		}
		return true;
	}

	
	public boolean checkDupMsg(String recipientNum, String content) throws SysException {

		// The key is the String hashCode of "recipient^content", so different pairs can collide.
		// Comparing the stored recipient filters out collisions with other recipients, but not
		// collisions between two contents for the same recipient.
		String key	 	= createHashCode(recipientNum, content);
		MsgInfo msgInfo	= null;

		if (!hashMap.isEmpty()) {
			msgInfo =  hashMap.get(key);
		}
		if (msgInfo == null) {
			return false;
		} else {
			if(msgInfo.getRecipientNum().equals(recipientNum)) {
				throw new SysException("E915", "Recently sent a duplicate message");
			}
			else{
				return false;
			}
		}
	}
	
	public void putRecentMsg(String recipientNum, String content)
	{
		if(recipientNum == null) {
			return;
		}
		long currTime = System.currentTimeMillis();
		String key = createHashCode(recipientNum, content);
		// Putting the same pair again replaces the entry and restarts its window; content only
		// feeds the key and is not stored in MsgInfo.
		hashMap.put(key, new MsgInfo(recipientNum, content, currTime));
	}

		
	private String createHashCode(String recipientNum, String content) {
		String keyString = recipientNum + "^" + content; 
		return String.valueOf(keyString.hashCode());
	}
	
	public class MsgInfo {
		
		private String recipientNum;
		private long time;

		public MsgInfo( String recipientNum, String content, long time)
		{
			this.recipientNum 	= recipientNum;
			this.time  = time;
		}

		public String getRecipientNum() {
			return this.recipientNum;
		}
		
		public long getPrcTime() {
			return this.time;
		}
	}
}
