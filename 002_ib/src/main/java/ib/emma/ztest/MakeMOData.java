package ib.emma.ztest;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.collection.IBQue;
import ib.frame.exception.SysException;
import ib.pdu.emma.IBField;
import ib.pdu.emma.IBPduMoSmsReq;

import java.util.Date;

public class MakeMOData {

	public static void main(String[] args) throws SysException {
		IBQue smsMoQueInstance = new IBFlexNIOQue("que/recv_smsmo0.que");

		for (int i = 0; i < 10000; i++) {
			String clientMsgKey = "1111" + i;
			String content = "내용";
			String moCallback = "01000000000";
			String moRecipient = "#1234";

			IBPduMoSmsReq req = new IBPduMoSmsReq();
			req.setCarrier(10000);
			req.setClientMsgKey(new IBField(25296897, clientMsgKey.getBytes().length, clientMsgKey.getBytes()));
			req.setContent(new IBField(25296899, content.getBytes().length, content.getBytes()));
			req.setDateMo(new Date().getTime());
			req.setMoCallback(new IBField(25296921, moCallback.getBytes().length, moCallback.getBytes()));
			req.setMoOriginator(new IBField(25296920, moCallback.getBytes().length, moCallback.getBytes()));
			req.setMoRecipient(new IBField(25296919, moRecipient.getBytes().length, moRecipient.getBytes()));
			req.setRsId("rsId");

			byte[] encodePacket = req.encodePacket();
			smsMoQueInstance.putToTail(encodePacket, encodePacket.length);
			System.out.println("put" + i);
		}

	}
}
