/*
 * Stores socket-submitted SMS, URL and MMS messages in MySQL through stored procedures, encodes
 * each one as a gateway packet and queues it, and later turns result rows into report packets for
 * per-client report queues. createCallableStatement must run on an open connection before the
 * insert methods, because those methods bind into the shared cstmtSmt and cstmtMmt statements.
 * Each insert turns auto-commit off, binds the fields, copies the key the procedure returns in
 * column mt_pr into the packet, queues the packet and commits, rolling back on failure. The
 * result-select methods walk a procedure's rows and hand each row to selectSockRslt, which queues
 * a report, marks the row through the update procedure and commits one row at a time. When the
 * old-gateway flag is set, SMS and URL packets are routed by the recipient's first three
 * characters.
 */
package ib.emma.db.mysql;

import ib.emma.controller.EmmaController;
import ib.emma.db.SSDBHandler;
import ib.emma.session.SessionManager;
import ib.frame.collection.IBQue;
import ib.frame.collection.factory.EmmaSockServerQueFactory;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.ByteUtil;
import ib.frame.util.StringUtil;
import ib.pdu.emma.IBField;
import ib.pdu.emma.IBPduMtMmsReq;
import ib.pdu.emma.IBPduMtReportReq;
import ib.pdu.emma.IBPduMtSmsReq;
import ib.pdu.emma.IBPduRecipientInfo;
import ib.pdu.emma.IBPduSocketAttachContentInfo;
import ib.pdu.emma.IBPduSocketMtMmsReq;
import ib.pdu.emma.IBPduSocketMtSmsReq;
import ib.pdu.emma.IBPduSocketMtUrlReq;
import ib.pdu.emma.IBPduSocketRecipientInfo;
import ib.pdu.emma.PduConst;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

public class MySQLSSDBHandler extends SSDBHandler{

	/**
	 * Three-character number prefixes that keep a message on the main queue when cfUseOldGateway
	 * is set. Every init overload fills it and close empties it, so the SMS and URL inserts depend
	 * on one of the init overloads having run.
	 */
	private Vector<String> PreFixList;

	public MySQLSSDBHandler() {
		super();
	}

	public MySQLSSDBHandler(int dbIndex) {
		super(dbIndex);
	}

	/**
	 * Initialize variables and the prefix list
	 * @throws IBException
	 */
	@Override
	public void init() throws IBException {

		// This overload leaves cfUseOldGateway as the parent init left it; only the boolean
		// overload in this class assigns it.
		super.init();
		
		//prefix list 
		this.PreFixList = new Vector<String>();
		this.PreFixList.add( "010" ); 
		this.PreFixList.add( "011" ); 
		this.PreFixList.add( "016" ); 
		this.PreFixList.add( "017" ); 
		this.PreFixList.add( "018" ); 
		this.PreFixList.add( "019" );
	}
	
	/**
	 * Initialize variables and the prefix list
	 * @throws IBException
	 */
	@Override
	public void init( boolean bOldGW ) throws IBException 
	{
		// This runs the no-argument parent init, then records the flag that the SMS and URL
		// inserts read when choosing between the main queue and the old queue.
		super.init();

		//prefix list 
		this.cfUseOldGateway = bOldGW;
		this.PreFixList = new Vector<String>();
		this.PreFixList.add( "010" ); 
		this.PreFixList.add( "011" ); 
		this.PreFixList.add( "016" ); 
		this.PreFixList.add( "017" ); 
		this.PreFixList.add( "018" ); 
		this.PreFixList.add( "019" );
	}

	/**
	 * Initialize variables and the prefix list
	 * @throws IBException
	 */
	@Override
	public void init(SessionManager _sessManager) throws IBException 
	{
		// This runs the parent init with the session manager; the old-gateway flag is not touched
		// here.
		super.init(_sessManager);

		//prefix list 
		PreFixList = new Vector<String>();
		PreFixList.add( "010" ); 
		PreFixList.add( "011" ); 
		PreFixList.add( "016" ); 
		PreFixList.add( "017" ); 
		PreFixList.add( "018" ); 
		PreFixList.add( "019" );
	}

	/**
	 * Create prepared statement object
	 *
	 * @param useSmt if this is true, create SMT prepared statement
	 * @param useMmt if this is true, create MMT prepared statement
	 * @return	true if statement is initialized successfully; otherwise false
	 * @exception	IBException
	 * @throws	IBException
	 */
	@Override
	public boolean createCallableStatement(boolean useSmt, boolean useMmt) throws IBException
	{
		String strQuery = null;
		boolean ret = true;

		// This fails before either statement is touched, so existing statements are kept when
		// there is no connection.
		if(!isConnected())
			throw new DBException("DB Connection is not available.");

		try
		{
			if(useSmt)
			{	//if old instance exists, close it
				// The earlier SMT statement is closed before it is replaced; the empty catch also
				// absorbs the exception when no statement exists yet.
				try{
					cstmtSmt.close();
					cstmtSmt = null;
				}catch(Exception e) {
				}

				// Seven placeholders, matching indexes 1 to 7 bound in execSockSmtInsert and
				// execSockUrlInsert: service type, recipient, callback, content, client id, client
				// key and payment code.
				strQuery = new StringBuilder(" call ")
						.append(cfDbSpPrefix).append(cfSpSockSmtInsert)
						.append("(?, ?, ?, ?, ?, ? , ?); ").toString();

				cstmtSmt = conn.prepareCall(strQuery);
				// A null from prepareCall makes the result false without throwing; when both flags
				// are set, a failure on either side makes the whole result false.
				if( cstmtSmt == null ) 	ret =  false;

			}
			if(useMmt)
			{	//if old instance exists, close it
				try{
					cstmtMmt.close();
					cstmtMmt = null;
				}catch(Exception e) {
				}

				// Eleven placeholders, matching execSockMmtInsert: service type, recipient,
				// callback, subject, content, a fixed "1", client id, client key, payment code,
				// recipient net and attachment group key.
				strQuery = new StringBuilder(" call ")
						.append(cfDbSpPrefix).append(cfSpSockMmtInsert)
						.append("(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?); ").toString();

				cstmtMmt = conn.prepareCall(strQuery);
				if( cstmtMmt == null )
				{
					ret =  false;
				}
			}

			return ret;
		}
		catch(SQLException e)
		{
			// On a prepare failure both statements are closed, including one already prepared
			// earlier in this same call; sqlStateCodeCheck on the SQL state then picks DBException
			// or SysException.
			try{cstmtSmt.close();}																								catch(Exception e1) {}
			try{cstmtMmt.close();}																								catch(Exception e1) {}

			if(sqlStateCodeCheck(e.getSQLState()))	throw new DBException(e.getMessage(), e);
			else									throw new SysException(e);
		}
	}

