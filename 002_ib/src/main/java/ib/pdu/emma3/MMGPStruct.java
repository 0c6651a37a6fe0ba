/*
 * Base for fixed-layout binary structures: a subclass supplies getLength, encode(ByteBuffer) and
 * decode(ByteBuffer), and this class builds byte-array conversion on them. It encodes into a
 * buffer allocated at exactly getLength bytes and decodes from a buffer that wraps a copy of the
 * input.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;
import ib.pdu.IBEncodable;

import java.nio.ByteBuffer;

public abstract class MMGPStruct implements IBEncodable {

	public MMGPStruct() {
		init();
	}

	/**
	 * sets all member variables to the defined defaults.
	 */
	public void init() {
	}

	/**
	 * sets all member variables to the defined defaults.
	 */
	public void clear() {
	}

	public final byte[] getBytes() throws PduException {
		ByteBuffer buf = encode();
		// array() returns the whole backing array, sized by getLength, so the result is right only
		// when encode writes exactly getLength bytes.
		return buf.array();
	}

	public final int putBytes(byte[] bytes) throws PduException {
		ByteBuffer buf = ByteBuffer.allocate(bytes.length);
		buf.put(bytes).flip();
		return decode(buf);
	}

	@Override
	public ByteBuffer encode() throws PduException {
		int pduLength = -1;

		pduLength = getLength();
		ByteBuffer pduBuffer = ByteBuffer.allocate(pduLength);
		pduBuffer.clear();

		encode(pduBuffer);
		pduBuffer.flip();
		return pduBuffer;
	}

	@Override
	public abstract int decode(ByteBuffer buf) throws PduException; 

	@Override
	public abstract int encode(ByteBuffer buf) throws PduException; 

	@Override
	public abstract int getLength(); 
}
