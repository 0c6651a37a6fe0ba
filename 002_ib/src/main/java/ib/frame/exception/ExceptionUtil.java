/*
 * Converts an exception into a typed exception by searching its message for Oracle error codes.
 * The checks run in order: ORA-00001 gives DuplicateException, ORA-02291 or ORA-02292 gives
 * FKException, and any other ORA- code gives DBException. When no code matches, the methods return
 * normally. A null message makes indexOf throw NullPointerException.
 */
package ib.frame.exception;

public class ExceptionUtil {

	public static void checkAllException(Exception e)
		throws	DuplicateException, FKException, DBException {
		
		String msg = e.getMessage();

		if(msg.indexOf("ORA-00001") != -1)
			throw new DuplicateException();
		if(msg.indexOf("ORA-02291") != -1)
			throw new FKException(e);
		if(msg.indexOf("ORA-02292") != -1)
			throw new FKException(e);
		if(msg.indexOf("ORA-") != -1)
			throw new DBException(e); 
	}

	/**
	 * Duplicate and FK exceptions get the description, but DBException receives only the cause.
	 */
	public static void checkAllException(String strDescription, Exception e)
		throws	DuplicateException, FKException, DBException {
		
		String msg = e.getMessage();

		if(msg.indexOf("ORA-00001") != -1)
			throw new DuplicateException(strDescription,e);
		if(msg.indexOf("ORA-02291") != -1)
			throw new FKException(strDescription,e);
		if(msg.indexOf("ORA-02292") != -1)
			throw new FKException(strDescription,e);
		if(msg.indexOf("ORA-") != -1)
			throw new DBException(e); 
	}
		
	public static void checkDuplicateException(Exception e)
		throws DuplicateException {
		String msg = e.getMessage();
		if(msg.indexOf("ORA-00001") != -1)
			throw new DuplicateException();
	}
	
	/**
	 * ORA-00001 is not tested first, so it falls to the generic ORA- test and yields DBException.
	 */
	public static void checkFKException(Exception e)
		throws FKException, DBException {
		
		String msg = e.getMessage();

		if(msg.indexOf("ORA-02291") != -1)
			throw new FKException(e);
		if(msg.indexOf("ORA-02292") != -1)
			throw new FKException(e);
		if(msg.indexOf("ORA-") != -1)
			throw new DBException(msg,e);		
	}
	
	/**
	 * Strips the suffix added by the description-and-cause constructors: "Insert failed||trace..."
	 * returns "Insert failed". A message without "||" is returned whole.
	 */
	public String getMessage(Throwable eIB) {
		String msg = eIB.getMessage();
		int pos = msg.indexOf("||");
		if (pos < 0)
			return msg;
		msg = msg.substring(0, pos);
		return msg;	
	}
}