	/**
	 * Insert SMT message received from socket interface to database.
	 * then, encode packet and enqueue it.
	 *
	 * @param queue SMT queue
	 * @param oldqueue SMT queue for the old gateway
	 * @param pSockMtSmsReq socket SMT Data
	 * @param pMtSmsReq SMT data to encode and enqueue
	 * @return	updatedCount
	 * @exception	SysException
	 * @throws	SysException
	 */
	@Override
	public int execSockSmtInsert(IBQue queue, IBQue oldqueue, IBPduSocketMtSmsReq pSockMtSmsReq, IBPduMtSmsReq pMtSmsReq) throws SysException
	{
		// The count only becomes 1 after the commit succeeds; every failure path throws instead of
		// returning.
		int updatedCount = 0;
		String clientMsgKey = null;
		String   clientid = null;
		String  clientkey = null;
		String    recipient = null;
		String    content = null;
		String    mtrefkey = null;
		String    callback = null;

		ResultSet rset = null;

		try
		{

			if(conn != null && !conn.isClosed())
			{
				// With auto-commit off, the procedure call and the commit below form one
				// transaction, which each catch block rolls back.
				conn.setAutoCommit(false);
						
				//message type = 0 : SMS
				cstmtSmt.setString(1, "0");
				// The packet carries the same service type as the stored row; selectSockRslt later
				// maps service type 0 to report type 1001.
				pMtSmsReq.setServiceType("0");

				// The client key goes into the packet now and is replaced below by the mt_pr key
				// if the procedure returns a row.
				clientkey = StringUtil.nvl(pSockMtSmsReq.getClientMsgKey());
				pMtSmsReq.setClientMsgKey(StringUtil.addNull(clientkey));

				content = StringUtil.nvl(pSockMtSmsReq.getContent());
				pMtSmsReq.setContent(StringUtil.addNull(content));

				callback = pSockMtSmsReq.getCallback();
				pMtSmsReq.setCallback(StringUtil.addNull(callback));

				int iRNet;
				String strNpSend;
				String strCountryCode;
				String replaceWord;
				// Every recipient is copied into the packet, but recipient keeps only the last
				// one's number, and that number is what the procedure stores and what the prefix
				// check uses.
				for(int i = 0; i < pSockMtSmsReq.getRecipientCnt(); ++i)
				{
					iRNet = -1;
					strNpSend = null;
					strCountryCode = null;
					replaceWord = null;

					IBPduSocketRecipientInfo pRecipient = pSockMtSmsReq.getRecipientInfoList().get(i);

					IBPduRecipientInfo pRecipientInfo = new IBPduRecipientInfo();
					pRecipientInfo.setRecipientOrder(pRecipient.getRecipientOrder());

					recipient = pRecipient.getRecipientNum();
					pRecipientInfo.setRecipientNum(StringUtil.addNull(recipient));

					iRNet = pRecipient.getRecipientNet();
					// A net of -1 means none was given, so the packet field stays unset; a null
					// net-send flag, country code or replace word is skipped the same way.
					if(iRNet != -1) pRecipientInfo.setRecipientNet(iRNet);

					strNpSend = pRecipient.getRecipientNpsend();
					if(strNpSend != null) pRecipientInfo.setRecipientNpsend(strNpSend);

					strCountryCode = pRecipient.getCountryCode();
					if(strCountryCode != null) pRecipientInfo.setCountryCode(strCountryCode);

					for(int n = 0; n < pRecipient.getReplaceWordsSize(); ++n)
					{
						replaceWord = pRecipient.getReplaceWords().get(n);

						if(replaceWord != null) pRecipientInfo.addReplaceWords(replaceWord);
					}

					pMtSmsReq.addRecipient(pRecipientInfo);
					logger.debug( " recipient {}", hidePersonalInfo_r(recipient));
				}

				int ttl = pSockMtSmsReq.getTtl();

				// A TTL of -1 means none was supplied, so the packet keeps its default.
				if(ttl != -1)
				{
					pMtSmsReq.setTtl(ttl);
				}

				clientid = StringUtil.nvl(pSockMtSmsReq.getUserId());

				mtrefkey  = StringUtil.nvl(pSockMtSmsReq.getPaymentCode());

				// A payment code is added to the packet only when non-empty; the database still
				// receives it, trimmed, as parameter 7.
				if(!"".equals(mtrefkey))
				{
					mtrefkey = StringUtil.addNull(mtrefkey);
					pMtSmsReq.setPaymentCode(new IBField(PduConst.TC_PAYMENT_CODE, mtrefkey.length(), mtrefkey.getBytes()));
				}

				logger.debug( " clientkey {}, clientid {}, recipient {}", clientkey, clientid, hidePersonalInfo_r(recipient));

				cstmtSmt.setString(2, recipient);
				cstmtSmt.setString(3, callback);
				cstmtSmt.setString(4, content);
				cstmtSmt.setString(5, StringUtil.nvl(clientid));
				cstmtSmt.setString(6, StringUtil.nvl(clientkey));
				cstmtSmt.setString(7, StringUtil.nvl(mtrefkey.trim()));

				// The procedure returns the stored message key in mt_pr; if several rows come back
				// the last one wins, and with no rows the packet keeps the client key.
				rset = cstmtSmt.executeQuery();
					
				if(rset != null)
				{
					while(rset.next())
					{
						clientMsgKey = rset.getString( "mt_pr" );

						logger.debug( " mt_pr {}", clientMsgKey);
						pMtSmsReq.setClientMsgKey(StringUtil.addNull(clientMsgKey));
					}
				}

				// The packet's emma tag is this handler's dbIndex formatted by
				// StringUtil.fillChar.
				pMtSmsReq.setEmmaTag(StringUtil.fillChar(this.dbIndex, 4, 2, '0'));

				byte[] smtbuf = pMtSmsReq.encodePacket(EmmaController.auCryptoMethod);

				//enqueue
				boolean inPrefix = true;
				// With cfUseOldGateway false, or a recipient of three characters or fewer, the
				// packet goes to queue. Otherwise the first three characters are matched against
				// PreFixList: "0191234" gives "019", which is listed, so queue is used, while
				// "0701234" gives "070", which is not, so oldqueue is used. With no recipients,
				// recipient is null here and the general catch turns the failure into a
				// rolled-back SysException.
				if( recipient.length() > 3 )
				{
					// 입력받은 전화번호에 해당하는 접두어를 찾아내 분기 
					String strPrefix = recipient.substring(0,3);

					if( cfUseOldGateway == true )
					{
						inPrefix = false;

						for( int i = 0; i < this.PreFixList.size(); ++i )
						{
							if( this.PreFixList.get(i).equals(strPrefix) )
							{
								inPrefix = true;
								break;
							}
						}
					}
				}
	
				if( inPrefix )
				{
					queue.putToTail( smtbuf, smtbuf.length );
					logger.info("SOCK SMT QUE: {}/0/{}/{}/{}", clientMsgKey, hidePersonalInfo_r(recipient), clientid, clientkey);
				}
				else
				{
					//prefix not in the list while the old gateway is used: send to the old queue
					oldqueue.putToTail( smtbuf, smtbuf.length );
					logger.info("SOCK SMT OLDQUE: {}/0/{}/{}/{}", clientMsgKey, hidePersonalInfo_r(recipient), clientid, clientkey);
				}

				// The commit comes after the enqueue, so the packet is already on a queue when the
				// commit runs.
				conn.commit();
				++updatedCount;

			}
			else	throw new DBException("DB Connection is not available.");
		}
		catch(SQLException e)
		{	//rollback every SMT when error.
			// After the rollback attempt and printError, the SQL state decides between DBException
			// and SysException.
			try{	conn.rollback();	} catch(Exception e1) {}
			if(pSockMtSmsReq != null) pSockMtSmsReq.printError();

			if(sqlStateCodeCheck(e.getSQLState()))	throw new DBException(e.getMessage(), e);
			else									throw new SysException(e);
		}
		catch(DBException e)
		{	//rollback every SMT when error.
			// A DBException, including the one thrown above for a closed connection, is rethrown
			// unchanged after the rollback attempt.
			try{	conn.rollback();	} catch(Exception e1) {}
			throw e;
		}
		catch(Exception e)
		{	//rollback every SMT when error.
			try{	conn.rollback();	} catch(Exception e1) {}
			if(pSockMtSmsReq != null) pSockMtSmsReq.printError();

			throw new SysException(e);
		}
		finally
		{
			// Only the result set is closed; cstmtSmt is shared and stays open for the next
			// insert.
			try{	rset.close();			}catch(Exception e) {}
		}

		return updatedCount;
	}

