package ib.frame.collection;

import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.SysException;
import ib.frame.file.FileUtil;
import ib.frame.util.ByteUtil;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// NIO FileChannel을 이용한 파일 기반 Que 구현이다.
public class IBFlexNIOQue implements IBQue {
	
	private Logger _log = LoggerFactory.getLogger(IBFlexNIOQue.class);
	
	final String DEFAULT_QUEDIR = "que/";
	final String DEFAULT_EXT	= ".que";
	
	final int QUEUE_READ_TIMEOUT = 60000;   // 데이터 기다리는 시간 60초
	
	final int MAX_LENGTH 	= 3000;	// 3000byte 까지만 선언한다.
	
	final int QP_CODENAME 	= 0;  // 파일의 처음에 codename이 있다.
	final int QP_HEAD 		= 8;  // 큐의 시작 위치
	final int QP_TAIL 		= 12; // 큐의 끝
	final int QP_SIZE 		= 16; // 큐의 크기
	
	final int QUE_HEAD_SIZE = 20; // QUEUE HEAD의 SIZE
	
	final int SIZE_UINT32 = 4;    // 4byte   
	
	final int DATA_BUF_SIZE = 1024; // 1K   데이터 버퍼사이즈
	
	/** File Buffer Size (8K Bytes) */
	final int FILE_BUF_SIZE = 8192;	
	
	// FILE NAME
	private String queName = null;
	
	// 화일 handle
	private RandomAccessFile queFile = null;
	private FileChannel queChannel = null;
	
	private FileLock lock = null;
	
	// 큐 헤더 버퍼 (codename, head, tail, size : 20byte)
	private ByteBuffer headBuf = ByteBuffer.allocateDirect(QUE_HEAD_SIZE);
	private byte[] codeName = "INFOBANK".getBytes();	
	private int ulHead;
	private int ulTail;
	private int ulSize;
	
	private File file = null;
	
	// FILE BUF PTR
	/** 파일버퍼의 인덱스 값 */
	private int ulBufPtr;
	
	// 잠시 저장 하기 위한 데이터 버퍼
	private ByteBuffer dataBuf = ByteBuffer.allocateDirect(DATA_BUF_SIZE);
	
	// ByteBuffer의 어떤 버퍼를 가져와서 담아줄 임시버퍼
	private ByteBuffer tempBuf = null;
	
	// SMS 메소드 발송
	public static final int PT_EMMA_MT_SMS_REQ 		= 0x01010001; //SMS 
	// URL 메소드 발송
	public static final int PT_EMMA_MT_URL_REQ		= 0x01010003; //URL
	// MMS 메소드 발송 
	public static final int PT_EMMA_MT_MMS_REQ    	= 0x01010005; //MMS
	// Call back 
	public static final int PT_EMMA_MO_SMS_REQ		= 0x0202000b; //SMS DATA
	
	public static final int PT_EMMA_MO_MMS_REQ		= 0x0101000d; //MMS
	
	public static final int PT_EMMA_MT_REPORT_RES	= 0x0101000a;  // 리포트 받을때 보내는 ACK	
	
	/**
	 * Integer.parseInt("00000068", 16) gives 104, the only record body length getFromHeadSession
	 * accepts as a session packet.
	 */
	private static final int SESSION_PACKET_SIZE = Integer.parseInt("00000068", 16);
	
	/**
	 * <P>Constructor.
	 * @param fileName 큐 파일명
	 * @throws SysException 큐 파일을 여는데 실패한 경우
	 *  
	 */
	public IBFlexNIOQue (String fileName) throws SysException {
		queName = fileName;
		// Creates "que/" relative to the working directory, whatever directory fileName points
		// into.
		FileUtil.makeDir(DEFAULT_QUEDIR);
		file = new File(fileName);
		open();
	}
	
	private String getEMMAID() {
		String emmaID = "";
		try {
			IBConfiguration conf = IBConfiguration.getInstance("emma.cf");
			// A missing key falls back to " ", which trims to "", the same result as a
			// configuration error.
			emmaID = conf.get("ha.emma.id", " ").trim();
		} catch(ConfigurationException e){
			//config 파일 읽을 경우 에러난 상태 
			emmaID = "";
		}
		return emmaID;
	}
	
