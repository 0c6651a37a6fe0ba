/*
 * Opens and caches one JDBC connection per database index, reading the driver, URL, credentials
 * and type for db<index> from db.cf. The credentials can be stored encrypted and Base64-encoded,
 * with the key built from auth.id in emma.cf, which can itself be stored encrypted. A DBS callback
 * may also supply the password. getConnection returns a cached connection while it is open and
 * otherwise builds a new one; close only closes the cached connection.
 */
package ib.emma.db;

import ib.emma.callback.IBCallbackManager;
import ib.emma.callback.IBDBSCallback;
import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.exception.DBException;
import ib.frame.exception.SysException;
import ib.frame.util.ConvertUtil;
import ib.frame.util.StringUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.naming.Context;
import javax.sql.DataSource;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GDBConnector {
	final static Logger logger = LoggerFactory.getLogger(GDBConnector.class);

	private static IBConfiguration dbConf = null;
	/**
	 * Slot i holds the connection for dbIndex i, and null entries pad gaps left when a higher
	 * index is opened first. A closed connection stays in its slot until it is reopened.
	 */
	private static ArrayList<Connection> connList = new ArrayList<Connection>();

	private static String driver = new String();
	private static String url = new String();
	private static String user = new String();
	private static String password = new String();
	/**
	 * Like driver, url, user and password, this is overwritten each time a new connection is
	 * opened, so getType reports the type of the most recently opened index, or 1 before any.
	 */
	private static int type = 1;
	private static boolean encrypted = false;
	private static boolean authEncrypted = false;

	public static int getType() {
		return type;
	}

	Context ic = null;
	DataSource ds = null;

	/**
	 * Get DB Connection
	 * 
	 * @param dbIndex
	 * @return
	 * @throws SQLException
	 * @throws DBException
	 */
	public static synchronized Connection getConnection(int dbIndex) throws SQLException, DBException {
		Connection conn = null;

		// connId가 지정되었을 때는 해당 Connection이 살아있으면 기존꺼 리턴
		synchronized (Connection.class) {
			// A negative index, or one past the end of the list, throws here; the exception is
			// ignored, so conn stays null and a new connection is opened.
			try {
				conn = connList.get(dbIndex);
			} catch (Exception e) {
				// 무시
			}

			if (conn == null || conn.isClosed()) {
				try {
					dbConf = IBConfiguration.getInstance("db.cf");
					driver = dbConf.get("db" + dbIndex + ".driver");
					url = dbConf.get("db" + dbIndex + ".url");
					user = dbConf.get("db" + dbIndex + ".user");
					password = dbConf.get("db" + dbIndex + ".password");
					type = dbConf.getInt("db" + dbIndex + ".type");

					IBConfiguration emmaConf = IBConfiguration.getInstance("emma.cf");
					String authId = emmaConf.get("auth.id");
					authEncrypted = emmaConf.get("auth.encrypted", "0").equals("1");

					if (authEncrypted) {
						String sk = "CHANGE_ME";
						sk = StringUtil.fillChar(sk, 32, 0, '0');
						IBSymmAESCipher aesCipher = new IBSymmAESCipher();
						aesCipher.init(false, sk.getBytes());
						byte[] unbase64AuthId = Base64.decode(authId);
						try {
							byte[] byteAuthId = aesCipher.doFinal(unbase64AuthId, 0);
							authId = new String(byteAuthId).trim();
						} catch (ib.frame.exception.SysException e) {
							// On failure authId keeps its raw configured value, which then feeds
							// the db.encrypted key below.
							System.out.println("Exception occurred when encryping emma.cf, " + e.getMessage());
						}
					}

					String temp = StringUtil.nvl(dbConf.get("db.encrypted", "0"));
					encrypted = ConvertUtil.toBoolean(temp);
					// User and password are Base64-decoded, passed through the cipher keyed from
					// authId plus a fixed suffix, and trimmed; a SysException from doFinal becomes
					// a DBException.
					if (encrypted) {
						// 복호화를 위한 secret key
						String sk = authId + "_EXAMPLECORP";
						sk = StringUtil.fillChar(sk, 32, 0, '0');
						IBSymmAESCipher aesCipher = new IBSymmAESCipher();
						aesCipher.init(false, sk.getBytes());

						// User 복호화
						byte[] unbase64User = Base64.decode(user);
						byte[] byteUser = aesCipher.doFinal(unbase64User, 0);
						user = new String(byteUser).trim();

						// Password 복호화
						byte[] unbase64Pwd = Base64.decode(password);
						byte[] bytePwd = aesCipher.doFinal(unbase64Pwd, 0);
						password = new String(bytePwd).trim();
					}
				} catch (ConfigurationException e) {
					throw new DBException(e.getMessage(), e);
				} catch (SysException e) {
					throw new DBException(e.getMessage(), e);
				}

				try {
					// DBS 모듈과 연동
					IBCallbackManager callbackManager = IBCallbackManager.getInstance();
					IBDBSCallback dbsCallback = callbackManager.getDbsCallbackInstance();

					// A non-null password from the callback replaces the configured one; any
					// exception here is only logged, and the configured password is used.
					if (callbackManager.getUseDbsCallback()) {
						// DBS 모듈에서 비밀번호 받아오기 위한 함수 호출
						String password2 = dbsCallback.getDBPassword(dbIndex, driver, url, user);
						if (password2 != null) {
							password = password2;
						}
					}
				} catch (Exception e) {
					logger.error("Exception occurred when processing DBSCallback getDBPassword()", e);
				}

				try {
					// 드라이버 로딩
					Class.forName(driver);
					// The driver class is loaded first so DriverManager can find it; any failure,
					// including a missing class, is rethrown as DBException.
					conn = DriverManager.getConnection(url, user, password);
				} catch (ClassNotFoundException e) {
					throw new DBException(e.getMessage(), e);
				} catch (SQLException e) {
					throw new DBException(e.getMessage(), e);
				} catch (Exception e) {
					throw new DBException(e.getMessage(), e);
				}
				if (conn == null || conn.isClosed()) {
					throw new DBException("DB Connection is not available!!!");
				}
				logger.info("getConnection() New database connection is created, OK");
				// ----- Connection 리스트의 dbIndex 위치에 저장
				if (dbIndex >= 0) {
					// Pads with nulls until the size equals dbIndex. For example, an empty list
					// and dbIndex 2 gets two nulls, and the else branch then appends conn at
					// position 2; if the slot already exists, it is replaced instead.
					while (connList.size() < dbIndex) {
						connList.add(null);
					}
				}
				if (dbIndex >= 0 && dbIndex < connList.size()) {
					connList.set(dbIndex, conn);
				} else {
					connList.add(conn);
				}
			}
		}
		return conn;
	}

	/**
	 * Connection Close
	 * 
	 * @param dbIndex
	 */
	public static synchronized void close(int dbIndex) {
		try {
			// The closed connection stays in connList, so the next getConnection sees isClosed()
			// and reopens it; a bad index is only logged.
			Connection conn = connList.get(dbIndex);
			if (conn != null && !conn.isClosed()) {
				synchronized (Connection.class) {
					conn.close();
				}
			}
		} catch (Exception ex) {
			logger.error("Exception occurred when closing database connection", ex);
		}
	}
}

/* end of GDBConnector.java */
