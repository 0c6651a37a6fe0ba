package ib.frame.collection;

import ib.frame.exception.SysException;

import java.nio.ByteBuffer;

/**
 * Que가 갖추어야할 기능을 정의한다.
 * 
 */
public interface IBQue {
	/**
	 * Que에서 사용되는 파일등의 객체를 오픈한다.
	 */
	public boolean open() throws SysException;
	
	/**
	 * Que의 끝에 바이트 버퍼를 더한다.
	 * 
	 * @param srcBuf
	 * @param len
	 * @return
	 * @throws SysException
	 */
	public int putToTail(byte[] srcBuf, int len) throws SysException;

	public int putToTail(ByteBuffer inByteBuffer) throws SysException;
	
	/**
	 * Que의 처음에서 바이트 버퍼를 얻어온다. 이때 Que에서는 조회한 데이터를 삭제해야한다.
	 * 
	 * @return
	 */
	public byte[] getFromHead(int maxLen)
			throws SysException;
	public ByteBuffer getFromHead() throws SysException;

	/**
	 * Que의 처음에서 데이터를 얻어온다. 그러나 이 때 삭제하지 않는다.
	 * 
	 * @param maxLen
	 * @return
	 */
	public byte[] getFromHeadInspector(int maxLen)
			throws SysException;

	public byte[] getFromHeadSession() throws SysException;
	
	public byte[] peek(int lenFromHead);
	
	/**
	 * 현재 큐에 존재하는 데이터의 크기를 리턴한다.
	 */
	public int getSize();
	
	/**
	 * 현재 큐에 존재하는 데이터의 크기를 리턴한다.
	 * 비동기적으로 Queue객체에 접근하여 호출할때, 약간의 차이가 발생할 수 있다.
	 * 그러나 시스템자원의 부하를 줄인다.
	 */
	public int getSizeByAsync();

	/**
	 * Declared without public; interface members are public anyway.
	 */
	long getFileSizeByAsync();
	
	public int getHeadByAsync();
	
	public int getTailByAsync();
	
	/**
	 * Que를 맺고있는 파일이름을 리턴한다.
	 * @return
	 */
	public String getQueName();
	
	/**
	 * Que를 맺고있는 파일의 길이를 리턴한다.
	 * @return
	 */
	public long getFileLength();
	
	/**
	 * IBMultiCircularFlexNIOQue returns true only when every backing file and its own file closed.
	 */
	public boolean close();
	
	/**
	 * IBMultiCircularFlexNIOQue returns true only when every backing file is closed.
	 */
	public boolean isClosed();
}
