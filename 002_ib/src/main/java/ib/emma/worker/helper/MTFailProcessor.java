/*
 * Turns a failed outgoing SMS or MMS request into one failure report per recipient and puts each
 * encoded report on a queue. Requests without a bridge tag produce internal reports: types 1001 or
 * 1002 for SMS, chosen by service type, and 1003 for MMS. These go to the per-database report
 * queue picked from the request's emma tag. Requests with a bridge tag produce bridge-format
 * reports, which go to the bridge report queue looked up from each report's bridge id. Any other
 * PDU type produces nothing.
 */
package ib.emma.worker.helper;

import ib.emma.db.EmmaTag;
import ib.frame.collection.IBQue;
import ib.frame.collection.factory.BridgeQueFactory;
import ib.frame.collection.factory.EmmaQueFactory;
import ib.frame.exception.IBException;
import ib.frame.exception.PduException;
import ib.frame.util.DateUtil;
import ib.pdu.bridge.socket.EMBPduMtReportReq;
import ib.pdu.emma.IBPdu;
import ib.pdu.emma.IBPduMtMmsReq;
import ib.pdu.emma.IBPduMtReportReq;
import ib.pdu.emma.IBPduMtSmsReq;
import ib.pdu.emma.IBPduRecipientInfo;

import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MTFailProcessor {

	static final Logger logger = LoggerFactory
			.getLogger(MTFailProcessor.class);

	/**
	 * One MT report queue per database index, filled from 0 to dbCount-1 by the constructor. The
	 * index taken from an emma tag must fall in that range, or the get call throws
	 * IndexOutOfBoundsException.
	 */
	private ArrayList<IBQue> reportQueList = new ArrayList<IBQue>();
	/**
	 * Reassigned for every bridge report in processFail, so it ends up holding the queue used most
	 * recently.
	 */
	private IBQue ebReportQue = null;
	/**
	 * One report object reused for every internal report. extractDbIndex's fallback reads the emma
	 * tag stored on it.
	 */
	private IBPduMtReportReq pMtReportReq = new IBPduMtReportReq();
	private int dbCount = 1;

	/**
	 * Opens the report queues up front. With a dbCount of 0 the list stays empty, and any internal
	 * report then fails when its queue is looked up.
	 */
	public MTFailProcessor(int dbCount, boolean cfUseBridge) throws IBException {
		this.dbCount = dbCount;

		for (int i = 0; i < this.dbCount; i++) {
			IBQue reportQue = EmmaQueFactory.getMtRptQueInstance(i);
			this.reportQueList.add(reportQue);
		}

		if (cfUseBridge) {
			this.ebReportQue = BridgeQueFactory
					.getBridgeReportQueInstance("BR1");
			this.ebReportQue = BridgeQueFactory
					.getBridgeReportQueInstance("BR2");
		}
	}

	/**
	 * ResCode goes into every report, while strRsId goes only into internal reports. Internal
	 * reports carry the client message key as a field, and bridge reports carry its string form as
	 * the bridge key.
	 */
	public void processFail(IBPdu pdu, String ResCode, String strRsId)
			throws IBException {
		long curTime = 0;
		// Database queue index. It stays 0 when the request has no emma tag, so such reports land
		// on queue 0.
		int emmaTag = 0;
		String serviceType = null;

		this.pMtReportReq.clear();
		// Kept in whole seconds. Internal reports store it as is, while bridge reports multiply it
		// back to milliseconds to format it as yyyyMMddHHmmss.
		curTime = System.currentTimeMillis() / 1000;
		logger.debug("class name={}", pdu.getClass().getName());

		if (pdu instanceof IBPduMtSmsReq) {
			serviceType = ((IBPduMtSmsReq) pdu).getServiceType();

			// A null bridge tag selects the internal report path, and any tag at all selects the
			// bridge path.
			if (((IBPduMtSmsReq) pdu).getBridgeTag() == null) {
				for (int i = 0; i < ((IBPduMtSmsReq) pdu).getRecipientSize(); i++) {
					IBPduRecipientInfo info = ((IBPduMtSmsReq) pdu)
							.getRecipientInfoList().elementAt(i);
					// Cleared per recipient so that no field from the previous recipient's report
					// carries over.
					this.pMtReportReq.clear();
					// Service type "0" maps to 1001, and every other value maps to 1002.
					// serviceType must be non-null here.
					this.pMtReportReq
							.setReportType(serviceType.equals("0") ? 1001
									: 1002);
					this.pMtReportReq.setMtReportCodeIB(ResCode);
					this.pMtReportReq.setRsId(strRsId);
					this.pMtReportReq.setClientMsgKey(((IBPduMtSmsReq) pdu)
							.getClientMsgKey());
					this.pMtReportReq.setRecipientOrder(info
							.getRecipientOrder());
					this.pMtReportReq.setRecipientNum(info.getRecipientNum());
					this.pMtReportReq.setCarrier(0);
					this.pMtReportReq.setDateRslt(curTime);
					this.pMtReportReq.setEmmaTag(((IBPduMtSmsReq) pdu)
							.getEmmaTag());
					// The tag string is parsed into a queue index; see extractDbIndex.
					if (this.pMtReportReq.getEmmaTag() != null) {
						emmaTag = extractDbIndex(this.pMtReportReq.getEmmaTag()
								.getString(true));
					}
					byte sendBuf[] = this.pMtReportReq.encodePacket();
					reportQueList.get(emmaTag).putToTail(sendBuf,
							sendBuf.length);
					logger.debug("completed report fail queue");
				}

			} else {

				// Bridge path: a fresh report object is built for each recipient.
				int size = ((IBPduMtSmsReq) pdu).getRecipientSize();
				for (int i = 0; i < size; i++) {

					IBPduRecipientInfo info = ((IBPduMtSmsReq) pdu)
							.getRecipientInfoList().elementAt(i);

					String bridgeTag = ((IBPduMtSmsReq) pdu).getBridgeTag()
							.getString(true);

					EMBPduMtReportReq pMMBMtReportReq = new EMBPduMtReportReq();

					// The service type is used directly as a number, so "0" becomes 0. A
					// non-numeric value throws NumberFormatException.
					pMMBMtReportReq.setReportType(Integer
							.parseInt(serviceType));

					pMMBMtReportReq.setMtReportcode(ResCode);

					// A lone recipient gets order 0. With several recipients, orders run from 1,
					// so three recipients get 1, 2 and 3.
					if (size == 1) {
						pMMBMtReportReq.setRecipientOrder(0);
					} else {
						pMMBMtReportReq.setRecipientOrder(i + 1);
					}

					pMMBMtReportReq.setRecipientNum(info.getRecipientNum()
							.getString(true));

					pMMBMtReportReq.setCarrier(0);

					// The sent date is read at this moment, while the result date below reuses
					// curTime captured at the start of the call.
					pMMBMtReportReq.setDateSent(DateUtil.getCurrentDateString(
							"yyyyMMddHHmmss"));

					pMMBMtReportReq.setDateRslt(DateUtil.convertToString(
							new Timestamp(curTime * 1000),
							"yyyyMMddHHmmss"));

					pMMBMtReportReq.setDateMtReport("");

					pMMBMtReportReq.setBridgeKey(((IBPduMtSmsReq) pdu)
							.getClientMsgKey().getString(true));

					pMMBMtReportReq.setBridgeTag(bridgeTag);

					ByteBuffer buf = pMMBMtReportReq.encode();

					// Throwing here leaves the reports of earlier recipients already queued.
					if (buf == null || buf.remaining() <= 0) {
						throw new PduException(" Pdu is null!!!");
					}

					// The bridge id is read back from the report after the bridge tag has been set
					// on it, so each report can go to a different bridge queue.
					this.ebReportQue = BridgeQueFactory
							.getBridgeReportQueInstance(pMMBMtReportReq
									.getBridgeId());
					// The whole backing array of the buffer is queued, with its full array length.
					this.ebReportQue.putToTail(buf.array(), buf.array().length);

				}

			}

		} else if (pdu instanceof IBPduMtMmsReq) {

			// MMS internal path. It relies on the clear at the start of the call, because each
			// iteration overwrites the same fields of the shared report.
			if (((IBPduMtMmsReq) pdu).getBridgeTag() == null) {

				Vector<IBPduRecipientInfo> riList = ((IBPduMtMmsReq) pdu)
						.getRecipientInfoList();
				for (int i = 0; i < riList.size(); i++) {
					IBPduRecipientInfo info = riList.elementAt(i);
					// MMS reports always use type 1003, with no reference to a service type.
					this.pMtReportReq.setReportType(1003);
					this.pMtReportReq.setMtReportCodeIB(ResCode);
					this.pMtReportReq.setRsId(strRsId);
					this.pMtReportReq.setClientMsgKey(((IBPduMtMmsReq) pdu)
							.getClientMsgKey());
					this.pMtReportReq.setRecipientOrder(info
							.getRecipientOrder());
					this.pMtReportReq.setRecipientNum(info.getRecipientNum());
					this.pMtReportReq.setCarrier(0);
					this.pMtReportReq.setDateRslt(curTime);
					this.pMtReportReq.setEmmaTag(((IBPduMtMmsReq) pdu)
							.getEmmaTag());

					if (this.pMtReportReq.getEmmaTag() != null) {
						emmaTag = extractDbIndex(this.pMtReportReq.getEmmaTag()
								.getString(true));
					}
					byte sendBuf[] = this.pMtReportReq.encodePacket();
					reportQueList.get(emmaTag).putToTail(sendBuf,
							sendBuf.length);

				}

			} else {

				Vector<IBPduRecipientInfo> riList = ((IBPduMtMmsReq) pdu)
						.getRecipientInfoList();

				for (int i = 0; i < riList.size(); i++) {

					IBPduRecipientInfo info = riList.elementAt(i);

					String bridgeTag = ((IBPduMtMmsReq) pdu).getBridgeTag()
							.getString(true);

					EMBPduMtReportReq pMMBMtReportReq = new EMBPduMtReportReq();

					// Bridge MMS reports always carry report type 2.
					pMMBMtReportReq.setReportType(Integer.parseInt("2"));

					pMMBMtReportReq.setMtReportcode(ResCode);

					// Same ordering rule as the SMS bridge path: 0 for a single recipient,
					// otherwise from 1.
					if (riList.size() == 1) {
						pMMBMtReportReq.setRecipientOrder(0);
					} else {
						pMMBMtReportReq.setRecipientOrder(i + 1);
					}

					pMMBMtReportReq.setRecipientNum(info.getRecipientNum()
							.getString(true));

					pMMBMtReportReq.setCarrier(0);

					pMMBMtReportReq.setDateSent(DateUtil.getCurrentDateString(
							"yyyyMMddHHmmss"));

					pMMBMtReportReq.setDateRslt(DateUtil.convertToString(
							new Timestamp(curTime * 1000),
							"yyyyMMddHHmmss"));

					pMMBMtReportReq.setDateMtReport("");

					pMMBMtReportReq.setBridgeKey(((IBPduMtMmsReq) pdu)
							.getClientMsgKey().getString(true));

					pMMBMtReportReq.setBridgeTag(bridgeTag);

					ByteBuffer buf = pMMBMtReportReq.encode();

					if (buf == null || buf.remaining() <= 0) {
						throw new PduException(" Pdu is null!!!");
					}

					this.ebReportQue = BridgeQueFactory
							.getBridgeReportQueInstance(pMMBMtReportReq
									.getBridgeId());
					this.ebReportQue.putToTail(buf.array(), buf.array().length);

				}

			}

		}

		return;
	}

	/**
	 * First reads the tag as JSON and parses its db index. If any step fails, it parses the raw
	 * tag string as an integer, so "1" gives 1. If that also fails it returns 0. The fallback
	 * reads the shared report's tag, which callers have just set from the same value passed in.
	 */
	private int extractDbIndex(String emmaTag) {
		int idx = 0;
		try {
			EmmaTag tag = EmmaTag.getEmmaTagFromJson(emmaTag);
			idx = Integer.parseInt(tag.getDbIndex());
		} catch (Exception e) {
			try {
				idx = Integer.parseInt(this.pMtReportReq.getEmmaTag()
						.getString(true));
			} catch (Exception e1) {
				idx = 0;
			}
		}
		return idx;
	}

}
