/*
 * Reads fixed-width fields in order from a string held as bytes in the platform default charset.
 * Each get call consumes bytes from an in-memory stream, and rewind returns to the first byte.
 */
package ib.frame.util;

import ib.frame.exception.SysException;

import java.io.ByteArrayInputStream;

public class IBAsciiStringReader {

	// vars ..
	
	private ByteArrayInputStream bis = null;
	
	public IBAsciiStringReader(String src){
		bis = new ByteArrayInputStream(src.getBytes());
		init();
	}
	
	private void init(){
		rewind();
	}
	
	// methods
	
	public void skip(long offset){
		bis.skip(offset);
	}
	
	public int remaining(){
		return bis.available();
	}
	
	public boolean hasRemaining(){
		
		if(remaining() > 0){
			return true;
		}
		
		return false;
	}
	
	public void rewind(){
		// The stream's mark is never moved here, so reset always goes back to position 0.
		bis.reset();
	}
	
	public char getChar() throws SysException{
		
		char res = 0;			
		
		try{
			
			res = (char)bis.read();
			
			return res;
			
		}catch(Exception e){
			throw new SysException(e.getMessage(), e);
		}
	}
	
	public int getInt(int len) throws SysException{
		
		int    res = -1;
		byte[] b   = new byte[len];
		
		try{
			
			// If fewer than len bytes remain, the tail of b stays zero and trim strips it with the
			// spaces; an empty or non-numeric field makes parseInt fail, which is rethrown as
			// SysException.
			bis.read(b);
			res = Integer.parseInt(new String(b).trim());
			
			return res;
			
		}catch(Exception e){
			throw new SysException(e.getMessage(), e);
		}
	}
	
	public String getString(int len) throws SysException{
		
		String res = null;
		byte[] b   = new byte[len];
		
		try{
			
			bis.read(b);
			res = new String(b).trim();
			
			return res;
			
		}catch(Exception e){
			throw new SysException(e.getMessage(), e);
		}
	}
}
