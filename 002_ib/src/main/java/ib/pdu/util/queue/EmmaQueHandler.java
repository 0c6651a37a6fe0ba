/*
 * Converts bridge-side SMS, URL and MMS send requests into EMMA request PDUs, encodes them, and
 * appends the bytes to outbound queues chosen by priority. Each public enqueEmmaSendQue overload
 * first drops blocked or reserved requests. It then routes a one-recipient list to a Single method
 * and any other list to a Multi method, which splits recipients into batches of at most
 * MULTI_SEND_MAX_COUNT. Both paths copy the shared header fields into the caller-supplied PDU,
 * pick the slow, fast or real queue from the priority, encode, and call putToTail. The static
 * cfUseDist flag, set by init from bridge.cf, selects per-priority queues or one distributed queue
 * per message kind. Every shown path either returns true or throws IBException.
 */
package ib.pdu.util.queue;

import ib.frame.collection.IBQue;
import ib.frame.collection.factory.EmmaQueFactory;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.IBException;
import ib.frame.util.ByteUtil;
import ib.frame.util.DateUtil;
import ib.frame.util.StringUtil;
import ib.pdu.bridge.socket.EMBPduAttachMmsFileKeys;
import ib.pdu.bridge.socket.EMBPduMtMmsReq;
import ib.pdu.bridge.socket.EMBPduMtSmsReq;
import ib.pdu.bridge.socket.EMBPduMtUrlReq;
import ib.pdu.bridge.socket.EMBPduRecipientInfo;
import ib.pdu.emma.IBField;
import ib.pdu.emma.IBPduMtMmsReq;
import ib.pdu.emma.IBPduMtSmsReq;
import ib.pdu.emma.IBPduRecipientInfo;

import java.nio.ByteBuffer;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless apart from the static queue-mode flag, so one instance can serve many requests. The
 * PDU passed in is filled and, in batched paths, cleared between batches, so callers should not
 * share one PDU across threads.
 */
public class EmmaQueHandler {
	static final Logger logger = LoggerFactory.getLogger(EmmaQueHandler.class);
	
	/**
	 * Recipient batch size for the Multi paths: when the PDU already holds this many recipients,
	 * it is encoded and queued before the next recipient is added.
	 */
	static final int MULTI_SEND_MAX_COUNT = 300;
	
	/**
	 * Static, so every instance shares it, and each constructor call re-reads the configuration
	 * and overwrites it. True only when "que.use.distribute" is exactly "1"; a missing key
	 * defaults to "0" and any other value also means false.
	 */
	private static boolean cfUseDist;

	/**
	 * Runs init, so building a handler is enough to set the queue mode and obtain the queues
	 * before any enqueue call.
	 */
	public EmmaQueHandler() throws IBException {
		init();
	}
	
	/**
	 * Reads the queue mode, initialises the factory, then requests the index-0 queues that the
	 * send paths will use in that mode. Calling it again repeats all of this and may switch the
	 * mode for every instance.
	 */
	public void init() throws IBException {
		IBConfiguration configuration = IBConfiguration.getInstance("bridge.cf");

		// equals on the string returned by get, so values like "true" or " 1" select the
		// non-distributed queues.
		cfUseDist = configuration.get("que.use.distribute", "0").equals("1");

		// Factory initialisation comes before any getter below, since the getters are served by
		// the factory.
		EmmaQueFactory.init();

		// In distributed mode only one SMS and one MMS queue exist; otherwise each message kind
		// has separate slow, fast and real queues.
		if (cfUseDist) {
			EmmaQueFactory.getDistQueSMSInstance(0);
			EmmaQueFactory.getDistQueMMSInstance(0);
		} else {
			EmmaQueFactory.getSmsMtSlowQueInstance(0);
			EmmaQueFactory.getSmsMtFastQueInstance(0);
			EmmaQueFactory.getSmsMtRealQueInstance(0);

			EmmaQueFactory.getMmsMtSlowQueInstance(0);
			EmmaQueFactory.getMmsMtFastQueInstance(0);
			EmmaQueFactory.getMmsMtRealQueInstance(0);
		}
	}

	/**
	 * SMS entry point. It returns true both when the request is queued and when it is deliberately
	 * skipped, so the result does not tell the caller whether anything was enqueued.
	 */
	public boolean enqueEmmaSendQue(EMBPduMtSmsReq pEMBMtSmsReq, IBPduMtSmsReq pMtSmsReq) throws IBException {
		// Blocked requests are acknowledged as handled without touching the queues or the PDU.
		if( pEMBMtSmsReq.isBlocked()) return true;
		
		 
		// Reserved requests are also returned early here and not queued by this handler.
		if(pEMBMtSmsReq.getReservedYn()) {
			return true;
		}
		
		// Exactly one entry takes the Single path. Zero entries or two or more take the Multi
		// path, which queues nothing when no recipient ends up in the PDU.
		if(pEMBMtSmsReq.getReceipientInfoList().size() == 1) {
			return enqueEmmaSendQueSingle(pEMBMtSmsReq, pMtSmsReq);
		} else {
			return enqueEmmaSendQueMulti(pEMBMtSmsReq, pMtSmsReq);
		}
	}
	
