/*
 * Subtype of NetException, so a catch of NetException also takes it; the description-and-cause
 * form joins description, "||" and the cause's stack trace.
 */
package ib.frame.exception;

public class NetEOFException extends NetException {
	private static final long serialVersionUID = 1L;

public NetEOFException() {
    }

    public NetEOFException(Throwable rootCause){
    	super(rootCause);
    }

    public NetEOFException(String s) {
        super(s);
    }

    public NetEOFException(String strDescription, Throwable rootCause){
    	super(strDescription + "||" + IBException.getStackTrace(rootCause), rootCause);
    }
}
