/*
 * Subtype of NetException, so a catch of NetException also takes it; the description-and-cause
 * form joins the description, "||" and the cause's stack trace.
 */
package ib.frame.exception;

public class NetTimeOutException extends NetException {
	private static final long serialVersionUID = 1L;

public NetTimeOutException() {
    }

    public NetTimeOutException(Throwable rootCause){
    	super(rootCause);
    }

    public NetTimeOutException(String s) {
        super(s);
    }

    public NetTimeOutException(String strDescription, Throwable rootCause){
    	super(strDescription + "||" + IBException.getStackTrace(rootCause), rootCause);
    }
}
