/*
 * Checks that the sign-in request built from a client key pair and a server key pair can be
 * decoded by the gateway-side PDU using the server's private key. A digital envelope over the
 * sign-in string yields a 16-byte session key, its encrypted form and a signed string, which fill
 * the request before it is encoded. The gateway PDU then recovers the session key with the server
 * private key and verifies the signed string with the client public key.
 */
package ib.frame.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ib.frame.util.StringUtil;
import ib.pdu.emma.IBPduRunInfoReq;
import ib.pdu.emma3.MMGPduRunInfoReq;

import java.nio.ByteBuffer;

import org.junit.Test;

/** The sign-in envelope as EmmaController.requestRunInfo builds it, opened by the gateway-side codec. */
public class RunInfoEnvelopeTest {

	@Test
	public void gatewayCodecOpensTheAgentsRunInfoEnvelope() throws Exception {
		IBKeyPairGenerator client = new IBKeyPairGenerator();
		client.generateKeyPair();
		IBKeyPairGenerator server = new IBKeyPairGenerator();
		server.generateKeyPair();

		// EmmaController.requestRunInfo: key size 0 before the first RUN_INFO
		IBCipherWrapper cipherWrapper = new IBCipherWrapper();
		cipherWrapper.init(client.getPrivate(), server.getPublic(), 0);
		cipherWrapper.makeDigitalEnv("emmatest_1234567_1765400000".getBytes());
		byte[] sk = cipherWrapper.getSK();
		IBPduRunInfoReq req = new IBPduRunInfoReq(sk);
		req.setSymmetricalKey(cipherWrapper.getEncSK());
		req.setClientId("emmatest");
		req.setCI_RV_ST(cipherWrapper.getSignedCI_RV_ST());
		req.setLastBlock("emmatest.block.20261210");
		// The version is sent null-terminated, while the gateway getter returns it as plain
		// "1.49".
		req.setPduVersion(StringUtil.addNull("1.49"));

		MMGPduRunInfoReq gw = new MMGPduRunInfoReq();
		gw.decode(ByteBuffer.wrap(req.encodePacket()), server.getPrivate());

		assertEquals(16, sk.length);
		assertArrayEquals(sk, gw.getSymmKey(server.getPrivate()));
		assertEquals("emmatest", gw.getClientId());
		assertEquals("emmatest_1234567_1765400000", new String(gw.getCI_RV_ST(client.getPublic())));
		assertEquals("1.49", gw.getPduVersion());
	}
}
