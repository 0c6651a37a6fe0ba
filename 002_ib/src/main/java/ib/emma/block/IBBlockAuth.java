/*
 * Loads auth block lists from a text file into four static maps shared by every instance, and
 * answers the lookups used by the spam checks. Each non-blank line not starting with '#' has the
 * form flag:value. For the smt, url and mmt flags the value is an exact recipient number, and for
 * cb it is a regular expression tested against a callback. Until generate has run, the maps are
 * empty and every lookup returns false.
 */
package ib.emma.block;

import ib.frame.exception.IBException;
import ib.frame.util.StringUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IBBlockAuth {
	
	private static final Logger logger = LoggerFactory.getLogger(IBBlockAuth.class);

	private String authBlockFileName;
	private byte[] authBlockContent;
	
	/**
	 * Static, so entries loaded by any instance are visible to all. generate always stores "b",
	 * which is the value the is*Block methods test.
	 */
	private static HashMap<String, String> mapSmtBlock = new HashMap<String, String>();
	private static HashMap<String, String> mapUrlBlock = new HashMap<String, String>();
	private static HashMap<String, String> mapMmtBlock = new HashMap<String, String>();
	private static HashMap<String, String> mapCbBlock = new HashMap<String, String>();


	public IBBlockAuth() {
		//Just for keeping java rule
	}

	public IBBlockAuth(String fileName, byte[] content) {
		
		this.authBlockFileName = fileName;
		this.authBlockContent = content;
		
	}	 
	
	public void init(String fileName, byte[] content) {
		
		this.authBlockFileName = fileName;
		this.authBlockContent = content;
		
	}	 
	
	public void setAuthBlockFileName(String authBlockFileName) {
		this.authBlockFileName = authBlockFileName;
	}
	
	public String getAuthBlockFileName() {
		return this.authBlockFileName;
	}
	
	public void setAuthBlockContent(byte[] authBlockContent) {
		this.authBlockContent = authBlockContent;
	}
	
	public byte[] getAuthBlockContent() {
		return this.authBlockContent;
	}

	public static boolean isSmtBlock(String source) {

		String output = mapSmtBlock.get(source);
		if (output != null && output.equals("b")) {
			return true;
		}
		return false;
	}
	
	public static boolean isUrlBlock(String source) {

		String output = mapUrlBlock.get(source);
		if (output != null && output.equals("b")) {
			return true;
		}
		return false;
	}
	
	public static boolean isMmtBlock(String source) {

		String output = mapMmtBlock.get(source);
		if (output != null && output.equals("b")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Each key is compiled as a regex and matched with find, so it hits anywhere in the source: a
	 * key "^080" matches any callback starting with 080. Returns false when the map is empty. An
	 * invalid pattern throws PatternSyntaxException to the caller.
	 */
	public static boolean isCbBlock(String source) {

		String regex = null;
		boolean ret = false;
		
		Iterator<String> it = mapCbBlock.keySet().iterator();

		while(it.hasNext()){
			regex = it.next();
			Pattern pattern = Pattern.compile(regex);  
			Matcher matcher = pattern.matcher(source);  
			ret = matcher.find();
			if(ret == true)
				break;
		}

		return ret;
	}
	
	
	/**
	 * Reads from authBlockFileName, not authBlockContent. The maps are not cleared first, so
	 * calling it again only adds entries. Read failures are logged rather than thrown, which keeps
	 * whatever was loaded up to that point.
	 */
	public void generate(){
		
		FileInputStream fis = null;
		BufferedReader bReader = null;
		
		try {
			fis = new FileInputStream(this.authBlockFileName);
			bReader = new BufferedReader(new InputStreamReader(fis));

			String input = null;
			
			while((input = bReader.readLine()) != null){
				if(!input.trim().equals("") && !input.trim().startsWith("#")) {
					logger.trace("generate() input line: {}", input);
					String divInput[] = StringUtil.split(input, ":", true);
					// Lines that do not split into exactly two parts are skipped, and unknown
					// flags below are ignored. Flags match without regard to case, so "SMT:0101"
					// goes into mapSmtBlock.
					if(divInput == null || divInput.length != 2) {
						continue;
					}
					String svcFlag = divInput[0]; 
					String value = divInput[1];

					if(svcFlag.equalsIgnoreCase("smt")) {
						mapSmtBlock.put(value, "b");
						logger.debug("generate() mapSmtBlock: {}", value);
					}else if(svcFlag.equalsIgnoreCase("url")) {
						mapUrlBlock.put(value, "b");
						logger.debug("generate() mapUrlBlock: {}", value);
					}else if(svcFlag.equalsIgnoreCase("mmt")) {
						mapMmtBlock.put(value, "b");
						logger.debug("generate() mapMmtBlock: {}", value);
					}else if(svcFlag.equalsIgnoreCase("cb")) {
						mapCbBlock.put(value, "b");
						logger.debug("generate() mapCbBlock: {}", value);
					}
				}
			}
		} catch (IOException e) {
			logger.error("IOException auth block file generate fail.", e);
		} catch (IBException e) {
			logger.error("IBException auth block file generate fail.", e);
		} finally {
			try {
				if (fis != null) fis.close();
				if (bReader != null) bReader.close();
			} catch (IOException e) {
				//Just ignore this call
			}
		}
	}

	/**
	 * put, get and size act only on the SMT map.
	 */
	public void put(String key, String value){
		mapSmtBlock.put(key, value);
	}
	
	public String get(String key){
		return mapSmtBlock.get(key);
	}
	
	public int size(){
		return mapSmtBlock.size();
	}
}
