/*
 * Writes socket-submitted MT messages to a Sybase database through one stored-procedure call, with
 * one row per recipient. createCallableStatement must run first on a live connection: it prepares
 * cstmtSmt, and both execSockSmtInsert and execSockUrlInsert bind that same statement. Plain SMS
 * requests pass message type "0", and URL requests pass type "1" with the URL placed before the
 * text. Each request's rows are written in one transaction: committed together after the last
 * recipient, or rolled back together on any failure. The queue-based overloads and the
 * result-select methods do no database work and return fixed values.
 */
package ib.emma.db.sybase;

import ib.emma.db.SSDBHandler;
import ib.emma.session.SessionManager;
import ib.frame.collection.IBQue;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.StringUtil;
import ib.pdu.emma.IBPduMtMmsReq;
import ib.pdu.emma.IBPduMtSmsReq;
import ib.pdu.emma.IBPduSocketMtMmsReq;
import ib.pdu.emma.IBPduSocketMtSmsReq;
import ib.pdu.emma.IBPduSocketMtUrlReq;
import ib.pdu.emma.IBPduSocketRecipientInfo;

import java.sql.SQLException;
import java.sql.Timestamp;

public class SYBASESSDBHandler extends SSDBHandler
{
	public SYBASESSDBHandler()
	{
	}

	public SYBASESSDBHandler(int dbIndex)
	{
		super(dbIndex);
	}

	@Override
	public void init() throws IBException
	{
		super.init();
	}
	@Override
	public void init(SessionManager _sessManager) throws IBException
	{
		super.init(_sessManager);
	}
	
