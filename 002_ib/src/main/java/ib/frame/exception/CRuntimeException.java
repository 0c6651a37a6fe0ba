/*
 * Unchecked exception with an optional message; the no-argument form leaves the message null.
 */
package ib.frame.exception;

public class CRuntimeException extends RuntimeException{
	private static final long serialVersionUID = 1L;

public CRuntimeException() {
    }

    public CRuntimeException(String s) {
        super(s);
    }

}
