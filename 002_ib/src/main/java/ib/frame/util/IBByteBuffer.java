/*
 * Accumulates bytes in a list of fixed 8 KB chunks so appending never copies earlier data, with
 * length counting the bytes stored. Each append first tops up the last chunk, then adds new
 * chunks, which keeps every chunk but the last full. Reads rebuild a contiguous array by mapping a
 * byte offset to chunk index offset / Unit and position offset % Unit, and both the whole-buffer
 * and ranged reads depend on the full-chunk rule.
 */
package ib.frame.util;

import java.util.Vector;

public class IBByteBuffer {

	// vars
	
	private Vector vtList = null;                // byte[] 배열을 관리하는 벡터
	/**
	 * Because every chunk before the last is full, chunk i holds bytes i*Unit through
	 * i*Unit+Unit-1.
	 */
	private final int Unit = 8 * 1024;           // byte[] 배열의 크기

	public int length = 0;                       // 버퍼에 삽입된 총 byte의 수
	public int mark = 0;                         // 버퍼를 읽기 위한 포인터
	
	// construtor...
	public IBByteBuffer(){
		vtList = new Vector(10);
		length = 0;
	}
	
	// methods.
	
	/**
	 * 
	 * 인자로 넘어온 byte[] 배열을 byte 버퍼에 추가한다.
	 * 
	 * 
	 */
	public void append(byte[] b) {
		
		if(b == null){
			throw new NullPointerException();
		}
		
		// An empty buffer has no partial chunk to top up, so the bytes go straight into new
		// chunks.
		if(length == 0){
			firstAppend(b);
		}else{
			int shift = shiftAppend(b);
			loopAppend(b, shift);
		}
	}
	
	public void append(String s){
		byte[] byteArray = ByteUtil.getBytes(s);
		this.append(byteArray);
	}

	public void append(byte b) {

		byte[] byteArray = new byte[1];
		byteArray[0] = b;
		this.append(byteArray);
	}
	
	public byte[] getByteArray() {

		if (length == 0) {
			return null;
		}

		return copyOneArray();
	}

	public byte[] getByteArray(int start, int len)
			throws IllegalArgumentException {

		// Allocated before any check, so a negative len throws NegativeArraySizeException even on
		// an empty buffer.
		byte[] byteArray = new byte[len];
		int restBytes = len;
		int shift = 0;
		int vtPos = 0;

		if (length == 0){
			return null;
		}

		// len 0 with a valid start returns an empty array; a range running past length is rejected
		// with start as the message.
		if (start < length && start + len <= length) {

			// Example with Unit 8192: start 8000 and len 500 give shift 192 and vtPos 0, so 192
			// bytes come from the tail of chunk 0 and the other 308 from the head of chunk 1 at
			// destination offset 192.
			shift = (start % Unit == 0) ? 0 : Unit - (start % Unit); // 쪼개진 부분을 검사하여
																		// 그 부분이 얼만큼인지
																		// 구한다.
			vtPos = (start / Unit); // byte시작위치를 vector의 위치에 맵핑한다.

			if (shift > 0) { // 시작 byte가 byte[]의 시작과 정확히 맞아 떨어지지 않는 경우
				copyShift(byteArray, shift, vtPos, len);
				// When shift exceeds len the whole request fit in one chunk and restBytes goes
				// negative, which skips copyRest.
				restBytes = restBytes - shift;
				vtPos++; // 다음 벡터위치로 포인터 이동
			}
			if (restBytes > 0) { // 쪼개진 부분을 제외하고 나머지 복사
				copyRest(byteArray, shift, restBytes, vtPos);
			}

			return byteArray;
		} else {
			throw new IllegalArgumentException(String.valueOf(start));
		}

	}
	
	public String getString() {

		if (length == 0) {
			return null;
		}

		// Decodes with the platform default charset.
		return new String(copyOneArray());

	}

	public String getString(int start, int len)
			throws IllegalArgumentException {

		byte[] b = null;
		
		b = this.getByteArray(start, len);

		return new String(b);
	}

