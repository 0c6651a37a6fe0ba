package ib.frame.crypto;

import ib.frame.exception.SysException;
import ib.frame.util.ByteUtil;

import java.security.MessageDigest;
import java.security.SecureRandom;

import java.util.Base64;

public class MDUtil {
	/**
	 * 시간 및 랜덤벨류로 byte[] 값을 리턴한다.<br>
	 * @param len 알고리즘 생성을 위한 byte[] 길이값
	 * @return byte[] 알고리즘 생성을 위한 바이트 배열
	 */
	public static byte[] getSeed(int len){
		// len must be at least 8: a smaller value makes the random part's size negative and throws
		// NegativeArraySizeException, and len 8 gives a seed of time only.
		SecureRandom sr = new SecureRandom();
		byte[] buf = new byte[len];
	
		//시간
		long servertime = System.currentTimeMillis();
		byte[] bufServerTime = ByteUtil.longToByte(servertime);
		
		//랜덤값
		byte[] bufRandom = new byte[len-8];
		
		sr.nextBytes(bufRandom);
		
		// Time bytes from ByteUtil.longToByte fill positions 0 to 7 and random bytes fill the
		// rest, so len 16 gives 8 time bytes then 8 SecureRandom bytes.
		System.arraycopy(bufServerTime,0,buf,0,8);
		System.arraycopy(bufRandom,0,buf,8,bufRandom.length);
		
		return buf;
	}
	
	/**
	 *  알고리즘을 지정하여 입력받은 바이트의 digest값 리턴한다.<br>
	 * @param algorithm 적용할 알고리즘 이름
	 * @param src 바이트 배열
	 * @return 바이트 배열 digest
	 * @exception ib.frame.exception.SysException
	 */
	public static byte[] digest( String algorithm, byte[] src) throws SysException {
		try {
			// A new MessageDigest per call means concurrent calls share no state. Any failure,
			// such as an unknown algorithm name or a null src, comes back as SysException with the
			// original as cause.
			MessageDigest md = MessageDigest.getInstance(algorithm);
			
			md.update(src);
			
		    byte[] digest = md.digest();
		
		    return digest;
		} catch ( Exception ie ) {
			throw new SysException( ie.getMessage(), ie );
		}
	}
	
	/** 
	 * 알고리즘을 지정하여 입력받은 바이트의 digest 값을 
	 * base64 이코딩한 문자열을 리턴한다.<br>
	 * 
	 * @param algorithm 적용할 알고리즘 이름
	 * @param src 바이트 배열 값
	 * @return String base64 문자열
	  * @throws ib.frame.exception.SysException
	 */
	public static String digestBase64(String algorithm, byte[] src) throws SysException {
		byte[] digest = digest(algorithm,src);
		
		// The MIME encoder breaks lines with CRLF every 76 characters. A 32-byte digest gives 44
		// characters on one line, while a 64-byte digest gives 88 characters split after 76.
		Base64.Encoder encoder = Base64.getMimeEncoder();
		
		String base64 = encoder.encodeToString(digest);
		
		return base64;
	}
	
	/**
	 * 알고리즘을 지정하여 입력받은 바이트의 digest값을 
	 * byteToHexNoCRSP()으로 처리한 HexString 문자열을 리턴한다.<br>
	 *
	 * @param algorithm 적용할 알고리즘 이름
	 * @param src 바이트 배열 값
	 * @return String Hex 문자열
	 * @throws ib.frame.exception.SysException
	 */
	public static String digestHex(String algorithm, byte[] src) throws SysException {
		byte[] digest = digest(algorithm,src);
		
		return ByteUtil.byteToHexNoCRSP(digest);
	}

	
}
