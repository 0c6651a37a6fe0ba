package ib.frame.util;

/**
 * Static helpers for big-endian byte packing, hex dumps and base-128 digit conversion. Every
 * method works on caller arrays with no bounds checks, so a bad offset or length throws
 * ArrayIndexOutOfBoundsException.
 */
public class ByteUtil {

	/**
	 * Radix used by hexToInt, intToHex(int, int) and makeFunction: each byte is one base-128
	 * digit.
	 */
	private static int byteSize = 128;
	
	private ByteUtil(){		
	}

	
	
	/**
	 * 바이트 배열 데이타를 화면 출력용 Hex 문자열로 변환하는 메소드
	 */
	public static String byteToHex(byte[] src){
		String hex = "";
		// Output longer than one 16-byte row starts on a new line so that rows line up in logs.
		if ( src.length > 16 ) {
			hex = "\r\n";
		}
		for (int i = 0, j = 1; i < src.length ; i++, j++ ) {
			hex += pad0(Integer.toHexString(src[i] & 0xff), 2) + " ";
			// j counts bytes written, so a CRLF follows every 16th byte.
			if ( src.length > 16 && j % 16 == 0)
				hex += "\r\n";
		}
		return hex;
	}
	
	
	/**
	 * 바이트 배열 데이타를 화면 출력용 Hex 문자열로 변환하는 메소드
	 */
	public static String byteToHexNoCR(byte[] src){
		String hex = "";
		for (int i = 0, j = 1; i < src.length ; i++, j++ ) {
			hex += pad0(Integer.toHexString(src[i] & 0xff), 2) + " ";
		}
		return hex;
	}
	
	
	/**
	 * 바이트 배열 데이타를 화면 출력용 Hex 문자열로 변환하는 메소드
	 */
	public static String byteToHexNoCRSP(byte[] src){
		String hex = "";
		for (int i = 0, j = 1; i < src.length ; i++, j++ ) {
			hex += pad0(Integer.toHexString(src[i] & 0xff), 2);
		}
		return hex;
	}
		
	/**
	 * 바이트 배열 데이타를 화면 출력용 Hex 문자열로 변환하는 메소드
	 */
	public static String byteToHex(byte[] src, int srcPos, int length){
		String hex = "";
		// Row wrapping depends on the whole array being over 16 bytes, while j counts from srcPos.
		if ( src.length > 16 ) {
			hex = "\r\n";
		}
		for (int i = srcPos, j = 1; i < srcPos + length ; i++, j++ ) {
			hex += pad0(Integer.toHexString(src[i] & 0xff), 2) + " ";
			if ( src.length > 16 && j % 16 == 0)
				hex += "\r\n";
		}
		return hex;
	}
	
	
	
	/**
	 * 바이트 배열 데이타를 화면 출력용 Hex 문자열로 변환하는 메소드
	 */
	public static String byteToHexNoCRSP(byte[] src, int srcPos, int length){
		String hex = "";
		for (int i = srcPos, j = 1; i < srcPos + length ; i++, j++ ) {
			hex += pad0(Integer.toHexString(src[i] & 0xff), 2);
		}
		return hex;
	}
	
	/**
	 * int값을 Hex 문자열로 변환하다.
	 * @param src
	 * @return
	 */
	public static String intToHex(int src) {
		// Always eight hex digits after "0x", most significant byte first, e.g. 255 gives
		// "0x000000ff".
		String hex = "0x";
		byte[] bSrc = intToByte(src);
		for (int i = 0, j = 1; i < bSrc.length ; i++, j++ ) {
			hex += pad0(Integer.toHexString(bSrc[i] & 0xff), 2);
		}
		return hex;
	}	
	
	/**
	 * 16Bit 데이터를 8Bit 데이터 배열로 리턴하다.
	 * @param s
	 * @return
	 */
	public final static byte[] shortToByte(short s) {
		byte[] dest = new byte[2];
		dest[1] = (byte) (0xFF & s);
		// Big-endian: the high byte goes to index 0, matching getShort and setShort.
		dest[0] = (byte) ((0xFF00 & s) >>> 8);
		return dest;
	}

