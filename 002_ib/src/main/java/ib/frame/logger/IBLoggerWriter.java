package ib.frame.logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Date;

public class IBLoggerWriter {
	// 작성할 파일
	private File file = null;
	// 생성한 FileChannel
	private FileChannel channel = null;
	// 로거 생성 일자
	private Date date = null;
	
	public IBLoggerWriter(File file,Date date) {
		this.file = file;
		this.date = date;
		init();
	}
	
	// channel 초기화
	// 순서
	// 1. 대상 FileOutputStream을 생성
	// 2. getChannel을 통해서 FileChannel을 얻어 온다.
	private void init() {
		try {
			// Opened in append mode, so a restart adds to the existing day's file. If opening
			// fails, channel stays null and every write is dropped.
			this.channel = new FileOutputStream(file,true).getChannel();
		} catch(IOException e) {
			e.printStackTrace();
			
		} 
	}
	
	/**
	 * 로그를 작성 하는 메소드
	 */
	public void write(IBLogBuilder builder) {
		// 로그를 byte 배열로 변환
		byte[] bytes = builder.getBytes();
		// 로그 생성
		ByteBuffer buf = ByteBuffer.allocate(bytes.length);
		buf.put(bytes);
		// flip sets the limit to the copied length and the position to 0, so write sends exactly
		// the line.
		buf.flip();
		// 동기화 처리
		synchronized (this) {
			if (channel == null) {
				return;
			}
			try {
				channel.write(buf);
			} catch (IOException e) {
			}
		}
	}
	// 작성할 일자 가져오기 
	public Date getDate() {
		return date;
	}
}
