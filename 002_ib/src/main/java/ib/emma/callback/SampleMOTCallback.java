package ib.emma.callback;

import ib.frame.collection.IBRefObjectMO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 기본 MO 변환 콜백 (callback.use.mot=1 이고 callback.class.mot 가 없을 때).
 * 메시지를 바꾸지 않고 로그만 남긴 뒤 true(변환 성공)를 돌려준다.
 * Default MO transform callback: leaves the message as it is and returns true.
 * </pre>
 */
public class SampleMOTCallback implements IBMOTCallback {

	static final Logger logger = LoggerFactory.getLogger(SampleMOTCallback.class);

	@Override
	public boolean doSmoTransform(IBRefObjectMO smoObject) {
		logger.info("MOT doSmoTransform to={} from={} cb={} content={}", new Object[] { smoObject.getRecipientNum(),
				smoObject.getOriginator(), smoObject.getCallback(), smoObject.getContent() });
		return true;
	}

	@Override
	public boolean doMmoTransform(IBRefObjectMO mmoObject) {
		logger.info("MOT doMmoTransform to={} from={} cb={} subject={} content={}", new Object[] { mmoObject.getRecipientNum(),
				mmoObject.getOriginator(), mmoObject.getCallback(), mmoObject.getSubject(), mmoObject.getContent() });
		return true;
	}
}
