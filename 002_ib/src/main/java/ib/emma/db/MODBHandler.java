package ib.emma.db;

import ib.emma.callback.IBCallbackManager;
import ib.emma.callback.IBMMOCallback;
import ib.emma.callback.IBMOTCallback;
import ib.emma.callback.IBSMOCallback;
import ib.emma.db.db2.DB2MODBHandler;
import ib.emma.db.mariadb.MariaDBMODBHandler;
import ib.emma.db.mssql.MSSQLMODBHandler;
import ib.emma.db.mysql.MySQLMODBHandler;
import ib.emma.db.oracle.OracleMODBHandler;
import ib.emma.db.postgresql.PostgreSQLMODBHandler;
import ib.emma.db.sybase.SYBASEMODBHandler;
import ib.emma.db.tibero.TiberoMODBHandler;
import ib.emma.session.SessionManager;
import ib.frame.collection.IBRefObjectMO;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.file.FileUtil;
import ib.frame.util.StringUtil;
import ib.frame.vo.ValueObject;
import ib.pdu.emma.IBField;
import ib.pdu.emma.IBPduAttachFileInfo;
import ib.pdu.emma.IBPduMoMmsReq;
import ib.pdu.emma.IBPduMoMmsRes;
import ib.pdu.emma.IBPduMoSmsReq;
import ib.pdu.emma.IBPduMoSmsRes;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Base for the handlers that store mobile-originated SMS and MMS. Each DBMS has its own subclass,
 * chosen by getDBHander from db<n>.type.
 */
public abstract class MODBHandler extends DBHandler {
	// Oracle, MSSQL, MySQL, PostgreSQL의 Table, Procedure, View 명칭
	protected String cfSpCommonCheckPriv = null;
	
	protected String cfSpSmoCreate = null;
	protected String cfSpSmoLogCreate = null;
	protected String cfSpSmoTranInsert = null;
	
	protected String cfSpMmoCreate = null;
	protected String cfSpMmoLogCreate = null;
	protected String cfSpMmoTranInsert = null;
	protected String cfSpMmoFileInsert = null;

	/** 게이트웨이 세션 문자셋 (emma.cf gw.charset) */
	protected String cfGwCharset = null;

	protected IBCallbackManager callbackManager = null;
	protected IBSMOCallback smoCallback = null;
	protected IBMMOCallback mmoCallback = null;

	/**
	 * The error-log methods read pMoSmsReq and pMoMmsReq, so these must hold the request whose
	 * insert failed.
	 */
	protected IBPduMoSmsReq pMoSmsReq = null;
	protected IBPduMoSmsRes pMoSmsRes = null;
	protected IBPduMoMmsReq pMoMmsReq = null;
	protected IBPduMoMmsRes pMoMmsRes = null;

	protected CallableStatement cstmtSMO = null;
	protected CallableStatement cstmtMMO = null;
	
	protected IBMOTCallback motCallback = null;
	protected IBRefObjectMO refObjMO = null;

	// -----------------------------------------------------------------
	// desc : Base class constructor
	// -----------------------------------------------------------------
	public MODBHandler() {
	}

	// -----------------------------------------------------------------
	// desc : Base class constructor
	// -----------------------------------------------------------------
	public MODBHandler(int _dbIndex) {
		super(_dbIndex);
	}

