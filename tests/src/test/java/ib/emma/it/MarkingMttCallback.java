package ib.emma.it;

import ib.emma.callback.IBMTTCallback;
import ib.frame.collection.IBRefObject;

/**
 * A customer's MT transform callback for MtCallbackTest, named in emma.cf callback.class.mtt: it marks the text
 * of every SMS and refuses one whose text holds "reject".
 */
public class MarkingMttCallback implements IBMTTCallback {

	@Override
	public boolean doSmtTransform(IBRefObject smtObject) {
		// Returning false refuses the row and leaves its text as it was.
		if (smtObject.getContent().contains("reject")) return false;
		smtObject.setContent("[marked] " + smtObject.getContent());
		return true;
	}

	@Override
	public boolean doMmtTransform(IBRefObject mmtObject) {
		// MMS rows pass unchanged.
		return true;
	}
}
