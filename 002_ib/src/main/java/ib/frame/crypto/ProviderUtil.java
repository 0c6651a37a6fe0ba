package ib.frame.crypto;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * <pre>
 * 보안 Provider 등록 유틸
 * SEED 암호화에 필요한 BouncyCastle Provider 를 한 번만 등록한다.
 * </pre>
 */
public class ProviderUtil {

	/**
	 * <pre>
	 * BouncyCastle Provider 가 없으면 등록한다. (여러 번 호출해도 된다)
	 * </pre>
	 */
	public static void addProvider() {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}
}
