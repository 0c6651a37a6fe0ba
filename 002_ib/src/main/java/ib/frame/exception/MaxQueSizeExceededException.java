/*
 * Checked SysException built only from a message string, with no cause-taking constructor.
 */
package ib.frame.exception;

public class MaxQueSizeExceededException extends SysException {

	public MaxQueSizeExceededException(String msg) {
		super(msg);		
	}

	private static final long serialVersionUID = 1L;

}
