/*
 * Formats byte arrays as hex-dump text for logs. getHexString lays out 16 bytes per row: an offset
 * column, the hex values, then a character column. getPacketDumpLog frames that dump with ruled
 * title lines joined by CRLF.
 */
package ib.frame.util;

/**
 * 
 * @program: ib.frame.util.LogUtil.java
 * 
 * @description: Log 출력을 위한 메소드 구성.
 * 
 *
 */
public class LogUtil {

	// class constants

	private final static String STR_NEW_LINE = "\r\n";
	private final static String STR_WHITE_SPACE = " ";
	private final static String STR_PACKET_LOG_LINE = "==============================================================================";
	private final static String STR_PACKET_LOG_TITLE = "   PACKET DUMP";

	// constructor...

	private LogUtil() {
	}

	// static methods

	/**
	 * 
	 * source array 정보를 각 byte 단위로 hex 한 값의 string 을 리턴한다.
	 * 
	 */
	public static String getHexString(byte[] source) {

		// tranArray feeds the character column; whitespace and NUL bytes in it become dots so each
		// row stays on one line.
		byte[] logArray = new byte[source.length];
		byte[] tranArray = new byte[source.length];
		System.arraycopy(source, 0, logArray, 0, source.length);
		System.arraycopy(source, 0, tranArray, 0, source.length);

		int lastIdx = 0;
		int appendLen = 0;
		StringBuilder hex = new StringBuilder();

		// An empty array skips the loop and returns an empty string.
		for (int i = 0, j = 1; i < logArray.length; i++, j++) {

			/* 처음과 16로 나누어 떨어질때의 인덱스에 : 을 붙인다. */
			if (j - 1 == lastIdx) {
				// A row header is written when the index reaches lastIdx, the first byte not yet
				// in a finished row.
				hex.append("");
				hex.append(StringUtil.fillChar(Integer.toHexString(i & 0xFFFFFFF).toLowerCase(),
						8, 2, '0'));
				hex.append(":").append(STR_WHITE_SPACE);
			}

			if (Character.isWhitespace(logArray[i]) || logArray[i] == '\0')
				tranArray[i] = '.';

			// & 0xFF maps the signed byte to 0..255 so a byte of -1 prints as ff.
			hex.append(ByteUtil.pad0(Integer.toHexString(logArray[i] & 0xFF), 2)).append(
					STR_WHITE_SPACE);

			appendLen++;

			// For a short last row, j is pushed to the next multiple of 16 with three spaces per
			// missing byte so the character column lines up; 20 bytes leave 12 blanks on row two,
			// and since i alone ends the loop no byte is skipped.
			if (j == logArray.length && j % 16 != 0) {
				for (; j % 16 != 0; j++)
					hex.append("   ");
			}

			if (j % 16 == 0) {
				hex.append(";").append(STR_WHITE_SPACE).append(
						new String(ByteUtil.getBytes(tranArray, lastIdx, appendLen))).append(
						STR_NEW_LINE);
				lastIdx += appendLen;
				appendLen = 0;
			}
		}

		return (hex.toString());
	}

	/**
	 * 
	 * 패킷의 정보를 보기 좋게 구성한다.<br>
	 * 
	 * @param src
	 * @return
	 */
	public static String getPacketDumpLog(byte[] src) {

		// Null gets an empty string here because getHexString reads source.length directly.
		if (src == null) {
			return "";
		}

		StringBuilder log = new StringBuilder();

		log.append(STR_NEW_LINE);
		log.append(STR_PACKET_LOG_LINE);
		log.append(STR_NEW_LINE);
		log.append(STR_PACKET_LOG_TITLE);
		log.append(STR_NEW_LINE);
		log.append(STR_PACKET_LOG_LINE);
		log.append(STR_NEW_LINE);
		log.append(STR_NEW_LINE);

		log.append(getHexString(src));

		log.append(STR_NEW_LINE);
		log.append(STR_PACKET_LOG_LINE);
		log.append(STR_NEW_LINE);

		return log.toString();
	}

	public static void main(String[] args) {

		String packet = "";
		
		String log = getPacketDumpLog(packet.getBytes());

		System.out.println(log);
	}
}
