package ib.emma.callback;

/**	This is an interface class and defines call backs which calls after sending message through sendMessage()
 *  method on the behalf of IBMessager. It needs implement by the programmer.
 *
 */
public interface IBSMTCallback {
	/** It is called after enquing a message by IBMessager object.
	 *
	 *  The parameters are provided in the string format. It discourages repetitive object creation both for
	 *  providing parameters and for returning the return value.
	 *  
	 *  @Param receiverName >> it refers the receiver server
	 */
	public void doAfterEnque(int status, String queueName, int priority, String senderName, String receiverName, String msgId, String txId);

	/** It is called after sending a message by IBMessager object.
	 *
	 *  The parameters are provided in the string format. It discourages repetitive object creation both for
	 *  providing parameters and for returning the return value.
	 * 
	 */
	public void doAfterSend(String queueName, String msgId);

	/** This method is called by IBMessageLoader object.
	 *
	 *  The parameters are provided in the string format. It discourages repetitive object creation both for
	 *  providing parameters and for returning the return value.
	 *
	 * @Param msgId >> Message id
	 * @Param status >> (It refers the exit code of the called object. If non-negative then it denotes an 
	 *           exceptional situation otherwise the call was succesful.)
	 * @Param senderName >> It refers from where the message came.
	 */
	public void doAfterReceive(String msgId,int status, String queueName, String senderName, int priority, long timeToLive);

	/** This method is called by IBMessageLoader object.
	 *
	 *  The parameters are provided in the string format. It discourages repetitive object creation both for
	 *  providing parameters and for returning the return value.
	 *
	 * @Param msgId >> Message id
	 * @Param status >> (It refers the exit code of the called object. If non-negative then it denotes an 
	 *           exceptional situation otherwise the call was succesful.)
	 * @Param senderName >> It refers from where the message came.
	 */
	public void doAfterDeque(int status, String msgId, int priority, String queueName, String senderName, int retryCount, long timeToLive);
}
