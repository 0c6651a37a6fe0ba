/*
 * Stores mobile-originated SMS and MMS messages in MySQL through stored procedures whose calls are
 * built from cfDbSpPrefix plus a configured procedure name. After init, createCallableStatement
 * must prepare the reusable cstmtSMO/cstmtMMO statements before insertSmsMo or insertMmsMo run,
 * since both only bind and execute them. Each insert decodes a raw packet buffer, may let the MO
 * transform callback rewrite the fields, and writes inside one manual transaction. For MMS, each
 * attachment is saved under a date subpath and gets a file row in that same transaction. SQL
 * errors are rolled back and split by sqlStateCodeCheck into DBException or SysException.
 */
package ib.emma.db.mysql;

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

public class MySQLMODBHandler extends MODBHandler
{
	/**
	 * 생성자
	 */
	public MySQLMODBHandler()
	{
	}

	public MySQLMODBHandler(int dbIndex)
	{
		super(dbIndex);
	}

	public void init() throws IBException
	{
		super.init();
	}

	public void init(SessionManager _sessManager) throws IBException
	{
		super.init(_sessManager);
	}

	/**
	 * Calls the privilege-check procedure inside its own transaction and returns true if it runs.
	 * Any failure is thrown instead of returned as false: SQL errors whose state passes
	 * sqlStateCodeCheck become DBException, other SQL errors become SysException, and anything
	 * else becomes IBException.
	 */
	public boolean testDBPrivileges() throws IBException
	{
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder()
			.append(" call ").append(cfDbSpPrefix).append(cfSpCommonCheckPriv).append("(); ")
			.toString();

		// The connection check sits outside the try, so its DBException reaches the caller as is
		// and is not wrapped as IBException.
		if (!this.isConnected())
			throw new DBException("DB Connection is not available.");
		
		try
		{
			// Auto-commit is turned off so that the procedure's work is committed or rolled back
			// as one unit below.
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();

			conn.commit();
		}
		catch(java.sql.SQLException e1)
		{
			try
			{ conn.rollback(); } catch(Exception ignore){}

			if (sqlStateCodeCheck(e1.getSQLState())) 
			{
				throw new DBException(e1.getMessage(), e1);
			}
			else 
			{
				throw new SysException(e1);
			}
		}
		catch(Exception e1)
		{
			try
			{ conn.rollback(); } catch(Exception ignore){}

			throw new IBException(e1);
		}
		finally
		{
			try
			{ cstmt.close(); } catch(Exception ignore){}
		}

		return true;
	}

	/**
	 * Table 생성
	 */
	public boolean createSmoTable() throws IBException
	{
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder()
			.append(" call ").append(cfDbSpPrefix).append(cfSpSmoCreate).append("(); ")
			.toString();

		if (!this.isConnected())
			throw new DBException("DB Connection is not available.");
		
		try
		{
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();

			conn.commit();
		}
		catch(java.sql.SQLException e1)
		{
			try
			{ conn.rollback(); } catch(Exception ignore){}

			if (sqlStateCodeCheck(e1.getSQLState())) 
			{
				throw new DBException(e1.getMessage(), e1);
			}
			else 
			{
				throw new SysException(e1);
			}
		}
		catch(Exception e1)
		{
			try
			{ conn.rollback(); } catch(Exception ignore){}

			throw new IBException(e1);
		}
		finally
		{
			try
			{ cstmt.close(); } catch(Exception ignore){}
		}

		return true;
	}
	/**
	 * Runs the SMO log-table procedure and passes yearMonth as its only parameter. The format of
	 * yearMonth is left to the procedure.
	 */
	public boolean createSmoLogTable(String yearMonth) throws IBException
	{
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder()
			.append(" call ").append(cfDbSpPrefix).append(cfSpSmoLogCreate).append("( ? ); ")
			.toString();

		if (!this.isConnected())
			throw new DBException("DB Connection is not available.");
		
		try
		{
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, yearMonth);
			cstmt.executeUpdate();

			conn.commit();
		}
		catch(java.sql.SQLException e1)
		{
			try
			{ conn.rollback(); } catch(Exception ignore){}

			if (sqlStateCodeCheck(e1.getSQLState())) 
			{
				throw new DBException(e1.getMessage(), e1);
			}
			else 
			{
				throw new SysException(e1);
			}
		}
		catch(Exception e1)
		{
			try
			{ conn.rollback(); } catch(Exception ignore){}

			throw new IBException(e1);
		}
		finally
		{
			try
			{ cstmt.close(); } catch(Exception ignore){}
		}

