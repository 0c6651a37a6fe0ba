package ib.frame.util;

import java.text.SimpleDateFormat;

/**
 * <p>Class related to generating and parsing of saving file key.</p>
 */
public class BridgeFileKey {
	
	private static final String DELIM_UNDERBAR = "_";
	private static final String DELIM_AT = "@";
	
	private long sequence = 0;
	private String bridgeId = null;
	private String clientCode = null;
	private String fileName = null;
	private String dateClientReq = null;
	
	/**
	 * <p>Explicit constructor of BridgeFileKey</p>
	 */
	public BridgeFileKey(String bridgeId, long sequence, String clientCode, String fileName, String dateClientReq){
		this.sequence = sequence;
		this.bridgeId = bridgeId;
		this.clientCode = clientCode;
		this.fileName = fileName;
		this.dateClientReq = dateClientReq;
	}
	
	/**
	 * <p>Implicit constructor of BridgeFileKey.</p>
	 * <p>Parse all information from key.</p> 
	 * <pre>
	 * The format of key is BridgeId_SequenceId_SubPath@FileName.
	 * For example, when configuration value of BridgeID is BR1 and the current
	 * sequence number is 10001 then
	 * BR1_10001_client_0001?@imgA_001.jpg
	 * </pre>
	 *  
	 * @param bridgeFileKey
	 */
	public BridgeFileKey(String bridgeFileKey){
		// Example "BR1_123_client_10000?@abc.jpg": the first two '_' give "BR1" and "123", and the
		// text up to '@' is "client_10000?". The bridge id and sequence must not contain '_', and
		// the client code must not contain '@'. dateClientReq stays null, so getSubpath uses the
		// current date.
		int delim1 = bridgeFileKey.indexOf('_');
		int delim2 = bridgeFileKey.indexOf('_', delim1+1);
		int delim3 = bridgeFileKey.indexOf('@', delim2+1);
		
		this.sequence = Long.parseLong(bridgeFileKey.substring(delim1+1, delim2));
		this.bridgeId = bridgeFileKey.substring(0, delim1);
		this.clientCode = SubPathUtil.getClientCode(bridgeFileKey.substring(delim2+1, delim3));
		this.fileName = bridgeFileKey.substring(delim3+1);
	}
	
	/**
	 * <p>Implicit constructor of BridgeFileKey for file.</p>
	 * 
	 * @param savedFileName {@link String} Saving file name possessed in the save directory.
	 * @param clientCode {@link String} ClientCode corresponded with the file.
	 */
	public BridgeFileKey(String savedFileName, String clientCode){
		int delim1 = savedFileName.indexOf('_');
		int delim2 = savedFileName.indexOf('@', delim1+1);
		
		this.clientCode = clientCode;
		this.sequence = Long.parseLong(savedFileName.substring(delim1+1, delim2));
		this.bridgeId = savedFileName.substring(0, delim1);
		this.fileName = savedFileName.substring(delim2+1);
	}
	
	public String getBridgeId(){
		return bridgeId;
	}
	
	public long getSequence(){
		return sequence;
	}
	
	public String getClientCode(){
		return clientCode;
	}
	
	/**
	 * <p>original file name received from client</p>
	 */
	public String getFileName(){
		return fileName;
	}
	
	public String getSubpath(){
		return SubPathUtil.getSubPath(clientCode, dateClientReq);
	}
	
	/**
	 * file name in the savedir
	 */
	public String getSavingFileName(){
		return bridgeId + DELIM_UNDERBAR + sequence + DELIM_AT + fileName;
	}
	
	public String getKey(){
		// Example: "BR1_123_client_10000?@abc.jpg", which parses back with the single-string
		// constructor.
		return bridgeId + DELIM_UNDERBAR + sequence + DELIM_UNDERBAR + SubPathUtil.getReplacedSubpath(clientCode) + DELIM_AT + fileName;
	}
	
	/**
	 * <p>Class related to sub path of client.</p>
	 */
	private static class SubPathUtil {
		private static final String CLIENT_FOLDER_PREFIX = "client_";
		private static final String CLIENT_FOLDER_DELIM = "/";
		private static final String CLIENT_FOLDER_DELIM_REPLACED = "?";
		private static final int CLIENT_FOLDER_PREFIX_LENGTH = CLIENT_FOLDER_PREFIX.length();
		private static SimpleDateFormat sdf = null;
		
		/**
		 * <p>Return path of the client files in configuration. Like 
		 * <pre>client_clientCode/YYYYMMDD/</pre>
		 * <p>If dateClientReq is not given or is illegal, then the current date will be used.</p>
		 * 
		 * @param clientCode
		 * @param dateClientReq
		 */
		public synchronized static String getSubPath(String clientCode, String dateClientReq){
			// Only the length is checked. The first eight characters are used as given.
			if(dateClientReq != null && dateClientReq.trim().length() >= "yyyyMMdd".length() ){
				return CLIENT_FOLDER_PREFIX + clientCode + CLIENT_FOLDER_DELIM + dateClientReq.substring(0, "yyyyMMdd".length()) + CLIENT_FOLDER_DELIM;
			} else {
				// The method is synchronized because this shared SimpleDateFormat is lazily
				// created and not thread-safe.
				if(sdf == null) sdf = new SimpleDateFormat("yyyyMMdd"); 
				return CLIENT_FOLDER_PREFIX + clientCode + CLIENT_FOLDER_DELIM + sdf.format(System.currentTimeMillis()) + CLIENT_FOLDER_DELIM;
			}
		}
		
		/**
		 * Return replaced-sub path of the client files in configuration. Like 'client_clientCode?'
		 * 
		 * @param clientCode
		 */
		public static String getReplacedSubpath(String clientCode){
			// '?' stands in for '/' so the key holds no path separator.
			return CLIENT_FOLDER_PREFIX + clientCode + CLIENT_FOLDER_DELIM_REPLACED;
		}
		
		/**
		 * <p>Parse client code from the given sub path.</p>
		 * <p>For example, if subpath is 'client_1001?', ClientCode is '1001'</p>
		 * 
		 * @param subpath
		 */
		public static String getClientCode(String subpath){
			// Drops the "client_" prefix and the one trailing '?'. Input shorter than that throws
			// StringIndexOutOfBoundsException.
			return subpath.substring(CLIENT_FOLDER_PREFIX_LENGTH, subpath.length() - CLIENT_FOLDER_DELIM_REPLACED.length());
		}
	}
	
	public static void main(String[] args) {
		BridgeFileKey brFileKey = new BridgeFileKey("BR1_123_client_10000?@abc.jpg");
		printInfo(brFileKey);
		brFileKey = new BridgeFileKey(brFileKey.getSavingFileName(), "10000");
		printInfo(brFileKey);		
		// An empty date string makes getSubpath fall back to the current date.
		brFileKey = new BridgeFileKey("BR1", 12312, "123123", "abc.jpg", "");
		printInfo(brFileKey);
	}
	
	public static void printInfo(BridgeFileKey brFileKey){
		System.out.println("BRID :" + brFileKey.getBridgeId());
		System.out.println("SEQ  :" + brFileKey.getSequence());
		System.out.println("CCODE:" + brFileKey.getClientCode());
		System.out.println("FNAME:" + brFileKey.getFileName());
		System.out.println("SNAME:" + brFileKey.getSavingFileName());
		System.out.println();
		System.out.println("KEY  :" + brFileKey.getKey());
		System.out.println("SPATH:" + brFileKey.getSubpath());
		System.out.println("================");
	}
}
