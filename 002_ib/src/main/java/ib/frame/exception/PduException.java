/*
 * Checked SysException that can carry an error code separately from its description.
 */
package ib.frame.exception;

public class PduException extends SysException {
	private static final long serialVersionUID = 1L;

public PduException() {
    }

    public PduException(Throwable rootCause){
    	super(rootCause);
    }

    public PduException(String s) {
        super(s);
    }
	
    public PduException(String strErrcode, String strDescription) {
        super(strErrcode, strDescription);
    }
    
    /**
     * The two cause-taking description forms append "||" and the cause's stack trace to the
     * description. The error code, when given, stays a separate argument.
     */
    public PduException(String strDescription, Throwable rootCause){
    	super(strDescription + "||" + IBException.getStackTrace(rootCause), rootCause);
    }
	
	public PduException(String errcode, String strDescription, Throwable rootCause){
    	super(errcode,strDescription + "||" + IBException.getStackTrace(rootCause), rootCause);
    }
    
}