	/**
	 * Same flow as execSockSmtInsert, but with service type 1 and content built from the URL, so
	 * one statement and one routing rule serve both message kinds.
	 */
	@Override
	public int execSockUrlInsert(IBQue queue, IBQue oldqueue, IBPduSocketMtUrlReq pSockMtUrlReq, IBPduMtSmsReq pMtSmsReq) throws SysException
	{
		int updatedCount = 0;
		String clientMsgKey = null;
		String    clientid = null;
		String   clientkey = null;
		String     recipient = null;
		String     content = null;
		String     mtrefkey = null;
		String     callback = null;

		ResultSet rset = null;

		try
		{

			if(conn != null && !conn.isClosed())
			{
				conn.setAutoCommit(false);
				//message type = 1 : URL
				cstmtSmt.setString(1, "1");
				pMtSmsReq.setServiceType("1");

				clientkey = StringUtil.nvl(pSockMtUrlReq.getClientMsgKey());
				pMtSmsReq.setClientMsgKey(StringUtil.addNull(clientkey));

				logger.debug( " clientkey{}", clientkey);

				String strURL = pSockMtUrlReq.getUrl();
				// The content is the URL, a space, then the text: URL "u" and text "hi" give "u
				// hi". A null URL or text becomes the four characters "null".
				content = new StringBuilder(String.valueOf(strURL)).append(" ").append(pSockMtUrlReq.getContent()).toString();

				pMtSmsReq.setContent(StringUtil.addNull(content));

				callback = pSockMtUrlReq.getCallback();
				pMtSmsReq.setCallback(StringUtil.addNull(callback));
				logger.debug( " callback {}", callback);

				int iRNet;
				String strNpSend;
				String strCountryCode;
				String replaceWord;
				for(int i = 0; i < pSockMtUrlReq.getRecipientCnt(); ++i)
				{
					iRNet = -1;
					strNpSend = null;
					strCountryCode = null;
					replaceWord = null;

					IBPduSocketRecipientInfo pRecipient = pSockMtUrlReq.getRecipientInfoList().get(i);

					IBPduRecipientInfo pRecipientInfo = new IBPduRecipientInfo();
					pRecipientInfo.setRecipientOrder(pRecipient.getRecipientOrder());

					recipient = pRecipient.getRecipientNum();
					pRecipientInfo.setRecipientNum(StringUtil.addNull(recipient));
					logger.debug( " recipient{}", hidePersonalInfo_r(recipient));


					iRNet = pRecipient.getRecipientNet();
					if(iRNet != -1) pRecipientInfo.setRecipientNet(iRNet);

					strNpSend = pRecipient.getRecipientNpsend();
					if(strNpSend != null) pRecipientInfo.setRecipientNpsend(strNpSend);

					strCountryCode = pRecipient.getCountryCode();
					if(strCountryCode != null) pRecipientInfo.setCountryCode(strCountryCode);

					for(int n = 0; n < pRecipient.getReplaceWordsSize(); ++n)
					{
						replaceWord = pRecipient.getReplaceWords().get(n);

						if(replaceWord != null) pRecipientInfo.addReplaceWords(replaceWord);
					}

					pMtSmsReq.addRecipient(pRecipientInfo);

					logger.debug( " recipient {}", hidePersonalInfo_r(recipient));
				}

				int ttl = pSockMtUrlReq.getTtl();

				if(ttl != -1)
				{
					pMtSmsReq.setTtl(ttl);
				}

				clientid = StringUtil.nvl(pSockMtUrlReq.getUserId());
				logger.debug( " clientid{}", clientid);

				mtrefkey  = StringUtil.nvl(pSockMtUrlReq.getPaymentCode());

				if(!"".equals(mtrefkey))
				{
					mtrefkey = StringUtil.addNull(mtrefkey);
					pMtSmsReq.setPaymentCode(new IBField(PduConst.TC_PAYMENT_CODE, mtrefkey.length(), mtrefkey.getBytes()));
				}

				logger.debug( " clientkey {}, clientid {}, recipient {} ", clientkey, clientid, hidePersonalInfo_r(recipient));

				cstmtSmt.setString(2, recipient);
				cstmtSmt.setString(3, callback);
				cstmtSmt.setString(4, content);
				cstmtSmt.setString(5, StringUtil.nvl(clientid));
				cstmtSmt.setString(6, StringUtil.nvl(clientkey));
				cstmtSmt.setString(7, StringUtil.nvl(mtrefkey.trim()));

				rset = cstmtSmt.executeQuery();

				// As in the SMS path, the last mt_pr returned replaces the client key in the
				// packet.
				if(rset != null)
				{
					while(rset.next())
					{
						clientMsgKey = rset.getString( "mt_pr" );

						logger.debug( " mt_pr {}", clientMsgKey);
						pMtSmsReq.setClientMsgKey(StringUtil.addNull(clientMsgKey));
					}
				}

				pMtSmsReq.setEmmaTag(StringUtil.fillChar(this.dbIndex, 4, 2, '0'));

				byte[] smtbuf = pMtSmsReq.encodePacket(EmmaController.auCryptoMethod);

				//enqueue

				boolean inPrefix = true;
				// Same prefix routing as the SMS insert, applied to the last recipient's number.
				if( recipient.length() > 3 )
				{
					// 입력받은 전화번호에 해당하는 접두어를 찾아내 분기 
					String strPrefix = recipient.substring(0,3);

					if( cfUseOldGateway == true )
					{
						inPrefix = false;

						for( int i = 0; i < this.PreFixList.size(); ++i )
						{
							if( this.PreFixList.get(i).equals(strPrefix) )
							{
								inPrefix = true;
								break;
							}
						}
					}
				}

				if( inPrefix )
				{
					queue.putToTail( smtbuf, smtbuf.length );
					logger.info("SOCK SMT QUE: {}/0/{}/{}/{}", clientMsgKey, hidePersonalInfo_r(recipient), clientid, clientkey);
				}
				else
				{

					//prefix not in the list while the old gateway is used: send to the old queue
					oldqueue.putToTail( smtbuf, smtbuf.length );
					logger.info("SOCK SMT OLDQUE: {}/0/{}/{}/{}", clientMsgKey, hidePersonalInfo_r(recipient), clientid, clientkey);
				}

				conn.commit();

				++updatedCount;
			}
			else	throw new DBException("DB Connection is not available.");
		}
		catch(SQLException e)
		{	//rollback every SMT when error.
			try{	conn.rollback();	} catch(Exception e1) {}
			if(pSockMtUrlReq != null) pSockMtUrlReq.printError();

			if(sqlStateCodeCheck(e.getSQLState()))	throw new DBException(e.getMessage(), e);
			else									throw new SysException(e);
		}
		catch(DBException e)
		{	//rollback every SMT when error.
			try{	conn.rollback();	} catch(Exception e1) {}
			throw e;
		}
		catch(Exception e)
		{	//rollback every SMT when error.
			try{	conn.rollback();	} catch(Exception e1) {}
			if(pSockMtUrlReq != null) pSockMtUrlReq.printError();

			throw new SysException(e);
		}

		return updatedCount;
	}

