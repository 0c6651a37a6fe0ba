package ib.frame.net;

import ib.frame.exception.NetEOFException;
import ib.frame.exception.NetException;
import ib.frame.exception.NetTimeOutException;
import ib.frame.net.wrapper.BufferedSocketChannelWrapper;
import ib.frame.util.LogUtil;
import ib.frame.util.ThreadUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

/**
 * tcp/ip 관련 유틸 클래스이다.
 * New I/O channel기반으로 구성됐다.
 * READ관련 로직이다.
 *
 */
public class NIOTcpUtil {

    private NIOTcpUtil(){}

    /**
     * Thresholds shared by the read methods below; each method applies them differently, as noted
     * at its loop.
     */
    private static int READ_RETRY_MAX_COUNT = 100;
    private static int READ_TRY_TIMEOUT_COUNT = 10;

    /**
     * SocketChannel통신 형식에서 읽어 들이고자 하는 소켓의 바이트 캐릭터의 길이(len)를 정해서 읽어 들이게 된다.
     * 내부 로직으로 인해서 정해진 바이트 크기만큼 Byte Buffer에 Byte Array로 데이터를 담게 된다.
     * <p>
     * User근접 소스 <br>
     * <pre>
     * {@code
     * byte[] recvBuf = null;
     *
     * 	recvBuf = new byte[1];
     * 	NIOTcpUtil.readPacket(sc, ByteBuffer.wrap(recvBuf), 1);
     * 	System.out.println("해더:"+STX.stx+":"+new String(recvBuf));
     * 	recvBuf = new byte[2];
     * 	NIOTcpUtil.readPacket(sc, ByteBuffer.wrap(recvBuf), 2);
     * 	System.out.println("길이:만번이상%%%%%%:"+new String(recvBuf));
     * 	recvBuf = new byte[1];
     * 	NIOTcpUtil.readPacket(sc, ByteBuffer.wrap(recvBuf), 1);
     * 	System.out.println("분리 문자:$:"+new String(recvBuf));
     * 	recvBuf = new byte[11];
     * 	NIOTcpUtil.readPacket(sc, ByteBuffer.wrap(recvBuf), 11);
     * 	System.out.println("인증키값:12345678909:"+new String(recvBuf));
     * 	recvBuf = new byte[1];
     * 	NIOTcpUtil.readPacket(sc, ByteBuffer.wrap(recvBuf), 1);
     * 	System.out.println("분리 문자:$:"+new String(recvBuf));
     * }
     * </pre>
     *
     * <p>
     * 만약 정해진 길이만큼 데이터를 읽어드려서 리턴값이 -1이면 예외 클래스 NetEOFException을 발생
     * 만약 READ_RETRY_MAX_COUNT의 숫자만큼 경우 예외 클래스 NetException을 발생
     *
     * @param sc java.nio.channels.ReadableByteChannel
     * @param byteBuf java.nio.ByteBuffer
     * @param len int
     * @throws NetException
     * @return 읽은 바이트 수
     */
	public static int readPacket(ReadableByteChannel sc, ByteBuffer byteBuf, int len)
		throws NetException 
	{


		int n = 0;
		int bcount = 0;
		int read_retry_count = 0;


		try {
			int position = byteBuf.position();
            // Capping the limit at position + len keeps read from taking more than len bytes, so
            // bcount never passes len. position + len must fit the capacity or limit() throws.
            byteBuf.limit(position + len);

			while (bcount < len) {
				n = sc.read(byteBuf);
				if (n > 0) {
					bcount += n;
				} else if (n == -1) {
					// The partial bytes are copied from the start position for the dump; the
					// buffer position ends after them.
					byte[] array = new byte[bcount];
					byteBuf.position(position);
					byteBuf.get(array, 0, bcount);					
					String packetDump = LogUtil.getPacketDumpLog(array);
					String errorString = "SocketChannel has returned an unexpected EOF."
									+ " (readCnt:"+bcount
									+ " expect:"+len+")";
					if (bcount > 0) {
						errorString += packetDump;
					}
					throw new NetEOFException(errorString);
				} else if (n == 0) {
					// An empty read raises the counter here and again below, so this throws on the
					// 51st empty read; reads 6 to 50 each sleep 100 ms, about 4.5 s in all.
					read_retry_count++;
					if (read_retry_count >= NIOTcpUtil.READ_RETRY_MAX_COUNT) {
						byte[] array = new byte[bcount];
						byteBuf.position(position);
						byteBuf.get(array, 0, bcount);
						String packetDump = LogUtil.getPacketDumpLog(array);
						String errorString = "inputstream read retry count exceed."
									+ " (maxCnt:"+read_retry_count
									+ " > "+NIOTcpUtil.READ_RETRY_MAX_COUNT
									+ ") (readCnt:"+bcount+")";
						if (bcount>0) {
							errorString += packetDump;
						}
						throw new NetException(errorString);
					}
				}

				if (n == 0) {
					read_retry_count++;
					if (read_retry_count > NIOTcpUtil.READ_TRY_TIMEOUT_COUNT) {
						ThreadUtil.sleepWithInterrupt(100);
					}
				}
			}
			return bcount;
		} catch (IOException e){
			throw new NetException(e.getMessage(), e);
		}
	}

