package ib.emma.callback;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 기본 MMS MO 콜백 (callback.use.mmo=1 이고 callback.class.mmo 가 없을 때).
 * 넘겨받은 값을 로그로 남기기만 한다. 실제 처리는 고객사 개발자가 IBMMOCallback 을 구현한다.
 * Default MMS MO callback: logs what it is handed.
 * </pre>
 */
public class SampleMMOCallback implements IBMMOCallback {

	static final Logger logger = LoggerFactory.getLogger(SampleMMOCallback.class);

	@Override
	public void doAfterReceive(String key, String moRecipient, String moOriginator, String moCallback, String subject, String content,
			int carrier, long date) {
		logger.info("MMO doAfterReceive key={} to={} from={} cb={} subject={} content={} carrier={} date={}", new Object[] { key,
				moRecipient, moOriginator, moCallback, subject, content, carrier, date });
	}

	@Override
	public void doAfterDeque(int dbIndex, String key, String moRecipient, String moOriginator, String moCallback, String subject,
			String content, int carrier, long date, ArrayList<String> attachFileList) {
		logger.info("MMO doAfterDeque db={} key={} to={} from={} cb={} subject={} content={} carrier={} date={} files={}", new Object[] {
				dbIndex, key, moRecipient, moOriginator, moCallback, subject, content, carrier, date, attachFileList });
	}
}