	/**
	 * Builds one SMS PDU for a single recipient and queues it once. No batching or replacement
	 * words apply here, unlike the Multi path.
	 */
	private boolean enqueEmmaSendQueSingle(EMBPduMtSmsReq pEMBMtSmsReq, IBPduMtSmsReq pMtSmsReq) throws IBException {
		String content = null;
		String callback = null;
		String receipientNum = null;
		String strPaymentCode = null;
		byte[] smtBuf = null;
		IBQue smsMtSlowQue = null, smsMtFastQue = null,smsMtRealQue = null;
		
		IBPduRecipientInfo pRecipientInfo = null;
		
		// Reads entry 0 only; the dispatcher guarantees the list has exactly one element.
		EMBPduRecipientInfo pEMBPRecipeintInfo = pEMBMtSmsReq.getReceipientInfoList().get(0);
		
		// A recipient whose useYn is false is not added. The header is still filled in, and the
		// message is still encoded and queued below.
		if (pEMBPRecipeintInfo.useYn() == true) {
			pRecipientInfo = new IBPduRecipientInfo();
			// Broadcast requests mark the lone recipient with order 1; other requests use order 0.
			if(pEMBMtSmsReq.isBroadcast()) 
				pRecipientInfo.setRecipientOrder(1);
			else
				pRecipientInfo.setRecipientOrder(0);

			// The number passes through StringUtil.addNull before it is stored, as every string
			// field in this class does.
			receipientNum = StringUtil.addNull(pEMBPRecipeintInfo.getRecipientNum());
			pRecipientInfo.setRecipientNum(receipientNum);	
			
			if(pEMBPRecipeintInfo.getCountryCode() != null)
				pRecipientInfo.setCountryCode(pEMBPRecipeintInfo.getCountryCode());
			
			pMtSmsReq.addRecipient(pRecipientInfo);
		}
		
		// Service type "0" marks a plain SMS; the URL overloads set "1" on the same PDU type.
		pMtSmsReq.setServiceType("0");
		
		// The bridge key becomes the client message key.
		pMtSmsReq.setClientMsgKey(StringUtil.addNull(pEMBMtSmsReq.getBridgeKey()));

		content = StringUtil.nvl(pEMBMtSmsReq.getContent());
		pMtSmsReq.setContent(StringUtil.addNull(content));
		
		callback = pEMBMtSmsReq.getCallback();
		
		pMtSmsReq.setCallback(StringUtil.addNull(callback));
		
		// Converts the request time from milliseconds to whole seconds, so 1,234,567 ms becomes
		// 1,234 s. Any exception, such as an unparsable time, is swallowed and leaves the field
		// unset rather than failing the send.
		try{
			long tReqTime = DateUtil.convertToTimestampHMS(pEMBMtSmsReq.getDateClientReq()).getTime();
			pMtSmsReq.setDateClientReq((int)(tReqTime/1000));
		}catch(Exception e) {}
		
		// TTL follows the same milliseconds-to-seconds conversion. A failure here leaves the TTL
		// unset.
		try {
			long tTTL = DateUtil.convertToTimestampHMS(pEMBMtSmsReq.getTtl()).getTime();
			pMtSmsReq.setTtl((int)(tTTL/1000));
		} catch (Exception e) {}
		
		// A msgType of -1 means none was given, so the field is omitted. Other values are cast to
		// short and stored as a 2-byte field, and a value outside the short range wraps, for
		// example 65537 becomes 1.
		try {
			int msgType = pEMBMtSmsReq.getMsgType();
			if (msgType != -1)	pMtSmsReq.setMsgType(new IBField(25296940,2,ByteUtil.shortToByte((short)msgType)));
		} catch (Exception e) {}
		
		// An empty payment code is left off the PDU entirely; only a non-empty code is set.
		strPaymentCode = StringUtil.nvl(pEMBMtSmsReq.getPaymentCode());
		if (!strPaymentCode.equals("")) pMtSmsReq.setPaymentCode(StringUtil.addNull(strPaymentCode));
		
		logger.debug("bridgeID=" + pEMBMtSmsReq.getBridgeId());
		logger.debug("bridgeTag=" + pEMBMtSmsReq.getBridgeTag());
		
		// The bridge tag is copied as is, without the addNull step used for the other strings.
		pMtSmsReq.setBridgeTag(pEMBMtSmsReq.getBridgeTag());
		
		// In distributed mode all three variables point to the same SMS queue, so the priority
		// changes only the label written into the PDU.
		if (cfUseDist) {
			smsMtSlowQue = EmmaQueFactory.getDistQueSMSInstance(0);
			smsMtFastQue = EmmaQueFactory.getDistQueSMSInstance(0);
			smsMtRealQue = EmmaQueFactory.getDistQueSMSInstance(0);
		} else {
			smsMtSlowQue = EmmaQueFactory.getSmsMtSlowQueInstance(0);
			smsMtFastQue = EmmaQueFactory.getSmsMtFastQueInstance(0);
			smsMtRealQue = EmmaQueFactory.getSmsMtRealQueInstance(0);
		}
		
		// Priority 1 gives "S" on the slow queue, 2 gives "F" on the fast queue, and 3 gives "VF"
		// on the real queue. The label is set before encodePacket so that the label is part of the
		// encoded bytes.
		switch(pEMBMtSmsReq.getPriority()) {
			case 1:
				pMtSmsReq.setPriority("S");
				smtBuf = pMtSmsReq.encodePacket(1000);
				smsMtSlowQue.putToTail(smtBuf,smtBuf.length);
				break;
			case 2:
				pMtSmsReq.setPriority("F");
				smtBuf = pMtSmsReq.encodePacket(1000);
				smsMtFastQue.putToTail(smtBuf,smtBuf.length);
				break;
			case 3:
				pMtSmsReq.setPriority("VF");
				smtBuf = pMtSmsReq.encodePacket(1000);
				smsMtRealQue.putToTail(smtBuf,smtBuf.length);
				break;
			// Any other priority value, such as 0 or 7, is treated like priority 1: label "S" on
			// the slow queue.
			default:
				pMtSmsReq.setPriority("S");
				smtBuf = pMtSmsReq.encodePacket(1000);
				smsMtSlowQue.putToTail(smtBuf,smtBuf.length);
		}
		smtBuf = null;
		return true;
	}
	
