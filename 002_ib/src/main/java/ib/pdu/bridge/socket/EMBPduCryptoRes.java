/*
 * Crypto response PDU; its init, run from the EMBPduCrypto constructor, sets the type, version 101
 * and a null buffer.
 */
package ib.pdu.bridge.socket;

import ib.pdu.bridge.EMBPConst;

public class EMBPduCryptoRes extends EMBPduCrypto {

	@Override
	public void init() {
	    this.setPduType(EMBPConst.PDU_TYPE_CRYTO_RES);
	    this.setPduVersion(101);
		this.encBuffer = null;
	}

	@Override
	public void clear() {
		this.setPduType(EMBPConst.PDU_TYPE_CRYTO_RES);
	    this.setPduVersion(101);
		this.encBuffer = null;
	}
	
}
