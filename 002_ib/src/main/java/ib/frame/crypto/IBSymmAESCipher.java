package ib.frame.crypto;

import ib.frame.exception.SysException;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * <pre>
 * AES 대칭키 암복호화 (128비트 키, ECB, 기본 PKCS5Padding)
 * 키가 16바이트보다 길면 앞 16바이트만 사용한다.
 * "NoPadding" 이면 암호화시 16바이트 배수가 되도록 0x00 으로 채운다.
 * </pre>
 */
public class IBSymmAESCipher {

	private Cipher cipher = null;
	private boolean encrypt = false;
	private boolean zeroFill = false;

	/**
	 * <pre>
	 * 사용할 키 길이(바이트)
	 * </pre>
	 */
	protected int getKeyLength() {
		return 16;
	}

	/**
	 * <pre>
	 * PKCS5Padding 으로 초기화한다.
	 * </pre>
	 * @param encrypt true: 암호화, false: 복호화
	 * @param key 대칭키
	 * @throws SysException
	 */
	public void init(boolean encrypt, byte[] key) throws SysException {
		init(encrypt, key, "PKCS5Padding");
	}

	/**
	 * <pre>
	 * 패딩 방식을 지정하여 초기화한다.
	 * </pre>
	 * @param encrypt true: 암호화, false: 복호화
	 * @param key 대칭키
	 * @param padding 패딩 방식 (PKCS5Padding, NoPadding)
	 * @throws SysException
	 */
	public void init(boolean encrypt, byte[] key, String padding) throws SysException {
		try {
			int keyLen = getKeyLength();
			if (key == null || key.length < keyLen) {
				throw new SysException("E999", "AES key must be at least " + keyLen + " bytes");
			}
			this.cipher = Cipher.getInstance("AES/ECB/" + padding);
			this.cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, keyLen, "AES"));
			this.encrypt = encrypt;
			this.zeroFill = "NoPadding".equalsIgnoreCase(padding);
		} catch (SysException e) {
			throw e;
		} catch (Exception e) {
			throw new SysException("E999", "AES init fail: " + e.getMessage(), e);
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
			throw new SysException("E999", "AES cipher is not initiated.");
		}
		try {
			int len = in.length - inOffset;
			if (encrypt && zeroFill && len % 16 != 0) {
				byte[] filled = Arrays.copyOfRange(in, inOffset, inOffset + len + 16 - len % 16);
				return cipher.doFinal(filled);
			}
			return cipher.doFinal(in, inOffset, len);
		} catch (Exception e) {
			throw new SysException("E999", "AES doFinal fail: " + e.getMessage(), e);
		}
	}
}
