/*
 * Base for PDUs whose body is one opaque byte block, optionally encrypted with a symmetric cipher.
 * setBuffer encrypts plaintext under the given key and mode into encBuffer, and getBuffer decrypts
 * encBuffer with the same key and mode. encode writes the header and then encBuffer. decode reads
 * the header and takes every remaining byte as encBuffer. Subclasses supply init and clear, which
 * set the PDU type and reset encBuffer.
 */
package ib.pdu.bridge.socket;

import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.crypto.IBSymmSEEDCipher;
import ib.frame.crypto.ProviderUtil;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.util.LogUtil;
import ib.frame.util.NIOUtil;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EMBPduCrypto extends EMBPdu {

	static final Logger logger = LoggerFactory.getLogger(EMBPduCrypto.class);

	/**
	 * Null after init; setBuffer, setEncBuffer or decode must fill it before encode or getLength,
	 * because both read its length.
	 */
	protected byte[] encBuffer = null;

	public EMBPduCrypto() {
		// init is abstract here, so this call runs the subclass override before the subclass
		// constructor body; the crypto provider is then registered on each construction.
		init();
		ProviderUtil.addProvider();
	}

	@Override
	public abstract void init();

	@Override
	public abstract void clear();

	public byte[] getEncBuffer() {
		return encBuffer;
	}

	public void setEncBuffer(byte[] encBuffer) {
		this.encBuffer = encBuffer;
	}

	// encMode: 1001 = AES, 1002 = SEED, otherwise the buffer is kept as is
	public void setBuffer(byte[] buffer, byte[] key, int encMode) throws SysException {

		byte[] encRes = null;

		// Each call builds and initialises a fresh cipher in encrypt mode. Any mode other than
		// 1001 or 1002 stores the caller's array itself, unencrypted.
		if (encMode == 1001) {

			IBSymmAESCipher aesCipher = new IBSymmAESCipher();
			aesCipher.init(true, key);
			encRes = aesCipher.doFinal(buffer, 0);

		} else if (encMode == 1002) {

			IBSymmSEEDCipher seedCipher = new IBSymmSEEDCipher();
			seedCipher.init(true, key);
			encRes = seedCipher.doFinal(buffer, 0);

		} else {
			encRes = buffer;
		}

		encBuffer = encRes;

	}
	

	public byte[] getBuffer(byte[] key, int encMode) throws SysException {
		byte[] encRes = null;
		
		// Decryption needs the same key and mode that were given to setBuffer; an unknown mode
		// returns the stored array itself rather than a copy.
		if (encMode == 1001) {

			IBSymmAESCipher aesCipher = new IBSymmAESCipher();
			aesCipher.init(false, key);
			encRes = aesCipher.doFinal(encBuffer, 0);

		} else if (encMode == 1002) {

			IBSymmSEEDCipher seedCipher = new IBSymmSEEDCipher();
			seedCipher.init(false, key);
			encRes = seedCipher.doFinal(encBuffer, 0);

		} else {
			encRes = encBuffer;
		}
		
		return encRes;
	}

	@Override
	public void validate() throws PduException {
		validateHeader();
	}

	@Override
	public int decode(ByteBuffer buf) throws PduException {
		
		int decodeSize = 0;
        logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());

        decodeSize += super.decodeHeader(buf);

        try {
        	
        	// ENC DATA
        	encBuffer = NIOUtil.getBytes(buf, buf.remaining());
        	decodeSize +=encBuffer.length;		        	

		} catch (Exception e) {
			throw createPduException(e, buf, decodeSize, "decoding");
		}

		validate();
        logger.debug("-- DECODE END");
        
		return decodeSize;

	}

	@Override
	public int encode(ByteBuffer buf) throws PduException {
		
		int encodeSize = 0;
        setBodyLength();
        logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());
		
		validate();
		// The header carries the version the instance holds, so encode(buf, version) ignores its
		// version argument.
		encodeSize += super.encodeHeader(buf, getPduVersion());

		try {
        	
        	// ENC DATA
        	NIOUtil.putBytes(buf, encBuffer, encBuffer.length);
        	encodeSize +=encBuffer.length;		        	

		} catch (Exception e) {
			throw createPduException(e, buf, encodeSize, "encoding");
		}
		
        logger.debug("-- ENCODE END");
		
		return encodeSize;
	}

	@Override
	public int decode(ByteBuffer buf, int version) throws PduException {
		return this.decode(buf);
	}

	@Override
	public int encode(ByteBuffer buf, int version) throws PduException {
		return this.encode(buf);
	}

	@Override
	public int getLength() {
		// Example: a 48-byte encBuffer gives the header length + 48.
		return super.getHeaderLength() + encBuffer.length;
	}

	@Override
	public int getLength(int version) {
		return this.getLength();
	}

	public static void main(String ar[]) {
		
		// Only the last assignment counts, so the demo runs with mode 1001. It round-trips the
		// sample text through setBuffer and getBuffer, using a key made of the first 32 bytes of
		// the key string.
		int cryptoMethod = 0;
		cryptoMethod = 1002;
		cryptoMethod = 1001;
		
		String testKey = "EMMA-BRIDGE TEST KEY DATA 입니다.";
		String testSrc = "안녕하세요. 가나다라 마바사 아자차카 타파하 fdjkasdjfja";
		
		byte[] symmKey = new byte[32];
		System.arraycopy(testKey.getBytes(), 0, symmKey, 0, 32);
		
		System.out.println("src size:"+testSrc.getBytes().length);

		EMBPduCryptoReq req = new EMBPduCryptoReq();

		try {
			req.setBuffer(testSrc.getBytes(), symmKey, cryptoMethod);
			System.out.println("enc size:"+req.getEncBuffer().length);
			System.out.println(LogUtil.getPacketDumpLog(req.getEncBuffer()));

			byte[] result = req.getBuffer(symmKey, cryptoMethod);
			System.out.println("dec1 size:"+result.length);
			System.out.println(LogUtil.getPacketDumpLog(result));
			
			System.out.println("dec2 size:"+result.length);
			System.out.println(LogUtil.getPacketDumpLog(result));
			
			System.out.println("["+new String(result)+"]");			

		} catch (SysException e) {
			e.printStackTrace();
		}

	}

}
