package ib.pdu;

import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.util.NIOAsciiUtil;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Wire layout is a 50-byte PDU type, a 4-byte body length, then exactly that many body bytes,
 * giving a fixed 54-byte header.
 */
public class IBPduWrapper implements IBEncodable{

	// pdu type , 50byte
	private String pduType = null;
	// pdu byte 의 길이(4byte)
	private int bodylen = -1;
	// serializing 된 pduBytes. body len 만큼,
	private byte[] pduBytes = null;
	
	/**
	 * PDU명을 반환한다.
	 * @return Pdu명
	 */
	public String getPduType() {
		return pduType;
	}

	/**
	 * PDU명을 지정한다.
	 * @param pduType Pdu명
	 */
	public void setPduType(String pduType) {
		this.pduType = pduType;
	}

	/**
	 * Pdu Bytes 를 반환한다.
	 * @return Pdu Bytes
	 */
	public byte[] getPduBytes() {
		return pduBytes;
	}

	/**
	 * Pdu Bytes를 ByteBuffer 로 반환한다.
	 * @return Pdu Bytes
	 */
	public ByteBuffer getPduBytesByByteBuffer() {
		// The returned buffer is flipped and ready to read from position 0.
		int len = pduBytes.length;
		ByteBuffer buf = ByteBuffer.allocate(len);
		buf.clear();
		buf.put(pduBytes);
		buf.flip();
		return buf;
	}

	/**
	 * Pdu Bytes 를 지정한다.
	 * @param pduInstance Pdu Bytes
	 */
	public void setPduBytes(byte[] pduInstance) {
		this.pduBytes = pduInstance;
	}

	/**
	 * Pdu Bytes 를 지정한다.
	 * @param buf Pdu Bytes
	 */
	public void setPduBytes(ByteBuffer buf) {
		// Takes bytes from the buffer's position up to its limit and advances the position to the
		// limit.
		int len = buf.remaining();
		pduBytes = new byte[len];
		buf.get(pduBytes);
	}

	/**
	 * Body Len (pduBytes 의 길이) 을 지정한다.
	 */
	public void setBodyLen() {
		this.bodylen = pduBytes.length;
	}
	
	/**
	 * 내부 변수를 초기화한다.
	 */
	public void clear()
	{
		this.pduType = null;
		this.bodylen = -1;
		this.pduBytes = null;
	}

	@Override
	public int decode(ByteBuffer buf) throws PduException {
		
		int decodeSize = 0;
		
		try
		{
			// decode PDU_TYPE
			this.pduType = NIOAsciiUtil.getString(buf, 50).trim();
			decodeSize += 50;
			
			// decode BODY LEN
			bodylen = buf.getInt();
			decodeSize += 4;
			
			// A negative length is rejected as a PduException before any array is allocated.
			if (bodylen < 0)
			{
				throw new PduException("Invalid body length when decoding pdu. (" + bodylen + ")",
						new IllegalArgumentException("bodylen=" + bodylen));
			}
			// A length larger than the bytes left throws BufferUnderflowException before the array
			// is allocated. It is not wrapped in a PduException.
			if (bodylen > buf.remaining())
			{
				throw new BufferUnderflowException();
			}
			
			// decode PDU Bytes
			pduBytes = new byte[bodylen];
			buf.get(pduBytes, 0, bodylen);
			decodeSize += bodylen;
		}
		catch(SysException e)
		{
			throw new PduException("SysException occurred when decoding pdu.", e);
		}
		
		return decodeSize;
	}

	@Override
	public ByteBuffer encode() throws PduException {
		
		// pdu 의 전체 길이를 구한다.
		ByteBuffer buf = ByteBuffer.allocate(getLength());
		buf.clear();
		encode(buf);
		buf.flip();
		
		return buf;
	}

	@Override
	public int encode(ByteBuffer buf) throws PduException {
		
		// bodylen is recomputed from pduBytes on every encode, so the length written always
		// matches the bytes written, even after decode or clear.
		int encodeSize = 0;
		
		try
		{
			// set bodyLen
			setBodyLen();
			
			// encode PDU_TYPE
			NIOAsciiUtil.putString(buf, pduType, 50);
			encodeSize += 50;
			
			// encode BODY LEN
			buf.putInt(bodylen);
			encodeSize += 4;
			
			// encode PDU Bytes
			buf.put(pduBytes);
			encodeSize += bodylen;
		}
		catch(SysException e)
		{
			throw new PduException("SysException occurred when encoding pdu.", e);
		}
		
		return encodeSize;
	}

	/**
	 * Header 54 plus body. For example, a 10-byte body gives 64. Encode() allocates exactly this
	 * size.
	 */
	@Override
	public int getLength() {
		
		// PDU 헤더 길이(54) + pduBytes.bodyLen (가변 길이)
		return 54 + pduBytes.length;
	}
}
