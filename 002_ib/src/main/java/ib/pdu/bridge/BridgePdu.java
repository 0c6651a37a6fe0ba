/*
 * Abstract base for bridge PDUs. Subclasses supply decode, encode into a caller's buffer, and
 * getLength. The no-argument encode allocates exactly getLength bytes, fills them through the
 * subclass encode, and flips the buffer for reading. Static helpers turn a buffer or a PDU into a
 * LogUtil packet dump for error messages.
 */
package ib.pdu.bridge;

import ib.frame.exception.PduException;
import ib.frame.util.LogUtil;
import ib.pdu.IBEncodable;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BridgePdu implements IBEncodable{

    static final Logger logger = LoggerFactory.getLogger(BridgePdu.class);
    
	/**
	 * These fit the type argument of createPduException, giving messages such as "Exception
	 * occurred when encoding pdu. (n)" followed by the dump.
	 */
	public static final String ENCODEING = "encoding";
	public static final String DECODEING = "decoding";
	
	@Override
	abstract  public int decode(ByteBuffer buf) throws PduException;
	
	@Override
	abstract  public int encode(ByteBuffer buf) throws PduException;
	
	@Override
	abstract  public int getLength();
	
	@Override
	public ByteBuffer encode() throws PduException
	{
		int pduLength = -1;

		// This must equal the bytes the subclass encode writes, since writing more overflows this
		// fixed-size buffer.
		pduLength = getLength();
		
		// Allocate Pdu Buffer.
		ByteBuffer pduBuffer = ByteBuffer.allocate(pduLength); 
		pduBuffer.clear();
		
		// encoding the Pdu instance. 
		encode(pduBuffer); 
		pduBuffer.flip();
		
		return pduBuffer;
	}
	
	public static PduException createPduException(Throwable e, ByteBuffer buf, int codingSize, String type)
	{
		// Rewind moves the position to 0, so the dump covers the whole buffer up to its limit
		// however far coding had read. Afterwards the position sits at the limit.
		int bufRemain = buf.rewind()
							.remaining();
		byte[] byteArray = new byte[bufRemain];
		buf.get(byteArray, 0, bufRemain);
		String packetDump = LogUtil.getPacketDumpLog(byteArray);
		return new PduException(new StringBuilder().append("Exception occurred when ")
				.append(type)
				.append(" pdu. (")
				.append(codingSize)
				.append(")")
				.append(packetDump)
				.toString(), e);		
	}
	
	public static String getPacketDump(BridgePdu pdu) throws PduException
	{
		ByteBuffer buf = pdu.encode();
		int bufRemain = buf.rewind()
							.remaining();
		byte[] byteArray = new byte[bufRemain];
		buf.get(byteArray, 0, bufRemain);
		String packetDump = LogUtil.getPacketDumpLog(byteArray);
		return packetDump;		
	}
}
