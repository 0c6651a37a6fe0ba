/*
 * Creates and supervises MO worker threads: MODistributor threads for each combination of DB index
 * and process index, plus SMS and MMS MO receiver threads with one per session, spread over
 * gateway addresses. The constructor reads the DB count and the distributor process count. The
 * session counts and the address list come from setters and must be set before the receiver run
 * methods. Each kind of thread has its own key map and thread group. A check method scans for dead
 * threads only when the group's active count differs from the map size, and it recreates each dead
 * thread under the same key. The shutdown methods interrupt and then shut down every registered
 * thread, and closeMoQueue closes the per-DB MO queues.
 */
package ib.emma.threadfacade;

import ib.emma.worker.IBThread;
import ib.emma.worker.MMSMOReceiver;
import ib.emma.worker.MODistributor;
import ib.emma.worker.SMSMOReceiver;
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

public class MOThreadFacade
{
	static final Logger logger = LoggerFactory.getLogger(MOThreadFacade.class);
	
	private int		cfDbCount				=	1;
	
	private boolean	useSmsMo;			
	private boolean	useMmsMo;			
	
	/**
	 * Stays 0 unless its setter is called. With 0, the matching run method creates no receivers
	 * and never touches the address list.
	 */
	private	short	cntSessionSmsMo;
	private	short	cntSessionMmsMo;


	/**
	 * Receivers take addresses from this list in round-robin order, and each receiver's address is
	 * passed to its init.
	 */
	private ArrayList<String>	address	=	null;
	
	/**
	 * Keyed by "<process index>-<db index>", and the key is also the thread name suffix.
	 */
	private HashMap<String, MODistributor>		mapMODistributor	=	new HashMap<String, MODistributor>();

	private	HashMap<Integer, SMSMOReceiver>		mapSMSMOReceiver	=	new HashMap<Integer, SMSMOReceiver>();
	private	HashMap<Integer, MMSMOReceiver>		mapMMSMOReceiver	=	new HashMap<Integer, MMSMOReceiver>();

	private	ThreadGroup tgMODistributor	=	new ThreadGroup("TG_MODISTRIBUTOR");

	private	ThreadGroup tgSMOReceiver	=	new ThreadGroup("TG_SMORECEIVER");
	private	ThreadGroup tgMMOReceiver	=	new ThreadGroup("TG_MMORECEIVER");
	
	/**
	 * Number of distributor threads started for each DB index. Defaults to 1.
	 */
	private	int			processCntModistributor	= 1;
	
	/**
	 * Constructor
	 * 
	 * @param useSmsMo
	 * @param useMmsMo
	 * @throws ConfigurationException
	 */
	public MOThreadFacade(boolean useSmsMo, boolean useMmsMo) throws ConfigurationException
	{
		this.useSmsMo		= useSmsMo;
		this.useMmsMo		= useMmsMo;
		
		IBConfiguration	dbConf	=	IBConfiguration.getInstance("db.cf");
		cfDbCount	= dbConf.getInt("db.count", 1);
		
		IBConfiguration emmaConf = IBConfiguration.getInstance("emma.cf");
		processCntModistributor = emmaConf.getInt("process.cnt.modistributor", 1);
	}
	
	public void setUseSmsMo(boolean useSmsMo)
	{
		this.useSmsMo	=	useSmsMo;
	}
	
	public void setUseMmsMo(boolean useMmsMo)
	{
		this.useMmsMo	=	useMmsMo;
	}
	
	public void setCntSessionSmsMo(short cntSessionSmsMo)
	{
		this.cntSessionSmsMo	= cntSessionSmsMo;
	}
	
	public void setCntSessionMmsMo(short cntSessionMmsMo)
	{
		this.cntSessionMmsMo	= cntSessionMmsMo;
	}
	
	public void setAddress(ArrayList<String> address)
	{
		this.address	= address;
	}
	
