/*
 * Drives a stepwise authentication check against an RS endpoint given as "ip:port". The calls must
 * follow the order init, requestPublicKey, requestAuthority, checkResult. Each step stores its
 * result in fields (handler, public key reply, session key, request) that the next step reads, so
 * calling out of order hits a null field. init resolves the client id, loads the matching private
 * key and opens the handler; requestAuthority signs the challenge and sends the request;
 * checkResult inspects the reply the handler stored.
 */
package ib.emma.ztest.checker;

import ib.emma.controller.EmmaController;
import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;
import ib.frame.crypto.IBCipherWrapper;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.crypto.KeyUtil;
import ib.frame.exception.IBException;
import ib.frame.exception.NetException;
import ib.frame.exception.SysException;
import ib.frame.util.ByteUtil;
import ib.frame.util.StringUtil;
import ib.pdu.emma.IBPduAuthClientReq;
import ib.pdu.emma.IBPduAuthClientRes;
import ib.pdu.emma.IBPduPublicKeyRes;

import java.io.IOException;

import org.bouncycastle.util.encoders.Base64;

/**
 * Rs 인증을 담당한다.
 */
public class RsAuthChecker {
	private boolean verbose = false;
	private IBConfiguration dbConf = null;
	private IBConfiguration emmaConf = null;
	
	private IBPduPublicKeyRes pPublicKeyRes = null;
	private IBPduAuthClientReq pAuthClientReq = null;
	private IBPduAuthClientRes pAuthClientRes = null;
	
	private byte[] sk = null;
	
	private IBAuthCheckHandler netHandler = null;
	
	private String cfGwCharset = null;
	private String cfAuthId = null;

	/**
	 * Private key bytes loaded by init and used by requestAuthority to initialise the cipher; the
	 * field is protected, so subclasses can read or replace it.
	 */
	protected byte[] cfAuthKeyBuffer = null;
	
	public RsAuthChecker(boolean verbose) throws ConfigurationException {
		this.verbose = verbose;
		dbConf = IBConfiguration.getInstance("db.cf");
		emmaConf = IBConfiguration.getInstance("emma.cf");
	}

	public IBConfiguration getEmmaConf() {
		return emmaConf;
	}

	public IBConfiguration getDbConf() {
		return dbConf;
	}

	public IBAuthCheckHandler getNetHandler() {
		return netHandler;
	}
	
	public void init(String ipPort) throws IBException
	{
		// gw.charset defaults to empty and is later sent as the session charset of the request.
		this.cfGwCharset = StringUtil.nvl(this.emmaConf.get("gw.charset",""));
		this.cfAuthId = StringUtil.nvl(this.emmaConf.get("auth.id"));
		
		// auth.id가 암호화되어 있으면 AES로 복호화
		boolean authCipher = this.emmaConf.get("auth.encrypted","0").equals("1");
		if( authCipher ){
			String sk = "SECRET_KEY_PLACEHOLDER";
			sk = StringUtil.fillChar(sk, 32, 0, '0');
			IBSymmAESCipher aesCipher = new IBSymmAESCipher();
			aesCipher.init(false, sk.getBytes());
			// auth.id is Base64-decoded, AES-decrypted and trimmed; if decryption throws
			// SysException, only a message is printed and cfAuthId keeps the value read from the
			// configuration, which the key-file lookup then uses.
			byte[] unbase64AuthId = Base64.decode(this.cfAuthId);
			try{
				byte[] byteAuthId = aesCipher.doFinal(unbase64AuthId,0);
				this.cfAuthId	= new String(byteAuthId).trim();
			} catch (SysException e){
				System.out.println("Exception occurred when encryping emma.cf, " + e.getMessage());
			}
		}
		String cfAuthKeyFileName = "./cert/" + this.cfAuthId + "_pri.der";
		this.cfAuthKeyBuffer = KeyUtil.loadKeyFromDer(cfAuthKeyFileName);
		
		String rsIP=null;
		int rsPort=0;
		
		try {
			// Expects "ip:port", for example "host:9000". A missing port, a non-numeric port or a
			// failed connect all become a NetException showing the ip and port parsed so far.
			String[] div = StringUtil.split(ipPort, ":", true);
			rsIP = div[0];
			rsPort = Integer.parseInt(div[1]);
			this.netHandler = new IBAuthCheckHandler(rsIP, rsPort);
		} catch (IOException e) {
			throw new NetException("ip, port fail ip[" + rsIP + "], port[" + rsPort + "] ");
		} catch (Exception e) {
			throw new NetException("ip, port fail ip[" + rsIP + "], port[" + rsPort + "] ");
		}
	}

