package ib.pdu.emma;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

/**
 * ATTACH_FILE_INFO
 * attach file carrier, key, name, size and content
 */
public class IBPduAttachFileInfo extends IBPdu {
	/**
	 * Body layout with no tags: carrier (4), key length (2) + key, name length (2) + name, size
	 * (4), content length (4) + content. length(), encodePacket and decodePacket must follow this
	 * same order.
	 */
	private int attachFileCarrier;				// IIB_MSG_FIELD_ATTACH_FILE_CARRIER
	private IBField attachFileKey;				// IIB_MSG_FIELD_ATTACH_FILE_KEY
	private IBField attachFileName;				// IIB_MSG_FIELD_ATTACH_FILE_NAME
	private int attachFileSize;					// IIB_MSG_FIELD_ATTACH_FILE_SIZE
	private IBField attachFileContent;			// IIB_MSG_FIELD_ATTACH_FILE_CONTENT
	
    /**
     * 생성자
     */
    public IBPduAttachFileInfo(){
    	this.init();
    }

    /**
     * 초기화 함수
     */
    @Override
    public void init() {
    	super.init();
    	
    	// 멤버변수 초기화
    	this.attachFileCarrier = -1;
    	// length() rejects the null fields and a size below 1. The carrier's -1 is not checked and
    	// would be sent as is.
    	this.attachFileKey = null;
    	this.attachFileName = null;
    	this.attachFileSize = -1;
        this.attachFileContent = null;
    }
    
    /**
     * 버퍼를 clear한다.
     */
    @Override
    public void clear() {
        super.clear();

        // 멤버변수 초기화
        this.attachFileCarrier = -1;
    	this.attachFileKey = null;
    	this.attachFileName = null;
    	this.attachFileSize = -1;
        this.attachFileContent = null;
    }
    
    /**
     * set attach file carrier
     * @param attachFileCarrier		attach file carrier to be set
     */
    public void setAttachFileCarrier(int attachFileCarrier) {
    	this.attachFileCarrier = attachFileCarrier;
    }
    
    /**
     * get attach file carrier
     * @return		attach file carrier
     */
    public int getAttachFileCarrier() {
        return(this.attachFileCarrier);
    }
    
    /**
     * set attach file key (IBField object)
     * @param attachFileKey			attach file key to be set
     */
    public void setAttachFileKey(IBField attachFileKey) {
    	this.attachFileKey = attachFileKey;
    }
    
    /**
     * set attach file key (String)
     * @param attachFileKey			attach file key to be set
     */
    public void setAttachFileKey(String attachFileKey) {
    	// The length is the key's byte count in the default charset, not its character count. A
    	// null argument throws.
    	this.attachFileKey = new IBField(PduConst.TC_ATTACH_FILE_KEY, attachFileKey.getBytes().length, attachFileKey.getBytes());
    }
    
    /**
     * get attach file key
     * @return		attach file key
     */
    public IBField getAttachFileKey() {
        return(this.attachFileKey);
    }
    
    /**
     * set attach file name (IBField object)
     * @param attachFileName		attach file name to be set
     */
    public void setAttachFileName(IBField attachFileName) {
    	this.attachFileName = attachFileName;
    }
    
    /**
     * set attach file name (String)
     * @param attachFileName		attach file name to be set
     */
    public void setAttachFileName(String attachFileName) {
    	this.attachFileName = new IBField(25296914, attachFileName.getBytes().length, attachFileName.getBytes());
    }
    
    /**
     * get attach file name
     * @return		attach file name
     */
    public IBField getAttachFileName() {
        return(this.attachFileName);
    }
    
    /**
     * set attach file size
     * @param attachFileSize		attach file size to be set
     */
    public void setAttachFileSize(int attachFileSize) {
    	this.attachFileSize = attachFileSize;
    }
    
    /**
     * get attach file size
     * @return		attach file size
     */
    public int getAttachFileSize() {
        return(this.attachFileSize);
    }
    
