/*
 * Holds one bridge session's identity (division keys, client address and code, bridge id, listener
 * slot, session type, group and type codes, connect and last-send times) plus 27 int message
 * counters, and converts it to and from a binary record in a ByteBuffer. getLength sizes the
 * record from fixed widths plus six length-prefixed division keys. encode() allocates exactly that
 * many bytes, fills them through encode(ByteBuffer) and flips the buffer for reading, and decode
 * reads the same fields back in the same order. The field order and widths in encode, decode and
 * getLength must stay in step, since a change in one shifts every later field. Counters are set
 * one by one, bumped by the add methods, zeroed by reset, or zeroed together with the connection
 * fields by clear, which the constructor also runs.
 */
package ib.pdu.bridge.internal;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;
import ib.frame.util.StringUtil;
import ib.pdu.bridge.BridgePdu;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mutable PDU with no synchronization: every setter and add method is a plain write or
 * read-modify-write on an instance field. An instance shared between threads that both update
 * counters and encode needs outside locking, or encode may write a mix of old and new counter
 * values.
 */
public class MPduSessionStatInfo extends BridgePdu
{
	/**
	 * One logger shared by every instance. Each per-field debug call below is wrapped in
	 * isDebugEnabled so the argument array and the boxing of int values are skipped when debug
	 * output is off, which matters because decode and encode log about forty fields each.
	 */
	static final Logger logger = LoggerFactory.getLogger(MPduSessionStatInfo.class);
	
	/* CLEANUP		Clean up jobs */
	public static final String PRC_DIVI_INSERT = "I";
	public static final String PRC_DIVI_UPDATE = "U";
	public static final String PRC_DIVI_DELETE = "D";
	public static final String PRC_DIVI_CLEANUP = "C";
	
	/**
	 * Written as the first 2 bytes of the record. It is not set by the constructor beyond the null
	 * from clear, so a caller must set it before encode.
	 */
	private String prcDivi; 
	/**
	 * The six division keys are the only variable-length fields: each goes on the wire as a 4-byte
	 * int length followed by that many bytes, and getLength adds 4 plus the byte length for each
	 * one.
	 */
	private String divisionKey1; 
	private String divisionKey2; 
	private String divisionKey3; 
	private String divisionKey4; 
	private String divisionKey5; 
	private String divisionKey6;  
	/**
	 * Fixed 20-byte text slot on the wire; decode trims whatever it reads, so surrounding
	 * whitespace does not survive a round trip.
	 */
	private String clientConnectionIpAddr; 
	/**
	 * Written as a binary 4-byte int. clear and therefore the constructor set it to -1, so -1
	 * stands for not yet set rather than 0.
	 */
	private int clientConnectionPort; 
	private String clientCode; 
	private String bridgeId; 
	/**
	 * Credited as 10 bytes in both encode's and decode's running length and in getLength, while
	 * NIOAsciiUtil is called with 4 for it. Neither clear nor reset touches it.
	 */
	private int sessionType; 
	/**
	 * Binary 4-byte int that clear sets to -1; listnerPort next to it is not reset by clear and
	 * keeps its last value.
	 */
	private int listnerIndex;
	private int listnerPort;
	/**
	 * Fixed 20-byte text slot. encode hands it to NIOAsciiUtil.putString directly, unlike
	 * lastSendTime, which goes through StringUtil.nvl first.
	 */
	private String connTime;
	/**
	 * Fixed 8-byte slot; clientType below has a 2-byte slot. Both are set to null by clear and
	 * read back trimmed by decode.
	 */
	private String clientGroupCode = null;
	private String clientType = null;
	/**
	 * Twenty-seven counters, one per media (Sms, Url, Mms) × speed (Slow, Fast, Real) × window
	 * (Today, Recent1, Recent10). On the wire they are 4-byte ints in declaration order: all Sms
	 * first, within each media the three Today values, then Recent1, then Recent10, which is why
	 * getLength reserves 4 * 27 = 108 bytes for them.
	 */
	private int CntSmsSlowToday;
	private int CntSmsFastToday;
	private int CntSmsRealToday;
	private int CntSmsSlowRecent1;
	private int CntSmsFastRecent1;
	private int CntSmsRealRecent1;
	private int CntSmsSlowRecent10;
	private int CntSmsFastRecent10;
	private int CntSmsRealRecent10;
	private int CntUrlSlowToday;
	private int CntUrlFastToday;
	private int CntUrlRealToday;
	private int CntUrlSlowRecent1;
	private int CntUrlFastRecent1;
	private int CntUrlRealRecent1;
	private int CntUrlSlowRecent10;
	private int CntUrlFastRecent10;
	private int CntUrlRealRecent10;
	private int CntMmsSlowToday;
	private int CntMmsFastToday;
	private int CntMmsRealToday;
	private int CntMmsSlowRecent1;
	private int CntMmsFastRecent1;
	private int CntMmsRealRecent1;
	private int CntMmsSlowRecent10;
	private int CntMmsFastRecent10;
	private int CntMmsRealRecent10;
	/**
	 * Last of the fixed slots (20 bytes). encode passes it through StringUtil.nvl, and clear
	 * resets it to null.
	 */
	private String lastSendTime;
	
	public String getPrcDivi()
	{
		return prcDivi;
	}

	public void setPrcDivi(String prcDivi)
	{
		this.prcDivi = prcDivi;
	}

	public String getDivisionKey1()
	{
		return divisionKey1;
	}

	/**
	 * Keys 1 to 3 are stored through StringUtil.nvl; keys 4 to 6 are stored as given. encode
	 * reassigns all six through nvl before writing, and getLength applies nvl to all six, so the
	 * sizes agree either way.
	 */
	public void setDivisionKey1(String divisionKey1)
	{
		this.divisionKey1 = StringUtil.nvl(divisionKey1);
	}

	public String getDivisionKey2()
	{
		return divisionKey2;
	}

	public void setDivisionKey2(String divisionKey2)
	{
		this.divisionKey2 = StringUtil.nvl(divisionKey2);
	}

	public String getDivisionKey3()
	{
		return divisionKey3;
	}

	public void setDivisionKey3(String divisionKey3)
	{
		this.divisionKey3 = StringUtil.nvl(divisionKey3);
	}

	public String getDivisionKey4()
	{
		return divisionKey4;
	}

