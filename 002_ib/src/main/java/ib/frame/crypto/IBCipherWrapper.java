package ib.frame.crypto;

import ib.frame.exception.SysException;

import java.security.SecureRandom;

import javax.crypto.Cipher;

/**
 * <pre>
 * 전자봉투 생성
 * - SK : 새 대칭키 (keySize 바이트, keySize &lt;= 0 이면 16바이트)
 * - EncSK : 서버 공개키로 RSA 암호화한 SK
 * - SignedCI_RV_ST : 클라이언트 개인키로 RSA 암호화한 "clientId_random_serverTime"
 * 서버는 자신의 개인키로 SK 를, 클라이언트 공개키로 CI_RV_ST 를 복원한다.
 * </pre>
 */
public class IBCipherWrapper {

	private static final SecureRandom random = new SecureRandom();

	private byte[] clientPriKey = null;
	private byte[] serverPubKey = null;
	private int keySize = 16;

	private byte[] sk = null;
	private byte[] encSK = null;
	private byte[] signedCI_RV_ST = null;

	/**
	 * <pre>
	 * 초기화한다.
	 * </pre>
	 * @param clientPriKey 클라이언트 개인키 (PKCS#8 DER)
	 * @param serverPubKey 서버 공개키 (X.509 DER)
	 * @param keySize 대칭키 길이 (바이트)
	 */
	public void init(byte[] clientPriKey, byte[] serverPubKey, int keySize) {
		this.clientPriKey = clientPriKey;
		this.serverPubKey = serverPubKey;
		this.keySize = (keySize <= 0) ? 16 : keySize;
		this.sk = null;
		this.encSK = null;
		this.signedCI_RV_ST = null;
	}

	/**
	 * <pre>
	 * 대칭키를 만들고 전자봉투(EncSK, SignedCI_RV_ST)를 생성한다.
	 * </pre>
	 * @param plainCI_RV_ST "clientId_random_serverTime" 바이트
	 * @throws SysException
	 */
	public void makeDigitalEnv(byte[] plainCI_RV_ST) throws SysException {
		byte[] newKey = new byte[keySize];
		random.nextBytes(newKey);

		IBRSACipher rsaCipher = new IBRSACipher();
		rsaCipher.init(Cipher.ENCRYPT_MODE);
		encSK = rsaCipher.doFinalPublic(newKey, serverPubKey);
		signedCI_RV_ST = rsaCipher.doFinalPrivate(plainCI_RV_ST, clientPriKey);
		sk = newKey;
	}

	public byte[] getSK() {
		return sk;
	}

	public byte[] getEncSK() {
		return encSK;
	}

	public byte[] getSignedCI_RV_ST() {
		return signedCI_RV_ST;
	}
}
