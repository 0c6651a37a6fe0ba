package ib.emma.callback;

import ib.frame.collection.IBRefObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 기본 MT 변환 콜백 (callback.use.mtt=1 이고 callback.class.mtt 가 없을 때).
 * 메시지를 바꾸지 않고 로그만 남긴 뒤 true(변환 성공)를 돌려준다. false 를 돌려주면 그 메시지는 E918 로 실패한다.
 * Default MT transform callback: leaves the message as it is and returns true.
 * </pre>
 */
public class SampleMTTCallback implements IBMTTCallback {

	static final Logger logger = LoggerFactory.getLogger(SampleMTTCallback.class);

	@Override
	public boolean doSmtTransform(IBRefObject smtObject) {
		logger.info("MTT doSmtTransform to={} cb={} content={}", new Object[] { smtObject.getRecipientNum(), smtObject.getCallback(),
				smtObject.getContent() });
		return true;
	}

	@Override
	public boolean doMmtTransform(IBRefObject mmtObject) {
		logger.info("MTT doMmtTransform to={} cb={} content={}", new Object[] { mmtObject.getRecipientNum(), mmtObject.getCallback(),
				mmtObject.getContent() });
		return true;
	}
}
