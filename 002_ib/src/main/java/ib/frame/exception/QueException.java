/*
 * Checked SysException for queue errors; the description-and-cause form appends "||" and the
 * cause's stack trace to the description before passing it up.
 */
package ib.frame.exception;

public class QueException extends SysException {
	private static final long serialVersionUID = 1L;

public QueException() {
    }

    public QueException(Throwable rootCause){
    	super(rootCause);
    }

    public QueException(String s) {
        super(s);
    }

    public QueException(String strDescription, Throwable rootCause){
    	super(strDescription + "||" + IBException.getStackTrace(rootCause), rootCause);
    }
}
