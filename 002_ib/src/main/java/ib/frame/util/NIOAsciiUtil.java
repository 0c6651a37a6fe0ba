/*
 * Reads and writes fixed-width fields at a ByteBuffer's current position, each call moving it by
 * exactly len. Numbers travel as ASCII digits, strings as bytes in a chosen charset with EUC-KR as
 * the read default, and booleans as one 'Y' or 'N' byte. Unused tail bytes of written fields stay
 * zero. Buffer underflow and overflow become SysException, so readers must match the writer's
 * field order and lengths.
 */
package ib.frame.util;

import ib.frame.exception.IBException;
import ib.frame.exception.SysException;

import java.io.UnsupportedEncodingException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * ByteBuffer 에서 있는 데이터의 형을 변환하여주는 유틸리티 
 */
public class NIOAsciiUtil {


	private NIOAsciiUtil() {
	    
	}

	/**
	 * 현재 위치의 ByteBuffer에 있는 값을 Int로 추출하여준다.
	 * 문자열 숫자를 int 숫자로 바꾸어 주는 것이다.
	 * ASCII값을 numeric 값으로 바꾸어주는것 
	 * 
	 * @param buf
	 * @return
	 */
	public static int getInt(ByteBuffer buf, int len)
    throws SysException {
	    
        // isNumberBegin lets leading non-digits be skipped while the first non-digit after a digit
        // ends the number; the rest of the field is still consumed.
        int res = 0;
        boolean isNumberBegin = false;
                
		byte temp[] = new byte[len];

		try {
		    buf.get(temp);	
		} catch (BufferUnderflowException e) {
		    throw new SysException("[AsciiUtil][getInt]" + e.getMessage(), e);
		}
				
		int i;
		for (i = 0; i < len; i++) {
		    int newVal = asciiToInt(temp[i]);
		    
		    // Example: the bytes '1','2','3',0,0 written by putInt(buf, 123, 5) give 123, because
		    // the zero byte after the digits breaks the loop.
		    if (newVal == -1 && isNumberBegin) break;

		    if (newVal != -1) {
		        res = res * 10 + newVal;
		        isNumberBegin = true;
		    }
		}

		// Only a zero len leaves i at 0, since a break needs an earlier digit; a field without
		// digits returns 0.
		if (i == 0)
		    return -1;
		
		return res;
	}

	/**
	 * 현재 위치의 ByteBuffer에서 String을 추출하여준다.
	 * ASCII값을 문자열로 바꾸어주는것 
	 * @param buf
	 * @param len
	 * @return
	 */
	public static String getString(ByteBuffer buf, int len)
    throws SysException {	    
	    return getString(buf, len, "EUC-KR");
	}

	public static String getString(ByteBuffer buf, int len, String charset)
    throws SysException {	    
		String res = null;
		byte temp[] = new byte[len];

		try {
            buf.get(temp);
        } catch (BufferUnderflowException e) {
            throw new SysException("[AsciiUtil][getString]"
                    + e.getMessage(), e);
        }
        
        try {
            // A null or empty charset also decodes as EUC-KR, and any zero-byte padding from
            // putString stays in the result.
            if (charset != null && charset.length() > 0) {
                res = new String(temp, charset);
            } else {
                res = new String(temp, "EUC-KR");
            }
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name is wrapped in SysException after the bytes have already been
            // taken from buf.
            throw new SysException(e);
        }
		return res;
	}

	/**
	 * 현재 위치의 ByteBuffer에 있는 값을 byte로 추출하여준다.
	 * ASCII값의 byte를 바로 추출 
	 * @param buf
	 * @return
	 */
	public static byte[] getBytes(ByteBuffer buf, int len)
    throws SysException {
	    	
	    byte res[] = new byte[len];
		try {
            buf.get(res);
        } catch (BufferUnderflowException e) {
            throw new SysException("[AsciiUtil][getBytes]"
                    + e.getMessage(), e);
        }
        return res;
	}

	public static boolean getBoolean(ByteBuffer buf)
    throws SysException {
		boolean res = false;
        try {
            byte b = buf.get();
            // Only 'N' and a zero byte give false; every other byte, a space included, gives true.
            res = (b == 'N' || b == 0) ? false : true;
        } catch (BufferUnderflowException e) {
            throw new SysException("[AsciiUtil][getBytes]" + e.getMessage(), e);
        }
		return res;
	}
	
