package ib.frame.net;

import ib.frame.exception.NetException;
import ib.frame.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TcpUtil {

	private TcpUtil(){}

	private static int DEFAULT_BUFFER_SIZE = 2048;
	/**
	 * Limit on empty reads; the methods below throw on the 10th and never sleep between attempts.
	 */
	private static int READ_RETRY_MAX_COUNT = 10;

	/**
	 * inputstream에서 정해진 byte length만큼을 읽어들입니다.
	 * <p>
	 * 만약 정해진 길이만큼 데이터를 읽어드려서 리턴값이 -1이면 예외 클래스 NetException을 발생
	 * 만약 READ_RETRY_MAX_COUNT의 숫자만큼 경우 예외 클래스 NetException을 발생
	 * 
	 * @param in java.io.InputStream
	 * @param len int 받아들이고 싶고자 하는 길이
	 * @exception ib.frame.exception.NetException
	 * @return
	 */
	public static byte[] readPacket(InputStream in, int len) 
		throws NetException 
	{
		int bcount = 0;
		int n = 0;
		int read_retry_count = 0;

		// A len of 0 returns an empty array at once; a negative len throws
		// NegativeArraySizeException.
		byte[] buf	= new byte[len];
		try {
			while (bcount < len) {
				// Each read fills from offset bcount, so partial reads append in order.
				n = in.read(buf, bcount, len - bcount);
				if (n > 0) {
					bcount += n;
				} else if (n == -1) {
					throw new IOException("inputstream has returned an unexpected EOF");
				} else if (n == 0) {
					read_retry_count++;
					if (read_retry_count == TcpUtil.READ_RETRY_MAX_COUNT) {
						throw new IOException("inputstream read retry count exceed !");
					}
				}
			}
			return buf;
		} catch (IOException e){
			throw new NetException(e.getMessage(), e);
		}
	}

	/**
	 * inputstream에서 정해진 byte length만큼을 읽어들입니다.
	 * <p>
	 * 만약 정해진 길이만큼 데이터를 읽어드려서 리턴값이 -1이면 예외 클래스 NetException을 발생
	 * 만약 READ_RETRY_MAX_COUNT의 숫자만큼 경우 예외 클래스 NetException을 발생
	 * 
	 * @param in java.io.InputStream
	 * @param buf byte[]
	 * @param len int 
	 * @exception ib.frame.exception.NetException
	 * @return
	 */
	public static byte[] readPacket(InputStream in, byte[] buf, int len) 
		throws NetException 
	{

		int bcount = 0;
		int n = 0;
		int read_retry_count = 0;

		try {
			while (bcount < len) {
				// buf must hold at least len bytes; filling starts at index 0 and the same array
				// is returned.
				n = in.read(buf, bcount, len - bcount);
				if (n > 0) {
					bcount += n;
				} else if (n == -1) {
					// The hex dump covers the whole buf, including slots past bcount that were not
					// filled.
					throw new IOException("inputstream has returned an unexpected EOF (" + bcount + ")\r\n" + ByteUtil.byteToHex(buf));
				} else if (n == 0) {
					read_retry_count++;
					if (read_retry_count == TcpUtil.READ_RETRY_MAX_COUNT) {
						throw new IOException("inputstream read retry count exceed! (" + bcount + ")\r\n" + ByteUtil.byteToHex(buf));
					}
				}
			}
			return buf;
		} catch (IOException e){
			throw new NetException(e.getMessage(), e);
		}


	}

	public static byte[] readPacket(InputStream in, int off, int len)
		throws NetException {

		// Counting starts at off, so only len - off bytes are read into buf[off..len). E.g. off 4,
		// len 10 reads 6 bytes into indexes 4 to 9, leaving 0 to 3 zero.
		int bcount = off;
		int n = 0;
		int read_retry_count = 0;

		byte[] buf = new byte[len];
		try {
			while (bcount < len) {
				n = in.read(buf, bcount, len - bcount);
				if (n > 0) {
					bcount += n;
				} else if (n == -1) {
					throw new IOException("inputstream has returned an unexpected EOF");
				} else if (n == 0) {
					read_retry_count++;
					if (read_retry_count == TcpUtil.READ_RETRY_MAX_COUNT) {
						throw new IOException("inputstream read retry count exceed !");
					}
				}
			}
			return buf;
		} catch (IOException e){
			throw new NetException(e.getMessage(), e);
		}
	}

	/**
	 * inputstream에서 정해진 byte length만큼을 skip합니다.
	 * <p>
	 * 만약 skip()의 리턴값이 -1이면 예외 클래스 NetException을 발생
	 * 만약 READ_RETRY_MAX_COUNT의 숫자만큼 경우 예외 클래스 NetException을 발생
	 * @param in java.io.InputStream
	 * @param len int
	 * @exception ib.frame.exception.NetException
	 */
	public static void skipPacket(InputStream in, int len)
		throws NetException {
		// Lengths below 1 return without touching the stream.
		if (len < 1) return;

		int skipcount = 0;
		int read_retry_count = 0;
		long n = 0;

		try {
			while (skipcount < len) {
				// At end of stream skip can return 0, so a short stream ends in the retry
				// exception after 10 tries.
				n = in.skip(len - skipcount);
				if (n > 0) {
					skipcount += n;
				} else if (n == -1) {
					throw new IOException("inputstream skip() returned an unexpected EOF");
				} else if (n == 0) {
					read_retry_count++;
					if (read_retry_count == TcpUtil.READ_RETRY_MAX_COUNT) {
						throw new IOException("inputstream read retry count exceed, expected:"+len+", but actual:"+skipcount);
					}
				}
			}
		} catch (IOException e){
			throw new NetException(e.getMessage(), e);
		}
	}

	/**
	 * inputstream에서 읽혀지는 data를 buffering하여 처리하는데 사용됩니다.
	 * <p>
	 * EOF까지 읽어들이며, READ_RETRY_MAX_COUNT의 숫자만큼 경우 예외 클래스 NetException을 발생
	 * @param in java.io.InputStream
	 * @throws NetException
	 * @return
	 */
	public static byte[] readPacket(InputStream in) 
		throws NetException 
	{

		ByteArrayOutputStream bout	= new ByteArrayOutputStream();

		int bcount = 0;
		int n = 0;
		byte[] buf = new byte[TcpUtil.DEFAULT_BUFFER_SIZE];
		int read_retry_count = 0;

		try {

			// Reads until end of stream, so this blocks until the peer closes and holds everything
			// in memory.
			while(true) {
				n = in.read(buf);
				if (n>0) {
					bcount += n;
					bout.write(buf, 0, n);
				} else if (n == -1) {
					bout.flush();
					break;
				} else if (n == 0) {
					read_retry_count++;
					if (read_retry_count == TcpUtil.READ_RETRY_MAX_COUNT) {
						throw new IOException("inputstream read retry count exceed !");
					}
				}
			}

		} catch (IOException e) {

			throw new NetException(e.getMessage(), e);
		}

		return bout.toByteArray();
	}

	public static byte[] readAvailablePacket(InputStream in) 
		throws NetException 
	{

		ByteArrayOutputStream bout	= new ByteArrayOutputStream();

		int bcount = 0;
		int n = 0;
		byte[] buf = new byte[TcpUtil.DEFAULT_BUFFER_SIZE];
		int read_retry_count = 0;

		try {

			// Reads only while available() reports data, so it returns an empty array when nothing
			// is buffered yet.
			while (in.available() > 0) {
				n = in.read(buf);
				if (n>0) {
					bcount += n;
					bout.write(buf, 0, n);
				} else if (n == -1) {
					break;
				} else if (n == 0) {
					read_retry_count++;
					if (read_retry_count == TcpUtil.READ_RETRY_MAX_COUNT) {
						throw new IOException("inputstream read retry count exceed !");
					}
				}
			}
			bout.flush();

		} catch (IOException e) {

			throw new NetException(e.getMessage(), e);
		}

		return bout.toByteArray();
	}

   /**
	* http inputstream을 한줄씩 읽어들여 return합니다.
	*
	* @param in java.io.InputStream
	* @exception java.lang.Exception
	* @return
	*/
	public static String readLine(InputStream in)
		throws Exception
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		int	b;
		boolean eof = false;
		try {
			label:
			while (true)
			{
				b = in.read();
				if ( b == -1 ) {
					eof = true;
					break label;
				} else if (b != '\r' && b != '\n') {
					bout.write((byte)b);
				}
				if (b == '\n')
					break label;
			}

			bout.flush();
		} catch (IOException e) {

			throw new NetException(e.getMessage(), e);
		}
		// null only at end of stream with nothing read; a last line without LF is still returned.
		// toString uses the platform charset.
		if (eof && bout.size() == 0) return null;
		return bout.toString();
	}


}
