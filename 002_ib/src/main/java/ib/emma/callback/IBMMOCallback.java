package ib.emma.callback;

import java.util.ArrayList;

/**	This is an interface class and defines call backs which are called after receiving messages
 *  on the behalf of IBMessager. It needs implement by the programmer.
 *
 */
public interface IBMMOCallback {
	/** It is called after receiving a message on the behalf of IBMessager.
	 *
	 *  The parameters are provided in the string format. It discourages repetitive object creation both for
	 *  providing parameters and for returning the return value.
	 *
	 *  @Param receiverQueueName >> It specifies to which queue the message has been sent.
	 *  @Param returnQueueName >> It refers to the queue name from where the message came.
	 * 	@Param msgId >> Message id
	 * 	@Param corrId >> Correlation id
	 *	@Param body >> Main body
	 *	@Param priority >> Priority level
	 *	@Param timeToLive >> expiry time of the message
	 */
	public void doAfterReceive(String groupName, String receiverQueueName, String returnQueueName, String msgId, String corrId, String body, int priority, long timeToLive);

	/** It is called after receiving a message on the behalf of IBMessager.
	 *
	 *  The parameters are provided in the string format. It discourages repetitive object creation both for
	 *  providing parameters and for returning the return value.
	 *
	 *  @Param status >> It refers the exit code of the called object. If non-negative then it denotes an
	 *  exceptional situation otherwise the call was succesful.
	 *  @Param groupName >> This method is used in case of file transfer, therefore it allows/ helps to
	 *  identify the transferred files uniquely.
	 *  @Param receiverQueueName >> It specifies to which queue the message has been sent.
	 *  @Param returnQueueName >> It refers to the queue name from where the message came.
	 * 	@Param msgId >> Message id
	 * 	@Param corrId >> Correlation id
	 *	@Param body >> Main body
	 *	@Param priority >> Priority level
	 *	@Param timeToLive >> expiry time of the message
	 *
	 * 	@Param attachmentList >> It contains the name of the attachments
	 */
	public void doAfterDeque(int status, String groupName, String receiverQueueName, String returnQueueName, String msgId, String corrId, String body, int priority, long timeToLive, ArrayList<String> attachmentList);
}