	public boolean requestPublicKey() throws IBException
	{
		// 공개키 요청
		this.netHandler.requestPublicKey();
		if (verbose) System.out.println("public key request ok.");
		
		// 공개키 결과 수신
		// (공개키, 임의의 데이터(Challenge), Server Time 수신)
		this.pPublicKeyRes = this.netHandler.receivePublicKey();
		if (verbose) System.out.println("public key response ok.");
		
		return true;
	}
	
	public boolean requestAuthority() throws IBException
	{
		byte[] aoPubKey = this.pPublicKeyRes.getPublicKey().getValue();
		int randomValue = this.pPublicKeyRes.getRandomValue();
		int serverTime = this.pPublicKeyRes.getServerTime();
		
		if (verbose) System.out.println("received random value: " + randomValue);
		if (verbose) System.out.println("received server time : " + serverTime);
		if (verbose) System.out.println("received public key  : " + ByteUtil.byteToHex(aoPubKey));
		
		// 보낼 CI_RV_ST 생성
		String strCI_RV_ST
			= this.cfAuthId + "_"
			+ Integer.toString(randomValue) + "_"
			+ Integer.toString(serverTime);
		if (verbose) System.out.println("plain CI_RV_ST: " + strCI_RV_ST);
		
		IBCipherWrapper cipherWrapper = new IBCipherWrapper();	
		cipherWrapper.init(this.cfAuthKeyBuffer, aoPubKey, EmmaController.auCryptoKeySize);
		cipherWrapper.makeDigitalEnv(strCI_RV_ST.getBytes());
		
		this.sk = cipherWrapper.getSK();
		// Unlike AuthAuthChecker, this handler receives the session key together with the
		// configured crypto method.
		this.netHandler.setCryptoInfo(this.sk, EmmaController.auCryptoMethod);

		if (verbose) System.out.printf("plain sk[%d]: %s \n", this.sk.length, ByteUtil.byteToHex(this.sk));
		
		// 암호화된 대칭키(sk) 생성
		byte[] encSK = cipherWrapper.getEncSK();

		// 서명된 값(CI_RV_ST)을 생성.
		byte[] signedCI_RV_ST = cipherWrapper.getSignedCI_RV_ST();

		// Pdu 설정(sk, CI_RV_ST)
		this.pAuthClientReq = new IBPduAuthClientReq(this.sk);
		this.pAuthClientReq.setSymmetricalKey(encSK);
		this.pAuthClientReq.setClientId(this.cfAuthId);
		this.pAuthClientReq.setCI_RV_ST(signedCI_RV_ST);
		
		// The crypto method and key size from EmmaController are narrowed to short, and the
		// session type is fixed to "MTS".
		this.pAuthClientReq.setCryptoMethod((short)EmmaController.auCryptoMethod);
		this.pAuthClientReq.setCryptoKeySize((short)EmmaController.auCryptoKeySize);
		this.pAuthClientReq.setSessionType("MTS");
		this.pAuthClientReq.setPduVersion("1.49");
		this.pAuthClientReq.setEmmaVersion("Version 3.7.1");
		this.pAuthClientReq.setSessionCharset(this.cfGwCharset);

		// The request is stored on the handler first, because sendAuth takes no argument and sends
		// the stored request.
		this.netHandler.setPAuthClientReq(this.pAuthClientReq);
		this.netHandler.sendAuth();
		if (verbose) System.out.println("auth_client_req send ok.");

		// The reply stays inside the handler instead of being returned; checkResult fetches it
		// through getPAuthClientRes.
		this.netHandler.receiveAuth();
		if (verbose) System.out.println("auth_client_res receive ok.");

		return true;
	}
	
	public boolean checkResult()
	{
		boolean ret = false;

		this.pAuthClientRes = this.netHandler.getPAuthClientRes();
		// Result code 1000 is the only success; any other code is printed and yields false.
		int iResCode = this.pAuthClientRes.getAuthClientRes();

		switch(iResCode) {
		case 1000:
			ret = true;
			break;
		default:
			System.out.println("RS Auth Result Fail.[" + iResCode + "]");
			break;
		}
		
		return ret;
	}
	
}