	/**
	 * 32Bit 데이터를 8Bit 데이터 배열로 리턴하다.
	 * @param i
	 * @return
	 */
	public final static byte[] intToByte(int i) {
		byte[] dest = new byte[4];
		dest[3] = (byte) (0xFF & i);
		dest[2] = (byte) ((0xFF00 & i) >>> 8);
		dest[1] = (byte) ((0xFF0000 & i) >>> 16);
		dest[0] = (byte) ((0xFF000000 & i) >>> 24);
		return dest;
	}

	/**
	 * 64Bit 데이터를 8Bit 데이터 배열로 리턴하다.
	 * @param l
	 * @return
	 */
	public final static byte[] longToByte(long l) {
		byte[] dest = new byte[8];
		dest[7] = (byte) (0xFF & l);
		dest[6] = (byte) ((0xFF00 & l) >>> 8);
		dest[5] = (byte) ((0xFF0000 & l) >>> 16);
		dest[4] = (byte) ((0xFF000000 & l) >>> 24);
		dest[3] = (byte) ((0xFF00000000L & l) >>> 32);
		dest[2] = (byte) ((0xFF0000000000L & l) >>> 40);
		dest[1] = (byte) ((0xFF000000000000L & l) >>> 48);
		dest[0] = (byte) ((0xFF00000000000000L & l) >>> 56);
		return dest;
	}

	/**
	 * 32Bit float을 8Bit 데이터 배열로 리턴하다.
	 * 
	 * @param f
	 * @return
	 */
	public final static byte[] floatToByte(float f) {
		byte[] dest = new byte[4];
		return setFloat(dest, 0, f);
	}

	/**
	 * 64Bit double을 8Bit 데이터 배열로 리턴하다.
	 * 
	 * @param d
	 * @return
	 */
	public final static byte[] doubleToByte(double d) {
		byte[] dest = new byte[8];
		return setDouble(dest, 0, d);
	}

	public final static byte getByte(byte[] src, int offset) {
		return src[offset];
	}

	public final static byte[] getBytes(byte[] src, int offset, int length) {
		byte[] dest = new byte[length];
		System.arraycopy(src, offset, dest, 0, length);
		return dest;
	}

	/**
	 * 8비트 배열로 부터 16비트 숫자를 구한다.
	 * 
	 * @param src
	 * @param offset
	 * @return
	 */
	public final static short getShort(byte[] src, int offset) {
		// Masking each byte with 0xFF stops sign extension, e.g. {0x01, 0xFF} gives 511 rather
		// than a negative value.
		return (short) (0xFFFF & ((src[offset] & 0xFF) << 8)
				| (src[offset + 1] & 0xFF));
	}

	/**
	 * 8비트 배열로 부터 32비트 숫자를 구한다. (Big Endian)
	 */
	public final static int getInt(byte[] src, int offset) {
		return (src[offset] & 0xFF) << 24 | (src[offset + 1] & 0xFF) << 16
				| (src[offset + 2] & 0xFF) << 8 | (src[offset + 3] & 0xFF);
	}

	/**
	 * 8비트 배열로 부터 64비트 숫자를 구한다. (Big Endian)
	 */	
	public final static long getLong(byte[] src, int offset) {
		// The low word is masked to 32 bits so its sign bit cannot spread into the high word.
		return ((long) getInt(src, offset)) << 32
				| (getInt(src, offset + 4) & 0xFFFFFFFFL);
	}

	public final static float getfloat(byte[] src, int offset) {
		return Float.intBitsToFloat(getInt(src, offset));
	}

	public final static double getdouble(byte[] src, int offset) {
		return Double.longBitsToDouble(getLong(src, offset));
	}

	/**
	 * byte 데이터를 8Bit 데이터 배열로 내부에 셋팅한다.
	 * @param dest
	 * @param offset
	 * @param b
	 * @return
	 */
	public final static byte[] setByte(byte[] dest, int offset, byte b) {
		dest[offset] = b;
		return dest;
	}

	/**
	 * byte 데이터를 8Bit 데이터 배열로 내부에 셋팅한다.
	 * @param dest
	 * @param offset
	 * @param src
	 * @return
	 */
	public final static byte[] setBytes(byte[] dest, int offset, byte[] src) {
		// Copies the whole of src. dest needs at least offset + src.length bytes.
		System.arraycopy(src, 0, dest, offset, src.length);
		return dest;
	}