	/**
	 * Reads pending SMS and URL results through cfSpSockSmtRsltSelect and prepares the
	 * three-argument update once, reusing it for every row.
	 */
	@Override
	public int execSockSmtRsltSelect() throws IBException
	{
		CallableStatement cstmt = null;
		CallableStatement cstmtUp = null;
		ResultSet rset = null;
		String strQuery = null;
		int enqueCnt= 0;

		if(!isConnected())
			throw new DBException("DB connection is not available.");

		try
		{
			conn.setAutoCommit(false);

			logger.debug("select before ");

			strQuery = new StringBuilder(" call ")
					.append(cfDbSpPrefix).append(cfSpSockSmtRsltSelect)
					.append("();").toString();

			cstmt = conn.prepareCall(strQuery);
			rset = cstmt.executeQuery();

			String sqlUpdate = new StringBuilder(" call ")
					.append(cfDbSpPrefix).append(cfSpSockSmtRsltUpdate)
					.append("(?, ?, ?); ").toString();

			cstmtUp = conn.prepareCall(sqlUpdate);

			if(rset != null)
			{
				// Each row is handled and committed separately inside selectSockRslt, and enqueCnt
				// holds only the last row's return value, 0 or 1.
				while(rset.next())
				{
					logger.debug("in rset  ");
					enqueCnt = selectSockRslt(rset, cstmtUp);
				}
			}
			// This final commit covers whatever the per-row commits left open.
			conn.commit();
		}
		catch(SQLException e)
		{
			try{	conn.rollback();	} catch(Exception e1) {}
			if(sqlStateCodeCheck(e.getSQLState()))	throw new DBException(e.getMessage(), e);
			else	throw new SysException(e);
		}
		catch(Exception e)
		{
			try{	conn.rollback();	} catch(Exception e1) {}
			// A non-SQL failure is rolled back and wrapped in a plain IBException.
			throw new IBException(e);
		}
		finally
		{
			try{rset.close();					}catch(Exception e) {}
			try{cstmt.close();					}catch(Exception e) {}
			// The update statement is closed only here, after the loop, because every row reuses
			// it.
			try{cstmtUp.close();				}catch(Exception e) {}
		}

		return enqueCnt;
	}

