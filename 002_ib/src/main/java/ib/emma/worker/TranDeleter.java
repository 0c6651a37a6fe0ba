/*
 * Deletes rows from the SMT and MMT tran tables through an RPTDBHandler, but only inside a
 * configured daily time window. init reads the settings and picks the handler. run then waits
 * while EMMA.doWork is false, connects, creates the tables once, and keeps checking the window and
 * calling deleteTran. Each table is touched only when both its agent flag (set through the setters
 * before run) and the que.use.mtrpt setting are on. A DB error, or a handler that is neither
 * shared nor kept alive, closes the connection and clears isConnectedDB, which sends run back to
 * its outer loop to reconnect.
 */
package ib.emma.worker;

import ib.emma.db.RPTDBHandler;
import ib.emma.main.EMMA;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.ConvertUtil;
import ib.frame.util.DateUtil;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TABLE 삭제 worker
 * 
 * 
 */
public class TranDeleter extends IBDBThread {

	static final Logger logger = LoggerFactory.getLogger(TranDeleter.class);

	// RPT 처리자를 위한 DB 핸들러
	private RPTDBHandler dbHandler = null;

	// Agent Order에 따른 처리영역 구분
	private boolean auUseSmsMt;
	private boolean auUseMmsMt;

	// 환경설정 구분
	private boolean cfUseMtRpt;

	/**
	 * Timestamps in milliseconds. deleteTran runs the deletes only when currWorkTime minus
	 * lastWorkTime is at least cfTranDeleteInterval.
	 */
	private long lastWorkTime = 0;
	private long currWorkTime = 0;

	private String cfTranDeleteStartTime;
	private String cfTranDeleteEndTime;
	/**
	 * Held in milliseconds. trandeleter.interval is read in seconds and multiplied by 1000, so the
	 * default 60 becomes 60000. It sets the minimum gap between delete passes and also the sleep
	 * after each pass.
	 */
	private int cfTranDeleteInterval;
	/**
	 * Set by checkWorkingTime on each pass of the inner loop in run. If both bounds are five
	 * characters long, DateUtil.isWorkingTime decides. If both are empty, the value is always
	 * true. Any other pair, such as "9:00" and "18:00", makes it false, so no deletion ever runs.
	 */
	private boolean isTranDeleterWorkingTime = false; // TRAN 삭제 실행 시간 여부