	/**
	 * <p>
	 * 만약 정해진 길이만큼 데이터를 읽어드려서 리턴값이 -1이면 예외 클래스 NetEOFException을 발생
	 * 만약 타임아웃값 만큼 되면 예외 클래스 NetTimeOutException을 발생
	 * 
	 * @param sc java.nio.channels.ReadableByteChannel
	 * @param byteBuf java.nio.ByteBuffer
	 * @param len int
	 * @param timeout long
	 * @throws NetException
	 * @return 읽은 바이트 수
	 */
	public static int readPacket(ReadableByteChannel sc, ByteBuffer byteBuf, int len, long timeout)
		throws NetException
	{
		boolean enableTimeout = false;
		long startTime, endTime;

		int n = 0;
		int bcount = 0;
		int read_retry_count = 0;

		startTime = System.currentTimeMillis();
		endTime = System.currentTimeMillis();

		// A timeout of zero or less disables the check, and this method then retries empty reads
		// without limit.
		if (timeout > 0) enableTimeout = true;

		try {

			int position = byteBuf.position();
            byteBuf.limit(position + len);

			while (bcount < len) {
				n = sc.read(byteBuf);
				endTime = System.currentTimeMillis();
				if (n > 0) {
					bcount += n;
				} else if (n == -1) {
					byte[] array = new byte[bcount];
					byteBuf.position(position);
					byteBuf.get(array, 0, bcount);					
					String packetDump = LogUtil.getPacketDumpLog(array);
					String errorString = "SocketChannel has returned an unexpected EOF."
									+ " (readCnt:"+bcount+")";
					if (bcount > 0) {
						errorString += packetDump;
					}
					throw new NetEOFException(errorString);
				} else if (enableTimeout && (endTime - startTime) > timeout) {
					byte[] array = new byte[bcount];
					byteBuf.position(position);
					byteBuf.get(array, 0, bcount);
					String packetDump = LogUtil.getPacketDumpLog(array);
					String errorString = "SocketChannel has read time out."
									+ " (Timeout:"+(endTime - startTime)
									+ " > "+timeout
									+ ") (readCnt:"+bcount+")";
					if (bcount>0) {
						errorString += packetDump;
					}
					throw new NetTimeOutException(errorString);
				} 

				// Every pass counts, data or not; after 100 passes each further one sleeps 10 ms.
				read_retry_count++;
				if (read_retry_count > NIOTcpUtil.READ_RETRY_MAX_COUNT) {
					ThreadUtil.sleepWithInterrupt(10);
				}
			}
			return bcount;
		} catch (IOException e){
			throw new NetException(e.getMessage(), e);
		}
	}

    /**
     * Connect ByteBuffer Object의 Flie을 전달받아서 첨가하고 첨가된 내용을 기반으로 데이터를 리턴한다.
     * <p>
     * 만약 정해진 길이만큼 데이터를 읽어드려서 리턴값이 -1이면 예외 클래스 NetEOFException을 발생
     * 만약 READ_RETRY_MAX_COUNT의 숫자만큼 경우 예외 클래스 NetException을 발생
     *
     * @param sc java.nio.channels.ReadableByteChannel
     * @param byteBuf java.nio.ByteBuffer
     * @param byteArr byte[]
     * @param len int 받아들이고 싶고자 하는 길이
     * @throws NetException
     * @return byteArr
     */
    public static byte[] readPacket(ReadableByteChannel sc, ByteBuffer byteBuf, byte[] byteArr, int len)
            throws NetException
    {
        int n = 0;
        int bcount = 0;
        int read_retry_count = 0;

        try{
            int position = byteBuf.position();
            byteBuf.limit(position + len);
            while(bcount < len) {
                n = sc.read(byteBuf);
                if(n > 0){
                    bcount+=n;
                }else if(n == -1){
                    byte[] array = new byte[bcount];
                    byteBuf.position(position);
                    byteBuf.get(array, 0, bcount);
                    String packetDump = LogUtil.getPacketDumpLog(array);
                    String errorString = "SocketChannel has returned an unexpected EOF."
                            + " (readCnt:"+bcount+")";
                    if(bcount > 0){
                        errorString += packetDump;
                    }
                    throw new NetEOFException(errorString);
                }else if (n == 0) {
                    read_retry_count++;
                    // Throws on the 100th empty read, with no sleep between attempts.
                    if(read_retry_count == NIOTcpUtil.READ_RETRY_MAX_COUNT){
                        byte[] array = new byte[bcount];
                        byteBuf.position(position);
                        byteBuf.get(array, 0, bcount);
                        String packetDump = LogUtil.getPacketDumpLog(array);
                        String errorString = "inputstream read retry count exceed!"
                                + " (readCnt:"+bcount+")";
                        if (bcount>0){
                            errorString += packetDump;
                        }
                        throw new NetException(errorString);
                    }
                }
            }
            // flip sets the limit to the end of the new data; the bytes are then copied from the
            // start position and the position left after them. E.g. start 4, len 6: limit 10, copy
            // 4 to 9, position 10. byteArr must hold len bytes.
            byteBuf.flip();
            //ByteBuffer를 이동하여서 byte[]에 옮긴다.
            byteBuf.position(position);
            byteBuf.get(byteArr, 0, len);
            byteBuf.position(byteBuf.limit());
            return byteArr;
        }catch (IOException e){
            throw new NetException(e.getMessage(), e);
        }
    }