	/**
	 * Executes the result update statement for the given keys.
	 */
	private boolean execSockRsltUpdate(CallableStatement cstmt, String clientmsgkey, String clientkey, String clientid) throws SQLException
	{

		// Message key, client key and client id are bound in the order of the (?, ?, ?) built by
		// both result-select methods. The method always returns true and lets a SQLException reach
		// selectSockRslt, which rolls back.
		cstmt.setString(1, clientmsgkey);
		cstmt.setString(2, clientkey);
		cstmt.setString(3, clientid);
		cstmt.executeUpdate();

		return true;
	}

	/**
	 * Unlike the SMS path, this method prepares its own statements for attachment groups while
	 * still binding the shared cstmtMmt, and every MMS packet goes to the single queue with no
	 * prefix routing.
	 */
	@Override
	public int execSockMmtInsert(IBQue queue, IBPduSocketMtMmsReq pSockMtMmsReq, IBPduMtMmsReq pMtMmsReq) throws SysException
	{
		int updatedCount = 0;
		String clientMsgKey = null;
		String   clientid = null;
		String  clientkey = null;
		String    recipient = null;
		String    content = null;
		String    mtrefkey = null;
		String    subject = null;
		String    callback = null;

		CallableStatement cstmt = null;
		String strQuery = null;
		ResultSet rset = null;
		
		try
		{
			if(conn != null && !conn.isClosed())
			{
				conn.setAutoCommit(false);

				//1. subject
				subject = StringUtil.addNull( pSockMtMmsReq.getSubject().trim() );
				// The subject is trimmed before StringUtil.addNull, and its field length comes
				// from StringUtil.getByteLength, as the content's does; the callback field uses
				// String.length instead.
				pMtMmsReq.setSubject(new IBField(PduConst.TC_SUBJECT, StringUtil.getByteLength(subject), subject.getBytes()));

				logger.debug( " subject {} / {}", subject, pSockMtMmsReq.getSubject());

				//2. content
				content = StringUtil.addNull(pSockMtMmsReq.getContent());
				pMtMmsReq.setContent(new IBField(PduConst.TC_CONTENT, StringUtil.getByteLength(content), content.getBytes()));

				logger.debug( " content {} / {}", content, pSockMtMmsReq.getContent());

				//3. callback
				callback = StringUtil.addNull(pSockMtMmsReq.getCallback());
				pMtMmsReq.setCallback(new IBField(PduConst.TC_CALLBACK, callback.length(), callback.getBytes()));

				//* recipient info
				int iRNet = -1;
				String  strNpSend;
				String  strCountryCode;
				String  replaceWord;
				for(int i = 0; i < pSockMtMmsReq.getRecipientCnt(); ++i)
				{
					iRNet = -1;
					strNpSend = null;
					strCountryCode = null;
					replaceWord = null;

					IBPduSocketRecipientInfo pRecipient = pSockMtMmsReq.getRecipientInfoList().get(i);

					IBPduRecipientInfo pRecipientInfo = new IBPduRecipientInfo();
					pRecipientInfo.setRecipientOrder(pRecipient.getRecipientOrder());

					recipient = pRecipient.getRecipientNum();
					pRecipientInfo.setRecipientNum(StringUtil.addNull(recipient));

					iRNet = pRecipient.getRecipientNet();
					if(iRNet != -1) pRecipientInfo.setRecipientNet(iRNet);

					strNpSend = pRecipient.getRecipientNpsend();
					if(strNpSend != null) pRecipientInfo.setRecipientNpsend(strNpSend);

					strCountryCode = pRecipient.getCountryCode();
					if(strCountryCode != null) pRecipientInfo.setCountryCode(strCountryCode);

					for(int n = 0; n < pRecipient.getReplaceWordsSize(); ++n)
					{
						replaceWord = pRecipient.getReplaceWords().get(n);

						if(replaceWord != null) pRecipientInfo.addReplaceWords(replaceWord);
					}
					pMtMmsReq.addRecipient(pRecipientInfo);
					logger.info( " recipient {}", hidePersonalInfo_r(recipient));
				}

				//ttl
				int ttl = pSockMtMmsReq.getTtl();
				if(ttl != -1)
				{
					// TTL and client request time are sent as 4-byte fields built by
					// ByteUtil.intToByte, and -1 means the value was not supplied.
					pMtMmsReq.setTtl(new IBField(PduConst.TC_TTL, 4, ByteUtil.intToByte(ttl)));
				}

				//dateClientReq
				int clntreq = pSockMtMmsReq.getRequestDateTime();
				if(clntreq != -1)
				{
					pMtMmsReq.setDateClientReq(new IBField(PduConst.TC_DATE_CLIENT_REQ, 4,  ByteUtil.intToByte(clntreq)));
					logger.info(" client req {}", clntreq);
				}

				clientkey = StringUtil.nvl(pSockMtMmsReq.getClientMsgKey());
				clientid = StringUtil.nvl(pSockMtMmsReq.getUserId());

				String attName = null;
				int attCarrier = -1;
				String strAttachFileKey = null;
				String subPath= null;
				// GroupKey chains the attachment inserts: the first call passes 0, and each later
				// call passes the attach_file_group_key returned by the call before it. After the
				// loop it holds the last returned key, which is bound as parameter 11; with no
				// attachments it stays 0.
				int GroupKey = 0;
				
				for(int i  = 0; i < pSockMtMmsReq.getAttachContentCnt();++i)
				{
					IBPduSocketAttachContentInfo attinfo = pSockMtMmsReq.getAttachContentInfoList().get(i);

					attName = attinfo.getContentName();
					attCarrier = attinfo.getCarrier();

					strQuery = new StringBuilder(" call ")
							.append(cfDbSpPrefix).append(" sp_em_sock_mmt_file_group_insert ")
							.append( "( ?, ?, ?, ?, ? );").toString();

					// The previous attachment's result set and statement are closed before a new
					// statement is prepared; on the first pass both are null and the empty catches
					// absorb that.
					try{	rset.close();	} catch(Exception e) {}
					try{	cstmt.close();	} catch(Exception e) {}
					cstmt = conn.prepareCall(strQuery);

					subPath = attinfo.getSubPath();

					cstmt.setInt(1, GroupKey);
					// Sequence numbers start at 1, and the group select subtracts 1 from
					// attach_file_seq to index back into the attachment list, so seq 1 maps to
					// element 0.
					cstmt.setInt(2, i+1);
					cstmt.setString(3, subPath);
					cstmt.setString(4, attName);
					cstmt.setInt(5, attCarrier);

					logger.info(" call {} {} {} {} {} ", GroupKey, i+1,subPath, attName, attCarrier);
				
					rset = cstmt.executeQuery();

					if(rset != null)
					{
						while(rset.next())
						{
						GroupKey = rset.getInt("attach_file_group_key");
						}
					}
					else GroupKey = 0;

					}

					// This runs once, after the attachment loop: it closes the last insert's
					// objects and selects every file recorded under the final GroupKey.
					try{	rset.close();	} catch(Exception e) {}
					try{	cstmt.close();	} catch(Exception e) {}
					strQuery = new StringBuilder(" call ")
							.append(cfDbSpPrefix).append(" sp_em_sock_mmt_file_group_select ")
							.append( "( ? );").toString();
 
					cstmt = conn.prepareCall(strQuery);

					cstmt.setInt(1, GroupKey);
		
					rset = cstmt.executeQuery();
					
					if(rset != null)
					{
						while(rset.next())
						{
							IBPduSocketAttachContentInfo attinfo = pSockMtMmsReq.getAttachContentInfoList().get(rset.getInt("attach_file_seq") - 1);
							subPath = StringUtil.replace(attinfo.getSubPath(),"/","?");
							// The attachment key is the seq, "_", the sub-path passed through
							// StringUtil.replace with "/" and "?", "@", then the stored file name.
							// For seq 2 and name a.jpg it reads "2_", then the processed path,
							// then "@a.jpg".
							strAttachFileKey = new StringBuilder(String.valueOf(rset.getString("attach_file_seq"))).append("_").toString();
							strAttachFileKey = new StringBuilder(String.valueOf(strAttachFileKey)).append(subPath).append("@").toString();
							strAttachFileKey = new StringBuilder(String.valueOf(strAttachFileKey)).append(rset.getString("attach_file_name")).toString();
							
							// Each key is registered under the carrier of the attachment that the
							// seq points to.
							pMtMmsReq.addAttachFileKey(attinfo.getCarrier(), StringUtil.addNull(strAttachFileKey) );
						}
					}
				
				int msgtype = pSockMtMmsReq.getMsgType();

				if(msgtype != -1)
				{
					// The message type is sent as a 2-byte field and is left unset when it is -1.
					pMtMmsReq.setMsgType(new IBField(PduConst.TC_MSG_TYPE, 2, ByteUtil.intToByte(msgtype)));
				}

				mtrefkey = StringUtil.nvl(pSockMtMmsReq.getPaymentCode());

				if(!"".equals(mtrefkey))
				{
					mtrefkey = StringUtil.addNull(mtrefkey);
					pMtMmsReq.setPaymentCode(new IBField(PduConst.TC_PAYMENT_CODE, StringUtil.getByteLength(mtrefkey), mtrefkey.getBytes() ));
				}

				logger.info( " clientkey {}, clientid {}, recipient {}", clientkey, clientid, hidePersonalInfo_r(recipient));

					// Service type is 2 with attachments and 3 without; selectSockRslt maps both
					// to report type 1003.
					if(pSockMtMmsReq.getAttachContentCnt() > 0)
					{
						cstmtMmt.setString(1, "2"); // 2 Sock Mms with attach
					}
					else 
					{
						cstmtMmt.setString(1, "3"); // 3 Sock Mms without attach
					}

				cstmtMmt.setString(2, recipient);
				cstmtMmt.setString(3, callback.trim());
				cstmtMmt.setString(4, StringUtil.nvl(subject.trim()));
				cstmtMmt.setString(5, StringUtil.nvl(content.trim()));
				cstmtMmt.setString(6, "1");
				cstmtMmt.setString(7, StringUtil.nvl(clientid));
				cstmtMmt.setString(8, StringUtil.nvl(clientkey));
				cstmtMmt.setString(9, StringUtil.nvl(mtrefkey.trim()));
				cstmtMmt.setInt(10, iRNet);
				cstmtMmt.setInt(11, GroupKey);

				// The group select's result set is closed before the variable is reused for the
				// MMT call's result.
				try{	rset.close();	} catch(Exception e) {}
				rset = cstmtMmt.executeQuery();

				if(rset != null)
				{
					while(rset.next())
					{
						clientMsgKey = rset.getString( "mt_pr" );

						logger.info(" mt_pr {}", clientMsgKey);
						pMtMmsReq.setClientMsgKey(StringUtil.addNull(clientMsgKey));
					}
				}

				// As in the SMS path, the emma tag carries this handler's dbIndex.
				pMtMmsReq.setEmmaTag(StringUtil.fillChar(this.dbIndex, 4, 2, '0'));
				logger.info("dbindex {}", this.dbIndex);
				
				byte[] smtbuf = pMtMmsReq.encodePacket(EmmaController.auCryptoMethod);

				//enqueue
				queue.putToTail( smtbuf, smtbuf.length );
				logger.info("SOCK MMT QUE: {}/0/{}/{}/{}", clientMsgKey, hidePersonalInfo_r(recipient), clientid, clientkey);
						
				conn.commit();
			}
			else	throw new DBException("DB Connection is not available.");
		}
		catch(SQLException e)
		{	//rollback every SMT when error.
			try{	conn.rollback();	} catch(Exception e1) {}

			if(sqlStateCodeCheck(e.getSQLState()))	throw new DBException(e.getMessage(), e);
			else									throw new SysException(e);
		}
		catch(DBException e)
		{	//rollback every SMT when error.
			try{	conn.rollback();	} catch(Exception e1) {}
			throw e;
		}
		catch(Exception e)
		{	//rollback every SMT when error.
			try{	conn.rollback();	} catch(Exception e1) {}

			throw new SysException(e);
		}
		finally
		{
			// cstmt here is the last attachment-group statement; cstmtMmt stays open for reuse.
			try{	rset.close();	} catch(Exception e) {}
			try{	cstmt.close();	} catch(Exception e) {}
		}

		return updatedCount;
	}

