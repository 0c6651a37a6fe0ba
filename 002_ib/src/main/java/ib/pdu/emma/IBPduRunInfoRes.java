package ib.pdu.emma;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

import java.util.ArrayList;

/** 
 * 구동정보 결과 PDU
 */
public class IBPduRunInfoRes extends IBPdu
{
    /** 인증 결과 코드 */
    private int                 authRescode;
    /** 인증 결과 RS 주소 목록 */
    private ArrayList<String>   rsAddressList = new ArrayList<String>();
    /** 암호화 방식 */
    private short               cryptoMethod;
    /** 암호화 키 크기 */
    private short               cryptoKeySize;
    /** MT SMS 사용 여부 */
    private boolean             useSmsMt;
    /** Callback 사용 여부 */
    private boolean             useCallback;
    /** MT MMS 사용 여부 */
    private boolean             useMmsMt;
    /** MO SMS 사용 여부 */
    private boolean             useSmsMo;
    /** MO MMS 사용 여부 */
    private boolean             useMmsMo;
    /** MT 세션 수 */
    private short               cntSessionMt;
    /** MO SMS 세션 수 */
    private short               cntSessionSmsMo;
    /** MO MMS 세션 수 */
    private short               cntSessionMmsMo;
    /** Report 세션 수 */
    private short               cntSessionReport;
    /** 블럭 파일 변경 정보 여부 */
    private boolean             changeBlockInfo;
    /** 블럭 파일 이름 */
    private String              blockFileName;
    /** 블럭 파일 내용 */
    private byte[]              blockContent;
    
    /** 생성자 */
    public IBPduRunInfoRes()
    {
        // The constructor relies on init() for the reset values; the address list already exists
        // from its field initializer.
        init();
    }
    
    /** 패킷을 초기화한다 */
    @Override
    public void init()
    {
        // 부모 class의 내용 초기화
        super.init();
        
        // -1 in the numeric fields and false in the flags mean "not received". decodePacket only
        // overwrites fields whose tag appears, so absent tags leave these values in place. init
        // does not touch rsAddressList.
        this.authRescode    = -1;
        this.cryptoMethod   = -1;
        this.cryptoKeySize  = -1;
        this.useSmsMt       = false;
        this.useCallback    = false;
        this.useMmsMt       = false;
        this.useSmsMo       = false;
        this.useMmsMo       = false;
        this.cntSessionMt   = -1;
        this.cntSessionSmsMo    = -1;
        this.cntSessionMmsMo    = -1;
        this.cntSessionReport   = -1;
        this.changeBlockInfo    = false;
        this.blockFileName  = null;
        this.blockContent   = null;
    }
    
    /** 내용을 초기화한다 */
    @Override
    public void clear()
    {
        // 부모 class의 내용 초기화
        super.clear();
        
        this.authRescode    = -1;
        // Unlike init, clear also empties the address list. decodePacket appends to it, so a
        // reused object would otherwise keep addresses from an earlier decode.
        this.rsAddressList.clear();
        this.cryptoMethod   = -1;
        this.cryptoKeySize  = -1;
        this.useSmsMt       = false;
        this.useCallback    = false;
        this.useMmsMt       = false;
        this.useSmsMo       = false;
        this.useMmsMo       = false;
        this.cntSessionMt   = -1;
        this.cntSessionSmsMo    = -1;
        this.cntSessionMmsMo    = -1;
        this.cntSessionReport   = -1;
        this.changeBlockInfo    = false;
        this.blockFileName  = null;
        this.blockContent   = null;
    }
    
    /** 
     * 인증 결과 코드를 설정한다.
     *
     * @param authRescode 인증 결과 코드
     */
    public void setAuthResCode(int authRescode)
    {
        this.authRescode = authRescode;
    }
    
    /** 
     * 인증 결과 코드를 반환한다.
     *
     * @return 인증 결과 코드를 반환한다.
     */
    public int getAuthResCode()
    {
        return this.authRescode;
    }
    