	/**
	 * Only useSmt is consulted, and only cstmtSmt is (re)prepared, as a call taking seven
	 * placeholders whose procedure name is the configured prefix followed by the SMT insert name.
	 * The previous statement is closed first so a reconnect does not leave the old handle open. It
	 * returns false only if prepareCall yields null.
	 */
	@Override
	public boolean createCallableStatement(boolean useSmt, boolean useMmt) throws IBException
	{
		String strQuery = null;
		boolean ret = true;
		
		if(isConnected() == false) throw new DBException("DB Connection is not available.");
		
		try
		{
			if(useSmt)
			{
				try	{	cstmtSmt.close();	cstmtSmt = null;	}	catch (Exception ignored) {}
				strQuery = new StringBuilder().append("{ call ").append(cfDbSpPrefix).append(cfSpSockSmtInsert).append("(?, ?, ?, ?, ?, ? , ?) } ").toString();
				cstmtSmt = conn.prepareCall(strQuery);
				if(cstmtSmt == null) ret = false;
			}
	
			return ret;
		}
		catch(SQLException e)
		{
			try	{	cstmtSmt.close();	} catch (Exception ignored) {}
			try	{	cstmtMmt.close();	} catch (Exception ignored) {}
			// SQL states accepted by sqlStateCodeCheck become DBException, and any other SQL state
			// becomes SysException, so callers can tell connection-level failures from the rest;
			// the same mapping is used by both insert methods.
			if(sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		}
	}
	
	/**
	 * MESSAGE Table 에 MT 요청을 SMS 로 저장하고 로그를 남긴다.
	 * DB 에 입력한 전체 레코드 수를 리턴한다.
	 * 
	 * @param pSockMtSmsReq
	 */
	@Override
	public int execSockSmtInsert(IBPduSocketMtSmsReq pSockMtSmsReq) throws SysException
	{
		int insertCount = 0;
		
		String clientMsgKey = null;
		String clientid = null;
		String clientkey = null;
		String recipient = null;
		String content = null;
		String mtrefkey = null;
		String callback = null;
		
	      try 
	      {
	    	  if(conn == null || conn.isClosed() == true)
	    		  throw new DBException("DB Connection is not available.");
	    	  // Sybase
		      conn.setAutoCommit(false);
		      // Parameter 1 is bound once, before the loop, because JDBC keeps a bound value
		      // across repeated executions, so every recipient row gets message type "0".
		      cstmtSmt.setString(1,"0"); // 메세지 타입 추가 //
		      clientkey = pSockMtSmsReq.getClientMsgKey();
		      content = pSockMtSmsReq.getContent();
		      callback = pSockMtSmsReq.getCallback();

		      // Each recipient runs the procedure once with the same callback, content, user id
		      // and payment code; only parameter 2 changes. With zero recipients nothing executes,
		      // the empty transaction is committed and 0 is returned.
		      for(int i=0; i < pSockMtSmsReq.getRecipientCnt(); i++)
		      {
		    	  IBPduSocketRecipientInfo pRecipient = pSockMtSmsReq.getRecipientInfoList().get(i);
		    	  recipient = StringUtil.addNull(pRecipient.getRecipientNum());
		    	  logger.info(" recipient {}", hidePersonalInfo_r(recipient));
			      int date_clientreq = pSockMtSmsReq.getRequestDateTime();
			      clientid = pSockMtSmsReq.getUserId();
			      mtrefkey = StringUtil.addNull(pSockMtSmsReq.getPaymentCode());

			      logger.info(" clientkey {}, clientid {}, recipient {}", clientkey, clientid, hidePersonalInfo_r(recipient));

			      cstmtSmt.setString(2, recipient);
			      cstmtSmt.setString(3, callback);
			      cstmtSmt.setString(4, mtrefkey);
			      cstmtSmt.setString(5, content);
			      cstmtSmt.setString(6, clientid);
			      // The request time is in seconds and is cast to long before multiplying, so
			      // large values do not overflow int; for example, 90 seconds becomes a Timestamp
			      // of 90000 ms.
			      cstmtSmt.setTimestamp(7, new Timestamp((long)date_clientreq*1000));
		      
			      // The timeout, in seconds, is applied only when the configuration flag is
			      // exactly "Y"; otherwise the driver default stays in force.
			      if(cfDbQueryTimeoutCheck.equals("Y"))
			    	  cstmtSmt.setQueryTimeout(cfDbQueryTimeout);
		      
			      cstmtSmt.executeUpdate();
			      logger.info("SOCK SMT DB : {}/0/{}/{}/{}/{} ", clientMsgKey, hidePersonalInfo_r(recipient), clientid, clientkey, new Timestamp((long)date_clientreq*1000));
				  insertCount += 1;
		      }
		      
		      // A single commit after the loop makes the batch all-or-nothing: if the third of
		      // five recipients fails, the rollback below also discards the first two rows and no
		      // count is returned.
		      conn.commit();
	      }
	      catch(SQLException e) 
	      {
	    	  try	{	conn.rollback();	}	catch (Exception ignored)	{}
	    	  if(pSockMtSmsReq != null) pSockMtSmsReq.printError();
	    	  if(sqlStateCodeCheck(e.getSQLState()))
	    		  throw new DBException(e.getMessage(), e);
	    	  else
	    		  throw new SysException(e);
	      }
	      catch(DBException e)
	      {
	    	  try { conn.rollback(); }	catch (Exception ignored) {}
	    	  throw e;
	      }
	      catch(Exception e) 
	      {
	    	  try	{	conn.rollback();	}	catch (Exception ignored)	{}
	    	  if(pSockMtSmsReq != null) pSockMtSmsReq.printError();
	    	  throw new SysException(e);
	      }
		  
		  return insertCount;
	}

	/**
	 * Queue-based variant; it does nothing here and always reports 0 inserted rows.
	 */
	@Override
	public int execSockSmtInsert(IBQue queue, IBQue oldqueue, IBPduSocketMtSmsReq sockMtSmsReq, IBPduMtSmsReq mtSmsReq) throws IBException {return 0;}
	/**
	 * MESSAGE Table 에 MT 요청을 URL MMS 로 저장하고 로그를 남긴다.
	 * DB 에 입력한 전체 레코드 수를 리턴한다.
	 * 
	 * @param pSockMtUrlReq
	 */
	@Override
	public int execSockUrlInsert(IBPduSocketMtUrlReq pSockMtUrlReq) throws SysException
	{
		int insertCount = 0;
		
		String clientMsgKey = null;
		String clientid = null;
		String clientkey = null;
		String recipient = null;
		String content = null;
		String mtrefkey = null;
		String callback = null;
		
	      try 
	      {
	    	  if(conn == null || conn.isClosed() == true)
	    		  throw new DBException("DB Connection is not available.");
	    	  // Sybase 용
		      conn.setAutoCommit(false);
		      // Reuses the SMS statement with type "1" rather than a separate URL procedure, so it
		      // depends on createCallableStatement having been called with useSmt true.
		      cstmtSmt.setString(1,"1"); // 메세지타입 추가//
		      clientkey = pSockMtUrlReq.getClientMsgKey();
		      logger.info(" clientkey{}", clientkey);
		      String strURL = StringUtil.addNull(pSockMtUrlReq.getUrl());
		      // The message body is the URL followed directly by the text with no separator; for
		      // example, URL "u" and content "hi" store "uhi".
		      content = new StringBuilder(String.valueOf(strURL)).append(pSockMtUrlReq.getContent()).toString();
		      logger.info(" content{}", content);
		      callback = pSockMtUrlReq.getCallback();
		      logger.info(" callback{}", hidePersonalInfo_c(callback));

		      for(int i=0; i < pSockMtUrlReq.getRecipientCnt(); i++)
		      {
		    	  IBPduSocketRecipientInfo pRecipient = pSockMtUrlReq.getRecipientInfoList().get(i);
		    	  recipient = StringUtil.addNull(pRecipient.getRecipientNum());
		    	  logger.info(" recipient{}", hidePersonalInfo_r(recipient));
		    	  logger.info(" recipient {}", hidePersonalInfo_r(recipient));
			      int date_clntreq = pSockMtUrlReq.getRequestDateTime();
			      clientid = pSockMtUrlReq.getUserId();
			      logger.info(" clientid{}", clientid);
			      mtrefkey = StringUtil.addNull(pSockMtUrlReq.getPaymentCode());

			      logger.info(" clientkey {}, clientid {}, recipient {}", clientkey, clientid, hidePersonalInfo_r(recipient));

			      cstmtSmt.setString(2, recipient);
			      cstmtSmt.setString(3, callback);
			      cstmtSmt.setString(4, mtrefkey);
			      cstmtSmt.setString(5, content);
			      cstmtSmt.setString(6, clientid);
			      cstmtSmt.setTimestamp(7, new Timestamp((long)date_clntreq*1000));
		      
			      if(cfDbQueryTimeoutCheck.equals("Y"))
			    	  cstmtSmt.setQueryTimeout(cfDbQueryTimeout);
		      
			      cstmtSmt.executeUpdate();
			      logger.info("SOCK SMT DB : {}/0/{}/{}/{}/{} ", clientMsgKey, hidePersonalInfo_r(recipient), clientid, clientkey, new Timestamp((long)date_clntreq*1000));
				  insertCount += 1;
		      }
		       
		      conn.commit();
	      }
	      catch(SQLException e) 
	      {
	    	  try	{	conn.rollback();	}	catch (Exception ignored)	{}
	    	  if(pSockMtUrlReq != null) pSockMtUrlReq.printError();
	    	  if(sqlStateCodeCheck(e.getSQLState()))
	    		  throw new DBException(e.getMessage(), e);
	    	  else
	    		  throw new SysException(e);
	      }
	      catch(DBException e)
	      {
	    	  try	{	conn.rollback();	}	catch (Exception ignored)	{}
	    	  throw e;
	      }
	      catch(Exception e) 
	      {
	    	  try	{	conn.rollback();	}	catch (Exception ignored)	{}
	    	  if(pSockMtUrlReq != null) pSockMtUrlReq.printError();
	    	  throw new SysException(e);
	      }
		  
		  return insertCount;
	}
	
	@Override
	public int execSockUrlInsert(IBQue queue, IBQue oldqueue, IBPduSocketMtUrlReq sockMtUrlReq, IBPduMtSmsReq mtSmsReq) throws IBException {return 0;}

	@Override
	public int execSockMmtInsert(IBQue queue, IBPduSocketMtMmsReq sockMtMmsReq, IBPduMtMmsReq mtMmsReq) throws IBException {return 0;}

	@Override
	public int execSockSmtRsltSelect() throws IBException
	{
		return 0;
	}

	@Override
	public int execSockMmtRsltSelect() throws IBException
	{
		return 1;
	}

}