	/**
	 * The header is re-read from the file on every call, so records written through another handle
	 * on the same file are seen. The codename is not checked, and this always returns true.
	 */
	private boolean loadHeadTail() throws IOException {
		headBuf.clear();
		
		// head,tail값을 읽어온다. 큐파일의 처음 3개의 값은 HEADER 정의되어 있다. (Head,Tail,Size)
		ulTail = QUE_HEAD_SIZE;
		ulHead = QUE_HEAD_SIZE;
		
		// HEAD TAIL 가져오기
		queFile.seek(0);
		queChannel.read(headBuf);
		headBuf.flip();
		
		headBuf.position(QP_HEAD);
		
		// 1번째 위치에 HEAD 값 가져오기
		ulHead = headBuf.getInt();
		
		// 2번째 위치에 TAIL 가져오기 
		ulTail = headBuf.getInt();
		
		// 3번째 위치에 SIZE 가져오기
		ulSize = headBuf.getInt();
		return true;
	}
	
	private boolean storeHeadTail() throws IOException {
		// codename, head, tail, size 값을 큐파일의 HEADER에 저장한다.
		headBuf.clear();
		
		// codeName must be exactly 8 bytes so that head, tail and size land at offsets 8, 12 and
		// 16 of the 20-byte header.
		headBuf.put(codeName);
		headBuf.putInt(ulHead);
		headBuf.putInt(ulTail);		
		headBuf.putInt(ulSize);
		
		headBuf.flip();
		queFile.seek(0);
		queChannel.write(headBuf);
		return true;
	}
	
	private boolean initHeadTail() throws IOException {
        ulBufPtr = QUE_HEAD_SIZE;
		ulTail = QUE_HEAD_SIZE;
		ulHead = QUE_HEAD_SIZE;
		ulSize = 0;
		// Truncating to the header size is the only place file space is reclaimed, and it only
		// happens when the queue drains completely.
		queFile.setLength(QUE_HEAD_SIZE);
		
		return this.storeHeadTail();
	}

	/**
	 * Writes the 4-byte length prefix followed by the data at tail, in chunks no larger than
	 * dataBuf. The first chunk holds only 1020 data bytes after the prefix, so len 2500 is written
	 * as 1020, 1024 and 456. Tail is not moved here; the caller advances it by 4 + len.
	 */
	private void writeToBuffer(byte[] srcBuf, int len) throws IOException {
		long currFilePtr = ulTail;
		long nextFilePtr = ulTail;
		
		dataBuf.clear();
		dataBuf.putInt(len);
		
		nextFilePtr += SIZE_UINT32;
		
		int curPos = 0;
		int remainToWrite = len;
		int remainInBuf = dataBuf.remaining();
		int writeLength = 0;
		
		while (remainToWrite > 0) {
			writeLength = 0;
			if (remainToWrite > remainInBuf) {
				writeLength = remainInBuf;
			} else {
				writeLength = remainToWrite;
			}
			dataBuf.put(srcBuf, curPos, writeLength);
			dataBuf.flip();
			queFile.seek(currFilePtr);
			queChannel.write(dataBuf);
			
			nextFilePtr += writeLength;
			dataBuf.clear();
			
			curPos += writeLength;
			remainToWrite = len - curPos;
			remainInBuf = dataBuf.remaining();
			currFilePtr = nextFilePtr;
		}
	}
	
	// que 열기
	@Override
	public synchronized boolean open() throws SysException {
		// Open que file.
		try {
			queFile = new RandomAccessFile(queName, "rw");
		    queChannel = queFile.getChannel();
		    // file lock
		    lock = queChannel.lock();
			
			// Initialize header if need.
			if (queFile.length() < 1) {
				this.initHeadTail();
			}
		} catch (FileNotFoundException fe) {
			throw new SysException(fe.getMessage(), fe);
		} catch (IOException ie) {
			throw new SysException(ie.getMessage(), ie);
		} finally {
			try {
				if (lock != null) lock.release();
			} catch (IOException e) {
				_log.error("error:",e);
			}
			lock = null;
		}
	    return true;
	}
	
