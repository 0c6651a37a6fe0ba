/*
 * Writes 10,000 encoded sample incoming SMS requests to the queue file que/recv_smsmo0.que. Each
 * request has a distinct client message key and fixed content, callback, recipient, carrier and
 * rsId, and a progress line is printed per put.
 */
package ib.emma.ztest;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.collection.IBQue;
import ib.frame.exception.SysException;
import ib.pdu.emma.IBField;
import ib.pdu.emma.IBPduMoSmsReq;
import ib.pdu.emma.PduConst;

import java.util.Date;

public class MakeMOData {

	public static void main(String[] args) throws SysException {
		IBQue smsMoQueInstance = new IBFlexNIOQue("que/recv_smsmo0.que");

		for (int i = 0; i < 10000; i++) {
			// The key stays unique because the prefix is fixed, but its length grows with i: 0
			// gives "11110" and 10 gives "111110".
			String clientMsgKey = "1111" + i;
			String content = "내용";
			String moCallback = "01000000000";
			String moRecipient = "#1234";

			IBPduMoSmsReq req = new IBPduMoSmsReq();
			req.setCarrier(10000);
			// Each field length is the byte count from the platform default charset. This matters
			// for the non-ASCII content, whose byte length depends on that charset.
			req.setClientMsgKey(new IBField(PduConst.TC_CLIENT_MSG_KEY, clientMsgKey.getBytes().length, clientMsgKey.getBytes()));
			req.setContent(new IBField(PduConst.TC_CONTENT, content.getBytes().length, content.getBytes()));
			req.setDateMo(new Date().getTime());
			req.setMoCallback(new IBField(PduConst.TC_MO_CALLBACK, moCallback.getBytes().length, moCallback.getBytes()));
			// The originator reuses the callback number.
			req.setMoOriginator(new IBField(PduConst.TC_MO_ORIGINATOR, moCallback.getBytes().length, moCallback.getBytes()));
			req.setMoRecipient(new IBField(PduConst.TC_MO_RECIPIENT, moRecipient.getBytes().length, moRecipient.getBytes()));
			req.setRsId("rsId");

			byte[] encodePacket = req.encodePacket();
			smsMoQueInstance.putToTail(encodePacket, encodePacket.length);
			System.out.println("put" + i);
		}

	}
}
