/*
 * Holds the configuration and text helpers shared by handlers that send messages from one
 * configured database. init(SessionManager) runs the base init, reads runtime-window, gateway
 * charset and log-data switches from emma.cf, reads the spname.* names from db.cf, fetches the
 * send history manager and stamps lastWorkTime. Plain init() reads only the db.cf names.
 * checkRuntime() keeps isWorkingTime in step with the configured collection window.
 * addSendHistory() refreshes lastWorkTime and, when log data is enabled, records each send. The
 * CHANGEWORD helpers renumber content that uses placeholders 2–5 without placeholder 1, so that
 * its value moves to the first list slot.
 */
package ib.emma.db;

import ib.emma.logdata.history.IMsgSendHistoryManager;
import ib.emma.logdata.history.MsgHistoryManager;
import ib.emma.session.SessionManager;
import ib.frame.conf.ConfigurationException;
import ib.frame.exception.IBException;
import ib.frame.util.DateUtil;
import ib.frame.util.StringUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class MTDBHandler extends DBHandler {

	protected String cfSpCommonCreate   	= null;
    protected String cfSpCommonBanlist  	= null;
    protected String cfSpCommonCheckPriv	= null;
    
	protected String cfSpSmtCreate   		= null;
	protected String cfSpSmtLogCreate   	= null;
	protected String cfSpSmtTranSelect   	= null;
	protected String cfSpSmtClientSelect	= null;
	protected String cfSpSmtUpdate   		= null;
	protected String cfSpSmtTranRsltUpdate	= null;
	protected String cfSpSmtClientRsltUpdate= null;
	protected String cfSpSmtTranLogMove   	= null;
	protected String cfSpSmtClientLogMove 	= null;
    protected String cfSpSmtTranRsltDelete	= null;
    
	protected String cfSpMmtCreate   		= null;
	protected String cfSpMmtLogCreate   		= null;
	protected String cfSpMmtTranSelect   		= null;
    protected String cfSpMmtClientSelect		= null;
    protected String cfSpMmtFileSelect   		= null;
    protected String cfSpMmtFileUpdate   		= null;
    protected String cfSpMmtUpdate   			= null;
    protected String cfSpMmtTranRsltUpdate		= null;
    protected String cfSpMmtClientRsltUpdate	= null;
    protected String cfSpMmtTranLogMove   		= null;
    protected String cfSpMmtClientLogMove 		= null;
    protected String cfSpMmtTranRsltDelete		= null;
    
	protected String cfGwCharset	= null;
	protected boolean cfRuntimeCheck	= false;
	protected String cfRuntimeStart		= null;
	protected String cfRuntimeEnd		= null;
	protected boolean cfOvertimeFail	= false;
	/**
	 * Starts true, so work counts as allowed until checkRuntime() decides otherwise. isFirstRun
	 * suppresses the start and stop log lines on the first check.
	 */
	protected boolean isWorkingTime		= true;
	protected boolean isFirstRun		= true;

    private boolean cfUseLogData		= false;
    private boolean cfUseLogDataRpt		= false;
	
	/**
	 * The list is static, so every MTDBHandler instance shares it, and setLimittedChangeWord()
	 * rebuilds it in place for all of them.
	 */
	protected static List<String> limittedChangeWords	= new ArrayList<String>();
	
	protected IMsgSendHistoryManager msgHistoryManager	= null;
	
	/**
	 * Epoch milliseconds of the last activity. It is set by init(SessionManager) and
	 * refreshLastWorkTime(), and stays 0 on a handler built with plain init() until it is
	 * refreshed.
	 */
	protected long lastWorkTime		= 0L;
    
    public MTDBHandler() {
    }
    
    public MTDBHandler(int dbIndex) {
        super(dbIndex);
    }
    
    public void init() throws IBException {
        // Only the db.cf names are loaded here. The emma.cf settings keep their field defaults
        // (runtime check off, log data off), and msgHistoryManager stays null.
        super.init();
        readDBMSCF();        
    }
    
    public void init(SessionManager _sessManager) throws IBException {
        super.init(_sessManager);

        // emma.cf is read before db.cf. A failure in either one stops init before the history
        // manager is fetched and before lastWorkTime is set.
        readEMMACF();
        readDBMSCF();
        
        msgHistoryManager	= MsgHistoryManager.getSendHistoryManagerInstance();
        
        lastWorkTime	= System.currentTimeMillis();
    }
    
    /**
     * emma.cf 에서 runtime 관련 내용을 로딩한다.
     */
    private void readEMMACF() throws IBException {
       
		try {
			// Each switch is on only when its value is exactly "1". For example,
			// runtime.collector.check defaults to "1", so the window check is on, while
			// logdata.use defaults to "0", so history recording is off.
			cfRuntimeCheck	= emmaConf.get("runtime.collector.check", "1").equals("1");
			cfRuntimeStart	= StringUtil.nvl(emmaConf.get("runtime.collector.start", "00:00"));
			cfRuntimeEnd	= StringUtil.nvl(emmaConf.get("runtime.collector.end", "24:00"));
			cfOvertimeFail	= emmaConf.get("runtime.collector.overtimefail", "0").equals("1");
			
			cfGwCharset		= StringUtil.nvl(emmaConf.get("gw.charset",""));
			
			cfUseLogData	= emmaConf.get("logdata.use", "0").equals("1");
			cfUseLogDataRpt	= emmaConf.get("logdata.use.rpt", "1").equals("1");
			
		} catch (Exception e) {
			// Any read error is rethrown as ConfigurationException, with the original exception
			// kept as the cause.
			throw new ConfigurationException(e.getMessage(), e);
		}        
    }
    
    /**
     * db.cf 에서 DBMS 관련 내용을 로딩한다.
     */
    private void readDBMSCF() throws IBException {
            
		// Every value is trimmed, so spaces around a configured name in db.cf are dropped. A
		// missing key takes its sp_em_* default.
		cfSpCommonCreate 		= dbConf.get("spname.common_create", "sp_em_common_create").trim();
		cfSpCommonBanlist		= dbConf.get("spname.common_banlist", "sp_em_common_banlist").trim();
		cfSpCommonCheckPriv        = dbConf.get("spname.common_checkprivilege", "sp_em_common_checkprivilege").trim();
		
		cfSpSmtCreate			= dbConf.get("spname.smt_create", "sp_em_smt_create").trim();
		cfSpSmtLogCreate		= dbConf.get("spname.smt_log_create", "sp_em_smt_log_create").trim();
		cfSpSmtTranSelect   	 = dbConf.get("spname.smt_tran_select", "sp_em_smt_tran_select").trim();
		cfSpSmtClientSelect		= dbConf.get("spname.smt_client_select", "sp_em_smt_client_select").trim();
		cfSpSmtUpdate			= dbConf.get("spname.smt_update", "sp_em_smt_update").trim();
		cfSpSmtTranRsltUpdate	= dbConf.get("spname.smt_tran_rslt_update", "sp_em_smt_tran_rslt_update").trim();
		cfSpSmtClientRsltUpdate	= dbConf.get("spname.smt_client_rslt_update", "sp_em_smt_client_rslt_update").trim();
		cfSpSmtTranLogMove		= dbConf.get("spname.smt_tran_log_move", "sp_em_smt_tran_log_move").trim();
		cfSpSmtClientLogMove	= dbConf.get("spname.smt_client_log_move", "sp_em_smt_client_log_move").trim();
		cfSpSmtTranRsltDelete	= dbConf.get("spname.smt_tran_rslt_delete", "sp_em_smt_tran_rslt_delete").trim();
		
		cfSpMmtCreate			= dbConf.get("spname.mmt_create", "sp_em_mmt_create").trim();
		cfSpMmtLogCreate		= dbConf.get("spname.mmt_log_create", "sp_em_mmt_log_create").trim();
		cfSpMmtTranSelect   	 = dbConf.get("spname.mmt_tran_select", "sp_em_mmt_tran_select").trim();
		cfSpMmtClientSelect		= dbConf.get("spname.mmt_client_select", "sp_em_mmt_client_select").trim();
		cfSpMmtFileSelect		= dbConf.get("spname.mmt_file_select", "sp_em_mmt_file_select").trim();
		cfSpMmtFileUpdate		= dbConf.get("spname.mmt_file_update", "sp_em_mmt_file_update").trim();
		cfSpMmtUpdate			= dbConf.get("spname.mmt_update", "sp_em_mmt_update").trim();
		cfSpMmtTranRsltUpdate	= dbConf.get("spname.mmt_tran_rslt_update", "sp_em_mmt_tran_rslt_update").trim();
		cfSpMmtClientRsltUpdate= dbConf.get("spname.mmt_client_rslt_update", "sp_em_mmt_client_rslt_update").trim();
		cfSpMmtTranLogMove		= dbConf.get("spname.mmt_tran_log_move", "sp_em_mmt_tran_log_move").trim();
		cfSpMmtClientLogMove	= dbConf.get("spname.mmt_client_log_move", "sp_em_mmt_client_log_move").trim();
		cfSpMmtTranRsltDelete	= dbConf.get("spname.mmt_tran_rslt_delete", "sp_em_mmt_tran_rslt_delete").trim();

    }
    
    /***********************************************************************
     * ## SMT와 URL과 MMT 공통 테이블 관련 추상 메쏘드
     **********************************************************************/
    public abstract boolean createCommonTable() throws IBException;

    /**
     * 스팸이나 과금제한에 해당하는 고객을 조회한다.
     * @return
     */
    public abstract int selectBanList() throws IBException;

    
    /**
     * 초기 운영 환경체크를 위해 CP에 맞는 DBINDEX 정보를 읽는다.
     * @return
     */
    public abstract boolean selectDbInfo() throws IBException;


    /**
     * 발송 메시지의 DB정보에 따른 인코딩 정보 설정
     * @param encoding
     * @return
     */
    public String pickEncoding(String encoding) throws SQLException {
            // A non-blank encoding is returned as given, untrimmed. Null, empty or all-space input
            // falls back to the gw.charset value read from emma.cf.
            if (encoding != null && encoding.trim().length() > 0) {
                    return encoding;
            }
            else {
                    return this.cfGwCharset;
            }
    }
    
    
    public void setLimittedChangeWord() {
        
    	// Clearing first means repeated calls always leave exactly six entries: %CHANGEWORD% and
    	// %CHANGEWORD1% through %CHANGEWORD5%.
    	this.limittedChangeWords.clear();
    	this.limittedChangeWords.add(new String("%CHANGEWORD%"));
    	
        for (int i = 0; i <5; i++) {
        	this.limittedChangeWords.add(new String("%CHANGEWORD"+Integer.toString(i+1)+"%"));
        }
    	
    }
    
    
    public void checkRuntime() {
		// With the check off, isWorkingTime keeps its last value (initially true), and only
		// isFirstRun is cleared.
		if (this.cfRuntimeCheck) {
			// Both bounds must be five characters long, as in "09:00", before DateUtil judges the
			// current time.
			if (this.cfRuntimeStart.length() == 5 && this.cfRuntimeEnd.length() == 5) {
				// Logs only on a change of state and never on the first call, so startup does not
				// report a stop or a start.
				if (isWorkingTime) {
					isWorkingTime =  DateUtil.isWorkingTime(this.cfRuntimeStart, this.cfRuntimeEnd);
					if (!isWorkingTime && !isFirstRun) {
						logger.info("Collector is terminated. WorkingTime : [{} - {}]", this.cfRuntimeStart, this.cfRuntimeEnd);
					}
				} else {
					isWorkingTime =  DateUtil.isWorkingTime(this.cfRuntimeStart, this.cfRuntimeEnd);
					if (isWorkingTime && !isFirstRun) {
						logger.info("Collector is started. WorkingTime : [{} - {}]", this.cfRuntimeStart, this.cfRuntimeEnd);
					}
				}
			} else {
				// If both bounds are empty, work is always allowed. Any other malformed pair, such
				// as "9:00" with "18:00", blocks work until the values are corrected.
				if (this.cfRuntimeStart.equals("") && this.cfRuntimeEnd.equals("")) {
					isWorkingTime	= true;
				} else {
					isWorkingTime	= false;
				}
			}
		}
		isFirstRun	= false;
	}
    
    
    protected void addSendHistory(String serviceType, String mtPr, int mtSeq) {
        
    	// Refreshed before the log-data check, so lastWorkTime advances on every call, even when
    	// history recording is off.
    	this.refreshLastWorkTime();
    	
        // 로그데이터 사용 시 발송 이력 기록
        if (this.cfUseLogData && this.cfUseLogDataRpt) {
            String mtType	= "";
            // serviceType must be non-null. "0" maps to SMT, "1" to URL and "2" or "3" to MMT; any
            // other code is recorded with an empty type.
            if (serviceType.equals("0")) {
                mtType	= "SMT";
            } else if(serviceType.equals("1")) {
                mtType	= "URL";
            } else if(serviceType.equals("2") || serviceType.equals("3")) {
                mtType	= "MMT";
            }

            // Relies on msgHistoryManager, which only init(SessionManager) sets. The current time
            // is stored as the send time.
            this.msgHistoryManager.addSendHistory(mtType, this.dbIndex, mtPr, mtSeq, System.currentTimeMillis());
        }
        
    }
    
    
    protected boolean checkContentChangeword1(String content) {
    	
    	// Returns true only when %CHANGEWORD1% is absent and a placeholder from 2 to 5 appears.
    	// "Hi %CHANGEWORD3%" gives true, "%CHANGEWORD1% %CHANGEWORD2%" gives false, and text with
    	// no placeholder gives false. content must be non-null.
    	if ( content.indexOf("%CHANGEWORD1%") < 0 ) {
    		Pattern pattern = Pattern.compile("%CHANGEWORD[2-5]%");
			Matcher matcher = pattern.matcher(content);
    	    return matcher.find();
    	} else {
    		return false;
    	}
    	
    }
    
    
    protected int swapClientChangewordN(List<String> arrChangeword, String content) {
    	
    	int chNumber	= 0;
    	
		Pattern pattern	= Pattern.compile("%CHANGEWORD([2-5])%");
		Matcher matcher	= pattern.matcher(content);
	    // Only the first placeholder from 2 to 5 counts. For "%CHANGEWORD3%" with the list [a, b,
	    // c], the size 3 is greater than 2, so indexes 0 and 2 swap to give [c, b, a], and 3 is
	    // returned. With a two-item list nothing is swapped, but 3 is still returned. No match
	    // returns 0. The caller's list is changed in place.
	    if (matcher.find()) {
	    	String number	= matcher.group(1);
	    	chNumber	= Integer.parseInt(number);
	    	if (arrChangeword.size() > chNumber-1) {
	    		String temp	= arrChangeword.get(0); 
	    		arrChangeword.set(0, arrChangeword.get(chNumber-1));
	    		arrChangeword.set(chNumber-1, temp); 
	    	}
	    }
	    
	    return chNumber;
    }

    
    protected String replaceContentChangewordN(String content, int chNumber) {

        logger.info("REPLACE CHANGEWORD NUMBER: [{}]->[{}]", "%CHANGEWORD"+chNumber+"%", "%CHANGEWORD1%");
		
        // Renames every %CHANGEWORDn% to %CHANGEWORD1%. This pairs with swapClientChangewordN(),
        // which moved value n to index 0. The built pattern holds only literal characters, so
        // replaceAll acts as a plain replace; for example, n = 3 turns "A %CHANGEWORD3%" into "A
        // %CHANGEWORD1%".
        return content.replaceAll("%CHANGEWORD"+chNumber+"%", "%CHANGEWORD1%");
    }
    
    
    protected void refreshLastWorkTime() {
    	this.lastWorkTime	= System.currentTimeMillis();
    }
    
    public long getLastWorkTime() {
    	return this.lastWorkTime;
    }
    
    /**
	 * {"db":"0","client_subid":"000"}
	 * @param dbIndex
	 * @param clientSubId
	 * @return
	 */
	protected String makeEmmaTag(String dbIndex, String clientSubId) {
		String retval	= "";
		// A null or blank clientSubId returns dbIndex unchanged, for example "0". Otherwise the
		// result is EmmaTag's JSON, which holds both values.
		if (clientSubId != null && clientSubId.trim().length() > 0) {
			EmmaTag tag	= new EmmaTag();
			tag.setDbIndex(dbIndex);
			tag.setClientSubId(clientSubId);
			retval	= tag.toJson();
		} else {
			retval	= dbIndex;
		}
		return retval;
	}
	

}