	/**
	 * MODistributor Process Create
	 * 
	 * @throws IBException
	 */
	public boolean runMODistributor() throws IBException 
	{
		MODistributor	newMODistributor;
		
		String			strName	=	"";
		String			key		=	"";
			
		// Example: db.count 2 and process count 3 give six threads, with keys 0-0, 1-0, 2-0 for DB
		// 0 and 0-1, 1-1, 2-1 for DB 1.
		for(int i=0; i<cfDbCount; i++) 
		{
			for(int prcIdx=0; prcIdx<processCntModistributor; prcIdx++) 
			{
				key	=	prcIdx + "-" + i;
				
				strName	=	"MODistributor-" + key;
				
				newMODistributor	=	new MODistributor(tgMODistributor, strName);
				
				newMODistributor.setDbIndex(i);
				
				newMODistributor.setAuUseSmsMo(useSmsMo);
				
				newMODistributor.setAuUseMmsMo(useMmsMo);
				
				newMODistributor.init();
				
				newMODistributor.start();
				
				mapMODistributor.put(key, newMODistributor);
				
				// A 300 ms pause follows each start, so six threads take about 1.8 s to launch.
				ThreadUtil.sleep(300L);
			}
		} 
		return true;
	}
	
	/**
	 * MODistributor Process Check
	 * 
	 * @throws IBException
	 */
	public boolean checkMODistributor() throws IBException 
	{
		MODistributor	oldMODistributor;
		MODistributor	newMODistributor;
		
		String			strName	=	"";
		
		// When every registered thread is alive the two counts match and the scan is skipped. A
		// thread that has ended drops out of the group count.
		int				groupCnt	=	tgMODistributor.activeCount();
		int				mapCnt		=	mapMODistributor.size();
		
		if (mapCnt != groupCnt)
		{
			Iterator<String> 	it			=	mapMODistributor.keySet().iterator();
			String				key			=	"";
			String[]			split		=	null;
			int					dbIndex		=	0;
			
			while(it.hasNext())
			{
				key	=	it.next();
				
				oldMODistributor	=	mapMODistributor.get(key);
				
				if(oldMODistributor == null || !oldMODistributor.isAlive())
				{
					logger.error("MODistributor is not alived, now recreate");
					
					strName = "MODistributor-" + key;
					
					newMODistributor	=	new MODistributor(tgMODistributor, strName);
					
					// key is "<process index>-<db index>"
					split		=	key.split("-");
					
					// The second part of the key is the DB index, so key "2-1" rebuilds a
					// distributor for DB 1.
					dbIndex		=	Integer.parseInt(split[1]);
					
					newMODistributor.setDbIndex(dbIndex);
					
					newMODistributor.setAuUseSmsMo(useSmsMo);
					
					newMODistributor.setAuUseMmsMo(useMmsMo);
					
					newMODistributor.init();
					
					newMODistributor.start();
					
					// Replacing the value of an existing key is not a structural change to a
					// HashMap, so the keySet iterator remains usable.
					mapMODistributor.put(key, newMODistributor);
				}
			}
		}
		return true;
	}
	
	/**
	 * MODistributor Process Stop
	 */
	public void shutdownMODistributor() 
	{
		MODistributor	oldMODistributor;
		
		Iterator<String> 	it	=	mapMODistributor.keySet().iterator();
		
		String				key	=	"";
		
		while(it.hasNext())
		{
			key	=	it.next();
			
			oldMODistributor	=	mapMODistributor.get(key);
			
			if(oldMODistributor != null)
			{
				oldMODistributor.interrupt();
				
				oldMODistributor.shutdown();
				
				oldMODistributor	=	null;
			}
		}
	}
	
