/*
 * Checked SysException that is the parent of NetEOFException and NetTimeOutException; its
 * description-and-cause form appends "||" and the cause's stack trace to the description.
 */
package ib.frame.exception;

public class NetException extends SysException {
	private static final long serialVersionUID = 1L;

public NetException() {
    }

    public NetException(Throwable rootCause){
    	super(rootCause);
    }

    public NetException(String s) {
        super(s);
    }

    public NetException(String strDescription, Throwable rootCause){
    	super(strDescription + "||" + IBException.getStackTrace(rootCause), rootCause);
    }
}
