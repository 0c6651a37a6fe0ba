package ib.frame.logger;

/**
 * In LOG_FILE_NAME, "{}" becomes the key and the yyyy-MM-dd day is appended.
 */
public class IBLoggerConst {
	
	private IBLoggerConst(){};
	
	// 로그 파일 위치
	public static final String LOG_FILE_DIR = "./logs/";
	// 로그 파일 형식
	public static final String LOG_FILE_NAME = "client.{}.log-";
	// 로그 일자 형식
	public static final String LOG_FILE_DATE = "yyyy-MM-dd";
	// 날짜 포멧
	public static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";
	// ERROR 로그 레벨
	public static final String LEVEL_ERROR = "ERROR";
	// INFO 로그 레벨
	public static final String LEVEL_INFO = " INFO";
}
