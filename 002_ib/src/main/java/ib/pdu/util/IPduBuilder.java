package ib.pdu.util;

import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.crypto.IBSymmSEEDCipher;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.pdu.bridge.BridgePdu;

import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

//________________________________________________________________________
/** The interface for PDU builders
*/

public interface IPduBuilder
{

//..........................................................................

public BridgePdu decodePdu(ByteBuffer linebuf)
throws PduException;

//..........................................................................

public BridgePdu decodePdu(ReadableByteChannel rch)
throws NetException, PduException;

//..........................................................................

public BridgePdu decodePdu(ReadableByteChannel rch, long timeout)
throws NetException, PduException;

//..........................................................................

public BridgePdu decodePdu(java.io.InputStream istream)
throws NetException, PduException;

//..........................................................................

public BridgePdu decodePdu(ByteBuffer linebuf,byte[] databuf,
	int tlv_offset)
throws PduException;

//..........................................................................

public BridgePdu decodePdu(ReadableByteChannel rch, byte[] databuf,
	int tlv_offset, int data_offset, IBSymmAESCipher aes_crypto,
	IBSymmSEEDCipher seed_crypto)
throws NetException, PduException;

//..........................................................................

public BridgePdu decodePdu(java.io.InputStream istream, byte[] databuf,
	int tlv_offset)
throws NetException, PduException;

//..........................................................................

public BridgePdu decodePdu(ReadableByteChannel rch, long timeout,
	byte[] databuf, int tlv_offset, String security_key)
throws NetException, PduException;

//..........................................................................

}//end interface IPduBuilder
