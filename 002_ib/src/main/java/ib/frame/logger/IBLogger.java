package ib.frame.logger;

/**
 * Each write builds a fresh line and appends it to the file for the key and the line's day. All
 * instances share one manager.
 */
public class IBLogger {
	
	private static final IBLoggerManager loggerManager = IBLoggerManager.getLoggerManager();
	
	/**
	 * Info 레벨의 로그에 대해서 key에 해당하는 로그 파일에 기록 하는 메소드
	 * @param key 로그 키
	 * @param message 로그 메시지
	 * @param param0 오브젝트 파라미터
	 */
	public void writeInfo(Object key,String message,Object param0) {
		IBLogBuilder builder = new IBLogBuilder();
		IBLoggerWriter writer = null;
		
		// This must run first: it sets the date that getLoggerWriter uses to choose the day's
		// file.
		builder.setCurrentTime();
		builder.setLevel(IBLoggerConst.LEVEL_INFO);
		builder.setCurrentThreadName();
		builder.setLogContents(message);
		// Placeholders are filled after the message is appended, since "{}" lives in the message.
		// If there is no "{}", the parameter is dropped.
		builder.setParameter(param0);
		builder.addNewLine();
		
		// The file is chosen from the stamped time, not the write time, so a line stamped just
		// before midnight goes to that day's file.
		writer = loggerManager.getLoggerWriter(key, builder.getLogDate());
		writer.write(builder);
	}
	
	/**
	 * Info 레벨의 로그에 대해서 key에 해당하는 로그 파일에 기록 하는 메소드
	 * @param key 로그 키
	 * @param message 로그메시지.
	 * @param param0 오브젝트 파라미터
	 * @param param1 오브젝트 파라미터
	 */
	public void writeInfo(Object key,String message,Object param0,Object param1) {
		IBLogBuilder builder = new IBLogBuilder();
		IBLoggerWriter writer = null;
		
		builder.setCurrentTime();
		builder.setLevel(IBLoggerConst.LEVEL_INFO);
		builder.setCurrentThreadName();
		builder.setLogContents(message);
		builder.setParameter(param0);
		builder.setParameter(param1);
		builder.addNewLine();
		
		writer = loggerManager.getLoggerWriter(key, builder.getLogDate());
		writer.write(builder);
	}
	
	/**
	 * Info 레벨의 로그에 대해서 key에 해당하는 로그 파일에 기록 하는 메소드
	 * @param key 로그 키
	 * @param message 로그메시지
	 * @param paramArray 오브젝트 배열 파라미터
	 */
	public void writeInfo(Object key,String message,Object[] paramArray) {
		IBLogBuilder builder = new IBLogBuilder();
		IBLoggerWriter writer = null;
		
		builder.setCurrentTime();
		builder.setLevel(IBLoggerConst.LEVEL_INFO);
		builder.setCurrentThreadName();
		builder.setLogContents(message);
		
		// paramArray must not be null. Its values fill placeholders left to right.
		for(int i=0 ; i<paramArray.length ; i++) {
			builder.setParameter(paramArray[i]);	
		}
		builder.addNewLine();
		
		writer = loggerManager.getLoggerWriter(key, builder.getLogDate());
		writer.write(builder);
	}
	
	/**
	 * Error레벨의 로그에 대해서 key에 해당하는 로그 파일에 기록 하는 메소드
	 * @param key 로그 키
	 * @param message 로그 메시지
	 * @param param0 오브젝트 파라미터
	 */
	public void writeError(Object key,String message,Object param0) {
		IBLogBuilder builder = new IBLogBuilder();
		IBLoggerWriter writer = null;
		
		builder.setCurrentTime();
		// Same layout as writeInfo. "ERROR" and " INFO" are both five characters, so the columns
		// line up.
		builder.setLevel(IBLoggerConst.LEVEL_ERROR);
		builder.setCurrentThreadName();
		builder.setLogContents(message);
		builder.setParameter(param0);
		builder.addNewLine();
		
		writer = loggerManager.getLoggerWriter(key, builder.getLogDate());
		writer.write(builder);
	}
	
	/**
	 * Error 레벨의 로그에 대해서 key에 해당하는 로그 파일에 기록 하는 메소드
	 * @param key 로그 키
	 * @param message 로그메시지.
	 * @param param0 오브젝트 파라미터
	 * @param param1 오브젝트 파라미터
	 */
	public void writeError(Object key,String message,Object param0,Object param1) {
		IBLogBuilder builder = new IBLogBuilder();
		IBLoggerWriter writer = null;
		
		builder.setCurrentTime();
		builder.setLevel(IBLoggerConst.LEVEL_ERROR);
		builder.setCurrentThreadName();
		builder.setLogContents(message);
		builder.setParameter(param0);
		builder.setParameter(param1);
		builder.addNewLine();
		
		writer = loggerManager.getLoggerWriter(key, builder.getLogDate());
		writer.write(builder);
	}
	
	/**
	 * Error 레벨의 로그에 대해서 key에 해당하는 로그 파일에 기록 하는 메소드
	 * @param key 로그 키
	 * @param message 로그메시지
	 * @param paramArray 오브젝트 배열 파라미터
	 */
	public void writeError(Object key,String message,Object[] paramArray) {
		IBLogBuilder builder = new IBLogBuilder();
		IBLoggerWriter writer = null;
		
		builder.setCurrentTime();
		builder.setLevel(IBLoggerConst.LEVEL_ERROR);
		builder.setCurrentThreadName();
		builder.setLogContents(message);
		
		for(int i=0 ; i<paramArray.length ; i++) {
			builder.setParameter(paramArray[i]);	
		}
		builder.addNewLine();
		
		writer = loggerManager.getLoggerWriter(key, builder.getLogDate());
		writer.write(builder);
	}
}
