/*
 * Holds the response to a mobile-originated MMS request and reads it from a ByteBuffer. decode()
 * consumes the common header, then a 4-byte result code, a fixed 20-byte reserved ID and a tagged
 * client message key, in that order. It returns the bytes consumed. getLength() totals the same
 * fields. init() and clear() reset the code to 0 and the strings to null.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;
import ib.frame.util.NIOUtil;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MMGPduMoMmsRes extends MMGPdu {

  static final Logger logger = LoggerFactory.getLogger(MMGPduMoMmsRes.class);

  private int moResCode; // Result Code - 0 : SUCC, 그외 : FAIL
  private String rsId; // 20 - Reserved ID
  private String clientMsgKey; // 1~64

  public MMGPduMoMmsRes() {
    this.init();
  }

  @Override
  public void init() {
    super.init();

    setPduType(MMGPConst.PT_EMMA_MO_MMS_RES);

    moResCode = 0;
    rsId = null;
    clientMsgKey = null;
  }

  @Override
  public void clear() {
    super.clear();

    setPduType(MMGPConst.PT_EMMA_MO_MMS_RES);
    moResCode = 0;
    rsId = null;
    clientMsgKey = null;
  }

  @Override
  public int decode(ByteBuffer buf) throws PduException {
    int decodeSize = 0;
    logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());
    // The header is decoded before the try, so its exceptions are not wrapped by
    // createPduException.
    decodeSize += decodeHeader(buf);
    try {
      // [4] Mobile Result Code
      moResCode = NIOUtil.getInt(buf);
      decodeSize += 4;

      // [20] Reserved ID
      rsId = NIOUtil.getString(buf, 20).trim();
      // rsId is trimmed after reading, so padding in the slot is dropped while decodeSize still
      // counts all 20 bytes.
      decodeSize += 20;

      // [TL2][1~64] Client Msg Key
      clientMsgKey = NIOUtil.getTLVString(buf, MMGPConst.TC_CLIENT_MSG_KEY, 2);
      // The consumed size is derived from the decoded key through getTLVLength, not from the
      // change in buffer position.
      decodeSize += getTLVLength(2, clientMsgKey);

    } catch (Exception e) {
      // Body read failures, such as a short buffer, become a PduException carrying the bytes
      // decoded so far.
      throw createPduException(e, buf, decodeSize, "decoding");
    }

    logger.debug("-- DECODE END {}/{}", decodeSize, buf.remaining());
    return decodeSize;
  }

  @Override
  public int encode(ByteBuffer buf) throws PduException {
    return 0;
  }

  @Override
  public int getLength() {
    int headLen = getHeaderLength();
    int bodyLen = 0;
    bodyLen += 4;
    bodyLen += 20;
    bodyLen += getTLVLength(2, clientMsgKey);

    return (headLen + bodyLen);
  }

  public int getMoResCode() {
    return moResCode;
  }

  public void setMoResCode(int moResCode) {
    this.moResCode = moResCode;
  }

  public String getRsId() {
    return rsId;
  }

  public void setRsId(String rsId) {
    this.rsId = rsId;
  }

  public String getClientMsgKey() {
    return clientMsgKey;
  }

  public void setClientMsgKey(String clientMsgKey) {
    this.clientMsgKey = clientMsgKey;
  }

}
