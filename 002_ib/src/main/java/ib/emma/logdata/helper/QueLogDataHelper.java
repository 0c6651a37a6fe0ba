/*
 * Gathers the message queues enabled for each database index and, on each checkQue call, reports
 * every non-empty queue's item count and file size as log records. The constructor stores the
 * feature flags, and init then creates its own LogDataQueHandler and fills queList. checkQue only
 * walks that list.
 */
package ib.emma.logdata.helper;

import ib.emma.logdata.data.LogData;
import ib.emma.logdata.handler.LogDataQueHandler;
import ib.frame.collection.IBQue;
import ib.frame.collection.factory.EmmaQueFactory;
import ib.frame.exception.IBException;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueLogDataHelper {
	protected static final Logger logger = LoggerFactory.getLogger(QueLogDataHelper.class);

	/**
	 * Filled per dbIndex in a fixed order: SMS MT slow/fast/real, MMS MT slow/fast/real, MT
	 * report, SMS MO, MMS MO.
	 */
	private ArrayList<IBQue> queList = null;
	private LogDataQueHandler logDataQueHandler;

	private String cfAuthId;
	private int cfDbCount = 0;
	private boolean useSmsMt;
	private boolean useUrlMt;
	private boolean useMmsMt;
	private boolean useMtRpt;
	private boolean useSmsMo;
	private boolean useMmsMo;

	private boolean cfUseSmsVeryFast;
	private boolean cfUseMmsVeryFast;
	private boolean cfUseSmsFast;
	private boolean cfUseMmsFast;

	public QueLogDataHelper(String cfAuthId, int dbCount
			, boolean useSmsMt
			, boolean useUrlMt
			, boolean useMmsMt
			, boolean useMtRpt
			, boolean useSmsMo
			, boolean useMmsMo
			, boolean cfUseSmsFast
			, boolean cfUseSmsVeryFast
			, boolean cfUseMmsFast
			, boolean cfUseMmsVeryFast
			) throws IBException {
		this.cfAuthId = cfAuthId;
		this.cfDbCount = dbCount;
		this.useSmsMt = useSmsMt;
		this.useUrlMt = useUrlMt;
		this.useMmsMt = useMmsMt;
		this.useMtRpt = useMtRpt;
		this.useSmsMo = useSmsMo;
		this.useMmsMo = useMmsMo;

		this.cfUseSmsFast = cfUseSmsFast;
		this.cfUseSmsVeryFast = cfUseSmsVeryFast;
		this.cfUseMmsFast = cfUseMmsFast;
		this.cfUseMmsVeryFast = cfUseMmsVeryFast;

		// Must exist before init runs, because init only appends to it.
		queList = new ArrayList<IBQue>();
		init();
	}

	public void init() throws IBException {
		logDataQueHandler = new LogDataQueHandler();

		IBQue que;

		// Example: dbCount 2, with only SMS MT, the SMS fast queue and the MT report queue
		// enabled, adds slow, fast and report for each index, so 6 queues. A dbCount of 0 leaves
		// the list empty, and checkQue then does nothing.
		for( int dbIndex = 0; dbIndex < this.cfDbCount; dbIndex++ ) {
			// URL MT uses the same SMS MT queues, so either flag adds them.
			if (useSmsMt || useUrlMt) {
				que = EmmaQueFactory.getSmsMtSlowQueInstance(dbIndex);
				queList.add(que);

				if(this.cfUseSmsFast){
					que = EmmaQueFactory.getSmsMtFastQueInstance(dbIndex);
					queList.add(que);
				}

				if(this.cfUseSmsVeryFast){
					que = EmmaQueFactory.getSmsMtRealQueInstance(dbIndex);
					queList.add(que);
				}
			}

			if (useMmsMt) {
				que = EmmaQueFactory.getMmsMtSlowQueInstance(dbIndex);
				queList.add(que);

				if(this.cfUseMmsFast){
					que = EmmaQueFactory.getMmsMtFastQueInstance(dbIndex);
					queList.add(que);
				}

				if(this.cfUseMmsVeryFast){
					que = EmmaQueFactory.getMmsMtRealQueInstance(dbIndex);
					queList.add(que);
				}
			}

			// The report queue is added only when at least one MT type is enabled as well.
			if ((useSmsMt || useMmsMt || useUrlMt)
					&& useMtRpt) {
				que = EmmaQueFactory.getMtRptQueInstance(dbIndex);
				queList.add(que);
			}

			if (useSmsMo) {
				que = EmmaQueFactory.getSmsMoQueInstance(dbIndex);
				queList.add(que);
			}

			if (useMmsMo) {
				que = EmmaQueFactory.getMmsMoQueInstance(dbIndex);
				queList.add(que);
			}
		}
	}

	/**
	 * que 상태를 logData로 생성하고 로그큐에 저장한다.
	 */
	public void checkQue() {
		for (IBQue que : queList) {
			int queCnt = 0;
			long queSize = 0;
			LogData logData = null;
			queCnt = que.getSizeByAsync();
			// Empty queues produce no records, and the file size is read only for non-empty ones.
			// Each non-empty queue yields two records, count then size, each stamped with its own
			// current time.
			if( queCnt > 0 ) {
				queSize = que.getFileSizeByAsync();
				logData = LogDataQueHandler.createQueCountLogData(cfAuthId, System.currentTimeMillis(), que.getQueName(), queCnt);
				logDataQueHandler.enqueLogData(logData);

				logData = LogDataQueHandler.createQueSizeLogData(cfAuthId, System.currentTimeMillis(), que.getQueName(), queSize);
				logDataQueHandler.enqueLogData(logData);
			}
		}
	}
}