	/**
	 * SMSMOReceiver Process Create
	 * 
	 * @throws IBException
	 */
	public boolean runSMSMOReceiver() throws IBException
	{
		SMSMOReceiver	newSMSMOReceiver;
		
		String			strName	=	"";
		
		String			ipport	=	"";
		
		int				idx			=	0;
		
		// Rejects a positive session count with an empty address list before the modulo below
		// could divide by zero.
		if(cntSessionSmsMo > 0 && address.size() < 1)
		{
			throw new SysException("runSMSMOReceiver() IMMG Server(G/W) Information is not exist.");
		}
		
		for(int i=0; i<cntSessionSmsMo; i++)
		{
			// Round robin: 5 sessions over 2 addresses use indices 0, 1, 0, 1, 0.
			idx		=	i % address.size();
			
			ipport	=	address.get(idx);
				
			strName		=	"SMSMOReceiver-" + i;
			newSMSMOReceiver	=	new SMSMOReceiver(tgSMOReceiver, strName);
				
			newSMSMOReceiver.init(ipport);
			
			newSMSMOReceiver.start();
			
			// The session index is both the map key and the name suffix, so a recreated receiver
			// keeps its name.
			mapSMSMOReceiver.put(i, newSMSMOReceiver);
			
			idx++;
			
			ThreadUtil.sleep(300L);
		}	
		return true;
	}
	
	/**
	 * SMSMOReceiver Process Check
	 * 
	 * @throws IBException
	 */
	public boolean checkSMSMOReceiver() throws IBException
	{
		SMSMOReceiver	oldSMSMOReceiver;
		SMSMOReceiver	newSMSMOReceiver;
		
		String			strName	=	"";
		
		// Runs the hang-up check on every registered receiver before the liveness comparison.
		checkHangUp(mapSMSMOReceiver);
	
		int				groupCnt	=	tgSMOReceiver.activeCount();
		int				mapCnt		=	mapSMSMOReceiver.size();
	
		if (mapCnt != groupCnt)
		{
			Iterator<Integer> 	it			=	mapSMSMOReceiver.keySet().iterator();
			int					key			=	0;
			
			while(it.hasNext())
			{
				key	=	it.next();
				
				oldSMSMOReceiver	=	mapSMSMOReceiver.get(key);
				
				if(oldSMSMOReceiver == null || !oldSMSMOReceiver.isAlive())
				{
					logger.error("SMSMOReceiver is not alived, now recreate");
					
					strName = "SMSMOReceiver-" + key;
					
					newSMSMOReceiver	=	new SMSMOReceiver(tgSMOReceiver, strName);
	
					// Reuses the old receiver's address, so the replacement connects to the same
					// gateway.
					newSMSMOReceiver.init(oldSMSMOReceiver.getIpPort());
					
					newSMSMOReceiver.start();
					
					mapSMSMOReceiver.put(key, newSMSMOReceiver);
				}
			}
		}
		return true;
	}
	
	/**
	 * SMSMOReceiver Process Stop
	 */
	public void shutdownSMSMOReceiver()
	{
		SMSMOReceiver	oldSMSMOReceiver;
		
		Iterator<Integer> 	it	=	mapSMSMOReceiver.keySet().iterator();
		
		int				key	=	0;
		
		while(it.hasNext())
		{
			key	=	it.next();
			
			oldSMSMOReceiver	=	mapSMSMOReceiver.get(key);
			
			if(oldSMSMOReceiver != null)
			{
				oldSMSMOReceiver.interrupt();
				
				oldSMSMOReceiver.shutdown();
				
				oldSMSMOReceiver	=	null;
			}
		}
	}
	
	/**
	 * MMSMOReceiver Process Create
	 * 
	 * @throws IBException
	 */
	public boolean runMMSMOReceiver() throws IBException
	{
		MMSMOReceiver	newMMSMOReceiver;
		
		String			strName	=	"";
		
		String			ipport	=	"";
		
		int				idx			=	0;
		
		// Same guard and round-robin distribution as the SMS receivers, but using the MMS session
		// count.
		if(cntSessionMmsMo > 0 && address.size() < 1)
		{
			throw new SysException("runMMSMOReceiver() IMMG Server(G/W) Information is not exist.");
		}
		
		for(int i=0; i<cntSessionMmsMo; i++)
		{
			idx		=	i % address.size();
			
			ipport	=	address.get(idx);
				
			strName	=	"MMSMOReceiver-" + i;
			
			newMMSMOReceiver	=	new MMSMOReceiver(tgMMOReceiver, strName);
			
			newMMSMOReceiver.init(ipport);
			
			newMMSMOReceiver.start();
			
			mapMMSMOReceiver.put(i, newMMSMOReceiver);
			
			idx++;
			
			ThreadUtil.sleep(300L);
		}	
		return true;
	}
	