	/**
	 * Stored unchanged, null included. encode normalizes it with StringUtil.nvl before taking its
	 * byte length, so a null here does not reach getBytes in encode.
	 */
	public void setDivisionKey4(String divisionKey4)
	{
		this.divisionKey4 = divisionKey4;
	}

	public String getDivisionKey5()
	{
		return divisionKey5;
	}

	public void setDivisionKey5(String divisionKey5)
	{
		this.divisionKey5 = divisionKey5;
	}

	public String getDivisionKey6()
	{
		return divisionKey6;
	}

	public void setDivisionKey6(String divisionKey6)
	{
		this.divisionKey6 = divisionKey6;
	}

	public String getClientConnectionIpAddr()
	{
		return clientConnectionIpAddr;
	}

	/**
	 * trim() is called on the argument, so passing null throws NullPointerException here instead
	 * of storing null; use clear to get a null address.
	 */
	public void setClientConnectionIpAddr(String clientConnectionIpAddr)
	{
		this.clientConnectionIpAddr = clientConnectionIpAddr.trim();
	}

	public int getClientConnectionPort()
	{
		return clientConnectionPort;
	}

	public void setClientConnectionPort(int clientConnectionPort)
	{
		this.clientConnectionPort = clientConnectionPort;
	}

	public String getClientCode()
	{
		return clientCode;
	}

	/**
	 * Normalized with StringUtil.nvl, then written in a fixed 20-byte slot by encode and read back
	 * trimmed by decode.
	 */
	public void setClientCode(String clientCode)
	{
		this.clientCode = StringUtil.nvl(clientCode);
	}

