/*
 * Checked exception that ExceptionUtil throws when a message contains ORA-00001; the
 * description-and-cause form appends "||" plus the cause's stack trace.
 */
package ib.frame.exception;

public class DuplicateException extends SysException {
	private static final long serialVersionUID = 1L;

public DuplicateException() {
    }

    public DuplicateException(Throwable rootCause){
    	super(rootCause);
    }

    public DuplicateException(String s) {
        super(s);
    }

    public DuplicateException(String strDescription, Throwable rootCause){
    	super(strDescription + "||" + IBException.getStackTrace(rootCause), rootCause);
    }
}
