/*
 * Models one request PDU of the report request type and converts it to and from an ASCII-coded
 * ByteBuffer, choosing one of two body layouts by comparing a version with EMBP_VERSION_100. Each
 * string setter also stores the string's byte length, and the encoders and the length methods use
 * those stored lengths as field widths and prefixes. Decoding lets the superclass read the header,
 * then reads fixed-width body fields in order, then loops over four-digit optional tags until the
 * buffer is empty. Encoding sets the body length, validates, writes the header and then the body,
 * emitting an optional tag only when its field holds a non-default value; getLength adds sizes
 * under the same conditions. setBridgeTag fills several fields from a compact tag string, and
 * encodeInternalField writes a copy with the optional internal fields stripped, then restores
 * them.
 */
package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;
import ib.frame.util.IBAsciiStringReader;
import ib.frame.util.NIOAsciiUtil;
import ib.frame.util.StringUtil;
import ib.pdu.bridge.EMBPConst;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only the body is handled here; the header fields (type, version, body length) are set and coded
 * through superclass calls. Each length field is paired with a string: -1 means unset, and the
 * setters recompute it as the string's byte count.
 */
public class EMBPduMtReportReq extends EMBPSendPdu{
    /**
     * Every coding step logs the field, the running byte count and the buffer's remaining bytes at
     * debug level, guarded by isDebugEnabled so the argument work is skipped when debug is off.
     */
    static final Logger logger    = LoggerFactory.getLogger(EMBPduMtReportReq.class);

    /**
     * One-digit numeric body field; -1 marks it unset after init or clear.
     */
    private int reportType = -1;
    /**
     * Four-character body field, trimmed when decoded.
     */
    private String mtReportcode = null;
    /**
     * Written as a 20-character body field. setBridgeTag can also fill it, from four characters of
     * a fixed-layout tag or from a length-prefixed tagged entry.
     */
    private String bridgeId = null;

    //------------------------------------
    // 클라이언트 메시지 키
    //------------------------------------
    private int clientMsgKeyLen = -1;
    /**
     * Written with width clientMsgKeyLen, right after that length as a two-digit prefix; the
     * decoder trims it, so after decoding the string can be shorter than the stored length.
     */
    private String clientMsgKey = null;

    /**
     * Four digits wide in the 100 layout and six digits wide in later layouts; this width is the
     * only difference between the two layouts for this field.
     */
    private int recipientOrder = -1;
    /**
     * Four-digit length prefix for recipientNum; setRecipientNum sets it to the byte count, and
     * getLength adds it directly.
     */
    private int recipientNumLen = -1;
    private String recipientNum = null;
    /**
     * Five-digit numeric body field.
     */
    private int carrier = -1;

    /**
     * Three 14-character body fields written in the order sent, result, report; a null value is
     * passed through StringUtil.nvl before writing.
     */
    private String dateSent = null;
    private String dateRslt = null;
    
    private String dateMtReport = null;

    // 결과 메시지 아이디 길이
    private int rsIdLen = -1;
    /**
     * Optional. The 100 layout writes it as a fixed 20 characters after its tag; later layouts
     * write a two-digit length and then that many characters.
     */
    private String rsId = null;
    
    //------------------------------------
    // BRIDGE 전송 키
    // 2000 Optional BridgeKey
    //------------------------------------
    private int bridgeKeyLen = -1;
    /**
     * Optional. Fixed 10 characters in the 100 layout; length-prefixed with bridgeKeyLen in later
     * layouts.
     */
    private String bridgeKey = null;

    private int creditKeyLen = -1;
    /**
     * Optional and length-prefixed in both layouts; written only when the string is non-empty and
     * creditKeyLen is positive.
     */
    private String creditKey = null;

    //------------------------------------
    // BRIDGE DB QUEUE INDEX
    // 2013 Optional DbQue
    //------------------------------------
    private int dbQueKey = 0;

    //------------------------------------
    // BRIDGE DB QUEUE INDEX
    // 2019 Optional TranDbQue
    //------------------------------------
    private int tranDbQueKey = 0;

    /**
     * Optional. Fixed 20 characters in the 100 layout, two-digit length plus bytes in later
     * layouts.
     */
    private int clientCodeLen = -1;
    private String clientCode = null;
    
    /**
     * Can be set apart from the string through setClientGroupCodeLen; the encoders and getLength
     * use this stored value, not the string's current length.
     */
    private int clientGroupCodeLen = -1;
    private String clientGroupCode = null;
    
    /**
     * Encoded as a tag plus a one-byte boolean only when true; false is the default after init and
     * clear, so an absent tag leaves false on a fresh or cleared instance.
     */
    private boolean useTranInfoYn = false;
    
    //------------------------------------
    // REPORT RECEIVE FLAG
    // 2004 Optional ReportRecvYn
    //------------------------------------
    private boolean reportRecvYn = true;
    
    //------------------------------------
    // USERFILED
    //  2007 Optional DivisionKey
    //------------------------------------
    protected int divisionKeyCnt = -1;
    /**
     * Holds division key entries in the order added or decoded, duplicates included.
     * encodeInternalField replaces this reference with a copy, while clear empties the list in
     * place. divisionKeyCnt follows its size after any add, but stays -1 until the first one.
     */
    protected volatile List<EMBPduDivisionKey> divisionKeys = null;
        
    
    /**
     * Calls init, so a new instance starts with the report request PDU type, version 101, every
     * field unset and an empty division key list.
     */
    public EMBPduMtReportReq()
    {
    	super();
    	init();
    }

    /**
     * Resets all defaults and allocates a new division key list, where clear empties the existing
     * one. The version set here is what the no-argument encode, decode fallback and getLength
     * compare against EMBP_VERSION_100 to pick a layout.
     */
    public void init()
    {
    	super.init();

    	setPduType(EMBPConst.PDU_TYPE_MT_REPORT_REQ);
    	setPduVersion(101);

    	clientMsgKeyLen = -1;
    	recipientNumLen = -1;

    	reportType = -1;
    	mtReportcode = null;
    	clientMsgKey = null;
    	
    	recipientOrder = -1;
    	
        bridgeKeyLen = -1;
        bridgeKey = null;

        dbQueKey = 0;
        tranDbQueKey = 0;
        
        recipientNum = null;
        carrier = -1;

        dateSent = null;
        dateRslt = null;
        dateMtReport = null;
        
        rsIdLen = -1;
        rsId = null;

        clientCodeLen = -1;
        clientCode = null;
        
		clientGroupCodeLen = -1; // 클라이언트 서비스 구분 코드 길이
		clientGroupCode = null;  // 클라이언트 서비스 구분 코드

		creditKeyLen = -1;
		creditKey = null;
        
        useTranInfoYn = false; 
        
        reportRecvYn = true;
        
        divisionKeyCnt = -1;
        divisionKeys = new ArrayList<EMBPduDivisionKey>(); // 2007 Optional DivisionKey;
    }

    /**
     * Sets the same defaults as init but keeps the list object. Call it before decoding into a
     * reused instance: the decoders overwrite only fields present on the wire and append to
     * divisionKeys, so without it old optional values and keys would remain.
     */
    public void clear()
    {
    	super.clear();

    	setPduType(EMBPConst.PDU_TYPE_MT_REPORT_REQ);
    	setPduVersion(101);

    	clientMsgKeyLen = -1;
    	recipientNumLen = -1;

    	reportType = -1;
    	mtReportcode = null;
    	clientMsgKey = null;
    	
        bridgeKeyLen = -1;
        bridgeKey = null;

        dbQueKey = 0;
        tranDbQueKey = 0;
        
        recipientOrder = -1;
        
        recipientNum = null;
        carrier = -1;

        dateSent = null;
        dateRslt = null;
        dateMtReport = null;
        
        rsIdLen = -1;
        rsId = null;

        clientCodeLen = -1;
        clientCode = null;

		clientGroupCodeLen = -1; // 클라이언트 서비스 구분 코드 길이
		clientGroupCode = null;  // 클라이언트 서비스 구분 코드

		creditKeyLen = -1;
		creditKey = null;
        
        useTranInfoYn = false; 

        reportRecvYn = true;
        
        divisionKeyCnt = -1;
        // Needs the list to be non-null, which the constructor's call to init ensures.
        divisionKeys.clear(); // 2007 Optional DivisionKey;
    }

    public int getReportType()
    {
    	return reportType;
    }

    public void setReportType(int reportType)
    {
    	this.reportType = reportType;
    }

    public String getMtReportcode()
    {
    	return mtReportcode;
    }

    public String getClientGroupCode() {
		return clientGroupCode;
	}
    
    public void setClientGroupCode(String clientGroupCode) {
    	this.clientGroupCode = clientGroupCode;
    	// getBytes uses the platform default charset, so a non-ASCII character can count as
    	// several bytes; a null code gives -1, which stops the encoders from writing the group
    	// code tag.
    	this.clientGroupCodeLen = (clientGroupCode != null ? clientGroupCode.getBytes().length :-1);
    	
	}
    
    public int getRsIdLen()
    {
    	return rsIdLen;
    }

    /**
     * Returns clientCodeLen, the byte length of clientCode, or -1 when it is unset.
     */
    public int getClientIdLen() {
		return clientCodeLen;
	}
    
    /**
     * Overrides the length computed by setClientGroupCode. The encoders write this value as the
     * two-digit prefix and as the field width, and getLength adds it, so it must match what should
     * go on the wire. setClientGroupCode recomputes it, so call this afterwards.
     */
    public void setClientGroupCodeLen(int clientGroupCodeLen) {
		this.clientGroupCodeLen = clientGroupCodeLen;
	}
    
    public void setMtReportcode(String mtReportcode)
    {
    	this.mtReportcode = mtReportcode;
    }

    public String getBridgeId()
    {
    	return bridgeId;
    }

    public void setBridgeId(String bridgeId)
    {
    	this.bridgeId = bridgeId;
    }

    public String getClientMsgKey()
    {
        return this.clientMsgKey;
    }

    public void setClientMsgKey(String clientMsgKey)
    {
        this.clientMsgKey = clientMsgKey;
        // Byte count under the default charset; for example "1" gives 1 and null gives -1.
        this.clientMsgKeyLen = (clientMsgKey != null ? clientMsgKey.getBytes().length :-1);
    }


    public int getRecipientOrder() {
		return recipientOrder;
	}
    
    public void setRecipientOrder(int recipientOrder) {
		this.recipientOrder = recipientOrder;
	}
    
    public String getBridgeKey()
    {
    	return bridgeKey;
    }

    public void setBridgeKey(String bridgeKey)
    {
    	this.bridgeKey = bridgeKey;
    	// The length is used only by the later layout and getLengthV101; the 100 layout writes a
    	// fixed 10-character field whatever this value is.
    	this.bridgeKeyLen = (bridgeKey != null ? bridgeKey.getBytes().length :-1);
    }

