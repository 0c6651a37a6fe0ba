/*
 * Crypto request PDU: it only fixes the PDU type, sets version 101 and clears the buffer, and
 * takes all encoding from EMBPduCrypto.
 */
package ib.pdu.bridge.socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import ib.pdu.bridge.EMBPConst;

public class EMBPduCryptoReq extends EMBPduCrypto {

	@SuppressWarnings("unused")
	static final Logger logger = LoggerFactory.getLogger(EMBPduCryptoReq.class);

	public EMBPduCryptoReq() {
		// init has already run from the base constructor, so this call resets the same fields a
		// second time.
		init();
	}

	@Override
	public void init() {
	    this.setPduType(EMBPConst.PDU_TYPE_CRYTO_REQ);
	    this.setPduVersion(101);
		this.encBuffer = null;
	}

	@Override
	public void clear() {
		this.setPduType(EMBPConst.PDU_TYPE_CRYTO_REQ);
	    this.setPduVersion(101);
		this.encBuffer = null;
	}
	
}
