/*
 * Starts, watches and stops the worker threads of a message-sending process, with each worker kind
 * kept in its own ThreadGroup and its own map. Each run method builds workers from the flags and
 * counts given at construction, then starts them and records them by key. The key is a database
 * index, a session index, or "process-db" for distributors. Each check method calls checkHangUp on
 * its Integer-keyed map, then compares the group's active count with the map size and, only when
 * they differ, replaces dead entries under the same key with the same settings. The shutdown
 * methods interrupt and shut down each worker, and closeMtQueue closes the per-database queues the
 * workers use.
 */
package ib.emma.threadfacade;

import ib.emma.worker.IBThread;
import ib.emma.worker.LogTransfer;
import ib.emma.worker.MMSMTCollector;
import ib.emma.worker.MTDistributor;
import ib.emma.worker.MTRPTReceiver;
import ib.emma.worker.MTSender;
import ib.emma.worker.SMSMTCollector;
import ib.emma.worker.SessionMonitor;
import ib.emma.worker.TranDeleter;
import ib.frame.collection.IBQue;
import ib.frame.collection.factory.EmmaQueFactory;
import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.ThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MTThreadFacade {

	static final Logger logger = LoggerFactory.getLogger(MTThreadFacade.class);

	/**
	 * Number of database indexes, read from "db.count" in db.cf with a default of 1. It sets how
	 * many collectors, log transfers and deleters start, how many distributor sets start, and how
	 * many queue sets closeMtQueue closes.
	 */
	private int cfDbCount = 1;

	/**
	 * These three feature flags are copied into every worker built here. closeMtQueue also uses
	 * them to choose which slow queues to close.
	 */
	private boolean useSmsMt;
	private boolean useCallback;
	private boolean useMmsMt;

	/**
	 * Number of MTSender threads to start. It stays 0 until the setter is called, and then
	 * runMTSender starts none.
	 */
	private short cntSessionMt;
	/**
	 * Number of MTRPTReceiver threads to start, likewise 0 until set.
	 */
	private short cntSessionReport;

	/**
	 * Address strings handed round-robin to senders and receivers. The setter stores the caller's
	 * list reference as is.
	 */
	private ArrayList<String> address = null;

	/**
	 * Keyed by database index. checkSMSMTCollector puts replacements under the same key, so the
	 * map size stays equal to the number of workers started.
	 */
	private HashMap<Integer, SMSMTCollector> mapSMSMTCollector = new HashMap<Integer, SMSMTCollector>();
	private HashMap<Integer, MMSMTCollector> mapMMSMTCollector = new HashMap<Integer, MMSMTCollector>();
	/**
	 * Keyed by "processIndex-dbIndex" strings. It is the only String-keyed worker map, so it
	 * cannot be passed to checkHangUp.
	 */
	private HashMap<String, MTDistributor> mapMTDistributor = new HashMap<String, MTDistributor>();
	/**
	 * Keyed by session index 0..cntSessionMt-1. The receiver map below is keyed the same way by
	 * report session index.
	 */
	private HashMap<Integer, MTSender> mapMTSender = new HashMap<Integer, MTSender>();
	private HashMap<Integer, MTRPTReceiver> mapMTRPTReceiver = new HashMap<Integer, MTRPTReceiver>();
	private HashMap<Integer, LogTransfer> mapLogTransfer = new HashMap<Integer, LogTransfer>();
	private HashMap<Integer, TranDeleter> mapTranDeleter = new HashMap<Integer, TranDeleter>();

	/**
	 * One group per worker kind, so that activeCount counts only that kind. Java documents
	 * activeCount as an estimate, so it serves only as a trigger for the full isAlive scan.
	 */
	private ThreadGroup tgSMSMTCollector = new ThreadGroup("TG_SMSMTCOLLECTOR");
	private ThreadGroup tgMMSMTCollector = new ThreadGroup("TG_MMSMTCOLLECTOR");
	private ThreadGroup tgMTDistributor = new ThreadGroup("TG_MTDISTRIBUTOR");
	private ThreadGroup tgMTSender = new ThreadGroup("TG_MTSENDER");
	private ThreadGroup tgMTRPTReceiver = new ThreadGroup("TG_MTRPTRECEIVER");
	private ThreadGroup tgLogTransfer = new ThreadGroup("TG_LOGTRANSFER");
	private ThreadGroup tgTranDeleter = new ThreadGroup("TG_TRANDELETER");

	/**
	 * The single session monitor. It is null before runSessionMonitor and again after
	 * shutdownSessionMonitor.
	 */
	private SessionMonitor sessMonitor = null;
	/**
	 * Number of distributor threads per database index, read from "process.cnt.mtdistributor" in
	 * emma.cf with a default of 1.
	 */
	private int processCntMtdistributor = 1;

	/**
	 * Reads both configuration files at construction, so a ConfigurationException from
	 * IBConfiguration stops creation before any thread exists.
	 */
	public MTThreadFacade(boolean useSmsMt, boolean useCallback, boolean useMmsMt) throws ConfigurationException {
		this.useSmsMt = useSmsMt;
		this.useCallback = useCallback;
		this.useMmsMt = useMmsMt;
		IBConfiguration dbConf = IBConfiguration.getInstance("db.cf");
		this.cfDbCount = dbConf.getInt("db.count", 1);
		IBConfiguration emmaConf = IBConfiguration.getInstance("emma.cf");
		this.processCntMtdistributor = emmaConf.getInt("process.cnt.mtdistributor", 1);
	}

	public void setCntSessionMt(short cntSessionMt) {
		this.cntSessionMt = cntSessionMt;
	}

	public void setCntSessionReport(short cntSessionReport) {
		this.cntSessionReport = cntSessionReport;
	}

	public void setAddress(ArrayList<String> address) {
		this.address = address;
	}

	/**
	 * Starts one collector per database index. Each one is configured, then init, then start, and
	 * is stored only after start. If init throws, the exception propagates and collectors started
	 * earlier stay in the map and keep running.
	 */
	public boolean runSMSMTCollector() throws IBException {

		for (int i = 0; i < this.cfDbCount; i++) {

			SMSMTCollector newSMSMTCollector = new SMSMTCollector(this.tgSMSMTCollector, "SMSMTCollector-" + i);
			newSMSMTCollector.setDbIndex(i);
			newSMSMTCollector.setUseSmsMt(this.useSmsMt);
			newSMSMTCollector.setUseCallback(this.useCallback);
			newSMSMTCollector.init();
			newSMSMTCollector.start();
			this.mapSMSMTCollector.put(i, newSMSMTCollector);

			// Pauses between starts so that the collectors do not all initialise at the same
			// moment.
			ThreadUtil.sleep(300);
		}

		return true;
	}

	/**
	 * Returns true on every path that does not throw. For example, with cfDbCount 2 and collector
	 * 1 dead, groupCnt is 1 and mapCnt is 2, so the scan runs. It finds key 1 not alive and starts
	 * "SMSMTCollector-1" with db index 1 taken from the old object.
	 */
	public boolean checkSMSMTCollector() throws IBException {
		checkHangUp(this.mapSMSMTCollector);

		int groupCnt = this.tgSMSMTCollector.activeCount();
		int mapCnt = this.mapSMSMTCollector.size();

		if (mapCnt != groupCnt) {
			Iterator<Integer> it = this.mapSMSMTCollector.keySet().iterator();

			while (it.hasNext()) {
				int key = it.next().intValue();
				SMSMTCollector oldSMSMTCollector = this.mapSMSMTCollector.get(key);
				if (oldSMSMTCollector == null || oldSMSMTCollector.isAlive() == false) {

					logger.error("SMSMTCollector is not alived, now recreate");

					SMSMTCollector newSMSMTCollector = new SMSMTCollector(this.tgSMSMTCollector, "SMSMTCollector-" + key);
					newSMSMTCollector.setDbIndex(oldSMSMTCollector.getDbIndex());
					newSMSMTCollector.setUseSmsMt(this.useSmsMt);
					newSMSMTCollector.setUseCallback(this.useCallback);
					newSMSMTCollector.init();
					newSMSMTCollector.start();
					// Putting under a key already in the map does not change the HashMap's
					// structure, so the keySet iterator in use stays valid.
					this.mapSMSMTCollector.put(key, newSMSMTCollector);

				}
			}

			return true;
		}

		return true;
	}

	/**
	 * Entries are not removed from the map, so the stopped objects stay reachable through it after
	 * shutdown.
	 */
	public void shutdownSMSMTCollector() {
		Iterator<Integer> it = this.mapSMSMTCollector.keySet().iterator();

		while (it.hasNext()) {
			int key = it.next().intValue();
			SMSMTCollector oldSMSMTCollector = this.mapSMSMTCollector.get(key);

			if (oldSMSMTCollector != null) {
				oldSMSMTCollector.interrupt();
				oldSMSMTCollector.shutdown();
				oldSMSMTCollector = null;
			}

		}

	}

	/**
	 * Works like runSMSMTCollector, but passes only the MMS flag to each collector.
	 */
	public boolean runMMSMTCollector() throws IBException {

		for (int i = 0; i < this.cfDbCount; i++) {
			MMSMTCollector newMMSMTCollector = new MMSMTCollector(this.tgMMSMTCollector, "MMSMTCollector-" + i);
			newMMSMTCollector.setDbIndex(i);
			newMMSMTCollector.setUseMmsMt(this.useMmsMt);
			newMMSMTCollector.init();
			newMMSMTCollector.start();
			this.mapMMSMTCollector.put(i, newMMSMTCollector);

			ThreadUtil.sleep(300);
		}

		return true;
	}

	/**
	 * Same trigger-then-scan scheme as checkSMSMTCollector. A replacement takes its db index from
	 * the dead collector it replaces.
	 */
	public boolean checkMMSMTCollector() throws IBException {
		checkHangUp(this.mapMMSMTCollector);

		int groupCnt = this.tgMMSMTCollector.activeCount();
		int mapCnt = this.mapMMSMTCollector.size();

		if (mapCnt != groupCnt) {
			Iterator<Integer> it = this.mapMMSMTCollector.keySet().iterator();

			while (it.hasNext()) {
				int key = it.next().intValue();
				MMSMTCollector oldMMSMTCollector = this.mapMMSMTCollector.get(key);
				if (oldMMSMTCollector == null || oldMMSMTCollector.isAlive() == false) {

					logger.error("MMSMTCollector is not alived, now recreate");

					MMSMTCollector newMMSMTCollector = new MMSMTCollector(this.tgMMSMTCollector, "MMSMTCollector-" + key);
					newMMSMTCollector.setDbIndex(oldMMSMTCollector.getDbIndex());
					newMMSMTCollector.setUseMmsMt(this.useMmsMt);
					newMMSMTCollector.init();
					newMMSMTCollector.start();
					this.mapMMSMTCollector.put(key, newMMSMTCollector);
				}

			}
			return true;
		}

		return true;
	}

	public void shutdownMMSMTCollector() {
		Iterator<Integer> it = this.mapMMSMTCollector.keySet().iterator();

		while (it.hasNext()) {
			int key = it.next().intValue();
			MMSMTCollector oldMMSMTCollector = this.mapMMSMTCollector.get(key);

			if (oldMMSMTCollector != null) {
				oldMMSMTCollector.interrupt();
				oldMMSMTCollector.shutdown();
				oldMMSMTCollector = null;
			}

		}
	}

	/**
	 * The outer loop runs over db indexes and the inner loop over process indexes. For example,
	 * with cfDbCount 2 and processCntMtdistributor 3, it starts six threads keyed "0-0", "1-0",
	 * "2-0", "0-1", "1-1" and "2-1".
	 */
	public boolean runMTDistributor() throws IBException {

		for (int i = 0; i < this.cfDbCount; i++) {

			for (int prcIdx = 0; prcIdx < this.processCntMtdistributor; prcIdx++) {
				String key = prcIdx + "-" + i;
				MTDistributor newMTDistributor = new MTDistributor(this.tgMTDistributor, "MTDistributor-" + key);
				newMTDistributor.setDbIndex(i);
				newMTDistributor.setAuUseSmsMt(this.useSmsMt);
				newMTDistributor.setAuUseCallback(this.useCallback);
				newMTDistributor.setAuUseMmsMt(this.useMmsMt);
				newMTDistributor.init();
				newMTDistributor.start();
				this.mapMTDistributor.put(key, newMTDistributor);

				ThreadUtil.sleep(300);
			}
		}

		return true;
	}

	/**
	 * There is no checkHangUp call here, because checkHangUp accepts only Integer-keyed maps and
	 * this map is keyed by String.
	 */
	public boolean checkMTDistributor() throws IBException {

		int groupCnt = this.tgMTDistributor.activeCount();
		int mapCnt = this.mapMTDistributor.size();

		if (mapCnt != groupCnt) {
			Iterator<String> it = this.mapMTDistributor.keySet().iterator();

			while (it.hasNext()) {
				String key = it.next();
				MTDistributor oldMTDistributor = this.mapMTDistributor.get(key);

				if (oldMTDistributor == null || oldMTDistributor.isAlive() == false) {

					logger.error("MTDistributor is not alived, now recreate");

					MTDistributor newMTDistributor = new MTDistributor(this.tgMTDistributor, "MTDistributor-" + key);

					// key is "<process index>-<db index>"
					String[] split = key.split("-");
					// The second part of the key is the db index, so key "2-1" gives db index 1.
					// The process index is kept only through the reused key and name.
					int	dbIndex = Integer.parseInt(split[1]);
					
					newMTDistributor.setDbIndex(dbIndex);
					newMTDistributor.setAuUseSmsMt(this.useSmsMt);
					newMTDistributor.setAuUseCallback(this.useCallback);
					newMTDistributor.setAuUseMmsMt(this.useMmsMt);
					newMTDistributor.init();
					newMTDistributor.start();
					this.mapMTDistributor.put(key, newMTDistributor);
				}
			}

			return true;
		}

		return true;
	}

	public void shutdownMTDistributor() {
		Iterator<String> it = this.mapMTDistributor.keySet().iterator();

		while (it.hasNext()) {
			String key = it.next();
			MTDistributor oldMTDistributor = this.mapMTDistributor.get(key);

			if (oldMTDistributor != null) {
				oldMTDistributor.interrupt();
				oldMTDistributor.shutdown();
				oldMTDistributor = null;
			}

		}

	}

	/**
	 * Throws before starting anything if sessions are requested but no address is configured.
	 * Session i gets address i % size, so 5 sessions over 2 addresses get address indexes 0, 1, 0,
	 * 1, 0.
	 */
	public boolean runMTSender() throws IBException {
		String ipport = "";
		int idx = 0;

		if (this.cntSessionMt > 0 && this.address.size() < 1) {
			throw new SysException("runMTSender() IMMG Server(G/W) Information is not exist.");
		}

		for (int i = 0; i < this.cntSessionMt; i++) {

			idx = i % address.size();
			ipport = address.get(idx);
			MTSender newMTSender = new MTSender(this.tgMTSender, "MTSender-" + i);
			// Each sender receives the total database count rather than a single index.
			newMTSender.setDbCount(this.cfDbCount);
			newMTSender.setUseSmsMt(this.useSmsMt);
			newMTSender.setUseCallback(this.useCallback);
			newMTSender.setUseMmsMt(this.useMmsMt);
			newMTSender.init(ipport);
			newMTSender.start();
			this.mapMTSender.put(i, newMTSender);
			idx++;
			ThreadUtil.sleep(300);
		}

		return true;
	}

	/**
	 * A replacement sender is initialised with the old sender's getIpPort value, so it keeps the
	 * address that the round-robin gave to that session.
	 */
	public boolean checkMTSender() throws IBException {
		checkHangUp(this.mapMTSender);
		int groupCnt = this.tgMTSender.activeCount();
		int mapCnt = this.mapMTSender.size();

		if (mapCnt != groupCnt) {
			Iterator<Integer> it = this.mapMTSender.keySet().iterator();

			while (it.hasNext()) {
				int key = it.next().intValue();
				MTSender oldMTSender = this.mapMTSender.get(key);
				if (oldMTSender == null || oldMTSender.isAlive() == false) {

					logger.error("MTSender is not alived, now recreate {}", "Thread-" + key);

					MTSender newMTSender = new MTSender(this.tgMTSender, "MTSender-" + key);
					newMTSender.setDbCount(this.cfDbCount);
					newMTSender.setUseSmsMt(this.useSmsMt);
					newMTSender.setUseCallback(this.useCallback);
					newMTSender.setUseMmsMt(this.useMmsMt);
					newMTSender.init(oldMTSender.getIpPort());
					newMTSender.start();
					this.mapMTSender.put(key, newMTSender);

				}
			}

			return true;
		}

		return true;
	}

	public void shutdownMTSender() {
		Iterator<Integer> it = this.mapMTSender.keySet().iterator();

		while (it.hasNext()) {
			int key = it.next().intValue();
			MTSender oldMTSender = this.mapMTSender.get(key);

			if (oldMTSender != null) {
				oldMTSender.interrupt();
				oldMTSender.shutdown();
				oldMTSender = null;
			}
		}

	}

	/**
	 * Uses the same address check and round-robin assignment as runMTSender, with the report
	 * session count. For example, 3 report sessions over 3 addresses get one address each.
	 */
	public boolean runMTRPTReceiver() throws IBException {
		String ipport = "";
		int idx = 0;

		if (this.cntSessionReport > 0 && this.address.size() < 1) {
			throw new SysException("runMTRPTReceiver() IMMG Server(G/W) Information is not exist.");
		}

		for (int i = 0; i < this.cntSessionReport; i++) {
			idx = i % address.size();
			ipport = address.get(idx);
			MTRPTReceiver newMTRPTReceiver = new MTRPTReceiver(this.tgMTRPTReceiver, "MTRPTReceiver-" + i);
			newMTRPTReceiver.setUseSmsMt(this.useSmsMt);
			newMTRPTReceiver.setUseCallback(this.useCallback);
			newMTRPTReceiver.setUseMmsMt(this.useMmsMt);
			newMTRPTReceiver.init(ipport);
			newMTRPTReceiver.start();
			this.mapMTRPTReceiver.put(i, newMTRPTReceiver);
			idx++;

			ThreadUtil.sleep(300);
		}

		return true;
	}

	/**
	 * A replacement receiver reuses the dead receiver's address through getIpPort, in the same way
	 * as checkMTSender.
	 */
	public boolean checkMTRPTReceiver() throws IBException {
		checkHangUp(this.mapMTRPTReceiver);

		int groupCnt = this.tgMTRPTReceiver.activeCount();
		int mapCnt = this.mapMTRPTReceiver.size();

		if (mapCnt != groupCnt) {
			Iterator<Integer> it = this.mapMTRPTReceiver.keySet().iterator();

			while (it.hasNext()) {
				int key = it.next().intValue();
				MTRPTReceiver oldMTRPTReceiver = this.mapMTRPTReceiver.get(key);

				if (oldMTRPTReceiver == null || oldMTRPTReceiver.isAlive() == false) {

					logger.error("MTRPTReceiver is not alived, now recreate {}", "Thread-" + key);

					MTRPTReceiver newMTRPTReceiver = new MTRPTReceiver(this.tgMTRPTReceiver, "MTRPTReceiver-" + key);
					newMTRPTReceiver.setUseSmsMt(this.useSmsMt);
					newMTRPTReceiver.setUseCallback(this.useCallback);
					newMTRPTReceiver.setUseMmsMt(this.useMmsMt);
					newMTRPTReceiver.init(oldMTRPTReceiver.getIpPort());
					newMTRPTReceiver.start();
					this.mapMTRPTReceiver.put(key, newMTRPTReceiver);
				}
			}
			return true;
		}

		return true;
	}

	public void shutdownMTRPTReceiver() {
		Iterator<Integer> it = this.mapMTRPTReceiver.keySet().iterator();

		while (it.hasNext()) {
			int key = it.next().intValue();
			MTRPTReceiver oldMTRPTReceiver = this.mapMTRPTReceiver.get(key);

			if (oldMTRPTReceiver != null) {
				oldMTRPTReceiver.interrupt();
				oldMTRPTReceiver.shutdown();
				oldMTRPTReceiver = null;
			}
		}

	}

	/**
	 * Starts one log transfer per database index, passing all three feature flags.
	 */
	public boolean runLogTransfer() throws IBException {

		for (int i = 0; i < this.cfDbCount; i++) {
			// 1. Log Transfer 실행
			LogTransfer newLogTransfer = new LogTransfer(this.tgLogTransfer, "LogTransfer-" + i);
			newLogTransfer.setDbIndex(i);
			newLogTransfer.setAuUseSmsMt(this.useSmsMt);
			newLogTransfer.setAuUseCallback(this.useCallback);
			newLogTransfer.setAuUseMmsMt(this.useMmsMt);
			newLogTransfer.init();
			newLogTransfer.start();
			this.mapLogTransfer.put(i, newLogTransfer);

			ThreadUtil.sleep(300);
		}

		return true;
	}

	/**
	 * Same trigger-then-scan scheme. Replacements reuse the dead worker's db index and the current
	 * flags.
	 */
	public boolean checkLogTransfer() throws IBException {
		checkHangUp(this.mapLogTransfer);
		int groupCnt = this.tgLogTransfer.activeCount();
		int mapCnt = this.mapLogTransfer.size();

		if (mapCnt != groupCnt) {
			Iterator<Integer> it = this.mapLogTransfer.keySet().iterator();

			while (it.hasNext()) {
				int key = it.next().intValue();
				LogTransfer oldLogTransfer = this.mapLogTransfer.get(key);

				if (oldLogTransfer == null || oldLogTransfer.isAlive() == false) {

					logger.error("LogTransfer is not alived, now recreate {}", "Thread-" + key);

					LogTransfer newLogTransfer = new LogTransfer(this.tgLogTransfer, "LogTransfer-" + key);
					newLogTransfer.setDbIndex(oldLogTransfer.getDbIndex());
					newLogTransfer.setAuUseSmsMt(this.useSmsMt);
					newLogTransfer.setAuUseCallback(this.useCallback);
					newLogTransfer.setAuUseMmsMt(this.useMmsMt);
					newLogTransfer.init();
					newLogTransfer.start();
					this.mapLogTransfer.put(key, newLogTransfer);
				}
			}

			return true;
		}

		return true;
	}

	public void shutdownLogTransfer() {

		Iterator<Integer> it = this.mapLogTransfer.keySet().iterator();

		while (it.hasNext()) {
			int key = it.next().intValue();
			LogTransfer oldLogTransfer = mapLogTransfer.get(key);

			if (oldLogTransfer != null) {
				oldLogTransfer.interrupt();
				oldLogTransfer.shutdown();
				oldLogTransfer = null;
			}
		}

	}

	/**
	 * Starts one deleter per database index. There is no pause between starts, and only the SMS
	 * and MMS flags are passed.
	 */
	public boolean runTranDeleter() throws IBException {

		for (int i = 0; i < this.cfDbCount; i++) {
			TranDeleter newTranDeleter = new TranDeleter(this.tgTranDeleter, "TranDeleter-" + i);
			newTranDeleter.setDbIndex(i);
			newTranDeleter.setAuUseSmsMt(this.useSmsMt);
			newTranDeleter.setAuUseMmsMt(this.useMmsMt);
			newTranDeleter.init();
			newTranDeleter.start();
			this.mapTranDeleter.put(i, newTranDeleter);
		}

		return true;
	}

	/**
	 * This check does not call checkHangUp first, so only dead deleters are replaced.
	 */
	public boolean checkTranDeleter() throws IBException {
		int groupCnt = this.tgTranDeleter.activeCount();
		int mapCnt = this.mapTranDeleter.size();

		if (mapCnt != groupCnt) {
			Iterator<Integer> it = this.mapTranDeleter.keySet().iterator();

			while (it.hasNext()) {
				int key = it.next().intValue();
				TranDeleter oldTranDeleter = this.mapTranDeleter.get(key);

				if (oldTranDeleter == null || oldTranDeleter.isAlive() == false) {

					logger.error("TranDeleter is not alived, now recreate {}", "TranDeleter-" + key);

					TranDeleter newTranDeleter = new TranDeleter(this.tgTranDeleter, "TranDeleter-" + key);
					newTranDeleter.setDbIndex(oldTranDeleter.getDbIndex());
					newTranDeleter.setAuUseSmsMt(this.useSmsMt);
					newTranDeleter.setAuUseMmsMt(this.useMmsMt);
					newTranDeleter.init();
					newTranDeleter.start();
					this.mapTranDeleter.put(key, newTranDeleter);

				}
			}

			return true;
		}

		return true;
	}

	/**
	 * Interrupts and shuts down each deleter. The map keeps its entries afterwards.
	 */
	public void shutdownTranDeleter() {
		Iterator<Integer> it = this.mapTranDeleter.keySet().iterator();

		while (it.hasNext()) {
			int key = it.next().intValue();
			TranDeleter oldTranDeleter = this.mapTranDeleter.get(key);

			if (oldTranDeleter != null) {
				oldTranDeleter.interrupt();
				oldTranDeleter.shutdown();
				oldTranDeleter = null;
			}
		}

	}

	/**
	 * Creates a monitor only when there is none or the old one is no longer alive, so repeated
	 * calls leave a running monitor alone. It is built with a null thread group, unlike the other
	 * workers.
	 */
	public boolean runSessionMonitor() throws IBException {
		if (this.sessMonitor == null || this.sessMonitor.isAlive() == false) {
			this.sessMonitor = new SessionMonitor(null, "SessionMonitor");
			this.sessMonitor.setDbIndex(0); // DB Index만큼 Instance 생성될 필요는 없음
			this.sessMonitor.init();
			this.sessMonitor.start();
		}
		return true;
	}

	/**
	 * Reuses runSessionMonitor, whose alive test already makes it a restart-if-dead check.
	 */
	public boolean checkSessionMonitor() throws IBException {
		return runSessionMonitor();
	}

	/**
	 * Clears the field after shutdown, so a later runSessionMonitor creates a fresh monitor.
	 */
	public void shutdownSessionMonitor() {
		if (this.sessMonitor != null) {
			this.sessMonitor.interrupt();
			this.sessMonitor.shutdown();
			this.sessMonitor = null;
		}
	}

	/**
	 * For each database index it always closes the report queue. It closes the SMS slow queue only
	 * when SMS or callback is enabled, and the MMS slow queue only when MMS is enabled. Each close
	 * has its own try, so a failure is logged and the remaining queues are still closed.
	 */
	public void closeMtQueue() {
		IBQue queue;

		for (int i = 0; i < this.cfDbCount; i++) {
			// MT report queue
			try {
				queue = EmmaQueFactory.getMtRptQueInstance(i);
				// A null queue from the factory is skipped, not closed.
				if (queue != null)
					queue.close();
			} catch (Exception e) {
				logger.error("Exception occurred.", e);
			}

			if (this.useSmsMt || this.useCallback) {
				try {
					queue = EmmaQueFactory.getSmsMtSlowQueInstance(i);
					if (queue != null)
						queue.close();
				} catch (Exception e) {
					logger.error("Exception occurred.", e);
				}
			}

			if (this.useMmsMt) {
				try {
					queue = EmmaQueFactory.getMmsMtSlowQueInstance(i);
					if (queue != null)
						queue.close();
				} catch (Exception e) {
					logger.error("Exception occurred.", e);
				}
			}

		}

	}

	/**
	 * Casts each map value to IBThread and calls checkHanUp on it, so every value must be an
	 * IBThread. An IBException thrown by any thread propagates, skips the remaining threads, and
	 * stops the calling check method before its recreate step.
	 */
	private <T> void checkHangUp(HashMap<Integer, T> threadMap) throws IBException {
		Iterator<Integer> it = threadMap.keySet().iterator();

		while (it.hasNext()) {
			int key = it.next().intValue();
			IBThread thread = (IBThread) threadMap.get(key);
			thread.checkHanUp();
		}
	}

	/**
	 * Runs the same key split as checkMTDistributor on "1-2" and prints the db index part, 2.
	 */
	public static void main(String[] args) {
		
		
		String key = "1-2";
		String[] split = key.split("-");

		int	dbIndex = Integer.parseInt(split[1]);
		
		System.out.println(dbIndex);
		
		
	}

}