	// -----------------------------------------------------------------
	// desc : Factory method로부터 구체 Object 생성 및 에러 처리
	// -----------------------------------------------------------------
	public static MODBHandler getDBHander(int _dbIndex, String cfMmsMoFilePath, String cfMmsMoFilePathUsingLogPath)
			throws IBException {
		MODBHandler dbHandler = null;

		dbConf = IBConfiguration.getInstance("db.cf");
		// Same type mapping as JSCDBHandler: a missing type means 1 (Oracle), and an unmatched
		// value gets the MySQL handler.
		int dbType = dbConf.getInt("db" + _dbIndex + ".type", 1);

		switch (dbType) {
		case 1:
			dbHandler = new OracleMODBHandler(_dbIndex);
			// Every branch sets both MO file paths before init(). The attachment saves below read
			// moFilePath first and fall back to the log path.
			dbHandler.setMoFilePath(cfMmsMoFilePath);
			dbHandler.setMoFilePathUsingLogPath(cfMmsMoFilePathUsingLogPath);
			dbHandler.init();
			break;
		case 2:
			dbHandler = new MSSQLMODBHandler(_dbIndex);
			dbHandler.setMoFilePath(cfMmsMoFilePath);
			dbHandler.setMoFilePathUsingLogPath(cfMmsMoFilePathUsingLogPath);
			dbHandler.init();
			break;
		case 3:
			dbHandler = new MySQLMODBHandler(_dbIndex);
			dbHandler.setMoFilePath(cfMmsMoFilePath);
			dbHandler.setMoFilePathUsingLogPath(cfMmsMoFilePathUsingLogPath);
			dbHandler.init();
			break;
		case 5:
			dbHandler = new PostgreSQLMODBHandler(_dbIndex);
			dbHandler.setMoFilePath(cfMmsMoFilePath);
			dbHandler.setMoFilePathUsingLogPath(cfMmsMoFilePathUsingLogPath);
			dbHandler.init();
			break;
		case 6:
			dbHandler = new DB2MODBHandler(_dbIndex);
			dbHandler.setMoFilePath(cfMmsMoFilePath);
			dbHandler.setMoFilePathUsingLogPath(cfMmsMoFilePathUsingLogPath);
			dbHandler.init();
			break;
		case 7:
			dbHandler = new TiberoMODBHandler(_dbIndex);
			dbHandler.setMoFilePath(cfMmsMoFilePath);
			dbHandler.setMoFilePathUsingLogPath(cfMmsMoFilePathUsingLogPath);
			dbHandler.init();
			break;
		case 8:
			dbHandler = new MariaDBMODBHandler(_dbIndex);
			dbHandler.setMoFilePath(cfMmsMoFilePath);
			dbHandler.setMoFilePathUsingLogPath(cfMmsMoFilePathUsingLogPath);
			dbHandler.init();
			break;
		case 9:
			dbHandler = new SYBASEMODBHandler(_dbIndex);
			dbHandler.setMoFilePath(cfMmsMoFilePath);
			dbHandler.setMoFilePathUsingLogPath(cfMmsMoFilePathUsingLogPath);
			dbHandler.init();
			break;

		default:
			dbHandler = new MySQLMODBHandler(_dbIndex);
			dbHandler.setMoFilePath(cfMmsMoFilePath);
			dbHandler.setMoFilePathUsingLogPath(cfMmsMoFilePathUsingLogPath);
			dbHandler.init();
			break;
		}

		return dbHandler;
	}

	// -----------------------------------------------------------------
	// desc : 공통 변수와 함수를 초기화하고, 상속받은 객체가 자신의 정보를 셋팅함.
	// -----------------------------------------------------------------
	@Override
	public void init() throws IBException {
		super.init();
		readDBMSCF();
		
		// Callback instances are fetched once per init. init(SessionManager) repeats these steps
		// and must be kept in step with this method.
		callbackManager = IBCallbackManager.getInstance();
		smoCallback = callbackManager.getSmoCallbackInstance();
		mmoCallback = callbackManager.getMmoCallbackInstance();
		motCallback = callbackManager.getMotCallbackInstance();
		
		// A fresh IBRefObjectMO is created on every init.
		refObjMO = new IBRefObjectMO();
	}

	// -----------------------------------------------------------------
	// desc : 1. Oracle, MSSQL, MySQL, PostgreSQL을 초기화하고, 상속받은 객체가 자신의 정보를 셋팅함.
	// -----------------------------------------------------------------
	@Override
	public void init(SessionManager _sessManager) throws IBException {
		// Same steps as init(), except that the base class also receives the session manager.
		super.init(_sessManager);
		readDBMSCF();
		
		callbackManager = IBCallbackManager.getInstance();
		smoCallback = callbackManager.getSmoCallbackInstance();
		mmoCallback = callbackManager.getMmoCallbackInstance();
		motCallback = callbackManager.getMotCallbackInstance();
		
		refObjMO = new IBRefObjectMO();
	}

	/**
	 * DB 권한 확인. DB 종류별로 각 객체에서 구현
	 * 
	 * @return
	 */
	public abstract boolean testDBPrivileges() throws IBException;

	/**
	 * 테이블 생성하는 SQL 형식에 다라 각 객체별로 구현 이해를 돕기위해 모 클래스에 선언
	 * 
	 * @return
	 */
	public abstract boolean createSmoTable() throws IBException;

	/**
	 * 테이블 생성하는 SQL 형식에 다라 각 객체별로 구현 이해를 돕기위해 모 클래스에 선언
	 * 
	 * @return
	 */
	public abstract boolean createSmoLogTable(String name) throws IBException;

	/**
	 * 테이블 생성하는 SQL 형식에 다라 각 객체별로 구현 이해를 돕기위해 모 클래스에 선언
	 * 
	 * @return
	 */
	public abstract boolean createMmoTable() throws IBException;