	/**
	 * Streams recipients into the PDU and flushes a full batch each time it reaches
	 * MULTI_SEND_MAX_COUNT, then flushes whatever remains after the loop. With 650 used
	 * recipients, batches are queued at i=300 and i=600, and the final 50 go out after the loop.
	 * Recipients already in the PDU on entry count toward the first batch.
	 */
	private boolean enqueEmmaSendQueMulti(EMBPduMtSmsReq pEMBMtSmsReq, IBPduMtSmsReq pMtSmsReq) throws IBException {
		String content = null;
		String callback = null;
		String receipientNum = null;
		String strPaymentCode = null;
		byte[] smtBuf = null;
		IBQue smsMtSlowQue = null, smsMtFastQue = null,smsMtRealQue = null;
		
		IBPduRecipientInfo pRecipientInfo = null;
		EMBPduRecipientInfo pEMBPRecipeintInfo = null;
		List<String> changewords = null;
		
		// The loop runs over the original list, so skipped entries still advance i and keep later
		// recipient orders tied to their list position.
		List<EMBPduRecipientInfo> receipientInfoList = pEMBMtSmsReq.getReceipientInfoList();
		for (int i=0; i< receipientInfoList.size(); i++){
			// The full check runs before adding the i-th recipient, so a batch never exceeds the
			// limit. A batch that fills on the last element is left for the trailing flush
			// instead.
			if(pMtSmsReq.getRecipientInfoList().size() == MULTI_SEND_MAX_COUNT) {
				pMtSmsReq.setServiceType("0");
				
				pMtSmsReq.setClientMsgKey(StringUtil.addNull(pEMBMtSmsReq.getBridgeKey()));

				content = StringUtil.nvl(pEMBMtSmsReq.getContent());
				pMtSmsReq.setContent(StringUtil.addNull(content));
				
				callback = pEMBMtSmsReq.getCallback();
				
				pMtSmsReq.setCallback(StringUtil.addNull(callback));
				
				try{
					long tReqTime = DateUtil.convertToTimestampHMS(pEMBMtSmsReq.getDateClientReq()).getTime();
					pMtSmsReq.setDateClientReq((int)(tReqTime/1000));
				}catch(Exception e) {}
				
				try {
					long tTTL = DateUtil.convertToTimestampHMS(pEMBMtSmsReq.getTtl()).getTime();
					pMtSmsReq.setTtl((int)(tTTL/1000));
				} catch (Exception e) {}
				
				try {
					int msgType = pEMBMtSmsReq.getMsgType();
					if (msgType != -1)	pMtSmsReq.setMsgType(new IBField(25296940,2,ByteUtil.shortToByte((short)msgType)));
				} catch (Exception e) {}
				
				strPaymentCode = StringUtil.nvl(pEMBMtSmsReq.getPaymentCode());
				if (!strPaymentCode.equals("")) pMtSmsReq.setPaymentCode(StringUtil.addNull(strPaymentCode));
				
				logger.debug("bridgeID=" + pEMBMtSmsReq.getBridgeId());
				logger.debug("bridgeTag=" + pEMBMtSmsReq.getBridgeTag());
				
				pMtSmsReq.setBridgeTag(pEMBMtSmsReq.getBridgeTag());
				
				if (cfUseDist) {
					smsMtSlowQue = EmmaQueFactory.getDistQueSMSInstance(0);
					smsMtFastQue = EmmaQueFactory.getDistQueSMSInstance(0);
					smsMtRealQue = EmmaQueFactory.getDistQueSMSInstance(0);
				} else {
					smsMtSlowQue = EmmaQueFactory.getSmsMtSlowQueInstance(0);
					smsMtFastQue = EmmaQueFactory.getSmsMtFastQueInstance(0);
					smsMtRealQue = EmmaQueFactory.getSmsMtRealQueInstance(0);
				}
				
				switch(pEMBMtSmsReq.getPriority()) {
					case 1:
						pMtSmsReq.setPriority("S");
						smtBuf = pMtSmsReq.encodePacket(1000);
						smsMtSlowQue.putToTail(smtBuf,smtBuf.length);
						break;
					case 2:
						pMtSmsReq.setPriority("F");
						smtBuf = pMtSmsReq.encodePacket(1000);
						smsMtFastQue.putToTail(smtBuf,smtBuf.length);
						break;
					case 3:
						pMtSmsReq.setPriority("VF");
						smtBuf = pMtSmsReq.encodePacket(1000);
						smsMtRealQue.putToTail(smtBuf,smtBuf.length);
						break;
					default:
						pMtSmsReq.setPriority("S");
						smtBuf = pMtSmsReq.encodePacket(1000);
						smsMtSlowQue.putToTail(smtBuf,smtBuf.length);
				}
				smtBuf = null;
				// Clears the PDU so the next batch starts empty; the header fields are set again
				// before each encode, because this reset may remove them.
				pMtSmsReq.clear();
			}
			
			// Each entry is read after any flush, so recipient i always lands in the new batch.
			pEMBPRecipeintInfo = receipientInfoList.get(i);
			
			// Entries with useYn false are skipped. They consume an order number but no batch
			// slot.
			if (pEMBPRecipeintInfo.useYn() == true) {
				receipientNum = StringUtil.addNull(pEMBPRecipeintInfo.getRecipientNum());
				
				pRecipientInfo = new IBPduRecipientInfo();
				// The order is the 1-based position in the full list and continues across batches:
				// the first recipient of the second batch of 300 gets order 301.
				pRecipientInfo.setRecipientOrder(i + 1);
				pRecipientInfo.setRecipientNum(receipientNum);
				
				if(pEMBPRecipeintInfo.getCountryCode() != null)
					pRecipientInfo.setCountryCode(pEMBPRecipeintInfo.getCountryCode());
				
				// Copies up to five replacement words in list order and ignores any beyond the
				// fifth. The list is expected to be non-null, because size() is called on it
				// directly.
				changewords = pEMBPRecipeintInfo.getChangeWords();
				if(changewords.size() > 0)	pRecipientInfo.addReplaceWords(changewords.get(0));
				if(changewords.size() > 1)	pRecipientInfo.addReplaceWords(changewords.get(1));
				if(changewords.size() > 2)	pRecipientInfo.addReplaceWords(changewords.get(2));
				if(changewords.size() > 3)	pRecipientInfo.addReplaceWords(changewords.get(3));
				if(changewords.size() > 4)	pRecipientInfo.addReplaceWords(changewords.get(4));
				
				pMtSmsReq.addRecipient(pRecipientInfo);
			}
		}
		
		// Flushes the last partial or full batch. It is skipped when no recipient was added, for
		// example with an empty list or with all entries unused.
		if(pMtSmsReq.getRecipientInfoList().size() > 0) {

			pMtSmsReq.setServiceType("0");
			
			pMtSmsReq.setClientMsgKey(StringUtil.addNull(pEMBMtSmsReq.getBridgeKey()));

			content = StringUtil.nvl(pEMBMtSmsReq.getContent());
			pMtSmsReq.setContent(StringUtil.addNull(content));
			
			callback = pEMBMtSmsReq.getCallback();
			
			pMtSmsReq.setCallback(StringUtil.addNull(callback));
		
			try{
				long tReqTime = DateUtil.convertToTimestampHMS(pEMBMtSmsReq.getDateClientReq()).getTime();
				pMtSmsReq.setDateClientReq((int)(tReqTime/1000));
			}catch(Exception e) {}
			
			try{
				long tTTL = DateUtil.convertToTimestampHMS(pEMBMtSmsReq.getTtl()).getTime();
				pMtSmsReq.setTtl((int)(tTTL/1000));
			}catch(Exception e) {}
			
			try {
				int msgType = pEMBMtSmsReq.getMsgType();
				if (msgType != -1)	pMtSmsReq.setMsgType(new IBField(25296940,2,ByteUtil.shortToByte((short)msgType)));
			} catch (Exception e) {}
			
			strPaymentCode = StringUtil.nvl(pEMBMtSmsReq.getPaymentCode());
			if (!strPaymentCode.equals("")) pMtSmsReq.setPaymentCode(StringUtil.addNull(strPaymentCode));
			
			logger.debug("bridgeID=" + pEMBMtSmsReq.getBridgeId());
			logger.debug("bridgeTag=" + pEMBMtSmsReq.getBridgeTag());
			
			pMtSmsReq.setBridgeTag(pEMBMtSmsReq.getBridgeTag());

			if (cfUseDist) {
				smsMtSlowQue = EmmaQueFactory.getDistQueSMSInstance(0);
				smsMtFastQue = EmmaQueFactory.getDistQueSMSInstance(0);
				smsMtRealQue = EmmaQueFactory.getDistQueSMSInstance(0);
			} else {
				smsMtSlowQue = EmmaQueFactory.getSmsMtSlowQueInstance(0);
				smsMtFastQue = EmmaQueFactory.getSmsMtFastQueInstance(0);
				smsMtRealQue = EmmaQueFactory.getSmsMtRealQueInstance(0);
			}
		
			switch(pEMBMtSmsReq.getPriority()) {
				case 1:
					pMtSmsReq.setPriority("S");
					smtBuf = pMtSmsReq.encodePacket(1000);
					smsMtSlowQue.putToTail(smtBuf,smtBuf.length);
					break;
				case 2:
					pMtSmsReq.setPriority("F");
					smtBuf = pMtSmsReq.encodePacket(1000);
					smsMtFastQue.putToTail(smtBuf,smtBuf.length);
					break;
				case 3:

					pMtSmsReq.setPriority("VF");
					smtBuf = pMtSmsReq.encodePacket(1000);
					smsMtRealQue.putToTail(smtBuf,smtBuf.length);
					break;
				default:
					pMtSmsReq.setPriority("S");
					smtBuf = pMtSmsReq.encodePacket(1000);
					smsMtSlowQue.putToTail(smtBuf,smtBuf.length);
			}
			smtBuf = null;
		}
		return true;
	}

