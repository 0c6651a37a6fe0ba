/*
 * Pairs a carrier number with an attach file key string; IBPduAttachFileKeys keeps a list of
 * these, encoding each as a 4-byte carrier followed by a short-length-prefixed key.
 */
package ib.pdu.emma;

public class AttachFileKey {
    private int carrier;
    private String attachFileKey;

    public AttachFileKey(int _carrier, String _attachFileKey) {
        this.carrier = _carrier;
        this.attachFileKey = _attachFileKey;
    }

    public int getCarrier() {
        return this.carrier;
    }
    public String getAttachFileKey() {
        return this.attachFileKey;
    }

    public void setCarrier(int _carrier) {
        this.carrier = _carrier;
    }
    public void setAttachFileKey(String _attachFileKey) {
        this.attachFileKey = _attachFileKey;
    }
};