	/**
	 * 테이블 생성하는 SQL 형식에 다라 각 객체별로 구현 이해를 돕기위해 모 클래스에 선언
	 * 
	 * @return
	 */
	public abstract boolean createMmoLogTable(String name) throws IBException;

	/**
	 * DB 정보 조회. DB 종류별로 각 객체에서 구현
	 * 
	 * @return
	 */
	public abstract boolean selectDbInfo() throws IBException;

	/**
	 * SMO/MMO용 CallableStatement 생성
	 * 
	 * @return
	 */
	public abstract boolean createCallableStatement(boolean smo, boolean mmo) throws IBException;

	/**
	 * Insert SMS MO
	 * 
	 * @param data
	 * @return
	 * @throws SysException
	 */
	public abstract int insertSmsMo(byte[] data) throws SysException;

	/**
	 * Insert MMS MO
	 * 
	 * @param data
	 * @return
	 * @throws SysException
	 * @throws IOException
	 */
	public abstract int insertMmsMo(byte[] data) throws SysException, IOException;

	/**
	 * Insert MMS MO File
	 * 
	 * @param vo
	 * @param fileInfo
	 * @return
	 * @throws SQLException
	 * @throws IBException
	 */
	public abstract int insertMmsMoFile(ValueObject vo, IBPduAttachFileInfo fileInfo) throws SQLException, IBException;

	/**
	 * validation query 단순 체크를 하는 쿼리를 별도로 정의
	 * 
	 * @return
	 * @throws SysException
	 */
	public abstract int validationQuery() throws SysException;

	/**
	 * INSERT에 실패한 SMS MO 요청 내용을 에러 로그로 남김
	 */
	protected void errorLogWhenInsertSmsMo() {
		if (pMoSmsReq != null) {
			pMoSmsReq.printError();
		}

        String strContent = StringUtil.nvl(pMoSmsReq.getContent().getString(false));
        // Fields are slash-separated in a fixed order. The second one joins RsId and the client
        // message key with "_". The content is logged untrimmed (getString(false)), while the
        // other fields are trimmed.
        logger.error("E SMS MO: {}/{}/{}/{}/{}/{}/{}/{}/{}/{}", 
        		pMoSmsReq.getRsId(),
        		pMoSmsReq.getRsId() + "_" + pMoSmsReq.getClientMsgKey().getString(true),
        		StringUtil.getMoNum(pMoSmsReq.getMoRecipient().getString(true),pMoSmsReq.getCarrier()),
        		StringUtil.getEmoNum(pMoSmsReq.getMoRecipient().getString(true),pMoSmsReq.getCarrier()),
        		pMoSmsReq.getMoOriginator().getString(true),
        		pMoSmsReq.getMoCallback().getString(true),
        		strContent,
        		new Timestamp(pMoSmsReq.getDateMo()), 
        		pMoSmsReq.getCarrier(),
        		cfEmmaId
        		);
	}

	/**
	 * INSERT에 실패한 MMS MO 요청 내용을 에러 로그로 남김
	 */
	protected void errorLogWhenInsertMmsMo() {
		if (pMoMmsReq != null) {
			pMoMmsReq.printError();
		}
		
		// Logs fewer fields than the SMS form, and the MO date is written as the raw value, not as
		// a Timestamp.
		logger.error("E MMS MO: {}/{}/{}/{}/{}/{}", 
				pMoMmsReq.getRsId(), 
				pMoMmsReq.getClientMsgKey().getString(true),
				pMoMmsReq.getMoRecipient().getString(true),
				pMoMmsReq.getMoOriginator().getString(true),
				pMoMmsReq.getDateMo(), 
				pMoMmsReq.getCarrier()
				);
	}

	/**
	 * MO 문자열 필드를 게이트웨이 세션 문자셋(emma.cf gw.charset)으로 읽는다. 게이트웨이는 MO 를 그 문자셋으로 보낸다.
	 * gw.charset 이 없으면 기본 문자셋.
	 */
	protected String moString(IBField field, boolean trim) {
		try {
			// An empty gw.charset means default decoding through the field. An unknown charset
			// name or any other failure, including a null cfGwCharset before readDBMSCF runs, ends
			// in the catch and also uses the default.
			if (cfGwCharset.length() == 0) return field.getString(trim);
			// Trimming happens after decoding, so it works on the text in the gateway charset.
			String s = new String(field.getValue(), cfGwCharset);
			return trim ? s.trim() : s;
		} catch (Exception e) {
			return field.getString(trim);
		}
	}

