package ib.pdu.emma;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

import java.util.Vector;

/**
 * MULTI_ATTACH_FILE_INFO
 * list of attach file information
 */
public class IBPduAttachFileInfos extends IBPdu {
	/**
	 * Holds only the count read by decodePacket. Encoding writes the current list size instead.
	 */
	private int attachFileCnt;	// IIB_MSG_FIELD_ATTACH_FILE_CNT
	private Vector<IBPduAttachFileInfo> attachFileInfoList;

	/**
	 * 생성자
	 */
	public IBPduAttachFileInfos(){
		this.init();
	}

	/**
	 * 초기화
	 */
	@Override
	public void init() {
		super.init();
		this.attachFileCnt = -1;		
		this.attachFileInfoList = new Vector<IBPduAttachFileInfo>();
	}

	/**
	 * 버퍼를 clear한다.
	 */
	@Override
	public void clear() {
		this.attachFileCnt = -1;
		this.attachFileInfoList.clear();
	}
	
	/**
	 * add attach file information to the list
	 * @param attachFileInfo		attach file information to be added
	 */
	public boolean add(IBPduAttachFileInfo attachFileInfo) {
		// The entry must be complete. length() on each entry throws when a required field is
		// missing, and that fails the whole encode.
		return this.attachFileInfoList.add( attachFileInfo);
	}

	/**
	 * number of elements in list
	 */
	public int size() {
    	return this.attachFileInfoList.size();
	}
	
	/**
	 * get attachFileInfoList
	 * @return		attachFileInfoList
	 */
	public Vector<IBPduAttachFileInfo> getAttachFileInfoList() {
		return(this.attachFileInfoList);
	}
	/**
	 * get attach file information at index
	 * @return		attach file information
	 */
	public IBPduAttachFileInfo getAttachFileInfo(int index) {
		return(this.attachFileInfoList.get(index));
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
        // Each entry adds an 8-byte tag and length header plus its own body. Example: bodies of
        // 1034 and 500 bytes give 4 + (8+1034) + (8+500) = 1554.
        this.bodyLen = 0;
        this.bodyLen += Integer.BYTES;// IIB_MSG_FIELD_ATTACH_FILE_CNT
        
        for ( int i=0; i<this.attachFileInfoList.size(); i++) {
                IBPduAttachFileInfo info = this.attachFileInfoList.elementAt(i);

                this.bodyLen += Integer.BYTES;	// Tag IIB_MSG_FIELD_ATTACH_FILE_INFO
                this.bodyLen += Integer.BYTES;  // Length
                this.bodyLen += info.length();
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
        curPos = this.encode( ByteUtil.intToByte( this.attachFileInfoList.size()), this.sendBuf, curPos, Integer.BYTES);
        logger.debug("[ATTACH_FILE_INFOS] encoded attach_file_cnt: {}", this.attachFileInfoList.size());

        // encode AttachFileInfo list
        for ( int i=0;i<this.attachFileInfoList.size(); i++) {
                IBPduAttachFileInfo info = this.attachFileInfoList.elementAt(i);
                byte[] buf = null;

                try {
                        buf = info.encodePacket();
                } catch(Exception e) {
                }

                // Each entry's encoded body is nested as the value of a TLV with a 4-byte length.
                // This matches the 8 bytes per entry counted in length().
                IBField field = new IBField( PduConst.TC_ATTACH_FILE_INFO, buf.length, buf);
                curPos = this.encodeTLV( field, this.sendBuf, curPos, Integer.BYTES);
        }

        logger.debug("[ATTACH_FILE_INFOS] encoded send buffer len: {}", this.sendBuf.length);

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
        
        // tag : IIB_MSG_FIELD_ATTACH_FILE_CNT
        byte[] bTemp = this.getNext( pos, Integer.BYTES);
        this.attachFileCnt = ByteUtil.getInt( bTemp, 0);
        pos += Integer.BYTES;
        logger.debug("[ATTACH_FILE_INFOS] pos: {}, decoded attachFileCnt: {}", pos, this.attachFileCnt);

        // attach file infos
        for( int i=0; i<this.attachFileCnt; i++) {
			IBField field = this.getNextTLV(pos, Integer.BYTES);
            // getNextTLV does not move pos, so pos is advanced past the tag, the 4-byte length and
            // the value.
            pos += field.getTLVLength(Integer.BYTES);
			
			IBPduAttachFileInfo pInfo = new IBPduAttachFileInfo();
			// Each entry decodes its own copy of the value bytes, with offsets starting at 0.
			pInfo.setBodyBuf( field.getValue());
			pInfo.decodePacket();

			// Entries are appended to the existing list, so decoding again without clear()
			// accumulates them.
			this.attachFileInfoList.add(pInfo);
		}

        return true;
	}
}

// eof