    /** 
     * 인증 결과 RS 주소 목록을 설정한다.
     *
     * @param rsAddressList 인증 결과 RS 주소 목록
     */
    public void setRsAddressList(ArrayList<String> rsAddressList)
    {
        // Stores the caller's list itself, so later decodes append into it and clear() empties it.
        this.rsAddressList = rsAddressList;
    }
    
    /** 
     * 인증 결과 RS 주소 목록을 반환한다.
     *
     * @return 인증 결과 RS 주소 목록을 반환한다.
     */
    public ArrayList<String> getRsAddressList()
    {
        return this.rsAddressList;
    }
    
    /** 
     * 암호화 방식을 설정한다.
     *
     * @param cryptoMethod 암호화 방식
     */
    public void setCryptoMethod(short cryptoMethod)
    {
        this.cryptoMethod = cryptoMethod;
    }
    
    /** 
     * 암호화 방식을 반환한다.
     *
     * @return 암호화 방식을 반환한다.
     */
    public short getCryptoMethod()
    {
        return this.cryptoMethod;
    }
    
    /** 
     * 암호화 키 크기를 설정한다.
     *
     * @param cryptoKeySize 암호화 키 크기
     */
    public void setCryptoKeySize(short cryptoKeySize)
    {
        this.cryptoKeySize = cryptoKeySize;
    }
    
    /** 
     * 암호화 키 크기를 반환한다.
     *
     * @return 암호화 키 크기를 반환한다.
     */
    public short getCryptoKeySize()
    {
        return this.cryptoKeySize;
    }
    
    /** 
     * MT SMS 사용 여부를 설정한다.
     *
     * @param useSmsMt MT SMS 사용 여부
     */
    public void setUseSmsMt(boolean useSmsMt)
    {
        this.useSmsMt = useSmsMt;
    }
    
    /** 
     * MT SMS 사용 여부를 반환한다.
     *
     * @return MT SMS 사용 여부를 반환한다.
     */
    public boolean getUseSmsMt()
    {
        return this.useSmsMt;
    }
    
    /** 
     * MT Callback 사용 여부를 설정한다.
     *
     * @param useCallback MT Callback 사용 여부
     */
    public void setUseCallback(boolean useCallback)
    {
        this.useCallback = useCallback;
    }
    
    /** 
     * MT Callback 사용 여부를 반환한다.
     *
     * @return MT Callback 사용 여부를 반환한다.
     */
    public boolean getUseCallback()
    {
        return this.useCallback;
    }
    
    /** 
     * MT MMS 사용 여부를 설정한다.
     *
     * @param useMmsMt MT MMS 사용 여부
     */
    public void setUseMmsMt(boolean useMmsMt)
    {
        this.useMmsMt = useMmsMt;
    }
    
    /** 
     * MT MMS 사용 여부를 반환한다.
     *
     * @return MT MMS 사용 여부를 반환한다.
     */
    public boolean getUseMmsMt()
    {
        return this.useMmsMt;
    }
    
    /** 
     * MO SMS 사용 여부를 설정한다.
     *
     * @param useSmsMo MO SMS 사용 여부
     */
    public void setUseSmsMo(boolean useSmsMo)
    {
        this.useSmsMo = useSmsMo;
    }
    
    /** 
     * MO SMS 사용 여부를 반환한다.
     *
     * @return MO SMS 사용 여부를 반환한다.
     */
    public boolean getUseSmsMo()
    {
        return this.useSmsMo;
    }
    
    /** 
     * MO MMS 사용 여부를 설정한다.
     *
     * @param useMmsMo MO MMS 사용 여부
     */
    public void setUseMmsMo(boolean useMmsMo)
    {
        this.useMmsMo = useMmsMo;
    }
    
    /** 
     * MO MMS 사용 여부를 반환한다.
     *
     * @return MO MMS 사용 여부를 반환한다.
     */
    public boolean getUseMmsMo()
    {
        return this.useMmsMo;
    }
    
    /** 
     * MT 세션 수를 설정한다.
     *
     * @param cntSessionMt MT 세션 수
     */
    public void setCntSessionMt(short cntSessionMt)
    {
        this.cntSessionMt = cntSessionMt;
    }
    
