package ib.pdu.bridge.socket;

public class EMBPduCryptoRes extends EMBPduCrypto {

	@Override
	public void init() {
	    this.setPduType(4001);
	    this.setPduVersion(101);
		this.encBuffer = null;
	}

	@Override
	public void clear() {
		this.setPduType(4001);
	    this.setPduVersion(101);
		this.encBuffer = null;
	}
	
}
