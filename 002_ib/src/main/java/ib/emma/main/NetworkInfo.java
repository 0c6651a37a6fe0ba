package ib.emma.main;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * <pre>
 *
 * 로컬 네트워크 정보 (인증요청시 전송)
 *
 * </pre>
 */
public class NetworkInfo {

	/**
	 * <pre>
	 * 루프백이 아닌 첫번째 인터페이스의 MAC 주소 (XX-XX-XX-XX-XX-XX), 없으면 null
	 * </pre>
	 */
	public static String getMacAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.getHardwareAddress();
				if (ni.isLoopback() || mac == null || mac.length == 0) {
					continue;
				}

				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < mac.length; i++) {
					sb.append(String.format(i == 0 ? "%02X" : "-%02X", mac[i]));
				}
				return sb.toString();
			}
		} catch (SocketException e) {
		}
		return null;
	}
}