	/**
	 * <P>큐의 꼬리에 바이트 배열을 파일에 저장한다.
	 * @param srcBuf 큐에 저장할 바이트 배열
	 * @param len 바이트 배열의 저장할 길이
	 * @return int 큐 파일에 데이터 저장 후 저장 길이
	 * @throws SysException 큐에 저장이 실패한 경우 오류메시지
	 */
	@Override
	public synchronized int putToTail(byte[] srcBuf, int len) throws SysException {
		
		int iLength = len;
		
		// 큐에 데이터를 추가하기 위해서 큐파일 잠금
		try{
			lock = queChannel.lock();
			this.loadHeadTail();
			
			// Write data to buffer.
			this.writeToBuffer(srcBuf, iLength);
			
			// 라인 데이터의 길이만큼 tail 위치를 설정 
			// a four-byte integer is filled in before the data itself.		
			ulTail += (SIZE_UINT32 + len);
			ulSize++;	
			
			// head tail info 저장
			if (!this.storeHeadTail())
				iLength = 0;
		} catch (IOException e) {
			iLength = 0;
			// 파일이 닫혀 있던 경우에는 파일을 다시 열고 에러 로그를 콘솔에 찍는다.
			if (e instanceof ClosedChannelException) {
				this.open();
				System.err.println("Channel is closed. reopen completed.");
			}
			throw new SysException(e.getMessage(),e);
		} finally {
			try {
				if (lock != null) lock.release();
			} catch (IOException e) {
				_log.error("error:",e);
			}
			lock = null;
		}
		return iLength;
	}
	
	/**
	 * <P>큐의 꼬리에 Byte배열을 파일에 저장한다.
	 * @param buffer 큐에 저장할 Byte 버퍼. 큐가 가진 데이터버퍼의 길이(DATA_BUF_SIZE)와 그에 따른 처리여부에 신경써야 함.
	 * @return int 큐 파일에 데이터 저장 후 저장 길이
	 * @throws SysException 큐에 저장이 실패한 경우 오류메시지
	 */
	@Override
	public synchronized int putToTail(ByteBuffer buffer) throws SysException {
		
		int iLength = 0;
		
		int dateLength = buffer.remaining(); 		
		
		// A record is the 4-byte prefix plus the data. Up to 1024 bytes reuses dataBuf, while
		// remaining 1021 gives 1025 and gets a fresh buffer.
		if ((dateLength + SIZE_UINT32) > DATA_BUF_SIZE) {
			// 버퍼 길이(dateLength를 정수형으로 나타내기 위한 4byte) +
			// 버퍼 내용(dateLength의 길이) > 1024
			// 즉, 임시 버퍼가 미리만들어 둔 버퍼보다 큰경우 
			tempBuf = ByteBuffer.allocate(dateLength + SIZE_UINT32);
		} else {
			// 버퍼 길이(dateLength를 정수형으로 나타내기 위한 4byte) +
			// 버퍼 내용(dateLength의 길이) <= 1024
			tempBuf = dataBuf;
		}
		tempBuf.clear();

		try{
			// 파일 잠금 
			lock = queChannel.lock();
			this.loadHeadTail();
			
			// 라인데이터의 앞에 길이 4byte 사용 
			tempBuf.putInt(dateLength);
			tempBuf.put(buffer);
			tempBuf.flip();
			
			// The return value includes the 4-byte prefix, unlike the byte[] overload, which
			// returns len. This call also consumes the caller's buffer up to its limit.
			iLength = tempBuf.remaining();
			
			// 라인데이터 
			queFile.seek(ulTail);
			queChannel.write(tempBuf);
			
			// a four-byte integer is filled in before the data itself.
			// 4byte + 버퍼 라인데이터의 길이만큼 테일값 이동
			ulTail += iLength;
			ulSize++;
			
			// head tail info 저장
			if (!this.storeHeadTail())
				iLength = 0;
		} catch (IOException e) {
			iLength = 0;
			// 파일이 닫혀 있던 경우에는 파일을 다시 열고 에러 로그를 콘솔에 찍는다.
			if (e instanceof ClosedChannelException) {
				this.open();
				System.err.println("Channel is closed. reopen completed.");
			}
			throw new SysException(e.getMessage(),e);
		} finally {
			try {
				if (lock != null) lock.release();
			} catch (IOException e) {
				throw new SysException(e.getMessage(),e);
			}
			lock = null;
			tempBuf = null;
		}
		return iLength;
	}
	