	/**
	 * MMSMOReceiver Process Check
	 * 
	 * @throws IBException
	 */
	public boolean checkMMSMOReceiver() throws IBException
	{
		MMSMOReceiver	oldMMSMOReceiver;
		MMSMOReceiver	newMMSMOReceiver;
		
		String			strName	=	"";
		
		checkHangUp(mapMMSMOReceiver);
		
		int				groupCnt	=	tgMMOReceiver.activeCount();
		int				mapCnt		=	mapMMSMOReceiver.size();
		
		if (mapCnt != groupCnt)
		{
			Iterator<Integer> 	it			=	mapMMSMOReceiver.keySet().iterator();
			int					key			=	0;
			
			while(it.hasNext())
			{
				key	=	it.next();
				
				oldMMSMOReceiver	=	mapMMSMOReceiver.get(key);
				
				if(oldMMSMOReceiver == null || !oldMMSMOReceiver.isAlive())
				{
					logger.error("MMSMOReceiver is not alived, now recreate");
					
					strName = "MMSMOReceiver-" + key;
					
					newMMSMOReceiver	=	new MMSMOReceiver(tgMMOReceiver, strName);
					
					// As with SMS, the replacement takes the address of the receiver it replaces.
					newMMSMOReceiver.init(oldMMSMOReceiver.getIpPort());
					
					newMMSMOReceiver.start();
					
					mapMMSMOReceiver.put(key, newMMSMOReceiver);
				}
			}
		}
		return true;
	}
	
	/**
	 * MMSMOReceiver Process Stop
	 */
	public void shutdownMMSMOReceiver()
	{
		MMSMOReceiver	oldMMSMOReceiver;
		
		Iterator<Integer> 	it	=	mapMMSMOReceiver.keySet().iterator();
		
		int				key	=	0;
		
		while(it.hasNext())
		{
			key	=	it.next();
			
			oldMMSMOReceiver	=	mapMMSMOReceiver.get(key);
			
			if(oldMMSMOReceiver != null)
			{
				oldMMSMOReceiver.interrupt();
				
				oldMMSMOReceiver.shutdown();
				
				oldMMSMOReceiver	=	null;
			}
		}
	}

	/**
	 * Thread HangUp Check
	 * 
	 * @param threadMap
	 * @throws IBException
	 */
	private<T>	void	checkHangUp(HashMap<Integer, T> threadMap) throws IBException
	{
		Iterator<Integer>	it	=	threadMap.keySet().iterator();
		
		int					key	=	0;
		
		IBThread			thread;
		
		while(it.hasNext())
		{
			key	=	it.next();

			// Every value in the map must be an IBThread for this cast to succeed.
			thread	=	(IBThread)threadMap.get(key);
			
			thread.checkHanUp();
		}
	}
	

	public void closeMoQueue() 
	{
		int 	dbIndex 					= 0;
		
		// For each DB index, closes the SMS and MMS MO queues whose flag is set. An exception on
		// one queue is logged, and closing continues with the rest.
		for (dbIndex=0; dbIndex<cfDbCount; dbIndex++) {
			
			// SMSMOQueue Close
			if (useSmsMo) {
				try {
					IBQue queue = EmmaQueFactory.getSmsMoQueInstance(dbIndex);
					
					if (queue != null) {
						queue.close();
					}
				} catch (Exception e) { 
					logger.error("Exception occurred.", e);
				}
			}
			
			// MMSMOQueue Close
			if (useMmsMo) {
				try {
					IBQue queue = EmmaQueFactory.getMmsMoQueInstance(dbIndex);
					
					if (queue != null) {
						queue.close();
					}
				} catch (Exception e) { 
					logger.error("Exception occurred.", e);
				}
			}
		}
	}
	
}