    /** 
     * MT 세션 수를 반환한다.
     *
     * @return MT 세션 수를 반환한다.
     */
    public short getCntSessionMt()
    {
        return this.cntSessionMt;
    }
    
    /** 
     * MO SMS 세션 수를 설정한다.
     *
     * @param cntSessionSmsMo MO SMS 세션 수
     */
    public void setCntSessionSmsMo(short cntSessionSmsMo)
    {
        this.cntSessionSmsMo = cntSessionSmsMo;
    }
    
    /** 
     * MO SMS 세션 수를 반환한다.
     *
     * @return MO SMS 세션 수를 반환한다.
     */
    public short getCntSessionSmsMo()
    {
        return this.cntSessionSmsMo;
    }
    
    /** 
     * MO MMS 세션 수를 설정한다.
     *
     * @param cntSessionMmsMo MO MMS 세션 수
     */
    public void setCntSessionMmsMo(short cntSessionMmsMo)
    {
        this.cntSessionMmsMo = cntSessionMmsMo;
    }
    
    /** 
     * MO MMS 세션 수를 반환한다.
     *
     * @return MO MMS 세션 수를 반환한다.
     */
    public short getCntSessionMmsMo()
    {
        return this.cntSessionMmsMo;
    }
    
    /** 
     * Report 세션 수를 설정한다.
     *
     * @param cntSessionReport Report 세션 수
     */
    public void setCntSessionReport(short cntSessionReport)
    {
        this.cntSessionReport = cntSessionReport;
    }
    
    /** 
     * Report 세션 수를 반환한다.
     *
     * @return Report 세션 수를 반환한다.
     */
    public short getCntSessionReport()
    {
        return this.cntSessionReport;
    }
    
    /** 
     * 블럭 파일 변경 정보 여부를 설정한다.
     *
     * @param changeBlockInfo 블럭 파일 변경 정보 여부
     */
    public void setChangeBlockInfo(boolean changeBlockInfo)
    {
        this.changeBlockInfo = changeBlockInfo;
    }
    
    /** 
     * 블럭 파일 변경 정보 여부를 반환한다.
     *
     * @return 블럭 파일 변경 정보 여부를 반환한다.
     */
    public boolean getChangeBlockInfo()
    {
        return this.changeBlockInfo;
    }
    
    /** 
     * 블럭 파일 이름을 설정한다.
     *
     * @param blockFileName 블럭 파일 이름
     */
    public void setBlockFileName(String blockFileName)
    {
        this.blockFileName = blockFileName;
    }
    
    /** 
     * 블럭 파일 이름을 반환한다.
     *
     * @return 블럭 파일 이름을 반환한다.
     */
    public String getBlockFileName()
    {
        return this.blockFileName;
    }
    
    /** 
     * 블럭 파일 내용을 설정한다.
     *
     * @param blockContent 블럭 파일 내용
     */
    public void setBlockContent(byte[] blockContent)
    {
        this.blockContent = blockContent;
    }
    
    /** 
     * 블럭 파일 내용을 반환한다.
     *
     * @return 블럭 파일 내용을 반환한다.
     */
    public byte[] getBlockContent()
    {
        return this.blockContent;
    }
    
    /** 
     * 패킷의 body 필드의 길이를 계산한다. 수신 전용 PDU이므로 계산하지 않는다.
     *
     * @return 항상 -1
     * @throws PduException packet의 본문 길이 계산시 error 발생할 경우
     */
    @Override
    public int length() throws PduException
    {
        return -1;
    }

    /** 
     * 수신 전용 PDU이므로 인코딩하지 않는다.
     * 
     * @return 항상 null
     * @throws PduException packet의 본문 인코딩시 error 발생할 경우
     */
    @Override
    public byte[] encodePacket() throws PduException
    {
        return null;
    }
    