	// 큐의 head에서 하나를 읽어 반환한다.
	@Override
	public synchronized byte[] getFromHead(int maxLen) throws SysException {
		ByteBuffer fromHead = this.getFromHead();
		if (fromHead != null) {
			return fromHead.array();
		}
		return null;
	}
	
	/**
	 * <P>큐의 head에서 하나를 읽어 ByteBuffer 형으로 반환한다.
	 * @return ByteBuffer 큐파일의 한 line
	 * @throws SysException 큐 파일 읽기에 실패한 경우
	 */
	@Override
	public synchronized ByteBuffer getFromHead() throws SysException {
		
		// line data의 길이를 지정해줄 임시 변수 선언
		int iLength = 0;   
			
		// 임시 저장해둘 큐의 한 line의 데이터 byte 배열
		byte[] buf = null;
		
		try{
			lock = queChannel.lock();
			
			if (!this.loadHeadTail())
				return null;
			
			// Both a zero size and head equal to tail mean the queue is empty, so null is returned
			// without reading.
			if (ulSize == 0)
				return null;
			
			// head와 tail이 같으면 큐가 비어 있는 것이므로 그냥 리턴한다.
			if (ulTail == ulHead)
				return null;
				
			queFile.seek(ulHead);
			// 큐의 제일 앞부분의 4byte를 정수형으로 변환해서 데이터 길이를 읽어옴
			iLength = queFile.readInt();   
			
			// 라인 데이터의 길이만큼 byte 배열 선언
			buf = new byte[iLength];
			// 큐의 제일 앞부분 4byte 다음 위치로 포인터를 이동 -> ulHead + 4
			queFile.seek(ulHead + SIZE_UINT32);
			// byte 배열 크기만큼 읽는다.
			queFile.read(buf);
			
			// head 위치를 한 라인 데이터의 크기만큼 이동
			ulHead += SIZE_UINT32 + iLength;
			ulSize--;
			
			// head가 tail위치에 이미 왔기 때문에 head와 tail을 초기화
			if (ulHead == ulTail) {
				if (!this.initHeadTail())
					buf = null;
			} else { // 아직 다 읽지 않은 데이터가 있으니 head info 저장
				if (!this.storeHeadTail())
					buf = null;
			}		
			// The result buffer is sized to the record exactly, so array() in getFromHead(int)
			// returns just the record bytes.
			ByteBuffer res = ByteBuffer.allocate(buf.length);
			res.clear();
			res.put(buf);
			res.flip();
			return res;

		} catch (Exception e) {
			// A length or body read past the end of the file, or a closed channel, gives null
			// instead of an exception. The closed case also reopens the file first.
			if (e instanceof EOFException){
				return null;
			} else if (e instanceof ClosedChannelException) {
				// 파일이 닫혀 있던 경우에는 파일을 다시 열고 에러 로그를 콘솔에 찍는다.
				this.open();
				System.err.println("Channel is closed. reopen completed.");
				return null;
			} else {
				throw new SysException(e.getMessage(),e);
			}
		} finally {
			try {
				if (lock != null) lock.release();
			} catch (IOException e) {
				throw new SysException(e.getMessage(),e);
			}
			lock = null;
		}
		
	}
	