    public String getRecipientNum()
    {
        return recipientNum;
    }

    public void setRecipientNum(String recipientNum)
    {
        this.recipientNum = recipientNum;
        // For example "01000001234" gives 11, which the encoder writes as the four-digit prefix
        // and getLength adds to the fixed part.
        this.recipientNumLen = (recipientNum != null ? recipientNum.getBytes().length : -1);
    }

    public int getCarrier()
    {
        return carrier;
    }

    public void setCarrier(int carrier)
    {
        this.carrier = carrier;
    }

    public String getDateSent()
    {
    	return dateSent;
    }

    public void setDateSent(String dateSent)
    {
    	this.dateSent = dateSent;
    }
    
    public String getDateRslt()
    {
    	return dateRslt;
    }

    public void setDateRslt(String dateRslt)
    {
    	this.dateRslt = dateRslt;
    }
    
    public String getDateMtReport()
    {
        return this.dateMtReport;
    }

    public void setDateMtReport(String dateMtReport)
    {
        this.dateMtReport = dateMtReport;
    }
    
    public String getRsId()
    {
    	return rsId;
    }

    public void setRsId(String rsId)
    {
    	this.rsId = rsId;
    	// The 100 encoder ignores this length and writes a fixed 20 characters; the later layout
    	// uses it as both prefix and width.
    	this.rsIdLen = (rsId!=null ? rsId.getBytes().length : -1);
    }

    public String getClientCode()
    {
    	return clientCode;
    }

    public void setClientCode(String clientCode)
    {
    	this.clientCode = clientCode;
    	// As with rsId, the length is used only by the later layout; the 100 layout writes a fixed
    	// 20 characters.
    	this.clientCodeLen = (clientCode!=null ? clientCode.getBytes().length : -1);
    }

    public boolean getReportRecvYn()
    {
        return reportRecvYn;
    }

    public void setReportRecvYn(boolean reportRecvYn)
    {
        // Only false changes the encoding, adding the tag and one boolean byte; true is what init
        // and clear leave, so it needs no bytes.
        this.reportRecvYn = reportRecvYn;
    }

    public int getDbQueKey()
    {
        return dbQueKey;
    }

    public void setDbQueKey(int dbQueKey)
    {
        // Written as a tag plus two digits only when positive; zero or a negative value is left
        // out.
        this.dbQueKey = dbQueKey;
    }
    
    public int getTranDbQueKey()
    {
        return tranDbQueKey;
    }

    public void setTranDbQueKey(int tranDbQueKey)
    {
        // Encoded only when positive, and always last among the optional fields, after the
        // division keys.
        this.tranDbQueKey = tranDbQueKey;
    }
    
	public int getCreditKeyLen() {
		return creditKeyLen;
	}
	
	public String getCreditKey() {
		return creditKey;
	}
	
	public void setCreditKey(String creditKey) {
		this.creditKey = creditKey;
		// null gives -1, which together with the null string keeps the credit key tag out of the
		// encoding.
		this.creditKeyLen = (creditKey!=null ? creditKey.getBytes().length : -1);
	}

	public boolean getUseTranInfoYn()
	{
		return useTranInfoYn;
	}
	
	public void setUseTranInfoYn(boolean useTranInfoYn) {
		// Only true adds bytes: the tag and one boolean byte.
		this.useTranInfoYn = useTranInfoYn;
	}

    /**
     * Returns -1 when nothing was added since init or clear, and 0 after clearDivisionKey; in both
     * cases the encoders and getLength skip division keys.
     */
    public int getDivisionKeyCnt()
    {
        return divisionKeyCnt;
    }

    public EMBPduDivisionKey getDivisionKey(int index)
    {
        // The index is checked only against divisionKeyCnt; an index at or past it returns the
        // shared EMBPduDivisionKey.EMPTY instead of throwing. For example, with two keys
        // getDivisionKey(2) returns EMPTY, and with a count of -1 every index does.
        return (divisionKeyCnt>index ? divisionKeys.get(index) : EMBPduDivisionKey.EMPTY);
    }

    public void addDivisionKey(EMBPduDivisionKey divisioinKey)
    {
    	// The count is taken from the list size after each add, so it stays in step; a repeated
    	// key is kept and encoded as a separate tagged entry.
    	divisionKeys.add(divisioinKey);
    	divisionKeyCnt = divisionKeys.size();
    }
    
    public void addDivisionKey(String key)
    {
    	// Adds a key with both flags false.
    	divisionKeys.add(new EMBPduDivisionKey(key, false, false));
    	divisionKeyCnt = divisionKeys.size();
    }
    
    public void addDivisionKey(String key, boolean isUseSessionInfoKey, boolean isUseSendingInfoKey)
    {
    	divisionKeys.add(new EMBPduDivisionKey(key, isUseSessionInfoKey, isUseSendingInfoKey));
    	divisionKeyCnt = divisionKeys.size();
    }
    
    /**
     * Leaves the count at 0 rather than -1; either value makes the encoders and getLength skip the
     * division keys, since they need a count above 0.
     */
    public void clearDivisionKey()
    {
    	divisionKeys.clear();
    	divisionKeyCnt = divisionKeys.size();
    }
    
    /**
     * Fills fields from a compact tag string, picking a layout by prefix; any failure surfaces as
     * PduException.
     */
    public void setBridgeTag(String bridgeTag) throws PduException
    {
    	// Built before the try block and used only by the length-prefixed branch.
    	IBAsciiStringReader asr = new IBAsciiStringReader(bridgeTag);

    	try {
    		// Fixed-position layout. Tracing "YNBR01" plus a 20-character client code plus "K1":
    		// character 1 is 'N', so reportRecvYn is false; characters 2 to 5 give "BR01";
    		// characters 6 to 25 give the client code; the rest gives "K1". A tag shorter than 26
    		// characters throws StringIndexOutOfBoundsException, which is wrapped below.
    		if (bridgeTag.startsWith("YNBR") || bridgeTag.startsWith("YYBR")) {

    			// fixed-position tag layout
    			boolean reportRecvYn = bridgeTag.substring(1, 2).equals("Y");
    			// StringUtil.nvl is applied here and again when assigning, so the fields hold its
    			// result rather than null.
    			String bridgeId = StringUtil.nvl( bridgeTag.substring(2, 6) );
    			String clientId = StringUtil.nvl( bridgeTag.substring(6, 26) );
    			String clientKey = StringUtil.nvl( bridgeTag.substring(26, bridgeTag.length()) );

    			this.reportRecvYn = reportRecvYn;
    			this.bridgeId = StringUtil.nvl( bridgeId );
    			this.clientMsgKey = StringUtil.nvl( clientKey );
    			// Lengths here come from StringUtil.getByteLength rather than the setters'
    			// getBytes call; bridgeId has no length field to update.
    			this.clientMsgKeyLen = StringUtil.getByteLength(this.clientMsgKey);

    			this.clientCode = StringUtil.nvl( clientId );
    			this.clientCodeLen = StringUtil.getByteLength(this.clientCode);

    		} else {
        		// length-prefixed layout followed by optional fields
        		asr.skip(1);
        		// After skipping the first character, the reader takes a Y/N flag, a two-digit key
        		// length and the key. For example "YY02AB" gives reportRecvYn true, length 2, key
        		// "AB", and leaves nothing for the tag loop.
        		this.reportRecvYn = asr.getChar() == 'Y';
        		this.clientMsgKeyLen = asr.getInt(2);
        		this.clientMsgKey = asr.getString(this.clientMsgKeyLen);
        		
                // Each remaining entry starts with a four-digit code followed by its own payload;
                // fields read before a failing entry stay assigned.
                while (asr.hasRemaining())
                {
                    // Accepts a subset of the decoders' codes, plus a bridge id entry that only
                    // this method reads.
                    int optionalFieldCode = asr.getInt(4);
                    switch(optionalFieldCode)
                    {
                    		case EMBPConst.OPTIONAL_INTERNAL_CLIENT_CODE_TAG :
                    			// Client code here is length-prefixed, as in the later body
                    			// layout.
                    			this.clientCodeLen = asr.getInt(2);
                    			this.clientCode = asr.getString(this.clientCodeLen);
                    			break;
                    		case EMBPConst.OPTIONAL_INTERNAL_BRIDGE_ID_TAG :
                    		    int bridgeIdLen = asr.getInt(2);
                    			this.bridgeId = asr.getString(bridgeIdLen);
                    			break;
                    		case EMBPConst.OPTIONAL_INTERNAL_DBQUE_KEY_TAG :
                    			// Queue keys take two digits each, with no length prefix.
                    			this.dbQueKey = asr.getInt(2);
                    			break;
                    		case EMBPConst.OPTIONAL_INTERNAL_TRANDBQUE_KEY_TAG :
                    			this.tranDbQueKey = asr.getInt(2);
                    			break;
                    		case EMBPConst.OPTIONAL_INTERNAL_CREDIT_KEY_TAG :
                    			this.creditKeyLen = asr.getInt(2);
                    			this.creditKey = asr.getString(this.creditKeyLen);
                    			break;
                    		case EMBPConst.OPTIONAL_INTERNAL_DIVISIONKEY_TAG :
                                // A division key entry is a two-digit length, the key, then two
                                // Y/N characters for the session-info and sending-info flags; it
                                // is appended, so earlier keys are kept.
                                int keyLen = asr.getInt(2);
                                String key = asr.getString(keyLen);
                                boolean useSession = asr.getChar() == 'Y';
                                boolean useSending = asr.getChar() == 'Y';
                                EMBPduDivisionKey divisionKey = new EMBPduDivisionKey(key, useSession, useSending);
                                
                                divisionKeys.add(divisionKey);
                                divisionKeyCnt = divisionKeys.size();
                    			break;
                    		case EMBPConst.OPTIONAL_INTERNAL_USE_TRAN_INFO_TAG :
                    			// Only the character 'Y' counts as true; any other character gives
                    			// false.
                    			char b = asr.getChar();
                    			this.useTranInfoYn = b == 'Y';
                    			break;
                    		default :
                    			// Unknown codes abort the parse; the message carries the code and
                    			// is wrapped as PduException below.
                    			throw new Exception("Not supporting Optional Field. "+optionalFieldCode);
                    }
                }
    		}

    	} catch(PduException pe) {
    		// A PduException is rethrown unchanged so it is not wrapped twice.
    		throw pe;
    	} catch(Exception e) {
    		// Index errors, number parsing errors and the unknown-code exception all end up here,
    		// wrapped with their cause.
    		throw new PduException("Exception occurred when read BridgeTag.", e);
    	}
    }

