package ib.frame.crypto;

import ib.frame.exception.IBException;
import ib.frame.file.FileUtil;

/**
 * <pre>
 * 키 파일 로딩 및 대칭키 생성 유틸
 * </pre>
 */
public class KeyUtil {

	/**
	 * <pre>
	 * DER 인코딩된 키 파일(예: ./cert/&lt;authId&gt;_pri.der)을 읽어 바이트 배열로 반환한다.
	 * </pre>
	 * @param path 키 파일 경로
	 * @return 키 파일 내용
	 * @throws IBException 파일이 없거나 읽을 수 없는 경우
	 */
	public static byte[] loadKeyFromDer(String path) throws IBException {
		return FileUtil.fileToBytes(path);
	}

	/**
	 * <pre>
	 * 새 16바이트 대칭키를 생성한다. (시간 + 랜덤값)
	 * </pre>
	 * @return 대칭키
	 */
	public static byte[] getNewKey() {
		return MDUtil.getSeed(16);
	}
}
