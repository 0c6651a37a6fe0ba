/*
 * Runs a one-shot authentication exchange against the AUTH server named in emma.cf and returns its
 * run-info reply. The constructor loads the db.cf and emma.cf configurations. authAndGetRunInfo
 * then connects and fetches the server's public key, random value and server time. It signs a
 * string built from the client id and those two numbers, and sends it with an encrypted session
 * key plus details of the host, network, JRE, OS, install path and DBMS. Verbose mode prints each
 * step to standard output.
 */
package ib.emma.ztest.checker;

import ib.emma.controller.EmmaController;
import ib.emma.db.GDBConnector;
import ib.emma.main.NetworkInfo;
import ib.emma.net.IBNetAuthHandler;
import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;
import ib.frame.crypto.IBCipherWrapper;
import ib.frame.crypto.KeyUtil;
import ib.frame.crypto.ProviderUtil;
import ib.frame.exception.IBException;
import ib.frame.exception.PduException;
import ib.frame.file.FileUtil;
import ib.frame.util.ByteUtil;
import ib.frame.util.DateUtil;
import ib.frame.util.StringUtil;
import ib.pdu.emma.IBPduPublicKeyRes;
import ib.pdu.emma.IBPduRunInfoReq;
import ib.pdu.emma.IBPduRunInfoRes;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Auth 인증을 담당한다.
 */
public class AuthAuthChecker {
	private boolean verbose = false;
	private IBConfiguration dbConf = null;
	private IBConfiguration emmaConf = null;

	/**
	 * Both configurations are looked up by file name through IBConfiguration.getInstance, and a
	 * ConfigurationException from either aborts construction.
	 */
	public AuthAuthChecker(boolean verbose) throws ConfigurationException
	{
		this.verbose = verbose;
		dbConf = IBConfiguration.getInstance("db.cf");
		emmaConf = IBConfiguration.getInstance("emma.cf");
	}

	/**
	 * @return the emmaConf
	 */
	public IBConfiguration getEmmaConf() {
		return emmaConf;
	}
	/**
	 * @return the dbConf
	 */
	public IBConfiguration getDbConf() {
		return dbConf;
	}

	//getAuthHost
	public String getAuthHost() throws ConfigurationException
	{
		// Returns auth.host trimmed of surrounding whitespace, the same host that
		// authAndGetRunInfo connects to.
		return emmaConf.get("auth.host").trim();
	}
	