	/**
	 * Checks only the header through validateHeader; no body field is checked here.
	 */
	public void validate() throws PduException {
		validateHeader();
	}
    /**
     * Decodes the header first, then picks the body layout from the version now held, which is
     * only final after decodeHeader. Returns header plus body bytes consumed; validate runs only
     * after the whole body has been read.
     */
    public int decode(ByteBuffer buf) throws ib.frame.exception.PduException
    {
    	int decodeSize = 0;

    	logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());

    	// Header bytes are counted so that the count given to createPduException on failure is
    	// measured from the start of the PDU.
    	decodeSize += super.decodeHeader(buf);

    	try {
    		if (this.getPduVersion() <= EMBPConst.EMBP_VERSION_100)
    		{
    	       	decodeSize += decodeBodyV100(buf);
    		} else {
    	       	decodeSize += decodeBodyV101(buf);
    		}
   		}catch (PduException pe) {
    		// The body decoders already wrap their errors, so a PduException passes through
    		// unchanged.
    		throw pe;
    	} catch (Exception e) {
    		// Anything else gets the buffer, the bytes consumed so far and the operation name.
    		throw createPduException(e, buf, decodeSize, "decoding");
    	}

    	validate();
    	logger.debug("-- DECODE END");
    	return decodeSize;
    }

	/**
	 * Steps run in a fixed order: set body length, validate, header, body. Returns header plus
	 * body bytes written, and picks the body layout from the stored version, as getLength does.
	 */
	public int encode(ByteBuffer buf) throws ib.frame.exception.PduException
	{
        int encodeSize = 0;
        
        // Body length is set ahead of validate and encodeHeader; keep it the first step so both
        // run after it.
        setBodyLength();
        
        logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());

        validate();		

        // The stored version is passed explicitly, so the header and the body-layout choice below
        // use the same value.
        encodeSize += super.encodeHeader(buf, getPduVersion());
        
        try {
    		if (this.getPduVersion() <= EMBPConst.EMBP_VERSION_100)
    		{
    	       	encodeSize += encodeBodyV100(buf);
    		} else {
    	       	encodeSize += encodeBodyV101(buf);
    		} 
        }catch(PduException pe) {
    		// Body encoders already wrap their errors, so a PduException is rethrown as is.
    		throw pe;
    	} catch (Exception e){
        	throw createPduException(e, buf, encodeSize, "encoding");
        }
        
        logger.debug("-- ENCODE END");
        return encodeSize;
    }

	/**
	 * Same as decode(buf), except that the body layout comes from the version argument instead of
	 * getPduVersion, so the caller fixes the layout whatever the decoded header holds.
	 */
	public int decode(ByteBuffer buf, int version) throws ib.frame.exception.PduException
    {
    	int decodeSize = 0;

    	logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());

    	decodeSize += super.decodeHeader(buf);

    	try {
    		if (version <= EMBPConst.EMBP_VERSION_100)
    		{
    	       	decodeSize += decodeBodyV100(buf);
    		} else {
    	       	decodeSize += decodeBodyV101(buf);
    		}
   		} catch (PduException pe) {
    		throw pe;
    	} catch (Exception e) {
    		throw createPduException(e, buf, decodeSize, "decoding");
    	}

    	validate();
    	logger.debug("-- DECODE END");
    	return decodeSize;
    }

	/**
	 * Same as encode(buf), except that setBodyLength and encodeHeader take the version argument
	 * and the body layout is picked from it; the stored PDU version is not changed.
	 */
	public int encode(ByteBuffer buf, int version) throws ib.frame.exception.PduException
	{
        int encodeSize = 0;
        
        setBodyLength(version);
        
        logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());

        validate();		

        encodeSize += super.encodeHeader(buf, version);

        try{
    		if (version <= EMBPConst.EMBP_VERSION_100)
    		{
    	       	encodeSize += encodeBodyV100(buf);
    		} else {
    	       	encodeSize += encodeBodyV101(buf);
    		}
        } catch(PduException pe) {
    		throw pe;
    	} catch (Exception e){
        	throw createPduException(e, buf, encodeSize, "encoding");
        }
        
        logger.debug("-- ENCODE END");
        return encodeSize;
    }
	
    /**
     * Reads the 100 layout: fixed widths 1, 4, 20, 2, key, 4, 4, number, 5, 14, 14 and 14, which
     * is 86 bytes plus the two variable lengths. The optional loop runs until the buffer has no
     * bytes left, so the buffer's limit must sit at the end of this PDU or following bytes are
     * read as tags.
     */
    private int decodeBodyV100(ByteBuffer buf) throws ib.frame.exception.PduException
    {
    	int decodeSize = 0;

    	try {
    		
    		// A one-character numeric field.
    		reportType = NIOAsciiUtil.getInt( buf, 1);
    		decodeSize += 1;
    		if(logger.isDebugEnabled()) {
    			logger.debug("[reportType={}] {}/{}", reportType, decodeSize, buf.remaining());	
    		}

    		// Strings are trimmed on read, so space padding from the fixed width is dropped.
    		mtReportcode = (NIOAsciiUtil.getString( buf, 4)).trim();
    		decodeSize += 4;
    		if(logger.isDebugEnabled()) {
    			logger.debug("[mtReportcode={}] {}/{}", mtReportcode, decodeSize, buf.remaining());
    		}

    		bridgeId = (NIOAsciiUtil.getString( buf, 20)).trim();
    		decodeSize += 20;
    		if(logger.isDebugEnabled()) {
    			logger.debug("[bridgeId={}] {}/{}", bridgeId, decodeSize, buf.remaining());
    		}

    		// The two-digit length read here sets how many characters the next read takes.
    		clientMsgKeyLen = NIOAsciiUtil.getInt( buf, 2);
    		decodeSize += 2;
    		if(logger.isDebugEnabled()) {
    			logger.debug("[clientMsgKeyLen={}] {}/{}",clientMsgKeyLen, decodeSize, buf.remaining());
    		}

    		// The stored length keeps the wire value even when trimming shortens the string.
    		clientMsgKey = (NIOAsciiUtil.getString( buf, clientMsgKeyLen)).trim();
    		decodeSize += clientMsgKeyLen;
    		if(logger.isDebugEnabled()) {
    			logger.debug("[clientMsgKey={}] {}/{}", clientMsgKey, decodeSize, buf.remaining());
    		}

    		recipientOrder = NIOAsciiUtil.getInt( buf, 4);
    		decodeSize += 4;
    		if(logger.isDebugEnabled()) {
    			logger.debug("[recipientOrder={}] {}/{}", recipientOrder, decodeSize, buf.remaining());
    		}

    		// Four-digit length for the recipient number that follows.
    		recipientNumLen = NIOAsciiUtil.getInt( buf, 4);
    		decodeSize += 4;
    		if(logger.isDebugEnabled()) {
    			logger.debug("[recipientNumLen={}] {}/{}", recipientNumLen, decodeSize, buf.remaining());
    		}

    		recipientNum = NIOAsciiUtil.getString( buf, recipientNumLen).trim();

    		decodeSize += recipientNumLen;
    		if(logger.isDebugEnabled()) {
    			logger.debug("[recipientNum={}] {}/{}", recipientNum, decodeSize, buf.remaining());
    		}

    		// Five-digit numeric field, read the same way in both layouts.
    		carrier = NIOAsciiUtil.getInt( buf, 5);
    		decodeSize += 5;
    		if(logger.isDebugEnabled()) {
    			logger.debug("[carrier={}] {}/{}", carrier, decodeSize, buf.remaining());
    		}

    		dateSent = (NIOAsciiUtil.getString( buf, 14)).trim();
    		decodeSize += 14;
    		if(logger.isDebugEnabled()) {
    			logger.debug("[dateSent={}] {}/{}", dateSent , decodeSize, buf.remaining());
    		}

    		dateRslt = (NIOAsciiUtil.getString( buf, 14)).trim();
    		decodeSize += 14;
    		if(logger.isDebugEnabled()) {
    			logger.debug("[dateRslt={}] {}/{}", dateRslt , decodeSize, buf.remaining());
    		}

    		// After the third date the fixed part is done; only tagged optional fields can follow.
    		dateMtReport = (NIOAsciiUtil.getString( buf, 14)).trim();
    		decodeSize += 14;
    		if(logger.isDebugEnabled()) {
    			logger.debug("[dateMtReport={}] {}/{}", dateMtReport , decodeSize, buf.remaining());
    		}

    		//------------------------------------
    		// DECODE OPTIONAL FIELD
    		//------------------------------------
    		while( buf.hasRemaining() )
    		{
    			// Each iteration reads a four-digit code; the switch then reads that code's
    			// payload.
    			int optionalFieldCode = NIOAsciiUtil.getInt( buf, 4);
    			decodeSize += 4;
    			if(logger.isDebugEnabled()) {
    				logger.debug("[OptionalCode={}] {}/{}",  optionalFieldCode, decodeSize, buf.remaining());
    			}

    			switch( optionalFieldCode )
    			{
    				case EMBPConst.OPTIONAL_INTERNAL_BRIDGE_KEY_TAG :
    				{
    					// Goes through setBridgeKey, so bridgeKeyLen is recomputed from the
    					// trimmed string: "AB" padded to 10 characters gives 2, while the later
    					// layout stores the length read from the wire.
    					setBridgeKey((NIOAsciiUtil.getString( buf, 10)).trim());
    					decodeSize += 10;
    					if(logger.isDebugEnabled()) {
    						logger.debug("[bridgeKey={}] {}/{}", bridgeKey, decodeSize, buf.remaining());
    					}
    					
    					break;
    				}
    				case EMBPConst.OPTIONAL_INTERNAL_DBQUE_KEY_TAG :
    				{
    					dbQueKey = NIOAsciiUtil.getInt( buf, 2);
    					decodeSize += 2;
    					if(logger.isDebugEnabled()) {
    						logger.debug("[dbQueKey={}] {}/{}", dbQueKey, decodeSize, buf.remaining());
    					}
    					
    					break;
    				}
    				case EMBPConst.OPTIONAL_INTERNAL_TRANDBQUE_KEY_TAG :
    				{
    					tranDbQueKey = NIOAsciiUtil.getInt( buf, 2);
    					decodeSize += 2;
    					if(logger.isDebugEnabled()) {
    						logger.debug("[tranDbQueKey={}] {}/{}", tranDbQueKey, decodeSize, buf.remaining());
    					}
    					
    					break;
    				}
    				case EMBPConst.OPTIONAL_INTERNAL_REPORT_RECV_YN_TAG:
                    {
                        // A single byte read as a boolean.
                        reportRecvYn = NIOAsciiUtil.getBoolean( buf);
                        decodeSize += 1;
                        if(logger.isDebugEnabled()) {
                            logger.debug("[reportRecvYn={}] {}/{}", reportRecvYn, decodeSize, buf.remaining());
                        }
                        break;
                    }
    				case EMBPConst.OPTIONAL_INTERNAL_CLIENT_CODE_TAG :
    				{
    					// Goes through setClientCode, so clientCodeLen is recomputed from the 20
    					// characters as returned by StringUtil.nvl rather than read from the wire.
    					setClientCode(StringUtil.nvl( NIOAsciiUtil.getString( buf, 20)));
                        decodeSize += 20;
                        if(logger.isDebugEnabled()) {
                            logger.debug("[clientId={}] {}/{}", clientCode, decodeSize, buf.remaining());
                        }
    					break;
    				}
    				case EMBPConst.OPTIONAL_INTERNAL_CLIENT_GROUP_CODE_TAG:
                    {
                    	// The client group code is length-prefixed in both layouts, so this case
                    	// matches the later decoder.
                    	clientGroupCodeLen = NIOAsciiUtil.getInt( buf, 2);
                        decodeSize += 2;
                        if(logger.isDebugEnabled()) {
                            logger.debug("[clientGroupCodeLen={}] {}/{}", clientGroupCodeLen, decodeSize, buf.remaining());
                        }
                        clientGroupCode = StringUtil.nvl( NIOAsciiUtil.getString( buf, clientGroupCodeLen));
                        decodeSize += clientGroupCodeLen;
                        if(logger.isDebugEnabled()) {
                            logger.debug("[clientGroupCode={}] {}/{}", clientGroupCode, decodeSize, buf.remaining());
                        }
                        break;
                    }
    				case EMBPConst.OPTIONAL_INTERNAL_RS_ID_TAG:
    				{
    					// Fixed 20 characters, trimmed; setRsId then recomputes rsIdLen from the
    					// trimmed string.
    					setRsId((NIOAsciiUtil.getString( buf, 20)).trim());
    					decodeSize += 20;
    					if(logger.isDebugEnabled()) {
    						logger.debug("[rsId={}] {}/{}", rsId, decodeSize, buf.remaining());
    					}
    					break;
    				}
    				case EMBPConst.OPTIONAL_INTERNAL_CREDIT_KEY_TAG:
                    {
                    	// The credit key is length-prefixed in both layouts as well.
                    	creditKeyLen = NIOAsciiUtil.getInt( buf, 2);
                        decodeSize += 2;
                        if(logger.isDebugEnabled()) {
                            logger.debug("[creditKeyLen={}] {}/{}", creditKeyLen, decodeSize, buf.remaining());
                        }
                        
                        creditKey = StringUtil.nvl( NIOAsciiUtil.getString( buf, creditKeyLen));
                        decodeSize += creditKeyLen;
                        if(logger.isDebugEnabled()) {
                            logger.debug("[creditKey={}] {}/{}", creditKey, decodeSize, buf.remaining());
                        }
                        
                        break;
                    }
				    case EMBPConst.OPTIONAL_INTERNAL_USE_TRAN_INFO_TAG:
	                {
	                    useTranInfoYn =  NIOAsciiUtil.getBoolean( buf);
	                    decodeSize += 1;
	                    if(logger.isDebugEnabled()) {
	                        logger.debug("[useTranInfoYn={}] {}/{}", useTranInfoYn, decodeSize, buf.remaining());
	                    }
	                    break;
	                }
					case EMBPConst.OPTIONAL_INTERNAL_DIVISIONKEY_TAG:
					{
						// The division key reads its own payload and reports its size, which is
						// added to the running count; the key is appended, so a reused instance
						// that was not cleared keeps its earlier keys.
						EMBPduDivisionKey divisionKey = new EMBPduDivisionKey();
						decodeSize += divisionKey.decode(buf);
						
						if(logger.isDebugEnabled()) { 
							logger.debug("[divisionKey] {}/{}",decodeSize, buf.remaining());
						}
						divisionKeys.add(divisionKey);
	                    divisionKeyCnt = divisionKeys.size();
	                    break;
					}
    				default:
    				{
    					// An unknown code stops decoding; the catch below wraps it through
    					// createPduException like any other error.
    					throw new PduException("Unknown optional tag. "+optionalFieldCode);
    				}
    			}
    		}
       	}catch(Exception e){
   			// This catch also takes PduException, so every failure here, including an unknown tag,
   			// leaves with the buffer and byte count as context.
   			throw createPduException(e, buf, decodeSize, "decoding");
   		}
    	
    	return decodeSize;
    }

    /**
     * Writes the mandatory fields in the order decodeBodyV100 reads them, then optional tags in a
     * fixed order: rsId, bridge key, db queue key, client code, group code, credit key, tran info,
     * report flag, division keys, tran db queue key. The decoder accepts any tag order, but
     * getLengthV100 must add sizes under the same conditions.
     */
    private int encodeBodyV100( ByteBuffer buf)  throws PduException
    {
    	int encodeSize = 0;
    	
        try{
        	// reportType and mtReportcode are written without nvl, unlike bridgeId and the dates.
        	NIOAsciiUtil.putInt( buf, reportType, 1);
        	encodeSize += 1;
        	if(logger.isDebugEnabled()) {
            	logger.debug("[reportType={}] {}/{}", reportType, encodeSize, buf.remaining());
            }
        	NIOAsciiUtil.putString( buf, mtReportcode, 4);
        	encodeSize += 4;
        	if(logger.isDebugEnabled()) {
        		logger.debug("[mtReportcode={}] {}/{}", mtReportcode, encodeSize, buf.remaining());
            }
        	// A null bridgeId goes through StringUtil.nvl before being written 20 characters wide.
        	NIOAsciiUtil.putString( buf, StringUtil.nvl(bridgeId) , 20);
        	encodeSize += 20;
        	if(logger.isDebugEnabled()) {
            	logger.debug("[bridgeId={}] {}/{}", bridgeId, encodeSize, buf.remaining());
            }
        	// The prefix and the key's width both come from clientMsgKeyLen, so the key must be
        	// set through setClientMsgKey, setBridgeTag or a decode for the two to agree.
        	NIOAsciiUtil.putInt( buf, clientMsgKeyLen, 2);
        	encodeSize += 2;
        	if(logger.isDebugEnabled()) {
            	logger.debug("[clientMsgKeyLen={}] {}/{}", clientMsgKeyLen, encodeSize, buf.remaining());
            }
        	NIOAsciiUtil.putString( buf, clientMsgKey, clientMsgKeyLen);
        	encodeSize += clientMsgKeyLen;
        	if(logger.isDebugEnabled()) {
        		logger.debug("[clientMsgKey={}] {}/{}", clientMsgKey, encodeSize, buf.remaining());
        	}

        	// Four digits here; the later layout uses six for the same field.
        	NIOAsciiUtil.putInt( buf, recipientOrder, 4);
        	encodeSize += 4;
        	if(logger.isDebugEnabled()) {
            	logger.debug("[recipientOrder={}] {}/{}", recipientOrder, encodeSize, buf.remaining());
            }
        	NIOAsciiUtil.putInt( buf, recipientNumLen, 4);
        	encodeSize += 4;
        	if(logger.isDebugEnabled()) {
        		logger.debug("[recipientNumLen={}] {}/{}", recipientNumLen, encodeSize, buf.remaining());
        	}

        	// Width comes from recipientNumLen, the same value written as the prefix just before.
        	NIOAsciiUtil.putString( buf, recipientNum, recipientNumLen);
        	encodeSize += recipientNumLen;
        	if(logger.isDebugEnabled()) {
        		logger.debug("[recipientNum={}] {}/{}", recipientNum, encodeSize, buf.remaining());
        	}

        	NIOAsciiUtil.putInt( buf, carrier, 5);
        	encodeSize += 5;
        	if(logger.isDebugEnabled()) {
        		logger.debug("[carrier={}] {}/{}", carrier, encodeSize, buf.remaining());
        	}

        	// Each date is written 14 wide; for example "20120313135421" fills the field exactly.
        	NIOAsciiUtil.putString( buf, StringUtil.nvl(dateSent), 14);
        	encodeSize += 14;
        	if(logger.isDebugEnabled()) {
        		logger.debug("[dateSent={}] {}/{}", dateSent, encodeSize, buf.remaining());
        	}

        	NIOAsciiUtil.putString( buf, StringUtil.nvl(dateRslt), 14);
        	encodeSize += 14;
        	if(logger.isDebugEnabled()) {
        		logger.debug("[dateRslt={}] {}/{}", dateRslt, encodeSize, buf.remaining());
        	}
        	
        	NIOAsciiUtil.putString( buf, StringUtil.nvl(dateMtReport), 14);
        	encodeSize += 14;
            if(logger.isDebugEnabled()) {
                logger.debug("[dateMtReport={}] {}/{}", dateMtReport, encodeSize, buf.remaining());
            }
            
        	// This layout checks only the string, not rsIdLen, and writes rsId as a fixed 20
        	// characters after its tag.
        	if( rsId!=null && rsId.length() > 0 )
        	{
        		NIOAsciiUtil.putInt( buf, EMBPConst.OPTIONAL_INTERNAL_RS_ID_TAG, 4);	
        		encodeSize += 4;
        		if(logger.isDebugEnabled()) {
        			logger.debug("[OPTIONAL_BRIDGE_KEY_TAG={}] {}/{}", 2000, encodeSize, buf.remaining());
        		}
        		

        		NIOAsciiUtil.putString( buf, StringUtil.nvl(rsId),  20);
        		encodeSize += 20;
        		if(logger.isDebugEnabled()) {
        			logger.debug("[rsId={}] {}/{}", rsId, encodeSize, buf.remaining());
        		}
        	}
        	
        	if( bridgeKey!=null && bridgeKey.length() > 0 )
        	{
        		NIOAsciiUtil.putInt( buf, EMBPConst.OPTIONAL_INTERNAL_BRIDGE_KEY_TAG, 4);	
        		encodeSize += 4;
        		if(logger.isDebugEnabled()) {
        			logger.debug("[OPTIONAL_BRIDGE_KEY_TAG={}] {}/{}", 2000, encodeSize, buf.remaining());
        		}
        		
        		// Fixed 10 characters, whatever bridgeKeyLen holds.
        		NIOAsciiUtil.putString( buf, bridgeKey, 10);
        		encodeSize += 10;
        		if(logger.isDebugEnabled()) {
        			logger.debug("[bridgeKey={}] {}/{}", bridgeKey, encodeSize, buf.remaining());
        		}
        		
        	}

        	// Four-digit tag plus two digits, 6 bytes, only for a positive key.
        	if( dbQueKey > 0 )
        	{
        		NIOAsciiUtil.putInt( buf, EMBPConst.OPTIONAL_INTERNAL_DBQUE_KEY_TAG, 4);
        		encodeSize += 4;
        		if(logger.isDebugEnabled()) {
        			logger.debug("[OPTIONAL_INTERNAL_DBQUE_KEY_TAG={}] {}/{}", 2013, encodeSize, buf.remaining());
        		}
        		

        		NIOAsciiUtil.putInt( buf, dbQueKey, 2);
        		encodeSize += 2;
        		if(logger.isDebugEnabled()) {
        			logger.debug("[dbQueKey={}] {}/{}", dbQueKey, encodeSize, buf.remaining());
        		}
        		
        	}

        	if( clientCode!=null && clientCode.length() > 0 )
        	{
        		NIOAsciiUtil.putInt( buf, EMBPConst.OPTIONAL_INTERNAL_CLIENT_CODE_TAG, 4);
        		encodeSize += 4;
        		if(logger.isDebugEnabled()) {
        			logger.debug("[OPTIONAL_CLIENT_ID_TAG={}] {}/{}", 2003, encodeSize, buf.remaining());
        		}
        		

        		// Fixed 20 characters after the tag in this layout.
        		NIOAsciiUtil.putString( buf, clientCode, 20);
        		encodeSize += 20;
        		if(logger.isDebugEnabled()) {
        			logger.debug("[clientId={}] {}/{}", clientCode, encodeSize, buf.remaining());
        		}
        		
        	}
        	
    		// Both the string and the stored length must be positive; the stored length is then
    		// written as the prefix and used as the width.
    		if(clientGroupCode != null&&clientGroupCode.length() > 0 && clientGroupCodeLen > 0)
    		{
    			NIOAsciiUtil.putInt( buf, EMBPConst.OPTIONAL_INTERNAL_CLIENT_GROUP_CODE_TAG, 4);
    			encodeSize += 4;
    			if(logger.isDebugEnabled()) {
    				logger.debug("[OPTIONAL_INTERNAL_CLIENT_GROUP_CODE_TAG={}] {}/{}", 2009, encodeSize, buf.remaining());
    			}
    			NIOAsciiUtil.putInt( buf, clientGroupCodeLen, 2);
    			encodeSize += 2;
    			if(logger.isDebugEnabled()) {
    				logger.debug("[clientGroupCodeLen={}] {}/{}", clientGroupCodeLen, encodeSize, buf.remaining());
    			}
    			NIOAsciiUtil.putString( buf, clientGroupCode, clientGroupCodeLen);
    			encodeSize += clientGroupCodeLen;
    			if(logger.isDebugEnabled()) {
    				logger.debug("[clientGroupCode={}] {}/{}", clientGroupCode, encodeSize, buf.remaining());
    			}
    		}
    		
    		// Same rule as the group code: a non-empty string and a positive stored length.
    		if(creditKey != null && creditKey.length() > 0 && creditKeyLen > 0)
    		{
    			NIOAsciiUtil.putInt( buf, EMBPConst.OPTIONAL_INTERNAL_CREDIT_KEY_TAG, 4);
    			encodeSize += 4;
    			if(logger.isDebugEnabled()) {
    				logger.debug("[OPTIONAL_INTERNAL_CREDIT_KEY_TAG={}] {}/{}", 2011, encodeSize, buf.remaining());
    			}
    			
    			NIOAsciiUtil.putInt( buf, creditKeyLen, 2);
    			encodeSize += 2;
    			if(logger.isDebugEnabled()) {
    				logger.debug("[creditKeyLen={}] {}/{}", creditKeyLen, encodeSize, buf.remaining());
    			}
    			
    			NIOAsciiUtil.putString( buf, creditKey, creditKeyLen);
    			encodeSize += creditKeyLen;
    			if(logger.isDebugEnabled()) {
    				logger.debug("[creditKey={}] {}/{}", creditKey, encodeSize, buf.remaining());
    			}
    		}
    		
            // True is written as tag plus one boolean byte; false writes nothing.
            if( useTranInfoYn  )
            {
                NIOAsciiUtil.putInt( buf, EMBPConst.OPTIONAL_INTERNAL_USE_TRAN_INFO_TAG, 4);
                encodeSize += 4;
                if(logger.isDebugEnabled()) {
                	logger.debug("[OPTIONAL_INTERNAL_USE_TRAN_INFO_TAG={}] {}/{}", 2017, encodeSize, buf.remaining());
                }
                

                NIOAsciiUtil.putBoolean( buf, useTranInfoYn );
                encodeSize += 1;
                if(logger.isDebugEnabled()) {
                	logger.debug("[useTranInfoYn={}] {}/{}", useTranInfoYn, encodeSize, buf.remaining());
                }
                
            }
            
        	// Only the non-default false is written; true adds no bytes.
        	if( reportRecvYn == false )
        	{
        		NIOAsciiUtil.putInt( buf, EMBPConst.OPTIONAL_INTERNAL_REPORT_RECV_YN_TAG, 4);
        		encodeSize += 4;
        		if(logger.isDebugEnabled()) {
        			logger.debug("[OPTIONAL_REPORT_RECV_YN_TAG={}] {}/{}", 2004, encodeSize, buf.remaining());
        		}
        		

        		NIOAsciiUtil.putBoolean( buf, reportRecvYn );
        		encodeSize += 1;
        		if(logger.isDebugEnabled()) {
        			logger.debug("[reportRecvYn={}] {}/{}", reportRecvYn, encodeSize, buf.remaining());
        		}
        		
        	}
        	
        	// USER FIELDS
        	if(divisionKeys.size() > 0 && divisionKeyCnt > 0)
    		{
    			// Each key gets its own tag followed by the key's own encoding, whose returned
    			// size is added; the block runs only when the list is non-empty and divisionKeyCnt
    			// is positive.
    			int userFieldCnt = divisionKeys.size();
    			for(int i=0;i<userFieldCnt;i++)
    			{
    				NIOAsciiUtil.putInt( buf, EMBPConst.OPTIONAL_INTERNAL_DIVISIONKEY_TAG, 4);
    				encodeSize += 4;
    				if(logger.isDebugEnabled()) {
        				logger.debug("[OPTIONAL_DIVISIONKEY_TAG={}] {}/{}", 2007, encodeSize, buf.remaining());
        			}
    				
    				EMBPduDivisionKey divisoinKey = divisionKeys.get(i);
    				encodeSize += divisoinKey.encode(buf);
    				if(logger.isDebugEnabled()) {
        				logger.debug("[divisionKey[{}] {}/{}", i, encodeSize, buf.remaining());
        			}
    			}
    		}
        	
        	// Written after the division keys, as the last optional field.
        	if( tranDbQueKey > 0 )
        	{
        		NIOAsciiUtil.putInt( buf, EMBPConst.OPTIONAL_INTERNAL_TRANDBQUE_KEY_TAG, 4);
        		encodeSize += 4;
        		if(logger.isDebugEnabled()) {
        			logger.debug("[OPTIONAL_INTERNAL_TRANDBQUE_KEY_TAG={}] {}/{}", 2019, encodeSize, buf.remaining());
        		}
        		

        		NIOAsciiUtil.putInt( buf, tranDbQueKey, 2);
        		encodeSize += 2;
        		if(logger.isDebugEnabled()) {
        			logger.debug("[tranDbQueKey={}] {}/{}", tranDbQueKey, encodeSize, buf.remaining());
        		}
        		
        	}
        	
        }catch(Exception e){
        	// Any failure, a PduException included, is wrapped with the buffer and the bytes
        	// written so far.
        	throw createPduException(e, buf, encodeSize, "encoding");
        }
        
        return encodeSize;
    }
    
    /**
     * Reads the later layout: same as the 100 layout except that recipientOrder is six digits and
     * rsId, bridge key and client code are length-prefixed, with the length kept as read. The
     * fixed part is 88 bytes plus the two variable lengths, and the same empty-buffer loop end
     * applies.
     */
    private int decodeBodyV101(ByteBuffer buf) throws ib.frame.exception.PduException
    {
    	int decodeSize = 0;

    	try {
    		
    		reportType = NIOAsciiUtil.getInt( buf, 1);
    		decodeSize += 1;
    		if(logger.isDebugEnabled()) {
    			logger.debug("[reportType={}] {}/{}", reportType, decodeSize, buf.remaining());	
    		}

    		mtReportcode = (NIOAsciiUtil.getString( buf, 4)).trim();
    		decodeSize += 4;
    		if(logger.isDebugEnabled()) {
    			logger.debug("[mtReportcode={}] {}/{}", mtReportcode, decodeSize, buf.remaining());
    		}

    		bridgeId = (NIOAsciiUtil.getString( buf, 20)).trim();
    		decodeSize += 20;
    		if(logger.isDebugEnabled()) {
    			logger.debug("[bridgeId={}] {}/{}", bridgeId, decodeSize, buf.remaining());
    		}

    		clientMsgKeyLen = NIOAsciiUtil.getInt( buf, 2);
    		decodeSize += 2;
    		if(logger.isDebugEnabled()) {
    			logger.debug("[clientMsgKeyLen={}] {}/{}",clientMsgKeyLen, decodeSize, buf.remaining());
    		}

    		clientMsgKey = (NIOAsciiUtil.getString( buf, clientMsgKeyLen)).trim();
    		decodeSize += clientMsgKeyLen;
    		if(logger.isDebugEnabled()) {
    			logger.debug("[clientMsgKey={}] {}/{}", clientMsgKey, decodeSize, buf.remaining());
    		}

    		// Six digits here, against four in the 100 layout.
    		recipientOrder = NIOAsciiUtil.getInt( buf, 6);
    		decodeSize += 6;
    		if(logger.isDebugEnabled()) {
    			logger.debug("[recipientOrder={}] {}/{}", recipientOrder, decodeSize, buf.remaining());
    		}

    		recipientNumLen = NIOAsciiUtil.getInt( buf, 4);
    		decodeSize += 4;
    		if(logger.isDebugEnabled()) {
    			logger.debug("[recipientNumLen={}] {}/{}", recipientNumLen, decodeSize, buf.remaining());
    		}

    		recipientNum = NIOAsciiUtil.getString( buf, recipientNumLen).trim();

    		decodeSize += recipientNumLen;
    		if(logger.isDebugEnabled()) {
    			logger.debug("[recipientNum={}] {}/{}", recipientNum, decodeSize, buf.remaining());
    		}

    		carrier = NIOAsciiUtil.getInt( buf, 5);
    		decodeSize += 5;
    		if(logger.isDebugEnabled()) {
    			logger.debug("[carrier={}] {}/{}", carrier, decodeSize, buf.remaining());
    		}

    		dateSent = (NIOAsciiUtil.getString( buf, 14)).trim();
    		decodeSize += 14;
    		if(logger.isDebugEnabled()) {
    			logger.debug("[dateSent={}] {}/{}", dateSent , decodeSize, buf.remaining());
    		}

    		dateRslt = (NIOAsciiUtil.getString( buf, 14)).trim();
    		decodeSize += 14;
    		if(logger.isDebugEnabled()) {
    			logger.debug("[dateRslt={}] {}/{}", dateRslt , decodeSize, buf.remaining());
    		}

    		dateMtReport = (NIOAsciiUtil.getString( buf, 14)).trim();
    		decodeSize += 14;
    		if(logger.isDebugEnabled()) {
    			logger.debug("[dateMtReport={}] {}/{}", dateMtReport , decodeSize, buf.remaining());
    		}

    		//------------------------------------
    		// DECODE OPTIONAL FIELD
    		//------------------------------------
    		while( buf.hasRemaining() )
    		{
    			int optionalFieldCode = NIOAsciiUtil.getInt( buf, 4);
    			decodeSize += 4;
    			if(logger.isDebugEnabled()) {
    				logger.debug("[OptionalCode={}] {}/{}",  optionalFieldCode, decodeSize, buf.remaining());
    			}

    			switch( optionalFieldCode )
    			{
					case EMBPConst.OPTIONAL_INTERNAL_RS_ID_TAG:
					{
						// rsIdLen keeps the wire length while rsId is trimmed, so a later encode
						// writes the stored length, not the trimmed one.
						rsIdLen = NIOAsciiUtil.getInt( buf, 2);
						decodeSize += 2;
						if(logger.isDebugEnabled()) {
							logger.debug("[rsIdLen={}] {}/{}", rsIdLen, decodeSize, buf.remaining());
						}
						
						rsId = (NIOAsciiUtil.getString( buf, rsIdLen)).trim();
						decodeSize += rsIdLen;
						if(logger.isDebugEnabled()) {
							logger.debug("[rsId={}] {}/{}", rsId, decodeSize, buf.remaining());
						}
						
						break;
					}
    				case EMBPConst.OPTIONAL_INTERNAL_BRIDGE_KEY_TAG :
    				{
    					bridgeKeyLen = NIOAsciiUtil.getInt( buf, 2);
						decodeSize += 2;
						if(logger.isDebugEnabled()) {
							logger.debug("[bridgeKeyLen={}] {}/{}", bridgeKeyLen, decodeSize, buf.remaining());
						}
						
    					// The bridge key is passed through nvl rather than trimmed, and its length
    					// is the one read from the wire.
    					bridgeKey = StringUtil.nvl( NIOAsciiUtil.getString( buf, bridgeKeyLen));
    					decodeSize += bridgeKeyLen;
    					if(logger.isDebugEnabled()) {
    						logger.debug("[bridgeKey={}] {}/{}", bridgeKey, decodeSize, buf.remaining());
    					}
    					
    					break;
    				}
    				case EMBPConst.OPTIONAL_INTERNAL_DBQUE_KEY_TAG :
    				{
    					dbQueKey = NIOAsciiUtil.getInt( buf, 2);
    					decodeSize += 2;
    					if(logger.isDebugEnabled()) {
    						logger.debug("[dbQueKey={}] {}/{}", dbQueKey, decodeSize, buf.remaining());
    					}
    					
    					break;
    				}
    				case EMBPConst.OPTIONAL_INTERNAL_TRANDBQUE_KEY_TAG :
    				{
    					tranDbQueKey = NIOAsciiUtil.getInt( buf, 2);
    					decodeSize += 2;
    					if(logger.isDebugEnabled()) {
    						logger.debug("[tranDbQueKey={}] {}/{}", tranDbQueKey, decodeSize, buf.remaining());
    					}
    					
    					break;
    				}
    				case EMBPConst.OPTIONAL_INTERNAL_REPORT_RECV_YN_TAG:
                    {
                        reportRecvYn = NIOAsciiUtil.getBoolean( buf);
                        decodeSize += 1;
                        if(logger.isDebugEnabled()) {
                            logger.debug("[reportRecvYn={}] {}/{}", reportRecvYn, decodeSize, buf.remaining());
                        }
                        break;
                    }
    				case EMBPConst.OPTIONAL_INTERNAL_CLIENT_CODE_TAG :
    				{
    					// The client code length comes from the wire here, unlike the 100 decoder,
    					// which recomputes it through setClientCode.
    					clientCodeLen = NIOAsciiUtil.getInt( buf, 2);
						decodeSize += 2;
						if(logger.isDebugEnabled()) {
							logger.debug("[clientIdLen={}] {}/{}", clientCodeLen, decodeSize, buf.remaining());
						}
						clientCode = StringUtil.nvl(NIOAsciiUtil.getString( buf, clientCodeLen));
    					decodeSize += clientCodeLen;
    					if(logger.isDebugEnabled()) {
    						logger.debug("[clientId={}] {}/{}", clientCode, decodeSize, buf.remaining());
    					}
    					
    					break;
    				}
    				case EMBPConst.OPTIONAL_INTERNAL_CLIENT_GROUP_CODE_TAG:
                    {
                    	clientGroupCodeLen = NIOAsciiUtil.getInt( buf, 2);
                        decodeSize += 2;
                        if(logger.isDebugEnabled()) {
                            logger.debug("[clientGroupCodeLen={}] {}/{}", clientGroupCodeLen, decodeSize, buf.remaining());
                        }
                        clientGroupCode = StringUtil.nvl( NIOAsciiUtil.getString( buf, clientGroupCodeLen));
                        decodeSize += clientGroupCodeLen;
                        if(logger.isDebugEnabled()) {
                            logger.debug("[clientGroupCode={}] {}/{}", clientGroupCode, decodeSize, buf.remaining());
                        }
                        break;
                    }
    				case EMBPConst.OPTIONAL_INTERNAL_CREDIT_KEY_TAG:
                    {
                    	creditKeyLen = NIOAsciiUtil.getInt( buf, 2);
                    	decodeSize += 2;
                        if(logger.isDebugEnabled()) {
                            logger.debug("[creditKeyLen={}] {}/{}", creditKeyLen, decodeSize, buf.remaining());
                        }
                        
                        creditKey = StringUtil.nvl( NIOAsciiUtil.getString( buf, creditKeyLen));
                        decodeSize += creditKeyLen;
                        if(logger.isDebugEnabled()) {
                            logger.debug("[creditKey={}] {}/{}", creditKey, decodeSize, buf.remaining());
                        }
                        
                        break;
                    }
	                case EMBPConst.OPTIONAL_INTERNAL_USE_TRAN_INFO_TAG:
	                {
	                    useTranInfoYn =  NIOAsciiUtil.getBoolean( buf);
	                    decodeSize += 1;
	                    if(logger.isDebugEnabled()) {
	                        logger.debug("[useTranInfoYn={}] {}/{}", useTranInfoYn, decodeSize, buf.remaining());
	                    }
	                    break;
	                }
					case EMBPConst.OPTIONAL_INTERNAL_DIVISIONKEY_TAG:
					{
						// The division key decodes its own payload, as in the 100 decoder, and is
						// appended to the existing list.
						EMBPduDivisionKey divisionKey = new EMBPduDivisionKey();
						decodeSize += divisionKey.decode(buf);
						
						if(logger.isDebugEnabled()) { 
							logger.debug("[divisionKey] {}/{}",decodeSize, buf.remaining());
						}
						divisionKeys.add(divisionKey);
	                    divisionKeyCnt = divisionKeys.size();
	                    break;
					}
    				default:
    				{
    					// Unknown codes throw and are wrapped by the catch below.
    					throw new PduException("Unknown optional tag. "+optionalFieldCode);
    				}
    			}
    		}
       	}catch(Exception e){
   			// Wraps every failure, a PduException included, with the buffer position context.
   			throw createPduException(e, buf, decodeSize, "decoding");
   		}
    	
    	return decodeSize;
    }
    
    /**
     * Mirrors decodeBodyV101 field for field and writes the optional tags in the same order as
     * encodeBodyV100, with rsId, bridge key and client code length-prefixed.
     */
    private int encodeBodyV101( ByteBuffer buf)  throws PduException
    {
    	int encodeSize = 0;
    	
        try{
        	NIOAsciiUtil.putInt( buf, reportType, 1);
        	encodeSize += 1;
        	if(logger.isDebugEnabled()) {
            	logger.debug("[reportType={}] {}/{}", reportType, encodeSize, buf.remaining());
            }
        	NIOAsciiUtil.putString( buf, mtReportcode, 4);
        	encodeSize += 4;
        	if(logger.isDebugEnabled()) {
        		logger.debug("[mtReportcode={}] {}/{}", mtReportcode, encodeSize, buf.remaining());
            }
        	NIOAsciiUtil.putString( buf, StringUtil.nvl(bridgeId) , 20);
        	encodeSize += 20;
        	if(logger.isDebugEnabled()) {
            	logger.debug("[bridgeId={}] {}/{}", bridgeId, encodeSize, buf.remaining());
            }
        	NIOAsciiUtil.putInt( buf, clientMsgKeyLen, 2);
        	encodeSize += 2;
        	if(logger.isDebugEnabled()) {
            	logger.debug("[clientMsgKeyLen={}] {}/{}", clientMsgKeyLen, encodeSize, buf.remaining());
            }
        	NIOAsciiUtil.putString( buf, clientMsgKey, clientMsgKeyLen);
        	encodeSize += clientMsgKeyLen;
        	if(logger.isDebugEnabled()) {
        		logger.debug("[clientMsgKey={}] {}/{}", clientMsgKey, encodeSize, buf.remaining());
        	}

        	// Six digits, matching decodeBodyV101 and the 6 counted in getLengthV101.
        	NIOAsciiUtil.putInt( buf, recipientOrder, 6);
        	encodeSize += 6;
        	if(logger.isDebugEnabled()) {
            	logger.debug("[recipientOrder={}] {}/{}", recipientOrder, encodeSize, buf.remaining());
            }
        	NIOAsciiUtil.putInt( buf, recipientNumLen, 4);
        	encodeSize += 4;
        	if(logger.isDebugEnabled()) {
        		logger.debug("[recipientNumLen={}] {}/{}", recipientNumLen, encodeSize, buf.remaining());
        	}

        	NIOAsciiUtil.putString( buf, recipientNum, recipientNumLen);
        	encodeSize += recipientNumLen;
        	if(logger.isDebugEnabled()) {
        		logger.debug("[recipientNum={}] {}/{}", recipientNum, encodeSize, buf.remaining());
        	}

        	NIOAsciiUtil.putInt( buf, carrier, 5);
        	encodeSize += 5;
        	if(logger.isDebugEnabled()) {
        		logger.debug("[carrier={}] {}/{}", carrier, encodeSize, buf.remaining());
        	}

        	NIOAsciiUtil.putString( buf, StringUtil.nvl(dateSent), 14);
        	encodeSize += 14;
        	if(logger.isDebugEnabled()) {
        		logger.debug("[dateSent={}] {}/{}", dateSent, encodeSize, buf.remaining());
        	}

        	NIOAsciiUtil.putString( buf, StringUtil.nvl(dateRslt), 14);
        	encodeSize += 14;
        	if(logger.isDebugEnabled()) {
        		logger.debug("[dateRslt={}] {}/{}", dateRslt, encodeSize, buf.remaining());
        	}
        	
        	NIOAsciiUtil.putString( buf, StringUtil.nvl(dateMtReport), 14);
        	encodeSize += 14;
            if(logger.isDebugEnabled()) {
                logger.debug("[dateMtReport={}] {}/{}", dateMtReport, encodeSize, buf.remaining());
            }

        	// This layout also needs rsIdLen > 0, the same condition getLengthV101 uses.
        	if( rsId!=null && rsId.length() > 0 && rsIdLen > 0)
        	{	
        		NIOAsciiUtil.putInt( buf, EMBPConst.OPTIONAL_INTERNAL_RS_ID_TAG, 4);
        		encodeSize += 4;
        		if(logger.isDebugEnabled()) {
        			logger.debug("[OPTIONAL_INTERNAL_RS_ID_TAG={}] {}/{}", 2005, encodeSize, buf.remaining());
        		}
        		
        		NIOAsciiUtil.putInt( buf, rsIdLen, 2);
        		encodeSize += 2;
        		if(logger.isDebugEnabled()) {
        			logger.debug("[rsIdLen={}] {}/{}", rsIdLen, encodeSize, buf.remaining());
        		}
        		
        		// rsIdLen serves as both the prefix and the width.
        		NIOAsciiUtil.putString( buf, StringUtil.nvl(rsId),  rsIdLen);
        		encodeSize += rsIdLen;
        		if(logger.isDebugEnabled()) {
        			logger.debug("[rsId={}] {}/{}", rsId, encodeSize, buf.remaining());
        		}
        	}
        	
        	// Only the string is checked; bridgeKeyLen, written next, is the width. setBridgeKey
        	// keeps the two in step.
        	if( bridgeKey!=null && bridgeKey.length() > 0 )
        	{
        		NIOAsciiUtil.putInt( buf, EMBPConst.OPTIONAL_INTERNAL_BRIDGE_KEY_TAG, 4);	
        		encodeSize += 4;
        		if(logger.isDebugEnabled()) {
        			logger.debug("[OPTIONAL_BRIDGE_KEY_TAG={}] {}/{}", 2000, encodeSize, buf.remaining());
        		}
        		NIOAsciiUtil.putInt( buf, bridgeKeyLen, 2);
        		encodeSize += 2;
        		if(logger.isDebugEnabled()) {
        			logger.debug("[bridgeKeyLen={}] {}/{}", bridgeKeyLen, encodeSize, buf.remaining());
        		}
        		NIOAsciiUtil.putString( buf, bridgeKey, bridgeKeyLen);
        		encodeSize += bridgeKeyLen;
        		if(logger.isDebugEnabled()) {
        			logger.debug("[bridgeKey={}] {}/{}", bridgeKey, encodeSize, buf.remaining());
        		}
        		
        	}

        	if( dbQueKey > 0 )
        	{
        		NIOAsciiUtil.putInt( buf, EMBPConst.OPTIONAL_INTERNAL_DBQUE_KEY_TAG, 4);
        		encodeSize += 4;
        		if(logger.isDebugEnabled()) {
        			logger.debug("[OPTIONAL_INTERNAL_DBQUE_KEY_TAG={}] {}/{}", 2013, encodeSize, buf.remaining());
        		}
        		

        		NIOAsciiUtil.putInt( buf, dbQueKey, 2);
        		encodeSize += 2;
        		if(logger.isDebugEnabled()) {
        			logger.debug("[dbQueKey={}] {}/{}", dbQueKey, encodeSize, buf.remaining());
        		}
        		
        	}

        	// Needs a positive clientCodeLen as well as a non-empty string, matching
        	// getLengthV101.
        	if( clientCode!=null && clientCode.length() > 0 && clientCodeLen > 0)
        	{
        		NIOAsciiUtil.putInt( buf, EMBPConst.OPTIONAL_INTERNAL_CLIENT_CODE_TAG, 4);
        		encodeSize += 4;
        		if(logger.isDebugEnabled()) {
        			logger.debug("[OPTIONAL_CLIENT_ID_TAG={}] {}/{}", 2003, encodeSize, buf.remaining());
        		}
        		NIOAsciiUtil.putInt( buf, clientCodeLen, 2);
        		encodeSize += 2;
        		if(logger.isDebugEnabled()) {
        			logger.debug("[clientIdLen={}] {}/{}", clientCodeLen, encodeSize, buf.remaining());
        		}
        		NIOAsciiUtil.putString( buf, clientCode, clientCodeLen);
        		encodeSize += clientCodeLen;
        		if(logger.isDebugEnabled()) {
        			logger.debug("[clientId={}] {}/{}", clientCode, encodeSize, buf.remaining());
        		}
        		
        	}
        	
    		if(clientGroupCode != null&& clientGroupCode.length() > 0 && clientGroupCodeLen > 0)
    		{
    			NIOAsciiUtil.putInt( buf, EMBPConst.OPTIONAL_INTERNAL_CLIENT_GROUP_CODE_TAG, 4);
    			encodeSize += 4;
    			if(logger.isDebugEnabled()) {
    				logger.debug("[OPTIONAL_INTERNAL_CLIENT_GROUP_CODE_TAG={}] {}/{}", 2009, encodeSize, buf.remaining());
    			}
    			NIOAsciiUtil.putInt( buf, clientGroupCodeLen, 2);
    			encodeSize += 2;
    			if(logger.isDebugEnabled()) {
    				logger.debug("[clientGroupCodeLen={}] {}/{}", clientGroupCodeLen, encodeSize, buf.remaining());
    			}
    			NIOAsciiUtil.putString( buf, clientGroupCode, clientGroupCodeLen);
    			encodeSize += clientGroupCodeLen;
    			if(logger.isDebugEnabled()) {
    				logger.debug("[clientGroupCode={}] {}/{}", clientGroupCode, encodeSize, buf.remaining());
    			}
    		}
    		
    		if(creditKey != null && creditKey.length() > 0 && creditKeyLen > 0)
    		{
    			NIOAsciiUtil.putInt( buf, EMBPConst.OPTIONAL_INTERNAL_CREDIT_KEY_TAG, 4);
    			encodeSize += 4;
    			if(logger.isDebugEnabled()) {
    				logger.debug("[OPTIONAL_INTERNAL_CREDIT_KEY_TAG={}] {}/{}", 2011, encodeSize, buf.remaining());
    			}
    			
    			NIOAsciiUtil.putInt( buf, creditKeyLen, 2);
    			encodeSize += 2;
    			if(logger.isDebugEnabled()) {
    				logger.debug("[creditKeyLen={}] {}/{}", creditKeyLen, encodeSize, buf.remaining());
    			}
    			
    			NIOAsciiUtil.putString( buf, creditKey, creditKeyLen);
    			encodeSize += creditKeyLen;
    			if(logger.isDebugEnabled()) {
    				logger.debug("[creditKey={}] {}/{}", creditKey, encodeSize, buf.remaining());
    			}
    		}
    		
            if( useTranInfoYn  )
            {
                NIOAsciiUtil.putInt( buf, EMBPConst.OPTIONAL_INTERNAL_USE_TRAN_INFO_TAG, 4);
                encodeSize += 4;
                if(logger.isDebugEnabled()) {
                	logger.debug("[OPTIONAL_INTERNAL_USE_TRAN_INFO_TAG={}] {}/{}", 2017, encodeSize, buf.remaining());
                }
                

                NIOAsciiUtil.putBoolean( buf, useTranInfoYn );
                encodeSize += 1;
                if(logger.isDebugEnabled()) {
                	logger.debug("[useTranInfoYn={}] {}/{}", useTranInfoYn, encodeSize, buf.remaining());
                }
                
            }
            
        	if( reportRecvYn == false )
        	{
        		NIOAsciiUtil.putInt( buf, EMBPConst.OPTIONAL_INTERNAL_REPORT_RECV_YN_TAG, 4);
        		encodeSize += 4;
        		if(logger.isDebugEnabled()) {
        			logger.debug("[OPTIONAL_REPORT_RECV_YN_TAG={}] {}/{}", 2004, encodeSize, buf.remaining());
        		}
        		

        		NIOAsciiUtil.putBoolean( buf, reportRecvYn );
        		encodeSize += 1;
        		if(logger.isDebugEnabled()) {
        			logger.debug("[reportRecvYn={}] {}/{}", reportRecvYn, encodeSize, buf.remaining());
        		}
        		
        	}
        	
        	// USER FIELDS
        	if(divisionKeys.size() > 0 && divisionKeyCnt > 0)
    		{
    			// One tag per key, followed by the key's own encoding; the count check matches
    			// getLengthV101.
    			int userFieldCnt = divisionKeys.size();
    			for(int i=0;i<userFieldCnt;i++)
    			{
    				NIOAsciiUtil.putInt( buf, EMBPConst.OPTIONAL_INTERNAL_DIVISIONKEY_TAG, 4);
    				encodeSize += 4;
    				if(logger.isDebugEnabled()) {
        				logger.debug("[OPTIONAL_DIVISIONKEY_TAG={}] {}/{}", 2007, encodeSize, buf.remaining());
        			}
    				
    				EMBPduDivisionKey divisoinKey = divisionKeys.get(i);
    				encodeSize += divisoinKey.encode(buf);
    				if(logger.isDebugEnabled()) {
        				logger.debug("[divisionKey[{}] {}/{}", i, encodeSize, buf.remaining());
        			}
    			}
    		}
        	
        	
        	// Last optional field, written only when positive.
        	if( tranDbQueKey > 0 )
        	{
        		NIOAsciiUtil.putInt( buf, EMBPConst.OPTIONAL_INTERNAL_TRANDBQUE_KEY_TAG, 4);
        		encodeSize += 4;
        		if(logger.isDebugEnabled()) {
        			logger.debug("[OPTIONAL_INTERNAL_TRANDBQUE_KEY_TAG={}] {}/{}", 2019, encodeSize, buf.remaining());
        		}
        		

        		NIOAsciiUtil.putInt( buf, tranDbQueKey, 2);
        		encodeSize += 2;
        		if(logger.isDebugEnabled()) {
        			logger.debug("[tranDbQueKey={}] {}/{}", tranDbQueKey, encodeSize, buf.remaining());
        		}
        		
        	}
        	
        }catch(Exception e){
        	// Wraps any failure with the buffer and the bytes written so far.
        	throw createPduException(e, buf, encodeSize, "encoding");
        }
        
        return encodeSize;
    }

   
    /**
     * Saves the optional internal fields, clears them, encodes, then sets them back, so the
     * encoded bytes lack those tags while the object keeps its state. The restore goes through
     * setters, so length fields are recomputed from the strings; a clientGroupCodeLen set by hand
     * becomes the byte count again.
     */
    public int encodeInternalField( ByteBuffer buf)  throws PduException
    {
        int encodeSize = 0;

		// Optional Internal field 보관
		String rsId = this.getRsId();
		String bridgeKey = this.getBridgeKey();
		int dbQueKey = this.getDbQueKey();
		String clientCode = this.getClientCode();
		String clientGroupCode = this.getClientGroupCode();
		String creditKey = this.getCreditKey();
		boolean useTranInfoYn = this.getUseTranInfoYn();
		boolean reportRecvYn = this.getReportRecvYn();
		int divisionKeyCnt = this.divisionKeyCnt;
		// A copy is needed because clearInternalField empties the current list in place; without
		// it the restored list would be empty.
		List<EMBPduDivisionKey> divisionKeys = new ArrayList<EMBPduDivisionKey>(this.divisionKeys);
		int tranDbQueKey = this.getTranDbQueKey();

		// After this call the encoder sees only defaults, for which it writes no optional tags.
		clearInternalField();
		encodeSize += encode(buf);

		// 보관한 Internal Field 복원.
		this.setRsId(rsId);
		this.setBridgeKey(bridgeKey);
		this.setDbQueKey(dbQueKey);
		this.setClientCode(clientCode);
		this.setClientGroupCode(clientGroupCode);
		this.setCreditKey(creditKey);
		this.setUseTranInfoYn(useTranInfoYn);
		this.setReportRecvYn(reportRecvYn);
		// Both the count and the list are restored directly, since no setter covers them.
		this.divisionKeyCnt = divisionKeyCnt;
		// The object now holds the copied list, not the one it had before this call.
		this.divisionKeys = divisionKeys;
		this.setTranDbQueKey(tranDbQueKey);

    	return encodeSize;
    }
    
    /**
     * Runs the same save, clear, encode and restore sequence as the one-argument form.
     */
    public int encodeInternalField(ByteBuffer buf, int version) throws PduException
    {
        int encodeSize = 0;

		// Optional Internal field 보관
		String rsId = this.getRsId();
		String bridgeKey = this.getBridgeKey();
		int dbQueKey = this.getDbQueKey();
		String clientCode = this.getClientCode();
		String clientGroupCode = this.getClientGroupCode();
		String creditKey = this.getCreditKey();
		boolean useTranInfoYn = this.getUseTranInfoYn();
		boolean reportRecvYn = this.getReportRecvYn();
		int divisionKeyCnt = this.divisionKeyCnt;
		// Copied for the same reason as in the other overload: clearInternalField empties the list
		// in place.
		List<EMBPduDivisionKey> divisionKeys = new ArrayList<EMBPduDivisionKey>(this.divisionKeys);
		int tranDbQueKey = this.getTranDbQueKey();

		clearInternalField();
		encodeSize += encode(buf);

		// 보관한 Internal Field 복원.
		this.setRsId(rsId);
		this.setBridgeKey(bridgeKey);
		this.setDbQueKey(dbQueKey);
		this.setClientCode(clientCode);
		this.setClientGroupCode(clientGroupCode);
		this.setCreditKey(creditKey);
		this.setUseTranInfoYn(useTranInfoYn);
		this.setReportRecvYn(reportRecvYn);
		this.divisionKeyCnt = divisionKeyCnt;
		this.divisionKeys = divisionKeys;
		this.setTranDbQueKey(tranDbQueKey);

    	return encodeSize;
    }

    /**
     * Resets the optional internal fields to the values the encoders leave out: null strings with
     * -1 lengths, reportRecvYn true, dbQueKey 0, useTranInfoYn false, count -1 and an empty list.
     * Mandatory body fields are left as they are.
     */
    public void clearInternalField()
    {
    	setRsId(null);
		setBridgeKey(null);
		setClientCode(null);
		setClientGroupCode(null);
		setReportRecvYn(true);
		setCreditKey(null);
		setDbQueKey(0);
		setUseTranInfoYn(false);
		divisionKeyCnt = -1;
		divisionKeys.clear();
	}

    /*
     * PDU의 전체 길이를 반환
     * Return the Pdu Length
     */
    public int getLength()
    {
    	// Picks the layout from the stored version, the same choice the no-argument encode makes.
    	if( getPduVersion() <= EMBPConst.EMBP_VERSION_100 )
    		return getLengthV100();
    	else
    		return getLengthV101();
    }

    /**
     * Picks the layout from the argument, as encode(buf, version) does.
     */
    public int getLength(int version)
    {
    	if( version <= EMBPConst.EMBP_VERSION_100 )
    		return getLengthV100();
    	else
    		return getLengthV101();
    }
    
    /**
     * Header length plus a fixed 86 bytes plus the two variable lengths; with a one-byte key and
     * an 11-byte number that is 98 plus the header. Each optional field adds a 4-byte tag and its
     * payload, under the same conditions as encodeBodyV100.
     */
    private int getLengthV100()
    {
    	int length = 0;

    	length += getHeaderLength();
		length += (1 + 4 + 20 + 2 + clientMsgKeyLen + 4 + 4 + recipientNumLen + 5 + 14 + 14+14);
		
		if( rsId != null && rsId.length() > 0 && rsIdLen > 0 )
		{
			// rsId is written with a fixed 20-character width in this layout.
			length += (4 + 20);	
		}
		
		if( bridgeKey != null && bridgeKey.length() > 0 && bridgeKeyLen > 0 )
		{
			// The bridge key takes a fixed 10 characters.
			length += (4 + 10);	
		}
		

		if( dbQueKey > 0 )
		{
			// Tag 4 plus two digits.
			length += 6;
		}
		
		if( clientCode != null && clientCode.length() > 0 && clientCodeLen > 0)
		{
			// The client code takes a fixed 20 characters.
			length += (4 + 20);	
		}
		
		if(clientGroupCode != null && clientGroupCode.length() > 0 && clientGroupCodeLen > 0)
		{
			length += (4 + 2 + clientGroupCodeLen);	
		}
		
		if(creditKey != null && creditKey.length() > 0 && creditKeyLen > 0)
		{
			length += (4 + 2 + creditKeyLen);	
		}
		
        if( useTranInfoYn  )
        {
            // Tag 4 plus one boolean byte; the same 5 applies to the report flag below.
            length +=  5;
        }
        
	   	if( reportRecvYn == false )
    	{
	   		length += 5;
    	}
	   	
	   	// Each key adds its 4-byte tag plus its own getLength.
	   	if(divisionKeys.size() > 0 && divisionKeyCnt > 0)
	   	{
	   		int divisionKeyCount = divisionKeys.size();
	   		for(int i = 0;i<divisionKeyCount;i++)
	   		{
	   			length += 4;
	   			EMBPduDivisionKey divisoinKey = divisionKeys.get(i);
	   			length +=  divisoinKey.getLength();
	   		}
	   	}

		if( tranDbQueKey > 0 )
		{
			length += 6;
		}

		return length;
    }
    
    /**
     * Header length plus a fixed 88 bytes plus the two variable lengths; with a one-byte key and
     * an 11-byte number that is 100 plus the header. The length-prefixed optional fields each add
     * 4 + 2 + their stored length.
     */
    private int getLengthV101()
    {
    	int length = 0;

    	length += getHeaderLength();
		length += (1 + 4 + 20 + 2 + clientMsgKeyLen + 4 + 6 + recipientNumLen + 5 + 14 + 14+14);
		
		if( rsId != null && rsId.length() > 0 && rsIdLen > 0 )
		{
			// For example, an 8-byte rsId adds 4 + 2 + 8 = 14.
			length += (4 + 2+ rsIdLen);	
		}
		
		if( bridgeKey != null && bridgeKey.length() > 0 && bridgeKeyLen > 0 )
		{
			// The stored bridgeKeyLen is counted, as encodeBodyV101 uses it for the width.
			length += (4 + 2 + bridgeKeyLen);	
		}
		

		if( dbQueKey > 0 )
		{
			length += 6;
		}
		
		if( clientCode != null && clientCode.length() > 0 && clientCodeLen > 0)
		{
			// The tag, a two-digit prefix and the client code's bytes.
			length += (4  +2 +clientCodeLen);	
		}
		
		if(clientGroupCode != null && clientGroupCode.length() > 0 && clientGroupCodeLen > 0)
		{
			length += (4 + 2 +clientGroupCodeLen);	
		}
		
		if(creditKey != null && creditKey.length() > 0 && creditKeyLen > 0)
		{
			length += (4 + 2 + creditKeyLen);	
		}
		
        if( useTranInfoYn  )
        {
            length +=  5;
        }
        
	   	if( reportRecvYn == false )
    	{
	   		length += 5;
    	}
	   	
	   	// Same division key sum as the 100 layout.
	   	if(divisionKeys.size() > 0 && divisionKeyCnt > 0)
	   	{
	   		int divisionKeyCount = divisionKeys.size();
	   		for(int i = 0;i<divisionKeyCount;i++)
	   		{
	   			length += 4;
	   			EMBPduDivisionKey divisoinKey = divisionKeys.get(i);
	   			length +=  divisoinKey.getLength();
	   		}
	   	}

		if( tranDbQueKey > 0 )
		{
			// Tag 4 plus two digits.
			length += 6;
		}

		return length;
    }

    // TEST
    public static void main( String[] args)
    {
    	// The constructor sets version 101, so this sample uses the later layout; only mandatory
    	// fields are set and every optional field keeps its default, so no optional tags are
    	// written.
    	EMBPduMtReportReq request = new EMBPduMtReportReq();

        request.setReportType(0);
        request.setMtReportcode("1000");
        request.setBridgeId("BR1");
        request.setClientMsgKey("1");
        request.setRecipientOrder(0);
        request.setRecipientNum("01000001234");
        request.setCarrier(10001);
        request.setDateSent("20120313135421");
        request.setDateRslt("20120313135426");
        request.setDateMtReport("20120313135428");
        
        try{
        	// Prints the output of the superclass's getPacketDump for this request; a PduException
        	// is printed as a stack trace.
        	System.out.println(getPacketDump(request) );
        }catch(PduException e ){
        	e.printStackTrace();
        }
    }

}
