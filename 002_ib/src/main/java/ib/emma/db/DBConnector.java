/*
 * Opens JDBC connections for a numbered database entry in db.cf. Each getConnection call rereads
 * db.cf and emma.cf and can decrypt the user and password. The decryption key for those
 * credentials is built from auth.id, which may itself be encrypted. The driver class is loaded, a
 * configured DBS callback may replace the password, and DriverManager opens a new connection. The
 * last connection opened is kept in conn so that close can release it.
 */
package ib.emma.db;

import ib.emma.callback.IBCallbackManager;
import ib.emma.callback.IBDBSCallback;
import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.ConvertUtil;
import ib.frame.util.StringUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.naming.Context;
import javax.sql.DataSource;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DBMS 연결을 관리한다.
 */
public class DBConnector {
    static final Logger logger = LoggerFactory.getLogger(DBConnector.class);
    
    private static IBConfiguration dbConf= null;

	private Connection conn= null;
	private String driver= new String();
	private String url= new String();
	private String user= new String();
	private String password= new String();
	private boolean encrypted= false;
	
	Context ic= null;
	DataSource ds= null;
    
	private boolean authEncrypted= false;

    // for DBSCallback
    protected IBCallbackManager callbackManager= null;
    protected IBDBSCallback dbsCallback= null;

	public DBConnector() {
        this.callbackManager= IBCallbackManager.getInstance();
        
        try {
            this.dbsCallback= this.callbackManager.getDbsCallbackInstance();
        }
        catch( final IBException e ) {
            logger.error("reflection error["+this.dbsCallback+"]", e);
        }
	}
	
	/**
	 * 데이터베이스 Connection 객체 생성.
	 * 	- db.cf파일에서 db{index}.driver, db{index}.url, db{index}.user, db{index}.password 값을 읽어서 Connection 객체 생성
	 * 	- 호출할 때마다 새 Connection을 생성한다
	 * @param dbIndex - DB index
	 * @return Connection - 생성된 데이터베이스 Connection 객체
	 * @throws SQLException - 데이터베이스 접속 시 발생한 Exception
	 */	
	public Connection getConnection(int dbIndex) throws SQLException, DBException {
		try {
			// Configuration is reread on every call. For example, dbIndex 2 reads db2.driver,
			// db2.url, db2.user and db2.password.
			dbConf= IBConfiguration.getInstance("db.cf");
			this.driver= dbConf.get("db"+dbIndex+".driver");
			this.url= dbConf.get("db"+dbIndex+".url");

			this.user= dbConf.get("db"+dbIndex+".user");
			this.password= dbConf.get("db"+dbIndex+".password");

            IBConfiguration emmaConf= IBConfiguration.getInstance("emma.cf");

    		String authId = emmaConf.get("auth.id");
    		authEncrypted = emmaConf.get("auth.encrypted","0").equals("1");
    		// When auth.encrypted is "1", auth.id is Base64-decoded and AES-decrypted with a fixed
    		// key. The key string goes through StringUtil.fillChar with length 32 and '0' before
    		// its bytes are used.
    		if ( authEncrypted) {
    			String sk= "CHANGE_ME";
    			sk= StringUtil.fillChar(sk, 32, 0, '0');
    			IBSymmAESCipher aesCipher= new IBSymmAESCipher();
    			aesCipher.init(false, sk.getBytes());
    			byte[] unbase64AuthId= Base64.decode(authId);
    			try {
    				byte[] byteAuthId= aesCipher.doFinal(unbase64AuthId, 0);

    				authId = new String( byteAuthId );
    				authId= authId.trim();
    			}
    			catch( SysException e ) {
    	        	System.out.println("Exception occurred when encryping emma.cf, "+e.getMessage());
    			}
    		}

			//암호화 사용 여부
			String temp= StringUtil.nvl(dbConf.get("db.encrypted", "0"));
			encrypted= ConvertUtil.toBoolean(temp);
			
			// With db.encrypted on, the user and password are each Base64-decoded and decrypted
			// with one cipher. Its key is authId plus a fixed suffix, passed through fillChar to
			// 32. A failure here surfaces as DBException through the SysException catch.
			if(encrypted) {
                String sk= authId + "_EXAMPLECORP";
				sk= StringUtil.fillChar(sk, 32, 0, '0');
				
				IBSymmAESCipher aesCipher= new IBSymmAESCipher();
				aesCipher.init(false, sk.getBytes());
				byte[] unbase64User= Base64.decode(this.user);
				byte[] byteUser= aesCipher.doFinal(unbase64User, 0);
				this.user= new String( byteUser ).trim();
				byte[] unbase64Pwd= Base64.decode(this.password);
				byte[] bytePwd= aesCipher.doFinal(unbase64Pwd, 0);
				this.password= new String( bytePwd ).trim();
			}
		} catch (ConfigurationException e) {
			throw new DBException(e.getMessage(),e);
		} catch (SysException e) {
			throw new DBException(e.getMessage(),e);
		}

		try{
			// Loading the driver class by name registers it with DriverManager before the
			// connection attempt; an unknown class becomes DBException.
			Class.forName(this.driver);
		} catch (ClassNotFoundException e) {
			throw new DBException(e.getMessage(),e);
		}
		
        try {
            // When the callback manager enables it, the DBS callback can supply the password for
            // this index, driver, URL and user. A null result keeps the configured password, and
            // any exception is logged while the connection still proceeds with the current
            // password.
            if(this.callbackManager.getUseDbsCallback()) {
                final String password_= dbsCallback.getDBPassword(dbIndex, this.driver, this.url, this.user);
                
                if(password_!= null) this.password= password_;
            }
        }
        catch (final Exception e) {
            logger.error("Exception occurred when processing DBSCallback getDBPassword()", e);
        }
		
		// Every call opens a new connection and stores it in conn, replacing the reference to any
		// earlier one; close acts only on the latest.
		conn= DriverManager.getConnection(this.url, this.user, this.password);
        logger.info("New database connection is created, OK");

        if (conn == null || conn.isClosed()) {
            throw new DBException("DB Connection is not available!!!");
        }

		return conn;
	}

	/**
	 * 데이터베이스 Connection 객체 해제.
	 *  - getConnection()  메소드에 의해 생성된 DB Connection 객체를 해제시킨다.
	 */
	public void close() {
		try {
			// Closing a null or already closed connection does nothing; any exception is logged,
			// not thrown.
			if (conn != null && !conn.isClosed()) {
				conn.close();
				conn = null;
				logger.info("DB connection is closed!");
			}
		} catch (Exception ex) {
			logger.error("Exception occurred when closing database connection", ex);
		}		
	}

	public static void main(String[] args) {
		try {
			DBConnector connector= new DBConnector();
			
			Connection conn= connector.getConnection(0);
			
			conn.close();
			System.out.println("conn is closed1!");
			
			// The first close has already closed conn, so this guard normally skips the second
			// close and its message.
			if (conn != null && !conn.isClosed()) {
				conn.close();
				System.out.println("conn is closed2!");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