	/**
	 * Only validates and stores the position; the get methods take explicit offsets and do not
	 * read it.
	 */
	public void mark(int mark){
		if(mark < 0 || mark > length){
			throw new IllegalArgumentException();
		}
		this.mark = mark;
	}
	
	public void reset(){
		mark = 0;
	}
	
	public void clear(){
		vtList.removeAllElements();
		length = 0;
	}
	
	private void copyShift(byte[] byteArray, int shift, int vtPos, int len) {

		// Unit - shift equals start % Unit, the offset of the first requested byte inside its
		// chunk.
		int shiftStart = Unit - shift;
		int copyedLen = ((shift) > len) ? len : shift; // 복사될 길이 설정
		byte[] temp = (byte[]) vtList.get(vtPos);

		System.arraycopy(temp, shiftStart, byteArray, 0, copyedLen); // byte[]의
																		// 쪼개진 부분을
																		// 복사한다.

	}
	
	private void copyRest(byte[] byteArray, int start, int restBytes, int vtPos) {

		// Ceiling of restBytes / Unit; each pass copies a full chunk except possibly the last,
		// which copies the remainder.
		int loop = restBytes / Unit
				+ ((restBytes % Unit == 0) ? 0 : 1); // 루프 수 계산
		int copyedLen = (restBytes > Unit) ? Unit : restBytes;

		for (int i = 0; i < loop; i++) {

			byte[] temp = (byte[]) vtList.get(vtPos + i);
			System.arraycopy(temp, 0, byteArray, start, copyedLen);
			start += copyedLen;
			restBytes = restBytes - copyedLen;
			copyedLen = (restBytes > Unit) ? Unit : restBytes;

		}
	}
	
	private byte[] copyOneArray() {

		byte[] byteArray = new byte[length];
		byte[] temp = null;

		int loopCount = vtList.size();
		int restBytes = length;
		// For length 10000 this copies 8192 bytes from chunk 0 and then 1808 from chunk 1.
		int copyedLen = (restBytes > Unit) ? Unit : restBytes;
		int start = 0;

		for (int i = 0; i < loopCount; i++) {

			temp = (byte[]) vtList.get(i);
			System.arraycopy(temp, 0, byteArray, start, copyedLen);
			start += copyedLen;
			restBytes = restBytes - copyedLen;
			copyedLen = (restBytes > Unit) ? Unit : restBytes;
		}

		return byteArray;
	}

	private void firstAppend(byte[] b) {

		int mod = b.length % Unit;
		int loop = b.length / Unit + ((mod == 0) ? 0 : 1);

		if (length == 0) {
			loopAppend(b, 0);
		}
	}
	
	private int shiftAppend(byte[] b) {

		// Free space in the last chunk, zero when length is a multiple of Unit; with length 8000
		// it is 192, so a 500-byte append puts 192 bytes here and returns 192, and loopAppend
		// starts at b[192].
		int restSlot = (length % Unit == 0) ? 0 : Unit - (length % Unit);
		int shiftLen = (b.length > restSlot) ? restSlot : b.length;
		byte[] temp = null;

		if (restSlot > 0) {
			temp = (byte[]) vtList.lastElement();
			System.arraycopy(b, 0, temp, length % Unit, shiftLen);
			this.length += shiftLen;
		}
		return shiftLen;
	}
	
	private void loopAppend(byte[] b, int start) {

		int restBytes = b.length - start;
		int mod = restBytes % Unit;
		int loop = restBytes / Unit + ((mod == 0) ? 0 : 1);
		int copyedLen = (restBytes > Unit) ? Unit : restBytes;
		int copyStart = start;

		for (int i = 0; i < loop; i++) {

			// Each new chunk is Unit bytes; bytes past copyedLen stay zero until a later
			// shiftAppend overwrites them.
			byte[] byteArray = new byte[Unit];
			System.arraycopy(b, copyStart, byteArray, 0, copyedLen);
			vtList.addElement(byteArray);
			this.length += copyedLen;
			copyStart += copyedLen;
			restBytes = restBytes - copyedLen;
			copyedLen = (restBytes > Unit) ? Unit : restBytes;
		}
	}
}
