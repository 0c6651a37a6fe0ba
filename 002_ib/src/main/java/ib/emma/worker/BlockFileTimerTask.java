/*
 * Fetches the current block (ban) file from the authentication server on each timer run. init()
 * reads emma.cf and creates the network handler. Each run() then calls requestBlock, which
 * connects, obtains the server's public key and random value, sends a signed and enveloped request
 * naming the last local block file, and retries on failure. Only after a success code does
 * refreshBlockInfo replace the file in the ban directory and hand the new content to IBBlockAuth.
 * The response objects and lastBlock are fields written by one step and read by the next, so the
 * steps must run in that order.
 */
package ib.emma.worker;

import ib.emma.block.IBBlockAuth;
import ib.emma.controller.EmmaController;
import ib.emma.main.EMMA;
import ib.emma.net.IBNetAuthHandler;
import ib.frame.conf.IBConfiguration;
import ib.frame.crypto.IBCipherWrapper;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.crypto.KeyUtil;
import ib.frame.exception.IBException;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.file.FileUtil;
import ib.frame.util.ByteUtil;
import ib.frame.util.DateUtil;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;
import ib.pdu.emma.IBPduBlockInfoReq;
import ib.pdu.emma.IBPduBlockInfoRes;
import ib.pdu.emma.IBPduPublicKeyRes;

import java.io.File;
import java.io.IOException;
import java.util.TimerTask;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Must have init() called before it is scheduled, because netHandler and every configuration field
 * stay unset until then.
 */
class BlockFileTimerTask extends TimerTask {
	/** The logger. */
	static final Logger logger = LoggerFactory.getLogger(BlockFileTimerTask.class);

	// configuration
	protected IBConfiguration emmaConf = null;

	protected int cfRetryInterval = 0;
	private String cfAuthHost = null;
	private int cfAuthPort = 0;
	private String cfAuthId = null;
	private int cfRetryAuthMaxCnt = 0;
	private String cfAuthKeyFileName = null;
	private byte[] cfAuthKeyBuffer = null;

	private String cfAuthBanFilePath = "";
	private String lastBlock = null;

	private boolean isConnectedAS = false;

	private IBBlockAuth blockAuth = new IBBlockAuth(); // BlockFile 읽기, byte 가공, 파일에 저장하기 및 check

	// retry
	private IBNetAuthHandler netHandler = null;
	private int curRetryCount = 0;

	// security
	private byte[] sk = null;

	// pdu
	private IBPduPublicKeyRes pPublicKeyRes = null;

	// block file
	private IBPduBlockInfoReq pBlockInfoReq = null;
	private IBPduBlockInfoRes pBlockInfoRes = null;

	private boolean authCipher = false;

	public void init() throws IBException {
		emmaConf = IBConfiguration.getInstance("emma.cf");

		readEMMACF();

		netHandler = new IBNetAuthHandler(cfAuthHost, cfAuthPort);
		
		logger.info("blockfile timertask is initiated.");
	}

	private void readEMMACF() throws IBException {
		try {
			// retry.interval is given in seconds and stored in ms: the default 10 becomes 10000.
			// With the default maxcount of 2880, retries can span 2880 * 10 s = 8 hours.
			cfRetryInterval = emmaConf.getInt("retry.interval", 10) * 1000; // second -> millisecond
			cfRetryAuthMaxCnt = emmaConf.getInt("retry.auth.maxcount", 2880);

			cfAuthHost = emmaConf.get("auth.host").trim();
			cfAuthPort = emmaConf.getInt("auth.port");
			cfAuthId = emmaConf.get("auth.id").trim();

			authCipher = emmaConf.get("auth.encrypted", "0").equals("1");
			// When auth.encrypted is "1", auth.id holds Base64 of AES-encrypted text and is
			// decrypted here. If decryption throws, the message is printed and cfAuthId keeps the
			// Base64 text.
			if (authCipher) {
				final String sk = "CHANGE_ME";
				String skTemp = StringUtil.fillChar(sk, 32, 0, '0');
				IBSymmAESCipher aesCipher = new IBSymmAESCipher();
				aesCipher.init(false, skTemp.getBytes());
				byte[] unbase64AuthId = Base64.decode(cfAuthId);
				try {
					byte[] byteAuthId = aesCipher.doFinal(unbase64AuthId, 0);
					cfAuthId = new String(byteAuthId).trim();
				}catch(SysException e) {
					System.out.println(new StringBuilder("Exception occurred when encryping emma.cf, ")
							.append(e.getMessage()).toString());
				}
			}

			// This line must come after the decryption above, because the private key file name is
			// built from the final client id.
			cfAuthKeyFileName = new StringBuilder("./cert/").append(cfAuthId).append("_pri.der").toString();
			cfAuthKeyBuffer = KeyUtil.loadKeyFromDer(cfAuthKeyFileName);

			cfAuthBanFilePath = emmaConf.get("file.path.auth.ban", "./ban/auth/").trim();

		} catch (Exception e) {
			// Any failure, including a missing auth.host or auth.port or an unreadable key file,
			// surfaces from init() as a SysException.
			throw new SysException(e.getMessage(), e);
		}
	}

