/*
 * Loads key/value settings from a properties file and keeps one shared instance per lookup key in
 * a static map, so repeated getInstance calls with the same key return the same object. Each
 * instance loads its file once when built, through refresh. Later refresh calls reload only when
 * the file's modification time differs from the recorded one, then notify registered observers.
 * The typed getters read the currently loaded Properties and wrap a missing or unparsable value in
 * ConfigurationException.
 */
package ib.frame.conf;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Observable;
import java.util.Properties;

public class IBConfiguration extends Observable {
	/**
	 * Cache keys differ by variant: cfName alone for the one-argument and classpath lookups, but
	 * directory + "conf/" + cfName for the two-argument lookup, so one file reached two ways gives
	 * two instances.
	 */
	private static HashMap<String , IBConfiguration> ibConfMap 
			= new HashMap<String , IBConfiguration>();
	private final static String CF_FILE_PATH = "conf/";
	
	private Properties props = null;
	private String confFileName = null;
	/**
	 * Modification time recorded at the last load; refresh compares the file against it to decide
	 * whether to reload.
	 */
	private long lastModified = 0;
	
//==========================================================================//
	public static synchronized IBConfiguration getInstance(String cfName)throws ConfigurationException{
		IBConfiguration ibConf = ibConfMap.get(cfName);
		if (ibConf == null) {
			// Relative path, e.g. "emma.cf" becomes "conf/emma.cf", which File resolves against
			// the process working directory.
			ibConf = new IBConfiguration(CF_FILE_PATH + cfName);
			ibConfMap.put(cfName, ibConf);
		}
		return ibConf;
	}
//==========================================================================//

