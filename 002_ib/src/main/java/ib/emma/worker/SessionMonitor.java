/*
 * Moves session status records from the session queue into the monitoring database on a worker
 * thread. init gets the DB handler and the session queue. run keeps a connection open; connectDB
 * creates the monitor table and, on the first success across all instances, clears this EMMA id's
 * status rows. Each pass of the inner loop calls fromQueToDB, which takes one packet, decodes it
 * into a SessionInfo, and inserts or updates its row depending on its process division code. A
 * failed write pushes the packet back onto the queue tail, and a DBException also drops the
 * connection so run reconnects.
 */
package ib.emma.worker;

import ib.emma.db.MONDBHandler;
import ib.emma.main.EMMA;
import ib.emma.session.SessionInfo;
import ib.frame.collection.IBQue;
import ib.frame.collection.factory.EmmaQueFactory;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.ThreadUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * session monitor<br>
 * 
 */
public class SessionMonitor extends IBDBThread {
	static final Logger logger = LoggerFactory.getLogger(SessionMonitor.class);

	private IBQue m_queSESS = null;
	
	private MONDBHandler dbHandler = null;

	// odds and ends...
	private static boolean isFirst = true;
	
	public SessionMonitor() {
	}

	public SessionMonitor(ThreadGroup tg, String name) {
		super(tg, name);
	}

	public void init() throws IBException {
		
		super.init();
		
		// read configuration file
		readEMMACF();
		
		// dbms configuration file
		readDBMSCF();
		
		// queue configuration
		m_queSESS = EmmaQueFactory.getSessQueInstance();
	}

	private void readEMMACF() throws IBException {
	}

	private void readDBMSCF() throws IBException {
		dbHandler = MONDBHandler.getDBHander(cfDbIndex);
	}

	public void shutdown() {
		if (dbHandler != null)
			dbHandler.close();
		
		if (m_queSESS != null)
			m_queSESS.close();

		logger.info("showdown is ok.");
	}

	public boolean connectDB() {
		// connection settling
		try {
			logger.debug("Trying DB connection...");
			isConnectedDB = dbHandler.connect();
			
			if (!isConnectedDB)
				return false;
			
			logger.debug("DB connection established.");

			// create session-monitor table
			dbHandler.createMonTable();
			
			// delete current session information only once
			if(isFirst) {
				// isFirst is static, so this delete runs once for all SessionMonitor instances,
				// and only after the monitor table exists. A failure before the flag is cleared
				// leaves it set for the next attempt.
				dbHandler.deleteStatusAll(cfEmmaId);
			}
			
			isFirst = false;
			
			logger.info("DB connection established successfully.");
			
			// returns true
			return true;
		} catch (DBException e) {
			logger.error("DBException occurred when connecting database.", e.getRootCause());
			if (dbHandler != null)
				dbHandler.close();
			isConnectedDB = false;
			return false;
		} catch (IBException e) {
			logger.error("IBException occurred when connecting database.", e.getRootCause());
			if (dbHandler != null)
				dbHandler.close();
			isConnectedDB = false;
			return false;
		}
	}

	// run thread
	public void run() {
		int iCnt = 0;
		
		logger.debug("running normally...");
		
		// Unlike the collector, this loop ignores EMMA.doWork and runs whenever the process is not
		// shutting down.
		LOOP: while (!this.isInterrupted() && !EMMA.isShutdown) {
			// connect database
			if (!isConnectedDB && !connectDB()) {
				ThreadUtil.sleep(cfRetryInterval);
				continue LOOP;
			}
			
			SUBLOOP: while (isConnectedDB && !EMMA.isShutdown) {
				// check connection
				if(!dbHandler.isConnected()) {
					isConnectedDB = false;
					break SUBLOOP;
				}
				
				// A result of 0 means the queue was empty or unreadable, so the thread waits
				// cfQuePollingInterval before the next read.
				iCnt = fromQueToDB();
				if(iCnt <= 0) {
					logger.debug("no data, sleep during polling interval.");
					ThreadUtil.sleep(cfQuePollingInterval);
				}
			}
		}
	}
	
