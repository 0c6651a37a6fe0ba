package ib.emma.callback;

/**	This is an interface class and defines call backs which calls during creating database connection
 *  on the behalf of IBMessager. It needs implement by the programmer.
 *
 */
public interface IBDBSCallback {
	/**
	 * It is called during creating database connection on the behalf of IBMessager and returns the password
	 *  to be used into the connection.
	 *  
	 *  The parameters are provided in the string format. It discourages repetitive object creation both for
	 *  providing parameters and for returning the return value.
	 *  
	 */
	public String getDBPassword(int index, String driver,String dbUrl,String dbUser);
}
