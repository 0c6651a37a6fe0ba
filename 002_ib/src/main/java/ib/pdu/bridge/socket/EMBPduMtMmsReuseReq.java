/*
 * Variant of the MT MMS request that reuses existing file keys, so each attachment key travels
 * with a file name. Keys can be added only as key/name pairs, and decoding reads them into a
 * container that holds both keys and names. Type and version handling follows the parent, with
 * this PDU's own type stamped after init() and clear().
 */
package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.util.NIOAsciiUtil;
import ib.pdu.bridge.EMBPConst;

import java.nio.ByteBuffer;

/**
 * 기존 MMS 파일키를 재사용하는 MT MMS 요청 패킷<br>
 * 첨부파일 키는 파일명과 함께 지정해야 한다.
 */
public class EMBPduMtMmsReuseReq extends EMBPduMtMmsReq {
    @Override
    public void init() {
        super.init();
        setPduType(EMBPConst.PDU_TYPE_MT_MMS_REUSE_REQ);
        setPduVersion(101);
    }

    @Override
    public void clear() {
        super.clear();
        setPduType(EMBPConst.PDU_TYPE_MT_MMS_REUSE_REQ);
        setPduVersion(101);
    }

    @Override
    @Deprecated
    public void addAttachFileKeys(String attachFileKey) {
        // The single-argument form is blocked so that no key can be added without its file name.
        throw new UnsupportedOperationException();
    }
    public void addAttachFileKeys(String attachFileKey, String attachFileName) {
        // The key-and-name container is created lazily on the first pair added.
        if (attachFileKeys == null) {
            attachFileKeys = new EMBPduAttachMmsFileKeyName();
        }
        attachFileKeys.addAttachFileKey(attachFileKey);
        ((EMBPduAttachMmsFileKeyName)attachFileKeys).addAttachFileName(attachFileName);
        // The stored length is recomputed from the container after each pair, so it reflects every
        // key and name added so far.
        attachFileKeysLen = attachFileKeys.getLength();
    }
    @Override
    protected int decodeFileKeys(ByteBuffer buf, int decodeSize) throws SysException, PduException {
        // 첨부파일 키와 파일명을 함께 디코딩한다
        attachFileKeys = new EMBPduAttachMmsFileKeyName();

        // The four-byte length is read first; the container then decodes its own bytes, and the
        // count it returns is added to the running total that the caller passed in.
        attachFileKeysLen = NIOAsciiUtil.getInt(buf, 4);
        decodeSize += 4;
        if (logger.isDebugEnabled()) {
            logger.debug("[attachFileKeysLen={}] {}/{}", attachFileKeysLen, decodeSize, buf.remaining());
        }

        decodeSize += attachFileKeys.decode(buf);
        if (logger.isDebugEnabled()) {
            logger.debug("[attachFileKeys] {}/{}", decodeSize, buf.remaining());
        }

        return decodeSize;
    }
}
