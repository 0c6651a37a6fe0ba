/*
 * Holds one attached file, with a key, a name and raw content, and reads or writes it in the
 * layout shown below, each part preceded by its length. The setters keep each length field in step
 * with its value, and getLength sums the same widths encode writes, so a caller can size a buffer
 * before encoding. Decoding takes the lengths from the buffer instead and fills both the length
 * and value fields.
 */
package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*============================================================
 * 
 *		attach_file_key_len(4) + attach_file_key + attach_file_name_len(4) + attach_file_name + attach_file_content_len(8) + attach_file_conent 
 * 
 *============================================================
 */

public class EMBPduAttachMmoFileInfo {

	static final Logger logger = LoggerFactory.getLogger(EMBPduAttachMmoFileInfo.class);
	
	/**
	 * Lengths start at -1 and values at null; encode and getLength expect all three setters, or
	 * decode, to have run first.
	 */
	private int attachFileKeyLen = -1;
	private String attachFileKey = null;
	private int attachFileNameLen = -1;
	private String attachFileName = null;
	private int attachFileContentLen = -1;
	private byte[] attachFileContent = null;
	
	//	Default Constructor
	public EMBPduAttachMmoFileInfo() {
		init();
	}

	public void init(){
		this.attachFileKeyLen = -1;
		this.attachFileKey = null;
		this.attachFileNameLen = -1;
		this.attachFileName = null;
		this.attachFileContentLen = -1;
		this.attachFileContent = null;
	}
	
	public void clear(){
		this.attachFileKeyLen = -1;
		this.attachFileKey = null;
		this.attachFileNameLen = -1;
		this.attachFileName = null;
		this.attachFileContentLen = -1;
		this.attachFileContent = null;
	}
	
	public int getAttachFileKeyLen() {
		return attachFileKeyLen;
	}

	public String getAttachFileKey() {		
		return attachFileKey;
	}
	
	public void setAttachFileKey(String attachFileKey){
		this.attachFileKey = attachFileKey;
		// The length is the byte count from getBytes in the platform default charset, which is
		// what encode writes; a null key throws NullPointerException.
		this.attachFileKeyLen = attachFileKey.getBytes().length;
	}

	public int getAttachFileNameLen() {
		return attachFileNameLen;
	}

	public String getAttachFileName() {
		
		return attachFileName;
	}
	
	public void setAttachFileName(String attachFileName){
		this.attachFileName = attachFileName;
		this.attachFileNameLen = attachFileName.getBytes().length;
	}
	
	public int getAttachFileContentLen() {
		return attachFileContentLen;
	}

	public byte[] getAttachFileContent() {
		return attachFileContent;
	}

	public void setAttachFileContent(byte[] attachFileContent){
		// The array is kept as given, not copied, so later changes by the caller alter what encode
		// sends; getAttachFileContent also returns this same array.
		this.attachFileContent = attachFileContent;
		this.attachFileContentLen = attachFileContent.length;
	}

	/**
	 * Decodes the attached file fields from the given {@link ByteBuffer}.
	 * @param buf the byte buffer to decode from
	 * @return the number of bytes decoded
	 */
	public int decode(ByteBuffer buf) throws PduException {
		int decodeSize = 0;
		try {
			
			// Each length read from the buffer sets how many bytes the next read takes; unlike
			// MPduTranUpdate, the strings here are not trimmed.
			this.attachFileKeyLen = NIOAsciiUtil.getInt(buf,4);
			decodeSize += 4;
			if (logger.isDebugEnabled())logger.debug("[attachFileKeyLen={}] {}/{}", attachFileKeyLen, decodeSize, buf.remaining());
			
			this.attachFileKey = NIOAsciiUtil.getString(buf, attachFileKeyLen);
			decodeSize += attachFileKeyLen;
			if (logger.isDebugEnabled())logger.debug("[attachFileKey={}] {}/{}", attachFileKey, decodeSize, buf.remaining());
			
			this.attachFileNameLen = NIOAsciiUtil.getInt(buf,4);
			decodeSize += 4;
			if (logger.isDebugEnabled())logger.debug("[attachFileNameLen={}] {}/{}", attachFileNameLen, decodeSize, buf.remaining());
						
			this.attachFileName = NIOAsciiUtil.getString(buf, attachFileNameLen);
			decodeSize += attachFileNameLen;
			if (logger.isDebugEnabled())logger.debug("[attachFileName={}] {}/{}", attachFileName, decodeSize, buf.remaining());
			
			// The content length uses an eight-wide field but is held in an int.
			this.attachFileContentLen = NIOAsciiUtil.getInt(buf,8);
			decodeSize += 8;
			if (logger.isDebugEnabled())logger.debug("[attachFileContentLen={}] {}/{}", attachFileContentLen, decodeSize, buf.remaining());
									
			this.attachFileContent = NIOAsciiUtil.getBytes(buf, attachFileContentLen);
			decodeSize += attachFileContentLen;
			if (logger.isDebugEnabled())logger.debug("[attachFileContent] {}/{}", attachFileContent, decodeSize, buf.remaining());

		} catch (Exception e) {
			// Any failure, such as fewer bytes left than a length field claims, surfaces as
			// PduException.
			throw new PduException("Exception occurred when decoding.", e);
		}
		return decodeSize;
	}

	public int encode(ByteBuffer buf) throws PduException {
		int encodeSize = 0;
		
		try {
			
            // Writes the stored length fields instead of recomputing them, so they are only right
            // when set through the setters or by decode.
            NIOAsciiUtil.putInt(buf, attachFileKeyLen, 4);
            encodeSize += 4;
            if (logger.isDebugEnabled())logger.debug("[attachFileKeyLen={}] {}/{}", attachFileKeyLen, encodeSize, buf.remaining());

            NIOAsciiUtil.putString(buf, attachFileKey, attachFileKeyLen);
            encodeSize += attachFileKeyLen;
            if (logger.isDebugEnabled())logger.debug("[attachFileName={}] {}/{}", attachFileKey, encodeSize, buf.remaining());
			
            NIOAsciiUtil.putInt(buf, attachFileNameLen, 4);
            encodeSize += 4;
            if (logger.isDebugEnabled())logger.debug("[attachFileNameLen={}] {}/{}", attachFileNameLen, encodeSize, buf.remaining());
			            
            NIOAsciiUtil.putString(buf, attachFileName, attachFileNameLen);
            encodeSize += attachFileNameLen;
            if (logger.isDebugEnabled())logger.debug("[attachFileName={}] {}/{}", attachFileName, encodeSize, buf.remaining());
            
            NIOAsciiUtil.putInt(buf, attachFileContentLen, 8);
            encodeSize += 8;
            if (logger.isDebugEnabled())logger.debug("[attachFileContentLen={}] {}/{}", attachFileContentLen, encodeSize, buf.remaining());
            
            // The content is written as raw bytes, with no charset conversion as the strings get.
            NIOAsciiUtil.putBytes(buf, attachFileContent, attachFileContentLen);
            encodeSize += attachFileContentLen;
            if (logger.isDebugEnabled())logger.debug("[attachFileContent] {}/{}", attachFileContent, encodeSize, buf.remaining());
		} catch (Exception e) {
			throw new PduException("Exception occurred when encoding.", e);
		}
		return encodeSize;
	}

	public int getLength() {
		// Example: key "k1", name "a.txt" and 10 content bytes give 4+2+4+5+8+10 = 33.
		return 4 + attachFileKeyLen + 4 + attachFileNameLen + 8 + attachFileContentLen;
	}
	
}
