/*
 * Adds to EMBPdu a separate internal-field encoding that subclasses implement, plus helper methods
 * that size, fill and return a new buffer.
 */
package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;

import java.nio.ByteBuffer;

public abstract class EMBPSendPdu extends EMBPdu {

	public abstract void clearInternalField();
	
	public abstract int encodeInternalField(final ByteBuffer buf) throws PduException;
	public abstract int encodeInternalField(final ByteBuffer buf, final int version) throws PduException;
	
	/**
	 * Sets bodyLength, allocates exactly getLength() bytes, lets the subclass fill them, then
	 * flips the buffer so it is positioned for reading or sending.
	 */
	public ByteBuffer encodeInternalField() throws PduException{
		int pduLength = -1;
		setBodyLength();
		pduLength = getLength();
		ByteBuffer pduBuffer = ByteBuffer.allocate(pduLength);
		pduBuffer.clear();
		encodeInternalField(pduBuffer);
		pduBuffer.flip();
		
		return pduBuffer;
	}
	
	public ByteBuffer encodeInternalField(int version) throws PduException{
		int pduLength = -1;
		setBodyLength();
		pduLength = getLength();
		ByteBuffer pduBuffer = ByteBuffer.allocate(pduLength);
		pduBuffer.clear();
		encodeInternalField(pduBuffer, version);
		pduBuffer.flip();
		
		return pduBuffer;
	}

}
