package ib.frame.crypto;

import ib.frame.exception.SysException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * <pre>
 * SEED 대칭키 암복호화 (KISA SEED, 128비트 키, ECB, PKCS5Padding)
 * BouncyCastle Provider 를 사용한다. 키가 16바이트보다 길면 앞 16바이트만 사용한다.
 * </pre>
 */
public class IBSymmSEEDCipher {

	private Cipher cipher = null;

	/**
	 * <pre>
	 * 초기화한다.
	 * </pre>
	 * @param encrypt true: 암호화, false: 복호화
	 * @param key 대칭키
	 * @throws SysException
	 */
	public void init(boolean encrypt, byte[] key) throws SysException {
		try {
			if (key == null || key.length < 16) {
				throw new SysException("E999", "SEED key must be at least 16 bytes");
			}
			ProviderUtil.addProvider();
			this.cipher = Cipher.getInstance("SEED/ECB/PKCS5Padding", BouncyCastleProvider.PROVIDER_NAME);
			this.cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "SEED"));
		} catch (SysException e) {
			throw e;
		} catch (Exception e) {
			throw new SysException("E999", "SEED init fail: " + e.getMessage(), e);
		}
	}

	/**
	 * <pre>
	 * in[inOffset..] 을 암호화 또는 복호화한다.
	 * </pre>
	 * @param in 입력 버퍼
	 * @param inOffset 시작 위치
	 * @return 결과 버퍼
	 * @throws SysException
	 */
	public byte[] doFinal(byte[] in, int inOffset) throws SysException {
		if (cipher == null) {
			throw new SysException("E999", "SEED cipher is not initiated.");
		}
		try {
			return cipher.doFinal(in, inOffset, in.length - inOffset);
		} catch (Exception e) {
			throw new SysException("E999", "SEED doFinal fail: " + e.getMessage(), e);
		}
	}
}