	// 큐의 head에서 PDU 타입과 길이를 검사하여 하나를 읽어 반환한다.
	// 데이터가 깨진 경우 다음 정상 패킷을 찾아서 반환한다.
	@Override
	public synchronized byte[] getFromHeadInspector (int maxLen) throws SysException {
		
		List<Integer> queTypeList = Arrays.asList(PT_EMMA_MT_SMS_REQ, PT_EMMA_MT_URL_REQ, PT_EMMA_MT_MMS_REQ);
		
		// line data의 길이를 지정해줄 임시 변수 선언
		int iLength = 0;   
		
		// 임시 저장해둘 큐의 한 line의 데이터 byte 배열
		byte[] buf = null;
		
		try{						
			lock = queChannel.lock();
			this.loadHeadTail();
			
			// tail이 head보다 앞서지 않으면 큐가 비어 있는 것이므로 그냥 리턴한다.
			if (ulTail <= ulHead) {
				lock.release();
				return null;
			}
			
			// 큐의 시작위치를 가져와서 데이터 길이 정보를 해석한다.
			queFile.seek(ulHead);
			iLength = queFile.readInt();   // 데이터 길이 4byte 가져오기
			
			int queType = this.checkQueType();
			
			// PDU 시작 위치를 구한다. MT 타입은 1byte가 더 앞에 있다.
			int pduHead = queTypeList.contains(queType)? ulHead + SIZE_UINT32 + 1 : ulHead + SIZE_UINT32;
			queFile.seek(pduHead);
			int pduType = queFile.readInt();   // MO/MT 구분하는 정보를 읽어온다.
			
			queFile.seek(pduHead + SIZE_UINT32);
			int pduLen = queFile.readInt();   // 실제 pdu 데이터에 실린 길이를 가져온다.
			
			// PDU 타입과 길이가 맞으면 정상적으로 기록된 데이터이고, 아니면 다음 정상 패킷을 찾는다.
			if (queType == pduType && iLength <= ulTail - ulHead && iLength == (pduHead - ulHead) + pduLen + SIZE_UINT32) {  // data 정상적으로 기록됨...
				buf = new byte[iLength];
				queFile.seek(ulHead + SIZE_UINT32);
				queFile.read(buf);		
			} else {
				buf = searchPacket(queType, queTypeList);
			}
			
			// No valid record could be found, so all data from head to the end of the file is
			// discarded by resetting the header.
			if (buf == null) {
				// Broken error occurred.
				_log.info("is broken : lostBytes={}", ByteUtil.byteToHex(new byte[(int)queFile.length() - ulHead]));
				this.initHeadTail();
				lock.release();
				return buf;
			}
				
			// head 위치를 한 라인 데이터의 크기만큼 이동
			ulHead += SIZE_UINT32 + buf.length;
			ulSize--;
			
			// head가 tail위치에 이미 왔기 때문에 head와 tail을 초기화
			if (ulHead >= ulTail) {
				if (!this.initHeadTail())
					buf = null;
			} else { // 아직 다 읽지 않은 데이터가 있으니 head info 저장
				if (!this.storeHeadTail())
					buf = null;
			}	
			
		} catch (IOException e) {
			throw new SysException(e.getMessage(),e);
		} catch(Exception e) {
			throw new SysException(e.getMessage(),e);
		} finally {
			try {
				if (lock != null) lock.release();
			} catch (IOException e) {
				throw new SysException(e.getMessage(),e);
			}
			lock = null;
		}
		return buf;
	}
	
