package ib.frame.sql;

import ib.frame.exception.IBException;

/**
 * 
 * <p>Exceptions related to sql manager framework</p>
 * 
 * @see java.lang.Exception
 */
public class SqlManagerException extends IBException {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * <p>Constructor of SqlManagerException.</p>
	 */
	public SqlManagerException(){
		super();
	}
	
	/**
	 * <p>Constructor of SqlManagerException.</p>
	 * 
	 * @param s {@link String} Message related to exception
	 */
	public SqlManagerException(String s){
		super(s);
	}
	
	/**
	 * <p>Constructor of SqlManagerException.</p>
	 * 
	 * @param message {@link String} Message related to exception
	 * @param rootCause {@link Throwable} Exception which is root cause.
	 */
	public SqlManagerException(String message, Throwable rootCause) {
		super(message, rootCause);
	}
	
	/**
	 * <p>Constructor of SqlManagerException.</p>
	 * 
	 * @param rootCause {@link Throwable} Exception which is root cause.
	 */
	public SqlManagerException(Throwable rootCause){
		super(rootCause);
	}
}
