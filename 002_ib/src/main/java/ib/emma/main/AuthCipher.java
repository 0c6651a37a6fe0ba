/*
 * Encrypts the auth.id and auth.password values in conf/emma.cf with AES and rewrites that file in
 * place. The constructor reads both values and the auth.encrypted flag through IBConfiguration.
 * main loads the logging setup and calls enc only when that flag is not "1". enc buffers every
 * line, swaps those two values for Base64 cipher text, sets auth.encrypted to 1 and writes the
 * buffer back over the same file.
 */
package ib.emma.main;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.util.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.LoggerFactory;

/**
 * 인증아이디를 자동으로 암호화한다. 
 *
 */
public class AuthCipher{

	//EMMA 설정값을 정의해 놓은객체 
    private IBConfiguration emmaConf = null; 

	//인증된 아이디
    private String authId = null;			
    
	//인증기본 패스워드
	private String authPwd = null;				
	
	//인증 구분표시(암호화 여부를 식별)
	private boolean authEncrypted = false; 	
	
	private String sk = null;
	private IBSymmAESCipher aesCipher = null;

    public AuthCipher() throws ConfigurationException {
    	this.aesCipher = new IBSymmAESCipher();
    	//설정 값 파일을 읽어들인다.  
    	this.emmaConf = IBConfiguration.getInstance("emma.cf");
    	this.authId = this.emmaConf.get("auth.id"); //인증 아이디 
    	this.authPwd = this.emmaConf.get("auth.password", ""); //인증 패스워드 (없으면 빈 값)
    	//이값이 "1"이면 이미 인크립션된 것이므로 프로그램을 종료시킨다.
    	this.authEncrypted = this.emmaConf.get("auth.encrypted").equals("1") ? true : false;
    	this.sk = "CHANGE_ME";
    	// The padded 32-character string's bytes serve as the AES key each time the cipher is
    	// initialised in enc.
    	this.sk = StringUtil.fillChar(this.sk, 32, 0, '0');
    }

    public void enc() {
    	String line = null;
    	String newLine = null;
    	BufferedReader input = null;
    	BufferedWriter output = null;

    	try {
    		StringBuilder contents = new StringBuilder();
    		input = new BufferedReader(new FileReader("conf/emma.cf"));
    		//내용을 저장하고 인증정보부분만 다시 셋한다.
    		while(( line = input.readLine() ) != null) {
    			line = line.trim();
    			if(line.startsWith("auth.id")) {
    				// The cipher is re-initialised in encrypt mode before each value, so the id
    				// and the password are each encrypted from a fresh state.
    				this.aesCipher.init(true, this.sk.getBytes());
					byte[] encBuf = aesCipher.doFinal(this.authId.getBytes(), 0);
    				// Keeps the text up to and including '=', so "auth.id = abc" becomes "auth.id
    				// =" plus a space and the Base64 text; a line with no '=' gets indexOf -1,
    				// substring(0, 0) is empty, and only the space and Base64 remain.
    				newLine = line.substring(0, line.indexOf("=") + 1)+" "+new String(Base64.encode(encBuf));
    				System.out.println("Authentication id has encrypted to "+new String(Base64.encode(encBuf)));
    			} else if(line.startsWith("auth.password")) {
    				this.aesCipher.init(true, this.sk.getBytes());
					byte[] encBuf = aesCipher.doFinal(this.authPwd.getBytes(), 0);
    				newLine = line.substring(0, line.indexOf("=") + 1)+" "+new String(Base64.encode(encBuf));
    				System.out.println("Authentication password has encrypted to "+new String(Base64.encode(encBuf)));
    			} else {
    				newLine = line;
    			}
    			// Checked after the if/else chain so it overrides whatever newLine was set to.
    			if(line.startsWith("auth.encrypted")) {
    				newLine = "auth.encrypted = 1";
    			}
    			
    			contents.append(newLine);
    			contents.append(System.getProperty("line.separator"));
    		}
    		//emma.cf 파일을 오픈한다.
    		output = new BufferedWriter(new FileWriter("conf/emma.cf"));
    		output.write(contents.toString());
    		System.out.println("Authentication information has been successfully encrypted");
    	} catch(IOException e) {
    		System.err.println("IOException occurred when encryping emma.cf, "+e.getMessage());
    	} catch(Exception e) {
    		System.err.println("Exception occurred when encryping emma.cf, "+e.getMessage());
    	} finally {
    		// If a stream was never opened it is still null, and the resulting exception is
    		// swallowed here.
    		try { input.close(); } catch(Exception e) {}
    		try { output.close(); } catch(Exception e) {}
    	}
    }
    
    public static void main(String argv[]) {
    	//logback.xml 설정을 불러들여서 무조건 사용할 수 있도록 한다.
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		try {
			//Logback 설정 파일 로드
			JoranConfigurator jc = new JoranConfigurator();
			jc.setContext(context);
			// reset drops the current logging setup before conf/logback.xml is loaded; a
			// JoranException is printed and the run goes on.
			context.reset();
			jc.doConfigure("conf/logback.xml");
		} catch (JoranException je) {
			je.printStackTrace();
		}    	
		
		AuthCipher cf = null;
    	try {
    		cf = new AuthCipher();
    		if(cf.authEncrypted) {
    			System.out.println("Already Encrypted.");
    		} else {
    			cf.enc();
    		}
    	} catch(ConfigurationException e) {
    		e.printStackTrace();
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
}
