package ib.emma.callback;

/**	This is an interface class and defines call backs which call by IBMessager and need to implement by the
 *  programmer.
 *
 */
public interface IBMMTCallback {
	/**
	 * It is called after enquing a message by IBMessager object.
	 * 
	 *  The parameters are provided in the string format. It discourages repetitive object creation both for
	 *  providing parameters and for returning the return value.
	 * 
	 */
	public void doAfterEnque(int status, String groupName, int packetId, String host, String serverName, String msg);
	/**
	 * It is called after sending a message by IBMessager object.
	 *
	 *  The parameters are provided in the string format. It discourages repetitive object creation both for
	 *  providing parameters and for returning the return value.
	 * 
	 */
	public void doAfterSend(String groupName, String msgID);
	/**
	 * This method is called by IBMessageLoader object.
	 *
	 *  The parameters are provided in the string format. It discourages repetitive object creation both for
	 *  providing parameters and for returning the return value.
	 *
	 * @Param recdMessage >> It contains the recieved message.
	 * @Param status >> It refers the exit code of the called object. If non-negative then it denotes an
	 * 				exceptional situation otherwise the call was succesful.
	 * @Param groupName >> It refers from where the message came.
	 */
	public void doAfterReceive(String recdMessage,int status, String groupName, String packetId, int count,long totalpacket);
	/**
	 * This method is called by IBMessageLoader object.
	 *
	 *  The parameters are provided in the string format. It discourages repetitive object creation both for
	 *  providing parameters and for returning the return value.
	 *
	 * @Param recdMessage >> It contains the recieved message.
	 * @Param status >> It refers the exit code of the called object. If non-negative then it denotes an
	 * 				exceptional situation otherwise the call was succesful.
	 */
	public void doAfterDeque(int status, String recdMessage, int packetId, String host, String serverName,int totalRetry,long count);
}
