package ib.emma.callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 기본 사용자 스케줄러 콜백 (callback.use.userscheduler=1 이고 callback.class.userscheduler 가 없을 때).
 * UserScheduler 가 runtime.userscheduler.start 에 DB 마다 부른다. 로그만 남긴다.
 * Default user scheduler callback: logs what it is handed.
 * </pre>
 */
public class SampleUSCCallback implements IBUSCCallback {

	static final Logger logger = LoggerFactory.getLogger(SampleUSCCallback.class);

	@Override
	public void run(int dbIndex, int dbCount) {
		logger.info("USC run db={} of {}", dbIndex, dbCount);
	}
}
