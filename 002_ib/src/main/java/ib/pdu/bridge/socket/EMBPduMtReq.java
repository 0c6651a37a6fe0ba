/*
 * Holds the field values of a message-send request PDU. Concrete subclasses supply the wire
 * encoding, decoding, length and validation. Several setters also store a byte length taken from
 * getBytes() in the platform default charset, where -1 means unset. The recipient, user-field and
 * division-key lists each pair with a count that the add methods set to the list size. init() runs
 * from the constructor and allocates fresh lists, while clear() empties the existing ones so an
 * instance can be reused; getBridgeTag() and isBlocked() derive values from the stored fields.
 */
package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;
import ib.frame.util.IBAsciiStringBuilder;
import ib.frame.util.StringUtil;
import ib.pdu.bridge.EMBPConst;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EMBPduMtReq extends EMBPdu
{
	static final Logger logger = LoggerFactory.getLogger(EMBPduMtReq.class);

	/**
	 * Neither init nor clear touches this flag, so a reused instance keeps whatever broadcast
	 * setting it had.
	 */
	private boolean isBroadcast = false;			// BroadCast인지 여부

	/**
	 * Length fields in this class count bytes in the platform default charset and use -1 for an
	 * unset value; the matching setters recompute them whenever the string changes.
	 */
	protected int       clientMsgKeyLen    = -1;	// 클라이언트 메시지 키 길이
	protected String    clientMsgKey = null;		// 클라이언트 메시지 키

	/**
	 * Starts at 0, unlike the other lengths, and neither init nor clear resets it; only setContent
	 * changes it.
	 */
	protected int       contentLen  = 0;
	protected String    content     = null;

	protected int       callbackLen                = -1;
	protected String    callback                   = null;

	/**
	 * Holds the recipient list size only after a call to addReceipientInfo, getReceipientInfoCnt
	 * or getReceipientInfoList, which copy the size into it.
	 */
	protected int                    receipientInfoCnt   = -1;
	protected List<EMBPduRecipientInfo>  receipientInfoList = null;

	protected String    ttl                        = null;
	protected String    dateClientReq              = null;	// 클라이언트의 메시지 송신 시간
	/**
	 * The initialisers here are overridden at construction, because the constructor calls init():
	 * spamCheckYn ends false, and receipientInfoCnt, dbQueKey and tranDbQuekey end at 0.
	 */
	protected int       priority                   = 1;		// 전송 우선순위
	protected String    charset                    = null;
	protected int       msgType                    = -1;
	protected String    paymentCode                = null;
	protected int       userFieldCount             = -1;
	protected List<String>      userFieldList              = null;
	protected boolean   reservedYn                     = false;	// 예약여부
	protected int       bridgeIdLen                = -1;
	protected String    bridgeId                   = null;
	protected int       bridgeKeyLen               = -1;
	protected String    bridgeKey                  = null;
	protected int       creditKeyLen               = -1;
	protected String    creditKey                  = null;
	protected int       dbQueKey                   = -1;
	protected int       tranDbQuekey              = -1;

	protected String    bridgeRecvTime             = null;
	protected String    bridgeSendTime             = null;
	protected int       clientCodeLen              = -1;
	protected String    clientCode                 = null;
	protected int       clientGroupCodeLen         = -1;
	protected String    clientGroupCode            = null;
	protected String    billStatus                 = null;
	protected int       clientTypeLen              = -1;	// 클라이언트 타입 길이
	protected String    clientType                 = null;	// 클라이언트 타입
	protected boolean   spamCheckYn                = true;	// 수신거부 체크 여부
	protected String    mtReportcode               = null;
	protected String    dateMtReport               = null;
	protected boolean   useTranInfoYn              = false;	// 트랜잭션 플래그
	protected boolean   reportRecvYn               = true;	// 리포트서버로 성공/실패 리포트를 받을지 여부
	protected int       billingInfoLen             = -1; // 과금정보 길이
	protected String    billingInfo                = null; // 과금정보
	protected int       divisionKeyCnt             = -1; // 구분키개수
	protected List<EMBPduDivisionKey>  divisionKeys               = null; // 구분키 목록
	protected String    distClientId			   =null;  //방송송출 전용 유저ID
	protected String    distCode				   =null;  //반환된 방송코드
	protected String	clientSubId            	   =null;	 //클라이언트 서브 ID
	protected int		clientSubIdLen			   =-1;  //클라이언트 서브 ID 길이
	/**
	 * Starts at 0 and is reset to 0 by init and clear; only setRetryCount changes it.
	 */
	protected int 		retryCount						=0 ;
	public EMBPduMtReq()
	{
		init();
	}

	/**
	 * Allocates new lists rather than clearing the old ones, so a list obtained before this call
	 * keeps its contents.
	 */
	@Override
	public void init()
	{
		super.init();
		this.clientMsgKeyLen = -1;
		this.clientMsgKey = null;
		this.content = null;
		this.callbackLen = -1;
		this.callback = null;
		this.receipientInfoCnt = 0;

		this.receipientInfoList = new ArrayList<EMBPduRecipientInfo>();
		this.ttl = null;
		this.dateClientReq = null;
		this.priority = 1;
		this.charset = null;
		this.msgType = -1;
		this.paymentCode = null;
		this.userFieldCount = -1;
		this.userFieldList = new ArrayList<String>();
		this.reservedYn = false;
		this.bridgeIdLen = -1;
		this.bridgeId = null;
		this.bridgeKeyLen = -1;
		this.bridgeKey = null;
		this.creditKeyLen = -1;
		this.creditKey = null;
		this.dbQueKey = 0;
		this.tranDbQuekey = 0;
		this.bridgeRecvTime = null;
		this.bridgeSendTime = null;
		this.clientCodeLen = -1;
		this.clientCode = null;
		this.clientGroupCodeLen = -1;
		this.clientGroupCode = null;
		this.billStatus = null;
		this.clientTypeLen = -1;
		this.clientType = null;
		this.spamCheckYn = false;
		this.mtReportcode = null;
		this.dateMtReport = null;
		this.useTranInfoYn = false;
		this.reportRecvYn = true;
		this.billingInfoLen = -1;	// 과금정보
		this.billingInfo = null;	// 과금정보
		this.divisionKeyCnt = -1;
		this.divisionKeys = new ArrayList<EMBPduDivisionKey>();
		this.distClientId=null;
		this.distCode=null;
		this.clientSubId=null;
		this.clientSubIdLen=-1;
		this.retryCount			= 0;
	}

	/**
	 * Resets the same fields to the same values as init, but empties the existing lists in place,
	 * so a caller still holding the recipient list, including one passed to setRecipientInfoList,
	 * sees it emptied.
	 */
	@Override
	public void clear()
	{
		super.clear();
		this.clientMsgKeyLen = -1;
		this.clientMsgKey = null;
		this.content = null;
		this.callbackLen = -1;
		this.callback = null;
		this.receipientInfoCnt = 0;
		this.receipientInfoList.clear();
		this.ttl = null;
		this.dateClientReq = null;
		this.priority = 1;
		this.charset = null;
		this.msgType = -1;
		this.paymentCode = null;
		this.userFieldCount = -1;
		this.userFieldList.clear();
		this.reservedYn = false;
		this.bridgeIdLen = -1;
		this.bridgeId = null;
		this.bridgeKeyLen = -1;
		this.bridgeKey = null;
		this.creditKeyLen = -1;
		this.creditKey = null;
		this.dbQueKey = 0;
		this.tranDbQuekey = 0;
		this.bridgeRecvTime = null;
		this.bridgeSendTime = null;
		this.clientCodeLen = -1;
		this.clientCode = null;
		this.clientGroupCodeLen = -1;
		this.clientGroupCode = null;
		this.billStatus = null;
		this.clientTypeLen = -1;
		this.clientType = null;
		this.spamCheckYn = false;
		this.mtReportcode = null;
		this.dateMtReport = null;
		this.useTranInfoYn = false;
		this.reportRecvYn = true;
		this.billingInfoLen = -1;	// 과금정보
		this.billingInfo = null;	// 과금정보
		this.divisionKeyCnt = -1;
		this.divisionKeys.clear();
		this.distClientId=null;
		this.distCode=null;
		this.clientSubIdLen = -1;
		this.clientSubId = null;
		this.retryCount = 0;
	}

	public int getDbQueKey()
	{
		return dbQueKey;
	}

	public void setDbQueKey(int iDbQueKey)
	{
		this.dbQueKey = iDbQueKey;
	}

	public int getTranDbQuekey()
	{
		return tranDbQuekey;
	}

	public void setTranDbQuekey(int iTranDbQuekey)
	{
		this.tranDbQuekey = iTranDbQuekey;
	}

	public int getClientMsgKeyLen()
	{
		return this.clientMsgKeyLen;
	}

	public String getClientMsgKey()
	{
		return this.clientMsgKey;
	}

	/**
	 * The argument must be non-null because trim() is called on it first; e.g. " AB12 " is stored
	 * as "AB12" with a length of 4.
	 */
	public void setClientMsgKey(String clientMsgKey)
	{
		this.clientMsgKey = clientMsgKey.trim();
		this.clientMsgKeyLen = (this.clientMsgKey!=null)?this.clientMsgKey.getBytes().length:-1;
	}

	public int getContentLen()
	{
		return this.contentLen;
	}

	public String getContent()
	{
		return this.content;
	}

	/**
	 * The length is the byte count of the right-trimmed text, or -1 when that result is null.
	 */
	public void setContent(String content)
	{
		this.content = StringUtil.rtrim(content);
		this.contentLen = (this.content!=null)?this.content.getBytes().length:-1;
	}
	
	public int getCallbackLen()
	{
		return this.callbackLen;
	}

	public String getCallback()
	{
		return this.callback;
	}

	public void setCallback(String callback)
	{
		this.callback = callback.trim();
		this.callbackLen = (this.callback!=null)?this.callback.getBytes().length:-1;
	}

	/**
	 * Stops at the first recipient whose useYn() is true; an empty list returns false.
	 */
	public boolean hasAvailableReceipientInfo()
	{
		Iterator<EMBPduRecipientInfo> iterator = this.receipientInfoList.iterator();
		EMBPduRecipientInfo info;
		while(iterator.hasNext()) {
			info = iterator.next();
			if(info.useYn())
				return true;
		}
		return false;
	}

	/**
	 * Mirror of hasAvailableReceipientInfo: true as soon as one recipient has useYn() false, and
	 * false for an empty list.
	 */
	public boolean hasBlockedReceipientInfo()
	{
		Iterator<EMBPduRecipientInfo> iterator = this.receipientInfoList.iterator();
		EMBPduRecipientInfo info;
		while(iterator.hasNext()) {
			info = iterator.next();
			if(!info.useYn())
				return true;
		}
		return false;
	}

	public int getAvailableReceipientInfo()
	{
		int count = 0;
		Iterator<EMBPduRecipientInfo> iterator = this.receipientInfoList.iterator();
		EMBPduRecipientInfo info;
		while(iterator.hasNext()) {
			info = iterator.next();
			if(info.useYn())
				count++;
		}
		return count;
	}

	/**
	 * Refreshes the stored count from the list before returning it, which keeps it correct after
	 * setRecipientInfoList replaced the list.
	 */
	public int getReceipientInfoCnt()
	{
		this.receipientInfoCnt = this.receipientInfoList.size();
		return this.receipientInfoCnt;
	}

	public List<EMBPduRecipientInfo> getReceipientInfoList()
	{
		this.receipientInfoCnt = this.receipientInfoList.size();
		return this.receipientInfoList;
	}

	public void addReceipientInfo(EMBPduRecipientInfo receipientInfo)
	{
		this.receipientInfoList.add(receipientInfo);
		this.receipientInfoCnt = this.receipientInfoList.size();
	}

	public String getTtl()
	{
		return this.ttl;
	}

	public void setTtl(String ttl)
	{
		this.ttl = ttl;
	}

	public String getDateClientReq()
	{
		return this.dateClientReq;
	}

	public void setDateClientReq(String dateClientReq)
	{
		this.dateClientReq = dateClientReq;
	}

	public int getBridgeIdLen()
	{
		return this.bridgeIdLen;
	}

	public int getClientCodeLen()
	{
		return this.clientCodeLen;
	}

	public String getClientGroupCode()
	{
		return this.clientGroupCode;
	}

	/**
	 * The value is stored untrimmed, and the length is computed from the argument, so null gives
	 * -1.
	 */
	public void setClientGroupCode(String clientGroupCode)
	{
		this.clientGroupCodeLen = (clientGroupCode!=null)?clientGroupCode.getBytes().length:-1;
		this.clientGroupCode = clientGroupCode;
	}

	public int getClientGroupCodeLen()
	{
		return this.clientGroupCodeLen;
	}

	public int getPriority()
	{
		return this.priority;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	public String getCharset()
	{
		return charset;
	}

	public void setCharset(String charset)
	{
		this.charset = charset;
	}

	public int getMsgType()
	{
		return this.msgType;
	}

	public void setMsgType(int msgType)
	{
		this.msgType = msgType;
	}

	public String getPaymentCode()
	{
		return paymentCode;
	}

	public void setPaymentCode(String paymentCode)
	{
		this.paymentCode = paymentCode;
	}
	
	public int getUserFieldCnt()
	{
		return this.userFieldCount;
	}

	/**
	 * Returns "" when index is not below userFieldCount, which starts at -1; e.g. after one
	 * addUserField, index 0 returns that field and index 1 returns "".
	 */
	public String getUserField(int index)
	{
		return this.userFieldCount>index?userFieldList.get(index):"";
	}

	public void addUserField(String userField)
	{
		this.userFieldList.add(userField);
		this.userFieldCount = userFieldList.size();
	}

	/**
	 * Leaves the count at 0, not the -1 that init sets, so the two states differ in
	 * getUserFieldCnt.
	 */
	public void clearUserField()
	{
		this.userFieldList.clear();
		this.userFieldCount = userFieldList.size();
	}

	public boolean getReservedYn()
	{
		return reservedYn;
	}

	public void setReservedYn(boolean reservedYn)
	{
		this.reservedYn = reservedYn;
	}

	public String getBridgeId()
	{
		return bridgeId;
	}

	/**
	 * Bytes depend on the default charset: "ab" gives 2, while non-ASCII text gives more bytes
	 * than characters.
	 */
	public void setBridgeId(String bridgeId)
	{
		this.bridgeId = bridgeId;
		this.bridgeIdLen = (bridgeId!=null)?bridgeId.getBytes().length:-1;
	}

	public String getBridgeKey()
	{
		return bridgeKey;
	}

	public void setBridgeKey(String bridgeKey)
	{
		this.bridgeKey = bridgeKey;
		this.bridgeKeyLen = (this.bridgeKey!=null)?this.bridgeKey.getBytes().length:-1;
	}

	public String getCreditKey()
	{
		return creditKey;
	}

	public void setCreditKey(String creditKey)
	{
		this.creditKey = creditKey;
		this.creditKeyLen = (this.creditKey!=null)?this.creditKey.getBytes().length:-1;
	}

	public String getClientType()
	{
		return clientType;
	}

	public void setClientType(String clientType)
	{
		this.clientType = clientType;
		this.clientTypeLen = (this.clientType!=null)?this.clientType.getBytes().length:-1;
	}

	public String getBridgeRecvTime()
	{
		return bridgeRecvTime;
	}

	public void setBridgeRecvTime(String bridgeRecvTime)
	{
		this.bridgeRecvTime = bridgeRecvTime;
	}

	public String getBridgeSendTime()
	{
		return bridgeSendTime;
	}

	public void setBridgeSendTime(String bridgeSendTime)
	{
		this.bridgeSendTime = bridgeSendTime;
	}

	public String getClientCode()
	{
		return clientCode;
	}

	public void setClientCode(String clientId)
	{
		this.clientCode = clientId;
		this.clientCodeLen = (this.clientCode!=null)?this.clientCode.getBytes().length:-1;
	}

	public boolean getSpamCheckYn()
	{
		return spamCheckYn;
	}

	public void setSpamCheckYn(boolean spamCheckYn)
	{
		this.spamCheckYn = spamCheckYn;
	}

	public String getMtReportcode()
	{
		return mtReportcode;
	}

	public void setMtReportcode(String mtReportcode)
	{
		this.mtReportcode = mtReportcode;
	}

	public String getDateMtReport()
	{
		return dateMtReport;
	}

	public void setDateMtReport(String dateMtReport)
	{
		this.dateMtReport = dateMtReport;
	}

	/**
	 * A request counts as blocked when both the report date and the report code are non-empty;
	 * otherwise it counts as blocked when no recipient has useYn() true, which includes an empty
	 * list.
	 */
	public boolean isBlocked()
	{
		boolean isBlocked = ((this.dateMtReport != null) &&
				             (this.dateMtReport.length()>0) &&
				             (this.mtReportcode != null) &&				 
				             (this.mtReportcode.length()>0));
		if(isBlocked == false) {
			isBlocked = !hasAvailableReceipientInfo();
		}
		return isBlocked;
	}

	public boolean getUseTranInfoYn()
	{
		return useTranInfoYn;
	}

	public void setUseTranInfoYn(boolean useTranInfoYn)
	{
		this.useTranInfoYn = useTranInfoYn;
	}

	public String getBillStatus()
	{
		return this.billStatus;
	}

	public void setBillStatus(String billStatus)
	{
		this.billStatus = billStatus;
	}

	public boolean getReportRecvYn()
	{
		return reportRecvYn;
	}

	public void setReportRecvYn(boolean reportRecvYn)
	{
		this.reportRecvYn = reportRecvYn;
	}

	public int getBillingInfoLen()
	{
		return this.billingInfoLen;
	}

	public String getBillingInfo()
	{
		return this.billingInfo;
	}

	public void setBillingInfo(String billingInfo)
	{
		this.billingInfo = billingInfo;
		this.billingInfoLen = (this.billingInfo!=null)?this.billingInfo.getBytes().length:-1;
	}

	public int getDivisionKeyCnt()
	{
		return this.divisionKeyCnt;
	}

	/**
	 * Falls back to EMBPduDivisionKey.EMPTY for an index at or past divisionKeyCnt, which starts
	 * at -1.
	 */
	public EMBPduDivisionKey getDivisionKey(int index)
	{
		return this.divisionKeyCnt>index?divisionKeys.get(index):EMBPduDivisionKey.EMPTY;
	}

	public void addDivisionKey(EMBPduDivisionKey division)
	{
		this.divisionKeys.add(division);
		this.divisionKeyCnt = divisionKeys.size();
	}
	/**
	 * Shorthand that adds a key with both the session-info flag and the sending-info flag set to
	 * false.
	 */
	public void addDivisionKey(String division)
	{
		this.divisionKeys.add(new EMBPduDivisionKey(division, false, false));
		this.divisionKeyCnt = divisionKeys.size();
	}
	public void addDivisionKey(String division, boolean isUseSessionInfoKey, boolean isUseSendingInfoKey)
	{
		this.divisionKeys.add(new EMBPduDivisionKey(division, isUseSessionInfoKey, isUseSendingInfoKey));
		this.divisionKeyCnt = divisionKeys.size();
	}

	/**
	 * Like clearUserField, this leaves the count at 0 rather than -1.
	 */
	public void clearDivisionKey()
	{
		divisionKeys.clear();
		this.divisionKeyCnt = divisionKeys.size();
	}

	public void setClientSubId(String clientSubId)
	{
		this.clientSubId = clientSubId;
		this.clientSubIdLen=(clientSubId!=null)?clientSubId.getBytes().length:-1;
	}

	public String getClientSubId()
	{
		return clientSubId;
	}

	public void setDistClientId(String distClientId)
	{
		this.distClientId=distClientId;
	}
	public void setDistCode(String distCode)
	{
		this.distCode=distCode;
	}
	public String getDistClientId()
	{
		return this.distClientId;
	}
	public String getDistCode()
	{
		return this.distCode;
	}
	public void setRetryCount(int i) {
		retryCount = i;
	}
	public int getRetryCount()
	{
		return retryCount;
	}
	/**
	 * Builds the tag in a fixed order: 'Y', the report flag as Y or N, the byte length of the
	 * trimmed client key written with width 2, then the key itself. clientMsgKey must be non-null.
	 * E.g. with reportRecvYn false, key "K1" and nothing optional set, the result is 'Y', 'N', the
	 * number 2 in a two-wide field, then "K1".
	 */
	public String getBridgeTag()
	{
		IBAsciiStringBuilder res = new IBAsciiStringBuilder();
		res.append('Y');															// TYPE: FIXED_1
		res.append(this.reportRecvYn?'Y':'N');										// TYPE: FIXED_1
		res.append(StringUtil.getByteLength(this.clientMsgKey.trim()), 2);			// TYPE: FIXED_VARIABLE_2
		res.append(this.clientMsgKey.trim());										// TYPE: FIXED_VARIABLE

		// Each optional section below opens with a constant tag written with width 4 and is added
		// only when its condition holds, in this order: bridge id, client code, tran info, DB
		// queue key, credit key, division keys, tran DB queue key.
		if (this.bridgeId != null && this.bridgeId.length() > 0 && this.bridgeIdLen > 0) {
			res.append(EMBPConst.OPTIONAL_INTERNAL_BRIDGE_ID_TAG, 4);													// TYPE: FIXED_VARIABLE_4
			res.append(StringUtil.getByteLength(this.bridgeId), 2);					// TYPE: FIXED_VARIABLE_2
			res.append(this.bridgeId);												// TYPE: FIXED_VARIABLE
		}

		if (this.clientCode != null && this.clientCode.length() > 0 && this.clientCodeLen > 0) {
			res.append(EMBPConst.OPTIONAL_INTERNAL_CLIENT_CODE_TAG, 4);													// TYPE: FIXED_VARIABLE_4
			res.append(StringUtil.getByteLength(this.clientCode), 2);				// TYPE: FIXED_VARIABLE_2
			res.append(this.clientCode);											// TYPE: FIXED_VARIABLE
		}

		// The flag written here is always 'Y', because this block runs only when useTranInfoYn is
		// true.
		if ((this.useTranInfoYn) == true) {
			res.append(EMBPConst.OPTIONAL_INTERNAL_USE_TRAN_INFO_TAG, 4);													// TYPE: FIXED_VARIABLE_4
			res.append(this.useTranInfoYn?'Y':'N');									// TYPE: FIXED_1
		}

		// Zero, the value that init and clear set, leaves this section out; only a positive key is
		// written, with width 2.
		if (this.dbQueKey > 0) {
			res.append(EMBPConst.OPTIONAL_INTERNAL_DBQUE_KEY_TAG, 4);													// TYPE: FIXED_VARIABLE_4
			res.append(this.dbQueKey, 2);											// TYPE: FIXED_VARIABLE_2
		}

		if (this.creditKey != null && this.creditKey.length() > 0 && this.creditKeyLen > 0) {
			res.append(EMBPConst.OPTIONAL_INTERNAL_CREDIT_KEY_TAG, 4);													// TYPE: FIXED_VARIABLE_4
			res.append(StringUtil.getByteLength(this.creditKey), 2);				// TYPE: FIXED_VARIABLE_2
			res.append(this.creditKey);												// TYPE: FIXED_VARIABLE
		}

		// Writes one tagged section per division key: its length, its text padded or cut to that
		// length, then the session-info flag and the sending-info flag as Y or N. The loop
		// variable userFieldCnt holds the number of division keys.
		if ((this.divisionKeys.size() > 0) && (this.divisionKeyCnt > 0)) {
			int userFieldCnt = this.divisionKeys.size();
			for (int index = 0; index < userFieldCnt; index++) {
				res.append(EMBPConst.OPTIONAL_INTERNAL_DIVISIONKEY_TAG, 4);												// TYPE: FIXED_VARIABLE_4
				EMBPduDivisionKey divisoinKey = this.divisionKeys.get(index);
				res.append(divisoinKey.getKeyLen(), 2);								// TYPE: FIXED_VARIABLE_2
				res.append(divisoinKey.getKey(), divisoinKey.getKeyLen());			// TYPE: FIXED_VARIABLE
				res.append(divisoinKey.isUseSeesionInfoKey()?'Y':'N');				// TYPE: FIXED_1
				res.append(divisoinKey.isUseSendingInfoKey()?'Y':'N');				// TYPE: FIXED_1
			}
		}

		if (this.tranDbQuekey > 0) {
			res.append(EMBPConst.OPTIONAL_INTERNAL_TRANDBQUE_KEY_TAG, 4);													// TYPE: FIXED_VARIABLE_4
			res.append(this.tranDbQuekey, 2);										// TYPE: FIXED_VARIABLE_2
		}

		return res.toString();
	}

	/**
	 * Subclasses give the wire format; this class only holds the values that their encode and
	 * decode methods read and write.
	 */
	@Override
	public abstract int decode(ByteBuffer buffer) throws PduException;
	@Override
	public abstract int decode(ByteBuffer buffer, int offset) throws PduException;
	@Override
	public abstract int encode(ByteBuffer buffer) throws PduException;
	@Override
	public abstract int encode(ByteBuffer buffer, int offset) throws PduException;
	@Override
	public abstract int getLength();
	@Override
	public abstract int getLength(int offset);
	@Override
	public abstract void validate() throws PduException;
	public abstract int check();

	/**
	 * Stores the given list itself, so later changes on either side are shared, and the stored
	 * count stays stale until getReceipientInfoCnt or getReceipientInfoList refreshes it.
	 */
	public void setRecipientInfoList(List<EMBPduRecipientInfo> newRecipientInfoList) {
		this.receipientInfoList = newRecipientInfoList;
	}

	public boolean isBroadcast() {
		return isBroadcast;
	}

	public void setBroadcast(boolean isBroadcast) {
		this.isBroadcast = isBroadcast;
	}
}