    /**
     * set attach file content (IBField object)
     * @param attachFileContent			attach file content to be set
     */
    public void setAttachFileContent(IBField attachFileContent) {
    	this.attachFileContent = attachFileContent;
    }
    
    /**
     * set attach file content (byte[])
     * @param attachFileContent			attach file content to be set
     */
    public void setAttachFileContent(byte[] attachFileContent) {
    	this.attachFileContent = new IBField(25296914, attachFileContent.length, attachFileContent);
    }
    
    /**
     * get attach file content
     * @return		attach file content
     */
    public IBField getAttachFileContent() {
        return(this.attachFileContent);
    }
    
    // --------------------------------------------------------------------------------
    // packet length
    // --------------------------------------------------------------------------------

    /**
     * pdu packet length process
     * return			pdu packet length
     */
	@Override
	public int length() throws PduException {
		// Validation lives here, so encodePacket throws PduException before allocating anything
		// when a required field is missing or empty.
		if( this.attachFileKey == null || this.attachFileKey.getLen() < 1) {
			throw new PduException( "E912", "The attachFileKey is required.");
		}
		if( this.attachFileName == null || this.attachFileName.getLen() < 1) {
			throw new PduException( "E912", "The attachFileName is required.");
		}
		if( this.attachFileSize < 1) {
			throw new PduException( "E913", "The attachFileSize is required.");
		}
		if( this.attachFileContent == null || this.attachFileContent.getLen() < 1) {
			throw new PduException( "E913", "The attachFileContent is required.");
		}
		
		// Recomputed from scratch on every call. Example: key 10 bytes, name 8 bytes, content 1000
		// bytes give 4 + (2+10) + (2+8) + 4 + (4+1000) = 1034.
		this.bodyLen = 0;
        this.bodyLen += Integer.BYTES;// IIB_MSG_FIELD_ATTACH_FILE_CARRIER : 4
        this.bodyLen += this.attachFileKey.getLVLength(Short.BYTES);
        this.bodyLen += this.attachFileName.getLVLength(Short.BYTES);
        this.bodyLen += Integer.BYTES; 	// IIB_MSG_FIELD_ATTACH_FILE_SIZE
        this.bodyLen += this.attachFileContent.getLVLength( Integer.BYTES);
        
        return this.bodyLen;
	}

    // --------------------------------------------------------------------------------
    // encode PDU packet
    // --------------------------------------------------------------------------------

    /**
     * pdu encoding process
     * @return		 encoding
     * @throws PduException encoding error...
     */
    @Override
    public byte[] encodePacket() throws PduException {
        int  curPos = 0;

        // packet 버퍼 길이 계산
        int len = this.length();
        // The buffer is sized exactly to length(). Each step below must advance by the same amount
        // that length() counted.
        sendBuf = new byte[ len];

        // tag : IIB_MSG_FIELD_ATTACH_FILE_CARRIER
        curPos = this.encode( ByteUtil.intToByte(attachFileCarrier), sendBuf, curPos, Integer.BYTES);
        logger.debug("[ATTACH_FILE_INFO] encoded attachFileCarrier[{}]: {}", Integer.BYTES, this.attachFileCarrier);
        
        // tag : IIB_MSG_FIELD_ATTACH_FILE_KEY
        curPos = this.encodeLV( this.attachFileKey, sendBuf, curPos, Short.BYTES);
        logger.debug("[ATTACH_FILE_INFO] encoded attachFileKey[{}]: {}", this.attachFileKey.getLen(), this.attachFileKey.getString(true));

        // tag : IIB_MSG_FIELD_ATTACH_FILE_NAME
        curPos = this.encodeLV( this.attachFileName, sendBuf, curPos, Short.BYTES);
        logger.debug("[ATTACH_FILE_INFO] encoded attachFileName[{}]: {}", this.attachFileName.getLen(), this.attachFileName.getString(true));
 		
        // tag : IIB_MSG_FIELD_ATTACH_FILE_SIZE
        curPos = this.encode( ByteUtil.intToByte(attachFileSize), sendBuf, curPos, Integer.BYTES);
        logger.debug("[ATTACH_FILE_INFO] encoded attachFileSize[{}]: {}", Integer.BYTES, this.attachFileSize);

        // tag : IIB_MSG_FIELD_ATTACH_FILE_CONTENT
        curPos = this.encodeLV( this.attachFileContent, sendBuf, curPos, Integer.BYTES);
        if ( logger.isDebugEnabled()) {
	        // Only the content length is logged, never the content bytes.
	        logger.debug("[ATTACH_FILE_INFO] encoded attachFileContent[{}]", this.attachFileContent.getLen());
        }

        return sendBuf;
    }