	/**
	 * Session 데이터 확인을 위한 큐 데이터 인스펙션
	 * @return 큐의 head에서 읽은 세션 패킷, 큐가 비어 있으면 null
	 * @throws SysException 큐 파일 읽기에 실패한 경우
	 */
	@Override
	public synchronized byte[] getFromHeadSession () throws SysException {
		
		// line data의 길이를 지정해줄 임시 변수 선언
		int iLength = 0;   
		
		// 임시 저장해둘 큐의 한 line의 데이터 byte 배열
		byte[] buf = null;
		
		try{						
			lock = queChannel.lock();
			this.loadHeadTail();
			
			// head와 tail이 같으면 큐가 비어 있는 것이므로 그냥 리턴한다.
			if (ulTail == ulHead) {
				lock.release();
				return null;
			}
			
			queFile.seek(ulHead);
			// 큐의 제일 앞부분의 4byte를 정수형으로 변환해서 데이터 길이를 읽어옴
			iLength = queFile.readInt();
			
			// The length field at head is not 104, so scan forward one byte at a time for an
			// offset whose length field is 104 and whose following record's length field is also
			// 104. Checking two lengths in a row makes a false match on stray bytes less likely.
			if (iLength != SESSION_PACKET_SIZE) {
				int newHead = ulHead + 1;
				do {
					queFile.seek(newHead);
					int newLength = queFile.readInt();
					
					int nextLength = SESSION_PACKET_SIZE;
					// The second check needs the file to reach past the next length field. For
					// example, newHead 30 needs a file length of at least 30 + 8 + 104 = 142. A
					// shorter file skips the check and accepts a single match.
					if (queFile.length() >= newHead + SIZE_UINT32 * 2 + SESSION_PACKET_SIZE) {
						queFile.seek(newHead + SIZE_UINT32 + SESSION_PACKET_SIZE);
						nextLength = queFile.readInt();
					}
					
					if (newLength == SESSION_PACKET_SIZE && nextLength == SESSION_PACKET_SIZE) {
						// Everything from the old head up to the resync point is logged and then
						// dropped when ulHead moves.
						byte[] lostBytes = new byte[newHead - ulHead];
						queFile.seek(ulHead);
						queFile.read(lostBytes);
						
						_log.info("is broken : head={}, bodyLen={}, lostBytes={}, hex={}", new Object[] {newHead, newLength, lostBytes.length, ByteUtil.byteToHex(lostBytes)});

						ulHead = newHead;
						buf = new byte[newLength];
						queFile.seek(newHead + SIZE_UINT32);
						queFile.read(buf);

						break;
					}
					newHead++;
					
				} while(newHead + SIZE_UINT32 <= queFile.length());
				
				// No valid session record was found before the end of the file, so the whole queue
				// is discarded by resetting the header.
				if (buf == null) {
					this.initHeadTail();
					return null;
				}
				
			} else {
				// 라인 데이터의 길이만큼 byte 배열 선언
				buf = new byte[iLength];
				// 큐의 head 위치 4byte 다음으로 포인터를 이동
				queFile.seek(ulHead + SIZE_UINT32);
				// byte 배열 크기만큼 읽는다.
				queFile.read(buf);
			}
			
			// head 위치를 한 라인 데이터의 크기만큼 이동
			ulHead += SIZE_UINT32 + buf.length;
			ulSize--;
			
			// head가 tail위치에 이미 왔기 때문에 head와 tail을 초기화
			if (ulHead == ulTail) {
				if (!this.initHeadTail())
					buf = null;
			} else { // 아직 다 읽지 않은 데이터가 있으니 head info 저장
				if (!this.storeHeadTail())
					buf = null;
			}	
			
		} catch (IOException e) {
			throw new SysException(e.getMessage(),e);
		} catch(Exception e) {
			throw new SysException(e.getMessage(),e);
		} finally {
			try {
				lock.release();
			} catch (Exception e) {
			}
		}
		return buf;		
	}
	
	/**
	 * 큐 파일명으로 큐에 저장되는 PDU 타입을 구한다.
	 * @return 큐의 PDU 타입
	 */
	private int checkQueType() {
		int queType = 0;
		// The patterns are matched against the full queue path, and the first match wins. Any name
		// matching none of them is treated as a report-ACK queue.
		if (queName.matches(".*_smsmt.*")) {
			queType = PT_EMMA_MT_SMS_REQ;
		} else if (queName.matches(".*_urlmt.*")) {
			queType = PT_EMMA_MT_URL_REQ;
		} else if (queName.matches(".*_mmsmt.*")) {
			queType = PT_EMMA_MT_MMS_REQ;
		} else if (queName.matches(".*_smsmo.*")) {
			queType = PT_EMMA_MO_SMS_REQ;
		} else if (queName.matches(".*_mmsmo.*")) {
			queType = PT_EMMA_MO_MMS_REQ;
		} else {
			queType = PT_EMMA_MT_REPORT_RES;
		}
		return queType;
	}
	