	public TranDeleter() {
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param tg
	 *            : Thread Group
	 * @param name
	 *            : 스레드 이름
	 */
	public TranDeleter(ThreadGroup tg, String name) {
		super(tg, name);
	}

	public void setAuUseSmsMt(boolean auUseSmsMt) {
		this.auUseSmsMt = auUseSmsMt;

	}

	public void setAuUseMmsMt(boolean auUseMmsMt) {
		this.auUseMmsMt = auUseMmsMt;
	}

	public void init() throws IBException {
		super.init();
		readITACF();
		readDBMSCF();
	}

	private void readITACF() throws IBException {
		try {
			// MT 전송결과 수신여부
			String temp = StringUtil.nvl(emmaConf.get("que.use.mtrpt", "1"));
			// nvl runs before the boolean conversion; the default "1" turns the MT tables on.
			this.cfUseMtRpt = ConvertUtil.toBoolean(temp);

			// Trimming turns a blank setting into "", which matches the both-empty case in
			// checkWorkingTime.
			this.cfTranDeleteStartTime = emmaConf.get("runtime.trandeleter.start", "00:00").trim(); // 기본 00:00
			this.cfTranDeleteEndTime = emmaConf.get("runtime.trandeleter.end", "24:00").trim(); // 기본 24:00
			this.cfTranDeleteInterval = emmaConf.getInt("trandeleter.interval", 60) * 1000; // tran delete한 후 sleep하
																					// interval
		} catch (Exception e) {
			// Any exception while reading is wrapped in SysException, so init fails.
			throw new SysException(e.getMessage(), e);
		}
	}

	private void readDBMSCF() throws IBException {
		dbHandler = RPTDBHandler.getDBHander(cfDbIndex); // MT 최간전송결과
									// 수신 Database
	}

	public void shutdown() {
		if (dbHandler != null) {
			dbHandler.close();
		}
		logger.info("showdown is ok.");
	}

	public boolean connectDB() {
		try {
			logger.debug("Trying DB connection...");
			// A false return means connect threw nothing but also made no connection; run then
			// sleeps cfRetryInterval and tries again.
			isConnectedDB = dbHandler.connect();
			if (!isConnectedDB)
				return false;

			logger.debug("DB connection established.");
		} catch (DBException e) {
			logger.error("DBException occurred when connecting database.", e.getRootCause());
			if (dbHandler != null) {
				dbHandler.close();
			}
			isConnectedDB = false;
			return false;
		} catch (Exception e) {
			logger.error("Exception occurred when connecting database.", e);
			if (dbHandler != null) {
				dbHandler.close();
			}
			isConnectedDB = false;
			return false;
		}

		return true;
	}

	/**
	 * On failure it closes the handler and returns false. run then leaves isFirstRun true, so
	 * table creation is tried again after the next successful connect.
	 */
	public boolean initializeDB() {
		try {
			// 해당 TRAN 테이블 생성
			if (auUseSmsMt && cfUseMtRpt)
				dbHandler.createSmtTable();
			if (auUseMmsMt && cfUseMtRpt)
				dbHandler.createMmtTable();
			
			logger.info("DB connection established successfully.");
		} catch (DBException e) {
			logger.error("DBException occurred when initializing database.", e.getRootCause());
			if (dbHandler != null) {
				dbHandler.close();
			}
			isConnectedDB = false;
			return false;
		} catch (IBException e) {
			logger.error("IBException ", e.getRootCause());
			if (dbHandler != null) {
				dbHandler.close();
			}
			isConnectedDB = false;
			return false;
		}

		return true;
	}

	public void run() {
		// Makes table creation run once per thread rather than after every reconnect.
		boolean isFirstRun = true;
		logger.debug("running normally...");

		// 최후 작동한 시간값 초기화
		this.lastWorkTime = System.currentTimeMillis();

		while (!this.isInterrupted()) {

			// 기존 시간값 = 현재 시간값으로 업데이트
			refresLasthWorkTime();
			
			// 서버가 stop됐는지를 판별하는 flag
			if (EMMA.isShutdown) {
				logger.info("shutdown now...");
				break;
			}

			// HA상태를 판별하는 flag
			if (!EMMA.doWork) {
				logger.debug("HA not doWorking...");
				ThreadUtil.sleep(this.cfRetryInterval);
				continue;
			}

			// DB가 접속안되어있다면..
			if (!isConnectedDB) {
				if (!connectDB()) {
					ThreadUtil.sleep(this.cfRetryInterval);
					continue;
				}
			}

			// 최초 접속 시에만 테이블 생성 구문 실행
			if (isFirstRun) {
				if (!initializeDB()) {
					ThreadUtil.sleep(this.cfRetryInterval);
					continue;
				}
				isFirstRun = false;
			}

			// DB가 접속되구 작동해야햔다면...
			while (isConnectedDB && EMMA.doWork) {

				// 기존 시간값 = 현재 시간값으로 업데이트
				refresLasthWorkTime();

				// 서버가 stop됐는지를 판별하는 flag
				if (EMMA.isShutdown) {
					// This breaks only the inner loop; the outer loop checks the same flag and
					// exits run.
					logger.info("shutdown now...");
					break;
				}

				// 접속이 끊어졌당....
				if (!dbHandler.isConnected()) {
					// Clearing the flag ends the inner loop, and the outer loop reconnects after
					// its HA and shutdown checks.
					isConnectedDB = false;
					logger.info("disconnected DB...");
					break;
				}

				// TRanDeleter가 작동할 시간가 현재 시간임을 판별하는 flag
				checkWorkingTime();

				// TranDeleter가 작동해야할 시간바고 DB접속됬따면...
				if (isTranDeleterWorkingTime) {
					// TRAN 삭제 실행
					deleteTran();
				} else {
					logger.debug("this is not the time to run...");
					// 접속이 끊어졌당... 다른 db용도 사용안하구
					if (!dbHandler.getDbShareYn() && !dbHandler.getKeepAlive()) {
						// Outside the window, a handler that is neither shared with other work nor
						// kept alive is closed. The next pass through the outer loop reconnects.
						dbHandler.close();
						isConnectedDB = false;
					}

					// 또 다시 동작하기 위해서 interval 만큼 sleep
					ThreadUtil.sleep(this.cfTranDeleteInterval);
				}
			}
		}
	}

	/**
	 * TRanDeleter가 동작할 시간인지를 설졍해주는 함수
	 */
	public void checkWorkingTime() {
		// TRAN 삭제 시간체크
		if (this.cfTranDeleteStartTime.length() == 5 && this.cfTranDeleteEndTime.length() == 5)
			isTranDeleterWorkingTime = DateUtil.isWorkingTime(this.cfTranDeleteStartTime, this.cfTranDeleteEndTime);
		else if (this.cfTranDeleteStartTime.equals("") && this.cfTranDeleteEndTime.equals(""))
			isTranDeleterWorkingTime = true;
		else
			isTranDeleterWorkingTime = false;
	}

	/**
	 * 실제 TRAN 삭제하는 함수
	 */
	private int deleteTran() {
		// Sum of the counts returned by the SMT and MMT delete calls. A call that throws adds
		// nothing.
		int cnt = 0;

		// 한번씩만 작동하기 위해서
		this.currWorkTime = System.currentTimeMillis();
		// This gate keeps deletion to at most once per interval, even though run calls this method
		// on every pass.
		if ((this.currWorkTime - this.lastWorkTime) >= this.cfTranDeleteInterval) {

			// SMT 삭제구문 실행
			if (auUseSmsMt && cfUseMtRpt) {
				try {
					cnt += this.dbHandler.deleteSmtTranRslt();

					logger.debug("EMMA deleted from smt tran table.");
				} catch (DBException e) {

					if (!EMMA.isShutdown) {
						logger.error("DBException occurred when deleting EMMA from tran table.", e.getRootCause());
					}

					if (dbHandler != null) {
						dbHandler.close();
					}
					// A DB error drops the connection so that run reconnects. SysException and
					// other exceptions below are only logged and the connection is kept. No error
					// is logged once shutdown has begun.
					isConnectedDB = false;
				} catch (SysException e) {
					if (!EMMA.isShutdown) {
						logger.error("SysException occurred when deleting EMMA from tran table.", e.getRootCause());
					}
				} catch (Exception e) {
					if (!EMMA.isShutdown) {
						logger.error("Exception occurred when deleting EMMA from tran table.", e);
					}
				}
			}

			// MMT 삭제구문 실행
			if (auUseMmsMt && cfUseMtRpt) {
				try {
					// The MMT delete is attempted even if the SMT delete above failed.
					cnt += this.dbHandler.deleteMmtTranRslt();

					logger.debug("EMMA deleted from mmt tran table.");
				} catch (DBException e) {

					if (!EMMA.isShutdown) {
						logger.error("DBException occurred when deleting EMMA from tran table.", e.getRootCause());
					}

					if (dbHandler != null) {
						dbHandler.close();
					}
					isConnectedDB = false;
				} catch (SysException e) {
					if (!EMMA.isShutdown) {
						logger.error("SysException occurred when deleting EMMA from tran table.", e.getRootCause());
					}
				} catch (Exception e) {
					if (!EMMA.isShutdown) {
						logger.error("Exception occurred when deleting EMMA from tran table.", e);
					}
				}
			}

			// Set only after a pass that actually ran the deletes, which restarts the measurement
			// of the gap.
			this.lastWorkTime = System.currentTimeMillis();
		}

		// 접속이 끊어졌당... 다른 db용도 사용안하구
		if (!dbHandler.getDbShareYn() && !dbHandler.getKeepAlive()) {
			dbHandler.close();
			isConnectedDB = false;
		}
		// Sleeps the full interval after every call, whether or not anything was deleted.
		ThreadUtil.sleep(this.cfTranDeleteInterval);
		return cnt;
	}
}