    // --------------------------------------------------------------------------------
    // decode PDU packet
    // --------------------------------------------------------------------------------

    /**
     * pdu decoding process
     * @return		  decoding result
     * @throws PduException decoding error...
     */
    @Override
    public boolean decodePacket() throws PduException {
        // Reads from bodyBuf, which must be set first through setBodyBuf. Input that is too short
        // throws IndexOutOfBoundsException from getNext instead of returning false.
        int pos = 0;

        // tag : IIB_MSG_FIELD_ATTACH_FILE_CARRIER        
    	this.attachFileCarrier = ByteUtil.getInt( this.getNext( pos, Integer.BYTES), 0);
        pos += Integer.BYTES;
        logger.debug("[ATTACH_FILE_INFO] pos: {}, decoded attachFileCarrier: {}", pos, this.attachFileCarrier);

        // tag : IIB_MSG_FIELD_ATTACH_FILE_KEY
    	this.attachFileKey = this.getNextLV( PduConst.TC_ATTACH_FILE_KEY, pos, Short.BYTES);
        // getNextLV does not move pos, so pos is advanced here past the 2-byte prefix and the key
        // bytes.
        pos += attachFileKey.getLVLength(Short.BYTES);
        logger.debug("[ATTACH_FILE_INFO] pos: {}, decoded mtResCode: {}", pos, this.attachFileKey.getString(true));

        // tag : IIB_MSG_FIELD_ATTACH_FILE_NAME
    	this.attachFileName = this.getNextLV( PduConst.TC_ATTACH_FILE_NAME, pos, Short.BYTES);
        pos += attachFileName.getLVLength(Short.BYTES);
        logger.debug("[ATTACH_FILE_INFO] pos: {}, decoded attachFileName: {}", pos, this.attachFileName.getString(true));

        // tag : IIB_MSG_FIELD_ATTACH_FILE_SIZE        
    	this.attachFileSize = ByteUtil.getInt( this.getNext( pos, Integer.BYTES), 0);
        pos += Integer.BYTES;
        logger.debug("[ATTACH_FILE_INFO] pos: {}, decoded attachFileSize: {}", pos, this.attachFileSize);

        // tag : IIB_MSG_FIELD_ATTACH_FILE_CONTENT
    	this.attachFileContent = this.getNextLV( PduConst.TC_ATTACH_FILE_CONTENT, pos, Integer.BYTES);
        pos += attachFileContent.getLVLength(Integer.BYTES);
        if ( logger.isDebugEnabled()) {
	        logger.debug("[ATTACH_FILE_INFO] pos: {}, decoded attachFileContent[{}]", pos, this.attachFileContent.getLen());
        }

        return true;
    }

    /**
     * Content is not printed. A null key or name ends the output early and is logged through the
     * catch.
     */
    public void printError() {
    	try {
    		/**
    		 * print pdu packet field contents(for debugging)
    		 */    		
    		logger.error("attachFileCarrier : {}", this.attachFileCarrier);
    		logger.error("attachFileKey     : {}", this.attachFileKey.getString(true));
    		logger.error("attachFileName    : {}", this.attachFileName.getString(true));
    		logger.error("attachFileSize    : {}", this.attachFileSize);
    	} catch( Exception e) {
    		logger.error("Exception occurred when printing Error", e);
    	}    	
    }

}

// eof