	public void shutdown() {
		if(netHandler != null)
			netHandler.close();
	}

	private boolean requestPublicKey() throws IBException {
		netHandler.requestPublicKey();
		logger.debug("public key request ok.");

		// Stores the response in pPublicKeyRes, which requestBlockInfo reads next; that method
		// therefore needs this call to have succeeded first.
		pPublicKeyRes = netHandler.receivePublicKey();
		logger.debug("public key response ok.");
		
		return true;
	}

	private boolean requestBlockInfo() throws IBException {
		byte[] aoPubKey = pPublicKeyRes.getPublicKey().getValue();
		int randomValue = pPublicKeyRes.getRandomValue();
		int serverTime = pPublicKeyRes.getServerTime();
		logger.debug("received random value: {}", randomValue);
		logger.debug("received server time : {}", serverTime);

		if (logger.isTraceEnabled())
			logger.trace("received public key: {}", ByteUtil.byteToHex(aoPubKey));

		// Plain text has the form id_random_time, for example "abc_42_99". It is signed inside the
		// digital envelope, which ties the request to this exchange's server random value and
		// time.
		String strCI_RV_ST = new StringBuilder(String.valueOf(cfAuthId)).append("_").append(Integer.toString(randomValue)).append("_")
				.append(Integer.toString(serverTime)).toString();
		logger.debug("plain CI_RV_ST: {}", strCI_RV_ST);

		IBCipherWrapper cipherWrapper = new IBCipherWrapper();
		cipherWrapper.init(cfAuthKeyBuffer, aoPubKey, EmmaController.auCryptoKeySize);
		cipherWrapper.makeDigitalEnv(strCI_RV_ST.getBytes());

		logger.debug("client pri file name: {}", cfAuthKeyFileName);

		// The session key is handed to netHandler before the request is sent, and is also given to
		// the request PDU's constructor.
		sk = cipherWrapper.getSK();
		
		// session key set
		netHandler.setSK(sk);
		
		logger.debug("plain sk[{}]", sk.length);

		byte[] encSK = cipherWrapper.getEncSK();
		byte[] signedCI_RV_ST = cipherWrapper.getSignedCI_RV_ST();

		pBlockInfoReq = new IBPduBlockInfoReq(sk);
		pBlockInfoReq.setSymmetricalKey(encSK);
		pBlockInfoReq.setClientId(cfAuthId);
		pBlockInfoReq.setCI_RV_ST(signedCI_RV_ST);

		// last block file name in the ban directory, or a new daily one
		lastBlock = FileUtil.getSortedFile(cfAuthBanFilePath);
		if (lastBlock.equals("")) {
			lastBlock = new StringBuilder(String.valueOf(cfAuthId)).append(".block.")
					.append(DateUtil.getCurrentDateString("yyyyMMdd")).toString(); // new create
		}
		pBlockInfoReq.setLastBlock(lastBlock);

		netHandler.sendBlock(pBlockInfoReq);
		logger.debug("block_info_req send ok.");

		pBlockInfoRes = netHandler.receiveBlock();
		// A null response is turned into a PduException, so requestBlock counts it as a failed
		// attempt and retries.
		if (pBlockInfoRes == null)
			throw new PduException("Pdu Decode Error");
		logger.debug("block_info_res receive ok.");
		return true;
	}