    /** 
     * 주어진 버퍼를 하나의 패킷으로 디코드한다.
     * 
     * @return 디코딩 성공 여부
     * @throws PduException packet의 본문 디코딩시 error 발생할 경우
     */
    @Override
    public boolean decodePacket() throws PduException
    {
        // The body is a 4-byte result code, then any number of tagged fields in any order. Each
        // tag is a 4-byte int, and each value has a fixed width per tag, except block content,
        // which carries its own 4-byte size. Decoding stops early instead of throwing on a bad tag
        // or size; fields not reached keep their reset values.
        int pos = 0;
        int tag = 0;
        int idx = -1;
        String rsAddress = null;
        int lastNullIdx = 0;
        
        byte[] buffer = bodyBuf;
        int bodyLen = buffer.length;
        
        byte[] bTemp = null;
        
        if (logger.isTraceEnabled())
            logger.trace("[RUN_INFO_RES] decoded body buffer[{}]: {}", buffer.length, ByteUtil.byteToHex(buffer));
        
        // 인증 결과 코드 조사
        this.authRescode = ByteUtil.getInt(getNext(pos,4), 0);
        // The result code has no tag; it is always the first 4 bytes of the body.
        pos += 4; // 길이 = 4
        if (logger.isDebugEnabled())
            logger.debug("[RUN_INFO_RES] decoded authRescode[4]: {}", this.authRescode );
        
        // Each pass consumes one tag and then its value. pos must land exactly on the next tag, or
        // every later field is misread.
        while (pos < bodyLen - lastNullIdx)
        {
            // Any exception while reading a tag ends decoding instead of propagating; fields read
            // so far are kept.
            try
            {
                // tag를 구하자
                tag = ByteUtil.getInt(getNext(pos, 4), 0);
                pos += 4;
            }
            catch (Exception e)
            {
                if (logger.isDebugEnabled())
                    logger.debug("[RUN_INFO_RES] tag: {}", ByteUtil.byteToHex(ByteUtil.intToByte(tag), 0, 4));
                
                break;
            }
            
            // 만일 유효하지 않은 tag일 경우 break
            if (tag < 0x01810001 || tag > 0x01810029 )
            {
                // A tag outside 0x01810001..0x01810029 stops decoding; the bytes after it are
                // ignored and the method still returns true.
                if (logger.isDebugEnabled())
                    logger.debug("[RUN_INFO_RES] tag: {}", ByteUtil.byteToHex(ByteUtil.intToByte(tag), 0, 4));
                
                break;
            }
            
            switch (tag)
            {
                case PduConst.TC_RS_ADDRESS: // RS 주소
                {
                    // The RS address is a fixed 24-byte field cut at the first NUL. For example, 9
                    // characters followed by 15 zero bytes decode to a 9-character string. The
                    // bytes are turned into text with the platform default charset.
                    rsAddress = new String(getNext(pos, 24));
                    idx = rsAddress.indexOf(0);
                    rsAddress = (idx < 0) ? rsAddress : rsAddress.substring(0, idx);
                    // Every RS address tag appends, so repeated tags give several entries,
                    // duplicates included, in wire order.
                    this.rsAddressList.add(rsAddress);
                    pos += 24; // string 길이 24
                    
                    if (logger.isDebugEnabled())
                        logger.debug("[RUN_INFO_RES] pos: {}", pos);
                    
                    if (logger.isInfoEnabled())
                        logger.info("certification result G/W Address: {}", rsAddress);
                    
                    break;
                }
                
                case PduConst.TC_USE_SMSMT: // SmsMt Use
                {
                    bTemp = getNext(pos, 1);
                    // A flag byte is true only for ASCII 'Y'; any other value, including 'y',
                    // reads as false.
                    this.useSmsMt = ((char)bTemp[0] == 'Y');
                    pos += 1; // 길이 = 1
                    
                    if (logger.isDebugEnabled())
                        logger.debug("[RUN_INFO_RES] pos: {}", pos);
                    
                    if (logger.isInfoEnabled())
                        logger.info("certification result use smsmt: {}", this.useSmsMt);
                    
                    break;
                }
                
                case PduConst.TC_USE_CALLBACKURL: // Callback Use
                {
                    bTemp = getNext(pos, 1);
                    this.useCallback = ((char)bTemp[0] == 'Y');
                    pos += 1; // 길이 = 1
                    
                    if (logger.isDebugEnabled())
                        logger.debug("[RUN_INFO_RES] pos: {}", pos);
                    
                    if (logger.isInfoEnabled())
                        logger.info("certification result use callback: {}", this.useCallback);
                    
                    break;
                }
                
                case PduConst.TC_USE_MMSMT: // MmsMt Use
                {
                    bTemp = getNext(pos, 1);
                    this.useMmsMt = ((char)bTemp[0] == 'Y');
                    pos += 1; // 길이 = 1
                    
                    if (logger.isDebugEnabled())
                        logger.debug("[RUN_INFO_RES] pos: {}", pos);
                    
                    if (logger.isInfoEnabled())
                        logger.info("certification result use mmsmt: {}", this.useMmsMt);
                    
                    break;
                }
                
                case PduConst.TC_USE_SMSMO: // SmsMo Use
                {
                    bTemp = getNext(pos, 1);
                    this.useSmsMo = ((char)bTemp[0] == 'Y');
                    pos += 1; // 길이 = 1
                    
                    if (logger.isDebugEnabled())
                        logger.debug("[RUN_INFO_RES] pos: {}", pos);
                    
                    if (logger.isInfoEnabled())
                        logger.info("certification result use smsmo: {}", this.useSmsMo);
                    
                    break;
                }
                
                case PduConst.TC_USE_MMSMO: // MmsMo Use
                {
                    bTemp = getNext(pos, 1);
                    this.useMmsMo = ((char)bTemp[0] == 'Y');
                    pos += 1; // 길이 = 1
                    
                    if (logger.isDebugEnabled())
                        logger.debug("[RUN_INFO_RES] pos: {}", pos);
                    
                    if (logger.isInfoEnabled())
                        logger.info("certification result use mmsmo: {}", this.useMmsMo);
                    
                    break;
                }
                
                case PduConst.TC_CNT_SESSION_MT: // Mt 세션 수
                {
                    bTemp = getNext(pos, 2);
                    // Session counts are 2-byte signed values. A count of -1 on the wire cannot be
                    // told apart from the "not received" value.
                    this.cntSessionMt = ByteUtil.getShort(bTemp, 0);
                    pos += 2; // 길이 = 2 
                    
                    if (logger.isDebugEnabled())
                        logger.debug("[RUN_INFO_RES] pos: {}", pos);
                    
                    if (logger.isInfoEnabled())
                        logger.info("certification result mt session count: {}", this.cntSessionMt);
                    
                    break;
                }
                
                case PduConst.TC_CNT_SESSION_SMSMO: // SmsMo 세션 수
                {
                    bTemp = getNext(pos, 2);
                    this.cntSessionSmsMo = ByteUtil.getShort(bTemp, 0);
                    pos += 2; // 길이 = 2 
                    
                    if (logger.isDebugEnabled())
                        logger.debug("[RUN_INFO_RES] pos: {}", pos);
                    
                    if (logger.isInfoEnabled())
                        logger.info("certification result smsmo session count: {}", this.cntSessionSmsMo);
                    
                    break;
                }
                
                case PduConst.TC_CNT_SESSION_MMSMO: // MmsMo 세션 수
                {
                    bTemp = getNext(pos, 2);
                    this.cntSessionMmsMo = ByteUtil.getShort(bTemp, 0);
                    pos += 2; // 길이 = 2 
                    
                    if (logger.isDebugEnabled())
                        logger.debug("[RUN_INFO_RES] pos: {}", pos);
                    
                    if (logger.isInfoEnabled())
                        logger.info("certification result mmsmo session count: {}", this.cntSessionMmsMo);
                    
                    break;
                }
                
                case PduConst.TC_CNT_SESSION_REPORT: // Report 세션 수
                {
                    bTemp = getNext(pos, 2);
                    this.cntSessionReport = ByteUtil.getShort(bTemp, 0);
                    pos += 2; // 길이 = 2 
                    
                    if (logger.isDebugEnabled())
                        logger.debug("[RUN_INFO_RES] pos: {}", pos);
                    
                    if (logger.isInfoEnabled())
                        logger.info("certification result report session count: {}", this.cntSessionReport);
                    
                    break;
                }
                
                case PduConst.TC_CHANGE_BLOCKINFO: // 블럭파일 변경 여부
                {
                    bTemp = getNext(pos, 1);
                    this.changeBlockInfo = ((char)bTemp[0] == 'Y');
                    pos += 1; // 길이 = 1
                    
                    if (logger.isDebugEnabled())
                        logger.debug("[RUN_INFO_RES] pos: {}", pos);
                    
                    if (logger.isInfoEnabled())
                        logger.info("certification result block file change Y/N: {}", this.changeBlockInfo);
                    
                    break;
                }
                
                case PduConst.TC_BLOCK_FILENAME: // 블럭파일 이름
                {
                    // The block file name is a fixed 36-byte field, trimmed at the first NUL like
                    // the RS address.
                    this.blockFileName = new String(getNext(pos, 36));
                    idx = this.blockFileName.indexOf(0);
                    this.blockFileName = (idx < 0) ? this.blockFileName : this.blockFileName.substring(0, idx);
                    pos += 36; // string 길이 36
                    
                    if (logger.isDebugEnabled())
                        logger.debug("[RUN_INFO_RES] pos: {}", pos);
                    
                    if (logger.isInfoEnabled())
                        logger.info("certification result block file name: {}", this.blockFileName);
                    break;
                }
                
                case PduConst.TC_BLOCK_CONTENT: // 블럭파일 내용
                {
                    bTemp = getNext(pos, 4);
                    // Block content is the only variable-length value: a 4-byte size, then that
                    // many bytes.
                    int size = ByteUtil.getInt(bTemp, 0);
                    pos += 4; // 길이 = 4 
                    
                    // The size must fit in what is left of the body. With bodyLen 100 and pos 60
                    // after the size, any size above 40, or any negative size, is rejected. A
                    // rejected size moves pos to the end so the loop exits, and blockContent keeps
                    // its previous value.
                    if (size < 0 || size > bodyLen - pos)
                    {
                        if (logger.isErrorEnabled())
                            logger.error("[RUN_INFO_RES] pos: {}, invalid blockContent size: {}", pos, size);
                        
                        pos = bodyLen;
                        break;
                    }
                    
                    this.blockContent = getNext(pos, size);
                    pos += size;
                    
                    if (logger.isDebugEnabled())
                        logger.debug("[RUN_INFO_RES] pos: {}, decoded blockContent size: {}", pos, this.blockContent.length);
                    
                    if (logger.isTraceEnabled())
                        logger.trace("[RUN_INFO_RES] pos: {}, decoded blockContent: {}", pos, new String(this.blockContent));
                    
                    break;
                }
                
                case PduConst.TC_CRYPTO_METHOD: // 암호화 방식
                {
                    bTemp = getNext(pos, 2);
                    this.cryptoMethod = ByteUtil.getShort(bTemp, 0);
                    pos += 2; // 길이 = 2
                    
                    if (logger.isDebugEnabled())
                        logger.debug("[RUN_INFO_RES] pos: {}", pos);
                    
                    if (logger.isInfoEnabled())
                        logger.info("certification result crypto method: {}", this.cryptoMethod);
                    
                    break;
                }
                
                case PduConst.TC_CRYPTO_KEY_SIZE: // 암호화 키 사이즈
                {
                    bTemp = getNext(pos, 2);
                    this.cryptoKeySize = ByteUtil.getShort(bTemp, 0);
                    pos += 2; // 길이 = 2
                    
                    if (logger.isDebugEnabled())
                        logger.debug("[RUN_INFO_RES] pos: {}", pos);
                    
                    if (logger.isInfoEnabled())
                        logger.info("certification result crypto key size: {}", this.cryptoKeySize);
                    
                    break;
                }
                
                default: // 잘못된 tag
                {
                    if (logger.isErrorEnabled())
                        logger.error("[RUN_INFO_RES] pos: {}, decoded tag: {}", pos, tag);
                    
                    break;
                }
            }
        }
        
        if (logger.isDebugEnabled())
            logger.debug("[RUN_INFO_RES] tag pos: {}, buffer size: {}", pos, buffer.length);
        
        // Returns true even when decoding stopped early, so callers cannot tell a partial decode
        // from a full one by this result.
        return true;
    }
}