	public int getSessionType()
	{
		return sessionType;
	}

	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}

	public int getListnerPort()
	{
		return listnerPort;
	}

	public void setListnerPort(int listnerPort)
	{
		this.listnerPort = listnerPort;
	}

	public String getBridgeId()
	{
		return bridgeId;
	}

	public void setBridgeId(String bridgeId)
	{
		this.bridgeId = bridgeId;
	}

	public int getListnerIndex() {
		return listnerIndex;
	}

	public void setListnerIndex(int listnerIndex) {
		this.listnerIndex = listnerIndex;
	}

	public int getCntSmsSlowToday() {
		return CntSmsSlowToday;
	}

	public void setCntSmsSlowToday(int cntSmsSlowToday) {
		CntSmsSlowToday = cntSmsSlowToday;
	}

	public int getCntSmsFastToday() {
		return CntSmsFastToday;
	}

	public void setCntSmsFastToday(int cntSmsFastToday) {
		CntSmsFastToday = cntSmsFastToday;
	}

	public int getCntSmsRealToday() {
		return CntSmsRealToday;
	}

	public void setCntSmsRealToday(int cntSmsRealToday) {
		CntSmsRealToday = cntSmsRealToday;
	}

	public int getCntSmsSlowRecent1() {
		return CntSmsSlowRecent1;
	}

	public void setCntSmsSlowRecent1(int cntSmsSlowRecent1) {
		CntSmsSlowRecent1 = cntSmsSlowRecent1;
	}

	public int getCntSmsFastRecent1() {
		return CntSmsFastRecent1;
	}

	public void setCntSmsFastRecent1(int cntSmsFastRecent1) {
		CntSmsFastRecent1 = cntSmsFastRecent1;
	}

	public int getCntSmsRealRecent1() {
		return CntSmsRealRecent1;
	}

	public void setCntSmsRealRecent1(int cntSmsRealRecent1) {
		CntSmsRealRecent1 = cntSmsRealRecent1;
	}

	public int getCntSmsSlowRecent10() {
		return CntSmsSlowRecent10;
	}

	public void setCntSmsSlowRecent10(int cntSmsSlowRecent10) {
		CntSmsSlowRecent10 = cntSmsSlowRecent10;
	}

	public int getCntSmsFastRecent10() {
		return CntSmsFastRecent10;
	}

	public void setCntSmsFastRecent10(int cntSmsFastRecent10) {
		CntSmsFastRecent10 = cntSmsFastRecent10;
	}

	public int getCntSmsRealRecent10() {
		return CntSmsRealRecent10;
	}

	public void setCntSmsRealRecent10(int cntSmsRealRecent10) {
		CntSmsRealRecent10 = cntSmsRealRecent10;
	}

	public int getCntUrlSlowToday() {
		return CntUrlSlowToday;
	}

	public void setCntUrlSlowToday(int cntUrlSlowToday) {
		CntUrlSlowToday = cntUrlSlowToday;
	}

	public int getCntUrlFastToday() {
		return CntUrlFastToday;
	}

	public void setCntUrlFastToday(int cntUrlFastToday) {
		CntUrlFastToday = cntUrlFastToday;
	}

	public int getCntUrlRealToday() {
		return CntUrlRealToday;
	}

	public void setCntUrlRealToday(int cntUrlRealToday) {
		CntUrlRealToday = cntUrlRealToday;
	}

	public int getCntUrlSlowRecent1() {
		return CntUrlSlowRecent1;
	}

	public void setCntUrlSlowRecent1(int cntUrlSlowRecent1) {
		CntUrlSlowRecent1 = cntUrlSlowRecent1;
	}

	public int getCntUrlFastRecent1() {
		return CntUrlFastRecent1;
	}

	public void setCntUrlFastRecent1(int cntUrlFastRecent1) {
		CntUrlFastRecent1 = cntUrlFastRecent1;
	}

	public int getCntUrlRealRecent1() {
		return CntUrlRealRecent1;
	}

	public void setCntUrlRealRecent1(int cntUrlRealRecent1) {
		CntUrlRealRecent1 = cntUrlRealRecent1;
	}

	public int getCntUrlSlowRecent10() {
		return CntUrlSlowRecent10;
	}

	public void setCntUrlSlowRecent10(int cntUrlSlowRecent10) {
		CntUrlSlowRecent10 = cntUrlSlowRecent10;
	}

	public int getCntUrlFastRecent10() {
		return CntUrlFastRecent10;
	}

	public void setCntUrlFastRecent10(int cntUrlFastRecent10) {
		CntUrlFastRecent10 = cntUrlFastRecent10;
	}

	public int getCntUrlRealRecent10() {
		return CntUrlRealRecent10;
	}

	public void setCntUrlRealRecent10(int cntUrlRealRecent10) {
		CntUrlRealRecent10 = cntUrlRealRecent10;
	}

	public int getCntMmsSlowToday() {
		return CntMmsSlowToday;
	}

	public void setCntMmsSlowToday(int cntMmsSlowToday) {
		CntMmsSlowToday = cntMmsSlowToday;
	}

	public int getCntMmsFastToday() {
		return CntMmsFastToday;
	}

	public void setCntMmsFastToday(int cntMmsFastToday) {
		CntMmsFastToday = cntMmsFastToday;
	}

	public int getCntMmsRealToday() {
		return CntMmsRealToday;
	}

	public void setCntMmsRealToday(int cntMmsRealToday) {
		CntMmsRealToday = cntMmsRealToday;
	}

	public int getCntMmsSlowRecent1() {
		return CntMmsSlowRecent1;
	}

	public void setCntMmsSlowRecent1(int cntMmsSlowRecent1) {
		CntMmsSlowRecent1 = cntMmsSlowRecent1;
	}

	public int getCntMmsFastRecent1() {
		return CntMmsFastRecent1;
	}

	public void setCntMmsFastRecent1(int cntMmsFastRecent1) {
		CntMmsFastRecent1 = cntMmsFastRecent1;
	}

	public int getCntMmsRealRecent1() {
		return CntMmsRealRecent1;
	}

	public void setCntMmsRealRecent1(int cntMmsRealRecent1) {
		CntMmsRealRecent1 = cntMmsRealRecent1;
	}

	public int getCntMmsSlowRecent10() {
		return CntMmsSlowRecent10;
	}

	public void setCntMmsSlowRecent10(int cntMmsSlowRecent10) {
		CntMmsSlowRecent10 = cntMmsSlowRecent10;
	}

	public int getCntMmsFastRecent10() {
		return CntMmsFastRecent10;
	}

	public void setCntMmsFastRecent10(int cntMmsFastRecent10) {
		CntMmsFastRecent10 = cntMmsFastRecent10;
	}

	public int getCntMmsRealRecent10() {
		return CntMmsRealRecent10;
	}

	public void setCntMmsRealRecent10(int cntMmsRealRecent10) {
		CntMmsRealRecent10 = cntMmsRealRecent10;
	}
	
	/**
	 * The add methods exist only for the nine Today counters; the Recent1 and Recent10 counters
	 * can only be replaced through their setters. Each adds with plain int arithmetic, so a sum
	 * past Integer.MAX_VALUE wraps to a negative value, and a negative iCnt lowers the count.
	 */
	public void addCntSmsSlowToday(int iCnt) {
		this.CntSmsSlowToday += iCnt;
	}

	public void addCntSmsFastToday(int iCnt) {
		this.CntSmsFastToday += iCnt;
	}

	public void addCntSmsRealToday(int iCnt) {
		this.CntSmsRealToday += iCnt;
	}

	public void addCntUrlSlowToday(int iCnt) {
		this.CntUrlSlowToday += iCnt;
	}

	public void addCntUrlFastToday(int iCnt) {
		this.CntUrlFastToday += iCnt;
	}

	public void addCntUrlRealToday(int iCnt) {
		this.CntUrlRealToday += iCnt;
	}
	
	public void addCntMmsSlowToday(int iCnt) {
		this.CntMmsSlowToday += iCnt;
	}

	public void addCntMmsFastToday(int iCnt) {
		this.CntMmsFastToday += iCnt;
	}

	public void addCntMmsRealToday(int iCnt) {
		this.CntMmsRealToday += iCnt;
	}
	
	public String getConnTime() {
		return connTime;
	}

	public void setConnTime(String connTime) {
		this.connTime = connTime;
	}

	public String getLastSendTime() {
		return lastSendTime;
	}

	public void setLastSendTime(String lastSendTime) {
		this.lastSendTime = lastSendTime;
	}
	
	
	public String getClientType() {
		return clientType;
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	public String getClientGroupCode() {
		return clientGroupCode;
	}

	public void setClientGroupCode(String clientGroupCode) {
		this.clientGroupCode = clientGroupCode;
	}
		
	/**
	 * Runs clear so a new instance starts with port and listener index at -1 and all counters at
	 * 0.
	 */
	public MPduSessionStatInfo()
	{
		clear();
	}
	
	/**
	 * Zeroes only the 27 counters and keeps every identity field (keys, address, codes, times), so
	 * the same session object can start a fresh counting period. Compare clear, which also wipes
	 * the connection fields.
	 */
	public void reset () {
		this.CntSmsSlowToday = 0;
		this.CntSmsFastToday = 0;
		this.CntSmsRealToday = 0;
		this.CntSmsSlowRecent1 = 0;
		this.CntSmsFastRecent1 = 0;
		this.CntSmsRealRecent1 = 0;
		this.CntSmsSlowRecent10 = 0;
		this.CntSmsFastRecent10 = 0;
		this.CntSmsRealRecent10 = 0;
		this.CntUrlSlowToday = 0;
		this.CntUrlFastToday = 0;
		this.CntUrlRealToday = 0;
		this.CntUrlSlowRecent1 = 0;
		this.CntUrlFastRecent1 = 0;
		this.CntUrlRealRecent1 = 0;
		this.CntUrlSlowRecent10 = 0;
		this.CntUrlFastRecent10 = 0;
		this.CntUrlRealRecent10 = 0;
		this.CntMmsSlowToday = 0;
		this.CntMmsFastToday = 0;
		this.CntMmsRealToday = 0;
		this.CntMmsSlowRecent1 = 0;
		this.CntMmsFastRecent1 = 0;
		this.CntMmsRealRecent1 = 0;
		this.CntMmsSlowRecent10 = 0;
		this.CntMmsFastRecent10 = 0;
		this.CntMmsRealRecent10 = 0;
	}
	
	/**
	 * Resets the connection fields and all counters; the constructor relies on it for initial
	 * values.
	 */
	public void clear()
	{
		// Not touched here: the six division keys, bridgeId, sessionType and listnerPort, which
		// keep their previous values after clear.
		prcDivi = null;
		clientConnectionIpAddr = null;
		clientConnectionPort = -1;
		clientCode =null;
		listnerIndex = -1;
		connTime = null;
		this.CntSmsSlowToday = 0;
		this.CntSmsFastToday = 0;
		this.CntSmsRealToday = 0;
		this.CntSmsSlowRecent1 = 0;
		this.CntSmsFastRecent1 = 0;
		this.CntSmsRealRecent1 = 0;
		this.CntSmsSlowRecent10 = 0;
		this.CntSmsFastRecent10 = 0;
		this.CntSmsRealRecent10 = 0;
		this.CntUrlSlowToday = 0;
		this.CntUrlFastToday = 0;
		this.CntUrlRealToday = 0;
		this.CntUrlSlowRecent1 = 0;
		this.CntUrlFastRecent1 = 0;
		this.CntUrlRealRecent1 = 0;
		this.CntUrlSlowRecent10 = 0;
		this.CntUrlFastRecent10 = 0;
		this.CntUrlRealRecent10 = 0;
		this.CntMmsSlowToday = 0;
		this.CntMmsFastToday = 0;
		this.CntMmsRealToday = 0;
		this.CntMmsSlowRecent1 = 0;
		this.CntMmsFastRecent1 = 0;
		this.CntMmsRealRecent1 = 0;
		this.CntMmsSlowRecent10 = 0;
		this.CntMmsFastRecent10 = 0;
		this.CntMmsRealRecent10 = 0;
		this.lastSendTime = null;
		this.clientGroupCode = null;
		this.clientType = null;
	}

	/**
	 * Reads one record from the buffer's current position, in the same order encode writes it, and
	 * returns the byte count it credited. Fields are assigned as they are read, so if an exception
	 * stops the read part way, the earlier fields already hold the new values while later ones
	 * keep the old ones, and the buffer position is left wherever the failure occurred.
	 */
	@Override
	public int decode(ByteBuffer buf) throws PduException
	{
		// Running byte count, raised after each field by the width that field takes; it is what
		// decode returns and what the debug lines print next to buf.remaining().
		int decodeLength = 0;
		
		try {
			if(logger.isDebugEnabled()) logger.debug("-- DECODE START {}/{}", decodeLength, buf.remaining());
			
			// The 2-byte slot is trimmed, so a one-character code written by encode reads back as
			// one character.
			prcDivi = NIOAsciiUtil.getString(buf, 2).trim(); decodeLength += 2;
			if(logger.isDebugEnabled()) logger.debug("[prcDivi={}] {}/{}", prcDivi, decodeLength, buf.remaining());

			// Length prefix for the key that follows. For example, a prefix of 3 reads the next 3
			// bytes as divisionKey1, moving decodeLength from 2 to 6 after the prefix and to 9
			// after the key. A buffer shorter than the prefix claims makes the read fail, and the
			// catch below turns that into PduException.
			int divisionKey1Len = buf.getInt();			decodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[divisionKey1Len={}] {}/{}", divisionKey1Len, decodeLength, buf.remaining());
			divisionKey1 = NIOAsciiUtil.getString(buf, divisionKey1Len).trim();			decodeLength += divisionKey1Len;
			if(logger.isDebugEnabled()) logger.debug("[divisionKey1={}] {}/{}", divisionKey1, decodeLength, buf.remaining());

			int divisionKey2Len = buf.getInt();			decodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[divisionKey2Len={}] {}/{}", divisionKey2Len, decodeLength, buf.remaining());
			divisionKey2 = NIOAsciiUtil.getString(buf, divisionKey2Len).trim();			decodeLength += divisionKey2Len;
			if(logger.isDebugEnabled()) logger.debug("[divisionKey2={}] {}/{}", divisionKey2, decodeLength, buf.remaining());

			int divisionKey3Len = buf.getInt();			decodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[divisionKey3Len={}] {}/{}", divisionKey3Len, decodeLength, buf.remaining());
			divisionKey3 = NIOAsciiUtil.getString(buf, divisionKey3Len).trim();			decodeLength += divisionKey3Len;
			if(logger.isDebugEnabled()) logger.debug("[divisionKey3={}] {}/{}", divisionKey3, decodeLength, buf.remaining());

			int divisionKey4Len = buf.getInt();			decodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[divisionKey4Len={}] {}/{}", divisionKey4Len, decodeLength, buf.remaining());
			divisionKey4 = NIOAsciiUtil.getString(buf, divisionKey4Len).trim();			decodeLength += divisionKey4Len;
			if(logger.isDebugEnabled()) logger.debug("[divisionKey4={}] {}/{}", divisionKey4, decodeLength, buf.remaining());

			int divisionKey5Len = buf.getInt();			decodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[divisionKey5Len={}] {}/{}", divisionKey5Len, decodeLength, buf.remaining());
			divisionKey5 = NIOAsciiUtil.getString(buf, divisionKey5Len).trim();			decodeLength += divisionKey5Len;
			if(logger.isDebugEnabled()) logger.debug("[divisionKey5={}] {}/{}", divisionKey5, decodeLength, buf.remaining());

			int divisionKey6Len = buf.getInt();			decodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[divisionKey6Len={}] {}/{}", divisionKey6Len, decodeLength, buf.remaining());
			divisionKey6 = NIOAsciiUtil.getString(buf, divisionKey6Len).trim();			decodeLength += divisionKey6Len;
			if(logger.isDebugEnabled()) logger.debug("[divisionKey6={}] {}/{}", divisionKey6, decodeLength, buf.remaining());
			
			// Fixed-width slots begin here: address 20, port 4, client code 20, bridge id 30,
			// listener index 4, listener port 4.
			clientConnectionIpAddr = NIOAsciiUtil.getString(buf, 20).trim();		decodeLength += 20;
			if(logger.isDebugEnabled()) logger.debug("[clientConnectionIpAddr={}] {}/{}", clientConnectionIpAddr, decodeLength, buf.remaining());
			
			clientConnectionPort = buf.getInt();		decodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[clientConnectionPort={}] {}/{}", clientConnectionPort, decodeLength, buf.remaining());
			
			clientCode = NIOAsciiUtil.getString(buf, 20).trim();		decodeLength += 20;
			if(logger.isDebugEnabled()) logger.debug("[clientId={}] {}/{}", clientCode, decodeLength, buf.remaining());
			
			bridgeId = NIOAsciiUtil.getString(buf, 30).trim();		decodeLength += 30;
			if(logger.isDebugEnabled()) logger.debug("[bridgeId={}] {}/{}", bridgeId, decodeLength, buf.remaining());
			
			listnerIndex = buf.getInt(); decodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[listnerIndex={}] {}/{}", listnerIndex, decodeLength, buf.remaining());
			
			listnerPort = buf.getInt();		decodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[listnerPort={}] {}/{}", listnerPort, decodeLength, buf.remaining());
			
			// Counted as 10 bytes, the same width encode and getLength use for this field,
			// although the helper is given 4.
			sessionType = NIOAsciiUtil.getInt(buf, 4);		decodeLength += 10;
			if(logger.isDebugEnabled()) logger.debug("[sessionType={}] {}/{}", sessionType, decodeLength, buf.remaining());

			// Group code (8 bytes) and client type (2 bytes) follow, both trimmed.
			this.clientGroupCode = NIOAsciiUtil.getString(buf, 8).trim(); decodeLength += 8;
			if(logger.isDebugEnabled()) logger.debug("[clientGroupCode={}] {}/{}", clientGroupCode, decodeLength, buf.remaining());

			this.clientType = NIOAsciiUtil.getString(buf, 2).trim(); decodeLength += 2;
			if(logger.isDebugEnabled()) logger.debug("[clientType={}] {}/{}", clientType, decodeLength, buf.remaining());


			
			// The 27 counters follow as 4-byte ints in the order Sms, Url, Mms, each in the order
			// Today (Slow, Fast, Real), Recent1, Recent10. This order must match encode exactly,
			// since nothing on the wire labels the values.
			this.CntSmsSlowToday = buf.getInt();
			decodeLength += 4; if(logger.isDebugEnabled()) logger.debug("[CntSmsSlowToday={}] {}/{}", CntSmsSlowToday, decodeLength, buf.remaining());
			
			this.CntSmsFastToday = buf.getInt();
			decodeLength += 4; if(logger.isDebugEnabled()) logger.debug("[smsCntFastToday={}] {}/{}", CntSmsFastToday, decodeLength, buf.remaining());
			
			this.CntSmsRealToday = buf.getInt();
			decodeLength += 4; if(logger.isDebugEnabled()) logger.debug("[smsCntRealToday={}] {}/{}", CntSmsRealToday, decodeLength, buf.remaining());
			
			this.CntSmsSlowRecent1 = buf.getInt();
			decodeLength += 4; if(logger.isDebugEnabled()) logger.debug("[smscntSlowRecent1={}] {}/{}", CntSmsSlowRecent1, decodeLength, buf.remaining());
			
			this.CntSmsFastRecent1 = buf.getInt();
			decodeLength += 4; if(logger.isDebugEnabled()) logger.debug("[smscntFastRecent1={}] {}/{}", CntSmsFastRecent1, decodeLength, buf.remaining());
			
			this.CntSmsRealRecent1 = buf.getInt();
			decodeLength += 4; if(logger.isDebugEnabled()) logger.debug("[smscntRealRecent1={}] {}/{}", CntSmsRealRecent1, decodeLength, buf.remaining());
			
			this.CntSmsSlowRecent10 = buf.getInt();
			decodeLength += 4; if(logger.isDebugEnabled()) logger.debug("[smscntSlowRecent10={}] {}/{}", CntSmsSlowRecent10, decodeLength, buf.remaining());
			
			this.CntSmsFastRecent10 = buf.getInt();
			decodeLength += 4; if(logger.isDebugEnabled()) logger.debug("[smscntFastRecent10={}] {}/{}", CntSmsFastRecent10, decodeLength, buf.remaining());
			
			this.CntSmsRealRecent10 = buf.getInt();
			decodeLength += 4; if(logger.isDebugEnabled()) logger.debug("[smscntRealRecent10={}] {}/{}", CntSmsRealRecent10, decodeLength, buf.remaining());
			
			this.CntUrlSlowToday = buf.getInt();
			decodeLength += 4; if(logger.isDebugEnabled()) logger.debug("[urlCntSlowToday={}] {}/{}", CntUrlSlowToday, decodeLength, buf.remaining());
			
			this.CntUrlFastToday = buf.getInt();
			decodeLength += 4; if(logger.isDebugEnabled()) logger.debug("[urlCntFastToday={}] {}/{}", CntUrlFastToday, decodeLength, buf.remaining());
			
			this.CntUrlRealToday = buf.getInt();
			decodeLength += 4; if(logger.isDebugEnabled()) logger.debug("[urlCntRealToday={}] {}/{}", CntUrlRealToday, decodeLength, buf.remaining());
			
			this.CntUrlSlowRecent1 = buf.getInt();
			decodeLength += 4; if(logger.isDebugEnabled()) logger.debug("[urlcntSlowRecent1={}] {}/{}", CntUrlSlowRecent1, decodeLength, buf.remaining());
			
			this.CntUrlFastRecent1 = buf.getInt();
			decodeLength += 4; if(logger.isDebugEnabled()) logger.debug("[urlcntFastRecent1={}] {}/{}", CntUrlFastRecent1, decodeLength, buf.remaining());
			
			this.CntUrlRealRecent1 = buf.getInt();
			decodeLength += 4; if(logger.isDebugEnabled()) logger.debug("[urlcntRealRecent1={}] {}/{}", CntUrlRealRecent1, decodeLength, buf.remaining());
			
			this.CntUrlSlowRecent10 = buf.getInt();
			decodeLength += 4; if(logger.isDebugEnabled()) logger.debug("[urlcntSlowRecent10={}] {}/{}", CntUrlSlowRecent10, decodeLength, buf.remaining());
			
			this.CntUrlFastRecent10 = buf.getInt();
			decodeLength += 4; if(logger.isDebugEnabled()) logger.debug("[urlcntFastRecent10={}] {}/{}", CntUrlFastRecent10, decodeLength, buf.remaining());
			
			this.CntUrlRealRecent10 = buf.getInt();
			decodeLength += 4; if(logger.isDebugEnabled()) logger.debug("[urlcntRealRecent10={}] {}/{}", CntUrlRealRecent10, decodeLength, buf.remaining());
			
			this.CntMmsSlowToday = buf.getInt();
			decodeLength += 4; if(logger.isDebugEnabled()) logger.debug("[mmsCntSlowToday={}] {}/{}", CntMmsSlowToday, decodeLength, buf.remaining());
			
			this.CntMmsFastToday = buf.getInt();
			decodeLength += 4; if(logger.isDebugEnabled()) logger.debug("[mmsCntFastToday={}] {}/{}", CntMmsFastToday, decodeLength, buf.remaining());
			
			this.CntMmsRealToday = buf.getInt();
			decodeLength += 4; if(logger.isDebugEnabled()) logger.debug("[mmsCntRealToday={}] {}/{}", CntMmsRealToday, decodeLength, buf.remaining());
			
			this.CntMmsSlowRecent1 = buf.getInt();
			decodeLength += 4; if(logger.isDebugEnabled()) logger.debug("[mmscntSlowRecent1={}] {}/{}", CntMmsSlowRecent1, decodeLength, buf.remaining());
			
			this.CntMmsFastRecent1 = buf.getInt();
			decodeLength += 4; if(logger.isDebugEnabled()) logger.debug("[mmscntFastRecent1={}] {}/{}", CntMmsFastRecent1, decodeLength, buf.remaining());
			
			this.CntMmsRealRecent1 = buf.getInt();
			decodeLength += 4; if(logger.isDebugEnabled()) logger.debug("[mmscntRealRecent1={}] {}/{}", CntMmsRealRecent1, decodeLength, buf.remaining());
			
			this.CntMmsSlowRecent10 = buf.getInt();
			decodeLength += 4; if(logger.isDebugEnabled()) logger.debug("[mmscntSlowRecent10={}] {}/{}", CntMmsSlowRecent10, decodeLength, buf.remaining());
			
			this.CntMmsFastRecent10 = buf.getInt();
			decodeLength += 4; if(logger.isDebugEnabled()) logger.debug("[mmscntFastRecent10={}] {}/{}", CntMmsFastRecent10, decodeLength, buf.remaining());
			
			this.CntMmsRealRecent10 = buf.getInt();
			decodeLength += 4; if(logger.isDebugEnabled()) logger.debug("[mmscntRealRecent10={}] {}/{}", CntMmsRealRecent10, decodeLength, buf.remaining());
			
			// Two trailing 20-byte text slots close the record.
			this.connTime = NIOAsciiUtil.getString(buf, 20).trim(); decodeLength += 20;
			if(logger.isDebugEnabled()) logger.debug("[connTime={}] {}/{}", connTime, decodeLength, buf.remaining());
			
			this.lastSendTime = NIOAsciiUtil.getString(buf, 20).trim(); decodeLength += 20;
			if(logger.isDebugEnabled()) logger.debug("[lastSendTime={}] {}/{}", lastSendTime, decodeLength, buf.remaining());

			logger.debug("-- DECODE END");
			
			// For a record whose six keys are all empty, this is 276: 252 fixed bytes plus six
			// 4-byte length prefixes.
			return decodeLength;
		}
		catch(Exception e) {
			// Any failure during the read, such as running out of bytes, is rethrown as
			// PduException with the original exception as its cause.
			throw new PduException("Exception occurred when decoding session stat info.", e);
		}
	}

	/**
	 * Writes the record at the buffer's current position and returns the number of bytes it
	 * credited. The caller's buffer must have at least getLength() bytes remaining; a shortfall
	 * surfaces as PduException from the catch below, after part of the record has already been
	 * written.
	 */
	@Override
	public int encode(ByteBuffer buf) throws PduException
	{
		int encodeLength = 0;
		
		// Reassigns all six keys through StringUtil.nvl, so encode changes the object's fields as
		// a side effect, and the getBytes calls below work on the normalized values.
		this.divisionKey1 = StringUtil.nvl(this.divisionKey1);
		this.divisionKey2 = StringUtil.nvl(this.divisionKey2);
		this.divisionKey3 = StringUtil.nvl(this.divisionKey3);
		this.divisionKey4 = StringUtil.nvl(this.divisionKey4);
		this.divisionKey5 = StringUtil.nvl(this.divisionKey5);
		this.divisionKey6 = StringUtil.nvl(this.divisionKey6);
		
		try {
			if(logger.isDebugEnabled()) logger.debug("-- ENCODE START {}/{}", encodeLength, buf.remaining());
			
			// prcDivi goes first into a 2-byte slot, matching the first read in decode.
			NIOAsciiUtil.putString(buf, prcDivi, 2); encodeLength += 2;
			if(logger.isDebugEnabled()) logger.debug("[prcDivi={}] {}/{}", prcDivi, encodeLength, buf.remaining());

			// The prefix is the key's byte count from getBytes() with the platform default
			// charset, the same measure getLength uses, so the size precomputed by encode()
			// matches what is written here. For example, key "AB" writes prefix 2, then 2 bytes.
			int divisionKey1Len = this.divisionKey1.getBytes().length;
			buf.putInt(divisionKey1Len);		encodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[divisionKey1Len={}] {}/{}", divisionKey1Len, encodeLength, buf.remaining());
			NIOAsciiUtil.putString(buf, divisionKey1, divisionKey1Len);			encodeLength += divisionKey1Len;
			if(logger.isDebugEnabled()) logger.debug("[divisionKey1={}] {}/{}", divisionKey1, encodeLength, buf.remaining());

			int divisionKey2Len = this.divisionKey2.getBytes().length;
			buf.putInt(divisionKey2Len);		encodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[divisionKey2Len={}] {}/{}", divisionKey2Len, encodeLength, buf.remaining());
			NIOAsciiUtil.putString(buf, divisionKey2, divisionKey2Len);			encodeLength += divisionKey2Len;
			if(logger.isDebugEnabled()) logger.debug("[divisionKey2={}] {}/{}", divisionKey2, encodeLength, buf.remaining());

			int divisionKey3Len = this.divisionKey3.getBytes().length;
			buf.putInt(divisionKey3Len);		encodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[divisionKey3Len={}] {}/{}", divisionKey3Len, encodeLength, buf.remaining());
			NIOAsciiUtil.putString(buf, divisionKey3, divisionKey3Len);			encodeLength += divisionKey3Len;
			if(logger.isDebugEnabled()) logger.debug("[divisionKey3={}] {}/{}", divisionKey3, encodeLength, buf.remaining());

			int divisionKey4Len = this.divisionKey4.getBytes().length;
			buf.putInt(divisionKey4Len);		encodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[divisionKey4Len={}] {}/{}", divisionKey4Len, encodeLength, buf.remaining());
			NIOAsciiUtil.putString(buf, divisionKey4, divisionKey4Len);			encodeLength += divisionKey4Len;
			if(logger.isDebugEnabled()) logger.debug("[divisionKey4={}] {}/{}", divisionKey4, encodeLength, buf.remaining());

			int divisionKey5Len = this.divisionKey5.getBytes().length;
			buf.putInt(divisionKey5Len);		encodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[divisionKey5Len={}] {}/{}", divisionKey5Len, encodeLength, buf.remaining());
			NIOAsciiUtil.putString(buf, divisionKey5, divisionKey5Len);			encodeLength += divisionKey5Len;
			if(logger.isDebugEnabled()) logger.debug("[divisionKey5={}] {}/{}", divisionKey5, encodeLength, buf.remaining());

			int divisionKey6Len = this.divisionKey6.getBytes().length;
			buf.putInt(divisionKey6Len);		encodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[divisionKey6Len={}] {}/{}", divisionKey6Len, encodeLength, buf.remaining());
			NIOAsciiUtil.putString(buf, divisionKey6, divisionKey6Len);			encodeLength += divisionKey6Len;
			if(logger.isDebugEnabled()) logger.debug("[divisionKey6={}] {}/{}", divisionKey6, encodeLength, buf.remaining());

			// From here the fields have fixed widths that decode reads back at the same offsets:
			// address 20, binary port 4, client code 20, bridge id 30, then the two binary
			// listener ints.
			NIOAsciiUtil.putString(buf, clientConnectionIpAddr, 20);			encodeLength += 20;
			if(logger.isDebugEnabled()) logger.debug("[clientConnectionIpAddr={}] {}/{}", clientConnectionIpAddr, encodeLength, buf.remaining());
			
			buf.putInt(clientConnectionPort);					encodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[clientConnectionPort={}] {}/{}", clientConnectionPort, encodeLength, buf.remaining());
			
			NIOAsciiUtil.putString(buf, clientCode, 20);		encodeLength += 20;
			if(logger.isDebugEnabled()) logger.debug("[clientId={}] {}/{}", clientCode, encodeLength, buf.remaining());

			NIOAsciiUtil.putString(buf, bridgeId, 30);			encodeLength += 30;
			if(logger.isDebugEnabled()) logger.debug("[bridgeId={}] {}/{}", bridgeId, encodeLength, buf.remaining());
			
			buf.putInt(listnerIndex);				encodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[listnerIndex={}] {}/{}", listnerIndex, encodeLength, buf.remaining());
			
			buf.putInt(listnerPort);					encodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[listnerPort={}] {}/{}", listnerPort, encodeLength, buf.remaining());
			
			// Credited as 10 bytes to match decode and getLength for this field, while the helper
			// is given 4.
			NIOAsciiUtil.putInt(buf, sessionType, 4);			encodeLength += 10;
			if(logger.isDebugEnabled()) logger.debug("[sessionType={}] {}/{}", sessionType, encodeLength, buf.remaining());
			
			NIOAsciiUtil.putString(buf, this.clientGroupCode, 8);			encodeLength += 8;
			if(logger.isDebugEnabled()) logger.debug("[clientGroupCode={}] {}/{}", clientGroupCode, encodeLength, buf.remaining());

			NIOAsciiUtil.putString(buf, this.clientType, 2);			encodeLength += 2;
			if(logger.isDebugEnabled()) logger.debug("[clientType={}] {}/{}", clientType, encodeLength, buf.remaining());

			// Counters in the same fixed order decode reads them: Sms, Url, Mms, each as Today,
			// Recent1, Recent10 with Slow, Fast, Real inside.
			buf.putInt(CntSmsSlowToday);					encodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[smsCntSlowToday={}] {}/{}", CntSmsSlowToday, encodeLength, buf.remaining());
			
			buf.putInt(CntSmsFastToday);					encodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[smsCntFastToday={}] {}/{}", CntSmsFastToday, encodeLength, buf.remaining());
			
			buf.putInt(CntSmsRealToday);					encodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[smsCntRealToday={}] {}/{}", CntSmsRealToday, encodeLength, buf.remaining());
			
			buf.putInt(CntSmsSlowRecent1);					encodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[smscntSlowRecent1={}] {}/{}", CntSmsSlowRecent1, encodeLength, buf.remaining());
			
			buf.putInt(CntSmsFastRecent1);					encodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[smscntFastRecent1={}] {}/{}", CntSmsFastRecent1, encodeLength, buf.remaining());
			
			buf.putInt(CntSmsRealRecent1);					encodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[smscntRealRecent1={}] {}/{}", CntSmsRealRecent1, encodeLength, buf.remaining());
			
			buf.putInt(CntSmsSlowRecent10);					encodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[smscntSlowRecent10={}] {}/{}", CntSmsSlowRecent10, encodeLength, buf.remaining());
			
			buf.putInt(CntSmsFastRecent10);					encodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[smscntFastRecent10={}] {}/{}", CntSmsFastRecent10, encodeLength, buf.remaining());
			
			buf.putInt(CntSmsRealRecent10);					encodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[smscntRealRecent10={}] {}/{}", CntSmsRealRecent10, encodeLength, buf.remaining());
			
			buf.putInt(CntUrlSlowToday);					encodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[urlCntSlowToday={}] {}/{}", CntUrlSlowToday, encodeLength, buf.remaining());
			
			buf.putInt(CntUrlFastToday);					encodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[urlCntFastToday={}] {}/{}", CntUrlFastToday, encodeLength, buf.remaining());
			
			buf.putInt(CntUrlRealToday);					encodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[urlCntRealToday={}] {}/{}", CntUrlRealToday, encodeLength, buf.remaining());
			
			buf.putInt(CntUrlSlowRecent1);					encodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[urlcntSlowRecent1={}] {}/{}", CntUrlSlowRecent1, encodeLength, buf.remaining());
			
			buf.putInt(CntUrlFastRecent1);					encodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[urlcntFastRecent1={}] {}/{}", CntUrlFastRecent1, encodeLength, buf.remaining());
			
			buf.putInt(CntUrlRealRecent1);					encodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[urlcntRealRecent1={}] {}/{}", CntUrlRealRecent1, encodeLength, buf.remaining());
			
			buf.putInt(CntUrlSlowRecent10);					encodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[urlcntSlowRecent10={}] {}/{}", CntUrlSlowRecent10, encodeLength, buf.remaining());
			
			buf.putInt(CntUrlFastRecent10);					encodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[urlcntFastRecent10={}] {}/{}", CntUrlFastRecent10, encodeLength, buf.remaining());
			
			buf.putInt(CntUrlRealRecent10);					encodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[urlcntRealRecent10={}] {}/{}", CntUrlRealRecent10, encodeLength, buf.remaining());
			
			buf.putInt(CntMmsSlowToday);					encodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[mmsCntSlowToday={}] {}/{}", CntMmsSlowToday, encodeLength, buf.remaining());
			
			buf.putInt(CntMmsFastToday);					encodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[mmsCntFastToday={}] {}/{}", CntMmsFastToday, encodeLength, buf.remaining());
			
			buf.putInt(CntMmsRealToday);					encodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[mmsCntRealToday={}] {}/{}", CntMmsRealToday, encodeLength, buf.remaining());
			
			buf.putInt(CntMmsSlowRecent1);					encodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[mmscntSlowRecent1={}] {}/{}", CntMmsSlowRecent1, encodeLength, buf.remaining());
			
			buf.putInt(CntMmsFastRecent1);					encodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[mmscntFastRecent1={}] {}/{}", CntMmsFastRecent1, encodeLength, buf.remaining());
			
			buf.putInt(CntMmsRealRecent1);					encodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[mmscntRealRecent1={}] {}/{}", CntMmsRealRecent1, encodeLength, buf.remaining());
			
			buf.putInt(CntMmsSlowRecent10);					encodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[mmscntSlowRecent10={}] {}/{}", CntMmsSlowRecent10, encodeLength, buf.remaining());
			
			buf.putInt(CntMmsFastRecent10);					encodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[mmscntFastRecent10={}] {}/{}", CntMmsFastRecent10, encodeLength, buf.remaining());
			
			buf.putInt(CntMmsRealRecent10);					encodeLength += 4;
			if(logger.isDebugEnabled()) logger.debug("[mmscntRealRecent10={}] {}/{}", CntMmsRealRecent10, encodeLength, buf.remaining());
			
			// connTime is passed as is, while lastSendTime on the next line goes through
			// StringUtil.nvl first.
			NIOAsciiUtil.putString(buf, this.connTime, 20);	encodeLength += 20;
			if(logger.isDebugEnabled()) logger.debug("[connTime={}] {}/{}", connTime, encodeLength, buf.remaining());

			NIOAsciiUtil.putString(buf, StringUtil.nvl(this.lastSendTime), 20);	encodeLength += 20;
			if(logger.isDebugEnabled()) logger.debug("[lastSendTime={}] {}/{}", lastSendTime, encodeLength, buf.remaining());
			
			logger.debug("-- ENCODE END");
			
			// Equals getLength() for the same field values, since both add the same fixed widths
			// and the same 4-plus-bytes for each key.
			return encodeLength;
		}
		catch(Exception e) {
			// Wraps any failure, such as a BufferOverflowException from a too-small buffer, in
			// PduException with the cause attached.
			throw new PduException("Exception occurred when encoding session stat info.", e);
		}
	}

	/**
	 * Computes the exact record size that encode(ByteBuffer) credits, without touching any buffer.
	 * Fixed parts total 252 bytes: 2 + 20 + 4 + 20 + 30 + 4 + 4 + 10 + 8 + 2 + 108 + 20 + 20. Each
	 * key adds 4 plus its byte length, so with keys "AB" and "C" and four empty keys the result is
	 * 252 + 6 + 5 + 4 × 4 = 279.
	 */
	@Override
	public int getLength()
	{
		int len = 0;
		
		// The three unlabelled lines after this are the 20-byte client address, the 4-byte client
		// port and the 20-byte client code, then 30 for bridgeId.
		len += 2; // prcDivi
		len += 20;
		len += 4;
		len += 20;
		len += 30;
		len += 4; // listnerIndex
		len += 4; // listnerPort
		len += 10; // sessionType
		
		len += 8; // clientGroupCode
		len += 2; // clientType

		// 27 counters of 4 bytes each, 108 bytes in all.
		len += 4 * 27; // sms, url, mms counters
		
		len += 20; // conn Time
		len += 20; // lastSendTime
		
		// Keys are measured through StringUtil.nvl here without changing the fields, so the result
		// matches what encode writes after it normalizes them.
		len += 4 + StringUtil.nvl(this.divisionKey1).getBytes().length;
		len += 4 + StringUtil.nvl(this.divisionKey2).getBytes().length;
		len += 4 + StringUtil.nvl(this.divisionKey3).getBytes().length;
		len += 4 + StringUtil.nvl(this.divisionKey4).getBytes().length;
		len += 4 + StringUtil.nvl(this.divisionKey5).getBytes().length;
		len += 4 + StringUtil.nvl(this.divisionKey6).getBytes().length;
		
		
		return len;
	}

	/**
	 * Builds a buffer holding exactly one record, ready for reading: its size comes from
	 * getLength, encode(ByteBuffer) fills it, and flip sets the limit to the bytes written.
	 */
	@Override
	public ByteBuffer encode() throws PduException
	{
		int pduLength = getLength();
		// Sized from getLength before writing; if the fields change between this call and the
		// write, or the two calculations disagree, the write overflows and encode(ByteBuffer)
		// throws PduException.
		ByteBuffer pduBuffer = ByteBuffer.allocate(pduLength);
		// A freshly allocated buffer already has position 0 and limit at capacity, so clear leaves
		// it as it is.
		pduBuffer.clear();
		
		// The returned count is not used; the buffer's position after the write marks the end of
		// the record instead.
		encode(pduBuffer);
		// flip sets the limit to the written length and the position back to 0, so the caller
		// reads the record from its first byte.
		pduBuffer.flip();
		
		// The returned buffer belongs to the caller; this object keeps no reference to it.
		return pduBuffer;
	}
}
