package ib.pdu.emma;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

import java.util.Vector;

/**
 * ATTACH_FILE_KEYS
 * list of attach file carrier and key pairs
 */
public class IBPduAttachFileKeys extends IBPdu {
	private int attachFileCnt;	// IIB_MSG_FIELD_ATTACH_FILE_CNT
	private Vector<AttachFileKey> attachFileKeyList;

	/**
	 * 생성자
	 */
	public IBPduAttachFileKeys(){
		this.init();
	}

	/**
	 * 초기화
	 */
	@Override
	public void init() {
		super.init();
		attachFileCnt = -1;		
		attachFileKeyList = new Vector<AttachFileKey>();
	}

	/**
	 * 버퍼를 clear한다.
	 */
	@Override
	public void clear() {
		attachFileCnt = -1;
		attachFileKeyList.clear();
	}
	
	/**
	 * add attach file key to the list
	 * @param carrier		attach file carrier to be set
	 * @param attachFileKey		attach file key to be set
	 */
	public boolean add(int carrier, String attachFileKey) {
		// The key must not be null. length() and encodePacket call getBytes on it.
		return this.attachFileKeyList.add( new AttachFileKey( carrier, attachFileKey));
	}
	
	/**
	 * number of elements in list
	 */
	public int size() {
    	return attachFileKeyList.size();
	}
	
	/**
	 * get attachFileKeyList
	 * @return		attachFileKeyList
	 */
	public Vector<AttachFileKey> getAttachFileKeyList() {
		return(this.attachFileKeyList);
	}
	/**
	 * get attach file key at index
	 * @return		attach file key
	 */
	public AttachFileKey getAttachFileKey(int index) {
		return(this.attachFileKeyList.get(index));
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
        // Per entry: carrier (4), key length (2), key bytes, with no tags. Example: keys of 5 and
        // 7 bytes give 4 + (4+2+5) + (4+2+7) = 28.
        this.bodyLen = 0;
        this.bodyLen += Integer.BYTES;							// IIB_MSG_FIELD_ATTACH_FILE_CNT
        
        for ( int i=0; i<this.attachFileKeyList.size(); i++) {
            this.bodyLen += Integer.BYTES;							// IIB_MSG_FIELD_ATTACH_FILE_CARRIER
            this.bodyLen += Short.BYTES;							// IIB_MSG_FIELD_ATTACH_FILE_KEY
            // Byte count in the default charset, the same conversion the encoder uses.
            this.bodyLen += this.attachFileKeyList.elementAt(i).getAttachFileKey().getBytes().length; // IIB_MSG_FIELD_ATTACH_FILE_KEY
        }
		
        return this.bodyLen;
	}

	// --------------------------------------------------------------------------------
	// encode PDU packet
	// --------------------------------------------------------------------------------

	/**
	 * pdu encoding process
	 * return			encoding
	 */
	@Override
	public byte[] encodePacket() throws PduException {
        int  curPos = 0;

        // packet 버퍼 길이 계산
        int len = this.length();
        this.sendBuf = new byte[ len];

        // tag : IIB_MSG_FIELD_ATTACH_FILE_CNT
        curPos = this.encode( ByteUtil.intToByte( this.attachFileKeyList.size()), this.sendBuf, curPos, Integer.BYTES);

        // encode AttachFileKey list
        for ( int i=0;i<this.attachFileKeyList.size(); i++) {
        	int iCarrier = this.attachFileKeyList.elementAt(i).getCarrier();
            String strFileKey = this.attachFileKeyList.elementAt(i).getAttachFileKey();
            curPos = this.encode( ByteUtil.intToByte(iCarrier), this.sendBuf, curPos, Integer.BYTES);
            // The cast keeps only the low 16 bits, so a key's byte length must fit in a short.
            curPos = this.encode( ByteUtil.shortToByte((short)strFileKey.getBytes().length), this.sendBuf, curPos, Short.BYTES);
            curPos = this.encode( strFileKey.getBytes(), this.sendBuf, curPos, strFileKey.getBytes().length);
            logger.debug("[ATTACH_FILE_KEYS] encoded attachFileKey: {}", strFileKey);
        }

		return this.sendBuf;
	}

	// --------------------------------------------------------------------------------
	// decode PDU packet
	// --------------------------------------------------------------------------------

	/**
	 * pdu decoding process
	 * return			decoding
	 */
	@Override
	public boolean decodePacket() throws PduException {
        int pos = 0;
        int iCarrier = -1;
        byte[] bTemp = null;
        
        // tag : IIB_MSG_FIELD_ATTACH_FILE_CNT
        bTemp = this.getNext( pos, Integer.BYTES);
        this.attachFileCnt = ByteUtil.getInt( bTemp, 0);
        pos += Integer.BYTES;
        logger.debug("[ATTACH_FILE_KEYS] pos: {}, decoded attachFileCnt: {}", pos, this.attachFileCnt);

        // attach file keys
        for( int i=0; i<this.attachFileCnt; i++) {
        	bTemp = this.getNext( pos, Integer.BYTES);
        	iCarrier = ByteUtil.getInt( bTemp, 0);
            pos += Integer.BYTES;

			IBField field = this.getNextLV(25296948, pos, Short.BYTES);
            // getNextLV does not move pos, so pos is advanced here past the 2-byte prefix and the
            // key bytes.
            pos += field.getLVLength(Short.BYTES);
			// The key is trimmed on decode, so leading and trailing whitespace does not survive a
			// round trip.
			this.attachFileKeyList.add(new AttachFileKey(iCarrier, field.getString(true)));
            logger.debug("[ATTACH_FILE_KEYS] pos: {}, decoded attachFileKey: {}", pos, field.getString(true));
		}

        return true;
	}
}

// eof
