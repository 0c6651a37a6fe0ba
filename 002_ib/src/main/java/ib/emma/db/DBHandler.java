/*
 * Holds the configuration and connection state shared by database handlers and provides their
 * common operations. init reads emma.cf and db.cf into cf* fields, takes the fault delay queue and
 * stores the session manager; connect, connect's fault reporting and the non-shared connector all
 * depend on it. connect takes a connection either from the shared GDBConnector or from a private
 * DBConnector, depending on db.share. The other methods mask phone numbers in logged text, decide
 * from an SQLSTATE whether a connection should be retried, and report product information from the
 * open connection.
 */
package ib.emma.db;

import ib.emma.session.SessionManager;
import ib.frame.collection.FaultDelayed;
import ib.frame.collection.IBDelayQueue;
import ib.frame.collection.factory.EmmaDelayQueueFactory;
import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.util.ConvertUtil;
import ib.frame.util.StringUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DBMS 처리를 담당하는 Class.
 * <br> 여러 타입의 DB의 공통 기능을 처리한다.
 */
public class DBHandler {
	protected final static  Logger logger= LoggerFactory.getLogger(DBHandler.class);
    
    /**
     * Static and loaded by getDBType; readDBMSCF reads from it without loading it, so getDBType
     * must have run beforehand. Otherwise the null access is caught and rethrown as
     * ConfigurationException.
     */
    protected static IBConfiguration dbConf= null;
	protected IBConfiguration emmaConf= null;
	protected IBConfiguration logback = null;	
	
	protected static String dbVersion= "unknown";
	
	protected int cfRetryInterval= 0;
	
	protected int cfDbType;	// DBMS Type
	protected boolean cfCheckPrivilege;	// DBSP 실행권한 확인 기능
	protected int cfTTL;
	protected long cfDbPollingInterval;	// DB Query & Reporting polling interval (msec)
	protected boolean cfDbEncodingYn= false;  // DB의 문자셋이 utf-8인지 확인 (MySQL)
	protected String cfDbSpPrefix;
	protected boolean cfDbShareYn= true;	// DB Connection Share 여부
	protected String cfDbBanCheck= "Y";
	protected String cfDbQueryTimeoutCheck= "N";
	protected int cfDbQueryTimeout= 10; // DBSP Query Timeout (sec)
	protected boolean cfDbKeepAlive= true;		// Database Connection KeepAlive 사용 여부
	protected boolean cfDbUseFastMove= false;
	protected String cfEmmaId= null;
	protected boolean cfTagStrip= false;		/* MMSMO에서 Tag Remove */
	
    protected String mtFilePath;
    protected String moFilePath;
	protected String moFilePathUsingLogPath;

    protected DBConnector dbConnector= null;
	protected Connection conn= null;
	
	// Fault DelayQueue / SessionManager
	protected IBDelayQueue<FaultDelayed> faultQue= null;
	protected SessionManager sessManager= null;
	
	protected int cfDbCount= 0;	
	
	/**
	 * -1 until set by the one-argument constructor; it selects the db{index}.* keys.
	 */
	protected int dbIndex= -1;
	
    protected String cfPkgCom= null;
    protected String cfPkgSmt= null;
    protected String cfPkgMmt= null;
    protected String cfPkgSmo= null;
    protected String cfPkgMmo= null;
    protected String cfPkgMon= null;
    protected String cfPkgSjs= null;
    
	protected boolean cfUseBridge= false;		// Bridge 사용 여부
	
	// 개인정보 숨김 여부 (1: 내용 삭제, 2: 해당 자리 * 처리)
	protected static String cfUseHidePersonalInfo= "0";
	
    // origin.cid 설정값
	protected String cfOriginCid= null;
	
	public DBHandler() {}
	
	public DBHandler(int dbIndex) {
		this.dbIndex= dbIndex;
	}

	/**
	 * Reloads db.cf into the shared dbConf and returns db{index}.type, defaulting to 1.
	 */
	public static int getDBType(int _dbIndex) throws ConfigurationException {
        dbConf= IBConfiguration.getInstance("db.cf");
		return dbConf.getInt("db" + _dbIndex + ".type", 1);
	}

	public long getDbPollingInterval() {
		return cfDbPollingInterval;
	}
	
	protected void init() throws IBException {
	    this.init(null);
	}
	
	/**
	 * Queue 객체 생성, EMMA_CONF, DB_CONF 파일 읽기
	 * @param _sessManager
	 * @throws IBException - EMMA_CONF, DB_CONF Load 에러
	 */
	protected void init(SessionManager _sessManager) throws IBException {
		// The order matters only in that both configuration reads finish before faultQue is
		// assigned; a configuration error leaves faultQue and sessManager unset.
		readEMMACF();			// EMMA Configuration
		
		readDBMSCF();
		
		faultQue= EmmaDelayQueueFactory.getInstance();
		
		sessManager= _sessManager;
	}

