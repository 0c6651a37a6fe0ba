package ib.emma.callback;

/**	This is an interface class and defines call backs which calls after sending message through
 *  sendMultipleMessage() method on the behalf of IBMessager. It needs implement by the programmer.
 *
 */
public interface IBUSCCallback {
	/** It is called after sending a message on the behalf of IBMessager.
	 * @Param status exit code of the called object. If non-negative then it denotes an
	 * exceptional situation otherwise the call was succesful.
	 * @Param count >> It refers the count of messages sent so far. 
	*/
	public void run(int status,int count);
}