	/**
	 * byte 데이터를 8Bit 데이터 배열로 내부에 셋팅한다.
	 * @param dest
	 * @param offset
	 * @param src
	 * @param len
	 * @return
	 */
	public final static byte[] setBytes(byte[] dest, int offset, byte[] src,
			int len) {
		System.arraycopy(src, 0, dest, offset, len);
		return dest;
	}

	/**
	 * short 데이터를 8Bit 데이터 배열로 내부에 셋팅한다.
	 * @param dest
	 * @param offset
	 * @param s
	 * @return
	 */
	public final static byte[] setShort(byte[] dest, int offset, short s) {
		dest[offset] = (byte) ((0xFF00 & s) >>> 8);
		dest[offset + 1] = (byte) (0xFF & s);
		return dest;
	}

	/**
	 * int 데이터를 8Bit 데이터 배열로 내부에 셋팅한다.
	 * @param dest
	 * @param offset
	 * @param i
	 * @return
	 */
	public final static byte[] setInt(byte[] dest, int offset, int i) {
		dest[offset] = (byte) ((0xFF000000 & i) >>> 24);
		dest[offset + 1] = (byte) ((0xFF0000 & i) >>> 16);
		dest[offset + 2] = (byte) ((0xFF00 & i) >>> 8);
		dest[offset + 3] = (byte) (0xFF & i);
		return dest;
	}

	/**
	 * long 데이터를 8Bit 데이터 배열로 내부에 셋팅한다.
	 * @param dest
	 * @param offset
	 * @param l
	 * @return
	 */
	public final static byte[] setLong(byte[] dest, int offset, long l) {
		// Writes the high 32 bits first, keeping the same big-endian layout as getLong.
		setInt(dest, offset, (int) (l >>> 32));
		setInt(dest, offset + 4, (int) (l & 0xFFFFFFFFL));
		return dest;
	}

	/**
	 * float 데이터를 8Bit 데이터 배열로 내부에 셋팅한다.
	 * @param dest
	 * @param offset
	 * @param f
	 * @return
	 */
	public final static byte[] setFloat(byte[] dest, int offset, float f) {
		return setInt(dest, offset, Float.floatToIntBits(f));
	}

	/**
	 * double 데이터를 8Bit 데이터 배열로 내부에 셋팅한다.
	 * @param dest
	 * @param offset
	 * @param d
	 * @return
	 */
	public final static byte[] setDouble(byte[] dest, int offset, double d) {
		return setLong(dest, offset, Double.doubleToLongBits(d));
	}

	/**
	 * 8비트배열 데이터를 비교한다.
	 * @param b
	 * @param s
	 * @return isEquals
	 */
	public final static boolean isEquals(byte[] b, String s) {
		// Returns false when either side is null, even when both are null.
		if (b == null || s == null)
			return false;

		int i, slen = s.length();

		if (b.length != slen)
			return false;

		for (i = slen; i-- > 0;) {
			// Each byte is compared with the char's code unit. A negative byte never equals a
			// char, so the match works only for characters 0 to 127.
			if (b[i] != s.charAt(i))
				return false;
		}

		return true;
	}

	/**
	 * 8비트배열 데이터를 비교한다.
	 * @param a
	 * @param b
	 * @return isEquals
	 */
	public final static boolean isEquals(byte[] a, byte[] b) {
		if (a == null || b == null)
			return false;

		int i;

		if (a.length != b.length)
			return false;

		for (i = a.length; i-- > 0;) {
			if (a[i] != b[i])
				return false;
		}

		return true;
	}	
	

	/**
	 * 
	 * <pre>
	 * 문자열들을 연결하여 byte array로 돌려준다.
	 * 
	 * 예)
	 * A = { "111", "22222", "3333" }, delim = [0x23]
	 * 인경우 111#22222#3333 으로 변환하여 byte array로 전환한다.
	 * 
	 * @param strings
	 * @param delim
	 * @return
	 */
	public static byte[] concat(String[] strings, byte delim) {
		IBByteBuffer buffer = new IBByteBuffer();
		for (int i = 0; i < strings.length; i++) {
			String temp = strings[i];

			// A null entry is written as an empty field, so the number of delimiters stays
			// strings.length - 1.
			if (strings[i] == null) {
				temp = "";
			}
			buffer.append(temp);

			// The delimiter goes only between entries. An empty array gives an empty result.
			if (i != strings.length - 1) {
				buffer.append(delim);
			}
		}
		return buffer.getByteArray();
	}

