package ib.frame.crypto;

import ib.frame.exception.SysException;

import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * <pre>
 * RSA 암복호화 (RSA/ECB/PKCS1Padding)
 * 개인키는 PKCS#8 DER, 공개키는 X.509 DER 인코딩 바이트를 받는다.
 * </pre>
 */
public class IBRSACipher {

	private int mode = Cipher.ENCRYPT_MODE;

	/**
	 * <pre>
	 * 모드를 설정한다.
	 * </pre>
	 * @param mode Cipher.ENCRYPT_MODE(1) 또는 Cipher.DECRYPT_MODE(2)
	 */
	public void init(int mode) {
		this.mode = mode;
	}

	/**
	 * <pre>
	 * 개인키로 암호화 또는 복호화한다.
	 * </pre>
	 * @param data 입력 데이터
	 * @param privateKey PKCS#8 DER 개인키
	 * @return 결과 데이터
	 * @throws SysException
	 */
	public byte[] doFinalPrivate(byte[] data, byte[] privateKey) throws SysException {
		try {
			return doFinal(data, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privateKey)));
		} catch (SysException e) {
			throw e;
		} catch (Exception e) {
			throw new SysException("E999", "RSA private key fail: " + e.getMessage(), e);
		}
	}

	/**
	 * <pre>
	 * 공개키로 암호화 또는 복호화한다.
	 * </pre>
	 * @param data 입력 데이터
	 * @param publicKey X.509 DER 공개키
	 * @return 결과 데이터
	 * @throws SysException
	 */
	public byte[] doFinalPublic(byte[] data, byte[] publicKey) throws SysException {
		try {
			return doFinal(data, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey)));
		} catch (SysException e) {
			throw e;
		} catch (Exception e) {
			throw new SysException("E999", "RSA public key fail: " + e.getMessage(), e);
		}
	}

	private byte[] doFinal(byte[] data, Key key) throws SysException {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(mode, key);
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new SysException("E999", "RSA doFinal fail: " + e.getMessage(), e);
		}
	}
}
