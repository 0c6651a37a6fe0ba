package ib.frame.crypto;

/**
 * <pre>
 * AES 대칭키 암복호화 (256비트 키, ECB, 기본 PKCS5Padding)
 * 게이트웨이의 키 길이가 32 일 때 사용한다.
 * </pre>
 */
public class IBSymmAES256Cipher extends IBSymmAESCipher {

	@Override
	protected int getKeyLength() {
		return 32;
	}
}
