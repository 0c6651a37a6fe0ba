/*
 * Checked exception for ExceptionUtil's ORA-02291 and ORA-02292 matches; with a description, the
 * message becomes description, "||", then the cause's stack trace.
 */
package ib.frame.exception;

public class FKException extends SysException {
	private static final long serialVersionUID = 1L;

public FKException() {
    }

    public FKException(Throwable rootCause){
    	super(rootCause);
    }

    public FKException(String strDescription, Throwable rootCause){
    	super(strDescription + "||" + IBException.getStackTrace(rootCause), rootCause);
    }
}