	/**
	 * Multi-Buffered처리되는 BufferedSocketChannelWrapper클래스및 로직을 통해서 스트링 한줄을 받아온다.
	 * <p>
	 * Multi-Buffered처리되는 BufferedSocketChannelWrapper를 클래스을 사용하여 SocketChannel에 읽어 들어온 캐릭터를 한줄로 만들어 준다.
	 * <p>
	 * 만약 정해진 길이만큼 데이터를 읽어드려서 리턴값이 -1이면 예외 클래스 NetEOFException을 발생
	 * 
	 * @param bscw ib.frame.net.wrapper.BufferedSocketChannelWrapper
	 * @param buf 
	 * @throws NetException
	 * @return
	 */
	public static boolean readLine(
		BufferedSocketChannelWrapper bscw, 
		ByteBuffer buf)
		throws NetException
	{
		int ret = -1;
		int read_retry_count = 0;
		
		try {
			// Calls readUntil up to 10 times, stopping early when it returns 1; a final -1 throws
			// NetEOFException, 0 gives true, anything else false.
			while (read_retry_count++ < 10) {
				ret = bscw.readUntil(buf,(byte)'\n');						
				if (ret == 1)	break;
			}
			if (ret == -1)	{
				throw new NetEOFException();
			}
		} catch (IOException e) {
			throw new NetException(e.getMessage(), e);
		}

		if (ret == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Channel의 EOF가 있거나, 타임이 초과되면 예외처리 하는 로직.
	 * 개행문자까지 읽으면 true를 리턴한다.
	 * 
	 * @param bscw
	 * @param buf
	 * @param timeout
	 * @return
	 * @throws NetException
	 */
	public static boolean readLine(BufferedSocketChannelWrapper bscw, ByteBuffer buf, long timeout)
		throws NetException
	{
		boolean result = false;
		boolean enableTimeout = false;
		int read_retry_count = 0;
		long startTime, endTime;

        startTime = System.currentTimeMillis();
        endTime = System.currentTimeMillis();

		if (timeout > 0) enableTimeout = true;
		try {
			while(true){
				// check timeout
				if (enableTimeout) {
					// Elapsed time is measured from entry, before each readUtil3 call.
					endTime = System.currentTimeMillis();
					if ((endTime - startTime) > timeout) {
						buf.flip();
						// array() is the whole backing array, so the dump shows full capacity, not
						// only the bytes read; a buffer without an accessible array throws here.
						byte[] temp = buf.array();
						String errorString = "SocketChannel has read time out."
									+ " (Timeout:"+(endTime - startTime)
									+ " > "+timeout
									+ ")";
						if (temp != null && temp.length > 0) {
							errorString += LogUtil.getPacketDumpLog(temp);
						}
						throw new NetTimeOutException(errorString);
					}
				}

				result = bscw.readUtil3(buf,(byte)'\n');
				if(result){
					return result;
				}
				read_retry_count++;
				// check if retry excess...
				if(read_retry_count>READ_RETRY_MAX_COUNT){
					ThreadUtil.sleepWithInterrupt(10);
				}
			}
		} catch (IOException e) {
			// Here an IOException becomes NetEOFException rather than plain NetException.
			throw new NetEOFException(e.getMessage(), e);
		}
	}
}
