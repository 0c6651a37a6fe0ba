/*
 * Declares the database operations on monitoring status rows, which are keyed by session or
 * machine ID, and builds the DBMS-specific handler that implements them. The static factory reads
 * db{index}.type from db.cf, builds the matching subclass and calls init(). Both init variants run
 * DBHandler's init and then load five names from db.cf keys under spname.mon_*. The name fields
 * stay null until an init variant has finished, so callers must obtain handlers through the
 * factory or initialise them first.
 */
package ib.emma.db;

import ib.emma.db.db2.DB2MONDBHandler;
import ib.emma.db.mariadb.MariaDBMONDBHandler;
import ib.emma.db.mssql.MSSQLMONDBHandler;
import ib.emma.db.mysql.MySQLMONDBHandler;
import ib.emma.db.oracle.OracleMONDBHandler;
import ib.emma.db.postgresql.PostgreSQLMONDBHandler;
import ib.emma.db.sybase.SYBASEMONDBHandler;
import ib.emma.db.tibero.TiberoMONDBHandler;
import ib.emma.session.SessionInfo;
import ib.emma.session.SessionManager;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;

public abstract class MONDBHandler extends DBHandler {
    protected String cfSpMonCreate	= null;
    
    protected String cfSpMonStatusInsert	= null;
    protected String cfSpMonStatusUpdate	= null;
    protected String cfSpmonStatusDeleteAll	= null;
    protected String cfSpmonStatusDelete	= null;

    public MONDBHandler() {
    }
    
    public MONDBHandler(int dbIndex) {
        super(dbIndex);
    }
    
    public static MONDBHandler getDBHander(int _dbIndex) throws IBException {

        MONDBHandler dbHandler	= null;

        // Assigns the static config field from DBHandler that every handler shares. A missing
        // db{index}.type key yields 1, so index 0 with no db0.type builds an Oracle handler.
        dbConf	= IBConfiguration.getInstance("db.cf");    
    
        // 1:Oracle 2:MSSQL 3:MySQL 5:PostgreSQL 6:DB2 7:Tibero 8:MariaDB 9:Sybase
        int dbType	= dbConf.getInt("db"+_dbIndex+".type", 1);

        // Type 4, and any value not listed, falls to the default branch, which builds a MySQL
        // handler. Each branch calls the no-session init() before the handler is returned.
        switch(dbType) {
            case 1:
                dbHandler	= new OracleMONDBHandler(_dbIndex);
                dbHandler.init();
                break;
             case 2:
                 dbHandler	= new MSSQLMONDBHandler(_dbIndex);
                 dbHandler.init();
                 break;
             case 3:
                 dbHandler	= new MySQLMONDBHandler(_dbIndex);
                 dbHandler.init();
                 break;
             case 5:
                 dbHandler	= new PostgreSQLMONDBHandler(_dbIndex);
                 dbHandler.init();
                 break;
             case 6:
                 dbHandler	= new DB2MONDBHandler(_dbIndex);
                 dbHandler.init();
                 break;
             case 7:
                 dbHandler	= new TiberoMONDBHandler(_dbIndex);
                 dbHandler.init();
                 break;
             case 8:
                 dbHandler	= new MariaDBMONDBHandler(_dbIndex);
                 dbHandler.init();
                 break;
             case 9:
             	 dbHandler = new SYBASEMONDBHandler(_dbIndex);
             	 dbHandler.init();
             	 break;
             default:
                 dbHandler	= new MySQLMONDBHandler(_dbIndex);
                 dbHandler.init();
        }
        
        return dbHandler;        
    }
    
    public void init() throws IBException {
        // The names are loaded only after the base init returns, so they remain null if it throws.
        super.init();
        readDBMSCF();        
    }
    
    public void init(SessionManager _sessManager) throws IBException {
        super.init(_sessManager);
        readDBMSCF();
    }
    
    /**
     * db.cf 에서 DBMS 관련 내용을 로딩한다.
     */
    private void readDBMSCF() throws IBException {
        // A missing key falls back to its sp_em_mon_* default. Unlike the MT handler, the values
        // are not trimmed.
        cfSpMonCreate 			= dbConf.get("spname.mon_create", "sp_em_mon_create");
        cfSpMonStatusInsert 	= dbConf.get("spname.mon_status_insert", "sp_em_mon_status_insert");
        cfSpMonStatusUpdate 	= dbConf.get("spname.mon_status_update", "sp_em_mon_status_update");
        cfSpmonStatusDeleteAll 	= dbConf.get("spname.mon_status_delete_all", "sp_em_mon_status_delete_all");
        cfSpmonStatusDelete 	= dbConf.get("spname.mon_status_delete", "sp_em_mon_status_delete");        
    }


    /*********************************************************************
     * ## MT 모니터링 정보 테이블과 관련된 추상 메쏘드
     **********************************************************************/
    public abstract boolean createMonTable() throws IBException;
    public abstract int updateStatus(SessionInfo sess) throws SysException;
    public abstract int insertStatus(SessionInfo sess) throws SysException;
    public abstract boolean deleteStatusAll(String _machineID) throws IBException;

}
