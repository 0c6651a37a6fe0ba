/*
 * Static helpers that read and write the fields of a binary message in a java.nio ByteBuffer, each
 * get or put moving the buffer's position past the bytes it handles, so fields must be read back
 * in the order they were written. Fields take four layouts: plain fixed-width values, TV (a 4-byte
 * tag, then a fixed-width value), LV (a 2- or 4-byte length prefix chosen by LEN_SHORT or LEN_INT,
 * then that many bytes) and TLV (a tag, then an LV). TV and TLV getters consume the tag and return
 * only the value. Most failures are rethrown as SysException with a need/remaining message.
 * readUntil and its two private helpers copy bytes between buffers up to a delimiter byte.
 */
package ib.frame.util;

import ib.frame.exception.SysException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class NIOUtil {
	//protect this length input from only definitive constant values
	public static final int LEN_SHORT = 2;
	public static final int LEN_INT   = 4;
	
	/**
	 * Every member is static, so the class is never instantiated.
	 */
	private NIOUtil(){}

	public static char getChar(ByteBuffer buf) throws SysException{
		// remaining is captured before the buffer is touched, so the message reports what the
		// buffer held on entry rather than after a partial read; the other get and put methods do
		// the same.
		int remaining = buf.remaining();
		char res = 0;
		try {
			// The byte is sign-extended before the cast, so 0x41 gives 'A' but 0xC8 gives the char
			// value 0xFFC8.
			res = (char)buf.get();
		}catch(BufferUnderflowException e){
			throw new SysException("[NIOUtil][getChar] need=1 / remaining="+remaining,e);
		}  catch (Exception e) {
			throw new SysException("[NIOUtil][getChar] need=1 / remaining="+remaining,e);
		}
		return res;
	}
	
	public static void putChar(ByteBuffer buf,char value) throws SysException {
		int remaining = buf.remaining();
		try {
			// Only the low 8 bits are written: 'Y' (0x59) survives unchanged, while a char above
			// 0xFF loses its high byte.
			buf.put((byte)value);
		}catch (BufferOverflowException e) {
			throw new SysException("[NIOUtil][putChar] need=1 / remaining="+remaining,e);
		} catch (Exception e) {
			throw new SysException("[NIOUtil][putChar] need=1 / remaining="+remaining,e);
		}
	}	
	
	public static char getTVChar(ByteBuffer buf,int tag) throws SysException{
		char res = 0;
		int recvTag = -1;
		int remaining = buf.remaining();
		try {
			// NIOUtil.getInt is used here, so a short buffer surfaces as its SysException, which
			// the generic catch wraps a second time.
			recvTag = getInt(buf);
			res = (char)buf.get();		
		}catch(BufferUnderflowException e){
			throw new SysException("[NIOUtil][getTVChar] need=5 / remaining="+remaining,e);
		}  catch (Exception e) {
			throw new SysException("[NIOUtil][getTVChar] need=5 / remaining="+remaining,e);
		}
		return res;
	}

	public static void putTVChar(ByteBuffer buf,int tag, char value)  
			   throws SysException {
		int remaining = buf.remaining();
		try {
			// If the tag fits but the value byte does not, the 4 tag bytes stay written and the
			// position stays advanced when the SysException is thrown.
			buf.putInt(tag);
			buf.put((byte)value);
		}catch (BufferOverflowException e) {
			throw new SysException("[NIOUtil][putTVChar] need=5 / remaining="+remaining,e);
		} catch (NegativeArraySizeException e) {
			throw new SysException("[NIOUtil][putTVChar] arraysize="+1,e);
		} catch (Exception e) {
			throw new SysException("[NIOUtil][putTVChar] need=5 / remaining="+remaining,e);		
		}
	}
	
	/**
	 * Reads 2 bytes in the buffer's byte order, which is big-endian unless the caller changed it.
	 */
	public static short getShort(ByteBuffer buf) throws SysException{
		int remaining = buf.remaining();
		short res = -1;
		try {
			res = buf.getShort();
		}catch(BufferUnderflowException e){
			throw new SysException("[NIOUtil][getShort] need=2 / remaining="+remaining,e);
		}  catch (Exception e) {
			throw new SysException("[NIOUtil][getShort] need=2 / remaining="+remaining,e);
		}
		return res;
	}
	
	public static void putShort(ByteBuffer buf, short value)  
			   throws SysException {
		int remaining = buf.remaining();
		try {
			buf.putShort(value);
		}catch (BufferOverflowException e) {
			throw new SysException("[NIOUtil][putShort] need=2 / remaining="+remaining,e);
		} catch (Exception e) {
			throw new SysException("[NIOUtil][putShort] need=2 / remaining="+remaining,e);
		}
	}
	
	/**
	 * Layout is a 4-byte tag followed by a 2-byte value, 6 bytes in all; only the value is
	 * returned.
	 */
	public static short getTVShort(ByteBuffer buf,int tag) 
			throws SysException{
		short res = 0;
		int recvTag = -1;
		int remaining = buf.remaining();
		try {
			recvTag = getInt(buf);
			res = buf.getShort();		
		}catch(BufferUnderflowException e){
			throw new SysException("[NIOUtil][getLVString] need=6 / remaining="+remaining,e);
		}  catch (Exception e) {
			throw new SysException("[NIOUtil][getLVString] need=6 / remaining="+remaining,e);
		}
		return res;
	}

	/**
	 * Writes the tag, then the short; a failure on the short leaves the tag already in the buffer.
	 */
	public static void putTVShort(ByteBuffer buf, int tag, short value)  
			   throws SysException {
		int remaining = buf.remaining();
		try {
			buf.putInt(tag);
			buf.putShort(value);
		}catch (BufferOverflowException e) {
			throw new SysException("[NIOUtil][putTVString] need=6 / remaining="+remaining,e);
		} catch (NegativeArraySizeException e) {
			throw new SysException("[NIOUtil][putTVString] arraysize="+2,e);
		} catch (Exception e) {
			throw new SysException("[NIOUtil][putTVString] need=6 / remaining="+remaining,e);
		}
	}
	
	/**
	 * Other helpers here call this for tag reads, so its SysException can reach callers wrapped
	 * inside another SysException.
	 */
	public static int getInt(ByteBuffer buf) throws SysException{
		int res = -1;
		int remaining = buf.remaining();
		try {
			res = buf.getInt();
		}catch(BufferUnderflowException e){
			throw new SysException("[NIOUtil][getInt] need=4 / remaining="+remaining,e);
		}  catch (Exception e) {
			throw new SysException("[NIOUtil][getInt] need=4 / remaining="+remaining,e);
		}
		return res;
	}
	
	public static void putInt(ByteBuffer buf, int value)  
			   throws SysException {
		int remaining = buf.remaining();
		try {
			buf.putInt(value);
		}catch (BufferOverflowException e) {
			throw new SysException("[NIOUtil][putInt] need=4 / remaining="+remaining,e);
		} catch (Exception e) {
			throw new SysException("[NIOUtil][putInt] need=4 / remaining="+remaining,e);
		}
	}
	
	/**
	 * Consumes 8 bytes: the 4-byte tag, then the 4-byte value that is returned.
	 */
	public static int getTVInt(ByteBuffer buf,int tag) 
			throws SysException{
		int res = 0;
		int recvTag = -1;
		int remaining = buf.remaining();
		try {
			recvTag = getInt(buf);
			res = buf.getInt();		
		}catch(BufferUnderflowException e){
			throw new SysException("[NIOUtil][getTVInt] need=8 / remaining="+remaining,e);
		}  catch (Exception e) {
			throw new SysException("[NIOUtil][getTVInt] need=8 / remaining="+remaining,e);
		}
		return res;
	}

	public static void putTVInt(ByteBuffer buf, int tag, int value)  
			   throws SysException {
		int remaining = buf.remaining();
		try {
			buf.putInt(tag);
			buf.putInt(value);
		}catch (BufferOverflowException e) {
			throw new SysException("[NIOUtil][putTVInt] need=8 / remaining="+remaining,e);
		} catch (NegativeArraySizeException e) {
			throw new SysException("[NIOUtil][putTVInt] arraysize="+4,e);
		} catch (Exception e) {
			throw new SysException("[NIOUtil][putTVInt] need=8 / remaining="+remaining,e);
		}
	}
	
	
	/**
	 * Reads a 4-byte int in the buffer's byte order and returns it as an int; putLong writes the
	 * same 4 bytes, so the two match.
	 */
	public static int getLong(ByteBuffer buf) throws SysException{
		int res = -1;
		int remaining = buf.remaining();
		try {
			res = buf.getInt();
		}catch(BufferUnderflowException e){
			throw new SysException("[NIOUtil][getLong] need=8 / remaining="+remaining,e);
		}  catch (Exception e) {
			throw new SysException("[NIOUtil][getLong] need=8 / remaining="+remaining,e);
		}
		return res;
	}
	
	/**
	 * Writes 4 bytes, the same width getLong reads.
	 */
	public static void putLong(ByteBuffer buf, int value)  
			   throws SysException {
		int remaining = buf.remaining();
		try {
			buf.putInt(value);
		}catch (BufferOverflowException e) {
			throw new SysException("[NIOUtil][putLong] need=8 / remaining="+remaining,e);
		} catch (Exception e) {
			throw new SysException("[NIOUtil][putLong] need=8 / remaining="+remaining,e);
		}
	}
	
	/**
	 * Consumes a 4-byte tag and then a 4-byte int value.
	 */
	public static int getTVLong(ByteBuffer buf,int tag) 
			throws SysException{
		int res = 0;
		int recvTag = -1;
		int remaining = buf.remaining();
		try {
			recvTag = getInt(buf);
			res = buf.getInt();		
		}catch(BufferUnderflowException e){
			throw new SysException("[NIOUtil][getTVLong] need=12 / remaining="+remaining,e);
		}  catch (Exception e) {
			throw new SysException("[NIOUtil][getTVLong] need=12 / remaining="+remaining,e);
		}
		return res;
	}

	/**
	 * Writes the tag and then the 4-byte value, 8 bytes in all.
	 */
	public static void putTVLong(ByteBuffer buf, int tag, int value)  
			   throws SysException {
		int remaining = buf.remaining();
		try {
			buf.putInt(tag);
			buf.putInt(value);
		}catch (BufferOverflowException e) {
			throw new SysException("[NIOUtil][putTVString] need=12 / remaining="+remaining,e);
		} catch (NegativeArraySizeException e) {
			throw new SysException("[NIOUtil][putTVString] arraysize="+8,e);
		} catch (Exception e) {
			throw new SysException("[NIOUtil][putTVString] need=12 / remaining="+remaining,e);
		}
	}
	
	/**
	 * Reads a fixed-width text field of exactly len bytes and decodes it with the platform default
	 * charset.
	 */
	public static String getString(ByteBuffer buf, int len) throws SysException {
		String res = null;
		int remaining = buf.remaining();
		// A negative len throws NegativeArraySizeException here, before the try, so it is not
		// wrapped in SysException.
		byte[] temp = new byte[len];
		try {
			buf.get(temp);
		}catch(BufferUnderflowException e){
			throw new SysException("[NIOUtil][getString] need="
					+len+" / remaining="+remaining,e);
		}  catch (Exception e) {
			throw new SysException("[NIOUtil][getString] need="
					+len+" / remaining="+remaining,e);
		}
		// trim() drops leading and trailing chars at or below space, which removes the zero
		// padding putString adds; leading spaces in the field are lost too.
		res = new String(temp).trim();
		return res;
	}
	
	
	/**
	 * Writes str as a fixed-width field of exactly len bytes, encoded with the platform default
	 * charset.
	 */
	public static void putString(ByteBuffer buf, String str, int len) throws SysException {
		int remaining = buf.remaining();
		// The array starts as all zero bytes, which become the padding when str is shorter than
		// len.
		byte[] input = new byte[len];
		
		//in this case, it is possible to be less than len				
		byte[] src = str.getBytes();
		
		// Longer text is cut at len bytes and shorter text is zero-padded: "AB" with len 5 is
		// written as 41 42 00 00 00.
		int copyLen = src.length>len?len:src.length;
			
		System.arraycopy(src, 0, input, 0, copyLen);

		try {
			buf.put(input);
		}catch (BufferOverflowException e) {
			throw new SysException("[NIOUtil][putString] need="
					+len+" / remaining="+remaining,e);
		} catch (Exception e) {
			throw new SysException("[NIOUtil][putString] need="
					+len+" / remaining="+remaining,e);
		}
	}

	/**
	 * len picks the prefix width (2 or 4); the prefix value, read as signed, gives the number of
	 * payload bytes, decoded as EUC-KR.
	 */
	public static String getLVString(ByteBuffer buf, int len) throws SysException{
		int remaining = buf.remaining();
		int length = 0;
		byte[] temp = null;
		String res = null;
		try {
			// The prefix is consumed before it is checked, so a rejected length still leaves the
			// position past the prefix.
			switch(len){
			case LEN_SHORT :
				length = buf.getShort(); break;
			case LEN_INT :
				length = buf.getInt(); break;
			default :
				throw new SysException("not either short or int");
			}
			// Guards the allocation below: a 2-byte prefix of 0xFFFF reads as -1 and is refused,
			// and a prefix of 5 with 3 bytes left is refused too; the thrown
			// BufferUnderflowException is caught by the generic catch.
			if(length < 0 || length > buf.remaining()){
				throw new BufferUnderflowException();
			}
			temp = new byte[length];
			buf.get(temp);
		}catch(BufferOverflowException e){
			throw new SysException("[NIOUtil][getLVString] need="
					+(len+length)+" / remaining="+remaining,e);
		}  catch (Exception e) {
			throw new SysException("[NIOUtil][getLVString] need="
					+(len+length)+" / remaining="+remaining,e);
		}
		try {
			// Decoding is fixed to EUC-KR here, unlike the other string getters, which use the
			// platform default charset.
			res = new String(temp, "EUC-KR");
		} catch (UnsupportedEncodingException e) {
			throw new SysException(e);
		}
		
		// Removes at most one trailing NUL char, so a payload ending in two NULs keeps one.
		if(res.length() > 0 && res.charAt(res.length()-1) == '\0'){
			res = res.substring(0, res.length()-1);
		}
		return res;
	}
	
	/**
	 * Writes a length prefix of width len holding the encoded byte count, then the bytes, with no
	 * padding or truncation.
	 */
	public static void putLVString(ByteBuffer buf, int len, String value) throws SysException{
		int remaining = buf.remaining();
		// The prefix counts bytes, not chars, and the text is encoded with the platform default
		// charset.
		int length = value.getBytes().length;
		byte[] input = new byte[length];
				
		byte[] src = value.getBytes();
		
		System.arraycopy(src, 0, input, 0, src.length);
		
		try {
			switch(len){
			case LEN_SHORT :
				// The (short) cast keeps only the low 16 bits, so a 40000-byte value gets the
				// prefix -25536, which getLVString refuses.
				buf.putShort((short)length); break;
			case LEN_INT :
				buf.putInt(length); break;
			default :
				throw new SysException("not either short or int");
			}
			buf.put(input);
		
		}catch (BufferOverflowException e) {
			throw new SysException("[NIOUtil][putLVString] need="
					+(len+length)+" / remaining="+remaining,e);
		} catch (Exception e) {
			throw new SysException("[NIOUtil][putLVString] need="
					+(len+length)+" / remaining="+remaining,e);
		}
	}
		
	/**
	 * Reads a 4-byte tag, then a fixed len-byte value decoded with the platform default charset.
	 */
	public static String getTVString(ByteBuffer buf, int tag, int len) throws SysException{
		int recvTag = -1;
		int remaining = buf.remaining();
		String res = null;
		// The buffer is sized from len alone; no length prefix is read.
		byte[] output = new byte[len];
		try {
			recvTag = getInt(buf);
			buf.get(output);
		}catch(BufferUnderflowException e){
			throw new SysException("[NIOUtil][getLVString] need="
					+(4+len)+" / remaining="+remaining,e);
		}  catch (Exception e) {
			throw new SysException("[NIOUtil][getLVString] need="
					+(4+len)+" / remaining="+remaining,e);
		}
		// Unlike getString there is no trim: "AB" padded to 4 bytes returns "AB" plus one NUL,
		// since only the final NUL is removed.
		res = new String(output);
		if(res.length() > 0 && res.charAt(res.length()-1) == '\0'){
			res = res.substring(0, res.length()-1);
		}
		return res;
	}
	
	
	/**
	 * Writes the tag, then value as a fixed len-byte field, cut or zero-padded like putString.
	 */
	public static void putTVString(ByteBuffer buf, int tag, String value, int len)
			   throws SysException {
		int remaining = buf.remaining();
		byte[] input = new byte[len];
				
		byte[] src = value.getBytes();
		
		// Copies at most len bytes; the rest of input stays zero.
		System.arraycopy(src, 0, input, 0, src.length>len?len:src.length);
		
		try {
			buf.putInt(tag);
			buf.put(input);
		}catch (BufferOverflowException e) {
			throw new SysException("[NIOUtil][putTVString] need="
					+(4+len)+" / remaining="+remaining,e);
		} catch (NegativeArraySizeException e) {
			throw new SysException("[NIOUtil][putTVString] arraysize="+len,e);
		} catch (Exception e) {
			throw new SysException("[NIOUtil][putTVString] need="
					+(4+len)+" / remaining="+remaining,e);
		}
	}
	
	/**
	 * Reads a TLV field: 4-byte tag, a prefix of width len, then that many bytes decoded with the
	 * platform default charset.
	 */
	public static String getTLVString(ByteBuffer buf, int tag, int len) throws SysException{
		int remaining = buf.remaining();
		int length = 0;
		int recvTag = -1;
		byte[] temp = null;
		String res = null;
		try {
			recvTag = getInt(buf);
			switch(len){
			case LEN_SHORT : length = buf.getShort(); break;
			case LEN_INT : length = buf.getInt(); break;
			default :
				throw new SysException("not either short or int");
			}
			// Same guard as getLVString: a negative or oversized length is refused before any
			// allocation.
			if(length < 0 || length > buf.remaining()){
				throw new BufferUnderflowException();
			}
			temp = new byte[length];
			buf.get(temp);
		}catch(BufferUnderflowException e){
			throw new SysException("[NIOUtil][getTLVString] need="
					+(4+len+length)+" / remaining="+remaining,e);
		}  catch (Exception e) {
			throw new SysException("[NIOUtil][getTLVString] need="
					+(4+len+length)+" / remaining="+remaining,e);
		}
		// One trailing NUL is stripped below, the same as the TV getter.
		res = new String(temp);
		if(res.length() > 0 && res.charAt(res.length()-1) == '\0'){
			res = res.substring(0, res.length()-1);
		}
		return res;
	}
	
	/**
	 * Writes tag, length prefix and payload; the total is 4 + len + byte count, for example 4 + 2
	 * + 10 = 16 for a 10-byte value with LEN_SHORT.
	 */
	public static void putTLVString(ByteBuffer buf, int tag, int len, String value) 
			throws SysException{
		int remaining = buf.remaining();
		int length = value.getBytes().length;
		byte[] input = new byte[length];
		byte[] src = value.getBytes();		
		System.arraycopy(src, 0, input, 0, src.length);
						
		try {
			// The tag goes through NIOUtil.putInt, so an overflow there arrives as a SysException,
			// which the generic catch wraps again.
			putInt(buf, tag);
			switch(len){
			case LEN_SHORT :
				buf.putShort((short)length); break;
			case LEN_INT :
				buf.putInt(length); break;
			default :
				throw new SysException("not either short or int");
			}
			buf.put(input);
		}catch (BufferOverflowException e) {
			throw new SysException("[NIOUtil][putTLVString] need="
					+(4+len+length)+" / remaining="+remaining,e);
		} catch (Exception e) {
			throw new SysException("[NIOUtil][putTLVString] need="
					+(4+len+length)+" / remaining="+remaining,e);
		}
	}
			
	
	/**
	 * Returns a new array of exactly len bytes copied from the buffer; nothing is trimmed.
	 */
	public static byte[] getBytes(ByteBuffer buf, int len) throws SysException{
		int remaining = buf.remaining();
		byte[] res = new byte[len];
		try {
			buf.get(res);
		}catch(BufferUnderflowException e){
			throw new SysException("[NIOUtil][getBytes] need="
					+len+" / remaining="+remaining,e);
		}  catch (Exception e) {
			throw new SysException("[NIOUtil][getBytes] need="
					+len+" / remaining="+remaining,e);
		}
		return res;
	}
	
	
	/**
	 * Writes exactly len bytes: src is cut at len or padded with zeros, so the field width never
	 * depends on src.length.
	 */
	public static void putBytes(ByteBuffer buf, byte[] src, int len) throws SysException{
		int remaining = buf.remaining();
		int copyLen = src.length>len?len:src.length;
		// Starts as all zeros, which become the padding when src is shorter than len.
		byte[] input = new byte[len];
		
		System.arraycopy(src, 0, input, 0, copyLen);
		
		try {
			buf.put(input);
		}catch (BufferOverflowException e) {
			throw new SysException("[NIOUtil][putBytes] need="
					+len+" / remaining="+remaining,e);
		} catch (Exception e) {
			throw new SysException("[NIOUtil][putBytes] need="
					+len+" / remaining="+remaining,e);
		}
	}
	
	
	/**
	 * Same prefix handling as getLVString, but the payload is returned as raw bytes.
	 */
	public static byte[] getLVBytes(ByteBuffer buf, int len) throws SysException{
		int remaining = buf.remaining();
		int length = -1;
		byte[] res = null;
		try {
			switch(len){
			case LEN_SHORT :
				length = buf.getShort(); break;
			case LEN_INT :
				length = buf.getInt(); break;
			default :
				throw new SysException("not either short or int");
			}
			// A negative or oversized length is refused here, after the prefix has been consumed.
			if(length < 0 || length > buf.remaining()){
				throw new BufferUnderflowException();
			}
			res = new byte[length];
			buf.get(res);
		}catch(BufferUnderflowException e){
			throw new SysException("[NIOUtil][getLVBytes] need="
					+(4+len)+" / remaining="+remaining,e);
		}  catch (Exception e) {
			throw new SysException("[NIOUtil][getLVBytes] need="
					+(4+len)+" / remaining="+remaining,e);
		}
		return res;
	}
	
	
	/**
	 * Writes the prefix and then every byte of value; nothing is padded or cut.
	 */
	public static void putLVBytes(ByteBuffer buf, int len, byte[] value) throws SysException{
		int remaining = buf.remaining();
		int length = value.length;
		// value is written directly, without a copy.
		byte[] src = value;
				
		try {
			switch(len){
			case LEN_SHORT :
				buf.putShort((short)length); break;
			case LEN_INT :
				buf.putInt(length); break;
			default :
				throw new SysException("not either short or int");
			}			
			buf.put(src);
		}catch (BufferUnderflowException e) {
			throw new SysException("[NIOUtil][putLVBytes] need="
					+(4+len)+" / remaining="+remaining,e);
		} catch (Exception e) {
			throw new SysException("[NIOUtil][putLVBytes] need="
					+(4+len)+" / remaining="+remaining,e);
		}
	};
	
	
	/**
	 * Consumes a 4-byte tag and then exactly len bytes, returning those bytes.
	 */
	public static byte[] getTVBytes(ByteBuffer buf, int tag, int len) throws SysException{
		int recvTag = -1;
		int remaining = buf.remaining();
		byte[] res = new byte[len];
		try {
			recvTag = getInt(buf);
			buf.get(res);
		}catch(BufferUnderflowException e){
			throw new SysException("[NIOUtil][getTVBytes] need="
					+(4+len)+" / remaining="+remaining,e);
		}  catch (Exception e) {
			throw new SysException("[NIOUtil][getTVBytes] need="
					+(4+len)+" / remaining="+remaining,e);
		}
		return res;
	}
	
	/**
	 * Writes the tag and then value as a fixed len-byte field, cut or zero-padded.
	 */
	public static void putTVBytes(ByteBuffer buf, int tag, byte[] value, int len) 
			throws SysException{
		int remaining = buf.remaining();
		byte[] input = new byte[len];
		byte[] src = value;
		// At most len bytes are copied, so a longer value is cut and a shorter one leaves zeros
		// after it.
		System.arraycopy(src, 0, input, 0, src.length>len?len:src.length);
						
		try {
			buf.putInt(tag);
			buf.put(input);
		}catch (BufferOverflowException e) {
			throw new SysException("[NIOUtil][putTVBytes] need="
					+(4+len)+" / remaining="+remaining,e);
		} catch (NegativeArraySizeException e) {
			throw new SysException("[NIOUtil][putTVBytes] arraysize="+len,e);
		} catch (Exception e) {
			throw new SysException("[NIOUtil][putTVBytes] need="
					+(4+len)+" / remaining="+remaining,e);
		}
	}
	
	/**
	 * Reads tag, a prefix of width len and that many payload bytes, returning only the payload.
	 */
	public static byte[] getTLVBytes(ByteBuffer buf, int tag, int len) throws SysException{
		int remaining = buf.remaining();
		int length = 0;
		int recvTag = -1;
		byte[] res = null;
		try {
			recvTag = getInt(buf);

			switch(len){
			case LEN_SHORT :
				length = buf.getShort(); break;
			case LEN_INT :
				length = buf.getInt(); break;
			default :
				throw new SysException("not either short or int");
			}
			// Checked against what is left after the tag and prefix, so the payload must already
			// be fully in the buffer.
			if(length < 0 || length > buf.remaining()){
				throw new BufferUnderflowException();
			}
			res = new byte[length];
			buf.get(res);
		}catch(BufferUnderflowException e){
			throw new SysException("[NIOUtil][getTLVBytes] need="
					+(4+len+length)+" / remaining="+remaining,e);
		}  catch (Exception e) {
			throw new SysException("[NIOUtil][getTLVBytes] need="
					+(4+len+length)+" / remaining="+remaining,e);
		}
		return res;
	}
	
	/**
	 * Writes tag, prefix and all of value; value itself is written without a copy.
	 */
	public static void putTLVBytes(ByteBuffer buf, int tag, int len, byte[] value) 
			throws SysException{
		int remaining = buf.remaining();
		int length = value.length;
		byte[] input = value;
						
		try {
			putInt(buf, tag);
			switch(len){
			case LEN_SHORT :
				buf.putShort((short)length); break;
			case LEN_INT :
				buf.putInt(length); break;
			default :
				throw new SysException("not either short or int");
			}
			buf.put(input);
		}catch (BufferOverflowException e) {
			throw new SysException("[NIOUtil][putTLVBytes] need="
					+(4+len+length)+" / remaining="+remaining,e);
		} catch (Exception e) {
			throw new SysException("[NIOUtil][putTLVBytes] need="
					+(4+len+length)+" / remaining="+remaining,e);
		}
	}
	
	// return whether found b or not
    /** Return true if the given byte was found. */
    public static boolean readUntil(ByteBuffer src, ByteBuffer dst, byte b) throws IOException {
    	int byteLimit = src.position();
    	// findBytePosition returns the position just past the first match, or -1, and leaves src's
    	// position where it was.
    	byteLimit = NIOUtil.findBytePosition(src, b);
                       
        if ( byteLimit != -1 ) {
        	int bufferLimit = src.limit();
        	// Narrowing the limit to the index just past the delimiter makes fillBuffer copy up to
        	// and including it: for "ab\ncd" at position 0 with b='\n', the limit becomes 3 and
        	// "ab\n" is copied.
        	src.limit(byteLimit); 
        	NIOUtil.fillBuffer(dst, src);
        	// The original limit is put back so the bytes after the delimiter can be read on the
        	// next call.
        	src.limit(bufferLimit); // restore the old limit.
        } else {
        	// With no delimiter, as much of src as fits in dst is copied.
        	NIOUtil.fillBuffer(dst, src);
        }
        
        // The result says whether the delimiter was found, not whether it was copied: with only 2
        // bytes free in dst, "ab" is copied and true is still returned.
        if(byteLimit != -1) return true;
        else return false;
    }
    
    /**
     * Scans from the current position without consuming anything, since the position is restored
     * before returning.
     */
    private static int findBytePosition(ByteBuffer src, byte b) {
    	int res = -1;
    	int initPosition = src.position();
    	
    	while(src.hasRemaining()){
    		if(src.get() == b){
    			// get() has already moved past the match, so this is the match's index plus one.
    			res = src.position();
    			break;
    		}
    	}
    	
    	src.position(initPosition);
    	return res;
    }

    // fill bytes in the buffer
    private static boolean fillBuffer(ByteBuffer dst, ByteBuffer src) {
    	// Copies min(dst.remaining(), src.remaining()) bytes and advances both buffers; the result
    	// is true only when at least one byte moved.
    	int position = dst.position();
    	
    	// ByteBuffer.put(ByteBuffer) throws when src holds more than dst can take, so src's limit
    	// is lowered to send only what fits and then put back.
    	if (dst.remaining() < src.remaining()) {
    		int realLimit = src.limit();
    		int tempLimit = src.position() + dst.remaining();
    		src.limit(tempLimit);
    		dst.put(src);
    		src.limit(realLimit); // restore the old limit.
    	} else {
    		dst.put(src);
    	}

    	if(dst.position() > position)
    		return true;
    	else
    		return false;
    }
    
	/**
	 * Round-trip demo: writes a value, flips the buffer so its limit marks the end of the written
	 * data, and reads it back with the matching getter.
	 */
	public static void main(String[] args) throws SysException{
		ByteBuffer buf = ByteBuffer.allocate(1024);
		
		putChar(buf, 'Y');
		buf.flip();
		char c = getChar(buf);
		System.out.println(c);
		
		buf.clear();
		
		// Writes 16 bytes: the 4-byte tag 0x1234, a 2-byte prefix of 10, and the 10 bytes of
		// "C_KEY_0001".
		putTLVString(buf, 0x1234, 2, "C_KEY_0001");
		
		// flip sets the limit to 16 and the position to 0, so getTLVString reads exactly the bytes
		// just written.
		buf.flip();
		
		String str = getTLVString(buf, 0x1234, 2);
		System.out.println(str);
	}
}