	/**
	 * String --> byte[]
	 * 
	 * @param data
	 * @return byte[]
	 */
	public static byte[] getBytes(String data) {
		byte[] b = null;
		// Uses the platform default charset, so the result can differ between machines.
		b = data.getBytes();
		return b;
	}
	
	
	/**
	 * byte[] --> 10진숫자 ( 예: 1024 )
	 * @param b
	 * @return int
	 */
	public static int hexToInt(byte[] b){
		int sum = 0;
		int pos = 0;
		int len = 0;
		
		if(b == null){
			return sum;
		}
		len = b.length;
		// Reads base-128 digits, most significant first, e.g. {2, 44} gives 2*128 + 44 = 300. At
		// least one byte is needed.
		for(int i = len - 1; i > 0; i--){
			sum += sqrt(byteSize, i) * b[pos];
			pos++;
		}
		// The last byte is the units digit, weighted 128^0.
		sum += b[pos];	
		return sum;
	}
	
	
	/**
	 * byte[] --> 10진숫자 ( 예: 1024 )
	 * @param byte[], start, len
	 * @return int
	 */
	public static int hexToInt(byte[] b, int start, int len){
		int sum = 0;
		int pos = start;
		
		if(b == null){
			return sum;
		}
		// Same as above but over len bytes from start. len must be at least 1.
		for(int i =len - 1; i > 0; i--){
			sum += sqrt(byteSize, i) * b[pos];
			pos++;
		}
		
		sum += b[pos];	
		
		return sum;
	}
	
	
	/**
	 * 10진숫자 (예 : 512) --> byte[]
	 * @param int, int
	 * @return byte[]
	 */
	public static byte[] intToHex(int num, int digit){
		// Result has exactly digit bytes, most significant first, e.g. (300, 2) gives {2, 44}.
		byte[] b = new byte[digit];
		int temp[] = makeFunction(num, digit, byteSize);	
		for(int i = 0; i < digit; i++){
			b[i] = (byte)temp[i];
		}
		return b;
	}
	
	
	private static int[] makeFunction(int num, int digit, int jinso){
		int[] fun = new int[digit];
		int num_t = num;
		int pos = 0;
		// Each pass takes the quotient by jinso^i and keeps the remainder for the lower digits.
		for(int i = digit - 1; i > 0; i--){
			int temp = num_t / sqrt(jinso, i);
			fun[pos++] = temp;
			num_t = num_t - temp * sqrt(jinso, i);
		}
		// What remains is below jinso and becomes the units digit.
		fun[pos++] = num_t;
		return fun;
	}
	
	
	// num의 count 제곱 (count가 0 이하이면 0)
	private static int sqrt(int num, int count){
		int sum = 0;
		// Raises num to the power count. Despite the name it is not a square root, e.g. (128, 2)
		// is 16384.
		sum = count >= 1 ? num : 0;
		for(int i = 1; i < count; i++){
			sum *= num;
		}
		return sum;
	}
	

	
    public static boolean arrayComp(byte[] sorc, byte[] obj)
    {
        boolean isSame = true;
        // Null arguments throw NullPointerException here, whereas isEquals returns false for them.
        if(sorc.length == obj.length)
        {
            for(int i = 0; i < sorc.length; i++)
            {
                if(sorc[i] != obj[i])
                {
                    isSame = false;
                    break;
                }
            }

        } else
        {
            isSame = false;
        }
        return isSame;
    }
	
    
    /**
	 * 
	 * @param str
	 * @param size
	 * @return
	 */
	public static String pad0(String str, int size) {
		// str must be no longer than size or the array size goes negative and throws, e.g. ("a",
		// 2) gives "0a".
		char[] zeros = new char[size - str.length()];
		for (int i = 0; i < zeros.length; i++) {
			zeros[i] = '0';
		}
		return new String(zeros) + str;
	}
    
    
	public static void main(String[] args) {
		
		byte[] b = new byte[4];
				
		b[0] = 0x2E;
		b[1] = 0x2E;
		b[2] = 0x03;
		b[3] = (byte) 0xE9;
		

		int i = ByteUtil.getInt(b, 0);
		System.out.println(i);
		
	}	
	
	
}