	/**
	 * URL-message entry point. It applies the same blocked, reserved and single-or-multi rules as
	 * the SMS overload, and the result is again true whether or not anything was queued.
	 */
	public boolean enqueEmmaSendQue(EMBPduMtUrlReq pEMBMtUrlReq, IBPduMtSmsReq pMtSmsReq) throws IBException {
		if( pEMBMtUrlReq.isBlocked()) return true;
		
		 
		if(pEMBMtUrlReq.getReservedYn()) {
			return true;
		}
		
		if(pEMBMtUrlReq.getReceipientInfoList().size() == 1) {
			return enqueEmmaSendQueSingle(pEMBMtUrlReq, pMtSmsReq);
		} else {
			return enqueEmmaSendQueMulti(pEMBMtUrlReq, pMtSmsReq);
		}
	}
	
	/**
	 * Builds a URL message on an SMS PDU for one recipient. It differs from the SMS single path in
	 * service type "1", in always using recipient order 0, and in not logging the bridge id.
	 */
	private boolean enqueEmmaSendQueSingle(EMBPduMtUrlReq pEMBMtUrlReq, IBPduMtSmsReq pMtSmsReq) throws IBException {
		String content = null;
		String callback = null;
		String receipientNum = null;
		String strPaymentCode = null;
		byte[] urlBuf = null;
		IBQue smsMtSlowQue = null, smsMtFastQue = null,smsMtRealQue = null;
		
		IBPduRecipientInfo pRecipientInfo = null;
		EMBPduRecipientInfo pEMBPRecipeintInfo = pEMBMtUrlReq.getReceipientInfoList().get(0);
		
		if (pEMBPRecipeintInfo.useYn() == true) {
			pRecipientInfo = new IBPduRecipientInfo();
			// Unlike the SMS single path, broadcast is not checked here; the lone recipient always
			// has order 0.
			pRecipientInfo.setRecipientOrder(0);

			receipientNum = StringUtil.addNull(pEMBPRecipeintInfo.getRecipientNum());
			pRecipientInfo.setRecipientNum(receipientNum);	
			
			if(pEMBPRecipeintInfo.getCountryCode() != null)
				pRecipientInfo.setCountryCode(pEMBPRecipeintInfo.getCountryCode());
			
			pMtSmsReq.addRecipient(pRecipientInfo);
		}
		
		// Service type "1" distinguishes a URL message from a plain SMS on the same SMS queues.
		pMtSmsReq.setServiceType("1");
		
		pMtSmsReq.setClientMsgKey(StringUtil.addNull(pEMBMtUrlReq.getBridgeKey()));

		content = StringUtil.nvl(pEMBMtUrlReq.getContent());
		pMtSmsReq.setContent(StringUtil.addNull(content));
		
		callback = pEMBMtUrlReq.getCallback();
		
		pMtSmsReq.setCallback(StringUtil.addNull(callback));
		
		try {
			long tReqTime = DateUtil.convertToTimestampHMS(pEMBMtUrlReq.getDateClientReq()).getTime();
			pMtSmsReq.setDateClientReq((int)(tReqTime/1000));
		} catch (Exception e) {}
		
		try {
			long tTTL = DateUtil.convertToTimestampHMS(pEMBMtUrlReq.getTtl()).getTime();
			pMtSmsReq.setTtl((int)(tTTL/1000));
		} catch (Exception e) {}
		
		try {
			int msgType = pEMBMtUrlReq.getMsgType();
			if (msgType != -1)	pMtSmsReq.setMsgType(new IBField(25296940,2,ByteUtil.shortToByte((short)msgType)));
		} catch (Exception e) {}
		
		strPaymentCode = StringUtil.nvl(pEMBMtUrlReq.getPaymentCode());
		if (!strPaymentCode.equals("")) pMtSmsReq.setPaymentCode(StringUtil.addNull(strPaymentCode));
		
		pMtSmsReq.setBridgeTag(pEMBMtUrlReq.getBridgeTag());
		
		// URL messages share the SMS queues, or the distributed SMS queue in distributed mode.
		if (cfUseDist) {
			smsMtSlowQue = EmmaQueFactory.getDistQueSMSInstance(0);
			smsMtFastQue = EmmaQueFactory.getDistQueSMSInstance(0);
			smsMtRealQue = EmmaQueFactory.getDistQueSMSInstance(0);
		} else {
			smsMtSlowQue = EmmaQueFactory.getSmsMtSlowQueInstance(0);
			smsMtFastQue = EmmaQueFactory.getSmsMtFastQueInstance(0);
			smsMtRealQue = EmmaQueFactory.getSmsMtRealQueInstance(0);
		}
		
		switch(pEMBMtUrlReq.getPriority()) {
			case 1:
				pMtSmsReq.setPriority("S");
				urlBuf = pMtSmsReq.encodePacket(1000);
				smsMtSlowQue.putToTail(urlBuf,urlBuf.length);
				break;
			case 2:
				pMtSmsReq.setPriority("F");
				urlBuf = pMtSmsReq.encodePacket(1000);
				smsMtFastQue.putToTail(urlBuf,urlBuf.length);
				break;
			case 3:
				pMtSmsReq.setPriority("VF");
				urlBuf = pMtSmsReq.encodePacket(1000);
				smsMtRealQue.putToTail(urlBuf,urlBuf.length);
				break;
			default:
				pMtSmsReq.setPriority("S");
				urlBuf = pMtSmsReq.encodePacket(1000);
				smsMtSlowQue.putToTail(urlBuf,urlBuf.length);
		}
		urlBuf = null;
		return true;
	}
	
