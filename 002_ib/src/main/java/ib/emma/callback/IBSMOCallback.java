package ib.emma.callback;

/**	This is an interface class and defines call backs which are called after receiving messages
 *  on the behalf of IBMessager. It needs implement by the programmer.
 *
 */
public interface IBSMOCallback {
	/** It is called after receiving a message on the behalf of IBMessager.
	 *
	 *  The parameters are provided in the string format. It discourages repetitive object creation both for
	 *  providing parameters and for returning the return value.
	 *
	 *  @Param msgId >> Message id
	 * 	@Param corrId >> Correlation id
	 * 	@Param queueName >> It refers the queue name.
	 * 	@Param senderName >> It refers from where the message came.
	 * 	@Param priority >> Priority level
	 * 	@Param timeToLive >> It refers the expiry time of the message.
	 * 	@Param status >> (It refers the exit code of the called object. If non-negative then it denotes an 
	 *           exceptional situation otherwise the call was succesful.)
	 */
	public void doAfterReceive(String msgId, String corrId, String queueName, String senderName, String receiverName, int priority, long timeToLive, int status);

	/** It is called after receiving a message on the behalf of IBMessager.
	 *
	 *  The parameters are provided in the string format. It discourages repetitive object creation both for
	 *  providing parameters and for returning the return value.
	 *
	 *  @Param status >> (It refers the exit code of the called object. If non-negative then it denotes an 
	 *           exceptional situation otherwise the call was succesful.)
	 * 	@Param msgId >> Message id
	 * 	@Param corrId >> Correlation id
	 * 	@Param queueName >> It refers the queue name.
	 * 	@Param senderName >> It refers from where the message came.
	 * 	@Param priority >> Priority level
	 * 	@Param timeToLive >> It refers the expiry time of the message.
	 * 	@Param retryCount >> It refers the retry time of each message.
	 */
	public void doAfterDeque(int status, String msgId, String corrId, String queueName, String senderName, String receiverName, int priority, long timeToLive, int retryCount);
}
