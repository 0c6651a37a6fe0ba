/*
 * Bundles a list of recipient PDUs into one body: a 4-byte count, then each recipient's encoded
 * body with a 4-byte length prefix. decodePacket reverses this and hands each slice to a new
 * IBPduRecipientInfo, which uses the default charset.
 */
package ib.pdu.emma;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

import java.nio.charset.Charset;
import java.util.Vector;

public class IBPduRecipients extends IBPdu
{
	/**
	 * Only decodePacket sets this; encodePacket writes the list size instead.
	 */
	private int						recipientCnt;		//수신자 수		
	private Vector<IBPduRecipientInfo> 	recipientInfoList;
	
	
	public IBPduRecipients()
	{
		init();
	}
	
	public void init()
	{
		super.init();
		recipientCnt = -1;
		recipientInfoList = new Vector<IBPduRecipientInfo>();
	}

	public void clear()
	{
		recipientCnt = -1;
		recipientInfoList.clear();
	}

	
	
	public boolean add(IBPduRecipientInfo recipientInfo)
	{
		return recipientInfoList.add(recipientInfo);
	}
	
	public int size()
	{
		return recipientInfoList.size();
	}

	public Vector<IBPduRecipientInfo> getRecipientInfoList()
	{
		return recipientInfoList;
	}
	
	public IBPduRecipientInfo getRecipientInfo(int index)
	{
		return recipientInfoList.get(index);
	}

	
	
	/**
	 * Example: two recipients of 20 and 30 bytes give 4 + (4+20) + (4+30) = 62 bytes.
	 */
	public int length() throws PduException
	{
		bodyLen = 0;
		
		bodyLen += 4;	//Recipient Count length
		
		//Recipient List length
		for(int i=0;i<recipientInfoList.size();i++)
		{
			IBPduRecipientInfo info = recipientInfoList.elementAt(i);
			
			bodyLen += 4;	//Block length
			bodyLen += info.length();	//value length
		}
		
		return bodyLen;
	}
	
	
	public byte[] encodePacket(String pduCharset) throws PduException
	{
		int curPos		= 0;
		int len			= length();
		
		sendBuf = new byte[len];
		
		//recipient count
		curPos = encode(ByteUtil.intToByte(recipientInfoList.size()), sendBuf, curPos, 4);
		
		for(int i=0;i<recipientInfoList.size();i++)
		{
			IBPduRecipientInfo info = recipientInfoList.elementAt(i);
			
			byte[] buf = null;
			
			try{
				buf = info.encodePacket(pduCharset);
			}catch(Exception e){
			}
			
			IBField field = new IBField(PduConst.TC_RECIPIENT_INFO, buf.length, buf);
			
			curPos = encodeLV(field, sendBuf, curPos, 4);
		}
		
		return sendBuf;
	}
	
	public boolean decodePacket() throws PduException
	{
		int pos = 0;
		byte[] bTemp;
		
		bTemp = this.getNext(pos, 4);
		recipientCnt = ByteUtil.getInt(bTemp, 0);
		
		pos += 4;
		
		// Loops as many times as the decoded count says, and each pass consumes one
		// length-prefixed block.
		for(int i=0;i<recipientCnt;i++)
		{
			IBField field = this.getNextLV(25296945, pos, 4);

			pos += field.getLVLength(4);
			
			IBPduRecipientInfo pInfo = new IBPduRecipientInfo();
			pInfo.setBodyBuf(field.getValue());
			pInfo.decodePacket();
			
			recipientInfoList.add(pInfo);
		}
		
		return true;
	}

	
	public byte[] encodePacket()throws PduException{
		return encodePacket(Charset.defaultCharset().name());
	}
}