	/**
	 * Scans forward from head, one byte at a time, for a 4-byte value equal to the queue's PDU
	 * type. It then checks the record length field that would sit just before it, 5 bytes back for
	 * MT and 4 bytes back otherwise, against 8 + pduLen. On a match, head moves to that record's
	 * start and the record is returned. The method returns null if it reaches tail or the end of
	 * the file.
	 */
	private byte[] searchPacket(int queType, List<Integer> queTypeList) throws IOException {
		byte[] buf = null;
		int newHead = ulHead;
		int iLength = 0;
		int newPduType;
		
		while (newHead != ulTail && newHead != queFile.length() - SIZE_UINT32) {
			queFile.seek(newHead);
			newPduType = queFile.readInt();
			
			if (queType == newPduType) {		
				queFile.seek(newHead + SIZE_UINT32);
				int newPduLen = queFile.readInt();
				
				int bodyLen;
				if (queTypeList.contains(newPduType)) {
					queFile.seek(newHead - SIZE_UINT32 - 1);
					// The MT length includes the extra leading byte, so subtract 1 to compare
					// against the same 8 + pduLen as other types.
					bodyLen = queFile.readInt() - 1;					
				} else {
					queFile.seek(newHead - SIZE_UINT32);
					bodyLen = queFile.readInt();
				}                
                
				if (bodyLen == (SIZE_UINT32 * 2 + newPduLen)) {
					byte[] lostBytes = new byte[newHead - ulHead];
					queFile.seek(ulHead);
					queFile.read(lostBytes);
					
					_log.info("is broken : head={}, pduType={}, pduLen={}, bodyLen={}, lostBytes={}, hex={}", new Object[] {newHead, newPduType, newPduLen, bodyLen, lostBytes.length, ByteUtil.byteToHex(lostBytes)});

					ulHead = queTypeList.contains(newPduType)? newHead - SIZE_UINT32 - 1 : newHead - SIZE_UINT32;
					queFile.seek(ulHead);
					iLength = queFile.readInt();
					
					buf = new byte[iLength];
					queFile.seek(ulHead + SIZE_UINT32);
					queFile.read(buf);				
					return buf;
				}
			}
			newHead ++;
			if (newHead >= queFile.length()) {
				return buf;
			}
		}
		return null;				
	}
	
	/**
	 * <P>큐의 헤드부분을 체크 한다.      
	 * @param maxLen 한 라인의 최대 길이
	 * @return byte 배열 큐의 한라인 데이터
	 */
	@Override
	public synchronized byte[] peek(int maxLen) {
		int iLength = 0;
		byte[] buf = null;
		try {
			lock = queChannel.lock();
			
			// head, tail을 읽어옴
			if (!this.loadHeadTail())
				return null;
			if(ulSize == 0)
				return null;
			
			// head와 tail이 같으면 큐가 비어 있는 것이므로 그냥 리턴한다.
			if (ulTail == ulHead)
				return null;
			
			queFile.seek(ulHead);
			
			// 큐의 제일 앞부분의 4byte를 정수형으로 변환해서 데이터 길이를 읽어옴
			iLength = queFile.readInt();
			
			// 라인 데이터의 길이만큼 byte 배열 선언
			buf = new byte[iLength];
			
			// 큐의 제일 앞부분 4byte 다음 위치로 포인터를 이동
			queFile.seek(ulHead + SIZE_UINT32);
			
			// byte 배열 크기만큼 읽는다.
			queFile.read(buf);
		} catch (IOException e) {
			// 읽기 실패 시 그때까지의 buf를 그대로 반환한다.
		} finally {
			try {
				if (lock != null) lock.release();
			} catch (IOException e) {
				_log.error("error:",e);
			}
			lock = null;
		}
		return buf;
	}
	
	// size 가져오기 (파일에서 다시 읽음)
	@Override
	public synchronized int getSize() {
		try {
			lock = queChannel.lock();		
			this.loadHeadTail();
		} catch (IOException ie){
			_log.error("error:",ie);
		} finally {
			try {
				if (lock != null) lock.release();
			} catch (IOException e) {
				_log.error("error:",e);
			}
			lock = null;
		}
		return ulSize;
	}
	
	// size 가져오기
	@Override
	public int getSizeByAsync() {
		return ulSize;
	}

	// fileSize 가져오기
	@Override
	public long getFileSizeByAsync() {
		if (file != null) {
			return file.length();
		} else {
			return 0;
		}
	}
	
	// head 위치 가져오기
	@Override
	public int getHeadByAsync() {
		return ulHead;
	}

	//tail 위치 가져오기
	@Override
	public int getTailByAsync() {
		return ulTail;
	}
	
	// que 이름
	@Override
	public String getQueName() {
		String name = null;

		if (file != null) {
			name = file.getName();
			// Assumes the file name ends with ".que", so "a_smsmt.que" becomes "a_smsmt".
			return name.substring(0, name.length() - DEFAULT_EXT.length());
		} else {
			return name;
		}
	}
	
