/*
 * Holds an IP string and a port and checks whether a given address matches them; a stored port of
 * ANY_PORT (-1) matches every port, so only the IP is compared.
 */
package ib.frame.net;

public class IBNetAddress {
	private String ip = null;
	private int port = -1;
	public final static int ANY_PORT = -1;
	
	public IBNetAddress(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}
	
	public String getIp() {
		return this.ip;
	}

	public int getPort() {
		return this.port;
	}
	
	public boolean match(String ip,int port) {
		// port가 ANY_PORT이면 ip만 검사한다.
		if( this.port == IBNetAddress.ANY_PORT) {
			return this.ip.equals(ip);
		} else {
			if( this.ip.equals(ip) && this.port == port)
				return true;
			else
				return false;
		}
	}

}