	/**
	 * Batched URL sending, following the same flush-before-add rule and the same 1-based
	 * list-position ordering as the SMS Multi path, with service type "1".
	 */
	private boolean enqueEmmaSendQueMulti(EMBPduMtUrlReq pEMBMtUrlReq, IBPduMtSmsReq pMtSmsReq) throws IBException {
		String content = null;
		String callback = null;
		String receipientNum = null;
		String strPaymentCode = null;
		byte[] urlBuf = null;
		IBQue smsMtSlowQue = null, smsMtFastQue = null,smsMtRealQue = null;
		
		IBPduRecipientInfo pRecipientInfo = null;
		EMBPduRecipientInfo pEMBPRecipeintInfo = null;
		List<String> changewords = null;
		
		List<EMBPduRecipientInfo> receipientInfoList = pEMBMtUrlReq.getReceipientInfoList();
		for (int i=0; i< receipientInfoList.size(); i++){
			// When the PDU holds a full batch, the header is refilled and the batch is encoded and
			// queued. The PDU is then cleared before recipient i is added.
			if(pMtSmsReq.getRecipientInfoList().size() == MULTI_SEND_MAX_COUNT) {
				pMtSmsReq.setServiceType("1");
				
				pMtSmsReq.setClientMsgKey(StringUtil.addNull(pEMBMtUrlReq.getBridgeKey()));

				content = StringUtil.nvl(pEMBMtUrlReq.getContent());
				pMtSmsReq.setContent(StringUtil.addNull(content));
				
				callback = pEMBMtUrlReq.getCallback();
				
				pMtSmsReq.setCallback(StringUtil.addNull(callback));
				
				try {
					long tReqTime = DateUtil.convertToTimestampHMS(pEMBMtUrlReq.getDateClientReq()).getTime();
					pMtSmsReq.setDateClientReq((int)(tReqTime/1000));
				} catch (Exception e) {}
				
				try {
					long tTTL = DateUtil.convertToTimestampHMS(pEMBMtUrlReq.getTtl()).getTime();
					pMtSmsReq.setTtl((int)(tTTL/1000));
				} catch (Exception e) {}
				
				try {
					int msgType = pEMBMtUrlReq.getMsgType();
					if (msgType != -1)	pMtSmsReq.setMsgType(new IBField(25296940,2,ByteUtil.shortToByte((short)msgType)));
				} catch (Exception e) {}
				
				strPaymentCode = StringUtil.nvl(pEMBMtUrlReq.getPaymentCode());
				if (!strPaymentCode.equals("")) pMtSmsReq.setPaymentCode(StringUtil.addNull(strPaymentCode));
				
				pMtSmsReq.setBridgeTag(pEMBMtUrlReq.getBridgeTag());
				
				if (cfUseDist) {
					smsMtSlowQue = EmmaQueFactory.getDistQueSMSInstance(0);
					smsMtFastQue = EmmaQueFactory.getDistQueSMSInstance(0);
					smsMtRealQue = EmmaQueFactory.getDistQueSMSInstance(0);
				} else {
					smsMtSlowQue = EmmaQueFactory.getSmsMtSlowQueInstance(0);
					smsMtFastQue = EmmaQueFactory.getSmsMtFastQueInstance(0);
					smsMtRealQue = EmmaQueFactory.getSmsMtRealQueInstance(0);
				}
				
				switch(pEMBMtUrlReq.getPriority()) {
					case 1:
						pMtSmsReq.setPriority("S");
						urlBuf = pMtSmsReq.encodePacket(1000);
						smsMtSlowQue.putToTail(urlBuf,urlBuf.length);
						break;
					case 2:
						pMtSmsReq.setPriority("F");
						urlBuf = pMtSmsReq.encodePacket(1000);
						smsMtFastQue.putToTail(urlBuf,urlBuf.length);
						break;
					case 3:
						pMtSmsReq.setPriority("VF");
						urlBuf = pMtSmsReq.encodePacket(1000);
						smsMtRealQue.putToTail(urlBuf,urlBuf.length);
						break;
					default:
						pMtSmsReq.setPriority("S");
						urlBuf = pMtSmsReq.encodePacket(1000);
						smsMtSlowQue.putToTail(urlBuf,urlBuf.length);
				}
				urlBuf = null;
				pMtSmsReq.clear();
			}
			
			pEMBPRecipeintInfo = receipientInfoList.get(i);
			
			if (pEMBPRecipeintInfo.useYn() == true) {
				receipientNum = StringUtil.addNull(pEMBPRecipeintInfo.getRecipientNum());
				
				pRecipientInfo = new IBPduRecipientInfo();
				// The order is the position in the whole list plus one, so skipped entries leave
				// gaps in the numbering.
				pRecipientInfo.setRecipientOrder(i + 1);
				pRecipientInfo.setRecipientNum(receipientNum);
				
				if(pEMBPRecipeintInfo.getCountryCode() != null)
					pRecipientInfo.setCountryCode(pEMBPRecipeintInfo.getCountryCode());
				
				changewords = pEMBPRecipeintInfo.getChangeWords();
				if(changewords.size() > 0)	pRecipientInfo.addReplaceWords(changewords.get(0));
				if(changewords.size() > 1)	pRecipientInfo.addReplaceWords(changewords.get(1));
				if(changewords.size() > 2)	pRecipientInfo.addReplaceWords(changewords.get(2));
				if(changewords.size() > 3)	pRecipientInfo.addReplaceWords(changewords.get(3));
				if(changewords.size() > 4)	pRecipientInfo.addReplaceWords(changewords.get(4));
				
				pMtSmsReq.addRecipient(pRecipientInfo);
			}
		}
		
		// Trailing flush of the recipients left after the loop; nothing is queued when the PDU
		// holds none.
		if(pMtSmsReq.getRecipientInfoList().size() > 0) {

			pMtSmsReq.setServiceType("1");
			
			pMtSmsReq.setClientMsgKey(StringUtil.addNull(pEMBMtUrlReq.getBridgeKey()));

			content = StringUtil.nvl(pEMBMtUrlReq.getContent());
			pMtSmsReq.setContent(StringUtil.addNull(content));
			
			callback = pEMBMtUrlReq.getCallback();
			
			pMtSmsReq.setCallback(StringUtil.addNull(callback));
		
			try {
				long tReqTime = DateUtil.convertToTimestampHMS(pEMBMtUrlReq.getDateClientReq()).getTime();
				pMtSmsReq.setDateClientReq((int)(tReqTime/1000));
			}catch(Exception e) {}
			
			try {
				long tTTL = DateUtil.convertToTimestampHMS(pEMBMtUrlReq.getTtl()).getTime();
				pMtSmsReq.setTtl((int)(tTTL/1000));
			} catch (Exception e){}
			
			try {
				int msgType = pEMBMtUrlReq.getMsgType();
				if (msgType != -1)	pMtSmsReq.setMsgType(new IBField(25296940,2,ByteUtil.shortToByte((short)msgType)));
			} catch (Exception e) {}
			
			strPaymentCode = StringUtil.nvl(pEMBMtUrlReq.getPaymentCode());
			if (!strPaymentCode.equals("")) pMtSmsReq.setPaymentCode(StringUtil.addNull(strPaymentCode));
			
			pMtSmsReq.setBridgeTag(pEMBMtUrlReq.getBridgeTag());
		
			if (cfUseDist) {
				smsMtSlowQue = EmmaQueFactory.getDistQueSMSInstance(0);
				smsMtFastQue = EmmaQueFactory.getDistQueSMSInstance(0);
				smsMtRealQue = EmmaQueFactory.getDistQueSMSInstance(0);
			} else {
				smsMtSlowQue = EmmaQueFactory.getSmsMtSlowQueInstance(0);
				smsMtFastQue = EmmaQueFactory.getSmsMtFastQueInstance(0);
				smsMtRealQue = EmmaQueFactory.getSmsMtRealQueInstance(0);
			}
		
			switch(pEMBMtUrlReq.getPriority()) {
				case 1:
					pMtSmsReq.setPriority("S");
					urlBuf = pMtSmsReq.encodePacket(1000);
					smsMtSlowQue.putToTail(urlBuf,urlBuf.length);
					break;
				case 2:
					pMtSmsReq.setPriority("F");
					urlBuf = pMtSmsReq.encodePacket(1000);
					smsMtFastQue.putToTail(urlBuf,urlBuf.length);
					break;
				case 3:
					pMtSmsReq.setPriority("VF");
					urlBuf = pMtSmsReq.encodePacket(1000);
					smsMtRealQue.putToTail(urlBuf,urlBuf.length);
					break;
				default:
					pMtSmsReq.setPriority("S");
					urlBuf = pMtSmsReq.encodePacket(1000);
					smsMtSlowQue.putToTail(urlBuf,urlBuf.length);
			}
			// Clears the PDU after the final batch here, so the caller gets it back without
			// recipients.
			pMtSmsReq.clear();
		}
		return true;
	}
	
