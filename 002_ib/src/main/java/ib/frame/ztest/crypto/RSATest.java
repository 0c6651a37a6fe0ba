/*
 * Round-trips a mixed ASCII and Korean string through RSA. It registers a provider, generates a
 * key pair as byte arrays, encrypts with the private key and decrypts the result with the public
 * key, printing each stage with its byte length.
 */
package ib.frame.ztest.crypto;

import ib.frame.crypto.IBKeyPairGenerator;
import ib.frame.crypto.IBRSACipher;
import ib.frame.crypto.ProviderUtil;

import javax.crypto.Cipher;

public class RSATest {
	public static void main(String[] args) throws Exception {
		ProviderUtil.addProvider();

		byte[] srcValue = null;
		byte[] encValue = null;
		byte[] decValue = null;

		byte[] priKey = null;
		byte[] pubKey = null;

		IBKeyPairGenerator gen = new IBKeyPairGenerator();
		IBRSACipher rsaCipher = new IBRSACipher();

		gen.generateKeyPair();
		priKey = gen.getPrivate();
		pubKey = gen.getPublic();

		System.out.println("pubKey=" + gen.getPublic());
		System.out.println("priKey=" + gen.getPrivate());

		// getBytes() without a charset uses the platform default, so the byte length of the Korean
		// characters depends on that encoding.
		srcValue = "HelloWorld!안녕하세요^^".getBytes();

		System.out.println("src=" + (new String(srcValue)) + "/len=" + srcValue.length);

		// One cipher instance serves both directions, so it is re-initialised with the mode before
		// each doFinal call.
		rsaCipher.init(Cipher.ENCRYPT_MODE);
		encValue = rsaCipher.doFinalPrivate(srcValue, priKey);

		System.out.println("enc=" + (new String(encValue)) + "/len=" + encValue.length);

		rsaCipher.init(Cipher.DECRYPT_MODE);
		decValue = rsaCipher.doFinalPublic(encValue, pubKey);

		System.out.println("dec=" + (new String(decValue)) + "/len=" + decValue.length);
	}
}