	private int fromQueToDB() {
		int rptCnt = 0;
		SessionInfo sessInfo = null;
		byte[] buf = null;
		
		try {
			buf = m_queSESS.getFromHead(0);
		} catch(SysException e) {
			buf = null;
			if (!EMMA.isShutdown) {
				logger.error("SysException occurred when deque from queue.", e.getRootCause());
			}
			
			// After a read error, the queue instance is fetched again from the factory and read
			// with getFromHeadSession. If that also fails, buf stays null and the call reports no
			// work.
			try {
				m_queSESS = EmmaQueFactory.getSessQueInstance();
				buf = m_queSESS.getFromHeadSession();
			} catch(SysException ee) {
				if (!EMMA.isShutdown) {
					logger.error("SysException occurred when get queue instance", ee.getRootCause());
				}
			}
		} 
		
		if(buf != null) {
			try {
				sessInfo = new SessionInfo();

				// record to sessInfo
				sessInfo.decodePacket(buf);		
				if (logger.isTraceEnabled()) {
					logger.trace("updateStat() emmaId:     {}", sessInfo.getEmmaId());
					logger.trace("updateStat() prcDivi:     {}", sessInfo.getPrcDivi());
					logger.trace("updateStat() prcName:     {}", sessInfo.getPrcName());
					logger.trace("updateStat() prcPid:      {}", sessInfo.getPrcPid());
					logger.trace("updateStat() cntRecent1:  {}", sessInfo.getCntRecent1());
					logger.trace("updateStat() cntRecent10: {}", sessInfo.getCntRecent10());
				}
				
				// insert session of process
				if(sessInfo.getPrcDivi().equals("I")) {
					rptCnt = dbHandler.insertStatus(sessInfo);
				} else if(sessInfo.getPrcDivi().equals("U")) {
					rptCnt = dbHandler.updateStatus(sessInfo);
				}
				
				// Forces a nonzero count once a packet was consumed, even if no row changed, so
				// run reads the next packet at once instead of sleeping.
				if(rptCnt == 0) rptCnt++;
			} catch(DBException e) {
				if (!EMMA.isShutdown) {
					logger.error("DBException occurred when insert session info to database from queue.", e.getRootCause());
				}
				
				// back to the queue
				int retry = 0;
				// Retries the requeue up to 3 times, 10 ms apart. Whether or not it succeeds, the
				// handler is then closed and isConnectedDB cleared, so run reconnects.
				for(;;) {
					retry++;
					
					try {
						m_queSESS.putToTail(buf, buf.length);
					} catch(SysException e1) {
						if(retry >= 3) {
							logger.error("Can't enque message while m_queSESS.", e1.getRootCause());
						} else {
							logger.warn("message enque failed.", e1.getRootCause());
							ThreadUtil.sleepWithInterrupt(10);
						}
						
						if(retry < 3) {
							continue;
						}
					}
					
					// db reconnect
					if(dbHandler != null) dbHandler.close();
					isConnectedDB = false;
					break;
				} // end of for
			} catch(SysException e) {
				if (!EMMA.isShutdown) {
					logger.error("SysException occurred when insert session info to database from queue.", e.getRootCause());
				}
				
				// back to the queue
				int retry = 0;
				// Here a successful requeue ends the loop at once and the connection is kept.
				// After 3 failures the packet is dropped following an error log.
				for(;;) {
					retry++;
					
					try {
						m_queSESS.putToTail(buf, buf.length);
						break;
					} catch(SysException e1) {
						if(retry >= 3) {
							logger.error("Can't enque message while m_queSESS.", e1.getRootCause());
						} else {
							logger.warn("message enque failed.", e1.getRootCause());
							ThreadUtil.sleepWithInterrupt(10);
						}
					}
					
					// can't enque(queue closed)
					if(retry >= 3) {
						break;
					}
				} // end of for
			}
		} else {
			rptCnt = 0; // sleep quePollingInterval milliseconds
		}
		
		return rptCnt;
	}
}