	public static synchronized IBConfiguration getInstance(String directory, String cfName)throws ConfigurationException{		
		// The key is the full path, e.g. "/app/" and "db.cf" give "/app/conf/db.cf"; no separator
		// is inserted after directory, so it must end with one.
		IBConfiguration ibConf = ibConfMap.get(directory + CF_FILE_PATH + cfName);

		if(ibConf == null){
			ibConf = new IBConfiguration(directory + CF_FILE_PATH + cfName);
			ibConfMap.put(directory + CF_FILE_PATH + cfName, ibConf);
		}		
		return ibConf;
	}
//==========================================================================//
	/**
	 * default path 정책 대신 cf 파일을 시스템 클래스패스 리소스에서 찾는 경우 
	 * 
	 * @param cfName	클래스패스 기준 cf 파일 이름 
	 * @throws ConfigurationException
	 */
	public static synchronized IBConfiguration getInstance(String cfName , boolean isAbsolutePath) throws ConfigurationException{		
		IBConfiguration ibConf = ibConfMap.get(cfName);
		if (ibConf == null) {
			
			// Looks the name up on the system class loader's classpath and uses the file part of
			// the resulting URL as the path to load.
			ibConf = new IBConfiguration(ClassLoader.getSystemResource(cfName).getFile());
			ibConfMap.put(cfName, ibConf); 
		}
		return ibConf;
		
	}
//==========================================================================//	
	private IBConfiguration(String cfName) throws ConfigurationException{
		this.confFileName = cfName;
		// Loads at once, since props is still null; if the file can't be read, construction throws
		// and getInstance caches nothing.
		refresh();	
	}
//==========================================================================//
	/**
	 * (+)
	 * 인자 key 의 value 값을 돌려준다.
	 * @throws ConfigurationException
	 */
	public String get(String key) throws ConfigurationException{
		return getString(key);
	}
//==========================================================================//
	/**
	 * (+)
	 * 인자 key 의 value 값을 돌려준다.
	 * @throws ConfigurationException
	 */
	public String get(String key, String defaultValue) throws ConfigurationException{
		return getString(key, defaultValue);
	}
//==========================================================================//
	/**
	 * (+)
	 * 인자 key 의 value 값을 돌려준다.
	 * @throws ConfigurationException
	 */
	public boolean getBoolean(String key) throws ConfigurationException{
		try {				
			// Only "true", in any case, gives true; a missing key (null) or any other text gives
			// false, so this rarely throws.
			return new Boolean(props.getProperty(key)).booleanValue();
		}
		catch (Exception e) {
			throw new ConfigurationException("Check the " + confFileName+ " File : Illegal Boolean Key : "+ key, e);
		}
	}
//==========================================================================//
	/**
	 * (+)
	 * 인자 key 의 value 값을 돌려준다.
	 * @throws ConfigurationException
	 */
	public boolean getBoolean(String key, boolean defaultValue) throws ConfigurationException{
		try {
			props.getProperty(key, Boolean.toString(defaultValue));
			// The default applies only when the key is absent; a present but non-boolean value
			// gives false, not the default.
			return new Boolean(props.getProperty(key, Boolean.toString(defaultValue))).booleanValue();
		}
		catch (Exception e) {
			throw new ConfigurationException("Check the " + confFileName+ " File : Illegal Boolean Key : "+ key, e);
		}
	}
//==========================================================================//
	/**
	 * (+)
	 * 인자 key 의 value 값을 돌려준다.
	 * @throws ConfigurationException
	 */
	public int getInt(String key) throws ConfigurationException{
		try {	
			// Trims surrounding whitespace first; a missing key makes trim throw, and that is
			// wrapped as ConfigurationException.
			return Integer.parseInt(props.getProperty(key).trim());
		}
		catch (Exception e) {
			throw new ConfigurationException("Check the " + confFileName+ " File : Illegal Integer Key : "+ key, e);
		}
	}
//==========================================================================//
	/**
	 * (+)
	 * 인자 key 의 value 값을 돌려준다.
	 * @throws ConfigurationException
	 */
	public int getInt(String key, int defaultValue) throws ConfigurationException{
		try {	
			// No trim here, so "10 " fails to parse and throws instead of returning the default;
			// the default is used only when the key is absent.
			return Integer.parseInt(props.getProperty(key, Integer.toString(defaultValue)));
		}
		catch (Exception e) {
			throw new ConfigurationException("Check the " + confFileName+ " File : Illegal Integer Key : "+ key, e);
		}
	}
//==========================================================================//
	/**
	 * (+)
	 * 인자 key 의 value 값을 돌려준다.
	 * @throws ConfigurationException
	 */
	public long getLong(String key) throws ConfigurationException{
		try {
			// A missing key passes null to parseLong, which throws NumberFormatException; that
			// exception is wrapped.
			return Long.parseLong(props.getProperty(key));
		} catch (Exception e) {
			throw new ConfigurationException("Check the " + confFileName+ " File : Illegal Long Key : "+ key, e);
		}
	}
//==========================================================================//
	/**
	 * (+)
	 * 인자 key 의 value 값을 돌려준다.
	 * @throws ConfigurationException
	 */
	public long getLong(String key, long defaultValue) throws ConfigurationException{
		try {
			return Long.parseLong(props.getProperty(key, Long.toString(defaultValue)));
		} catch (Exception e) {
			throw new ConfigurationException("Check the " + confFileName+ " File : Illegal Long Key : "+ key, e);
		}
	}
//==========================================================================//
	/**
	 * (+)
	 * 인자 key 의 value 값을 돌려준다.
	 * @throws ConfigurationException
	 */
	public float getFloat(String key, float defaultValue) throws ConfigurationException{
		try {	
			return Float.parseFloat(props.getProperty(key, Float.toString(defaultValue)));
		}
		catch (Exception e) {
			throw new ConfigurationException("Check the " + confFileName+ " File : Illegal Long Key : "+ key, e);
		}
	}
//==========================================================================//
	/**
	 * (+)
	 * 로딩된 Properties 객체를 그대로 돌려준다.
	 */
	public Properties getProperties(){
		// Returns the live object; refresh assigns a new Properties on reload, so a reference held
		// from here keeps the old values.
		return props;
	}
//==========================================================================//
	/**
	 * (+)
	 * 인자 key 의 value 값을 돌려준다.
	 * @throws ConfigurationException
	 */
	public String getString(String key) throws ConfigurationException{
		try {
			String tmp = props.getProperty(key);
			if(tmp == null) throw new Exception("value of key(" + key + ") is null");
			// Non-null values go through CharConversion.E2K before they are returned; any
			// exception it throws is wrapped like a missing key.
			return CharConversion.E2K(tmp);
		}
		catch (Exception e) {
			throw new ConfigurationException("Check the " + confFileName + " File : Illegal String Key : "	+ key, e);
		}
	}
//==========================================================================//
	/**
	 * (+)
	 * 인자 key 의 value 값을 돌려준다.
	 * @throws ConfigurationException
	 */
	public String getString(String key, String defaultValue) throws ConfigurationException{
		try {	
			String tmp = props.getProperty(key, defaultValue);
			// tmp is null only when the key is absent and defaultValue is itself null.
			if(tmp == null) throw new Exception("value of key(" + key + ") is null");
			return CharConversion.E2K(tmp);
		}
		catch (Exception e) {
			throw new ConfigurationException("Check the " + confFileName + " File : Illegal String Key : "	+ key, e);
		}
	}
//==========================================================================//
	/**
	 * (+)
	 * 파일이 변경된 경우 IBConfiguration 에서 관리하던 Property 값들을 다시 로딩 하고
	 * Observer 들에게 Notify 한다.
	 * @throws ConfigurationException
	 */
	public synchronized void refresh() throws ConfigurationException{
			
		File cfFile = new File(confFileName);
		// Checked outside the try, so this message reaches the caller directly rather than being
		// wrapped as "Can't load configuration file".
		if(!cfFile.canRead()) throw new ConfigurationException(confFileName + " is not readable");
		try{
			// props == null forces the first load even when the recorded time and the file time
			// both happen to be equal.
			if( (lastModified != cfFile.lastModified()) || (props == null) ){
				// The timestamp is recorded before loading; if loading then fails, the next
				// refresh sees equal times and non-null props and does not reload until the file
				// changes.
				this.lastModified = cfFile.lastModified();

				this.props = new Properties();

				FileInputStream fis = new FileInputStream(cfFile);
				try {
					props.load(new BufferedInputStream(fis));
				} finally {
					fis.close();
				}

				// Observable.notifyObservers does nothing unless setChanged is called first;
				// observers run on this thread while the lock is still held.
				setChanged();
				notifyObservers();
			}
		}
		catch (Exception e) {
			throw new ConfigurationException("Can't load configuration file", e);
		}
	}

	/**
	 * Demo that reads conf/emma.cf and conf/db.cf relative to the working directory and prints one
	 * value from each.
	 */
	public static void main(String[] args) throws Exception{
		IBConfiguration emmaCf = IBConfiguration.getInstance("emma.cf");
		System.out.println(emmaCf.get("auth.host"));

		IBConfiguration dbCf = IBConfiguration.getInstance("db.cf");
		System.out.println(dbCf.get("db0.driver"));
	}
}