	public boolean requestBlock() {
		boolean ret = false;
		curRetryCount = 0;
		// Makes at most cfRetryAuthMaxCnt attempts; a value of 0 returns false without connecting.
		// Each failed attempt sleeps cfRetryInterval ms before the next one.
		while (curRetryCount < cfRetryAuthMaxCnt) {
			logger.info("authentication server connect try count current[{}], max[{}]", curRetryCount + 1,
					cfRetryAuthMaxCnt);

			// The shutdown flag is checked before every attempt, so a shutdown ends a long retry
			// sequence within one retry interval.
			if(EMMA.isShutdown) {
				return false;
			}

			try {
				if (!isConnectedAS) {
					isConnectedAS = netHandler.connect();
				}
				
				logger.debug("authentication server connect success.");

				requestPublicKey();

				requestBlockInfo();

				// Only code 1000 ends the loop with success. Every other code throws a
				// SysException inside the same try, which the catch below counts as a retry like a
				// network error.
				int authResCode = pBlockInfoRes.getAuthResCode();
				// success
				if (authResCode == 1000) { // STATUS_OK
					logger.info("authentication success. code: {}", authResCode);

					curRetryCount = 0;
					ret = true;

					break;
				}
				// no id
				else if (authResCode == 1001) { // INVALID_CLIENT
					throw new SysException(new StringBuilder("immg server[").append(cfAuthHost).append("][")
							.append(cfAuthPort).append("] connection is fail[no id], code: ").append(authResCode)
							.toString());
				}
				// auth fail
				else if (authResCode == 1002) { // AUTH_FAIL
					throw new SysException(new StringBuilder("immg server[").append(cfAuthHost).append("][")
							.append(cfAuthPort).append("] connection is fail[auth fail], code: ").append(authResCode)
							.toString());
				}
				// server fail
				else if (authResCode == 1003) // SERVER_FAIL
					throw new SysException(new StringBuilder("immg server[").append(cfAuthHost).append("][")
							.append(cfAuthPort).append("] connection is fail[server fail], code: ").append(authResCode)
							.toString());
				// etc fail
				else
					throw new SysException(new StringBuilder("immg server[").append(cfAuthHost).append("][")
							.append(cfAuthPort).append("] connection is fail[etc fail], code: ").append(authResCode)
							.toString());
			} catch (NetException e) {
				curRetryCount++;
				logger.error("NetException ",e);
				ThreadUtil.sleep(cfRetryInterval);
			} catch (PduException e) {
				curRetryCount++;
				logger.error("PduException ",e);
				ThreadUtil.sleep(cfRetryInterval);
			} catch (SysException e) {
				curRetryCount++;
				logger.error("SysException ",e);
				ThreadUtil.sleep(cfRetryInterval);
			} catch (IBException e) {
				curRetryCount++;
				logger.error("IBException ",e);
				ThreadUtil.sleep(cfRetryInterval);
			} finally {
				// The connection is closed after every attempt, successful or not. isConnectedAS
				// is reset here, so each attempt opens a new connection.
				netHandler.close();
				isConnectedAS = false;
			}
		}
		return ret;
	}

	/**
	 * Returns iCnt, which no path changes, so the result is always 0.
	 */
	private int refreshBlockInfo() {
		int iCnt = 0;
		if (pBlockInfoRes.getChangeBlockInfo()) {
			// The server-supplied name is checked before any file is deleted, so a rejected name
			// leaves the current block file in place.
			if (!isInBanDir(pBlockInfoRes.getBlockFileName())) {
				logger.error("received block file name is outside the ban directory: {}", pBlockInfoRes.getBlockFileName());
				return iCnt;
			}
			// The previous block file named by lastBlock is deleted before the new one is written.
			FileUtil.deleteFile(cfAuthBanFilePath, lastBlock);
			try {
				FileUtil.saveFile(cfAuthBanFilePath, pBlockInfoRes.getBlockFileName(), pBlockInfoRes
						.getBlockContent());
			}catch (Exception e) {
				// A save failure is only logged; blockAuth is still initialised from the content
				// held in memory.
				logger.error("Exception occurred when saving BanFile. ", e);
			}

			blockAuth.init(new StringBuilder(String.valueOf(cfAuthBanFilePath)).append(pBlockInfoRes.getBlockFileName()).toString(),
					pBlockInfoRes.getBlockContent());

			blockAuth.generate();

			logger.info("blockfile timertask normally performed, blockfile was changed.");
		} else
			logger.info("blockfile timertask normally performed, blockfile was not changed.");
		
		return iCnt;
	}

	private boolean isInBanDir(String fileName) {
		if (fileName == null || fileName.length() == 0)
			return false;
		try {
			File base = new File(cfAuthBanFilePath).getCanonicalFile();
			File target = new File(base, fileName).getCanonicalFile();
			// Both paths are canonicalised, which resolves any ".." parts. Given base
			// /data/ban/auth, the name "x.block" passes, while "../x" resolves to /data/ban/x and
			// fails. Adding the separator also rejects a sibling such as /data/ban/authx and a
			// name that resolves to the base itself.
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	public void run() {
		logger.debug("run() BlockFileTimerTask has been started.");
		// On shutdown, run() closes the handler and returns; the task itself stays on the timer
		// until the timer is cancelled.
		if (EMMA.isShutdown) {
			shutdown();
			return;
		}else {
			if (requestBlock())
				refreshBlockInfo();
		}
	}
}