	/**
	 * EMMA_CF 파일 읽기
	 * @throws IBException - EMMA_CONF Load 에러
	 */	
	private void readEMMACF() throws IBException {
		String temp= null;

		try {
			// IBConfiguration에서 emma.cf 읽기
			emmaConf= IBConfiguration.getInstance("emma.cf");
			// A missing or blank ha.emma.id becomes a single space, never an empty string.
			cfEmmaId= emmaConf.get("ha.emma.id"," ").trim();
			if ( cfEmmaId.equals("") ) {
				cfEmmaId= " ";
			}
			
			/*
			 * MMSMO Tag Remove
			 */
			temp= StringUtil.nvl(emmaConf.get("mmsmo.tagstrip", "0"));
			cfTagStrip= ConvertUtil.toBoolean(temp);
			
			cfUseBridge = emmaConf.get("service.bridge.use","0").equals("1");
			// retry.interval is given in seconds; the default 10 becomes 10000 ms.
			cfRetryInterval= emmaConf.getInt("retry.interval",10) * 1000;
			
			// Information protection Use
			switch(emmaConf.getInt("log.use.personalinfo.hide")) {
				case 0:
					cfUseHidePersonalInfo="0";
					break;
				case 1:
					cfUseHidePersonalInfo="1";
					break;
				case 2: 
					cfUseHidePersonalInfo="2";
					break;
			}
			
            this.cfOriginCid= emmaConf.getProperties().getProperty("origin.cid");
		} catch(Exception e) {
			throw new ConfigurationException(e.getMessage(), e);
		}		
	}

	/**
	 * DBMS_CF 파일 읽기
	 * @throws IBException - DBMS_CF Load 에러
	 */	
	private void readDBMSCF() throws IBException {
		String temp= null;
		
		try {
			// db.count defaults to 1. Boolean keys are passed through StringUtil.nvl and
			// ConvertUtil.toBoolean, so their defaults are written as strings.
			cfDbCount= dbConf.getInt("db.count", 1);
			
			/*
			 * DB Check Privilege
			 */
			temp= StringUtil.nvl(dbConf.get("db.checkprivilege", "1"));
			cfCheckPrivilege = ConvertUtil.toBoolean(temp);
			
			cfTTL= dbConf.getInt("db.ttl", 1440); // Default: 24Hour

			/*
			 * DB Fast Log Move Flag
			 */
			temp= StringUtil.nvl(dbConf.get("db.fastlogmove", "0"));
			cfDbUseFastMove = ConvertUtil.toBoolean(temp);
			
			// Seconds are converted to milliseconds and truncated. For example, 0.5 gives 500 and
			// the default 2 gives 2000, while 0.0001 gives 0.1, which truncates to 0 and is reset
			// to 2000.
			float tempDbPollingInterval= (dbConf.getFloat("db.pollinginterval",2F) * 1000);
			this.cfDbPollingInterval= (int)tempDbPollingInterval;
			if(this.cfDbPollingInterval==0){
				this.cfDbPollingInterval=2 * 1000;
			}
			
			/*
			 * DBSP (Stored Procedure)
			 */
			this.cfDbSpPrefix= StringUtil.nvl(dbConf.get("db.spprefix", ""));
			
			/*
			 * DB Conection Share
			 */
			temp= StringUtil.nvl(dbConf.get("db.share", "0"));
			this.cfDbShareYn = ConvertUtil.toBoolean(temp);
			
			// A private DBConnector is created only when connections are not shared; connect
			// depends on it in that mode.
			if( ! this.cfDbShareYn) {
				this.dbConnector= new DBConnector();
			}
						
			/*
			 * KEEP ALIVE
			 */
			temp= StringUtil.nvl(dbConf.get("db.keepalive", "1"));
			this.cfDbKeepAlive= ConvertUtil.toBoolean(temp);
			
			/**
			 * BAN Check
			 */
			temp= StringUtil.nvl(dbConf.get("db.bancheck", "1"));
			// bancheck and querytimeoutcheck are stored as "Y" or "N", and only the exact value
			// "1" yields "Y".
			this.cfDbBanCheck= (temp.equals("1") ? "Y":"N");
			
			/**
			 * Query Timeout
			 */
			temp= StringUtil.nvl(dbConf.get("db.querytimeoutcheck", "0"));
			this.cfDbQueryTimeoutCheck= (temp.equals("1") ? "Y":"N");
			
			temp= StringUtil.nvl(dbConf.get("db.querytimeout", "10"));
			// A non-numeric db.querytimeout throws NumberFormatException, which the catch below
			// turns into ConfigurationException.
			this.cfDbQueryTimeout= Integer.parseInt(temp);			
			
			/**
			 * PKG NAME
			 */
            this.cfPkgCom= StringUtil.nvl(dbConf.get("pkgname.com", "emma_pkg_com"));
            this.cfPkgSmt= StringUtil.nvl(dbConf.get("pkgname.smt", "emma_pkg_smt"));
            this.cfPkgMmt= StringUtil.nvl(dbConf.get("pkgname.mmt", "emma_pkg_mmt"));
            this.cfPkgSmo= StringUtil.nvl(dbConf.get("pkgname.smo", "emma_pkg_smo"));
            this.cfPkgMmo= StringUtil.nvl(dbConf.get("pkgname.mmo", "emma_pkg_mmo"));
            this.cfPkgMon= StringUtil.nvl(dbConf.get("pkgname.mon", "emma_pkg_mon"));
            this.cfPkgSjs= StringUtil.nvl(dbConf.get("pkgname.sjs", "emma_pkg_sjs"));
		} catch (Exception e) {
			throw new ConfigurationException(e.getMessage(), e);
		}
	}
	
