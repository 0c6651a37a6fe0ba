/*
 * XmlException that can also carry the row and column where a problem was found. Each SysException
 * constructor form is repeated with and without a leading position pair. The positional forms call
 * the parent first and then set the fields, and the setters let a position be added after
 * construction.
 */
package ib.frame.exception;

public class XmlParseException extends XmlException {
	private static final long serialVersionUID = 1L;
	/**
	 * Stays -1 when neither a positional constructor nor the setter supplied a value, so -1 means
	 * the line is unknown.
	 */
	private int errorLine = -1;
	/**
	 * Stays -1 when no column was supplied; same rule as errorLine.
	 */
	private int errorColumn = -1;

	public int getErrorLine() {
		return errorLine;
	}

	public void setErrorLine(int errorLine) {
		this.errorLine = errorLine;
	}

	public int getErrorColumn() {
		return errorColumn;
	}

	public void setErrorColumn(int errorColumn) {
		this.errorColumn = errorColumn;
	}

	public XmlParseException() {
	}

	public XmlParseException(String s) {
		super(s);
	}

	public XmlParseException(String strErrcode, String strDescription) {
		super(strErrcode, strDescription);
	}

	public XmlParseException(String strDescription, Throwable rootCause) {
		super(strDescription, rootCause);
	}

	public XmlParseException(String strErrcode, String strDescription,
			Throwable rootCause) {
		super(strErrcode, strDescription, rootCause);
	}

	public XmlParseException(Throwable rootCause) {
		super(rootCause);
	}

	/**
	 * No range check is made, so any int, including 0 or a negative, is stored as given.
	 */
	public XmlParseException(int errorLine, int errorColumn, String s) {
		super(s);
		this.errorLine = errorLine;
		this.errorColumn = errorColumn;
	}

	public XmlParseException(int errorLine, int errorColumn, String strErrcode,
			String strDescription) {
		super(strErrcode, strDescription);
		this.errorLine = errorLine;
		this.errorColumn = errorColumn;
	}

	public XmlParseException(int errorLine, int errorColumn,
			String strDescription, Throwable rootCause) {
		super(strDescription, rootCause);
		this.errorLine = errorLine;
		this.errorColumn = errorColumn;
	}

	public XmlParseException(int errorLine, int errorColumn, String strErrcode,
			String strDescription, Throwable rootCause) {
		super(strErrcode, strDescription, rootCause);
		this.errorLine = errorLine;
		this.errorColumn = errorColumn;
	}

	/**
	 * Keeps the cause's handling from SysException while still recording the position.
	 */
	public XmlParseException(int errorLine, int errorColumn, Throwable rootCause) {
		super(rootCause);
		this.errorLine = errorLine;
		this.errorColumn = errorColumn;
	}
}
