package ib.emma.callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 기본 MMS MT 콜백 (callback.use.mmt=1 이고 callback.class.mmt 가 없을 때).
 * 넘겨받은 값을 로그로 남기기만 한다. 실제 처리는 고객사 개발자가 IBMMTCallback 을 구현한다.
 * Default MMS MT callback: logs what it is handed.
 * </pre>
 */
public class SampleMMTCallback implements IBMMTCallback {

	static final Logger logger = LoggerFactory.getLogger(SampleMMTCallback.class);

	@Override
	public void doAfterEnque(int dbIndex, String clientMsgKey, int mtSeq, String recipientNum, String callback, String content) {
		logger.info("MMT doAfterEnque db={} key={} seq={} to={} cb={} content={}", new Object[] { dbIndex, clientMsgKey, mtSeq,
				recipientNum, callback, content });
	}

	@Override
	public void doAfterSend(String clientMsgKey, String resCode) {
		logger.info("MMT doAfterSend key={} code={}", clientMsgKey, resCode);
	}

	@Override
	public void doAfterReceive(String clientMsgKey, int recipientOrder, String recipientNum, String reportCode, int carrier, long dateRslt) {
		logger.info("MMT doAfterReceive key={} order={} to={} code={} carrier={} date={}", new Object[] { clientMsgKey, recipientOrder,
				recipientNum, reportCode, carrier, dateRslt });
	}

	@Override
	public void doAfterDeque(int dbIndex, String clientMsgKey, int recipientOrder, String recipientNum, String reportCode, int carrier, long dateRslt) {
		logger.info("MMT doAfterDeque db={} key={} order={} to={} code={} carrier={} date={}", new Object[] { dbIndex, clientMsgKey,
				recipientOrder, recipientNum, reportCode, carrier, dateRslt });
	}
}
