/*
 * Serializes one transaction record to and from a ByteBuffer, and holds its fields between those
 * steps. Most strings go out as a length prefix followed by that many bytes. clientGroupCode,
 * clientCode, serviceType, bridgeId, clientType and creditKey use 2-byte prefixes, and
 * contentSummary and the five user fields use 4-byte prefixes. trandate (14 bytes), trancnt (11
 * bytes), reserved (1 byte) and the trailing tranDbQueKey (4 bytes) take fixed slots. encode,
 * decode and getLength walk the fields in the same order, so a change to one of them must be
 * matched in the other two. init and clear put every field back to the same starting values, so an
 * instance can be reused.
 */
package ib.pdu.bridge.internal;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;
import ib.frame.util.StringUtil;
import ib.pdu.bridge.BridgePdu;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mobile 전문의 Tran 정보를 나타내는 전문.
 */
public class MPduTranInfo extends BridgePdu {
	static final Logger logger = LoggerFactory.getLogger(MPduTranInfo.class);

	private String clientGroupCode 	= null;		/* client group code */
	private String clientCode 			= null;		/* Client 코드 */
	private String serviceType 			= null;		/* 서비스 타입 */
	private String trandate 				= null;		/* 접수시간 */
	/**
	 * Sent in a fixed 11-byte slot with no length prefix, unlike the string fields around it.
	 */
	private int trancnt 						= 0;			/* 송신건수 */
	private String contentSummary 	= null;		/* 컨텐츠 */
	private String bridgeId 				= null;		/* 브릿지 아이디 */
	private String clientType 			= null;		/* 클라이언트 인터페이스 타입 */
	private String creditKey				= null;		/* credit key */
	/**
	 * Takes exactly one byte on the wire, between creditKey and userField01.
	 */
	private boolean reserved				= false;	/* 예약여부 */

	/**
	 * Each user field takes a 4-byte length prefix on the wire. Encode calls getBytes() on it, so
	 * it must be non-null by then, even if it is empty.
	 */
	private String userField01			= null;
	private String userField02			= null;
	private String userField03			= null;
	private String userField04			= null;
	private String userField05			= null;

	/**
	 * Optional on the wire. decode sets it only when exactly 4 bytes remain after userField05,
	 * while encode and getLength always count it.
	 */
	private int tranDbQueKey				= 0;			/* queued db key */
	
	public String getClientGroupCode() {
		return clientGroupCode;
	}

	public void setClientGroupCode(String clientGroupCode) {
		this.clientGroupCode = StringUtil.nvl(clientGroupCode);	/* null 들어오면 빈값으로 대체해서 NullPointerException 발생 하지 않게 처리 */
	}

	public String getClientCode() {
		return clientCode;
	}

