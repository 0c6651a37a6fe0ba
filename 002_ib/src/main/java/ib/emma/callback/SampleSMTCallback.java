package ib.emma.callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 기본 SMS MT 콜백 (callback.use.smt=1 이고 callback.class.smt 가 없을 때).
 * 넘겨받은 값을 로그로 남기기만 한다. 실제 처리는 고객사 개발자가 IBSMTCallback 을 구현한다.
 * Default SMS MT callback: logs what it is handed.
 * </pre>
 */
public class SampleSMTCallback implements IBSMTCallback {

	static final Logger logger = LoggerFactory.getLogger(SampleSMTCallback.class);

	@Override
	public void doAfterEnque(int dbIndex, String clientMsgKey, int mtSeq, String serviceType, String recipientNum, String callback, String content) {
		logger.info("SMT doAfterEnque db={} key={} seq={} type={} to={} cb={} content={}", new Object[] { dbIndex, clientMsgKey, mtSeq,
				serviceType, recipientNum, callback, content });
	}

	@Override
	public void doAfterSend(String clientMsgKey, String resCode) {
		logger.info("SMT doAfterSend key={} code={}", clientMsgKey, resCode);
	}

	@Override
	public void doAfterReceive(String clientMsgKey, int recipientOrder, String recipientNum, String reportCode, int carrier, long dateRslt) {
		logger.info("SMT doAfterReceive key={} order={} to={} code={} carrier={} date={}", new Object[] { clientMsgKey, recipientOrder,
				recipientNum, reportCode, carrier, dateRslt });
	}

	@Override
	public void doAfterDeque(int dbIndex, String clientMsgKey, int recipientOrder, String recipientNum, String reportCode, int carrier, long dateRslt) {
		logger.info("SMT doAfterDeque db={} key={} order={} to={} code={} carrier={} date={}", new Object[] { dbIndex, clientMsgKey,
				recipientOrder, recipientNum, reportCode, carrier, dateRslt });
	}
}
