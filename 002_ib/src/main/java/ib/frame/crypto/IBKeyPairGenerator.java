package ib.frame.crypto;

import ib.frame.exception.SysException;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

/**
 * <pre>
 * RSA 키쌍 생성 (2048비트)
 * 개인키는 PKCS#8 DER, 공개키는 X.509 DER 로 반환한다.
 * </pre>
 */
public class IBKeyPairGenerator {

	private KeyPair keyPair = null;

	/**
	 * <pre>
	 * 새 키쌍을 생성한다.
	 * </pre>
	 * @throws SysException
	 */
	public void generateKeyPair() throws SysException {
		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(2048);
			keyPair = gen.generateKeyPair();
		} catch (Exception e) {
			throw new SysException("E999", "RSA key pair generation fail: " + e.getMessage(), e);
		}
	}

	/** @return PKCS#8 DER 개인키 */
	public byte[] getPrivate() {
		return keyPair.getPrivate().getEncoded();
	}

	/** @return X.509 DER 공개키 */
	public byte[] getPublic() {
		return keyPair.getPublic().getEncoded();
	}
}