	public void setDbType(int dbType) {
		cfDbType= dbType;
	}
	
	public int getDbType() {
		return cfDbType;
	}

	public void setCheckPrivilege(boolean checkPrivilege) {
		cfCheckPrivilege= checkPrivilege;
	}	

	public boolean getCheckPrivilege() {
		return cfCheckPrivilege;
	}	
	
	public void setMtFilePath(String mtFilePath) {
		this.mtFilePath= mtFilePath;
	}	
	
	public String getMtFilePath() {
		return this.mtFilePath;
	}	
	
	public void setMoFilePath(String moFilePath) {
		this.moFilePath= moFilePath;
	}	
	
	public String getMoFilePath() {
		return this.moFilePath;
	}
	
	public String getMoFilePathUsingLogPath() {
		return this.moFilePathUsingLogPath;
	}
	
	public void setMoFilePathUsingLogPath(String moFilePathUsingLogPath) {
		this.moFilePathUsingLogPath= moFilePathUsingLogPath;
	}
	
	public boolean getDbShareYn() {
		return this.cfDbShareYn;
	}
	
	public boolean getKeepAlive() {
		return cfDbKeepAlive;
	}
	
	public String getBanCheck() {
		return cfDbBanCheck;
	}
	
	/**
	 * Database Connection 연결.
	 * @return boolean - 성공 여부
	 * <br> true: 연결성공
	 * <br> false: 연결실패
	 * @throws DBException - Database 접속시 발생한 Exception 처리
	 */
	public boolean connect() throws DBException {
		try {
			if ( this.cfDbShareYn ) {
				// In shared mode a connection is requested from GDBConnector on every call, rather
				// than reusing this.conn.
				this.conn= GDBConnector.getConnection(this.dbIndex);
			} else {
				// In private mode an open connection is reused, and a new one is opened only when
				// there is none or it has been closed.
				if ( this.conn == null || this.conn.isClosed() ) {
					this.conn= this.dbConnector.getConnection(this.dbIndex);
				}
			}
			
			if(this.conn ==null || this.conn.isClosed() ){
				return false;			
			}
		} catch (SQLException e) {
			// Before rethrowing, an SQLException is queued as fault 10001 with the driver's vendor
			// error code and dbVersion; faultQue must have been set by init.
			FaultDelayed fd= new FaultDelayed(10001, e.getErrorCode(), dbVersion);
			faultQue.add(fd);
			
			throw new DBException(e);
		}
		return true;
	}
	
	public boolean isConnected() {
	    try {
	        if(this.conn ==null || this.conn.isClosed() ){
	            return false;         
	        }
	    } 
	    catch (SQLException e) {
	        logger.error("DB connection Error",e);
	        return false;
        }
	    
	    return true;
	}
	
	public void close() {
		try {
			if ( this.conn != null && ! this.conn.isClosed()) {
				this.conn.close();
				this.conn = null;
				logger.debug("DB connection is closed!");	        }
		} catch (SQLException ex) {
			logger.error("Exception occurred when closing database connection", ex);
		}
	}
	
	public void close(CallableStatement cstmt) throws Exception {
		try { if( cstmt != null ) cstmt.close(); } catch(Exception ignoreE) {}
	}
	
