/*
 * Stores incoming SMS and MMS mobile-originated messages in MariaDB through stored procedures, and
 * creates the MO tables and monthly log tables that those procedures use. Each procedure name is
 * built from cfDbSpPrefix plus a configured name, and is wrapped in JDBC call syntax.
 * createCallableStatement must run on the current connection before insertSmsMo or insertMmsMo,
 * because both reuse the prepared cstmtSMO/cstmtMMO fields. Each insert decodes a raw packet into
 * a PDU, derives keys and numbers, and can let a transform callback rewrite fields. It then writes
 * inside one manual transaction and calls an after-dequeue callback only once the commit succeeds.
 * SQL failures are split by sqlStateCodeCheck into DBException or SysException after a rollback.
 */
package ib.emma.db.mariadb;

import ib.emma.db.MODBHandler;
import ib.emma.session.SessionManager;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.file.FileUtil;
import ib.frame.util.ByteUtil;
import ib.frame.util.CodeUtil;
import ib.frame.util.DateUtil;
import ib.frame.util.MMSContentParser;
import ib.frame.util.StringUtil;
import ib.frame.util.ValidationUtil;
import ib.frame.vo.ValueObject;
import ib.pdu.emma.IBPduAttachFileInfo;
import ib.pdu.emma.IBPduMoMmsReq;
import ib.pdu.emma.IBPduMoSmsReq;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Vector;

public class MariaDBMODBHandler extends MODBHandler {

	/*******************************************************************************************************
	 * Constructor(s)
	 *******************************************************************************************************/
	public MariaDBMODBHandler() {

	}
	/**
	 * dbIndex goes to the base class and is later handed to the after-insert callbacks, so it
	 * identifies this handler's database slot.
	 */
	public MariaDBMODBHandler(int dbIndex) {
		super(dbIndex);
	}

	/******************************************************************************************************
	 * Initializing method
	 *******************************************************************************************************/
	public void init() throws IBException {
		super.init();
	}
	/**
	 * Passes the session manager to the base init; this class adds no setup of its own.
	 */
	public void init(SessionManager _sessManager) throws IBException {
		super.init(_sessManager);
	}

	/******************************************************************************************************
	 * 
	 * MariaDB specific methods
	 * 
	 *******************************************************************************************************/
	
	/**
	 * testDBPrivileges() 
	 * check whether the DB user has the necessary permissions
	 * by calling the privilege check procedure
	 */
	public boolean testDBPrivileges() throws IBException {
		CallableStatement cstmt = null;
		// Produces JDBC escape syntax such as " {call <prefix><name>()} "; the procedure takes no
		// arguments.
		String strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).append(cfSpCommonCheckPriv).append("()} ").toString();

