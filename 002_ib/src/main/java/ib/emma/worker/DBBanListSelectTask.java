/*
 * Reloads ban lists from the configured databases on each timer run. The constructor creates one
 * SMT and one MMT handler for each of the db.count indexes and leaves a slot null when its handler
 * cannot be obtained; connect, run and shutdown skip null slots. run() first reconnects, then
 * prepares the shared block DB for a new block. It then calls selectBanList on each connected
 * handler and finally calls changeBlock.
 */
package ib.emma.worker;

import ib.emma.block.IBBlockDB;
import ib.emma.block.IBBlockDBFactory;
import ib.emma.db.MMTDBHandler;
import ib.emma.db.SMTDBHandler;
import ib.emma.main.EMMA;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.IBException;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DBBanListSelectTask extends TimerTask {
	private Logger logger = LoggerFactory.getLogger(DBBanListSelectTask.class);
	
	private int cfDbCount;
	private String cfMmsMtFilePath;
	
	private SMTDBHandler[] smtDbHandler;
	private MMTDBHandler[] mmtDbHandler;
	
	
	public DBBanListSelectTask() throws IBException{
		IBConfiguration emmaConf = IBConfiguration.getInstance("emma.cf");
		cfMmsMtFilePath = emmaConf.get("file.path.mmsmt", "./attach_file/mmsmt/").trim();
		
		IBConfiguration dbConf = IBConfiguration.getInstance("db.cf");
		// db.count defaults to 1, giving index 0 only. A value of 0 yields empty arrays, so every
		// loop does nothing.
		cfDbCount = dbConf.getInt("db.count", 1);
		
		smtDbHandler = new SMTDBHandler[cfDbCount];
		mmtDbHandler = new MMTDBHandler[cfDbCount];
		for (int i = 0; i < cfDbCount; i++) {
			// get handler
			try {
				smtDbHandler[i] = SMTDBHandler.getDBHander(i, null);
			} catch (Exception e) {
				logger.error("Can not get SMT db handler", e);
			}
			try {
				mmtDbHandler[i] = MMTDBHandler.getDBHander(i, null, cfMmsMtFilePath);
			} catch (Exception e) {
				logger.error("Can not get MMT db handler", e);
			}
		}
	}
	
	public void connect(){
		for(int i = 0; i < cfDbCount; i++){
			try{
				if(smtDbHandler[i] != null){
					// connect
					if (!smtDbHandler[i].isConnected()) {
						smtDbHandler[i].connect();
					}
				}
			}catch(Exception e){
				logger.error("Can not create db connection.", e);
				if (smtDbHandler[i] != null)
					smtDbHandler[i].close();
			}
			
			try{
				if(mmtDbHandler[i] != null){
					// connect
					if (!mmtDbHandler[i].isConnected()) {
						mmtDbHandler[i].connect();
					}
				}
				
			}catch(Exception e){
				logger.error("Can not create db connection.", e);
				if (mmtDbHandler[i] != null)
					mmtDbHandler[i].close();
			}
		}
	}
	
	public void run(){
		if (logger.isDebugEnabled())
			logger.debug("run() DBBanListSelectTask has been started.");
		if (EMMA.isShutdown) {
			shutdown();
			return;
		}else {
			connect();
			
			IBBlockDB blockDb = null;
			try{
				blockDb =  IBBlockDBFactory.getInstance();
				// The new block is prepared and cleared before any select runs, and changeBlock
				// only runs after all selects finish. If the factory call fails, blockDb stays
				// null: the selects still run, but changeBlock is skipped.
				blockDb.onUseNewBlock();
				blockDb.clearNewBlock();
			}catch(Exception e){
				logger.error("Can not get block db instance.", e);
			}
			
			for(int i = 0; i < cfDbCount; i++){
				// BAN LIST 정보 가져오기
				if (smtDbHandler[i] != null && smtDbHandler[i].isConnected()) {
					try {
						smtDbHandler[i].selectBanList();
						
					} catch (IBException e) {
						logger.error("Can not execute smt selectBanList()", e.getRootCause());
						// Closing here makes isConnected false, so the next run's connect() tries
						// this handler again.
						smtDbHandler[i].close();
					}
				}
				if (mmtDbHandler[i] != null && mmtDbHandler[i].isConnected()){
					try{
						mmtDbHandler[i].selectBanList();
					}catch(IBException e){
						logger.error("Can not execute mmt selectBanList()", e.getRootCause());
						mmtDbHandler[i].close();
					}
				}
			}
			
			if(blockDb != null)
				blockDb.changeBlock();
			
			if (logger.isDebugEnabled())
				logger.debug("DB BanList[em_banlist] has been reload.");
		}
	}
	
	public void shutdown(){
		
		for(int i = 0; i < cfDbCount; i++){
			if (smtDbHandler[i] != null)
				smtDbHandler[i].close();
			if (mmtDbHandler[i] != null)
				mmtDbHandler[i].close();
		}
	}
}