	/**
	 * DB Lib 버젼
	 * @return
	 */
	public String getDbVersion() {
		return dbVersion;
    }
	
	/**
     * - 전화번호 통제
     * (1) 전화번호 삭제
     * (2) 전화번호 *처리
	 * @param personalInfo
	 * @return String
	 */
	public String hidePersonalInfo_c(String personalInfo) {
		// Modes "1" and "2" both blank the value completely; any other mode returns the input
		// unchanged.
		if(cfUseHidePersonalInfo =="1" || cfUseHidePersonalInfo =="2") {
			return "";
		}
		else {
			return personalInfo;
		}
	}
	
	/**
	 * - 보안레벨이 2인 경우( 전화번호 *처리 ) 전화번호 가운데 자리를 * 처리
	 * 
	 * @param personalInfo
	 * @return String
	 */
	public String hidePersonalInfo_r(String personalInfo) {
		if(cfUseHidePersonalInfo == "2") {

			if(personalInfo==null || "".equals(personalInfo)){//빈값이면 빈 문자열 리턴
				return "";
			}

			/** 정규 표현 **/
			String regex = "(0[013456789]{2,3}?|[2])(-?|//?)(\\d{3,4})(-?|//?)\\d{4}$";	//02, 0112

			Matcher matcher = Pattern.compile(regex).matcher(personalInfo);
			
			if (matcher.find()) {
				String replaceTarget = matcher.group(3); //3번째 그룹
			    char[] c = new char[replaceTarget.length()];
			    Arrays.fill(c, '*');
			    // Group 3 becomes stars of the same length, so "010-1234-5678" becomes
			    // "010-****-5678". String.replace changes every occurrence of that digit text in
			    // the input, not just the matched one.
			    return personalInfo.replace(replaceTarget, String.valueOf(c));
			}
			return personalInfo;
		}
		else if(cfUseHidePersonalInfo == "1") {
			return "";
		}
		else {
			return personalInfo;
		}
	}
	
	/**
	 * sqlstate code check
	 * @param sqlCode
	 * @return true: DB connection retry | false: not retry
	 * @throws DBException
	 */
	public boolean sqlStateCodeCheck(String sqlCode) throws DBException {
		boolean ret = false;
		if ( sqlCode == null ) { return ret; }

		try {
			// The type is reread from db.cf for this handler's index, defaulting to 1.
			int dbType = getDBType(this.dbIndex);
			
			// Cases without a break fall through into the next check. Type 1 retries on 72000,
			// 08000, 08003, 08006 or 08S01, and type 2 only on 08S01. Type 3 retries on 08S01 and
			// otherwise reaches case 4 and returns false. Type 5 accepts 25P03, 08003, "08", HY010
			// or HYT00, and types 6 and 7 accept 08003, "08", HY010 or HYT00. Type 8 accepts "08",
			// HY010 or HYT00, and type 9 accepts HY010 or HYT00. Everything else returns false.
			switch ( dbType ) {
			case (1):
				if ( sqlCode.equals("72000") || sqlCode.equals("08000") || sqlCode.equals("08003") || sqlCode.equals("08006")) {
					ret = true;
					break;
				}
				// falls through to the 08S01 check
			case (2):
				if ( sqlCode.equals("08S01") ) {
					ret = true;
					break;
				}
				else {
					ret = false;
					break;
				}
			case (3):
				if ( sqlCode.equals("08S01") ) {
					ret = true;
					break;
				}
			case (4):
				break;
			case (5):
				if ( sqlCode.equals("25P03") ) {
					ret = true;
					break;
				}
			case (6):
				if ( sqlCode.equals("08003") ) {
					ret = true;
					break;
				}
			case (7):
				if ( sqlCode.equals("08003") ) {
					ret = true;
					break;
				}
			case (8):
				if ( sqlCode.equals("08") ) {
					ret = true;
					break;
				}
			case (9):
				if ( sqlCode.equals("HY010") || sqlCode.equals("HYT00") ) {
					ret = true;
					break;
				}
			default:
				ret = false;
				break;
			}
		} catch (ConfigurationException e) {
			throw new DBException(e.getMessage(),e);
		}

		return ret;
	}
	
	/**
	 * DB Product 정보 리턴
	 * @return String
	 */
	public String getDbProduecInfo() {
		try {
			// Requires an open conn; any failure, including a null conn, is logged as a warning
			// and yields an empty string.
			DatabaseMetaData dbmd= conn.getMetaData();
			return dbmd.getDatabaseProductName() + " " + dbmd.getDatabaseProductVersion();
		} catch (Exception e) {
			logger.warn("",e);
		}
		
		return "";
	}
}
