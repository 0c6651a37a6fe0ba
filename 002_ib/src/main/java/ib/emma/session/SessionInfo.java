/*
 * Holds one process's session status and converts it to and from a fixed 104-byte record. String
 * fields are copied into zero-padded slots and counters into 4-byte ints, in one fixed order.
 * encodePacket and decodePacket walk that order at the same offsets.
 */
package ib.emma.session;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;
import ib.frame.util.StringUtil;

public class SessionInfo
{
	/**
	 * Values for the process-division byte. SessionManager writes "I" on insert and "U" on update.
	 */
	public static final String PRC_DIVI_INSERT = "I";
	public static final String PRC_DIVI_UPDATE = "U";
	public static final String PRC_DIVI_DELETE = "D";

	/**
	 * The submit and delivery codes share the values "0" and "1", so the single service-type byte
	 * carries only that digit.
	 */
	public static final String SERVICE_TYPE_SMT = "0";
	public static final String SERVICE_TYPE_MMT = "1";
	public static final String SERVICE_TYPE_SMO = "0";
	public static final String SERVICE_TYPE_MMO = "1";

	private String emmaId;
	private String prcDivi;
	private String prcName;
	private String prcPid;
	private String serviceType;
	private int cntToday;
	private int cntTotal;
	private int cntRecent1;
	private int cntRecent10;
	private String connTime;
	private String updateTime;
	private String connGwInfo;
	private int queSize;

	public void setEmmaId(String _emmaId) { this.emmaId = _emmaId; }
	public String getEmmaId() { return this.emmaId; }

	public void setPrcDivi(String _prcDivi) { this.prcDivi = _prcDivi; }
	public String getPrcDivi() { return this.prcDivi; }

	public void setPrcName(String _prcName) { this.prcName = _prcName; }
	public String getPrcName() { return this.prcName; }

	public void setPrcPid(String _prcPid) { this.prcPid = _prcPid; }
	public String getPrcPid() { return this.prcPid; }

	public void setServiceType(String _serviceType) { this.serviceType = _serviceType; }
	public String getServiceType() { return this.serviceType; }

	public void setCntToday(int _cntToday) { this.cntToday = _cntToday; }
	public int getCntToday() { return this.cntToday; }
	public void addCntToday(int iCnt) { this.cntToday += iCnt; }

	public void setCntTotal(int _cntTotal) { this.cntTotal = _cntTotal; }
	public int getCntTotal() { return this.cntTotal; }
	public void addCntTotal(int iCnt) { this.cntTotal += iCnt; }

	public void setCntRecent1(int _cntRecent1) { this.cntRecent1 = _cntRecent1; }
	public int getCntRecent1() { return this.cntRecent1; }

	public void setCntRecent10(int _cntRecent10) { this.cntRecent10 = _cntRecent10; }
	public int getCntRecent10() { return this.cntRecent10; }

	public void setConnTime(String _connTime) { this.connTime = _connTime; }
	public String getConnTime() { return this.connTime; }

	public void setUpdateTime(String _updateTime) { this.updateTime = _updateTime; }
	public String getUpdateTime() { return this.updateTime; }

	public void setConnGwInfo(String _connGwInfo) { this.connGwInfo = _connGwInfo; }
	public String getConnGwInfo() { return this.connGwInfo; }

	public void setQueSize(int _queSize) { this.queSize = _queSize; }
	public int getQueSize() { return this.queSize; }

	public SessionInfo() {
		reset();
	}

	/**
	 * Sets the strings to "" so a freshly built object can be encoded without null strings.
	 * queSize is not touched here.
	 */
	public void reset() {
		this.emmaId = "";
		this.prcDivi = "";
		this.prcName = "";
		this.prcPid = "";
		this.serviceType = "";
		this.cntToday = 0;
		this.cntTotal = 0;
		this.cntRecent1 = 0;
		this.cntRecent10 = 0;
		this.connTime = "";
		this.updateTime = "";
		this.connGwInfo = "";
	}

