package ib.emma.callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 기본 SMS MO 콜백 (callback.use.smo=1 이고 callback.class.smo 가 없을 때).
 * 넘겨받은 값을 로그로 남기기만 한다. 실제 처리는 고객사 개발자가 IBSMOCallback 을 구현한다
 * (예: ib.emma.ztest.SMSInsertSampleCallback).
 * Default SMS MO callback: logs what it is handed.
 * </pre>
 */
public class SampleSMOCallback implements IBSMOCallback {

	static final Logger logger = LoggerFactory.getLogger(SampleSMOCallback.class);

	@Override
	public void doAfterReceive(String key, String moRecipient, String moOriginator, String moCallback, String msg, int carrier, long date,
			int extraValue) {
		logger.info("SMO doAfterReceive key={} to={} from={} cb={} msg={} carrier={} date={} extra={}", new Object[] { key, moRecipient,
				moOriginator, moCallback, msg, carrier, date, extraValue });
	}

	@Override
	public void doAfterDeque(int dbIndex, String key, String moRecipient, String moOriginator, String moCallback, String msg, int carrier,
			long date, int extraValue) {
		logger.info("SMO doAfterDeque db={} key={} to={} from={} cb={} msg={} carrier={} date={} extra={}", new Object[] { dbIndex, key,
				moRecipient, moOriginator, moCallback, msg, carrier, date, extraValue });
	}
}
