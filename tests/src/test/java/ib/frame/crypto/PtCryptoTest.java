/*
 * Checks that the agent's receive handler wraps an outgoing packet in a PT_CRYPTO frame that the
 * matching symmetric cipher class can open, and that each cipher class rejects a key differing
 * only in its last byte. sendAck connects a handler to a loopback server socket, sets the session
 * key and method, sends, and reads back the frame's type, length and body. The shared static key
 * size is set before each send and reset to 0 afterwards.
 */
package ib.frame.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ib.emma.controller.EmmaController;
import ib.emma.net.IBNetRecvHandler;
import ib.frame.exception.SysException;
import ib.pdu.emma.IBPduMtReportRes;
import ib.pdu.emma.PduConst;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

/**
 * PT_CRYPTO frames as IBNetRsHandler picks the cipher (method 1001/1002, key size 16/32)
 * and IBNetRecvHandler.send writes them, opened with the same class on the other side.
 */
public class PtCryptoTest {

	/**
	 * Builds bytes 1, 2, ..., size and then overwrites the last one; key(16, 16) is 1..16
	 * unchanged, while key(16, 99) differs from it only in its final byte.
	 */
	private static byte[] key(int size, int last) {
		byte[] k = new byte[size];
		for (int i = 0; i < size; i++) k[i] = (byte) (i + 1);
		k[size - 1] = (byte) last;
		return k;
	}

	/** Sends an MT_REPORT_RES ack through the agent's handler and returns the PT_CRYPTO body. */
	private static byte[] sendAck(byte[] ack, byte[] sk, int method, String padding) throws Exception {
		// The static key size follows the session key length and is cleared in the finally, so the
		// value does not carry over to later tests.
		EmmaController.auCryptoKeySize = sk.length;
		// Port 0 takes any free port, and a backlog of 1 is enough for the single handler
		// connection.
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			IBNetRecvHandler h = new IBNetRecvHandler("127.0.0.1", ss.getLocalPort());
			h.connect();
			// connect() completes against the listening backlog, so accept can follow it on the
			// same thread.
			try (Socket s = ss.accept()) {
				// A null padding selects the two-argument overload, as the AES-128 and SEED cases
				// use.
				if (padding == null) h.setCryptoInfo(sk, method);
				else h.setCryptoInfo(sk, method, padding);
				h.send(ack);
				DataInputStream in = new DataInputStream(s.getInputStream());
				// The frame is an int type, an int body length, then exactly that many body bytes.
				assertEquals(PduConst.PT_CRYPTO, in.readInt());
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				return body;
			} finally {
				// The handler is closed even when an assertion fails, before the server socket
				// closes.
				h.close();
			}
		} finally {
			EmmaController.auCryptoKeySize = 0;
		}
	}

	@Test
	public void ackRoundTripsForEachCipherAndPadding() throws Exception {
		IBPduMtReportRes res = new IBPduMtReportRes();
		res.setMtResCode(1000);
		res.setRsId("RS01");
		res.setClientMsgKey("12345\0");
		byte[] ack = res.encodePacket();	// 44 bytes, not a multiple of 16

		byte[] k16 = key(16, 16);
		byte[] k32 = key(32, 32);
		IBSymmAESCipher aes = new IBSymmAESCipher();
		aes.init(false, k16);
		// With this cipher's padding, the decrypted body equals the 44-byte ack exactly.
		assertArrayEquals(ack, aes.doFinal(sendAck(ack, k16, 1001, null), 0));

		IBSymmAESCipher aes256 = new IBSymmAES256Cipher();	// MTR: AES-256 without padding
		aes256.init(false, k32, "NoPadding");
		byte[] plain = aes256.doFinal(sendAck(ack, k32, 1001, "NoPadding"), 0);
		// Without padding, the 44-byte ack comes back as 48 bytes, the next multiple of 16, ending
		// in four zero bytes.
		assertEquals(48, plain.length);
		assertArrayEquals(ack, Arrays.copyOf(plain, ack.length));
		assertArrayEquals(new byte[4], Arrays.copyOfRange(plain, ack.length, 48));

		IBSymmSEEDCipher seed = new IBSymmSEEDCipher();
		seed.init(false, k16);
		assertArrayEquals(ack, seed.doFinal(sendAck(ack, k16, 1002, null), 0));

		IBSymmSEEDCipher seed256 = new IBSymmSEED256Cipher();
		seed256.init(false, k32);
		assertArrayEquals(ack, seed256.doFinal(sendAck(ack, k32, 1002, null), 0));
	}

	/**
	 * Lets one helper drive any cipher class; the flag chooses encrypt or decrypt.
	 */
	private interface Crypt {
		byte[] run(boolean encrypt, byte[] key, byte[] in) throws SysException;
	}

	@Test
	public void wrongKeyFailsWithSysException() throws Exception {
		// the wrong key differs only in the last byte each class uses
		assertWrongKeyFails(16, (e, k, in) -> { IBSymmAESCipher c = new IBSymmAESCipher(); c.init(e, k); return c.doFinal(in, 0); });
		assertWrongKeyFails(32, (e, k, in) -> { IBSymmAESCipher c = new IBSymmAES256Cipher(); c.init(e, k); return c.doFinal(in, 0); });
		assertWrongKeyFails(16, (e, k, in) -> { IBSymmSEEDCipher c = new IBSymmSEEDCipher(); c.init(e, k); return c.doFinal(in, 0); });
		assertWrongKeyFails(32, (e, k, in) -> { IBSymmSEEDCipher c = new IBSymmSEED256Cipher(); c.init(e, k); return c.doFinal(in, 0); });
	}

	private static void assertWrongKeyFails(int size, Crypt c) throws SysException {
		// A 27-byte text is encrypted with the right key; decrypting with key(size, 99) must throw
		// SysException, and returning normally fails the test.
		byte[] enc = c.run(true, key(size, size), "emmatest_1234567_1765400000".getBytes());
		try {
			c.run(false, key(size, 99), enc);
			fail("decrypted with a wrong " + size + "-byte key");
		} catch (SysException expected) {
		}
	}
}
