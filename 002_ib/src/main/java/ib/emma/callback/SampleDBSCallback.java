package ib.emma.callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 기본 DB 비밀번호 콜백 (callback.use.dbs=1 이고 callback.class.dbs 가 없을 때).
 * null 을 돌려주므로 db.cf 에 설정된 비밀번호를 그대로 쓴다.
 * Default DB password callback: returns null, which keeps the configured password.
 * </pre>
 */
public class SampleDBSCallback implements IBDBSCallback {

	static final Logger logger = LoggerFactory.getLogger(SampleDBSCallback.class);

	@Override
	public String getDBPassword(int index, String driver, String dbUrl, String dbUser) {
		logger.info("DBS getDBPassword db={} driver={} url={} user={}", new Object[] { index, driver, dbUrl, dbUser });
		return null;
	}
}