		if(!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			// Auto-commit is turned off so the procedure's work is only made durable by the
			// explicit commit below and can be undone by rollback on failure.
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();

		} catch(SQLException e ) {
			// Rollback errors are swallowed so that the original SQLException is the one reported.
			try {conn.rollback();} catch(Exception ee){}		
			// When sqlStateCodeCheck accepts the SQLState, the error becomes a DBException
			// carrying the driver message; otherwise it is wrapped as a SysException.
			if(sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(),e);
			} else {
				throw new SysException(e);
			}
		} catch(Exception e ) {
			try {conn.rollback();} catch(Exception ee){}		
			throw new IBException(e);

		} finally {
			// Close failures are ignored, including the case where prepareCall threw and cstmt is
			// still null.
			try {cstmt.close();} catch(Exception e){}
		}

		// Every failure path throws, so true is the only value this method can return; success is
		// signalled by returning at all.
		return true;
	}

	/**
	 * createSmoTable() create the SMS MO table
	 * using the SMO create procedure
	 */
	public boolean createSmoTable() throws IBException {
		CallableStatement cstmt = null;
		// Same pattern as testDBPrivileges: a no-argument call in its own committed transaction,
		// rolled back on any error.
		String strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).append(cfSpSmoCreate).append("()} ").toString();

		if(!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();

		} catch(SQLException e ) {
			try {conn.rollback();} catch(Exception ee){}		
			if(sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(),e);
			} else {
				throw new SysException(e);
			}
		} catch(Exception e ) {
			try {conn.rollback();} catch(Exception ee){}		
			throw new IBException(e);

		} finally {
			try {cstmt.close();} catch(Exception e){}
		}

		return true;
	}

	/**
	 * createSmoLogTable() create the SMS MO log table for the given year/month
	 * using the SMO log create procedure
	 */
	public boolean createSmoLogTable(String yearMonth) throws IBException {
		CallableStatement cstmt = null;

		if(!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		// yearMonth is the procedure's single argument and is passed as given; its format is not
		// checked here.
		String strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).append(cfSpSmoLogCreate).append("( ? )} ").toString();

		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, yearMonth);
			cstmt.executeUpdate();
			conn.commit();

		} catch(SQLException e ) {
			try {conn.rollback();} catch(Exception ee){}		
			if(sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(),e);
			} else {
				throw new SysException(e);
			}

		} catch(Exception e) {
			try {conn.rollback();} catch(Exception ee){}		
			throw new IBException(e);

		} finally {
			try {cstmt.close();} catch(Exception e){}
		}

		return true;
	}

	/**
	 * createMmoTable() create the MMS MO table
	 * using the MMO create procedure
	 */
	public boolean createMmoTable() throws IBException {
		CallableStatement cstmt = null;
		// Same no-argument call, commit and rollback pattern as createSmoTable, using the MMO
		// create procedure.
		String strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).append(cfSpMmoCreate).append("()} ").toString();

		if(!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();

		} catch(SQLException e ) {
			try {conn.rollback();} catch(Exception ee){}		
			if(sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(),e);
			} else {
				throw new SysException(e);
			}
		} catch(Exception e ) {
			try {conn.rollback();} catch(Exception ee){}		
			throw new IBException(e);

		} finally {
			try {cstmt.close();} catch(Exception e){}
		}

		return true;
	}


	/**
	 * createMmoLogTable() create the MMS MO log table for the given year/month
	 * using the MMO log create procedure
	 */
	public boolean createMmoLogTable(String yearMonth) throws IBException {
		CallableStatement cstmt = null;

		if(!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		// Mirrors createSmoLogTable with the MMO log procedure; yearMonth again goes unchanged
		// into the one placeholder.
		String strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).append(cfSpMmoLogCreate).append("( ? )} ").toString();

		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, yearMonth);
			cstmt.executeUpdate();
			conn.commit();

		} catch(SQLException e ) {
			try {conn.rollback();} catch(Exception ee){}		
			if(sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(),e);
			} else {
				throw new SysException(e);
			}

		} catch(Exception e) {
			try {conn.rollback();} catch(Exception ee){}		
			throw new IBException(e);

		} finally {
			try {cstmt.close();} catch(Exception e){}
		}

		return true;
	}

	/**
	 * selectDbInfo() read the DB version
	 * of the current login session 
	 */
	public boolean selectDbInfo() throws IBException {
		PreparedStatement pstmt = null;
        ResultSet rset          = null;
		String sql = 
			" SELECT version() ";

		if(!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			pstmt = conn.prepareStatement(sql);

            // No transaction handling here, since the statement only reads.
            rset = pstmt.executeQuery();
            while(rset.next()) {
                // If several rows came back, the last one would win; the stored string is prefixed
                // with "MariaDB ".
                dbVersion = new StringBuilder("MariaDB ").append(rset.getString(1)).toString();
            }

			return true;

		} catch(SQLException e) {
			// Unlike the procedure calls, every SQLException here becomes a SysException, without
			// the SQLState check.
			throw new SysException(e);

		} finally {
			try { rset.close(); } catch(Exception _e) {}
            try { pstmt.close(); } catch(Exception _e) {}
        }
	}

	/**
	 * Rebuilds the reusable insert statements for whichever channels are enabled; a channel that
	 * is turned off keeps its old statement.
	 */
	public boolean createCallableStatement(boolean useSmo,boolean useMmo) throws IBException {
		String strQuery = null;
		boolean ret = true;

		if(!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {			
			// SMOTRAN Insert
			if(useSmo) {
				// Any statement from an earlier connection is closed first; a null or
				// already-closed statement just falls into the empty catch.
				try {
					cstmtSMO.close();
					cstmtSMO = null;
				} catch(Exception e){}

				// The twelve placeholders match the twelve setX calls in insertSmsMo, so the count
				// must change together with that method and the procedure.
				strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).append(cfSpSmoTranInsert).append("(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)} ").toString();
				cstmtSMO = conn.prepareCall(strQuery);
				// ret becomes false if the driver hands back no statement; callers get false
				// rather than an exception.
				if(cstmtSMO == null) ret = false;
			}						

			if(useMmo) {
				// MMOTRAN Insert
				try {cstmtMMO.close(); cstmtMMO = null;} catch(Exception e){}
				strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).append(cfSpMmoTranInsert).append("(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)} ").toString();
				cstmtMMO = conn.prepareCall(strQuery);
				if(cstmtMMO == null) ret = false;
			}

		} catch(SQLException e) {
			// On failure both statements are closed, even one that was prepared successfully
			// before the error.
			try {cstmtSMO.close();} catch(Exception ee){}		
			try {cstmtMMO.close();} catch(Exception ee){}		

			if(sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(),e);
			} else {
				throw new SysException(e);
			}
		}
		return ret;
	}
	
	public int insertSmsMo(byte buf[]) throws SysException {
		int updatedCount = 0;
		String msgStatus = "3";
		String moNum = "";
		String emoNum = "";
		int extraValue = 0;
		String extraStr = null;
		boolean isEms = false;
		int emsValue = 0;
		String strContent = null;
		byte[] bufContent = null;

        String moCallback = null;
		String moOriginator = null;

		try {
			pMoSmsReq = new IBPduMoSmsReq();
			// The first 8 bytes are the packet header, read as two ints at offsets 0 and 4; the
			// body is everything from byte 8 on.
			pMoSmsReq.setHeader(ByteUtil.getInt(buf, 0),ByteUtil.getInt(buf, 4));
			pMoSmsReq.setBodyBuf(buf, 8, buf.length-8);
			pMoSmsReq.decodePacket();

			// when MO publishing fail, mark the message status as failed
			if(pMoSmsReq.getRMDF() == 'Y') msgStatus = "E";

			// moNum and emoNum are both derived from the same recipient and carrier by StringUtil
			// helpers.
			moNum = StringUtil.getMoNum(pMoSmsReq.getMoRecipient().getString(true),pMoSmsReq.getCarrier());

			emoNum = StringUtil.getEmoNum(pMoSmsReq.getMoRecipient().getString(true),pMoSmsReq.getCarrier());

			// Key is rsId and the client key joined by "_", e.g. rsId "R1" and key "100" give
			// "R1_100"; it is used for logging and as procedure parameter 2.
			String clientMsgKey = new StringBuilder().append(pMoSmsReq.getRsId()).append("_").append(pMoSmsReq.getClientMsgKey().getString(true)).toString();
			// Here the limit is 80 characters (String.length), whereas insertMmsMo checks 80
			// bytes.
			if(emoNum.length() > 80) {
				logger.info(new StringBuilder().append("Data too long for column emoNum ").append(clientMsgKey).append("/").append(emoNum).toString());
				emoNum = StringUtil.shortCutString(emoNum, 80);
			}

			// The plain content string is the default; it is only replaced below when the EMS bit
			// is set.
			strContent = moString(pMoSmsReq.getContent(), false);

			bufContent = pMoSmsReq.getContent().getValue(); // for EMS
			extraValue = pMoSmsReq.getExtraValue();

			// extraValue 0 means no extra flags, and the EMS check is skipped.
			if(extraValue != 0) {
				extraStr = ByteUtil.intToHex(extraValue);
				// The EMS flag is the character at index 9 of the hex form of extraValue; "1"
				// marks an EMS message.
				isEms = extraStr.substring(9, 10).equals("1");

				if(isEms) {
					// the first two content bytes carry the EMS value
					if(bufContent.length > 2) {
						// Big-endian 16-bit value: bytes 0x01, 0x02 give 0x0102 = 258. The content
						// is then rebuilt from subbytes starting at index 2 and decoded with the
						// platform default charset. With 2 or fewer bytes, emsValue stays 0 and
						// content is unchanged.
						emsValue = ((bufContent[0] & 0xFF) <<8) | (bufContent[1] & 0xFF);
						strContent = new String(StringUtil.subbytes(bufContent, 2, bufContent.length));
						logger.info("EMS INFO: {}/{}/{}/{}", new Object[] {extraValue, extraStr, emsValue, ByteUtil.byteToHexNoCRSP(bufContent, 0, 2)});
					}
				}
			}
			// Guards against a null content before the transform and the insert.
			strContent = StringUtil.nvl(strContent);

			// The connection check comes after decoding, so a packet that cannot be decoded fails
			// before the connection is looked at.
			if(conn == null || conn.isClosed()) throw new DBException("DB Connection is not available."); 

			moCallback = pMoSmsReq.getMoCallback().getString(true);
			moOriginator = pMoSmsReq.getMoOriginator().getString(true);

			refObjMO.setData(moNum,pMoSmsReq.getMoCallback().getString(true),strContent,pMoSmsReq.getMoOriginator().getString(true));

				// call the callbacks (transform) here
				if(callbackManager.getUseMotCallback())							{
					refObjMO.setData(moNum,pMoSmsReq.getMoCallback().getString(true),strContent,pMoSmsReq.getMoOriginator().getString(true));

				// The transform may rewrite recipient, callback, content and originator; a false
				// result aborts the message through the catch blocks below, which roll back and
				// log. emoNum and msgStatus are never passed to it.
				boolean callRet = motCallback.doSmoTransform(refObjMO);

					if(!callRet) {
						throw new SysException(new StringBuilder().append("sms mo data transform fail: ").append(clientMsgKey).toString());
					}

					moNum            = refObjMO.getRecipientNum();
					moCallback       = refObjMO.getCallback();
					strContent       = refObjMO.getContent();
					moOriginator = refObjMO.getOriginator();							

				}

			// The insert runs in a manual transaction committed only after executeUpdate succeeds.
			conn.setAutoCommit(false);

			// cstmtSMO is shared across calls, so parameters left over from the previous message
			// are cleared first.
			cstmtSMO.clearParameters();
			cstmtSMO.setString(1, pMoSmsReq.getRsId());
			cstmtSMO.setString(2, clientMsgKey);
			cstmtSMO.setString(3, moNum);
			cstmtSMO.setString(4, emoNum);		
			cstmtSMO.setString(5, moOriginator);
			cstmtSMO.setString(6, moCallback);
			cstmtSMO.setString(7, msgStatus);
			cstmtSMO.setString(8, strContent);
			// getDateMo is used as epoch milliseconds for the Timestamp.
			cstmtSMO.setTimestamp(9, new Timestamp(pMoSmsReq.getDateMo()));
			cstmtSMO.setInt(10, pMoSmsReq.getCarrier());
			// Parameter 11 is the EMS value, 0 for non-EMS messages.
			cstmtSMO.setInt(11, emsValue);
			cstmtSMO.setString(12, cfEmmaId);

			// Any insert failure is logged with originator and callback masked, then turned into a
			// DBException so the outer handler rolls back.
			try {
				updatedCount = cstmtSMO.executeUpdate();
				logger.info("SMSMO insert ok... : {}", clientMsgKey);

			} catch(Exception e) {
				logger.error("SMS MO insert error : {}/{}/{}/{}/{}/{}/{}/{}/{}/{}/{}",
							new Object[] {
								pMoSmsReq.getRsId(),
								clientMsgKey,
								moNum,
								emoNum,
								hidePersonalInfo_r(moOriginator),
								hidePersonalInfo_c(moCallback),
								msgStatus,
								strContent, 
								pMoSmsReq.getDateMo(), 
								pMoSmsReq.getCarrier(), 
								cfEmmaId
								});
				throw new DBException(e.getMessage(),e);
			}
			// The after-dequeue callback runs only after this commit and receives the raw PDU
			// values (original recipient, untransformed content including any EMS bytes), not the
			// transformed ones. Its exceptions are only logged and never undo the committed row.
			conn.commit();

			// 성공 하면 callback 호출
			try { if(callbackManager.getUseSmoCallback()) smoCallback.doAfterDeque(dbIndex, new StringBuilder().append(pMoSmsReq.getRsId()).append("_").append(pMoSmsReq.getClientMsgKey().getString(true)).toString(),pMoSmsReq.getMoRecipient().getString(true), pMoSmsReq.getMoOriginator().getString(true), pMoSmsReq.getMoCallback().getString(true), pMoSmsReq.getContent().getString(false),pMoSmsReq.getCarrier(),pMoSmsReq.getDateMo(), pMoSmsReq.getExtraValue()); }catch(Exception e) { logger.error("Exception occurred when processing SMSMO callback doAfterDeque()", e); }

			return updatedCount;

		} catch(SQLException e ) {
			try {conn.rollback();} catch(Exception ee){}		
			// Every failure path rolls back and logs through errorLogWhenInsertSmsMo before
			// rethrowing.
			errorLogWhenInsertSmsMo();

			if(sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(),e);
			} else {
				throw new SysException(e);
			}

		} catch(DBException e ) {
			// A DBException is rethrown as is, so callers can tell database errors from other
			// failures.
			try {conn.rollback();} catch(Exception ee){}		
			errorLogWhenInsertSmsMo();
			throw e;

		} catch(Exception e ) {
			try {conn.rollback();} catch(Exception ee){}		
			errorLogWhenInsertSmsMo();
			throw new SysException(e);
		}
	}

	public int insertMmsMo(byte buf[]) throws SysException, IOException {
		int updatedCount = 0;

		String msgStatus = "3";
		ValueObject vo = new ValueObject();
		String fullPath = null;
		String subPath = null;
		String uniqueFileName = null;
		String moNum = "";
		String emoNum = "";
		String subject = null;
		String content = null;

		ArrayList<String> attachFileList = new ArrayList<String>();

        String moCallback = null;
		String moOriginator = null;

		try{

			// Unlike the SMS path, the connection is checked before the packet is decoded.
			if(conn == null || conn.isClosed()) throw new DBException("DB Connection is not available."); 
			// The full packet is dumped as hex only when trace logging is on, to avoid the cost
			// otherwise.
			if(logger.isTraceEnabled()) logger.trace("mmobuf = {}",ByteUtil.byteToHex(buf));

			String clientMsgKey;
			Timestamp dateMo;

			pMoMmsReq = new IBPduMoMmsReq();
			pMoMmsReq.setHeader(ByteUtil.getInt(buf, 0),ByteUtil.getInt(buf, 4));
			pMoMmsReq.setBodyBuf(buf, 8, buf.length-8);
			pMoMmsReq.decodePacket();

			// when MO publishing fail, mark the message status as failed
			if(pMoMmsReq.getRMDF() == 'Y') msgStatus = "E";

			moNum = StringUtil.getMoNum(pMoMmsReq.getMoRecipient().getString(true),pMoMmsReq.getCarrier());
			dateMo = new Timestamp(pMoMmsReq.getDateMo());
			clientMsgKey = new StringBuilder().append(pMoMmsReq.getRsId()).append("_").append(pMoMmsReq.getClientMsgKey().getString(true)).toString();
			emoNum = StringUtil.getEmoNum(pMoMmsReq.getMoRecipient().getString(true),pMoMmsReq.getCarrier());
			// The limit here is 80 bytes, not characters; over-long values are logged and cut to
			// 80.
			if(ValidationUtil.isExceedByte(80,emoNum)) {
				logger.info(new StringBuilder().append("Data too long for column emoNum ").append(clientMsgKey).append("/").append(emoNum).toString());
				emoNum = StringUtil.shortCutString(emoNum, 80);
			}

			try {
				// With cfTagStrip on, MMSContentParser extracts text from the content. A null
				// result or any exception falls back to the unparsed content, so content is always
				// set.
				if(this.cfTagStrip) {
					// if the tags can't be stripped, simply put the whole string to be inserted into db
					content = MMSContentParser.mms2string(moString(pMoMmsReq.getContent(), true),pMoMmsReq.getCarrier()); 
					if( content == null ) content = moString(pMoMmsReq.getContent(), true); 
				} else content = moString(pMoMmsReq.getContent(), true); 

			} catch(Exception e) {
				logger.error("Exception occurred when removing xml tag of MMSMO, {}", e.getMessage());
				content = moString(pMoMmsReq.getContent(), true);
			}

			moCallback = pMoMmsReq.getMoCallback().getString(true);
			moOriginator = pMoMmsReq.getMoOriginator().getString(true);
			// Subject gets the same 80-byte limit as emoNum.
			subject = moString(pMoMmsReq.getSubject(), true);			
			if(ValidationUtil.isExceedByte(80,subject)) {
				logger.info(new StringBuilder().append("Data too long for column subject ").append(clientMsgKey).append("/").append(subject).toString());
				subject = StringUtil.shortCutString(subject, 80);
			}

            // Subject is included here, so the MMS transform can also rewrite it.
            refObjMO.setData(moNum,pMoMmsReq.getMoCallback().getString(true),content,pMoMmsReq.getMoOriginator().getString(true),subject);
                    if(callbackManager.getUseMotCallback())						{
                            refObjMO.setData(moNum,pMoMmsReq.getMoCallback().getString(true),content,pMoMmsReq.getMoOriginator().getString(true),subject);

                            boolean callRet = motCallback.doMmoTransform(refObjMO);

                            if(!callRet) {
                                    throw new SysException(new StringBuilder().append("mms mo data transform fail: ").append(clientMsgKey).toString());
                            }

                            moNum            = refObjMO.getRecipientNum();
                            moCallback       = refObjMO.getCallback();
                            content          = refObjMO.getContent();
                            moOriginator     = refObjMO.getOriginator();
                            subject          = refObjMO.getSubject();
			}

			// The message row and all of its attachment rows share this one transaction and are
			// committed together.
			conn.setAutoCommit(false);

			cstmtMMO.clearParameters();
			cstmtMMO.setString(1, pMoMmsReq.getRsId());
			cstmtMMO.setString(2, clientMsgKey);
			cstmtMMO.setString(3, moNum);
			cstmtMMO.setString(4, emoNum);		
			cstmtMMO.setString(5, moOriginator);
			cstmtMMO.setString(6, moCallback);
			cstmtMMO.setString(7, msgStatus);
			cstmtMMO.setString(8, subject);
			cstmtMMO.setString(9, content);
			// dateMo is also reused below for the attachment subfolder, the file name and the file
			// rows.
			cstmtMMO.setTimestamp(10,dateMo);
			cstmtMMO.setInt(11, pMoMmsReq.getCarrier());
			cstmtMMO.setString(12, cfEmmaId);

			try {
				updatedCount = cstmtMMO.executeUpdate();
				logger.info("MMSMO insert ok... : {}", clientMsgKey);

			} catch(Exception e) {
				logger.error("MMS MO insert error : {}/{}/{}/{}/{}/{}/{}/{}/{}/{}/{}/{}",
											new Object[] {
											pMoMmsReq.getRsId(), 
											clientMsgKey, 
											moNum,
											emoNum,
											hidePersonalInfo_r(moOriginator),
											hidePersonalInfo_c(moCallback),
											msgStatus, 
											subject,
											content, 
											dateMo,
											pMoMmsReq.getCarrier(),
											cfEmmaId});
				throw new DBException(e.getMessage(),e);
			}

			// MMO_FILE Insert Process
			IBPduAttachFileInfo fileInfo = null;			
			// Each attachment in the packet becomes one saved file and one file row; MO_SEQ
			// numbers them from 1.
			Vector<IBPduAttachFileInfo> fileInfoList = pMoMmsReq.getAttachFileInfoList();
			int size = fileInfoList.size();

			// 하나의 건에 대해 여러 개의 LIST를 완료 할 수 있다.
			for(int i=0; i < size; i++) {
				fileInfo = fileInfoList.elementAt(i);
				// Files are grouped in a per-day subfolder such as "yyyyMMdd/", based on the MO
				// date and not on the current time.
				subPath = DateUtil.convertToString(dateMo, "yyyyMMdd") + "/";

				// The name is built as carrier code, optional emma id, dateMo in milliseconds,
				// 1-based sequence and the original file name joined by "_". For example, the
				// second attachment "a.jpg" ends in "_2_a.jpg".
				StringBuilder builder = new StringBuilder();
				builder.append(CodeUtil.ptdCarrier(pMoMmsReq.getCarrier()));
				// When cfEmmaId is blank, its segment is left out rather than leaving an empty
				// "__".
				if(cfEmmaId.trim().length() > 0) builder.append("_" + cfEmmaId);
				builder.append("_" + dateMo.getTime());
				builder.append("_" + (i+1));
				builder.append("_" + fileInfo.getAttachFileName().getString(true));

				uniqueFileName = StringUtil.getFileNameStrip(builder.toString());
				// The name is cut to 255 bytes when its default-charset encoding is longer.
				if(uniqueFileName.getBytes().length > 255) uniqueFileName = StringUtil.shortCutString(uniqueFileName,255);

				// The file is written before its row is inserted; attachFileList keeps path plus
				// name for the callback.
				fullPath = saveMmsMOAttachFileAndGetFilePath(subPath,uniqueFileName,fileInfo); // 실제 파일을 해당 경로에 저장하고 full path를 리턴한다.
				attachFileList.add(new StringBuilder().append(fullPath).append(uniqueFileName).toString());

				// MO File Insert
				String dateMoTimeStampFormatStr = null;
				// This string has no millisecond field, so the timestamp stored for the file row
				// has at most second precision.
				dateMoTimeStampFormatStr = DateUtil.convertToString(dateMo, "yyyyMMddHHmmss");
				int moSeq = i + 1;
				String attachFileKey = fileInfo.getAttachFileKey().getString(true);
				int attachFileSize = fileInfo.getAttachFileSize();
				String attachFileType = FileUtil.getExtName(fileInfo.getAttachFileName().getString(true));
			
				// The same ValueObject is reused for every attachment, with every key overwritten
				// on each pass.
				vo.setString("DATE_MO", dateMoTimeStampFormatStr);
				vo.setString("CLIENT_MSG_KEY", clientMsgKey);
				vo.setInt("MO_SEQ", moSeq);
				vo.setString("ATTACH_FILE_KEY", attachFileKey);
				vo.setString("ATTACH_FILE_SUBPATH", subPath);
				vo.setString("ATTACH_FILE_NAME", uniqueFileName);
				vo.setInt("ATTACH_FILE_SIZE", attachFileSize);
				vo.setString("ATTACH_FILE_TYPE", attachFileType);

				try {
					// insertMmsMoFile uses the same connection without committing, so its row
					// stays inside this transaction.
					insertMmsMoFile(vo,fileInfo);					
					logger.info("MMSMO File insert ok... : {}/{}/{}",new Object[]{clientMsgKey,moSeq,attachFileKey});

				} catch(Exception e) {
					logger.error("MMS MO File insert error : {}/{}/{}/{}/{}/{}/{}/{}",new Object[]{dateMoTimeStampFormatStr, clientMsgKey, moSeq, attachFileKey, subPath, uniqueFileName, attachFileSize, attachFileType});
					logger.error(e.getMessage());
					// Rethrowing sends the error to the outer handlers, which roll back the
					// message row and every file row inserted so far.
					throw e;
				}
			}			

			// After this commit the MMO callback gets the raw PDU fields, the final content and
			// the saved file paths; its failures are only logged.
			conn.commit();

			// 성공 하면 callback 호출
			try { if(callbackManager.getUseMmoCallback()) mmoCallback.doAfterDeque(dbIndex, new StringBuilder().append(pMoMmsReq.getRsId()).append("_").append(pMoMmsReq.getClientMsgKey().getString(true)).toString(),pMoMmsReq.getMoRecipient().getString(true), pMoMmsReq.getMoOriginator().getString(true), pMoMmsReq.getMoCallback().getString(true), pMoMmsReq.getSubject().getString(true), content,pMoMmsReq.getCarrier(),pMoMmsReq.getDateMo(), attachFileList); } catch(Exception e) { logger.error("Exception occurred when processing MMSMO callback doAfterDeque()", e); }
		} catch(SQLException e ) {
			try {conn.rollback();} catch(Exception ee){}		
			errorLogWhenInsertMmsMo();
			if(sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(),e);
			} else {
				throw new SysException(e);
			}
		} catch(DBException e ) {
			try {conn.rollback();} catch(Exception ee){}		
			errorLogWhenInsertMmsMo();
			throw e;

		} catch(Exception e ) {
			try {conn.rollback();} catch(Exception ee){}		
			errorLogWhenInsertMmsMo();
			throw new SysException(e);
		}
		// updatedCount is the row count from the message insert only; attachment rows are not
		// added to it.
		return updatedCount;
	} // end of insertMmsMo()

	/*******************************************************************************************************
	 * insertMmsMoFile(ValueObject vo, IBPduAttachFileInfo fileInfo) 
	 * inserts one MMS MO attachment row using the MMO file insert procedure
	 *******************************************************************************************************/
	public int insertMmsMoFile(ValueObject vo, IBPduAttachFileInfo fileInfo) throws SQLException , IBException {
		CallableStatement cstmt = null;
		int updatedCount = 0;
		// Eight placeholders, filled from the ValueObject keys set in insertMmsMo.
		String strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).append(cfSpMmoFileInsert).append("(?, ?, ?, ?, ?, ?, ?, ?)} ").toString();

		try {
			// Uses the caller's connection and auto-commit setting; this method never commits or
			// rolls back.
			if(conn == null || conn.isClosed()) throw new DBException("DB Connection is not available.");

			cstmt = conn.prepareCall(strQuery);

			// DATE_MO arrives as a "yyyyMMddHHmmss" string and is parsed back to a Timestamp.
			cstmt.setTimestamp(1, DateUtil.convertToTimestamp(vo.getString("DATE_MO")));
			cstmt.setString(2, vo.getString("CLIENT_MSG_KEY"));
			cstmt.setInt(3, vo.getInt("MO_SEQ"));
			cstmt.setString(4, vo.getString("ATTACH_FILE_KEY"));
			cstmt.setString(5, vo.getString("ATTACH_FILE_SUBPATH"));
			cstmt.setString(6, vo.getString("ATTACH_FILE_NAME"));
			cstmt.setInt(7, vo.getInt("ATTACH_FILE_SIZE"));			
			cstmt.setString(8, vo.getString("ATTACH_FILE_TYPE"));

			// A fresh statement is prepared and closed for each attachment row, unlike the reused
			// message statements.
			updatedCount = cstmt.executeUpdate();

		} catch(SQLException e ) {
			// The attachment details are printed before the SQLException goes unchanged to the
			// caller for classification.
			if(fileInfo != null) fileInfo.printError();
			throw e;
		} catch(DBException e) {
			throw e;
		} catch(Exception e) {
			if(fileInfo != null) fileInfo.printError();
			throw new SysException(e);
		} finally {
			try {cstmt.close();} catch(Exception ee){}
		}

		return updatedCount;
	}

	/**
	 * Used as a liveness probe: it runs "select 1" and ignores the result.
	 */
	public int validationQuery() throws SysException {
		PreparedStatement pstmt = null; 
		String validation =
			"select 1";  

		try {
			// Unlike the other methods, it does not check isConnected first.
			pstmt = conn.prepareStatement(validation);
            pstmt.executeQuery();
			logger.debug("SELECT query is completed..");

		} catch(SQLException e) {
			logger.info(e.getMessage());
			if(sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(),e);
			} else {
				throw new SysException(e);
			}
		} finally {
            try { pstmt.close(); pstmt = null; } catch(Exception e) {}
		}
		// The only value returned is 0; a failed probe is reported by the exception thrown.
		return 0;
	}
} // end of class MariaDBMODBHandler
