/*
 * Shared port, timeout, interval and packet type values for the HA heartbeat between primary and
 * standby.
 */
package ib.emma.ha;

public class HAServerConst {
		
		public static final String HA_SERVER_HOST = "localhost";
		public static final int HA_SERVER_PORT = 4000;
		
		public static final int HA_SOCK_TIMEOUT = 60000;
		
		
		public static final int PDU_TYPE_HA_REQ = 0x01010001;
		public static final int PDU_TYPE_HA_RES = 0x01010002;
		
		public static final int FAULT_LIMITED_COUNT = 10;
		/**
		 * Consecutive failed connects before the standby sets EMMA.doWork.
		 */
		public static final int MAX_RETRY_COUNT = 3;
		public static final int PING_INTERVAL = 10000;
		public static final int RETRY_INTERVAL = 10000;
		
		/**
		 * Response packet length: a 4-byte type plus a 4-byte return code.
		 */
		public static final int SIZE_BUF_RESPONSE = 8;
	}
