package ib.pdu.emma;

import ib.frame.util.ByteUtil;

/**
 * TLV 구조를 생성할 수 있는 Field class 
 */
public class IBField {
    private int     tag   = 0;
    /**
     * Encoders advance the write position by len rather than by value.length, so the two must
     * agree for fields that get encoded.
     */
    private int     len   = 0;
    private byte[]  value = null;

    public IBField(){
    }

    public IBField( int tag, int len, byte[] value) {
    	this.tag   = tag;
        this.len   = len;
        this.value = value;
    }

    public void setTag(int tag) {
    	this.tag = tag;
    }

    public int getTag() {
    	return this.tag;
    }

    public void setLen(int len) {
    	this.len = len;
    }

    public int getLen() {
    	return this.len;
    }

    public void setValue(byte[] value){
    	this.value = value;
    }

    public byte[] getValue(){
    	return this.value;
    }

    /**
     * Returns string value for value buffer.
     * @param trim	value buffer String trim wheter(true|false)
     * @return		value buffer string, or "" on error
     */
    public String getString(boolean trim) {
    	try {
    		if( trim) {
    			// new String uses the platform default charset. A null value throws inside the
    			// try, so the method returns an empty string instead.
    			return (new String(value).trim());
    		} else {
    			return (new String(value));
    		}
    	} catch( Exception e) {
    	}
    	return "";
    }

    /**
     * Return short value
     * @return		Short value from value buffer.
     */
    public short getShort(){
    	return ByteUtil.getShort( value, 0);
    }

    /**
     * Return int value
     * @return		int value from value buffer.
     */
    public int getInt(){
    	return ByteUtil.getInt( value, 0);
    }

    /**
     * 값을 Hex 스트링으로 변환한다.
     * @return          hex string of value buffer
     */
    public String getHex() {
    	return ByteUtil.byteToHex( this.value);
    }

    /**
     * get TLV Length 
     * @param lSize  length field size
     * @return        총길이
     */
    public int getTLVLength(int lSize) {
        int readLength = 0;

    	// The tag is always a 4-byte int. Example: lSize 2 and len 10 give 4 + 2 + 10 = 16 bytes.
    	readLength += Integer.BYTES;
    	readLength += lSize;
    	readLength += len;

    	return readLength;
    }
    
    /**
     * get LV Length 
     * @param lSize  length field size
     * @return        총길이
     */
    public int getLVLength( int lSize) {
        int readLength = 0;
        
    	// No tag on the wire. Example: lSize 4 and len 100 give 104 bytes.
    	readLength += lSize;
    	readLength += len;

    	return readLength;
    }
    
    /**
     * get TV Length 
     * @return       총길이
     */
    public int getTVLength() {
        int readLength = 0;

    	// No length field: a 4-byte tag followed by len value bytes.
    	readLength += Integer.BYTES;
    	readLength += len;
    	
    	return readLength;
    }
    
}

// eof
