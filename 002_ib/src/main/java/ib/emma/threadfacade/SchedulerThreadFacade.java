/*
 * Starts, tracks and stops the per-database scheduler threads and the single block-file and
 * statistics schedulers. The database count is read from configuration once in the constructor,
 * and each per-database run method creates that many workers indexed 0 to count-1. It keeps them
 * in a map so the matching shutdown method can reach every one later. The statistics scheduler is
 * built in the constructor but only activated by runStatScheduler, while the block-file scheduler
 * is created lazily on the first run or check call.
 */
package ib.emma.threadfacade;

import ib.emma.worker.BlockFileScheduler;
import ib.emma.worker.JobScheduler;
import ib.emma.worker.StatisticsScheduler;
import ib.emma.worker.UserScheduler;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.IBException;

import java.util.HashMap;
import java.util.Iterator;

/**
 * 1. 개요
 * Scheduler thread등을 관리하고 shutdown 시에 graceful하게 종료하기 위함.
 */
public class SchedulerThreadFacade 
{
	/**
	 * Number of databases, read from db.cf and defaulting to 1 when the key is absent; it sets how
	 * many job and user schedulers each run method creates.
	 */
	private int             		cfDbCount = 1;
	private boolean useSmsMt, useUrlMt, useMmsMt, useSmsMo, useMmsMo; 
	private BlockFileScheduler 		blockFileScheduler = null;
	/**
	 * Workers keyed by database index; running again with the same index replaces the stored
	 * entry.
	 */
	private HashMap<Integer, JobScheduler>	mapJobScheduler = new HashMap<Integer,JobScheduler>();
	private HashMap<Integer, UserScheduler>	mapUserScheduler = new HashMap<Integer,UserScheduler>();
	StatisticsScheduler statScheduler = null;
	
	/**
	 * Every job scheduler thread is created in this group, and every user scheduler in the group
	 * below.
	 */
	private ThreadGroup tgJobScheduler  = new ThreadGroup("TG_JOBSCHEDULER");
	private ThreadGroup tgUserScheduler = new ThreadGroup("TG_USERSCHEDULER");
	
	/** Constructor. */
    public SchedulerThreadFacade( boolean useSmsMt, boolean useCallback, boolean useMmsMt, boolean useSmsMo, boolean useMmsMo) throws IBException
    {		

    	this.useSmsMt = useSmsMt;
    	this.useUrlMt = useCallback;
    	this.useMmsMt = useMmsMt;
    	this.useSmsMo = useSmsMo;
    	this.useMmsMo = useMmsMo;
    	IBConfiguration dbConf = IBConfiguration.getInstance("db.cf");
    	this.cfDbCount = dbConf.getInt("db.count", 1);
    	
    	// Created here with the message-type flags, but it does no work until runStatScheduler
    	// activates it.
    	this.statScheduler  = new StatisticsScheduler( this.cfDbCount, this.useSmsMt, this.useUrlMt, this.useMmsMt, this.useSmsMo, this.useMmsMo);
    }
    
	/** DB별 Job Scheduler thread를 기동시킨다. */
	public boolean runJobScheduler() throws IBException
	{
		for (int i = 0; i<cfDbCount; i++)
		{
			// Thread name is "TH" plus the database index, so a db.count of 2 gives "TH0" and
			// "TH1".
			JobScheduler newJobScheduler = new JobScheduler(this.tgJobScheduler, "TH"+i); 
			newJobScheduler.setDbIdx(i);
			newJobScheduler.setAuUseSmsMt(useSmsMt);
		    newJobScheduler.setAuUseUrlMt(useUrlMt);  //callback이 있는 URL MT 사용 여부.
		    newJobScheduler.setAuUseMmsMt(useMmsMt);
		    // init runs before start so setup is done before the thread runs; an IBException from
		    // init ends the loop, leaving workers for earlier indexes started and stored.
		    newJobScheduler.init();
		    newJobScheduler.start();
		    this.mapJobScheduler.put(i, newJobScheduler);
		}
		
		return true;
	}
	
	/** Scheduler thread에 interrupt을 걸어서 종료시킨다. */
	public void shutdownJobScheduler()
	{
		// Each worker is interrupted first, to wake a blocking wait or sleep, then asked to shut
		// down; the map entries are kept.
		Iterator<Integer> it = mapJobScheduler.keySet().iterator();
		while( it.hasNext() )
		{
			int auKey = it.next();
			JobScheduler oldJobScheduler = mapJobScheduler.get(auKey);
			if ( oldJobScheduler != null )
			{
				oldJobScheduler.interrupt();
				oldJobScheduler.shutdown();
				oldJobScheduler = null;
			}
		}
	}
	
	
    /** DB별 User Scheduler thread를 기동시킨다. */
	public boolean runUserScheduler() throws IBException
	{
		for (int i = 0; i<cfDbCount; i++)
		{
			UserScheduler newUserScheduler = new UserScheduler(this.tgUserScheduler, "TH"+i);
			newUserScheduler.setDbIdx(i);
			// Unlike job schedulers, each user scheduler is also given the total database count.
			newUserScheduler.setDbCount(cfDbCount);
			
			newUserScheduler.init();
			newUserScheduler.start();
			this.mapUserScheduler.put(i, newUserScheduler);
		}
		
		return true;
	}
	/** User Scheduler thread에 interrupt을 걸어서 종료시킨다. */
	public void shutdownUserScheduler()
	{
		Iterator<Integer> it = mapUserScheduler.keySet().iterator();
		while( it.hasNext() )
		{
			int auKey = it.next();
			UserScheduler oldUserScheduler = mapUserScheduler.get(auKey);
			if ( oldUserScheduler != null )
			{
				oldUserScheduler.interrupt();
				oldUserScheduler.shutdown();
				oldUserScheduler = null;
			}
		}
    }
    
    /** BlockFile Scheduler thread를 기동시킨다. */
    public boolean runBlockFileScheduler() throws IBException
    {
		// Created only once; later calls, including every checkBlockFileScheduler call, return
		// true and leave the existing instance alone.
		if ( blockFileScheduler == null )
		{
		    blockFileScheduler = new BlockFileScheduler();
		    blockFileScheduler.init();
		    blockFileScheduler.start();
		}

    	return true;
    }
    
    /** BlockFile Scheduler thread가 없으면 기동시킨다. */
    public boolean checkBlockFileScheduler() throws IBException
    {
		return runBlockFileScheduler();
    }
    
    public boolean runStatScheduler() throws IBException
    {
    	this.statScheduler.activate();
    	return true;
    }
    
    /** 통계 scheduler를 비활성화한다. */
    public void shutdownStatScheduler()
    {
    	this.statScheduler.deactivate();
    }
    
    /** BlockFile Scheduler thread를 종료시킨다. */
    public void shutdownBlockFileScheduler()
    {
		// The field keeps its reference after shutdown, so a later check does not create a new
		// scheduler.
		if ( blockFileScheduler != null )
		{
		    blockFileScheduler.shutdown();
		}
    }
    
}