	/**
	 * 현재 위치의 byteBuffer에 Int형을 putInt 해 주는데
	 * 이 값을 ASCII로 	
	 * @param buf
	 */
	public static void putInt(ByteBuffer buf, int value, int len) throws SysException{

	    byte[] input = new byte[len];
        // Digits are copied left-aligned into the zero-filled field, e.g. 42 with len 4 becomes
        // '4','2',0,0. A negative value keeps its '-' sign, and a value with more digits than len
        // makes arraycopy throw outside the try.
        byte[] src = String.valueOf(value).getBytes();

        System.arraycopy(src, 0, input, 0, src.length);

        try {
            buf.put(input);
        } catch (BufferOverflowException e) {
            throw new SysException("[AsciiUtil][putInt]" + e.getMessage(), e);
        }
	}
	
	public static void putString(ByteBuffer buf, String str, int len) throws SysException{

	    int remaining = buf.remaining();

        byte[] input = new byte[len];
        // Encodes with the platform default charset, while getString(buf, len) decodes as EUC-KR,
        // so the two agree only where both charsets encode the text alike.
        byte[] src = str.getBytes();

        try {
            // Encoded text longer than len throws ArrayIndexOutOfBoundsException here, which is
            // printed and wrapped, and nothing is written to buf.
            System.arraycopy(src, 0, input, 0, src.length);
            buf.put(input);
        } catch (BufferOverflowException e) {
	        throw new SysException("[AsciiUtil][putString] need=" + len + ", remain=" + remaining + " " + e.getMessage(), e);
		} catch (ArrayIndexOutOfBoundsException e) {
		    System.out.println("len=" + len + "src.len=" + src.length);
		    throw new SysException("[AsciiUtil][putString] len=" + len + "src.len=" + src.length + " " + e.getMessage(), e);
		} catch (Exception e) {
		    throw new SysException("[AsciiUtil][putString]" + e.getMessage(), e);
		}
	}

	public static void putString(ByteBuffer buf, String str, int len, String charset) throws SysException{

	    int remaining = buf.remaining();

        byte[] input = new byte[len];
        byte[] src;
        try {
            if (charset != null && charset.length() > 0) {
                src = str.getBytes(charset);
            } else {
                src = str.getBytes();
            }
        } catch (UnsupportedEncodingException e1) {
            src = str.getBytes();
        }
        
        try {
            System.arraycopy(src, 0, input, 0, src.length);
            buf.put(input);
        } catch (BufferOverflowException e) {
            throw new SysException("[AsciiUtil][putString] need=" + len + ", remain=" + remaining + " " + e.getMessage(), e);
        } catch (ArrayIndexOutOfBoundsException e) {
            System.out.println("len=" + len + "src.len=" + src.length);
            throw new SysException("[AsciiUtil][putString] len=" + len + "src.len=" + src.length + " " + e.getMessage(), e);
        } catch (Exception e) {
            throw new SysException("[AsciiUtil][putString]" + e.getMessage(), e);
        }
    }

	public static void putBytes(ByteBuffer buf, byte[] src, int len) throws SysException{

	    // Bytes past src stay zero, and src must fit in len because this copy runs outside the
	    // try.
	    byte[] input = new byte[len];

        System.arraycopy(src, 0, input, 0, src.length);

        try {
            buf.put(input);
        } catch (BufferOverflowException e) {
            throw new SysException("[AsciiUtil][putString]" + e.getMessage(), e);
        }
	}

	public static void putBoolean(ByteBuffer buf, boolean b) throws SysException{
        try {
            // The 'Y' or 'N' written here reads back through getBoolean as true or false.
            if (b)
                buf.put((byte) 'Y');
            else
                buf.put((byte) 'N');
        } catch (BufferOverflowException e) {
            throw new SysException("[AsciiUtil][getBytes]" + e.getMessage(), e);
        }
	}
	
	/**
	 * Returns 0 to 9 for the ASCII digits '0' to '9' and -1 for any other byte.
	 */
	private static int asciiToInt(byte b) {
	    switch (b) {
	    case 0x30: return 0;
	    case 0x31: return 1;
	    case 0x32: return 2;
	    case 0x33: return 3;
	    case 0x34: return 4;
	    case 0x35: return 5;
	    case 0x36: return 6;
	    case 0x37: return 7;
	    case 0x38: return 8;
	    case 0x39: return 9;
		}
		
		return -1;
	}

	/**
	 * Prints 123 and then each byte of its default-charset encoding on its own line.
	 */
	public static void main(String[] args) throws IBException {
	    int v = 123;

	    System.out.println(String.valueOf(v));

	    byte[] array = String.valueOf(v).getBytes();
	    for (byte b : array)
	        System.out.println(b);
		
	}
}
