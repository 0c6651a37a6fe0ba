/*
 * Checked database error under SysException; the description-and-cause form appends "||" and the
 * cause's stack trace to the message.
 */
package ib.frame.exception;

public class DBException extends SysException {
	private static final long serialVersionUID = 1L;

public DBException() {
    }

    public DBException(Throwable rootCause){
    	super(rootCause);
    }

    public DBException(String s) {
        super(s);
    }

    public DBException(String strDescription, Throwable rootCause){
    	super(strDescription + "||" + IBException.getStackTrace(rootCause), rootCause);
    }
}