	/*
	 * Auth 인증 및 RunInfo 요청 수행한다.
	 */
	public IBPduRunInfoRes authAndGetRunInfo() throws IBException, IOException, SQLException
	{
		// Registers the crypto provider before any key loading or cipher work below.
		ProviderUtil.addProvider();

		// AUTH프로그램 연결
		String cfAuthHost = emmaConf.get("auth.host").trim();
		int cfAuthPort = emmaConf.getInt("auth.port");
		IBNetAuthHandler netHandler = new IBNetAuthHandler(cfAuthHost, cfAuthPort);
		// The connection is opened first, and the calls that follow keep the handler's order:
		// request key, receive key, send auth, receive auth.
		netHandler.connect();

		// 공개키 요청
		netHandler.requestPublicKey();
		if (verbose) System.out.println("public key request ok.");

		// 공개키 결과 수신
		// (공개키, 임의의 데이터(Challenge), Server Time 수신)
		IBPduPublicKeyRes pPublicKeyRes = netHandler.receivePublicKey();
		if (verbose) System.out.println("public key response ok.");

		byte[] aoPubKey = pPublicKeyRes.getPublicKey().getValue();
		int randomValue = pPublicKeyRes.getRandomValue();
		int serverTime = pPublicKeyRes.getServerTime();
		if (verbose) System.out.println("received random value: " + randomValue);
		if (verbose) System.out.println("received server time : " + serverTime);
		if (verbose) System.out.println("received public key  : " + ByteUtil.byteToHex(aoPubKey));

		// 보낼 CI_RV_ST 생성
		String cfAuthId = emmaConf.get("auth.id").trim();
		// For example, auth.id "abc" with random value 42 and server time 1700 gives the plain
		// text "abc_42_1700", which echoes the server's challenge values.
		String strCI_RV_ST
			= cfAuthId + "_"
			+ Integer.toString(randomValue) + "_"
			+ Integer.toString(serverTime);
		if (verbose) System.out.println("plain CI_RV_ST: " + strCI_RV_ST);

		// 개인키 로드
		String cfAuthKeyFileName = "./cert/" + cfAuthId + "_pri.der";
		// The private key is located from auth.id, so a ./cert/<auth.id>_pri.der file must exist
		// relative to the working directory.
		byte[] cfAuthKeyBuffer = KeyUtil.loadKeyFromDer(cfAuthKeyFileName);

		IBCipherWrapper cipherWrapper = new IBCipherWrapper();	
		cipherWrapper.init(cfAuthKeyBuffer, aoPubKey, EmmaController.auCryptoKeySize);
		// makeDigitalEnv is called after init and before the getters below read the session key,
		// the encrypted key and the signed value.
		cipherWrapper.makeDigitalEnv(strCI_RV_ST.getBytes());
		
		if (verbose) System.out.println("client pri file name: " + cfAuthKeyFileName);

		byte[] sk = cipherWrapper.getSK();
		// The handler receives the plain session key before sendAuth, and the request PDU is also
		// constructed with that key.
		netHandler.setSK(sk);
		
		// 암호화된 대칭키(sk) 생성
		byte[] encSK = cipherWrapper.getEncSK();

		// 서명된 값(CI_RV_ST)을 생성.
		byte[] signedCI_RV_ST = cipherWrapper.getSignedCI_RV_ST();

		// Pdu 설정(sk, CI_RV_ST)
		IBPduRunInfoReq pRunInfoReq = new IBPduRunInfoReq(sk);
		pRunInfoReq.setSymmetricalKey(encSK);
		pRunInfoReq.setClientId(cfAuthId);
		pRunInfoReq.setCI_RV_ST(signedCI_RV_ST);
		
		// Pdu 설정(마지막 블럭)
		String cfAuthBanFilePath = emmaConf.get("file.path.auth.ban", "./ban/auth/").trim();
		String lastBlock = FileUtil.getSortedFile(cfAuthBanFilePath);
		// When the ban directory yields an empty name, a default is built as auth.id + ".block." +
		// today's date in yyyyMMdd form.
		if (lastBlock.equals("")) {
			lastBlock = cfAuthId + ".block." + DateUtil.getCurrentDateString("yyyyMMdd");
		}
		pRunInfoReq.setLastBlock(lastBlock);		

		// Pdu 설정(IpAddress)
		InetAddress addr = InetAddress.getLocalHost();
		String auth_ip_addr = addr.getHostAddress();
		// IP and MAC are set only when non-null; the string fields from here on are passed through
		// StringUtil.addNull.
		if(auth_ip_addr != null) pRunInfoReq.setIpAddress(StringUtil.addNull(auth_ip_addr));

		String auth_mac_addr = NetworkInfo.getMacAddress();
		if(auth_mac_addr != null) pRunInfoReq.setMacAddress(StringUtil.addNull(auth_mac_addr));

		// property 정보 읽기
		Properties properties = System.getProperties();

		// JRE 버전 정보
		String jreInfo = properties.getProperty("java.version");

		// OS 정보
		String osInfo = properties.getProperty("os.name") + " " + properties.getProperty("os.version");

		// EMMA 설치 경로
		String emmaInstallPath = new File(".").getAbsolutePath();

		// DB버전정보(DBMS 버전정보)
		int cfDbCount = dbConf.getInt("db.count", 1);
		StringBuffer sb = new StringBuffer();
		// Opens one connection per database index from 0 to db.count−1 (default 1) and appends
		// name, space, version and ';' for each, so two databases give "A 1;B 2;".
		for (int i=0; i<cfDbCount; i++)
		{
			Connection conn = GDBConnector.getConnection(i);
			DatabaseMetaData dbmd = conn.getMetaData();
			sb.append(dbmd.getDatabaseProductName() + " " + dbmd.getDatabaseProductVersion());
			sb.append(";");
		}		
		String dbInfo = sb.toString(); // DBMS 버전정보

		// Pdu 설정(JRE, EMMA버전, OS, DBMS 버전정보 전송)
		pRunInfoReq.setPduVersion(StringUtil.addNull("1.49"));
		pRunInfoReq.setEmmaVersion(StringUtil.addNull("Version 3.7.1"));
		pRunInfoReq.setOsInfo(StringUtil.addNull(osInfo));
		pRunInfoReq.setDbInfo(StringUtil.addNull(dbInfo));
		pRunInfoReq.setJreInfo(StringUtil.addNull(jreInfo));
		pRunInfoReq.setEmmaInstallPath(StringUtil.addNull(emmaInstallPath));

		netHandler.sendAuth(pRunInfoReq);
		if (verbose) System.out.println("run_info_req send ok.");

		IBPduRunInfoRes pRunInfoRes = netHandler.receiveAuth();
		// A null reply from receiveAuth is treated as an undecodable PDU and raised as
		// PduException instead of being returned.
		if (pRunInfoRes == null)
		{
			throw new PduException("Pdu Decode Error");
		}
		if (verbose) System.out.println("run_info_req receive ok.");

		return pRunInfoRes;
	}
}
