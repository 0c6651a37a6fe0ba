package ib.frame.logger;

import ib.frame.file.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one writer per key. It is replaced when a line's day differs from the writer's day.
 */
public class IBLoggerWriterFactory {
	
	// writer 관리를 위한 맵
	private Map<Object, IBLoggerWriter> writerMap = null;
	
	public IBLoggerWriterFactory() {
		init();
	}
	
	// writerMap 초기화
	private void init() {
		this.writerMap = Collections.synchronizedMap(new HashMap<Object, IBLoggerWriter>());
	}
	
	// 로거 생성 툴
	private File createLogFile(Object key,Date date) {
		// 로거 디렉토리 생성
		FileUtil.makeDir(IBLoggerConst.LOG_FILE_DIR);
		// 로거 일자 포멧 생성
			SimpleDateFormat format = new SimpleDateFormat(IBLoggerConst.LOG_FILE_DATE);
			
			StringBuilder builder = new StringBuilder();
			builder.append(IBLoggerConst.LOG_FILE_NAME);
			// 로거 명 교체
			int index = builder.indexOf("{}");
			// key.toString() names the file, so key must not be null, and keys with equal strings
			// share one file.
			builder.replace(index, index+2	, key.toString());
			// 로거 일자 추가
			builder.append(format.format(date));
			String fileName =  builder.toString();
		
			File file = new File(IBLoggerConst.LOG_FILE_DIR+fileName);
			return file;
	}
	
	// 로그 파일 일자 단위로 같은 날인지 비교
	private boolean isSameDay(Date first, Date second) {
		SimpleDateFormat format = new SimpleDateFormat(IBLoggerConst.LOG_FILE_DATE);
		// Compared as yyyy-MM-dd text in the default time zone, so any two times on the same
		// calendar day match.
		return format.format(first).equals(format.format(second));
	}
	
	/**
	 * 로거를 가져오는 메서드
	 * 	- 생성조건
	 * 	  1) 로거 미 생성시
	 * 		- 새로운 로거 생성 
	 * 	  2) 로거 일자와 기록일에 차이가 있을때
	 *    	- 새로운 로거 생성
	 *    - 생성 시 synchronized 블록 안에서 다시 확인한다.
	 * @param key
	 * @param date
	 */
	public IBLoggerWriter getWirter(Object key,Date date){
		IBLoggerWriter writer = null;
		
		// The unlocked check skips the lock on the common path. The repeat inside the lock stops
		// two threads creating writers for one new key.
		if(!writerMap.containsKey(key)) {
			synchronized (this) {
				if(!writerMap.containsKey(key)) {
					File file = createLogFile(key, date);
					writer = new IBLoggerWriter(file, date);
					writerMap.put(key, writer);
				}
			}
		}
		writer = writerMap.get(key);
		
		// key는 존재하지만 로거의 일자가 로그 작성일과 다를때
		if(!isSameDay(writer.getDate(), date)) {
			synchronized (this) {
				if(!isSameDay(writer.getDate(), date)) {
					File file = createLogFile(key, date);
					writer = new IBLoggerWriter(file, date);
					writerMap.put(key, writer);
				}
			}
		}
		
		return writer;
	}
}