	/**
	 * Mms Mo를 저장할 경로를 생성하고, MMS Attach File 저장
	 * 
	 * @param subPath
	 * @param uniqueFileName
	 * @param fileInfo
	 * @return
	 * @throws Exception
	 */
	protected String saveMmsMOAttachFileAndGetFilePath(String subPath, String uniqueFileName, IBPduAttachFileInfo fileInfo) throws Exception {
		
		// 저장할 폴더 생성
		this.makeMmsMoAttachFileFolder(subPath);
		
		// MMS MO의 attach file 저장
		String fullPath = this.saveMmsMoAttachFileAndGetFullPath(subPath, uniqueFileName, fileInfo);
		
		// The folder and the file fall back to the log path independently. The returned path is
		// where the file was actually written and can differ from moFilePath + subPath.
		return fullPath;
	}
	
	/**
	 * MMS Attach File 저장 폴더 생성. 실패하면 로그 경로 아래에 생성
	 * 
	 * @param subPath
	 */
	private void makeMmsMoAttachFileFolder(String subPath) {
		
		// subPath is joined by plain concatenation, so either moFilePath must end with a separator
		// or subPath must start with one.
		String fullPath = this.moFilePath + subPath;
		boolean isMade = FileUtil.makeDir(fullPath);
		
		// On failure the folder is made under the log path instead. The save step decides its own
		// location separately.
		if(isMade == false) {
			// Full Path 재생성
			fullPath = this.getMoFilePathUsingLogPath() + subPath;
			isMade = FileUtil.makeDir(fullPath);
			logger.info("AttachFile Folder make at log's path -----> fullPath: {}", fullPath);
		}
	}
	
	/**
	 * MMS Attach File 저장 후 저장된 폴더 경로 반환. 실패하면 로그 경로 아래에 저장
	 * 
	 * @param subPath
	 * @param uniqueFileName
	 * @param fileInfo
	 * @return
	 * @throws IOException
	 * @throws Exception
	 */
	private String saveMmsMoAttachFileAndGetFullPath(String subPath, String uniqueFileName, IBPduAttachFileInfo fileInfo) throws IOException, Exception {
		
		String fullPath = this.moFilePath + subPath;
		// If saving under moFilePath throws, the file is written under the log path. An exception
		// from that second save goes to the caller.
		try {
			FileUtil.saveFile(fullPath, uniqueFileName, fileInfo.getAttachFileContent().getValue());
		} catch(Exception ex1) {
			
			// Full Path 재생성
			fullPath = this.getMoFilePathUsingLogPath() + subPath;
			FileUtil.saveFile(fullPath, uniqueFileName, fileInfo.getAttachFileContent().getValue());
			logger.info("AttachFile saving as log's path -----> fullPath: {}, uniqueFileName: {}", fullPath, uniqueFileName);
		}
		
		return fullPath;
	}
	
	/**
	 * cf file 의 내용을 멤버변수에 setting
	 * 1. Oracle, MSSQL, MySQL, PostgreSQL의 Table, Procedure, View 명칭 셋팅한다.
	 * @throws IBException 
	 */
	private void readDBMSCF() throws IBException {
		// Every procedure name has an sp_em_ default used when db.cf lacks the key.
		cfSpCommonCheckPriv = dbConf.get("spname.common_checkprivilege", "sp_em_common_checkprivilege");
		
		cfSpSmoCreate = dbConf.get("spname.smo_create", "sp_em_smo_create");
		cfSpSmoLogCreate = dbConf.get("spname.smo_log_create", "sp_em_smo_log_create");
		cfSpSmoTranInsert = dbConf.get("spname.smo_tran_insert", "sp_em_smo_tran_insert");
		
		cfSpMmoCreate = dbConf.get("spname.mmo_create", "sp_em_mmo_create");
		cfSpMmoLogCreate = dbConf.get("spname.mmo_log_create", "sp_em_mmo_log_create");
		cfSpMmoTranInsert = dbConf.get("spname.mmo_tran_insert", "sp_em_mmo_tran_insert");
		cfSpMmoFileInsert = dbConf.get("spname.mmo_file_insert", "sp_em_mmo_file_insert");

		// nvl and trim turn a missing or blank gw.charset into "", which moString treats as "use
		// the default charset".
		cfGwCharset = StringUtil.nvl(emmaConf.get("gw.charset", "")).trim();
	}

	/**
	 * desc : Base class Destructor
	 */
	@Override
	public void close() {
		// Each statement is closed in its own try. A null statement or a failed close on one does
		// not stop the other from closing, and super.close() always runs.
		try {
			cstmtSMO.close();
			cstmtSMO = null;
		} catch (Exception ex2) {
		}
		
		try {
			cstmtMMO.close();
			cstmtMMO = null;
		} catch (Exception ex3) {
		}
		
		super.close();
	}
}

/* end of MODBHandler.java */
