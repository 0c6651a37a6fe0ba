/*
 * Common checked parent under IBException for the other exceptions here, so one catch of
 * SysException covers them. Each constructor forwards its arguments unchanged. Unlike most
 * subclasses, the description-and-cause form adds no "||" stack-trace suffix.
 */
package ib.frame.exception;

public class SysException extends IBException {
	private static final long serialVersionUID = 1L;

public SysException() {
    }

    public SysException(String s) {
        super(s);
    }

    public SysException(String strErrcode, String strDescription) {
        super(strErrcode, strDescription);
    }
    
    public SysException(String strDescription, Throwable rootCause){
    	super(strDescription, rootCause);
    }

    public SysException(String strErrcode, String strDescription, Throwable rootCause){
    	super(strErrcode, strDescription, rootCause);
    }
    
    public SysException(Throwable rootCause){
    	super(rootCause);
    }    
}
