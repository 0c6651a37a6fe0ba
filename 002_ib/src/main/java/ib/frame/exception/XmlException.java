/*
 * Checked SysException whose six constructors forward unchanged to SysException. Unlike
 * DBException or NetException, a description with a cause gets no "||" stack-trace suffix.
 * XmlParseException extends it.
 */
package ib.frame.exception;

public class XmlException extends SysException {
	private static final long serialVersionUID = 1L;

	public XmlException() {
	}

	public XmlException(String s) {
		super(s);
	}

	public XmlException(String strErrcode, String strDescription) {
		super(strErrcode, strDescription);
	}

	public XmlException(String strDescription, Throwable rootCause) {
		super(strDescription, rootCause);
	}

	public XmlException(String strErrcode, String strDescription,
			Throwable rootCause) {
		super(strErrcode, strDescription, rootCause);
	}

	public XmlException(Throwable rootCause) {
		super(rootCause);
	}
}
