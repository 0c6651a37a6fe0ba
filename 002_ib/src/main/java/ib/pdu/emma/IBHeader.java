/*
 * Builds the 8-byte packet header from a tag and a length, the same layout IBPdu.setHeader writes
 * into its headBuf.
 */
package ib.pdu.emma;

import ib.frame.util.ByteUtil;

/**
 * IB 패킷 헤더 구조
 */
public class IBHeader {
    private int tag;
    private int length;

    public IBHeader(){
    	this.tag=0;
    	this.length=0;
    }

    public IBHeader(int tag, int length){
    	this.tag    = tag;
    	this.length = length;
    }

    public byte[] getHeader() {
    	// Tag takes bytes 0–3 and length takes bytes 4–7.
    	byte[] buf = new byte[8];

    	System.arraycopy( ByteUtil.intToByte( this.tag), 0, buf, 0, Integer.BYTES);
    	System.arraycopy( ByteUtil.intToByte( this.length), 0, buf, Integer.BYTES, Integer.BYTES);

    	return buf;
    }
}

// eof
