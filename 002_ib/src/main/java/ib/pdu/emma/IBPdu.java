package ib.pdu.emma;

import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class IBPdu {
	protected static final Logger logger = LoggerFactory.getLogger( IBPdu.class);
	/**
	 * Read once when the class loads. Changing the JVM default charset later does not affect this
	 * value.
	 */
	protected static final String  defaultCharset = Charset.defaultCharset().name();
	protected int     pduType;
    protected int     bodyLen;
    protected byte[]  headBuf;
    protected byte[]  bodyBuf;
    protected byte[]  sendBuf;
    protected int version;

    protected IBSymmAESCipher aesCipher = null;

    /**
     * 초기화 함수
     */
    protected void init() {
        bodyLen = -1;                                                   // -1 : body length가 설정되지 않았음을 의미.
        headBuf = new byte[8];                                          // Header Buffer
        bodyBuf = null;                                                 // body buffer는 client의 경우 외부에서 설정된다.
        sendBuf  = null;                                                // 전송시 사용된다.

        aesCipher = new IBSymmAESCipher();
    }

    /**
     * 버퍼를 clear한다.
     */
    protected void clear() {
        // headBuf and version are kept. Only init() replaces headBuf.
        pduType   = -1;
        bodyLen   = -1;
        bodyBuf   = null;
        sendBuf   = null;
    }

    /**
     * pdu version을 리턴한다.
     * @return  pdu version(first byte of pdu type)
     */
    public int getVersion() {
        return version;
    }
    
    /**
     * 패킷 length 를 설정한다.
     * @param len	해당 패킷에 대한 length(Length 의 전체 길이)
     */
    public void setBodyLen( int len) {
        this.bodyLen = len;
    }

    /**
     * 패킷의 바디부분에 대한 길이를 리턴한다.
     * @return   packet body length
     */
    public int getBodyLen() {
        return bodyLen;
    }

    /**
     * 헤더 정보를 설정한다.<br>
     * - pdu type<br>
     * - body length<br>
     * @param pduType   packet pdu type(tag value)
     * @param bodyLen   packet body length
     */
    public void setHeader( int pduType, int bodyLen) {
    	this.pduType = pduType;
        this.bodyLen = bodyLen;
        this.headBuf = new byte[8];

        byte[] bytType = ByteUtil.intToByte(pduType);
        // The first byte that ByteUtil.intToByte yields for the type is widened with sign
        // extension, so a byte above 0x7F is stored as a negative version.
        this.version = bytType[0];

        // Same 8-byte layout as IBHeader: type first, then body length.
        System.arraycopy( ByteUtil.intToByte( this.pduType), 0, this.headBuf, 0, Integer.BYTES);
        System.arraycopy( ByteUtil.intToByte( this.bodyLen), 0, this.headBuf, Integer.BYTES, Integer.BYTES);
    }

    /**
     * pdu type를 리턴한다.<br>
     * @return	pdu type(header type)
     */
    public int getPdyType() {
        return pduType;
    }

    /**
     * set body buffer
     * @param bodyBuf       body buffer to be set
     */
    public void setBodyBuf( byte[] bodyBuf) {
    	this.bodyBuf = bodyBuf;
    }

    /**
     * body buffer
     * @param bodyBuf       packet body buffer
     * @param offset        body buffer search position
     * @param len           packet body buffer length
     */
    public void setBodyBuf( byte[] bodyBuf, int offset, int len) {
        // Written as offset > length - len so that large values cannot overflow the sum and slip
        // past the check.
        if( offset < 0 || len < 0 || offset > bodyBuf.length - len) {
            throw new IndexOutOfBoundsException( "offset: " + offset + ", len: " + len + ", buffer length: " + bodyBuf.length);
        }
        // The slice is copied, so later writes to the caller's array do not reach this PDU.
        this.bodyBuf = new byte[len];

        System.arraycopy( bodyBuf, offset, this.bodyBuf, 0, len);
    }

    /**
     * body buffer 를 리턴한다.<br>
     * @return	packet body buffer
     */
    public byte[] getBodyBuf() {
        return bodyBuf;
    }

    /**
     * send buffer 를 설정한다.
     * @param sendBuf       send buffer to be set
     */
    public void setSendBuf( byte[] sendBuf) {
    	this.sendBuf = sendBuf;
    }

    /**
     * send buffer 를 리턴한다.<br>
     * @return	packet sent buffer(header byte[] + body byte[])
     */
    public byte[] getSendBuf() {
        // bodyBuf must be set before this call. The header always occupies the first 8 bytes and
        // the body follows directly.
        byte[] buf = new byte[ this.headBuf.length + this.bodyBuf.length];

        System.arraycopy( this.headBuf, 0, buf, 0, 8);
        System.arraycopy( this.bodyBuf, 0, buf, 8, this.bodyBuf.length);

        return buf;
    }

    // --------------------------------------------------------------------------------
    // encoding interface
    // --------------------------------------------------------------------------------

    /**
     * byte[] 를 처리함수
     * @param src   byte buffer to be encoded
	 * @param buf   byte stream buffer
     * @param pos   byte stream encoding buffer position
     * @param len   encoding byte length
     * @return   다음 encoding buffer position
     */
    protected int encode( byte[] src, byte[] buf, int pos, int len) {
    	// Copies all of src but advances by len. A len different from src.length leaves a gap or
    	// lets the next field overwrite this one. buf must have room from pos on, or arraycopy
    	// throws.
    	System.arraycopy( src, 0, buf, pos, src.length);

        return ( pos + len);
    }

    /**
     * Header를 byte stream으로 encoding한다.
     * @param buf          byte stream buffer
     * @param pos          encoding buffer position
     * @param type         header type
     * @param totLen       total packet length
     * @return             다음 encoding buffer position
     */
    protected int encodeHead( byte[] buf, int pos, int type, int totLen) {
    	// Besides writing the header, this updates version from the type, just as setHeader does.
    	int destPos = pos;

    	// pduType
        byte[] bytType = ByteUtil.intToByte( type);
        // pduType Version encoding
        this.version = bytType[0]; 
        // pduType encoding
        destPos = encode( bytType, buf, destPos, Integer.BYTES);

        // total packet length
        destPos = encode( ByteUtil.intToByte( totLen), buf, destPos, Integer.BYTES);

        return destPos;
    }

    /**
     * Field를 byte stream으로 encoding한다.
     * @param field      field to be encoded
     * @param buff       byte stream buffer
     * @param pos        encoding buffer position
     * @return           다음 encoding buffer position
     */
    protected int encodeTV( IBField field, byte[] buff, int pos) {
        // tag encoding
        pos = encode( ByteUtil.intToByte( field.getTag()), buff, pos, Integer.BYTES);

        // value encoding
        pos = encode( field.getValue(), buff, pos, field.getLen());

        return pos;
    }
    
    /**
     * Field를 byte stream으로 encoding한다.
     * @param tag        value field tag
     * @param value      value field to be encoded
     * @param buff       byte stream buffer
     * @param pos        encoding buffer position
     * @return           다음 encoding buffer position
     */
    protected int encodeTV( int tag, byte[] value, byte[] buff, int pos) {
        // tag encoding
        pos = encode( ByteUtil.intToByte( tag), buff, pos, Integer.BYTES);

        // value encoding
        pos = encode( value, buff, pos, value.length);
        
        return pos;
    }

    /**
     * Field를 byte stream으로 encoding한다.
     * @param tag        value field tag
     * @param value      value field to be encoded
     * @param buff       byte stream buffer
     * @param pos        encoding buffer position
     * @param len        value field length
     * @return           다음 encoding buffer position
     */
    protected int encodeTV( int tag, byte[] value, byte[] buff, int pos, int len) {
        // tag encoding
        pos = encode( ByteUtil.intToByte( tag), buff, pos, Integer.BYTES);

        // value encoding
        pos = encode( value, buff, pos, len);

        return pos;
    }

    /**
     * Field를 byte stream으로 encoding한다.
     * @param field      field to be encoded
     * @param buff       byte stream buffer
     * @param pos        encoding buffer position
     * @param len        length field size
     * @return           다음 encoding buffer position
     */
    protected int encodeTLV( IBField field, byte[] buff, int pos, int len) {
        // tag encoding
        pos = encode( ByteUtil.intToByte( field.getTag()), buff, pos, Integer.BYTES);

        // length encoding
        switch( len) {
        // The short cast keeps only the low 16 bits, so the length must fit in a short. For any
        // size other than 2, 4 or 8, no length is written and the value follows the tag directly.
        case Short.BYTES      :
            pos = encode( ByteUtil.shortToByte( (short)field.getLen()), buff, pos, Short.BYTES);
            break;
        case Integer.BYTES    :
            pos = encode( ByteUtil.intToByte( field.getLen()), buff, pos, Integer.BYTES);
            break;
        case Long.BYTES       :
            pos = encode( ByteUtil.longToByte( field.getLen()), buff, pos, Long.BYTES);
            break;    		
        }
        
        // value encoding
        pos = encode( field.getValue(), buff, pos, field.getLen());

        return pos;
    }

    /**
     * Field를 byte stream으로 encoding한다.
     * @param tag        value field tag
     * @param value      value field to be encoded
     * @param buff       byte stream buffer
     * @param pos        encoding buffer position
     * @return           다음 buffer position
     */
    protected int encodeTLV( int tag, byte[] value, byte[] buff, int pos) {
        // tag encoding
        pos = encode( ByteUtil.intToByte( tag), buff, pos, Integer.BYTES);
        
        // length encoding
        IBField field = new IBField( tag, value.length, value);
        // In this form the length field is always 4 bytes, and it is taken from value.length.
        pos = encode( ByteUtil.intToByte( field.getLen()), buff, pos, Integer.BYTES);

        // value encoding
        pos = encode( field.getValue(), buff, pos, field.getLen());

        return pos;
    }
    
    /**
     * Field를 byte stream으로 encoding한다.
     * @param field      field to be encoded
     * @param buff       byte stream buffer
     * @param pos        encoding buffer position
     * @param len        length field size
     * @return           다음 encoding buffer position
     */
    protected int encodeLV( IBField field, byte[] buff, int pos, int len) {
        // length encoding
        switch( len) {
        // Same size rules as encodeTLV, but no tag is written before the length.
        case Short.BYTES      :
            pos = encode( ByteUtil.shortToByte( (short)field.getLen()), buff, pos, Short.BYTES);
            break;
        case Integer.BYTES    :
            pos = encode( ByteUtil.intToByte( field.getLen()), buff, pos, Integer.BYTES);
            break;
        case Long.BYTES       :
            pos = encode( ByteUtil.longToByte( field.getLen()), buff, pos, Long.BYTES);
            break;    		
        }

        // value encoding
        pos = encode( field.getValue(), buff, pos, field.getLen());

        return pos;
    }

    // --------------------------------------------------------------------------------
    // decoding interface
    // --------------------------------------------------------------------------------

    /**
     * read byte array along designated length
     * @param pos			start decoding position
     * @param len			read length
     * @return  해당만큼 byte[] 리턴
     */
    protected byte[] getNext( int pos, int len) {
        // Overflow-safe bounds check, as in setBodyBuf. A short buffer throws instead of returning
        // a partial read.
        if( pos < 0 || len < 0 || pos > bodyBuf.length - len) {
            throw new IndexOutOfBoundsException( "pos: " + pos + ", len: " + len + ", body length: " + bodyBuf.length);
        }
        byte[] buf = new byte[len];
        System.arraycopy( bodyBuf, pos, buf, 0, len);

        return buf;
    }

    /**
     * read one byte
     * @param pos			start decoding position
     * @return  byte at the position
     */
    protected byte getNextByte(int pos) {
        // No explicit check here. An out-of-range pos throws ArrayIndexOutOfBoundsException from
        // the array access.
        return bodyBuf[pos];
    }
    
    /**
     * read TLV
     * @param pos			start decoding position
     * @param lSize			L length size
     * @return  field
     */
    protected IBField getNextTLV( int pos, int lSize) {
        int tag = 0;
        int len = 0;

        // get TAG
        tag = ByteUtil.getInt( this.getNext( pos, Integer.BYTES), 0);
        // pos is local to this method. Callers must advance their own position, using getTLVLength
        // with the same lSize.
        pos += Integer.BYTES;

        // For an lSize other than 2, 4 or 8, len stays 0 and the field gets an empty value.
        switch( lSize) {
        case Short.BYTES      :
        	byte[] bTemp = this.getNext( pos, Short.BYTES);
        	len = ByteUtil.getShort( bTemp, 0);
        	pos += Short.BYTES;
        	break;
        case Integer.BYTES    :
        	bTemp = this.getNext( pos, Integer.BYTES);
        	len = ByteUtil.getInt( bTemp, 0);
        	pos += Integer.BYTES;
        	break;
        case Long.BYTES       :
        	bTemp = this.getNext( pos, Long.BYTES);
        	// The 8-byte length is narrowed to int.
        	len = (int)ByteUtil.getLong( bTemp, 0);
        	pos += Long.BYTES;
        	break;    		
        }

        // get VALUE
        byte[] bTemp = this.getNext( pos, len);
        pos += len;
        
        return (new IBField( tag, len, bTemp));
    }

    /**
     * read TV
     * @param pos			start decoding position
     * @param vSize			V length size
     * @return  field
     */
    protected IBField getNextTV( int pos, int vSize) {
        int tag = 0;

        // get TAG
        tag = ByteUtil.getInt( this.getNext( pos, Integer.BYTES), 0);
        pos += Integer.BYTES;

        // get VALUE
        byte[] bTemp = this.getNext( pos, vSize);
        pos += vSize;

        return ( new IBField( tag, vSize, bTemp));
    }

    /**
     * read LV
     * @param tag			tag to be set on the field
     * @param pos			start decoding position
     * @param lSize			L length size
     * @return  field
     */
    protected IBField getNextLV( int tag, int pos, int lSize) {
        // The tag is not on the wire. The caller supplies it, and pos is not returned, so callers
        // advance by getLVLength.
        int len = 0;

        switch( lSize) {
        case Short.BYTES      :
        	byte[] bTemp = this.getNext( pos, Short.BYTES);
        	len = ByteUtil.getShort( bTemp, 0);
        	pos += Short.BYTES;
        	break;
        case Integer.BYTES    :
        	bTemp = this.getNext( pos, Integer.BYTES);
        	len = ByteUtil.getInt( bTemp, 0);
        	pos += Integer.BYTES;
        	break;
        case Long.BYTES       :
        	bTemp = this.getNext( pos, Long.BYTES);
        	len = (int)ByteUtil.getLong( bTemp, 0);
        	pos += Long.BYTES;
        	break;    		
        }

        // get VALUE
        byte[] bTemp = this.getNext( pos, len);
        pos += len;

        return (new IBField( tag, len, bTemp));
    }

    /**
     * pdu encoding process
     * @return         encoding
     * @throws PduException encoding error...
     */
    public abstract byte[] encodePacket() throws PduException;

    /**
     * pdu decoding process
     * @return         decoding
     * @throws PduException decoding error...
     */
    public abstract boolean decodePacket() throws PduException;

    /**
     * pdu packet length process
     * @return         pdu packet length
     * @throws PduException pdu length error...
     */
    public abstract int length() throws PduException;
}

// eof
