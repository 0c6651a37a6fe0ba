/*
 * Parses the server's reply to the block information request, and only decodes it: length()
 * returns -1 and encodePacket() returns null. decodePacket() reads a 4-byte result code and a
 * 1-byte change flag. It then walks tagged fields until the buffer ends, a tag cannot be read, or
 * a tag falls outside the accepted range. blockFileName and blockContent are filled when their
 * tags appear.
 */
package ib.pdu.emma;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

public class IBPduBlockInfoRes extends IBPdu {

	private int authRescode;
	private boolean changeBlockInfo;
	private String blockFileName;
	private byte[] blockContent;
	
	public IBPduBlockInfoRes() {
		init();
	}
	
	public void init() {
		super.init();
		this.authRescode = -1;
		this.changeBlockInfo = false;
		this.blockFileName = null;
		this.blockContent = null;
	}
	
	public void clear() {
		super.clear();
		this.authRescode = -1;
		this.changeBlockInfo = false;
		this.blockFileName = null;
		this.blockContent = null;
	}

	public void setAuthResCode(int authRescode) {
		this.authRescode = authRescode;
	}
	public int getAuthResCode() { return authRescode; }
	public void setChangeBlockInfo(boolean changeBlockInfo) { this.changeBlockInfo = changeBlockInfo; }
	public boolean getChangeBlockInfo() { return changeBlockInfo; }
	public void setBlockFileName(String blockFileName) { this.blockFileName = blockFileName; }
	public String getBlockFileName() { return blockFileName; }
	public void setBlockContent(byte[] blockContent) { this.blockContent = blockContent; }
	public byte[] getBlockContent() { return blockContent; }
	
	public int length() throws PduException {
		return -1;
	}

	public byte[] encodePacket() throws PduException {
		return null;
	}

	public boolean decodePacket() throws PduException {
		int pos = 0;
		byte[] bTemp;
		int tag, size, lastNullIdx;
		int idx = -1;
		
		tag = 0;
		lastNullIdx = 0;
		
		logger.trace("[BLOCK_INFO_RES] decoded body buffer[{}]: {}", bodyBuf.length, ByteUtil.byteToHex(bodyBuf));
		
		// 응답 결과 코드
		bTemp = getNext(pos, 4);
		pos += 4;
		this.authRescode = ByteUtil.getInt(bTemp, 0);
		logger.debug("[BLOCK_INFO_RES] decoded authRescode[4]: {}", authRescode);
		
		// 블록 변경 여부
		bTemp = getNext(pos, 1);
		pos += 1;
		// Only the byte 0x59 counts as true; any other byte, including 0, gives false.
		this.changeBlockInfo = (bTemp[0] == 0x59) ? true : false;
		logger.debug("[BLOCK_INFO_RES] decoded changeBlockInfo: {}", changeBlockInfo);
	
		// lastNullIdx stays 0, so the loop runs to the end of bodyBuf unless a break ends it
		// first.
		while(pos < bodyBuf.length - lastNullIdx) {
			
			// A failed 4-byte read is treated as trailing padding and stops parsing; the logged
			// tag still holds the previous value.
			try {
				bTemp = getNext(pos, 4);
				tag = ByteUtil.getInt(bTemp, 0);
				pos += 4;
			} catch(Exception e) {
				// tag가 포함되지 않고 null로 padding 된 경우
				logger.debug("[BLOCK_INFO_RES] tag: {}", ByteUtil.byteToHex(ByteUtil.intToByte(tag), 0, 4));
				break;
			}
			
			// tag가 FIELD tag 범위를 벗어나면 더 이상 Parsing하지 않는다.
			if(tag < 25231361 || tag > 25231401) {
				// A zero tag read from null padding falls below the lower bound and also ends
				// parsing here.
				logger.debug("[BLOCK_INFO_RES] tag: {}", ByteUtil.byteToHex(ByteUtil.intToByte(tag), 0, 4));
				break;
			}

			switch(tag) {
				case PduConst.TC_BLOCK_FILENAME: {
					// String으로 Parsing
					blockFileName = new String(getNext(pos, 36));
					// 0x0가 나오기 전까지 Parsing
					idx = blockFileName.indexOf(0);
					// Example: "abc" followed by 33 zero bytes yields "abc", while a name filling
					// all 36 bytes with no zero byte is kept whole.
					blockFileName = (idx < 0) ? blockFileName : blockFileName.substring(0, idx);
					pos += 36;
					logger.debug("[BLOCK_INFO_RES] pos: {}, decoded blockFileName: {}", pos, blockFileName);
					break;
				}
				case PduConst.TC_BLOCK_CONTENT: {
					bTemp = getNext(pos, 4);
					size = ByteUtil.getInt(bTemp, 0);
					pos += 4;
					// Rejects a negative or overlong size before reading; with 100 body bytes and
					// pos at 60, sizes up to 40 pass and 41 throws.
					if(size < 0 || size > bodyBuf.length - pos) {
						throw new PduException("invalid blockContent size: " + size);
					}
					blockContent = getNext(pos, size);
					pos += size;
					logger.debug("[BLOCK_INFO_RES] pos: {}, decoded blockContent size: {}", pos, blockContent.length);
					if(logger.isTraceEnabled())
						logger.trace("[BLOCK_INFO_RES] pos: {}, decoded blockContent: {}", pos, new String(blockContent));
					break;
				}
				default: {
					// An in-range tag with no case only moves pos past its 4 tag bytes, so the
					// next 4 bytes are read as another tag.
					logger.debug("[BLOCK_INFO_RES] pos: {}, decoded tag: {}", pos, tag);
				}
			}
			
		}
		
		logger.debug("[BLOCK_INFO_RES] tag pos: {}, buffer size: {}", pos, bodyBuf.length);
		
		return true;
	}

}
