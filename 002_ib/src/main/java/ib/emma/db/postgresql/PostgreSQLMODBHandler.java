/*
 * Stores mobile-originated SMS and MMS messages in PostgreSQL by calling stored procedures whose
 * names join the inherited prefix cfDbSpPrefix with a per-operation configured name. Setup methods
 * check privileges, create the message tables and per-month log tables, read the server version,
 * and prepare the two reusable insert statements. createCallableStatement must run before
 * insertSmsMo or insertMmsMo, because both bind into the shared cstmtSMO and cstmtMMO. Each insert
 * decodes a packet, lets an optional transform callback rewrite fields, and writes rows inside a
 * manual transaction. For MMS it also saves each attachment and adds a file row through
 * insertMmsMoFile on the same connection before a single commit, then fires an optional
 * notification callback.
 */
package ib.emma.db.postgresql;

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

public class PostgreSQLMODBHandler extends MODBHandler{

	public PostgreSQLMODBHandler(){
	}
	
	public PostgreSQLMODBHandler(int dbIndex){
		super(dbIndex);
	}

	public void init() throws IBException{
		super.init();
	}
	
	public void init(SessionManager _sessManager) throws IBException{
		super.init(_sessManager);
	}

	/**
	 * Runs the privilege-check procedure with no arguments in an explicit transaction. The result
	 * is true only when the call completes; every failure surfaces as an exception, never as
	 * false.
	 */
	public boolean testDBPrivileges() throws IBException{
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder(" { call ")
				.append(cfDbSpPrefix)
				.append(cfSpCommonCheckPriv)
				.append("() } ")
				.toString();

		// This check sits outside the try, so a missing connection throws DBException without any
		// rollback attempt.
		if(!isConnected()){
			throw new DBException("DB Connection is not available.");
		}

		try{
			// Auto-commit is switched off so the commit and rollback below decide the fate of
			// whatever the procedure changes.
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
		}catch(SQLException e){
			try{
				conn.rollback();
			}catch(Exception e1){}

			// sqlStateCodeCheck decides which SQL states become a DBException carrying the driver
			// message; all other SQL failures are wrapped as SysException.
			if(sqlStateCodeCheck(e.getSQLState())){
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		}catch(Exception e){
			try{
				conn.rollback();
			}catch(Exception e1){}
			throw new IBException(e);
		}finally{
			// cstmt is still null when prepareCall failed; the swallowed close error keeps the
			// original exception as the one that propagates.
			try{ cstmt.close(); }catch(Exception e){}
		}

		return true;
	}

	/**
	 * Same transaction and error mapping as testDBPrivileges, calling the SMO table-creation
	 * procedure with no arguments.
	 */
	public boolean createSmoTable() throws IBException{
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder(" { call ")
			.append(cfDbSpPrefix)
			.append(cfSpSmoCreate)
			.append("() } ")
			.toString();


		if(!isConnected()){
			throw new DBException("DB Connection is not available.");
		}

		try{
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
		}catch(SQLException e){
			try{
				conn.rollback();
			}catch(Exception e1){}

			if(sqlStateCodeCheck(e.getSQLState())){
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		}catch(Exception e){
			try{
				conn.rollback();
			}catch(Exception e1){}
			throw new IBException(e);
		}finally{
			try{ cstmt.close(); }catch(Exception e){}
		}

		return true;
	}

	/**
	 * _yearMonth is bound unchanged as the only procedure argument, so any naming of the monthly
	 * log table happens inside the procedure.
	 */
	public boolean createSmoLogTable(String _yearMonth) throws IBException{
		CallableStatement cstmt = null;

		if(!isConnected()){
			throw new DBException("DB Connection is not available.");
		}

		String strQuery = new StringBuilder(" { call ")
				.append(cfDbSpPrefix)
				.append(cfSpSmoLogCreate)
				.append("( ? ) } ")
				.toString();

		try{
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, _yearMonth);
			cstmt.executeUpdate();
			conn.commit();
		}catch(SQLException e){
			try{
				conn.rollback();
			}catch(Exception e1){}

			if(sqlStateCodeCheck(e.getSQLState())){
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		}catch(Exception e){
			try{
				conn.rollback();
			}catch(Exception e1){}
			throw new IBException(e);
		}finally{
			try{ cstmt.close(); }catch(Exception e){}
		}

		return true;
	}

	/**
	 * Same pattern as createSmoTable, calling the MMO table-creation procedure.
	 */
	public boolean createMmoTable() throws IBException{
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder(" { call ")
				.append(cfDbSpPrefix)
				.append(cfSpMmoCreate)
				.append("() } ")
				.toString();

		if(!isConnected()){
			throw new DBException("DB Connection is not available.");
		}

		try{
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
		}catch(SQLException e){
			try{
				conn.rollback();
			}catch(Exception e1){}

			if(sqlStateCodeCheck(e.getSQLState())){
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		}catch(Exception e){
			try{
				conn.rollback();
			}catch(Exception e1){}
			throw new IBException(e);
		}finally{
			try{ cstmt.close(); }catch(Exception e){}
		}

		return true;
	}

	/**
	 * Same pattern as createSmoLogTable, passing _yearMonth to the MMO log-table procedure.
	 */
	public boolean createMmoLogTable(String _yearMonth) throws IBException{
		CallableStatement cstmt = null;

		if(!isConnected()){
			throw new DBException("DB Connection is not available.");
		}

		String strQuery = new StringBuilder(" { call ")
				.append(cfDbSpPrefix)
				.append(cfSpMmoLogCreate)
				.append("( ? ) } ")
				.toString();

		try{
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, _yearMonth);
			cstmt.executeUpdate();
			conn.commit();
		}catch(SQLException e){
			try{
				conn.rollback();
			}catch(Exception e1){}

			if(sqlStateCodeCheck(e.getSQLState())){
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		}catch(Exception e){
			try{
				conn.rollback();
			}catch(Exception e1){}
			throw new IBException(e);
		}finally{
			try{ cstmt.close(); }catch(Exception e){}
		}

		return true;
	}

	/**
	 * Sets the inherited dbVersion to "PostgreSQL " followed by the text of version(). If several
	 * rows came back the last would win; with none, dbVersion keeps its old value and true is
	 * still returned.
	 */
	public boolean selectDbInfo() throws IBException{
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		String sql = " SELECT version() ";

		if(!isConnected()){
			throw new DBException("DB Connection is not available.");
		}

		try{
			pstmt = conn.prepareStatement(sql);
			rset = pstmt.executeQuery();
			while(rset.next()){
				dbVersion = new StringBuilder("PostgreSQL ").append(rset.getString(1)).toString();
			}
			return true;
		}catch(SQLException e){
			// Here every SQL failure becomes SysException, without the SQL-state check the other
			// methods apply.
			throw new SysException(e);
		}finally{
			try{ rset.close(); }catch(Exception e){}
			try{ pstmt.close(); }catch(Exception e){}
		}
	}

	/**
	 * Rebuilds the shared SMO and/or MMO insert statements, each taking twelve parameters in the
	 * order insertSmsMo and insertMmsMo bind them. Call it again after reconnecting, since the
	 * statements belong to the connection that prepared them.
	 */
	public boolean createCallableStatement(boolean useSmo, boolean useMmo) throws IBException{
		String strQuery = null;

		boolean ret = true;

		if(!isConnected()){
			throw new DBException("DB Connection is not available.");
		}

		try{
			if(useSmo){
				// The old statement is closed before its replacement is prepared. A null statement
				// on the first call throws inside the try and is ignored.
				try{ cstmtSMO.close(); cstmtSMO = null; }catch(Exception e){}
				strQuery = new StringBuilder(" { call ")
					.append(cfDbSpPrefix)
					.append(cfSpSmoTranInsert)
					.append("(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) } ")
					.toString();

				cstmtSMO = conn.prepareCall(strQuery);
				// Any null statement is reported as false rather than as an exception.
				if(cstmtSMO == null) ret = false;
			}

			if(useMmo){
				try{ cstmtMMO.close(); cstmtMMO = null; }catch(Exception e){}
				strQuery = new StringBuilder(" { call ")
						.append(cfDbSpPrefix)
						.append(cfSpMmoTranInsert)
						.append("(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) } ")
						.toString();

				cstmtMMO = conn.prepareCall(strQuery);
				if(cstmtMMO == null) ret = false;
			}

			return ret;
		}catch(SQLException e){
			// Both statements are closed on failure, so neither is left half-prepared from a
			// failed run.
			try{ cstmtSMO.close(); }catch(Exception e1){}
			try{ cstmtMMO.close(); }catch(Exception e1){}

			if(sqlStateCodeCheck(e.getSQLState())){
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		}
	}

	/**
	 * Decodes one SMS MO packet and inserts it through cstmtSMO, returning the update count the
	 * procedure reports. The notification callback runs only after a successful commit.
	 */
	public int insertSmsMo(byte buf[]) throws SysException{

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

		try{
			pMoSmsReq = new IBPduMoSmsReq();
			// The two header ints sit at byte offsets 0 and 4 and the body starts at offset 8; a
			// 100-byte buffer gives a 92-byte body.
			pMoSmsReq.setHeader(ByteUtil.getInt(buf, 0), ByteUtil.getInt(buf, 4));
			pMoSmsReq.setBodyBuf(buf, 8, (buf.length-8));
			pMoSmsReq.decodePacket();

			// An RMDF flag of 'Y' switches the stored status from "3" to "E".
			if(pMoSmsReq.getRMDF() == 'Y') msgStatus = "E";
			moNum = StringUtil.getMoNum(pMoSmsReq.getMoRecipient().getString(true), pMoSmsReq.getCarrier());
			emoNum = StringUtil.getEmoNum(pMoSmsReq.getMoRecipient().getString(true), pMoSmsReq.getCarrier());

			// The key joins the relay id and the client key, so rsId "R1" with key "abc" gives
			// "R1_abc"; it is used for logging and as procedure argument 2.
			String clientMsgKey=pMoSmsReq.getRsId() + "_"+pMoSmsReq.getClientMsgKey().getString(true);
			// This limit counts characters, and the value is shortened with shortCutString to 80.
			if(emoNum.length() > 80){
				logger.info("Data too long for column emoNum " + clientMsgKey + "/" + emoNum);
				emoNum = StringUtil.shortCutString(emoNum, 80);
			}

			strContent = moString(pMoSmsReq.getContent(), false);
			bufContent = pMoSmsReq.getContent().getValue();
			extraValue = pMoSmsReq.getExtraValue();
			// isEms is taken from the character at index 9 of the hex text of extraValue. A zero
			// extraValue skips the whole block, leaving emsValue at 0.
			if(extraValue!=0){
				extraStr = ByteUtil.intToHex(extraValue);
				isEms = (extraStr.substring(9, 10).equals("1"))?true:false;
				// EMS B/E 문장 체크
				if(isEms&&bufContent.length>2){
					// The first two content bytes form a big-endian value: 0x01 0x02 gives 258.
					// The remaining bytes become the content, decoded with the platform default
					// charset. Content of two bytes or fewer keeps its original text.
					emsValue = ((bufContent[0] & 0xFF) << 8 | ((bufContent[1] & 0xFF)));
					strContent = new String(StringUtil.subbytes(bufContent, 2, bufContent.length));
					logger.info("EMS INFO: {}/{}/{}/{}", extraValue, extraStr, emsValue, ByteUtil.byteToHexNoCRSP(bufContent, 0, 2));
				}
			}

			strContent = StringUtil.nvl(strContent);

			if(conn == null || conn.isClosed()){
				throw new DBException("DB Connection is not available.");
			}

			moCallback = pMoSmsReq.getMoCallback().getString(true);
			moOriginator = pMoSmsReq.getMoOriginator().getString(true);

			// The four fields are loaded into refObjMO. When the MOT transform is enabled,
			// doSmoTransform receives them, and its output replaces the local recipient, callback,
			// content and originator bound below.
			refObjMO.setData(
				moNum,
				pMoSmsReq.getMoCallback().getString(true),
				strContent,
				pMoSmsReq.getMoOriginator().getString(true)
			);

			if(callbackManager.getUseMotCallback()){

				refObjMO.setData(
					moNum,
					pMoSmsReq.getMoCallback().getString(true),
					strContent,
					pMoSmsReq.getMoOriginator().getString(true)
				);

				boolean callRet = motCallback.doSmoTransform(refObjMO);
				// A false transform result aborts the message; the generic catch rolls back and
				// rethrows it wrapped as SysException.
				if(!callRet){
					throw new SysException("sms mo data transform fail: " + clientMsgKey);
				}

				moNum = refObjMO.getRecipientNum();
				moCallback = refObjMO.getCallback();
				strContent = refObjMO.getContent();
				moOriginator = refObjMO.getOriginator();

			}

			conn.setAutoCommit(false);

			// The statement is shared across messages, so earlier bindings are cleared before the
			// twelve new ones are set.
			cstmtSMO.clearParameters();
			cstmtSMO.setString(1, pMoSmsReq.getRsId());
			cstmtSMO.setString(2, clientMsgKey);
			cstmtSMO.setString(3, moNum);
			cstmtSMO.setString(4, emoNum);
			cstmtSMO.setString(5, moOriginator);
			cstmtSMO.setString(6, moCallback);
			cstmtSMO.setString(7, msgStatus);
			cstmtSMO.setString(8, strContent);
			// getDateMo is used as epoch milliseconds, since that is what the Timestamp
			// constructor expects.
			cstmtSMO.setTimestamp(9, new Timestamp(pMoSmsReq.getDateMo()));
			cstmtSMO.setInt(10, pMoSmsReq.getCarrier());
			cstmtSMO.setInt(11, emsValue);
			cstmtSMO.setString(12, cfEmmaId);

			// On failure the bound values are logged with originator and callback passed through
			// the masking helpers, then rethrown so the outer handlers roll back.
			try{
				updatedCount = cstmtSMO.executeUpdate();
				logger.info("SMSMO insert ok... : {}", clientMsgKey);
			}catch(Exception e){
				logger.error("SMS MO insert error : {}/{}/{}/{}/{}/{}/{}/{}/{}/{}/{}",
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
				);
				logger.error(e.getMessage());
				throw e;
			}


			conn.commit();

			// The callback fires after commit and its exceptions are only logged, so a failing
			// callback neither undoes the stored row nor changes the return value. It receives the
			// PDU's own values, not the transformed ones.
			try{
				if(callbackManager.getUseSmoCallback()){
					smoCallback.doAfterDeque(
							dbIndex,
							pMoSmsReq.getRsId()+"_"+pMoSmsReq.getClientMsgKey().getString(true),
							pMoSmsReq.getMoRecipient().getString(true),
							pMoSmsReq.getMoOriginator().getString(true),
							pMoSmsReq.getMoCallback().getString(true),
							pMoSmsReq.getContent().getString(false),
							pMoSmsReq.getCarrier(),
							pMoSmsReq.getDateMo(),
							pMoSmsReq.getExtraValue()
					);
				}
			}catch(Exception e){
				logger.error("Exception occurred when processing SMSMO callback doAfterDeque()", e);
			}

			return updatedCount;
		}catch(SQLException e){
			try{
				conn.rollback();
			}catch(Exception e1){}

			errorLogWhenInsertSmsMo();

			if(sqlStateCodeCheck(e.getSQLState())){
				throw new DBException(e.getMessage(), e);
			}else{
				throw new SysException(e);
			}
		}catch(DBException e){
			try{ conn.rollback(); }catch(Exception e1){}

			errorLogWhenInsertSmsMo();

			throw e;
		}catch(Exception e){
			try{ conn.rollback(); }catch(Exception e1){}

			errorLogWhenInsertSmsMo();

			throw new SysException(e);
		}
	}

	/**
	 * Decodes one MMS MO packet, inserts the message row, saves each attachment and inserts its
	 * file row, all committed together. The return value is the count from the message insert
	 * alone.
	 */
	public int insertMmsMo(byte buf[]) throws SysException, IOException{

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
			if(conn == null || conn.isClosed()){
				throw new DBException("DB Connection is not available.");
			}

			pMoMmsReq = new IBPduMoMmsReq();
			pMoMmsReq.setHeader(ByteUtil.getInt(buf, 0), ByteUtil.getInt(buf, 4));
			pMoMmsReq.setBodyBuf(buf, 8, (buf.length - 8));
			pMoMmsReq.decodePacket();

			if(pMoMmsReq.getRMDF() == 'Y') msgStatus = "E";
			moNum = StringUtil.getMoNum(pMoMmsReq.getMoRecipient().getString(true), pMoMmsReq.getCarrier());

			Timestamp dateMo = new Timestamp(pMoMmsReq.getDateMo());
			String clientMsgKey = pMoMmsReq.getRsId() + "_"+pMoMmsReq.getClientMsgKey().getString(true);

			emoNum = StringUtil.getEmoNum(pMoMmsReq.getMoRecipient().getString(true), pMoMmsReq.getCarrier());
			// This limit is measured in bytes, not characters, before trimming to 80.
			if(ValidationUtil.isExceedByte(80, emoNum)){
				logger.info("Data too long for column emoNum " + clientMsgKey + "/" + emoNum);
				emoNum = StringUtil.shortCutString(emoNum, 80);
			}

			try{
				// With cfTagStrip set, MMSContentParser turns the MMS content into plain text. A
				// null result or an exception falls back to the raw content string.
				if(cfTagStrip){
					content = MMSContentParser.mms2string(moString(pMoMmsReq.getContent(), true), pMoMmsReq.getCarrier());
					if(content==null){
						content = moString(pMoMmsReq.getContent(), true);
					}
				}else{
					content = moString(pMoMmsReq.getContent(), true);
				}
			}catch(Exception e){
				logger.error("Exception occurred when removing xml tag of MMSMO, {}", e.getMessage());
				content = moString(pMoMmsReq.getContent(), true);
			}

			moCallback = pMoMmsReq.getMoCallback().getString(true);
			moOriginator = pMoMmsReq.getMoOriginator().getString(true);

			subject = moString(pMoMmsReq.getSubject(), true);
			if(ValidationUtil.isExceedByte(80, subject)){
				logger.info("Data too long for column subject " + clientMsgKey + "/" + subject);
				subject = StringUtil.shortCutString(subject, 80);
			}

			// The five fields go into refObjMO. When the transform is enabled, doMmoTransform's
			// output replaces them, including the subject, after the 80-byte trim above.
			refObjMO.setData(
				moNum,
				pMoMmsReq.getMoCallback().getString(true),
				content,
				pMoMmsReq.getMoOriginator().getString(true),
				subject
			);

			if(callbackManager.getUseMotCallback()){

				refObjMO.setData(
					moNum,
					pMoMmsReq.getMoCallback().getString(true),
					content,
					pMoMmsReq.getMoOriginator().getString(true),
					subject
				);

				boolean callRet = motCallback.doMmoTransform(refObjMO);
				if(!callRet){
					throw new SysException("mms mo data transform fail: " + clientMsgKey);
				}

				moNum = refObjMO.getRecipientNum();
				moCallback = refObjMO.getCallback();
				content = refObjMO.getContent();
				moOriginator = refObjMO.getOriginator();
				subject = refObjMO.getSubject();
			}

			// Auto-commit stays off through the message insert and all attachment inserts, so one
			// rollback covers every row written for this message.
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
			cstmtMMO.setTimestamp(10, dateMo);
			cstmtMMO.setInt(11, pMoMmsReq.getCarrier());
			cstmtMMO.setString(12, cfEmmaId);

			try{
				updatedCount = cstmtMMO.executeUpdate();
				logger.info("MMSMO insert ok... : {}", clientMsgKey);
			}catch(Exception e){
				logger.error("MMS MO insert error : {}/{}/{}/{}/{}/{}/{}/{}/{}/{}/{}/{}",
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
					cfEmmaId
				);
				logger.error(e.getMessage());
				throw e;
			}

			// Each attachment is processed in order; its 1-based position becomes both part of the
			// file name and MO_SEQ.
			Vector<IBPduAttachFileInfo> fileInfoList = pMoMmsReq.getAttachFileInfoList();
			int size = fileInfoList.size();
			for(int i=0; i<size; i++){
				IBPduAttachFileInfo fileInfo = fileInfoList.elementAt(i);

				// 파일명 중복이 되지 않도록 유일키를 제작한다.
				// subPath 경로 규칙 : yyyyMMdd/
				subPath = new StringBuilder(String.valueOf(DateUtil.convertToString(dateMo, "yyyyMMdd"))).append("/").toString();

				// The name is built as carrier code, optional emma id, MO time in milliseconds,
				// sequence and original name. The second attachment "photo.jpg" becomes
				// "<carrier>_<emmaId>_<millis>_2_photo.jpg" before getFileNameStrip runs.
				StringBuilder builder = new StringBuilder();;
				builder.append(CodeUtil.ptdCarrier(pMoMmsReq.getCarrier()));
				if(cfEmmaId.trim().length()>0){
					builder.append(new StringBuilder("_").append(cfEmmaId).toString());
				}
				builder.append(new StringBuilder("_").append(dateMo.getTime()).toString());
				builder.append(new StringBuilder("_").append((i+1)).toString());
				builder.append(new StringBuilder("_").append(fileInfo.getAttachFileName().getString(true)).toString());
				uniqueFileName = StringUtil.getFileNameStrip(builder.toString());

				// The byte length uses the platform default charset, and names over 255 bytes are
				// cut with shortCutString.
				if(uniqueFileName.getBytes().length > 255) {
					uniqueFileName = StringUtil.shortCutString(uniqueFileName, 255);
				}

				// The file is written before its row is inserted, and the list keeps full path
				// plus name for the callback.
				fullPath = saveMmsMOAttachFileAndGetFilePath(subPath, uniqueFileName, fileInfo);
				attachFileList.add(new StringBuilder(String.valueOf(fullPath)).append(uniqueFileName).toString());

				// This format has no milliseconds, so the DATE_MO stored for file rows keeps only
				// whole seconds.
				String dateMoTimeStampFormatStr = DateUtil.convertToString(dateMo, "yyyyMMddHHmmss");
				int moSeq = i + 1;
				String attachFileKey = fileInfo.getAttachFileKey().getString(true);
				int attachFileSize = fileInfo.getAttachFileSize();
				String attachFileType = FileUtil.getExtName(fileInfo.getAttachFileName().getString(true));

				// One ValueObject is reused for every attachment; each of its eight keys is
				// overwritten on every pass, so no value carries over.
				vo.setString("DATE_MO", dateMoTimeStampFormatStr);
				vo.setString("CLIENT_MSG_KEY", clientMsgKey);
				vo.setInt("MO_SEQ", moSeq);
				vo.setString("ATTACH_FILE_KEY", attachFileKey);
				vo.setString("ATTACH_FILE_SUBPATH", subPath);
				vo.setString("ATTACH_FILE_NAME", uniqueFileName);
				vo.setInt("ATTACH_FILE_SIZE", attachFileSize);
				vo.setString("ATTACH_FILE_TYPE", attachFileType);

				// A file-row failure is logged and rethrown, which rolls back the message row and
				// any earlier file rows.
				try{
					insertMmsMoFile(vo, fileInfo);
					logger.info("MMSMO File insert ok... : {}/{}/{}", clientMsgKey, moSeq, attachFileKey);
				}catch(Exception e){
					logger.error("MMS MO File insert error : {}/{}/{}/{}/{}/{}/{}/{}",
						dateMoTimeStampFormatStr,
						clientMsgKey,
						moSeq,
						attachFileKey,
						subPath,
						uniqueFileName,
						attachFileSize,
						attachFileType
					);
					logger.error(e.getMessage());
					throw e;
				}
			}

			// A single commit covers the message row and all file rows.
			conn.commit();

			// The callback gets the final content and the attachment paths, but the subject taken
			// straight from the PDU. Its errors are logged and do not affect the committed data.
			try{
				if(callbackManager.getUseMmoCallback()){
					mmoCallback.doAfterDeque(
							dbIndex,
							pMoMmsReq.getRsId()+"_"+pMoMmsReq.getClientMsgKey().getString(true),
							pMoMmsReq.getMoRecipient().getString(true),
							pMoMmsReq.getMoOriginator().getString(true),
							pMoMmsReq.getMoCallback().getString(true),
							pMoMmsReq.getSubject().getString(true),
							content,
							pMoMmsReq.getCarrier(),
							pMoMmsReq.getDateMo(),
							attachFileList
					);
				}
			}catch(Exception e){
				logger.error("Exception occurred when processing MMSMO callback doAfterDeque()", e);
			}

			return updatedCount;
		}catch(SQLException e){
			try{
				conn.rollback();
			}catch(Exception e1){}

			errorLogWhenInsertMmsMo();

			if(sqlStateCodeCheck(e.getSQLState())){
				throw new DBException(e.getMessage(), e);
			}else{
				throw new SysException(e);
			}
		}catch(DBException e){
			try{ conn.rollback(); }catch(Exception e1){}

			errorLogWhenInsertMmsMo();

			throw e;
		}catch(Exception e){
			try{ conn.rollback(); }catch(Exception e1){}

			errorLogWhenInsertMmsMo();

			throw new SysException(e);
		}
	}

	/**
	 * Inserts one attachment row through a statement prepared for each call. It neither commits
	 * nor changes auto-commit, so the row joins the caller's open transaction.
	 */
	public int insertMmsMoFile(ValueObject vo, IBPduAttachFileInfo fileInfo) throws SQLException, IBException{
		CallableStatement cstmt = null;
		int updatedCount = 0;
		String strQuery = new StringBuilder(" { call ")
				.append(cfDbSpPrefix)
				.append(cfSpMmoFileInsert)
				.append("(?, ?, ?, ?, ?, ?, ?, ?) } ")
				.toString();

		try{
			if(conn == null || conn.isClosed()){
				throw new DBException("DB Connection is not available.");
			}

			cstmt = conn.prepareCall(strQuery);

			// DATE_MO arrives as a "yyyyMMddHHmmss" string and is turned back into a Timestamp
			// here.
			cstmt.setTimestamp(1, DateUtil.convertToTimestamp(vo.getString("DATE_MO")));
			cstmt.setString(2, vo.getString("CLIENT_MSG_KEY"));
			cstmt.setInt(3, vo.getInt("MO_SEQ"));
			cstmt.setString(4, vo.getString("ATTACH_FILE_KEY"));
			cstmt.setString(5, vo.getString("ATTACH_FILE_SUBPATH"));
			cstmt.setString(6, vo.getString("ATTACH_FILE_NAME"));
			cstmt.setInt(7, vo.getInt("ATTACH_FILE_SIZE"));
			cstmt.setString(8, vo.getString("ATTACH_FILE_TYPE"));

			updatedCount = cstmt.executeUpdate();
		}catch(SQLException e){
			// The attachment's error details are printed, and the SQLException is rethrown
			// unchanged so insertMmsMo can map it by SQL state.
			if(fileInfo != null){
				fileInfo.printError();
			}
			throw e;
		}catch(DBException e){
			throw e;
		}catch(Exception e){
			if(fileInfo != null){
				fileInfo.printError();
			}
			throw new SysException(e);
		}finally{
			try{ cstmt.close(); }catch(Exception e){}
		}

		return updatedCount;
	}

	/**
	 * Runs "select 1" on the inherited connection and returns 0 on success; failures are reported
	 * only through the mapped DBException or SysException.
	 */
	public int validationQuery() throws SysException {
		PreparedStatement pstmt = null;
		String validation = "select 1";

		try{
			pstmt = conn.prepareStatement(validation);
			pstmt.executeQuery();
			logger.debug("SELECT query is completed..");
		}catch(SQLException e){
			logger.info(e.getMessage());

			if(sqlStateCodeCheck(e.getSQLState())){
				throw new DBException(e.getMessage(), e);
			}else{
				throw new SysException(e);
			}
		}finally{
			try{ pstmt.close(); }catch(Exception e){}
		}

		return 0;
	}
}