	/**
	 * MMS entry point. It mirrors the SMS overload's early returns and its single-or-multi split,
	 * and it works on an MMS PDU.
	 */
	public boolean enqueEmmaSendQue(EMBPduMtMmsReq pEMBMtMmsReq, IBPduMtMmsReq pMtMmsReq) throws IBException {
		if( pEMBMtMmsReq.isBlocked()) return true;
		
		
		if(pEMBMtMmsReq.getReservedYn()) {
			return true;
		}
		
		if(pEMBMtMmsReq.getReceipientInfoList().size() == 1) {
			return enqueEmmaSendQueSingle(pEMBMtMmsReq, pMtMmsReq);
		} else {
			return enqueEmmaSendQueMulti(pEMBMtMmsReq, pMtMmsReq);
		}
	}
	
	/**
	 * Builds one MMS PDU for one recipient, adding subject, content type and attachment file keys
	 * to the shared header fields, and queues it on an MMS queue.
	 */
	private boolean enqueEmmaSendQueSingle(EMBPduMtMmsReq pEMBMtMmsReq, IBPduMtMmsReq pMtMmsReq) throws IBException {
		int contentType = 0;
		String subject = null;
		String content = null;
		String callback = null;
		String receipientNum = null;
		String strPaymentCode = null;
		String strFileKey = null;
		EMBPduAttachMmsFileKeys fileKeys = null;
		byte[] mmtBuf = null;
		IBQue mmsMtSlowQue = null, mmsMtFastQue = null,mmsMtRealQue = null;
		
		IBPduRecipientInfo pRecipientInfo = null;
		EMBPduRecipientInfo pEMBPRecipeintInfo = pEMBMtMmsReq.getReceipientInfoList().get(0);
		
		if (pEMBPRecipeintInfo.useYn() == true) {
			pRecipientInfo = new IBPduRecipientInfo();
			// MMS single sends always use order 0, whatever the broadcast setting.
			pRecipientInfo.setRecipientOrder(0);

			receipientNum = StringUtil.addNull(pEMBPRecipeintInfo.getRecipientNum());
			pRecipientInfo.setRecipientNum(receipientNum);
			
			if(pEMBPRecipeintInfo.getCountryCode() != null)
				pRecipientInfo.setCountryCode(pEMBPRecipeintInfo.getCountryCode());	
			
			pMtMmsReq.addRecipient(pRecipientInfo);
		}
		
		// Unlike the SMS and URL paths, no service type is set on the MMS PDU.
		pMtMmsReq.setClientMsgKey(StringUtil.addNull(pEMBMtMmsReq.getBridgeKey()));

		subject = StringUtil.nvl(pEMBMtMmsReq.getSubject());
		pMtMmsReq.setSubject(StringUtil.addNull(subject));
		
		// The integer content type goes through the int overload of setContent, and the text
		// content then goes through the String overload, so both calls are needed.
		contentType = pEMBMtMmsReq.getContentType();
		pMtMmsReq.setContent(contentType);
		
		content = StringUtil.nvl(pEMBMtMmsReq.getContent());
		pMtMmsReq.setContent(StringUtil.addNull(content));
		
		callback = pEMBMtMmsReq.getCallback();
		
		pMtMmsReq.setCallback(StringUtil.addNull(callback));
		
		try {
			long tReqTime = DateUtil.convertToTimestampHMS(pEMBMtMmsReq.getDateClientReq()).getTime();
			pMtMmsReq.setDateClientReq((int)(tReqTime/1000));
		}catch(Exception e) {}
		
		try {
			long tTTL = DateUtil.convertToTimestampHMS(pEMBMtMmsReq.getTtl()).getTime();
			pMtMmsReq.setTtl((int)(tTTL/1000));
		} catch (Exception e) {}
		
		try {
			int msgType = pEMBMtMmsReq.getMsgType();
			if (msgType != -1)	pMtMmsReq.setMsgType(new IBField(25296940,2,ByteUtil.shortToByte((short)msgType)));
		} catch (Exception e) {}
		
		strPaymentCode = StringUtil.nvl(pEMBMtMmsReq.getPaymentCode());
		if (!strPaymentCode.equals("")) pMtMmsReq.setPaymentCode(StringUtil.addNull(strPaymentCode));
		
		// No attachment keys are added when the request carries none (null).
		fileKeys = pEMBMtMmsReq.getAttachFileKeys();
		
		if (fileKeys != null) {

			// Each key is added with index -1 in the stored order. The loop count comes from
			// getAttachFileCnt, so that count must not exceed the number of stored keys.
			for (int i = 0; i < fileKeys.getAttachFileCnt(); i++){
				strFileKey = fileKeys.getAttachFileKey().elementAt(i);
				pMtMmsReq.addAttachFileKey(-1, StringUtil.addNull(strFileKey));
			}
		}

		pMtMmsReq.setBridgeTag(pEMBMtMmsReq.getBridgeTag());
		
		// MMS uses its own queues, separate from the SMS ones; in distributed mode all three
		// priorities share the single MMS distributed queue.
		if (cfUseDist) {
			mmsMtSlowQue = EmmaQueFactory.getDistQueMMSInstance(0);
			mmsMtFastQue = EmmaQueFactory.getDistQueMMSInstance(0);
			mmsMtRealQue = EmmaQueFactory.getDistQueMMSInstance(0);
		} else {
			mmsMtSlowQue = EmmaQueFactory.getMmsMtSlowQueInstance(0);
			mmsMtFastQue = EmmaQueFactory.getMmsMtFastQueInstance(0);
			mmsMtRealQue = EmmaQueFactory.getMmsMtRealQueInstance(0);
		}
		
		// Same priority mapping as SMS: 1 is slow "S", 2 is fast "F", 3 is real "VF", and any
		// other value is slow "S".
		switch(pEMBMtMmsReq.getPriority()) {
			case 1:
				pMtMmsReq.setPriority("S");
				mmtBuf = pMtMmsReq.encodePacket(1000);
				mmsMtSlowQue.putToTail(mmtBuf,mmtBuf.length);
				break;
			case 2:
				pMtMmsReq.setPriority("F");
				mmtBuf = pMtMmsReq.encodePacket(1000);
				mmsMtFastQue.putToTail(mmtBuf,mmtBuf.length);
				break;
			case 3:
				pMtMmsReq.setPriority("VF");
				mmtBuf = pMtMmsReq.encodePacket(1000);
				mmsMtRealQue.putToTail(mmtBuf,mmtBuf.length);
				break;
			default:
				pMtMmsReq.setPriority("S");
				mmtBuf = pMtMmsReq.encodePacket(1000);
				mmsMtSlowQue.putToTail(mmtBuf,mmtBuf.length);
		}
		mmtBuf = null;
		return true;
	}
	