	/**
	 * Width of the record: 2+1+20+20+1 bytes of header text, five 4-byte ints (20), then 19+21
	 * bytes, for 104 in total. Changing any width means changing encodePacket and decodePacket to
	 * match.
	 */
	public int length() throws PduException {
		int len = 0;
		len += 2;			// emma id
		len += 1;			// process division
		len += 20;			// process name
		len += 20;			// process pid
		len += 1;			// service type : submit/delivery
		len += 4;			// cnt today
		len += 4;			// cnt total
		len += 4;			// cnt recent1
		len += 4;			// cnt recent10
		len += 4;			// queue size
		len += 19;			// connect time
		len += 21;			// connect gw info
		return len;
	}

	// copies src into a fixed-width field and returns the position after it
	protected int encode(byte[] src, byte[] dest, int destPos, int length) {
		// A shorter source leaves the rest of the slot as the array's zero bytes, and a longer one
		// is cut off. The position always advances by the full width, so "abc" in the 20-byte name
		// slot takes 3 bytes plus 17 zeros.
		System.arraycopy(src, 0, dest, destPos, Math.min(src.length, length));
		return destPos+length;
	}

	/**
	 * Decodes with the platform default charset, and any zero padding in the slot becomes part of
	 * the returned string.
	 */
	protected String getNextString (byte[] src, int pos, int len) {
		byte[] buf = new byte[len];
		System.arraycopy(src, pos, buf, 0, len);
		return new String(buf);
	}

	protected int getNextInt (byte[] src, int pos, int len) {
		byte[] buf = new byte[len];
		System.arraycopy(src, pos, buf, 0, len);
		return ByteUtil.getInt(buf, 0);
	}

	/**
	 * Fills a new 104-byte array in field order. updateTime is not part of the record.
	 */
	public byte[] encodePacket() throws PduException {
		int curPos = 0;
		int len = length();
		byte[] data = new byte[len];

		curPos = encode(this.emmaId.getBytes(), data, curPos, 2);
		curPos = encode(this.prcDivi.getBytes(), data, curPos, 1);
		curPos = encode(this.prcName.getBytes(), data, curPos, 20);
		curPos = encode(this.prcPid.getBytes(), data, curPos, 20);
		curPos = encode(this.serviceType.getBytes(), data, curPos, 1);
		curPos = encode(ByteUtil.intToByte(this.cntToday), data, curPos, 4);
		curPos = encode(ByteUtil.intToByte(this.cntTotal), data, curPos, 4);
		curPos = encode(ByteUtil.intToByte(this.cntRecent1), data, curPos, 4);
		curPos = encode(ByteUtil.intToByte(this.cntRecent10), data, curPos, 4);
		curPos = encode(ByteUtil.intToByte(this.queSize), data, curPos, 4);
		curPos = encode(this.connTime.getBytes(), data, curPos, 19);
		curPos = encode(this.connGwInfo.getBytes(), data, curPos, 21);

		return data;
	}

	/**
	 * Reads the same offsets encodePacket writes. src needs at least 104 bytes, or
	 * System.arraycopy throws IndexOutOfBoundsException. The method returns true whenever it
	 * completes.
	 */
	public boolean decodePacket(byte[] src) throws PduException {
		int pos = 0;

		this.emmaId = getNextString(src, pos, 2); pos += 2;
		this.prcDivi = getNextString(src, pos, 1); pos +=1;
		this.prcName = getNextString(src, pos, 20);
		this.prcName = StringUtil.nvl(this.prcName); pos += 20;
		this.prcPid = getNextString(src, pos, 20);
		this.prcPid = StringUtil.nvl(this.prcPid); pos += 20;
		this.serviceType = getNextString(src, pos, 1); pos += 1;
		this.cntToday = getNextInt(src, pos, 4); pos += 4;
		this.cntTotal = getNextInt(src, pos, 4); pos += 4;
		this.cntRecent1 = getNextInt(src, pos, 4); pos += 4;
		this.cntRecent10 = getNextInt(src, pos, 4); pos += 4;
		this.queSize = getNextInt(src, pos, 4); pos += 4;
		this.connTime = StringUtil.nvl(getNextString(src, pos, 19)); pos += 19;
		this.connGwInfo = StringUtil.nvl(getNextString(src, pos, 21)); pos += 21;

		return true;
	}
}
