/*
 * Abstract base for database handlers that create statistics tables, run statistics procedures and
 * move SMT and MMT rows to past-log tables, with one subclass per database product. getDBHander
 * reads db<index>.type from db.cf into the shared dbConf, builds the matching subclass and calls
 * init. init runs the common DBHandler setup and then loads the stored-procedure names from that
 * same dbConf.
 */
package ib.emma.db;

import ib.emma.db.db2.DB2JSCDBHandler;
import ib.emma.db.mariadb.MariaDBJSCDBHandler;
import ib.emma.db.mssql.MSSQLJSCDBHandler;
import ib.emma.db.mysql.MySQLJSCDBHandler;
import ib.emma.db.oracle.OracleJSCDBHandler;
import ib.emma.db.postgresql.PostgreSQLJSCDBHandler;
import ib.emma.db.sybase.SYBASEJSCDBHandler;
import ib.emma.db.tibero.TiberoJSCDBHandler;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.IBException;

public abstract class JSCDBHandler extends DBHandler {
	// Oracle, MSSQL, MySQL, PostgreSQL의 Table, Procedure, View 명칭
	protected String cfSpStatCreate = null;
	protected String cfSpStatExecute = null;

	protected String cfSpSmtTranLogMovePast = null;
	protected String cfSpSmtClientLogMovePast = null;

	protected String cfSpMmtTranLogMovePast = null;
	protected String cfSpMmtClientLogMovePast = null;

	// -----------------------------------------------------------------
	// desc : Base class constructor
	// -----------------------------------------------------------------
	public JSCDBHandler() {
	}

	// -----------------------------------------------------------------
	// desc : Base class constructor
	// -----------------------------------------------------------------
	public JSCDBHandler(int _dbIndex) {
		super(_dbIndex);
	}

	// -----------------------------------------------------------------
	// desc : Factory method로부터 구체 Object 생성 및 에러 처리
	// -----------------------------------------------------------------
	public static JSCDBHandler getDBHander(int _dbIndex) throws IBException {
		JSCDBHandler dbHandler = null;

		dbConf = IBConfiguration.getInstance("db.cf");
		// A missing key gives 1, which selects Oracle.
		int dbType = dbConf.getInt("db" + _dbIndex + ".type", 1);

		// Types map as 1 Oracle, 2 MSSQL, 3 MySQL, 5 PostgreSQL, 6 DB2, 7 Tibero, 8 MariaDB and 9
		// Sybase; any other value, such as 4, falls to default and gets a MySQL handler.
		switch (dbType) {
		case 1:
			dbHandler = new OracleJSCDBHandler(_dbIndex);
			// Every branch calls init before returning, so callers receive a handler with its
			// procedure names loaded; an IBException from init propagates, and no handler is
			// returned.
			dbHandler.init();
			break;
		case 2:
			dbHandler = new MSSQLJSCDBHandler(_dbIndex);
			dbHandler.init();
			break;
		case 3:
			dbHandler = new MySQLJSCDBHandler(_dbIndex);
			dbHandler.init();
			break;

		case 5:
			dbHandler = new PostgreSQLJSCDBHandler(_dbIndex);
			dbHandler.init();
			break;
		case 6:
			dbHandler = new DB2JSCDBHandler(_dbIndex);
			dbHandler.init();
			break;
		case 7:
			dbHandler = new TiberoJSCDBHandler(_dbIndex);
			dbHandler.init();
			break;
		case 8:
			dbHandler = new MariaDBJSCDBHandler(_dbIndex);
			dbHandler.init();
			break;
		case 9:
			dbHandler = new SYBASEJSCDBHandler(_dbIndex);
			dbHandler.init();
			break;

		default:
			dbHandler = new MySQLJSCDBHandler(_dbIndex);
			dbHandler.init();
			break;
		}

		// Never null here, since every path through the switch assigns a handler.
		return dbHandler;
	}

	// -----------------------------------------------------------------
	// desc : 공통 변수와 함수를 초기화하고, 상속받은 객체가 자신의 정보를 셋팅함.
	// -----------------------------------------------------------------
	@Override
	public void init() throws IBException {
		// Common setup runs first; readDBMSCF then reads dbConf, which getDBHander has already
		// pointed at db.cf when the factory is used.
		super.init();
		readDBMSCF();
	}

	// -----------------------------------------------------------------
	// desc : 1. Oracle, MSSQL, MySQL, PostgreSQL의 Table, Procedure, View 명칭 셋팅한다.
	// -----------------------------------------------------------------
	private void readDBMSCF() throws IBException {
		// Each key falls back to a built-in name; for example, with no
		// spname.smt_tran_log_move_past entry the field becomes sp_em_smt_tran_log_move_past.
		cfSpSmtTranLogMovePast = dbConf.get("spname.smt_tran_log_move_past", "sp_em_smt_tran_log_move_past");
		cfSpSmtClientLogMovePast = dbConf.get("spname.smt_client_log_move_past", "sp_em_smt_client_log_move_past");

		cfSpMmtTranLogMovePast = dbConf.get("spname.mmt_tran_log_move_past", "sp_em_mmt_tran_log_move_past");
		cfSpMmtClientLogMovePast = dbConf.get("spname.mmt_client_log_move_past", "sp_em_mmt_client_log_move_past");

		cfSpStatCreate = dbConf.get("spname.stat_create", "sp_em_stat_create");
		cfSpStatExecute = dbConf.get("spname.stat_execute", "sp_em_stat_execute");
	}

	// -----------------------------------------------------------------
	// desc : 1. Oracle, MSSQL, MySQL, PostgreSQL을 구분한 StatTable 생성
	// -----------------------------------------------------------------
	public abstract boolean createStatisticsTable() throws IBException;

	// -----------------------------------------------------------------
	// desc : 1. Oracle, MSSQL, MySQL, PostgreSQL을 구분한 statistics stored
	// procedure 실행
	// -----------------------------------------------------------------
	public abstract boolean executeStatistics(boolean smt, boolean mmt, boolean tranLog, boolean clientLog, boolean stat)
			throws IBException;

	// -----------------------------------------------------------------
	// desc : 1. Oracle, MSSQL, MySQL, PostgreSQL의 move 로직 구현
	// -----------------------------------------------------------------
	public abstract int moveSmtToLogPast() throws IBException;

	// -----------------------------------------------------------------
	// desc : 1. Oracle, MSSQL, MySQL, PostgreSQL의 move 로직 구현
	// -----------------------------------------------------------------
	public abstract int moveMmtToLogPast() throws IBException;
}

/* end of JSCDBHandler.java */
