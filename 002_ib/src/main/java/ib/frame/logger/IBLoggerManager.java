package ib.frame.logger;

import java.util.Date;

public class IBLoggerManager {

	// 로거 매니저 Singleton
	private static volatile IBLoggerManager loggerManagerInstance = null;
	
	// 로거를 저장장소
	private IBLoggerWriterFactory writerFactory = null;
	
	private IBLoggerManager() {
		writerFactory = new IBLoggerWriterFactory();
	}
	
	/**
	 * Double-checked locking: the field is volatile so no thread sees a half-built instance, and
	 * the second check stops two threads each creating one.
	 */
	public static IBLoggerManager getLoggerManager() {
		if(loggerManagerInstance == null) {
			synchronized (IBLoggerManager.class) {
				if(loggerManagerInstance == null) {
					loggerManagerInstance = new IBLoggerManager();
				}
			}
		}
		return loggerManagerInstance;
	}
	
	/**
	 * 로거 생성 메서드 : 이미 존재하는 Key는 사용 하지 않고 기존 키의 로거 객체를 리턴함.
	 * @param key 로거 키
	 * @param date 로그 작성 일자
	 * @return key에 해당하는 로거 writer
	 */
	public IBLoggerWriter getLoggerWriter(Object key,Date date) {
		return writerFactory.getWirter(key,date);
	}
}
