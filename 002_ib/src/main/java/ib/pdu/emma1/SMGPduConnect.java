/*
 * Holds a CONNECT packet with login and session settings: ID, password, report-line flag, charset,
 * version and an agent string. From the agent string, decode also derives agentVersion,
 * agentDBType and agentBuildTime. decode fills these fields from the received lines, defaults the
 * charset and calls makeMessage. makeMessage rejects a packet without ID or PASSWORD and, as a
 * side effect, normalises the charset field. The agent-derived fields are set only by decode and
 * are not reset by init or clear.
 */
package ib.pdu.emma1;

import ib.frame.exception.PduException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SMGPduConnect extends SMGPdu {
	
	final static Logger logger = LoggerFactory.getLogger(SMGPduConnect.class);

	private String 	clientID 		= null;
	private String 	password		= null;
	private boolean reportLine 		= false;
	private String agent = null;
	private String agentVersion = null;
	private String agentDBType = null;
	private String agentBuildTime = null;

	public SMGPduConnect() {
		super();
		init();
	}

	public void init() {
		super.init();
		setPduType(SMGPConst.SESSION_TYPE_CONNECT);
		clientID = null;
		password = null;
		reportLine = false;
		charset = null;
	}

	public void clear() {
		super.clear();
		setPduType(SMGPConst.SESSION_TYPE_CONNECT);
		clientID = null;
		password = null;
		reportLine = false;
		charset = null;
	}

	public void setClientID(String clinetID) {
		this.clientID = clinetID;
	}

	public String getClientID() {
		return clientID;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public void setReportLine( boolean reportLine ) {
		this.reportLine = reportLine;
	}

	public boolean getReportLine( ) {
		return reportLine;
	}

	public void setAgent(String agent) {
		this.agent = agent;
	}
	
	public String getAgent() {
		return agent;
	}

	public String getAgentVersion() {
		return agentVersion;
	}

	public String getAgentDBType() {
		return agentDBType;
	}

	public String getAgentBuildTime() {
		return agentBuildTime;
	}

	/* 
	 * 수신 패킷의 바디 부분을 인스턴스 변수에 넣어준다.
	 */
	public int decode(ByteBuffer buf) throws PduException {
		String inputLine = null;

		byte [] bufArray = buf.array();
		InputStream is = new ByteArrayInputStream(bufArray);
		BufferedReader bReader = new BufferedReader(new InputStreamReader(is));
		try {
			while ((inputLine = bReader.readLine()) != null) {
				// The password value is replaced with asterisks in the debug log; every other line
				// is logged as received.
				logger.debug("inputLine={}", inputLine.startsWith(SMGPConst.DATA_PASSWORD) ? SMGPConst.DATA_PASSWORD + "****" : inputLine);
				if( inputLine.startsWith(SMGPConst.DATA_ID) ) {
					clientID = inputLine.substring(SMGPConst.DATA_ID.length());
				} else if ( inputLine.startsWith(SMGPConst.DATA_PASSWORD) ) {
					password = inputLine.substring(SMGPConst.DATA_PASSWORD.length());
				} else if ( inputLine.startsWith(SMGPConst.DATA_REPORTLINE) ) {
					inputLine = inputLine.substring(SMGPConst.DATA_REPORTLINE.length());
					// Y in either case, with or without surrounding spaces, gives true; any other
					// value, including an empty one, gives false.
					reportLine = "Y".equals(inputLine.toUpperCase().trim());
				} else if ( inputLine.startsWith(SMGPConst.DATA_CHARSET) ) {
					inputLine = inputLine.substring(SMGPConst.DATA_CHARSET.length()).trim().toUpperCase();
					// Only EUC-KR and UTF-8 are kept, so a value of utf-8 is stored as UTF-8,
					// while an unknown name leaves the field as it was.
					if ( inputLine.equals(SMGPConst.CHARSET_KSC_5601) || inputLine.equals(SMGPConst.CHARSET_UTF_8) ) {
						charset = inputLine;
					}
				} else if ( inputLine.startsWith(SMGPConst.DATA_AGENT) ) {
					agent = inputLine.substring(SMGPConst.DATA_AGENT.length());
					
					int pos = -1;
					// Agent details are derived only when a slash appears after the first
					// character, and agentVersion is the text before it, e.g. abc/def gives abc.
					// When either underscore run is not found after the first character, the other
					// two fields become empty strings.
					if ( (pos = agent.indexOf('/')) > 0 ) {
						agentVersion = agent.substring(0, pos);
						int epos = -1;
						pos = agent.indexOf("_____");
						epos = agent.indexOf("___");
						if ( pos > 0 && epos > 0 ) {
							agentDBType = agent.substring(pos, epos);
							agentBuildTime = agent.substring(epos);
						} else {
							agentDBType = "";
							agentBuildTime = "";
						}
					}
					
				} else if ( inputLine.startsWith(SMGPConst.DATA_VERSION) ) {
					version = inputLine.substring(SMGPConst.DATA_VERSION.length());
				} else if ( inputLine.startsWith(SMGPConst.SESSION_END) ) {
					break;
				}
			}
			
			// A connect without a valid CHARSET line falls back to EUC-KR.
			if ( charset == null ) {
				charset = SMGPConst.CHARSET_KSC_5601;
			}
			
			makeMessage();
		} catch(Exception e) {
			throw new PduException( e.getMessage(), e);
		} finally {
			try {
				bReader.close();
			} catch(Exception e) {
			}
		}
		return bufArray.length;
	}

	/* 
	 * 수신받은 PDU를 구성한다. 
	 * 수신받은 PDU를 단순히 처리하기 위함이다. 
	 */
	@Override
	protected String makeMessage() throws PduException {
		StringBuilder exception = new StringBuilder();
		
		if (clientID == null) {
			exception.append(SMGPConst.DATA_ID).append(",");
		}
		if (password == null) {
			exception.append(SMGPConst.DATA_PASSWORD).append(",");
		}
		if (exception.length() > 0) {
			// With both fields missing, the message reads ID:,PASSWORD: is required., because the
			// trailing comma has been cut off.
			throw new PduException(exception.toString().substring(0, exception.length() - 1) + " is required.");
		}

		if ( charset == null ) {
			charset = SMGPConst.CHARSET_KSC_5601;
		} else {
			// A charset set through setCharset is trimmed and upper-cased here, and any value
			// other than the two known names is replaced by EUC-KR, so building the message can
			// change the field.
			charset = charset.trim().toUpperCase();
			if ( !charset.equals(SMGPConst.CHARSET_KSC_5601) && !charset.equals(SMGPConst.CHARSET_UTF_8) ) {
				charset = SMGPConst.CHARSET_KSC_5601;
			}
		}
		StringBuilder msg = new StringBuilder();
		msg.append(SMGPConst.SESSION_TYPE_CONNECT	).append(SMGPConst.NEWLINE);
		msg.append(SMGPConst.DATA_ID				).append(clientID	).append(SMGPConst.NEWLINE);
		msg.append(SMGPConst.DATA_PASSWORD			).append(password	).append(SMGPConst.NEWLINE);
		msg.append(SMGPConst.DATA_REPORTLINE		).append(reportLine?"Y":"N"	).append(SMGPConst.NEWLINE);
		msg.append(SMGPConst.DATA_CHARSET			).append(charset	).append(SMGPConst.NEWLINE);
		msg.append(SMGPConst.DATA_VERSION			).append(version	).append(SMGPConst.NEWLINE);
		// StringBuilder writes a null agent or version as the text null, so these two lines are
		// always present.
		msg.append(SMGPConst.DATA_AGENT				).append(agent).append(SMGPConst.NEWLINE);
		
		msg.append(SMGPConst.SESSION_END		).append(SMGPConst.NEWLINE);

		return msg.toString();
	}

}