	/**
	 * closing this que object.
	 * @return boolean 닫힘 여부
	 */
	@Override
	public synchronized boolean close() {
		// The lock, channel and file are closed in that order. A failure on the lock or the file
		// returns false right away, but each reference is still nulled.
		boolean ret = true;
		try {
			if (lock != null) {
				lock.release();
				lock = null;
			}			
		} catch(IOException e) {
			return false;
		} finally {
			lock = null;
		}
		try {
			if (queChannel != null) {
				queChannel.close();
				queChannel = null;
			}
		} catch(Exception e) {
			ret = false;
		} finally {
			queChannel = null;
		}
		try {
			if (queFile != null) {
				queFile.close();
				queFile = null;
			}		
		} catch(IOException e) {
			return false;
		} finally {
			queFile = null;
		}
		return ret;
	}
	
	@Override
	public boolean isClosed() {
		if (queFile == null) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public synchronized long getFileLength() {
		return file.length();
	}
	
	/**
	 * Read-ahead buffer over the queue file starting at head. ulBufPtr always holds the file
	 * offset just past the last byte loaded into innerFileBuf.
	 */
	private class FileBuffer {
		/* FILE buffer. */
		private ByteBuffer innerFileBuf = null;
		
		public FileBuffer(int fileBufSize) {
			innerFileBuf = ByteBuffer.allocateDirect(fileBufSize);
		}
		
		public ByteBuffer getByteBuffer() {
			return innerFileBuf;
		}
		
		/**
		 * Initailize file buffer.
		 * @return true if buffer initialized successfully. otherwise return false.
		 * @throws IOException
		 */
		public boolean init() throws IOException {
			if (!IBFlexNIOQue.this.loadHeadTail()) {
				return false;
			}
			
			innerFileBuf.clear();
			IBFlexNIOQue.this.queFile.seek(IBFlexNIOQue.this.ulHead);
			
			// Read data to buffer.
		    IBFlexNIOQue.this.queChannel.read(innerFileBuf);
		    innerFileBuf.flip();
			int written = innerFileBuf.remaining();
			
			// Compute next file pointer.
			IBFlexNIOQue.this.ulBufPtr = IBFlexNIOQue.this.ulHead + written;
			if (!IBFlexNIOQue.this.storeHeadTail()) {
				return false;
			}
			
			return true;
		}
		
		public int getInt() throws IOException {
			if (innerFileBuf.remaining() < 4) {
				this.loadBuffer();
			}
			return innerFileBuf.getInt();
		}
		
		public int get(byte[] buf) throws IOException {
			int iLength = 0;
			int curPos = 0;
			int remainToRead = 0;
			
			iLength = buf.length;			
			remainToRead = iLength;
			// Read only what need to read.
			int readableSize = innerFileBuf.remaining();
			
			while (remainToRead > 0) {
				if (remainToRead > readableSize) {
					innerFileBuf.get(buf, curPos, readableSize);
					curPos += readableSize;
					this.loadBuffer();
				} else {
					innerFileBuf.get(buf, curPos, remainToRead);
					curPos += remainToRead;
				}
				
				remainToRead = iLength - curPos;
				readableSize = innerFileBuf.remaining();
			}
			
			return iLength;
	
		}
		
		public int get(ByteBuffer buf) throws IOException{
			int iLength = 0;
			int remainToRead = 0;
			
			remainToRead = buf.remaining();

			iLength = remainToRead;
			byte[] data = new byte[remainToRead];
			
			this.get(data);
			buf.put(data);
			
			return iLength;
		}
		
		/**
		 * Keeps unread bytes, refills from ulBufPtr, and advances ulBufPtr by only the newly read
		 * count. For example, with 3 bytes left and 8189 read, remaining goes from 3 to 8192 and
		 * ulBufPtr grows by 8189.
		 */
		private void loadBuffer() throws IOException {
			int bufPtrSub = 0;
			
			// Need to read more data from file. Discards what have read.
			bufPtrSub -= innerFileBuf.remaining();
			innerFileBuf.compact(); // Discards what have read.
			
			// Reload data from file.
			IBFlexNIOQue.this.queFile.seek(IBFlexNIOQue.this.ulBufPtr);
			IBFlexNIOQue.this.queChannel.read(innerFileBuf);
			innerFileBuf.flip();
			
			// Update buffer pointer.
			bufPtrSub += innerFileBuf.remaining();
			IBFlexNIOQue.this.ulBufPtr += bufPtrSub;
		}
	}

}