	/**
	 * Mirrors execSockSmtRsltSelect with the MMT select and update procedures; the shared
	 * selectSockRslt picks the report queue from each row's service type, not from which method
	 * called it.
	 */
	@Override
	public int execSockMmtRsltSelect() throws IBException
	{
		CallableStatement cstmt = null;
		CallableStatement cstmtUp = null;
		ResultSet rset = null;
		String strQuery = null;
		String sqlUpdate = null;
		int enqueCnt= 0;

		if(!isConnected())
			throw new DBException("DB connection is not available.");

		try
		{
			conn.setAutoCommit(false);

			logger.debug("mmt select before ");

			strQuery = new StringBuilder(" call ")
					.append(cfDbSpPrefix).append(cfSpSockMmtRsltSelect)
					.append("();").toString();

			cstmt = conn.prepareCall(strQuery);
			rset = cstmt.executeQuery();

			 sqlUpdate = new StringBuilder(" call ")
					.append(cfDbSpPrefix).append(cfSpSockMmtRsltUpdate)
					.append("(?, ?, ?); ").toString();

			cstmtUp = conn.prepareCall(sqlUpdate);
			logger.debug("in query{}  ", strQuery);
			logger.debug("in update query{}  ", sqlUpdate);

			if(rset != null)
			{
				while(rset.next())
				{
					logger.debug("in rset  ");
					enqueCnt = selectSockRslt(rset, cstmtUp);
				}
			}
			conn.commit();
		}
		catch(SQLException e)
		{
			try{	conn.rollback();	} catch(Exception e1) {}
			if(sqlStateCodeCheck(e.getSQLState()))	throw new DBException(e.getMessage(), e);
			else	throw new SysException(e);
		}
		catch(Exception e)
		{
			try{	conn.rollback();	} catch(Exception e1) {}
			throw new IBException(e);
		}
		finally
		{
			try{rset.close();					}catch(Exception e) {}
			try{cstmt.close();					}catch(Exception e) {}
			try{cstmtUp.close();					}catch(Exception e) {}
		}

		return enqueCnt;
	}