		return true;
	}
        
        
        
	/**
	 * Runs the MMO table-creation procedure, with the same commit, rollback and exception mapping
	 * as the SMO version.
	 */
	public boolean createMmoTable() throws IBException
	{
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder()
			.append(" call ").append(cfDbSpPrefix).append(cfSpMmoCreate).append("(); ")
			.toString();

		if (!this.isConnected())
			throw new DBException("DB Connection is not available.");
		
		try
		{
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();

			conn.commit();
		}
		catch(java.sql.SQLException e1)
		{
			try
			{ conn.rollback(); } catch(Exception ignore){}

			if (sqlStateCodeCheck(e1.getSQLState())) 
			{
				throw new DBException(e1.getMessage(), e1);
			}
			else 
			{
				throw new SysException(e1);
			}
		}
		catch(Exception e1)
		{
			try
			{ conn.rollback(); } catch(Exception ignore){}

			throw new IBException(e1);
		}
		finally
		{
			try
			{ cstmt.close(); } catch(Exception ignore){}
		}

		return true;
	}
	/**
	 * Runs the MMO log-table procedure for one yearMonth value, bound as its single parameter.
	 */
	public boolean createMmoLogTable(String yearMonth) throws IBException
	{
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder()
			.append(" call ").append(cfDbSpPrefix).append(cfSpMmoLogCreate).append("( ? ); ")
			.toString();

		if (!this.isConnected())
			throw new DBException("DB Connection is not available.");
		
		try
		{
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, yearMonth);
			cstmt.executeUpdate();

			conn.commit();
		}
		catch(java.sql.SQLException e1)
		{
			try
			{ conn.rollback(); } catch(Exception ignore){}

			if (sqlStateCodeCheck(e1.getSQLState())) 
			{
				throw new DBException(e1.getMessage(), e1);
			}
			else 
			{
				throw new SysException(e1);
			}
		}
		catch(Exception e1)
		{
			try
			{ conn.rollback(); } catch(Exception ignore){}

			throw new IBException(e1);
		}
		finally
		{
			try
			{ cstmt.close(); } catch(Exception ignore){}
		}

		return true;
	}

	/**
	 * DB 정보 조회
	 */
	public boolean selectDbInfo() throws IBException
	{
		PreparedStatement pstmt = null;
		ResultSet	rset = null;
		String sql = " SELECT version() ";
		
		
		if (!this.isConnected())
			throw new DBException("DB Connection is not available.");

		try
		{			
			pstmt = conn.prepareStatement(sql);
			rset = pstmt.executeQuery();

			// If several rows come back, the last one wins. If none come back, dbVersion keeps its
			// old value and the method still returns true.
			while (rset.next())
			{
				this.dbVersion = new StringBuilder().append("MySQL ").append(rset.getString(1)).toString();
			}

			return true;
		}
		catch (java.sql.SQLException e)
		{
			// Unlike the other methods, every SQL error here becomes SysException, without a
			// sqlStateCodeCheck test.
			throw new SysException(e);
		}
		finally
		{
			try { rset.close(); } catch(Exception e){}
			try { pstmt.close(); } catch(Exception e){}
		}
	}

	/**
	 * 데이터 입력용 Callable statement 생성
	 */
	public boolean createCallableStatement(boolean useSmo, boolean useMmo) throws IBException
	{
		String strQuery = null;
		boolean ret = true;
		
		if (!this.isConnected())
			throw new DBException("DB Connection is not available.");

		try
		{
			if (useSmo)
			{
				// Any earlier statement is closed first, so this can be called again, for example
				// after a reconnect, without leaking the old one. Errors from closing a null
				// statement are ignored.
				try
				{ cstmtSMO.close(); cstmtSMO = null; } catch(Exception ignore) {}

				strQuery = new StringBuilder()
								.append(" call ").append(cfDbSpPrefix).append(cfSpSmoTranInsert).append("(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?); ")
								.toString();
				cstmtSMO = conn.prepareCall(strQuery);

				if (cstmtSMO == null) ret = false;
			}

			if (useMmo)
			{
				try
				{ cstmtMMO.close(); cstmtMMO = null; } catch(Exception ignore) {}

				strQuery = new StringBuilder()
								.append(" call ").append(cfDbSpPrefix).append(cfSpMmoTranInsert).append("(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?); ")
								.toString();

				cstmtMMO = conn.prepareCall(strQuery);

				if (cstmtMMO == null) ret = false;
			}

			return ret;
		}
		catch(java.sql.SQLException e)
		{
			// On failure both statements are closed, so neither insert path can use a
			// half-prepared pair.
			try { cstmtSMO.close();} catch(Exception ignore) {}
			try { cstmtMMO.close();} catch(Exception ignore) {}

			if (sqlStateCodeCheck(e.getSQLState())) 
			{
				throw new DBException(e.getMessage(), e);
			}
			else 
			{
				throw new SysException(e);
			}
		}
	}

	/**
	 * SMS 데이터 insert
	 */
	public int insertSmsMo(byte[] buf) throws SysException
	{
		int updatedCount = 0;
		// Status "3" is the normal value. It becomes "E" only when the decoded RMDF flag is 'Y'.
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

		try
		{
			this.pMoSmsReq = new IBPduMoSmsReq();
			// The first 8 bytes hold two ints, at offsets 0 and 4, that form the header. The body
			// is the rest of the buffer, length minus 8.
			this.pMoSmsReq.setHeader(ByteUtil.getInt(buf, 0), ByteUtil.getInt(buf, 4));
			this.pMoSmsReq.setBodyBuf(buf, 8, buf.length-8);
			this.pMoSmsReq.decodePacket();

			if( this.pMoSmsReq.getRMDF() == 'Y' )
			{
				msgStatus = "E";	// 3->E RMDF일 경우 E처리
			}

			moNum = StringUtil.getMoNum(this.pMoSmsReq.getMoRecipient().getString(true), this.pMoSmsReq.getCarrier());
			emoNum = StringUtil.getEmoNum(this.pMoSmsReq.getMoRecipient().getString(true), this.pMoSmsReq.getCarrier());

			// The message key joins the RS id and the client key with "_", so RS id R1 and key 77
			// give "R1_77". The same key is used in every log line and in the callback.
			String clientMsgKey = new StringBuilder().append(pMoSmsReq.getRsId()).append("_").append(pMoSmsReq.getClientMsgKey().getString(true)).toString();								

			// The SMS path checks character length, while the MMS path checks byte length with
			// ValidationUtil.isExceedByte. Either way emoNum is cut to 80 before it is bound.
			if (emoNum.length() > 80)
			{
				// 사용가능한 길이까지만 잘라낸다.
				logger.info(new StringBuilder().append("Data too long for column emoNum ").append(clientMsgKey).append("/").append(emoNum).toString());
				emoNum = StringUtil.shortCutString(emoNum, 80);
			}

			strContent = moString(this.pMoSmsReq.getContent(), false);

			// EMS Check
			// EMS일 경우 mmBody 의 1~2번째 char 가 MSB first 로 segment size 이다.
			bufContent = this.pMoSmsReq.getContent().getValue();
			extraValue = this.pMoSmsReq.getExtraValue();
			// EMS is only checked when extraValue is non-zero. In that case the character at index
			// 9 of ByteUtil.intToHex's output decides it, and it must be "1".
			if (extraValue != 0)
			{
				extraStr = ByteUtil.intToHex(extraValue);
				isEms = extraStr.substring(9, 10).equals("1");

				if (isEms && bufContent.length > 2)
				{
					// The first two content bytes form a big-endian segment size: bytes 0x01 and
					// 0x2C give 1*256 + 44 = 300. The text is then rebuilt from byte 2 onward. A
					// body of exactly 2 bytes is not treated as EMS, and emsValue stays 0.
					emsValue = (((int)bufContent[0])&0xFF) * 256 + (((int)bufContent[1])&0xFF);
					strContent = new String(StringUtil.subbytes(bufContent, 2, bufContent.length));
					logger.info("EMS INFO: {}/{}/{}/{}", 
							new Object[] {extraValue, extraStr, emsValue, ByteUtil.byteToHexNoCRSP(bufContent, 0, 2) });
				}
			}

			// nvl is applied so the bound content is never null, even when moString or the EMS
			// branch produced nothing.
			strContent = StringUtil.nvl(strContent);

			// DB connection check
			if (conn == null || conn.isClosed())
				throw new DBException("DB Connection is not available.");

			moCallback = this.pMoSmsReq.getMoCallback().getString(true);
			moOriginator = this.pMoSmsReq.getMoOriginator().getString(true);
		
			// refObjMO carries the fields the transform callback may rewrite. When the callback is
			// off, the local values are used unchanged.
			this.refObjMO.setData(moNum, this.pMoSmsReq.getMoCallback().getString(true), strContent, this.pMoSmsReq.getMoOriginator().getString(true));

			// callback
			if (this.callbackManager.getUseMotCallback())
			{
				boolean callRet = false;

				this.refObjMO.setData(moNum, this.pMoSmsReq.getMoCallback().getString(true), strContent, this.pMoSmsReq.getMoOriginator().getString(true));
				// A false result aborts with SysException before anything is written. The generic
				// catch then rolls back and logs.
				callRet = this.motCallback.doSmoTransform(this.refObjMO);
				if (!callRet) throw new SysException(new StringBuilder().append("sms mo data transform fail: ").append(clientMsgKey).toString());

				moNum = this.refObjMO.getRecipientNum();
				moCallback = this.refObjMO.getCallback();
				strContent = this.refObjMO.getContent();
				moOriginator = this.refObjMO.getOriginator();				
			}

			// Auto-commit is turned off before the insert so that the insert and the commit below
			// form one transaction.
			conn.setAutoCommit(false);

			// The statement is shared across calls, so parameters from the previous message are
			// cleared before binding. The binding order must match the procedure's 12 parameters.
			cstmtSMO.clearParameters();
			cstmtSMO.setString(1, this.pMoSmsReq.getRsId());
			cstmtSMO.setString(2, clientMsgKey);
			cstmtSMO.setString(3, moNum);
			cstmtSMO.setString(4, emoNum);
			cstmtSMO.setString(5, moOriginator);
			cstmtSMO.setString(6, moCallback);
			cstmtSMO.setString(7, msgStatus);
			cstmtSMO.setString(8, strContent);
			cstmtSMO.setTimestamp(9, new Timestamp(this.pMoSmsReq.getDateMo()));
			cstmtSMO.setInt(10, this.pMoSmsReq.getCarrier());
			cstmtSMO.setInt(11, emsValue);
			cstmtSMO.setString(12, cfEmmaId);

			try
			{
				updatedCount = cstmtSMO.executeUpdate();
				logger.info("SMSMO insert ok... : {}", clientMsgKey);
			}
			catch(Exception e)
			{	
				// Originator and callback are masked with hidePersonalInfo_r and
				// hidePersonalInfo_c before logging. The rethrown DBException reaches the outer
				// DBException catch, which rolls back.
				logger.error("SMS MO insert error : {}/{}/{}/{}/{}/{}/{}/{}/{}/{}/{}"
						, new Object [] {this.pMoSmsReq.getRsId(), clientMsgKey
								, moNum
								, emoNum
								, hidePersonalInfo_r(moOriginator)
								, hidePersonalInfo_c(moCallback)
								, msgStatus
								, strContent
								, this.pMoSmsReq.getDateMo()
								, this.pMoSmsReq.getCarrier()
								, cfEmmaId });
				throw new DBException(e.getMessage(), e);
			}

			conn.commit();


			// This runs after the commit, so a callback failure is only logged and the row stays.
			// The callback receives the decoded packet values, not the transformed ones.
			try
			{
				// callback
				if (this.callbackManager.getUseSmoCallback())
				{
					this.smoCallback.doAfterDeque(dbIndex, new StringBuilder().append(this.pMoSmsReq.getRsId()).append("_").append(this.pMoSmsReq.getClientMsgKey().getString(true)).toString(),
						this.pMoSmsReq.getMoRecipient().getString(true), this.pMoSmsReq.getMoOriginator().getString(true),
						this.pMoSmsReq.getMoCallback().getString(true), this.pMoSmsReq.getContent().getString(false),
						this.pMoSmsReq.getCarrier(), this.pMoSmsReq.getDateMo(), this.pMoSmsReq.getExtraValue());
				}
			}
			catch(Exception e2)
			{
				logger.error("Exception occurred when processing SMSMO callback doAfterDeque()", e2);
			}

			return updatedCount;
		}
		catch(java.sql.SQLException e1)
		{
			// The rollback is best effort, and errorLogWhenInsertSmsMo runs on all three failure
			// paths before the exception is mapped or rethrown.
			try
			{ conn.rollback(); } catch(Exception ignore) {}
			errorLogWhenInsertSmsMo();
			if (sqlStateCodeCheck(e1.getSQLState())) 
			{
				throw new DBException(e1.getMessage(), e1);
			}
			else 
			{
				throw new SysException(e1);
			}
		}
		catch(DBException dbe)
		{
			try
			{ conn.rollback(); } catch(Exception ignore) {}
			errorLogWhenInsertSmsMo();
			throw dbe;
		}
		catch(Exception e2)
		{
			try
			{ conn.rollback(); } catch(Exception ignore) {}
			errorLogWhenInsertSmsMo();
			throw new SysException(e2);
		}
	}

	/**
	 * Mms 데이터 insert
	 */
	public int insertMmsMo(byte[] buf) throws SysException, IOException
	{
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

		try
		{
			// Unlike the SMS path, the connection is checked before the packet is decoded.
			if (conn == null || conn.isClosed())
				throw new DBException("DB Connection is not available.");

			// The hex dump of the whole buffer is built only when trace is enabled, which avoids
			// the cost on every message.
			if (logger.isTraceEnabled()) logger.trace("mmobuf = {}", ByteUtil.byteToHex(buf));

			this.pMoMmsReq = new IBPduMoMmsReq();
			this.pMoMmsReq.setHeader(ByteUtil.getInt(buf, 0), ByteUtil.getInt(buf, 4));
			this.pMoMmsReq.setBodyBuf(buf, 8, buf.length-8);
			this.pMoMmsReq.decodePacket();

			if( this.pMoMmsReq.getRMDF() == 'Y' )
			{
				msgStatus = "E";	// 3->E RMDF일 경우 E처리
			}

			moNum = StringUtil.getMoNum(pMoMmsReq.getMoRecipient().getString(true), pMoMmsReq.getCarrier());
			java.sql.Timestamp dateMo = new Timestamp(this.pMoMmsReq.getDateMo());
			String clientMsgKey = new StringBuilder().append(this.pMoMmsReq.getRsId()).append("_").append(this.pMoMmsReq.getClientMsgKey().getString(true)).toString();

			emoNum = StringUtil.getEmoNum(pMoMmsReq.getMoRecipient().getString(true), pMoMmsReq.getCarrier());
			if (ValidationUtil.isExceedByte(80, emoNum))
			{
				// 사용가능한 Byte길이 까지만 잘라낸다.
				logger.info(new StringBuilder().append("Data too long for column emoNum ").append(clientMsgKey).append("/").append(emoNum).toString());
				emoNum = StringUtil.shortCutString(emoNum, 80);
			}

			
			try {
				// When cfTagStrip is set, MMSContentParser tries to reduce the markup to plain
				// text. A null result or any exception falls back to the raw content, so tag
				// stripping never fails the insert.
				if(cfTagStrip)
				{
					//tag strip
					content = MMSContentParser.mms2string(moString(pMoMmsReq.getContent(), true), pMoMmsReq.getCarrier());
					
					//tag strip 실패한 경우
					if(content  == null) {
						content = moString(pMoMmsReq.getContent(), true);
					}
					
				}
				else
				{
					content = moString(pMoMmsReq.getContent(), true);
				}
				
			} catch (Exception e2) {
				logger.error("Exception occurred when removing xml tag of MMSMO, {}", e2.getMessage());
				content = moString(pMoMmsReq.getContent(), true);
			}

			moCallback = this.pMoMmsReq.getMoCallback().getString(true);
			moOriginator = this.pMoMmsReq.getMoOriginator().getString(true);

			subject = moString(this.pMoMmsReq.getSubject(), true);
			// The subject is held to 80 bytes, measured in bytes as with emoNum.
			if (ValidationUtil.isExceedByte(80, subject))
			{
				// 사용가능한 Byte길이 까지만 잘라낸다.
				logger.info(new StringBuilder().append("Data too long for column subject ").append(clientMsgKey).append("/").append(subject).toString());
				subject = StringUtil.shortCutString(subject, 80);
			}
			this.refObjMO.setData(moNum, this.pMoMmsReq.getMoCallback().getString(true), content, this.pMoMmsReq.getMoOriginator().getString(true), subject);

			// callback
			if (this.callbackManager.getUseMotCallback())
			{
				boolean callRet = false;			

				this.refObjMO.setData(moNum, this.pMoMmsReq.getMoCallback().getString(true), content, this.pMoMmsReq.getMoOriginator().getString(true), subject);
				// The MMS transform can also rewrite the subject. A false result aborts before the
				// insert, just as the SMS path does.
				callRet = this.motCallback.doMmoTransform(refObjMO);
				if (!callRet) throw new SysException(new StringBuilder().append("mms mo data transform fail: ").append(clientMsgKey).toString());

				moNum = this.refObjMO.getRecipientNum();
				moCallback = this.refObjMO.getCallback();				
				content = this.refObjMO.getContent();
				moOriginator = this.refObjMO.getOriginator();
				subject = this.refObjMO.getSubject();
			}

			conn.setAutoCommit(false);

			// This reused statement needs its parameters cleared. Its 12 bindings include the
			// subject at position 8 and use the dateMo Timestamp computed once above.
			cstmtMMO.clearParameters();
			cstmtMMO.setString(1, this.pMoMmsReq.getRsId());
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
			try
			{
				updatedCount = cstmtMMO.executeUpdate();
				logger.info("MMSMO insert ok... : {}", clientMsgKey);
			}
			catch(Exception e)
			{
				logger.error("MMS MO insert error : {}/{}/{}/{}/{}/{}/{}/{}/{}/{}/{}/{}"
									, new Object [] {this.pMoMmsReq.getRsId(), clientMsgKey
									, moNum
									, emoNum
									, hidePersonalInfo_r(moOriginator)
									, hidePersonalInfo_c(moCallback)
									, msgStatus
									, subject
									, content
									, dateMo
									, this.pMoMmsReq.getCarrier()
									, cfEmmaId });
				throw new DBException(e.getMessage(), e);
			}

			// Each attachment is handled inside the open transaction. Its sequence number is its
			// index plus 1, and that number is used both in the file name and in MO_SEQ.
			Vector<IBPduAttachFileInfo> fileInfoList = this.pMoMmsReq.getAttachFileInfoList();
			int size = fileInfoList.size();			

			for(int i = 0; i < size; i++)
			{
				IBPduAttachFileInfo fileInfo = fileInfoList.elementAt(i);

				// Attachments are grouped by the MO date in a "yyyyMMdd/" subfolder.
				subPath = new StringBuilder()
						.append(DateUtil.convertToString(dateMo,"yyyyMMdd")).append("/")
						.toString();


				StringBuilder builder = new StringBuilder();
				// The name is built from the carrier code, then "_" and cfEmmaId only when that id
				// is not blank, then the epoch millis, the sequence and the original name. With
				// emma id E1, time 5000 and a second file a.jpg, the tail is "_E1_5000_2_a.jpg".
				// Including the time and sequence keeps names apart for files sent together.
				builder.append(CodeUtil.ptdCarrier(pMoMmsReq.getCarrier()));

				if (cfEmmaId.trim().length() > 0)
				{
					builder.append(new StringBuilder().append("_").append(cfEmmaId).toString());
				}
				
				builder.append(new StringBuilder().append("_").append(dateMo.getTime()).toString());
				builder.append(new StringBuilder().append("_").append(i+1).toString()); 
				builder.append(new StringBuilder().append("_").append(fileInfo.getAttachFileName().getString(true)).toString());			
				
				uniqueFileName = StringUtil.getFileNameStrip(builder.toString());

				// The limit is checked on the encoded byte length from getBytes, not on the
				// character count.
				if (uniqueFileName.getBytes().length > 255)
				{
					uniqueFileName = StringUtil.shortCutString(uniqueFileName, 255);
				}	
				
				// The file is written before its row is inserted. The returned directory plus the
				// file name goes into attachFileList for the MMO callback.
				fullPath = this.saveMmsMOAttachFileAndGetFilePath(subPath, uniqueFileName, fileInfo);													 

				attachFileList.add(new StringBuilder().append(fullPath).append(uniqueFileName).toString());

				String dateMoTimeStampFormatStr		= DateUtil.convertToString(dateMo,"yyyyMMddHHmmss"); 
				int moSeq							= i + 1;
				String attachFileKey				= fileInfo.getAttachFileKey().getString(true);
				int attachFileSize					= fileInfo.getAttachFileSize();
				String attachFileType				= FileUtil.getExtName(fileInfo.getAttachFileName().getString(true));
												
				// The same ValueObject is reused for every attachment. All eight keys are set
				// again on each pass, so no values carry over from the previous file.
				vo.setString("DATE_MO", dateMoTimeStampFormatStr);
				vo.setString("CLIENT_MSG_KEY", clientMsgKey);
				vo.setInt("MO_SEQ", moSeq);
				vo.setString("ATTACH_FILE_KEY", attachFileKey);					
				vo.setString("ATTACH_FILE_SUBPATH", subPath);
				vo.setString("ATTACH_FILE_NAME", uniqueFileName );
				vo.setInt("ATTACH_FILE_SIZE", attachFileSize );
				vo.setString("ATTACH_FILE_TYPE", attachFileType );	
				
				try
				{						
					insertMmsMoFile(vo, fileInfo);				
					
					logger.info("MMSMO File insert ok... : {}/{}/{}", new Object[]{clientMsgKey, moSeq, attachFileKey});
				}
				catch(Exception e)
				{
					logger.error("MMS MO File insert error : {}/{}/{}/{}/{}/{}/{}/{}", new Object [] { dateMoTimeStampFormatStr, clientMsgKey, moSeq, attachFileKey, subPath, uniqueFileName, attachFileSize, attachFileType});
					logger.error(e.getMessage());
					// Rethrowing aborts the loop. The outer catches then roll back the message row
					// and any file rows already inserted.
					throw e;
				}
			}

			conn.commit();


			try
			{
				// callback
				if (this.callbackManager.getUseMmoCallback())
				{
					// As with SMS, this runs after the commit, so failures are only logged. It
					// passes the possibly transformed content but the packet's own recipient,
					// originator, callback and subject.
					this.mmoCallback.doAfterDeque(dbIndex, new StringBuilder().append(this.pMoMmsReq.getRsId()).append("_").append(this.pMoMmsReq.getClientMsgKey().getString(true)).toString(),
						this.pMoMmsReq.getMoRecipient().getString(true), this.pMoMmsReq.getMoOriginator().getString(true),
						this.pMoMmsReq.getMoCallback().getString(true), this.pMoMmsReq.getSubject().getString(true), 
						content, this.pMoMmsReq.getCarrier(), this.pMoMmsReq.getDateMo(), attachFileList);
				}
			}
			catch(Exception e2)
			{
				logger.error("Exception occurred when processing MMSMO callback doAfterDeque()", e2);
			}

			return updatedCount;
		}
		catch(java.sql.SQLException e1)
		{
			try
			{ conn.rollback(); } catch(Exception ignore) {}
			errorLogWhenInsertMmsMo();
			if (sqlStateCodeCheck(e1.getSQLState())) 
			{
				throw new DBException(e1.getMessage(), e1);
			}
			else 
			{
				throw new SysException(e1);
			}
		}
		catch(DBException dbe)
		{
			try
			{ conn.rollback(); } catch(Exception ignore) {}
			errorLogWhenInsertMmsMo();
			throw dbe;
		}
		catch(Exception e2)
		{
			try
			{ conn.rollback(); } catch(Exception ignore) {}
			errorLogWhenInsertMmsMo();
			throw new SysException(e2);
		}
	}

	/**
	 * Mms 파일정보 삽입
	 */
	public int insertMmsMoFile(ValueObject vo, IBPduAttachFileInfo fileInfo) throws SQLException, IBException
	{
		CallableStatement cstmt = null;		
		int updatedCount = 0;		
		
		String strQuery = new StringBuilder()
							.append(" call ").append(cfDbSpPrefix).append(cfSpMmoFileInsert).append("(?, ?, ?, ?, ?, ?, ?, ?); ")
							.toString();
		try
		{
			if (conn == null || conn.isClosed())
				throw new DBException("DB Connection is not available.");
			
			cstmt = conn.prepareCall(strQuery);
			
			// DATE_MO arrives as a "yyyyMMddHHmmss" string and is turned back into a Timestamp for
			// the procedure.
			cstmt.setTimestamp(1, DateUtil.convertToTimestamp(vo.getString("DATE_MO")));
			cstmt.setString(2, vo.getString("CLIENT_MSG_KEY"));
			cstmt.setInt(3, vo.getInt("MO_SEQ"));
			cstmt.setString(4, vo.getString("ATTACH_FILE_KEY"));
			cstmt.setString(5, vo.getString("ATTACH_FILE_SUBPATH"));
			cstmt.setString(6, vo.getString("ATTACH_FILE_NAME"));
			cstmt.setInt(7, vo.getInt("ATTACH_FILE_SIZE"));
			cstmt.setString(8, vo.getString("ATTACH_FILE_TYPE"));

			updatedCount = cstmt.executeUpdate();
		}
		catch(SQLException e)
		{
			// SQLException is rethrown unchanged so the caller can map it. Before that, the
			// attachment details are printed when fileInfo is present.
			if (fileInfo != null) fileInfo.printError();
			throw e;
		}
		catch(DBException dbe)
		{
			throw dbe;
		}
		catch(Exception e2)
		{
			if (fileInfo != null) fileInfo.printError();
			throw new SysException(e2);
		}
		finally
		{
			try{ cstmt.close(); } catch(Exception ignore) {}
		}
		

		return updatedCount;
	}

	
	/**
	 * Validation query for MySQL
	 */
	public int validationQuery() throws SysException
	{
		PreparedStatement pstmt = null;	
		String validation = "select 1";

		try
		{			
			pstmt = conn.prepareStatement(validation);
			pstmt.executeQuery();
			logger.debug("SELECT query is completed..");
		}
		catch (java.sql.SQLException e)
		{
			logger.info(e.getMessage());
			// Failures are logged at info level and then classified the same way as the other
			// methods: DBException when sqlStateCodeCheck accepts the state, SysException
			// otherwise.
			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		}
		finally
		{
			try { pstmt.close(); } catch(Exception e){}
		}
		return 0;
	}

}
