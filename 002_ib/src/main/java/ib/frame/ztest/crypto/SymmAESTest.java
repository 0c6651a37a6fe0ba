/*
 * Encrypts a string with AES under a freshly generated key, using one cipher instance initialised
 * with true and a second with false over the same key, then decrypts and prints the plaintext,
 * ciphertext and recovered text.
 */
package ib.frame.ztest.crypto;

import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.crypto.KeyUtil;
import ib.frame.exception.SysException;

public class SymmAESTest {
	public static void main(String[] args) throws SysException {
		byte[] symmKey = KeyUtil.getNewKey();

		IBSymmAESCipher aesEncoder = new IBSymmAESCipher();
		aesEncoder.init(true, symmKey);

		IBSymmAESCipher aesDecoder = new IBSymmAESCipher();
		aesDecoder.init(false, symmKey);

		String org = "HelloWorld!안녕하세요!";

		byte[] plnSrc = org.getBytes();
		System.out.println("plnSrc=" + (new String(plnSrc)));

		byte[] encSrc = aesEncoder.doFinal(plnSrc, 0);

		// The ciphertext is raw bytes, so printing it as a String shows arbitrary characters.
		System.out.println("encSrc=" + (new String(encSrc)));

		byte[] plnDst = aesDecoder.doFinal(encSrc, 0);

		System.out.println("plnDst=" + (new String(plnDst)));
	}
}
