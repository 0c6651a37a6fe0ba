/*
 * Network handler for the RS check that keeps the connection, key-exchange and auth calls
 * inherited from IBNetRsHandler, while its send and receive overrides do no I/O and return false.
 */
package ib.emma.ztest.checker;

import ib.emma.net.IBNetRsHandler;
import ib.frame.exception.NetException;
import ib.frame.exception.SysException;

import java.io.IOException;
import java.net.UnknownHostException;

public class IBAuthCheckHandler extends IBNetRsHandler {
	public IBAuthCheckHandler(String hostIp, int hostPort) throws UnknownHostException, IOException {
		super(hostIp, hostPort);
	}

	@Override
	public boolean send(byte[] buf) throws NetException, SysException {
		return false;
	}

	@Override
	public boolean receive() throws NetException, SysException {
		return false;
	}
}
