/*
 * Models a run-information response message as a header followed by a 4-byte auth result code and
 * a run of tagged fields. decode reads the header and the code, then loops over 4-byte tags until
 * the buffer is empty and stores each value in its field. encode writes the header, the code,
 * every RS address and both crypto fields, then only those optional fields that differ from their
 * defaults. getLength sums the same sizes encode counts, so the two must change together. init and
 * clear put every field back to its sentinel (-1, 'N' or null), and encode and getLength treat a
 * sentinel as "leave out".
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;
import ib.frame.util.NIOUtil;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MMGPduRunInfoRes extends MMGPdu {
  static final Logger logger = LoggerFactory.getLogger(MMGPduRunInfoRes.class);

  /**
   * Holds -1 until decode or setAuthResCode sets it; it is written on every encode whatever its
   * value.
   */
  private int authResCode = -1;
  /**
   * The constructor calls init, which replaces this null with an empty list, so addRsAddress works
   * on a new object. If setRsAddress is given null, encode, getLength and addRsAddress will then
   * throw NullPointerException.
   */
  private List<String> rsAddresses = null;
  private short cryptoMethod = -1;
  private short cryptoKeySize = -1;

  /**
   * Each use flag is sent only when it equals 'Y'. Any other char is left out, so after decode an
   * absent flag reads as 'N'.
   */
  private char useSmsMt = 'N';
  private char useCallbackUrl = 'N';
  private char useMmsMt = 'N';
  private char useSmsMo = 'N';
  private char useMmsMo = 'N';

  /**
   * Each count at -1 means "not set" and is skipped by encode and getLength, so a real value of -1
   * cannot be sent.
   */
  private short cntSessionMt = -1;
  private short cntSessionSmsMo = -1;
  private short cntSessionMmsMo = -1;
  private short cntSessionReport = -1;
  private char changeBlockInfo = 'N';
  private String blockFileName = null;
  private byte[] blockContent = null;

  @Override
  public void init() {
    // setPduType runs after super.init, so this response's type is the last value written,
    // whatever the base reset leaves.
    super.init();
    setPduType(MMGPConst.PT_RUN_INFO_RES);

    authResCode = -1;
    // A fresh list is made, not the old one emptied, so a list got earlier through getRsAddress
    // keeps its entries and is no longer linked to this object.
    rsAddresses = new LinkedList<String>();
    cryptoMethod = -1;
    cryptoKeySize = -1;

    useSmsMt = 'N';
    useCallbackUrl = 'N';
    useMmsMt = 'N';
    useSmsMo = 'N';
    useMmsMo = 'N';

    cntSessionMt = -1;
    cntSessionReport = -1;
    cntSessionSmsMo = -1;
    cntSessionMmsMo = -1;
    changeBlockInfo = 'N';
    blockFileName = null;
    blockContent = null;
  }

  @Override
  public void clear() {
    // Does the same reset as init, field for field, so a reused object encodes exactly like a new
    // one.
    super.clear();
    setPduType(MMGPConst.PT_RUN_INFO_RES);

    authResCode = -1;
    rsAddresses = new LinkedList<String>();
    cryptoMethod = -1;
    cryptoKeySize = -1;

    useSmsMt = 'N';
    useCallbackUrl = 'N';
    useMmsMt = 'N';
    useSmsMo = 'N';
    useMmsMo = 'N';

    cntSessionMt = -1;
    cntSessionReport = -1;
    cntSessionSmsMo = -1;
    cntSessionMmsMo = -1;
    changeBlockInfo = 'N';
    blockFileName = null;
    blockContent = null;
  }

  public int getAuthResCode() {
    return authResCode;
  }

  public void setAuthResCode(int authResCode) {
    this.authResCode = authResCode;
  }

  /**
   * Returns the live list, not a copy; adding to or removing from it changes what encode writes
   * and what getLength reports.
   */
  public List<String> getRsAddress() {
    return rsAddresses;
  }

  /**
   * Appends without checking for duplicates. Each entry costs 28 bytes when encoded.
   */
  public void addRsAddress(String rsAddress) {
    this.rsAddresses.add(rsAddress);
  }

  public void setRsAddress(List<String> o) {
    this.rsAddresses = o;
  }

  public short getCryptoMethod() {
    return cryptoMethod;
  }

  public void setCryptoMethod(short cryptoMethod) {
    this.cryptoMethod = cryptoMethod;
  }

  public short getCryptoKeySize() {
    return cryptoKeySize;
  }

  public void setCryptoKeySize(short cryptoKeySize) {
    this.cryptoKeySize = cryptoKeySize;
  }

  public char getUseSmsMt() {
    return useSmsMt;
  }

  public void setUseSmsMt(char useSmsMt) {
    this.useSmsMt = useSmsMt;
  }

  public char getUseCallbackUrl() {
    return useCallbackUrl;
  }

  public void setUseCallbackUrl(char useCallbackUrl) {
    this.useCallbackUrl = useCallbackUrl;
  }

  public char getUseMmsMt() {
    return useMmsMt;
  }

  public void setUseMmsMt(char useMmsMt) {
    this.useMmsMt = useMmsMt;
  }

  public char getUseSmsMo() {
    return useSmsMo;
  }

  public void setUseSmsMo(char useSmsMo) {
    this.useSmsMo = useSmsMo;
  }

  public char getUseMmsMo() {
    return useMmsMo;
  }

  public void setUseMmsMo(char useMmsMo) {
    this.useMmsMo = useMmsMo;
  }

  public short getCntSessionMt() {
    return cntSessionMt;
  }

  public void setCntSessionMt(short cntSessionMt) {
    this.cntSessionMt = cntSessionMt;
  }

  public short getCntSessionSmsMo() {
    return cntSessionSmsMo;
  }

  public void setCntSessionSmsMo(short cntSessionSmsMo) {
    this.cntSessionSmsMo = cntSessionSmsMo;
  }

  public short getCntSessionMmsMo() {
    return cntSessionMmsMo;
  }

  public void setCntSessionMmsMo(short cntSessionMmsMo) {
    this.cntSessionMmsMo = cntSessionMmsMo;
  }

  public short getCntSessionReport() {
    return cntSessionReport;
  }

  public void setCntSessionReport(short cntSessionReport) {
    this.cntSessionReport = cntSessionReport;
  }

  public char getChangeBlockInfo() {
    return changeBlockInfo;
  }

  public void setChangeBlockInfo(char changeBlockInfo) {
    this.changeBlockInfo = changeBlockInfo;
  }

  public String getBlockFileName() {
    return blockFileName;
  }

  public void setBlockFileName(String blockFileName) {
    this.blockFileName = blockFileName;
  }

  public byte[] getBlockContent() {
    return blockContent;
  }

  public void setBlockContent(byte[] blockContent) {
    this.blockContent = blockContent;
  }

  /**
   * Calling init here is what gives rsAddresses a usable list and sets the PDU type.
   */
  public MMGPduRunInfoRes() {
    init();
  }

  @Override
  public int decode(ByteBuffer buf) throws PduException {
    int decodeSize = 0;
    // The header is read first and its size is counted, so the returned total covers the whole
    // message.
    decodeSize += decodeHeader(buf);

    try {
      // The auth code is the only body field with no tag and a fixed place, so it must be read
      // before the tag loop. encode writes it in the same place.
      authResCode = NIOUtil.getInt(buf);
      decodeSize += 4;
      if (logger.isDebugEnabled())
        logger.debug("[authResCode={}] clieint ok. {}/{}", authResCode, decodeSize,
            buf.remaining());

      // Tagged fields may come in any order. The loop ends only when the buffer has no bytes left,
      // so the buffer must be limited to this one message. For a repeated scalar tag the last
      // value wins. RS addresses are added to the list, which decode does not clear, so call clear
      // before decoding into an object that is reused.
      while (buf.hasRemaining()) {
        int fieldTagCode = NIOUtil.getInt(buf);
        decodeSize += 4;
        if (logger.isDebugEnabled())
          logger.debug("[fieldTagCode={}] clieint ok. {}/{}", Integer.toHexString(fieldTagCode),
              decodeSize, buf.remaining());

        switch (fieldTagCode) {
          case MMGPConst.TC_RS_ADDRESS: {
            // Fixed 24-byte value. decodeSize grows by 24 here plus the 4 bytes of its tag, which
            // makes the 28 that encode counts per address.
            String rsAddress = NIOUtil.getString(buf, 24);
            rsAddresses.add(rsAddress);
            decodeSize += 24;
            if (logger.isDebugEnabled())
              logger.debug("[rsAddress={}] clieint ok. {}/{}", rsAddress, decodeSize,
                  buf.remaining());
          }
            break;
          case MMGPConst.TC_USE_SMSMT:
            // Flag values are one byte on the wire, which is why decodeSize grows by 1 rather than
            // the two bytes of a Java char.
            useSmsMt = NIOUtil.getChar(buf);
            decodeSize++;
            if (logger.isDebugEnabled())
              logger.debug("[useSmsMt={}] clieint ok. {}/{}", useSmsMt, decodeSize,
                  buf.remaining());
            break;
          case MMGPConst.TC_USE_CALLBACKURL:
            useCallbackUrl = NIOUtil.getChar(buf);
            decodeSize++;
            if (logger.isDebugEnabled())
              logger.debug("[useCallbackUrl={}] clieint ok. {}/{}", useCallbackUrl, decodeSize,
                  buf.remaining());
            break;
          case MMGPConst.TC_USE_MMSMT:
            useMmsMt = NIOUtil.getChar(buf);
            decodeSize++;
            if (logger.isDebugEnabled())
              logger.debug("[useMmsMt={}] clieint ok. {}/{}", useMmsMt, decodeSize, buf.remaining());
            break;
          case MMGPConst.TC_USE_SMSMO:
            useSmsMo = NIOUtil.getChar(buf);
            decodeSize++;
            if (logger.isDebugEnabled())
              logger.debug("[useSmsMo={}] clieint ok. {}/{}", useSmsMo, decodeSize, buf.remaining());
            break;
          case MMGPConst.TC_USE_MMSMO:
            useMmsMo = NIOUtil.getChar(buf);
            decodeSize++;
            if (logger.isDebugEnabled())
              logger.debug("[useMmsMo={}] clieint ok. {}/{}", useMmsMo, decodeSize, buf.remaining());
            break;
          case MMGPConst.TC_CNT_SESSION_MT:
            // Counts are 2-byte shorts; with the tag each one takes the 6 bytes encode counts.
            cntSessionMt = NIOUtil.getShort(buf);
            decodeSize += 2;
            if (logger.isDebugEnabled())
              logger.debug("[cntSessionMt={}] clieint ok. {}/{}", cntSessionMt, decodeSize,
                  buf.remaining());
            break;
          case MMGPConst.TC_CNT_SESSION_SMSMO:
            cntSessionSmsMo = NIOUtil.getShort(buf);
            decodeSize += 2;
            if (logger.isDebugEnabled())
              logger.debug("[cntSessionSmsMo={}] clieint ok. {}/{}", cntSessionSmsMo, decodeSize,
                  buf.remaining());
            break;
          case MMGPConst.TC_CNT_SESSION_MMSMO:
            cntSessionMmsMo = NIOUtil.getShort(buf);
            decodeSize += 2;
            if (logger.isDebugEnabled())
              logger.debug("[cntSessionMmsMo={}] clieint ok. {}/{}", cntSessionMmsMo, decodeSize,
                  buf.remaining());
            break;
          case MMGPConst.TC_CNT_SESSION_REPORT:
            cntSessionReport = NIOUtil.getShort(buf);
            decodeSize += 2;
            if (logger.isDebugEnabled())
              logger.debug("[cntSessionReport={}] clieint ok. {}/{}", cntSessionReport, decodeSize,
                  buf.remaining());
            break;
          case MMGPConst.TC_CHANGE_BLOCKINFO:
            changeBlockInfo = NIOUtil.getChar(buf);
            decodeSize++;
            if (logger.isDebugEnabled())
              logger.debug("[changeBlockInfo={}] clieint ok. {}/{}", changeBlockInfo, decodeSize,
                  buf.remaining());
            break;
          case MMGPConst.TC_BLOCK_FILENAME:
            // Fixed 36-byte name; together with its tag it takes the 40 bytes encode and getLength
            // add.
            blockFileName = NIOUtil.getString(buf, 36);
            decodeSize += 36;
            if (logger.isDebugEnabled())
              logger.debug("[blockFileName={}] clieint ok. {}/{}", blockFileName, decodeSize,
                  buf.remaining());
            break;
          case MMGPConst.TC_BLOCK_CONTENT:
            // Block content is the one variable-size field. It is read with a 4-byte length
            // prefix, and that same width is passed to getLVLength so the count includes the
            // prefix and the content.
            blockContent = NIOUtil.getLVBytes(buf, 4);
            decodeSize += getLVLength(4, blockContent);
            if (logger.isDebugEnabled())
              logger.debug("[blockContent] clieint ok. {}/{}", decodeSize, buf.remaining());
            break;
          case MMGPConst.TC_CRYPTO_METHOD:
            // The crypto fields are decoded like the other shorts even though encode always sends
            // them; if a message omits them, they stay -1.
            cryptoMethod = NIOUtil.getShort(buf);
            decodeSize += 2;
            if (logger.isDebugEnabled())
              logger.debug("[cryptoMethod={}] clieint ok. {}/{}", cryptoMethod, decodeSize,
                  buf.remaining());
            break;
          case MMGPConst.TC_CRYPTO_KEY_SIZE:
            cryptoKeySize = NIOUtil.getShort(buf);
            decodeSize += 2;
            if (logger.isDebugEnabled())
              logger.debug("[cryptoKeySize={}] clieint ok. {}/{}", cryptoKeySize, decodeSize,
                  buf.remaining());
            break;
          default:
            // An unknown tag stops decoding, because without knowing the tag's value size the loop
            // cannot find the next tag.
            throw new PduException(
                "Unknown field tag code. " + Integer.toHexString(fieldTagCode));
        }
      }
    } catch (PduException e) {
      // A PduException, such as the unknown-tag one, is rethrown as it is, so the general handler
      // below does not wrap it a second time.
      throw e;
    } catch (Exception e) {
      // Any other failure while reading is wrapped with the buffer and the bytes counted so far,
      // so the error shows how far decoding got.
      throw createPduException(e, buf, decodeSize, "decoding");
    }
    logger.debug("-- DECODE END");
    return decodeSize;
  }

  @Override
  public int encode(ByteBuffer buf) throws PduException {
    int encodeSize = 0;
    logger.debug("-- ENCODE START");
    // encodeSize starts with the header size so the returned value can be checked against
    // getLength.
    encodeSize += encodeHeader(buf);

    try {
      NIOUtil.putInt(buf, authResCode);
      encodeSize += 4;
      if (logger.isDebugEnabled())
        logger.debug("[authResCode={}] plain encode ok. {}/{}", authResCode, encodeSize,
            buf.remaining());

      // One tagged entry per address in list order. 28 = 4-byte tag + 24-byte value, whatever the
      // string's own length.
      for (String address : rsAddresses) {
        NIOUtil.putTVString(buf, MMGPConst.TC_RS_ADDRESS, address, 24);
        encodeSize += 28;
        if (logger.isDebugEnabled())
          logger.debug("[rsAddresses={}] plain encode ok. {}/{}", address, encodeSize,
              buf.remaining());
      }

      // Unlike the other optional fields, both crypto fields are written even at -1. That is why
      // getLength always adds 12 for them (6 each: 4-byte tag + 2-byte short).
      NIOUtil.putTVShort(buf, MMGPConst.TC_CRYPTO_METHOD, cryptoMethod);
      encodeSize += 6;
      if (logger.isDebugEnabled())
        logger.debug("[cryptoMethod={}] plain encode ok. {}/{}", cryptoMethod, encodeSize,
            buf.remaining());

      NIOUtil.putTVShort(buf, MMGPConst.TC_CRYPTO_KEY_SIZE, cryptoKeySize);
      encodeSize += 6;
      if (logger.isDebugEnabled())
        logger.debug("[cryptoKeySize={}] plain encode ok. {}/{}", cryptoKeySize, encodeSize,
            buf.remaining());

      // 5 = 4-byte tag + 1-byte flag; written only for exactly 'Y'.
      if (useSmsMt == 'Y') {
        NIOUtil.putTVChar(buf, MMGPConst.TC_USE_SMSMT, useSmsMt);
        encodeSize += 5;
        if (logger.isDebugEnabled())
          logger.debug("[useSmsMt={}] plain encode ok. {}/{}", useSmsMt, encodeSize,
              buf.remaining());
      }
      if (useCallbackUrl == 'Y') {
        NIOUtil.putTVChar(buf, MMGPConst.TC_USE_CALLBACKURL, useCallbackUrl);
        encodeSize += 5;
        if (logger.isDebugEnabled())
          logger.debug("[useCallbackUrl={}] plain encode ok. {}/{}", useCallbackUrl, encodeSize,
              buf.remaining());
      }

      if (useMmsMt == 'Y') {
        NIOUtil.putTVChar(buf, MMGPConst.TC_USE_MMSMT, useMmsMt);
        encodeSize += 5;
        if (logger.isDebugEnabled())
          logger.debug("[useMmsMt={}] plain encode ok. {}/{}", useMmsMt, encodeSize,
              buf.remaining());
      }
      if (useSmsMo == 'Y') {
        NIOUtil.putTVChar(buf, MMGPConst.TC_USE_SMSMO, useSmsMo);
        encodeSize += 5;
        if (logger.isDebugEnabled())
          logger.debug("[useSmsMo={}] plain encode ok. {}/{}", useSmsMo, encodeSize,
              buf.remaining());
      }
      if (useMmsMo == 'Y') {
        NIOUtil.putTVChar(buf, MMGPConst.TC_USE_MMSMO, useMmsMo);
        encodeSize += 5;
        if (logger.isDebugEnabled())
          logger.debug("[useMmsMo={}] plain encode ok. {}/{}", useMmsMo, encodeSize,
              buf.remaining());
      }

      // 6 = 4-byte tag + 2-byte short; -1 means unset and is skipped.
      if (cntSessionMt != -1) {
        NIOUtil.putTVShort(buf, MMGPConst.TC_CNT_SESSION_MT, cntSessionMt);
        encodeSize += 6;
        if (logger.isDebugEnabled())
          logger.debug("[cntSessionMt={}] plain encode ok. {}/{}", cntSessionMt, encodeSize,
              buf.remaining());
      }

      if (cntSessionSmsMo != -1) {
        NIOUtil.putTVShort(buf, MMGPConst.TC_CNT_SESSION_SMSMO, cntSessionSmsMo);
        encodeSize += 6;
        if (logger.isDebugEnabled())
          logger.debug("[cntSessionSmsMo={}] plain encode ok. {}/{}", cntSessionSmsMo, encodeSize,
              buf.remaining());
      }

      if (cntSessionMmsMo != -1) {
        NIOUtil.putTVShort(buf, MMGPConst.TC_CNT_SESSION_MMSMO, cntSessionMmsMo);
        encodeSize += 6;
        if (logger.isDebugEnabled())
          logger.debug("[cntSessionMmsMo={}] plain encode ok. {}/{}", cntSessionMmsMo, encodeSize,
              buf.remaining());
      }

      if (cntSessionReport != -1) {
        NIOUtil.putTVShort(buf, MMGPConst.TC_CNT_SESSION_REPORT, cntSessionReport);
        encodeSize += 6;
        if (logger.isDebugEnabled())
          logger.debug("[cntSessionReport={}] plain encode ok. {}/{}", cntSessionReport,
              encodeSize, buf.remaining());
      }

      // Sent only when 'Y', like the use flags, so 'N' and any other value both mean "not sent".
      if (changeBlockInfo == 'Y') {
        NIOUtil.putTVChar(buf, MMGPConst.TC_CHANGE_BLOCKINFO, changeBlockInfo);
        encodeSize += 5;
        if (logger.isDebugEnabled())
          logger.debug("[changeBlockInfo={}] plain encode ok. {}/{}", changeBlockInfo, encodeSize,
              buf.remaining());
      }

      // An empty name is treated like null and not sent; otherwise 40 = 4-byte tag + 36-byte fixed
      // value.
      if (blockFileName != null && blockFileName.length() > 0) {
        NIOUtil.putTVString(buf, MMGPConst.TC_BLOCK_FILENAME, blockFileName, 36);
        encodeSize += 40;
        if (logger.isDebugEnabled())
          logger.debug("[blockFileName={}] plain encode ok. {}/{}", blockFileName, encodeSize,
              buf.remaining());
      }

      // Null or zero-length content is skipped. Otherwise the size comes from getTLVLength with
      // the same 4-byte length width passed to putTLVBytes.
      if (blockContent != null && blockContent.length > 0) {
        NIOUtil.putTLVBytes(buf, MMGPConst.TC_BLOCK_CONTENT, 4, blockContent);
        encodeSize += getTLVLength(4, blockContent);
        if (logger.isDebugEnabled())
          logger.debug("[blockContent] plain encode ok. {}/{}", encodeSize, buf.remaining());
      }
    } catch (Exception e) {
      // Any exception raised while writing is wrapped with the buffer and the bytes counted so
      // far.
      throw createPduException(e, buf, encodeSize, "encoding");
    }
    logger.debug("-- ENCODE END");
    // The total is header + 4 + the tagged fields actually written, and should equal getLength for
    // the same state.
    return encodeSize;
  }

  @Override
  public int getLength() {
    // Each term must match the size encode writes for the same condition. Example: two RS
    // addresses, useSmsMt 'Y', cntSessionMt 3, everything else default gives header + 4 + 56 + 12
    // + 5 + 6 = header + 83.
    int len = 0;

    len += getHeaderLength();
    len += 4;

    // Calls size() directly, so a null list set through setRsAddress throws here.
    len += 28 * this.rsAddresses.size();

    // cryptoMethod and cryptoKeySize are always encoded (6 bytes each)
    len += 12;

    if (useSmsMt == 'Y')
      len += 5;
    if (useCallbackUrl == 'Y')
      len += 5;
    if (useMmsMt == 'Y')
      len += 5;
    if (useSmsMo == 'Y')
      len += 5;
    if (useMmsMo == 'Y')
      len += 5;

    // The counts are added in a different order from encode, which does not change the sum; the
    // conditions themselves must stay the same as encode's.
    if (cntSessionMt != -1)
      len += 6;
    if (cntSessionReport != -1)
      len += 6;
    if (cntSessionSmsMo != -1)
      len += 6;
    if (cntSessionMmsMo != -1)
      len += 6;
    if (changeBlockInfo == 'Y')
      len += 5;
    // Uses the same non-null and non-empty test as encode, so an empty name adds nothing.
    if (blockFileName != null && blockFileName.length() > 0)
      len += 40;
    // Uses the same 4-byte width as encode, so both report the same size for the content.
    if (blockContent != null && blockContent.length > 0)
      len += getTLVLength(4, blockContent);
    return len;
  }
}