	public void setClientCode(String clientCode) {
		this.clientCode = clientCode;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public String getTrandate() {
		return trandate;
	}

	public void setTrandate(String trandate) {
		this.trandate = trandate;
	}

	public int getTrancnt() {
		return trancnt;
	}

	public void setTrancnt(int trancnt) {
		this.trancnt = trancnt;
	}

	public String getContentSummary() {
		return contentSummary;
	}

	public void setContentSummary(String contentSummary) {
		this.contentSummary = StringUtil.nvl(contentSummary);	/* null 들어오면 빈값으로 대체해서 NullPointerException 발생 하지 않게 처리 */
	}

	public String getBridgeId() {
		return bridgeId;
	}

	public void setBridgeId(String bridgeId) {
		this.bridgeId = bridgeId;
	}

	/**
	 * Reads the same clientType field that getClientType returns.
	 */
	public String getCientType() {
		return clientType;
	}

	/**
	 * Writes the same clientType field as setClientType, so the last call of either one wins.
	 */
	public void setCientType(String cientType) {
		this.clientType = cientType;
	}

	public String getCreditKey() {
		return creditKey;
	}

	public void setCreditKey(String creditKey) {
		this.creditKey = creditKey;
	}
	
	public boolean getReserved() {
		return reserved;
	}
	
	public void setReserved(boolean reserved) {
		this.reserved = reserved;
	}

	public String getClientType() {
		return clientType;
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	public String getUserField01() {
		return userField01;
	}

	public void setUserField01(String userField01) {
		this.userField01 = userField01;
	}

	public String getUserField02() {
		return userField02;
	}

	public void setUserField02(String userField02) {
		this.userField02 = userField02;
	}

	public String getUserField03() {
		return userField03;
	}

	public void setUserField03(String userField03) {
		this.userField03 = userField03;
	}

	public String getUserField04() {
		return userField04;
	}

	public void setUserField04(String userField04) {
		this.userField04 = userField04;
	}

	public String getUserField05() {
		return userField05;
	}

	public void setUserField05(String userField05) {
		this.userField05 = userField05;
	}

	public int getTranDbQueKey() {
		return tranDbQueKey;
	}

	public void setTranDbQueKey(int tranDbQueKey) {
		this.tranDbQueKey = tranDbQueKey;
	}

	/**
	 * Starts from the same field values that init and clear set.
	 */
	public MPduTranInfo() {
		init();
	}

	/**
	 * contentSummary is reset to an empty string while the other strings become null. Every string
	 * except trandate must therefore be set before encode or getLength, or their getBytes() calls
	 * fail.
	 */
	public void init() {
		clientGroupCode = null;
		clientCode = null;
		serviceType  = null;
		trandate = null;
		trancnt = 0;
		contentSummary = "";
		bridgeId = null;
		clientType = null;
		creditKey	= null;
		reserved	= false;
		userField01			= null;
		userField02			= null;
		userField03			= null;
		userField04			= null;
		userField05			= null;
		tranDbQueKey	= 0;
	}
	
	/**
	 * Sets exactly the same values as init. Call it before decoding into a reused instance, so
	 * that a tranDbQueKey from an earlier message does not survive a message that lacks the
	 * trailing key.
	 */
	public void clear() {
		clientGroupCode = null;
		clientCode = null;
		serviceType  = null;
		trandate = null;
		trancnt = 0;
		contentSummary = "";
		bridgeId = null;
		clientType = null;
		creditKey	= null;
		reserved	= false;
		userField01			= null;
		userField02			= null;
		userField03			= null;
		userField04			= null;
		userField05			= null;
		tranDbQueKey	= 0;
	}

	@Override
    public int decode(ByteBuffer buf) throws PduException {
	    // Counts the bytes consumed in wire order. When the trailing key is present the total
	    // equals getLength() for the decoded values, and it is 4 bytes less when the key is
	    // absent.
	    int decodeLength = 0;
	    
	    try
	    {
				// decodeLength is still 0 here, so this line logs only how many bytes the buffer
				// holds before any reads.
				if(logger.isDebugEnabled()) logger.debug("-- DECODE START {}/{}", decodeLength, buf.remaining());
	
				/* client group code 길이  */
				int length = NIOAsciiUtil.getInt(buf, 2);
         // Each variable field is a prefix, which gives a byte count, then exactly that many
         // bytes. A prefix of 0 therefore yields an empty string rather than null.
         decodeLength += 2;

				if(logger.isDebugEnabled()) {
					logger.debug("[clientGroupCodeLen={}] {}/{}", length, decodeLength, buf.remaining());
				}

         // The value is trimmed after reading, so leading or trailing spaces sent by the peer are
         // lost. A value with edge spaces therefore does not survive a round trip unchanged.
         clientGroupCode = NIOAsciiUtil.getString(buf, length).trim();
         decodeLength += length;

				if(logger.isDebugEnabled()) {
					logger.debug("[dateMtReport={}] {}/{}", clientGroupCode, decodeLength, buf.remaining());
				}

				/* client code 길이  */
				length = NIOAsciiUtil.getInt(buf, 2);
         decodeLength += 2;

				if(logger.isDebugEnabled()) {
					logger.debug("[clientCodeLen={}] {}/{}", length, decodeLength, buf.remaining());
				}

         // Uses the same 2-byte-prefix pattern as clientGroupCode, and the next read starts right
         // after these length bytes.
         clientCode = NIOAsciiUtil.getString(buf, length).trim();
         decodeLength += length;

				if(logger.isDebugEnabled()) {
					logger.debug("[clientCode={}] {}/{}", clientCode, decodeLength, buf.remaining());
				}

  			/* service type 길이  */
				length = NIOAsciiUtil.getInt(buf, 2);
         decodeLength += 2;

				if(logger.isDebugEnabled()) {
					logger.debug("[serviceTypeLen={}] {}/{}", length, decodeLength, buf.remaining());
				}

         // Each read continues from the buffer's current position, so a wrong prefix here shifts
         // every later field.
         serviceType = NIOAsciiUtil.getString(buf, length).trim();
         decodeLength += length;

				if(logger.isDebugEnabled()) {
					logger.debug("[serviceType={}] {}/{}", serviceType, decodeLength, buf.remaining());
				}

				// trandate has no prefix and always takes 14 bytes. Shorter content is recovered
				// by the trim.
				trandate = NIOAsciiUtil.getString(buf, 14).trim();
         decodeLength += 14;

				if(logger.isDebugEnabled()) {
					logger.debug("[tranDate={}] {}/{}", trandate, decodeLength, buf.remaining());
				}

				// trancnt is a fixed 11-byte number with no prefix of its own.
				trancnt = NIOAsciiUtil.getInt(buf, 11);
         decodeLength += 11;

				if(logger.isDebugEnabled()) {
					logger.debug("[trancnt={}] {}/{}", trancnt, decodeLength, buf.remaining());
				}

				/* contentSummary 길이  */
				length = NIOAsciiUtil.getInt(buf, 4);
         decodeLength += 4;

				if(logger.isDebugEnabled()) {
					logger.debug("[contentSummaryLen={}] {}/{}", length, decodeLength, buf.remaining());
				}

         // Like the other strings, the summary is trimmed after exactly the prefixed number of
         // bytes is read.
         contentSummary = NIOAsciiUtil.getString(buf, length).trim();
         decodeLength += length;

				if(logger.isDebugEnabled()) {
					logger.debug("[contentSummary={}] {}/{}", contentSummary, decodeLength, buf.remaining());
				}

				/* bridge id 길이  */
				length = NIOAsciiUtil.getInt(buf, 2);
         decodeLength += 2;

				if(logger.isDebugEnabled()) {
					logger.debug("[bridgeIdLen={}] {}/{}", length, decodeLength, buf.remaining());
				}

				// bridgeId returns to the 2-byte prefix layout.
				bridgeId = NIOAsciiUtil.getString(buf, length).trim();
         decodeLength += length;

				if(logger.isDebugEnabled()) {
					logger.debug("[bridgeId={}] {}/{}", bridgeId, decodeLength, buf.remaining());
				}

				/* client type code 길이  */
				length = NIOAsciiUtil.getInt(buf, 2);
         decodeLength += 2;

				if(logger.isDebugEnabled()) {
					logger.debug("[clientTypeLen={}] {}/{}", length, decodeLength, buf.remaining());
				}

         // Fills the field that both getClientType and getCientType return.
         clientType = NIOAsciiUtil.getString(buf, length).trim();
         decodeLength += length;

				if(logger.isDebugEnabled()) {
					logger.debug("[clientType={}] {}/{}", clientType, decodeLength, buf.remaining());
				}

				/* creditKey 길이  */
				length = NIOAsciiUtil.getInt(buf, 2);
         decodeLength += 2;

				if(logger.isDebugEnabled()) {
					logger.debug("[creditKeyLen={}] {}/{}", length, decodeLength, buf.remaining());
				}

         // creditKey is the last 2-byte-prefixed field before the boolean.
         creditKey = NIOAsciiUtil.getString(buf, length).trim();
         decodeLength += length;

				if(logger.isDebugEnabled()) {
					logger.debug("[creditKey={}] {}/{}", creditKey, decodeLength, buf.remaining());
				}

				// The boolean takes one byte, so decodeLength grows by 1.
				reserved = NIOAsciiUtil.getBoolean(buf);
        decodeLength += 1;

				if(logger.isDebugEnabled()) {
					logger.debug("[reserved={}] {}/{}", reserved, decodeLength, buf.remaining());
				}
				
				/* userField01  */
				length = NIOAsciiUtil.getInt(buf, 4);
         decodeLength += 4;

				if(logger.isDebugEnabled()) {
					logger.debug("[userField01Len={}] {}/{}", length, decodeLength, buf.remaining());
				}

				// The five user fields share the 4-byte prefix layout and are read in order 01 to
				// 05.
				userField01 = NIOAsciiUtil.getString(buf, length).trim();
         decodeLength += length;

				if(logger.isDebugEnabled()) {
					logger.debug("[userField01={}] {}/{}", userField01, decodeLength, buf.remaining());
				}

				
				/* userField02  */
				length = NIOAsciiUtil.getInt(buf, 4);
         decodeLength += 4;

				if(logger.isDebugEnabled()) {
					logger.debug("[userField02Len={}] {}/{}", length, decodeLength, buf.remaining());
				}

				// A user field with prefix 0 becomes an empty string, which encode can write back
				// without failing.
				userField02 = NIOAsciiUtil.getString(buf, length).trim();
         decodeLength += length;

				if(logger.isDebugEnabled()) {
					logger.debug("[userField02={}] {}/{}", userField02, decodeLength, buf.remaining());
				}
				
				/* userField03  */
				length = NIOAsciiUtil.getInt(buf, 4);
         decodeLength += 4;

				if(logger.isDebugEnabled()) {
					logger.debug("[userField03Len={}] {}/{}", length, decodeLength, buf.remaining());
				}

				// Each user field read begins where the previous one ended.
				userField03 = NIOAsciiUtil.getString(buf, length).trim();
         decodeLength += length;

				if(logger.isDebugEnabled()) {
					logger.debug("[userField03={}] {}/{}", userField03, decodeLength, buf.remaining());
				}
				
				/* userField04  */
				length = NIOAsciiUtil.getInt(buf, 4);
         decodeLength += 4;

				if(logger.isDebugEnabled()) {
					logger.debug("[userField04Len={}] {}/{}", length, decodeLength, buf.remaining());
				}

				// Fourth user field; the pattern is the same as userField03.
				userField04 = NIOAsciiUtil.getString(buf, length).trim();
         decodeLength += length;

				if(logger.isDebugEnabled()) {
					logger.debug("[userField04={}] {}/{}", userField04, decodeLength, buf.remaining());
				}
				
				/* userField05 */
				length = NIOAsciiUtil.getInt(buf, 4);
         decodeLength += 4;

				if(logger.isDebugEnabled()) {
					logger.debug("[userField05Len={}] {}/{}", length, decodeLength, buf.remaining());
				}

				// After this read only the optional trailing key can remain.
				userField05 = NIOAsciiUtil.getString(buf, length).trim();
         decodeLength += length;

				if(logger.isDebugEnabled()) {
					logger.debug("[userField05={}] {}/{}", userField05, decodeLength, buf.remaining());
				}
				
				/* dbKey : 남은 데이터가 정확히 4 바이트일 때만 읽음 */
				if(buf.remaining() == 4) {
					tranDbQueKey = NIOAsciiUtil.getInt(buf, 4);
		 			// decodeLength counts the key only when it was actually read, so callers can
		 			// use the return value to tell whether the key was present.
		 			decodeLength += 4;
						
					if(logger.isDebugEnabled()) {
						logger.debug("[dbKey={}] {}/{}", tranDbQueKey, decodeLength, buf.remaining());
					}
				}
			
        logger.debug("-- DECODE END");
			} catch (Exception e) {
				// Any failure during decoding is wrapped in PduException, including a short buffer
				// or an unreadable number. Fields assigned before the failure stay set on this
				// object.
				throw new PduException("Exception occurred when decoding pdu.", e);
			}
		
      // Returned only when decoding completes. It is the number of bytes taken from the buffer in
      // this call.
      return decodeLength;
    }

	@Override
    public int encode(ByteBuffer buf) throws PduException {
	    // Sums the bytes written, in the same order that decode reads them.
	    int encodeSize = 0;
			
	    try
	    {
	    	/* client group code 길이  */
	    	int length = clientGroupCode.getBytes().length;
	    	// The prefix is the byte length from getBytes() in the platform default charset, not
	    	// the character count. A character that encodes to several bytes raises the prefix by
	    	// that many, so the prefix and the slot stay in step.
	    	NIOAsciiUtil.putInt(buf, length, 2);
        encodeSize += 2;
      
        if(logger.isDebugEnabled()) {
        	logger.debug("[clientGroupCodeLen={}] {}/{}", length, encodeSize, buf.remaining());
        }
        
				/* client group code  */
        NIOAsciiUtil.putString(buf, clientGroupCode, length);
        // putString is given that same byte length, so the bytes written match the prefix that
        // decode will read.
        encodeSize += length;

        if(logger.isDebugEnabled()) {
        	logger.debug("[clientGroupCode={}] {}/{}", clientGroupCode, encodeSize, buf.remaining());
        }
        
        /* clientCode 길이  */
        length = clientCode.getBytes().length;
        // A null clientCode fails here, and the resulting NullPointerException is wrapped in
        // PduException by the catch below.
        NIOAsciiUtil.putInt(buf, length, 2);
        encodeSize += 2;
        
        if(logger.isDebugEnabled()) {
        	logger.debug("[clientCodeLen={}] {}/{}", length, encodeSize, buf.remaining());
        }

				/* clientCode */
        NIOAsciiUtil.putString(buf, clientCode, length);
        encodeSize += length;

        if(logger.isDebugEnabled()) {
        	logger.debug("[clientCode={}] {}/{}", clientCode, encodeSize, buf.remaining());
        }

				/* serviceType 길이  */
				length = serviceType.getBytes().length;
				// serviceType follows the same prefix-then-bytes pattern.
				NIOAsciiUtil.putInt(buf, length, 2);
        encodeSize += 2;
        
        if(logger.isDebugEnabled()) {
        	logger.debug("[serviceTypeLen={}] {}/{}", length, encodeSize, buf.remaining());
        }
 
        NIOAsciiUtil.putString(buf, serviceType, length);
        encodeSize += length;

        if(logger.isDebugEnabled()) {
        	logger.debug("[serviceType={}] {}/{}", serviceType, encodeSize, buf.remaining());
        }

        /* trandate */
				NIOAsciiUtil.putString(buf, StringUtil.nvl(trandate), 14);
        // Before writing, nvl turns a null trandate into a string, and it always fills a 14-byte
        // slot. It is the only string that encode accepts as null.
        encodeSize += 14;
        
        if(logger.isDebugEnabled()) {
        	logger.debug("[trandate={}] {}/{}", trandate, encodeSize, buf.remaining());
        }

        /* trancnt */
				NIOAsciiUtil.putInt(buf, trancnt, 11);
        // trancnt always takes 11 bytes, matching decode's fixed read.
        encodeSize += 11;
        
        if(logger.isDebugEnabled()) {
        	logger.debug("[trancnt={}] {}/{}", trancnt, encodeSize, buf.remaining());
        }
        
        /* contentSummary 길이  */
        length = contentSummary.getBytes().length;
				// contentSummary uses a 4-byte prefix. Because init sets it to an empty string, it
				// encodes as a zero prefix with no bytes unless it is changed.
				NIOAsciiUtil.putInt(buf, length, 4);
        encodeSize += 4;
        
        if(logger.isDebugEnabled()) {
        	logger.debug("[contentSummaryLen={}] {}/{}", length, encodeSize, buf.remaining());
        }

				/* contentSummary */
				NIOAsciiUtil.putString(buf, contentSummary, length);
        encodeSize += length;

        if(logger.isDebugEnabled()) {
        	logger.debug("[contentSummary={}] {}/{}", contentSummary, encodeSize, buf.remaining());
        }

				/* bridgeId 길이  */
				length = bridgeId.getBytes().length;
				// bridgeId returns to the 2-byte prefix.
				NIOAsciiUtil.putInt(buf, length, 2);
        encodeSize += 2;

        if(logger.isDebugEnabled()) {
        	logger.debug("[bridgeIdLen={}] {}/{}", length, encodeSize, buf.remaining());
        }

				NIOAsciiUtil.putString(buf, bridgeId, length);
        encodeSize += length;

        if(logger.isDebugEnabled()) {
        	logger.debug("[bridgeId={}] {}/{}", bridgeId, encodeSize, buf.remaining());
        }

        /*	client type code 길이  */
        length = clientType.getBytes().length;
			  // Writes the field shared by getClientType and getCientType.
			  NIOAsciiUtil.putInt(buf, length, 2);
        encodeSize += 2;
        
        if(logger.isDebugEnabled()) {
        	logger.debug("[clientTypeLen={}] {}/{}", length, encodeSize, buf.remaining());
        }

        /* client type code */
				NIOAsciiUtil.putString(buf, clientType, length);
        encodeSize += length;

        if(logger.isDebugEnabled()) {
        	logger.debug("[clientType={}] {}/{}", clientType, encodeSize, buf.remaining());
        }

        /*	creditKey 길이  */
        length = creditKey.getBytes().length;
			  // creditKey must be non-null before encode, like the other prefixed strings.
			  NIOAsciiUtil.putInt(buf, length, 2);
        encodeSize += 2;

        if(logger.isDebugEnabled()) {
        	logger.debug("[creditKeyLen={}] {}/{}", length, encodeSize, buf.remaining());
        }

        /* creditKey */
				NIOAsciiUtil.putString(buf, creditKey, length);
        encodeSize += length;

        if(logger.isDebugEnabled()) {
        	logger.debug("[creditKey={}] {}/{}", creditKey, encodeSize, buf.remaining());
        }

        /* reserved */
				NIOAsciiUtil.putBoolean(buf, reserved);
        // The boolean adds exactly one byte, mirroring decode's getBoolean.
        encodeSize += 1;

        if(logger.isDebugEnabled()) {
        	logger.debug("[reserved={}] {}/{}", reserved, encodeSize, buf.remaining());
        }
        
        /*	userField01 길이  */
        length = userField01.getBytes().length;
			  // The user fields each take a 4-byte prefix and are written in order 01 to 05.
			  NIOAsciiUtil.putInt(buf, length, 4);
        encodeSize += 4;

        if(logger.isDebugEnabled()) {
        	logger.debug("[userField01Len={}] {}/{}", length, encodeSize, buf.remaining());
        }

        /* userField01 */
				NIOAsciiUtil.putString(buf, userField01, length);
        encodeSize += length;

        if(logger.isDebugEnabled()) {
        	logger.debug("[userField01={}] {}/{}", userField01, encodeSize, buf.remaining());
        }
        
        /*	userField02 길이  */
        length = userField02.getBytes().length;
			  // An empty user field is written as a zero prefix and no data bytes.
			  NIOAsciiUtil.putInt(buf, length, 4);
        encodeSize += 4;

        if(logger.isDebugEnabled()) {
        	logger.debug("[userField02Len={}] {}/{}", length, encodeSize, buf.remaining());
        }

        /* userField02 */
				NIOAsciiUtil.putString(buf, userField02, length);
        encodeSize += length;

        if(logger.isDebugEnabled()) {
        	logger.debug("[userField02={}] {}/{}", userField02, encodeSize, buf.remaining());
        }
        
        /*	userField03 길이  */
        length = userField03.getBytes().length;
			  // Each user field follows straight after the previous one, with no separator.
			  NIOAsciiUtil.putInt(buf, length, 4);
        encodeSize += 4;

        if(logger.isDebugEnabled()) {
        	logger.debug("[userField03Len={}] {}/{}", length, encodeSize, buf.remaining());
        }

        /* userField03 */
				NIOAsciiUtil.putString(buf, userField03, length);
        encodeSize += length;

        if(logger.isDebugEnabled()) {
        	logger.debug("[userField03={}] {}/{}", userField03, encodeSize, buf.remaining());
        }
        
        /*	userField04 길이  */
        length = userField04.getBytes().length;
			  // Fourth user field; the layout is the same as userField03.
			  NIOAsciiUtil.putInt(buf, length, 4);
        encodeSize += 4;

        if(logger.isDebugEnabled()) {
        	logger.debug("[userField04Len={}] {}/{}", length, encodeSize, buf.remaining());
        }

        /* userField04 */
				NIOAsciiUtil.putString(buf, userField04, length);
        encodeSize += length;

        if(logger.isDebugEnabled()) {
        	logger.debug("[userField04={}] {}/{}", userField04, encodeSize, buf.remaining());
        }
        
        /*	userField05 길이  */
        length = userField05.getBytes().length;
			  // userField05 is the last prefixed field before the trailing key.
			  NIOAsciiUtil.putInt(buf, length, 4);
        encodeSize += 4;

        if(logger.isDebugEnabled()) {
        	logger.debug("[userField05Len={}] {}/{}", length, encodeSize, buf.remaining());
        }

        /* userField05 */
				NIOAsciiUtil.putString(buf, userField05, length);
        encodeSize += length;

        if(logger.isDebugEnabled()) {
        	logger.debug("[userField05={}] {}/{}", userField05, encodeSize, buf.remaining());
        }
        
        /* tranDbQueKey */
        NIOAsciiUtil.putInt(buf, tranDbQueKey, 4);
        // The key is always written, so a decoder sees exactly 4 bytes left at this point.
        encodeSize += 4;

        if(logger.isDebugEnabled()) {
        	logger.debug("[dbKey={}] {}/{}", tranDbQueKey, encodeSize, buf.remaining());
        }

			} catch (Exception e) {
				// Any failure is wrapped in PduException, including a null field or a buffer too
				// small for the record. Bytes already written stay in the buffer.
				throw new PduException("Exception occurred when encoding pdu.", e);
			}
			
	    // Equals getLength() for the same field values, which lets callers size the buffer before
	    // encoding.
	    return encodeSize;
    }

	@Override
    public int getLength() {
		// Computes the size that encode writes. With every prefixed string empty and trandate
		// null, the fixed parts total 66 bytes: six 2-byte prefixes, the 14- and 11-byte slots,
		// six 4-byte prefixes, the 1-byte boolean and the 4-byte key.
		int length = 0;

		// Each prefixed field adds its prefix width plus its default-charset byte length. For
		// example, clientGroupCode "AB", clientCode "C01" and serviceType "S" with everything else
		// empty give 66 + 2 + 3 + 1 = 72.
		length += 2 + clientGroupCode.getBytes().length;
		length += 2 + clientCode.getBytes().length;
		length += 2 + serviceType.getBytes().length;
		// The trandate slot is always 14 bytes, whatever trandate holds, so no getBytes() call is
		// needed for it.
		length += 14;
		// The trancnt slot is always 11 bytes.
		length += 11;
		// contentSummary has a 4-byte prefix, not a 2-byte one.
		length += 4 + contentSummary.getBytes().length;
		length += 2 + bridgeId.getBytes().length;
		length += 2 + clientType.getBytes().length;
		length += 2 + creditKey.getBytes().length;
		// The same one byte that encode and decode use for the boolean.
		length += 1;	/* reserved : boolean */
		
		// Each user field adds a 4-byte prefix plus its bytes, so each must be non-null here as
		// well.
		length += 4 + userField01.getBytes().length;
		length += 4 + userField02.getBytes().length;
		length += 4 + userField03.getBytes().length;
		length += 4 + userField04.getBytes().length;
		length += 4 + userField05.getBytes().length;
		
		// The key is always counted here, so a decoded message without the key gives a
		// decodeLength 4 bytes smaller than this value.
		length += 4;	/* tranDbQueKey */
		
		// A null in any field counted by getBytes() makes this method throw before returning, and
		// unlike encode the exception is not wrapped in PduException.
		return length;
    }

}