	/**
	 * Batched MMS sending with the same MULTI_SEND_MAX_COUNT flush-before-add rule. The subject,
	 * content, file keys and header are re-applied to every batch because the PDU is cleared
	 * between batches.
	 */
	private boolean enqueEmmaSendQueMulti(EMBPduMtMmsReq pEMBMtMmsReq, IBPduMtMmsReq pMtMmsReq) throws IBException {
		int contentType = 0;
		String subject = null;
		String content = null;
		String callback = null;
		String receipientNum = null;
		String strPaymentCode = null;
		byte[] mmtBuf = null;
		IBQue mmsMtSlowQue = null, mmsMtFastQue = null,mmsMtRealQue = null;
		
		IBPduRecipientInfo pRecipientInfo = null;
		EMBPduRecipientInfo pEMBPRecipeintInfo = null;
		List<String> changewords = null;
		EMBPduAttachMmsFileKeys fileKeys = null;
		String strFileKey = null;
		
		List<EMBPduRecipientInfo> receipientInfoList = pEMBMtMmsReq.getReceipientInfoList();
		for (int i=0; i< receipientInfoList.size(); i++){
			// A full batch is completed with every header field and the attachment keys, encoded,
			// queued, and cleared before recipient i is added.
			if(pMtMmsReq.getRecipientInfoList().size() == MULTI_SEND_MAX_COUNT) {
				pMtMmsReq.setClientMsgKey(StringUtil.addNull(pEMBMtMmsReq.getBridgeKey()));
	
				subject = StringUtil.nvl(pEMBMtMmsReq.getSubject());
				pMtMmsReq.setSubject(StringUtil.addNull(subject));
				
				contentType = pEMBMtMmsReq.getContentType();
				pMtMmsReq.setContent(contentType);
				
				content = StringUtil.nvl(pEMBMtMmsReq.getContent());
				pMtMmsReq.setContent(StringUtil.addNull(content));
				
				callback = pEMBMtMmsReq.getCallback();
				
				pMtMmsReq.setCallback(StringUtil.addNull(callback));
				
				try {
					long tReqTime = DateUtil.convertToTimestampHMS(pEMBMtMmsReq.getDateClientReq()).getTime();
					pMtMmsReq.setDateClientReq((int)(tReqTime/1000));
				}catch(Exception e) {}
				
				try {
					long tTTL = DateUtil.convertToTimestampHMS(pEMBMtMmsReq.getTtl()).getTime();
					pMtMmsReq.setTtl((int)(tTTL/1000));
				} catch (Exception e) {}
				
				try {
					int msgType = pEMBMtMmsReq.getMsgType();
					if (msgType != -1)	pMtMmsReq.setMsgType(new IBField(25296940,2,ByteUtil.shortToByte((short)msgType)));
				} catch (Exception e) {}
				
				strPaymentCode = StringUtil.nvl(pEMBMtMmsReq.getPaymentCode());
				if (!strPaymentCode.equals("")) pMtMmsReq.setPaymentCode(StringUtil.addNull(strPaymentCode));
				
				// File keys are added again for each batch, since the clear below drops them along
				// with the recipients.
				fileKeys = pEMBMtMmsReq.getAttachFileKeys();
				
				if (fileKeys != null) {
		
					for (int j = 0; j < fileKeys.getAttachFileCnt(); j++){
						strFileKey = fileKeys.getAttachFileKey().elementAt(j);
						pMtMmsReq.addAttachFileKey(-1, StringUtil.addNull(strFileKey));
					}
				}

				pMtMmsReq.setBridgeTag(pEMBMtMmsReq.getBridgeTag());
				
				if (cfUseDist) {
					mmsMtSlowQue = EmmaQueFactory.getDistQueMMSInstance(0);
					mmsMtFastQue = EmmaQueFactory.getDistQueMMSInstance(0);
					mmsMtRealQue = EmmaQueFactory.getDistQueMMSInstance(0);
				} else {
					mmsMtSlowQue = EmmaQueFactory.getMmsMtSlowQueInstance(0);
					mmsMtFastQue = EmmaQueFactory.getMmsMtFastQueInstance(0);
					mmsMtRealQue = EmmaQueFactory.getMmsMtRealQueInstance(0);
				}
				
				switch(pEMBMtMmsReq.getPriority()) {
					case 1:
						pMtMmsReq.setPriority("S");
						mmtBuf = pMtMmsReq.encodePacket(1000);
						mmsMtSlowQue.putToTail(mmtBuf,mmtBuf.length);
						break;
					case 2:
						pMtMmsReq.setPriority("F");
						mmtBuf = pMtMmsReq.encodePacket(1000);
						mmsMtFastQue.putToTail(mmtBuf,mmtBuf.length);
						break;
					case 3:
						pMtMmsReq.setPriority("VF");
						mmtBuf = pMtMmsReq.encodePacket(1000);
						mmsMtRealQue.putToTail(mmtBuf,mmtBuf.length);
						break;
					default:
						pMtMmsReq.setPriority("S");
						mmtBuf = pMtMmsReq.encodePacket(1000);
						mmsMtSlowQue.putToTail(mmtBuf,mmtBuf.length);
				}
				mmtBuf = null;
				// Resets the PDU so the following batch carries only its own recipients and
				// freshly added attachment keys.
				pMtMmsReq.clear();
			}
			
			// The i-th entry is read only after any flush has emptied the PDU.
			pEMBPRecipeintInfo = receipientInfoList.get(i);
			
			if (pEMBPRecipeintInfo.useYn() == true) {
				receipientNum = StringUtil.addNull(pEMBPRecipeintInfo.getRecipientNum());
				
				pRecipientInfo = new IBPduRecipientInfo();
				pRecipientInfo.setRecipientOrder(i + 1);
				pRecipientInfo.setRecipientNum(receipientNum);
				
				if(pEMBPRecipeintInfo.getCountryCode() != null)
					pRecipientInfo.setCountryCode(pEMBPRecipeintInfo.getCountryCode());
				
				changewords = pEMBPRecipeintInfo.getChangeWords();
				if(changewords.size() > 0)	pRecipientInfo.addReplaceWords(changewords.get(0));
				if(changewords.size() > 1)	pRecipientInfo.addReplaceWords(changewords.get(1));
				if(changewords.size() > 2)	pRecipientInfo.addReplaceWords(changewords.get(2));
				if(changewords.size() > 3)	pRecipientInfo.addReplaceWords(changewords.get(3));
				if(changewords.size() > 4)	pRecipientInfo.addReplaceWords(changewords.get(4));
				
				pMtMmsReq.addRecipient(pRecipientInfo);
			}
		}
		
		// Final flush for the remaining MMS recipients, skipped when none were collected.
		if(pMtMmsReq.getRecipientInfoList().size() > 0) {

			pMtMmsReq.setClientMsgKey(StringUtil.addNull(pEMBMtMmsReq.getBridgeKey()));

			subject = StringUtil.nvl(pEMBMtMmsReq.getSubject());
			pMtMmsReq.setSubject(StringUtil.addNull(subject));
			
			contentType = pEMBMtMmsReq.getContentType();
			pMtMmsReq.setContent(contentType);
			
			content = StringUtil.nvl(pEMBMtMmsReq.getContent());
			pMtMmsReq.setContent(StringUtil.addNull(content));
			
			callback = pEMBMtMmsReq.getCallback();
			
			pMtMmsReq.setCallback(StringUtil.addNull(callback));
			
			try {
				long tReqTime = DateUtil.convertToTimestampHMS(pEMBMtMmsReq.getDateClientReq()).getTime();
				pMtMmsReq.setDateClientReq((int)(tReqTime/1000));
			}catch(Exception e) {}
			
			try {
				long tTTL = DateUtil.convertToTimestampHMS(pEMBMtMmsReq.getTtl()).getTime();
				pMtMmsReq.setTtl((int)(tTTL/1000));
			} catch (Exception e) {}
			
			try {
				int msgType = pEMBMtMmsReq.getMsgType();
				if (msgType != -1)	pMtMmsReq.setMsgType(new IBField(25296940,2,ByteUtil.shortToByte((short)msgType)));
			} catch (Exception e) {}
			
			strPaymentCode = StringUtil.nvl(pEMBMtMmsReq.getPaymentCode());
			if (!strPaymentCode.equals("")) pMtMmsReq.setPaymentCode(StringUtil.addNull(strPaymentCode));
			
			// The same attachment keys are attached to this last batch, so every batch carries the
			// full attachment set.
			fileKeys = pEMBMtMmsReq.getAttachFileKeys();
			
			if (fileKeys != null) {
	
				for (int j = 0; j < fileKeys.getAttachFileCnt(); j++){
					strFileKey = fileKeys.getAttachFileKey().elementAt(j);
					pMtMmsReq.addAttachFileKey(-1, StringUtil.addNull(strFileKey));
				}
			}

			pMtMmsReq.setBridgeTag(pEMBMtMmsReq.getBridgeTag());
		
			if (cfUseDist) {
				mmsMtSlowQue = EmmaQueFactory.getDistQueMMSInstance(0);
				mmsMtFastQue = EmmaQueFactory.getDistQueMMSInstance(0);
				mmsMtRealQue = EmmaQueFactory.getDistQueMMSInstance(0);
			} else {
				mmsMtSlowQue = EmmaQueFactory.getMmsMtSlowQueInstance(0);
				mmsMtFastQue = EmmaQueFactory.getMmsMtFastQueInstance(0);
				mmsMtRealQue = EmmaQueFactory.getMmsMtRealQueInstance(0);
			}
			
			switch(pEMBMtMmsReq.getPriority()) {
				case 1:
					pMtMmsReq.setPriority("S");
					mmtBuf = pMtMmsReq.encodePacket(1000);
					mmsMtSlowQue.putToTail(mmtBuf,mmtBuf.length);
					break;
				case 2:
					pMtMmsReq.setPriority("F");
					mmtBuf = pMtMmsReq.encodePacket(1000);
					mmsMtFastQue.putToTail(mmtBuf,mmtBuf.length);
					break;
				case 3:
					pMtMmsReq.setPriority("VF");
					mmtBuf = pMtMmsReq.encodePacket(1000);
					mmsMtRealQue.putToTail(mmtBuf,mmtBuf.length);
					break;
				default:
					pMtMmsReq.setPriority("S");
					mmtBuf = pMtMmsReq.encodePacket(1000);
					mmsMtSlowQue.putToTail(mmtBuf,mmtBuf.length);
			}
			mmtBuf = null;
		}
		return true;
	}
	
	/**
	 * Standalone check that prints how a msgType of -1 looks after ByteUtil.shortToByte. The send
	 * paths never encode that value, because they skip -1.
	 */
	public static void main(String[] args) {
		int msgType = -1;
		
		// (short)-1 keeps all 16 bits set, and this shows the two bytes shortToByte produces for
		// it.
		byte[] shortToByte = ByteUtil.shortToByte((short)msgType);
		System.out.println(ByteUtil.byteToHex(shortToByte));
		System.out.println(ByteUtil.hexToInt(shortToByte));

		// A two-byte buffer receives the bytes, and flip resets the position to 0 with limit 2.
		// The following getShort then reads them back in ByteBuffer's default big-endian order.
		ByteBuffer b = ByteBuffer.allocate(2);
		b.put(shortToByte);
		b.flip();
		
		System.out.println(b.getShort());
		System.out.println(b.getInt());
	}
}
