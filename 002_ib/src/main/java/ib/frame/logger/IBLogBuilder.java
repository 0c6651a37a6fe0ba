package ib.frame.logger;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Builds one log line in call order: "[time] [level] [thread] message", then a newline.
 */
public class IBLogBuilder {

	// 저장 문자열
	private StringBuilder logStringBuilder = null;
	// 로그 작성 시각
	private Date date = null; 
	
	public IBLogBuilder(){
		logStringBuilder = new StringBuilder();
	}
	
	/**
	 * 로그 작성 시점의 시간을 추가하는 메소드
	 */
	public void setCurrentTime() {
		
		// 시작부호
		logStringBuilder.append('[');
		
		// 시간 세팅
			long currentMillis = System.currentTimeMillis();
			// The Date is kept so the writer factory picks the file for the same instant the line
			// shows.
			date = new Date(currentMillis);
			// A new formatter is made per call because SimpleDateFormat is not safe to share
			// between threads.
			SimpleDateFormat fomatter = new SimpleDateFormat(IBLoggerConst.DATE_FORMAT);
			String dateString = fomatter.format(date);
			logStringBuilder.append(dateString);

		// 종료부호
		logStringBuilder.append(']');
	}

	/**
	 * 로그의 레벨을 추가하는 메소드
	 * @param level 로그 레벨
	 */
	public void setLevel(String level) {
		// 로그 앞 공백
		logStringBuilder.append(' ');
		
		// 시작부호
		logStringBuilder.append('[');
		logStringBuilder.append(level);
		
		// 종료부호
		logStringBuilder.append(']');
		
	}
	
	/**
	 * Thread 이름을 추가하는 메소드
	 */
	public void setCurrentThreadName() {
		// 로그 앞 공백
		logStringBuilder.append(' ');
		
		// 시작부호
		logStringBuilder.append('[');
		
		String threadNameString = "" + Thread.currentThread().getName();
		logStringBuilder.append(threadNameString);
		
		// 종료부호
		logStringBuilder.append(']');
	}
	
	/**
	 * 로그 문자열을 추가하는 메소드
	 * @param logContentsString 로그 메시지
	 */
	public void setLogContents(String logContentsString) {
		logStringBuilder.append(' ');
		logStringBuilder.append(logContentsString);
	}
	
	/**
	 * 첫 번째 {} 자리를 param 의 문자열로 바꾸는 메소드
	 * @param paramObject 변수 객체
	 */
	public void setParameter(Object paramObject) {
		// Fills the earliest remaining "{}". With no placeholder left, the parameter is dropped.
		// Null prints as "null".
		int insertIdx  = logStringBuilder.indexOf("{}");
		if(insertIdx != -1) {
			logStringBuilder.replace(insertIdx, insertIdx+2, String.valueOf(paramObject));
		}
	}
	
	/**
	 * 개행을 추가하는 메소드
	 */
	public void addNewLine() {
		logStringBuilder.append('\n');
	}
	
	/**
	 * 로그 작성일자 가져오기 
	 */
	public Date getLogDate() {
		return date;
	}
	
	/**
	 * 로그의 byte[] 타입 가져오기
	 */
	public byte[] getBytes() {
		// Encoded with the platform default charset.
		return logStringBuilder.toString().getBytes();
	}
	
	/**
	 * 로그의 String 타입 가져오기
	 */
	public String getString() {
		return logStringBuilder.toString();
	}
	
	/**
	 * 로그의 길이 가져오기
	 */
	public int getLength() {
		return logStringBuilder.length() ;
	}
	
}