	//(MT Result 전용)(Sock Result 전용)
	/**
	 * Enqueues the report of the current result row and updates its state.
	 */
	public int selectSockRslt(ResultSet rset, CallableStatement cstmtUp) throws IBException
	{
		IBPduMtReportReq pMtReptReq = null;
		IBQue queue = null;	
		int enqueCnt = 0;

		String recipientNum = null;
		String clientMsgKey = null;
		String ibcode = null;
		int carrier = 0;
		String  clientid = null; //Client-Id
		String  clientkey = null; //Client-Key
		String rsId = null;
		String rsltmsg = null;
		String serviceType = null;
		int reportType = -1;
		long lDateRslt = 0;


		try
		{
			// Auto-commit is turned off again so that the commit below covers only this row's
			// update.
			conn.setAutoCommit(false);

				clientMsgKey = rset.getString( "mt_pr" );
				serviceType = StringUtil.nvl(rset.getString( "service_type" ));

				// The recipient number is reformatted by StringUtil.phoneFormat before it goes
				// into the report.
				recipientNum = StringUtil.phoneFormat(rset.getString( "recipient_num" ));

				ibcode = StringUtil.nvl(rset.getString( "mt_report_code_client" )); 
				carrier = rset.getInt( "carrier" );
				Timestamp dateRslt = rset.getTimestamp( "date_rslt" );
				if (dateRslt != null) {
				lDateRslt = dateRslt.getTime();
				}
				clientid = StringUtil.nvl(rset.getString( "client_id" )); 
				clientkey = StringUtil.nvl(rset.getString( "client_key" )); 

				rsId = StringUtil.nvl(rset.getString( "rs_id" ));
				rsltmsg = StringUtil.nvl(rset.getString("mt_report_msg"));

				pMtReptReq = new IBPduMtReportReq();

                //mmt is not same with smt, use clientKey in msgKey field
				IBField fClientMsgKey = new IBField( PduConst.TC_CLIENT_MSG_KEY, StringUtil.getByteLength(clientkey), clientkey.getBytes());
				IBField fRecipientNum = new IBField( PduConst.TC_RECIPIENT_NUM, StringUtil.getByteLength(recipientNum), recipientNum.getBytes());

				// Service type "0" or any unknown value gives 1001, "1" gives 1002, and "2" or "3"
				// gives 1003.
				if(serviceType.equals("0"))			// 0 SMT
				{
					pMtReptReq.setReportType(1001);
				}
				else if(serviceType.equals("1"))	// 1 URL
				{
					pMtReptReq.setReportType(1002);
				}
				else if(serviceType.equals("2"))	// 2 Socket MMS with attach
				{
					pMtReptReq.setReportType(1003);
				}
				else if(serviceType.equals("3"))	// 3 Socket MMS without attach
				{
					pMtReptReq.setReportType(1003);
				}
				else	// default SMT
				{
					pMtReptReq.setReportType(1001);
				}

				logger.info("service type: {}", serviceType);

				pMtReptReq.setClientMsgKey(fClientMsgKey);
				pMtReptReq.setRecipientOrder(0);
				pMtReptReq.setRecipientNum(fRecipientNum);
				pMtReptReq.setCarrier(carrier);                 
				pMtReptReq.setEmmaTag(clientid);
				// Integer division drops the milliseconds, so 5,999 ms becomes 5 s; a null
				// date_rslt sends 0.
				pMtReptReq.setDateRslt(lDateRslt/1000);	//milisec convert to sec
				pMtReptReq.setMtReportCodeIB(ibcode);
				pMtReptReq.setRsId(rsId);
                
				reportType = pMtReptReq.getReportType();

				logger.info("reporttype type: {}", reportType);
				
				byte[] buf = null;

				//MMS or SMT Sock Que
				switch(reportType)
				{
					// Only 1003 goes to this client's MMT report queue, with the client id kept as
					// the emma tag; 1001 and 1002 both take the default branch.
					case 1003:

							queue = EmmaSockServerQueFactory.getMmtRptQueInstance( clientid );
							buf = pMtReptReq.encodePacket();
							queue.putToTail( buf, buf.length );
							logger.info("MMT {} RSLT QUE: {}/0/{}/{}/{}/{}/{}", clientid, clientMsgKey, hidePersonalInfo_r(recipientNum), clientid, clientkey, ibcode, rsltmsg);

					break;
					default:
					queue = EmmaSockServerQueFactory.getSmtRptQueInstance( clientid );
					pMtReptReq.setEmmaTag(rsltmsg);		// result message from DB instead of the client id
					buf = pMtReptReq.encodePacket();
					queue.putToTail( buf, buf.length );
					logger.info("SMT {} RSLT QUE: {}/0/{}/{}/{}/{}/{}", clientid, clientMsgKey, hidePersonalInfo_r(recipientNum), clientid, clientkey, ibcode, rsltmsg);

					break;
				}

				//update result state
				execSockRsltUpdate( cstmtUp, clientMsgKey,clientkey,clientid );

				// The report is queued before the row is marked and committed, and each row's
				// commit stands even if a later row fails.
				conn.commit();

				++enqueCnt;
			
		}
		catch(IBException e)
		{
			// An IBException is only logged: there is no rollback or rethrow, 0 is returned, and
			// the caller's loop moves on to the next row.
			logger.error("IBException occurred when enqueing SMSMT CLIENT, {}", e.getMessage());
		}
		catch(SQLException e)
		{	//rollback every SMT when error.
			// A SQLException is rolled back and rethrown, which ends the caller's loop and
			// triggers the caller's own rollback.
			try{	conn.rollback();	} catch(Exception e1) {}

			if(sqlStateCodeCheck(e.getSQLState()))	throw new DBException(e.getMessage(), e);
			else									throw new SysException(e);
		}
		catch(Exception e)
		{
			try{	conn.rollback();	} catch(Exception e1) {}
			throw new IBException(e);
		}

		return enqueCnt;
	}

	@Override
	public void close()
	{
		super.close();
		// With the list empty, and cfUseOldGateway set, every recipient longer than three
		// characters would be routed to oldqueue until init runs again.
		this.PreFixList.clear();
	}

	@Override
	public int execSockSmtInsert(IBPduSocketMtSmsReq sockMtSmsReq) throws IBException {
		

		// This overload does no work and reports 0; the overload that takes queues does the
		// insert.
		return 0;
	}

	
	@Override
	public int execSockUrlInsert(IBPduSocketMtUrlReq sockMtUrlReq) throws IBException {
		
		// This overload does no work and reports 0; the overload that takes queues does the
		// insert.
		return 0;
	}

	
}
