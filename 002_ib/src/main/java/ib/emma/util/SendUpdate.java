/*
 * A command-line tool with two modes, chosen by the first argument. In -dec mode it copies a send
 * queue from que/ into util/, opens the copy as an IBFlexNIOQue and drains it from the head. Each
 * SMS/URL or MMS request packet is decoded, and its client message key goes to a dated text file
 * under a one-line type header. In -enc mode it reads such a text file, backs up and deletes the
 * live queue, and writes a single UPDATE statement that sets msg_status '9' for every listed key.
 * The static queue, the two reusable PDU objects and TABLE_NAME are shared state, so init must run
 * before either mode.
 */
package ib.emma.util;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import com.google.common.io.Files;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.collection.IBQue;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.file.FileUtil;
import ib.frame.util.ByteUtil;
import ib.pdu.emma.IBField;
import ib.pdu.emma.IBPdu;
import ib.pdu.emma.IBPduMtMmsReq;
import ib.pdu.emma.IBPduMtSmsReq;
import ib.pdu.emma.PduConst;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.LoggerFactory;

public class SendUpdate
{
	final static String HOME_DIR = "util/";
	final static String QUE_DIR = "que/";
	final static String QUE_BAK_DIR = "que/bak/";
	final static String SMS_STR = "SMS";
	final static String MMS_STR = "MMS";
	/**
	 * Left null until the first line of the text file is read, and set only when that line is SMS
	 * or MMS.
	 */
	static String TABLE_NAME = null;
	static String KEY_NAME = "msg_key";
  
	/**
	 * One request object per type is reused for every packet; decode clears it before refilling
	 * it, so it holds no data from the previous record.
	 */
	private static IBPduMtSmsReq pMtSmsReq = null;
	private static IBPduMtMmsReq pMtMmsReq = null;

	/**
	 * Set by copyQue to the copied queue file; printData and the drain loop in QueToTxt.process
	 * read it afterward.
	 */
	private static IBQue que = null;

	/**
	 * Creates the shared PDU objects, ensures util/ exists and reloads logback from
	 * conf/logback.xml. A bad config file only prints a stack trace, and the run continues.
	 */
	public void init()
	{
		pMtSmsReq = new IBPduMtSmsReq();
		pMtMmsReq = new IBPduMtMmsReq();
		
   	FileUtil.makeDir(HOME_DIR);

		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
 		try
		{
			JoranConfigurator configurator = new JoranConfigurator();
			configurator.setContext(context);
			context.reset();

			configurator.doConfigure("conf/logback.xml");
 		}
 		catch (JoranException je)
		{
			je.printStackTrace();
		}
	}

	public static void printOption()
	{
		System.out.println("You can choose option to use this utility.");
		System.out.println("");
		System.out.println("[Option]");
		System.out.println("1.Convert send queue to text file : -dec quename.que");
		System.out.println("Ex) ./sendupdate -dec send_smsmt0.que");
		System.out.println("2.Convert text file to update query : -enc filename.txt");
		System.out.println("Ex) ./sendupdate -enc send_smsmt0_20210929.txt");
		System.out.println("\nPlease retry...");
	}
  
	/**
	 * Prints the 1-based record number, the records still left in the queue and the decoded client
	 * message key; other PDU types print nothing.
	 */
	public static void printData(IBPdu pdu, final int rCnt)
	{
		// 16908289: MT SMS request, 16908293: MT MMS request
		if (pdu.getPdyType() == PduConst.PT_EMMA_MT_SMS_REQ)
		{
			final IBPduMtSmsReq req = (IBPduMtSmsReq)pdu;

			System.out.println("[" + (rCnt + 1) + "/QS=" + que.getSize() + "] ");

			System.out.println("clientMsgKey       : " + req.getClientMsgKey().getString(true) );
			System.out.println();
		}
		else if (pdu.getPdyType() == PduConst.PT_EMMA_MT_MMS_REQ)
		{
			final IBPduMtMmsReq req = (IBPduMtMmsReq)pdu;

			System.out.println("[" + (rCnt + 1) + "/QS=" + que.getSize() + "] ");

			System.out.println("clientMsgKey       : " + req.getClientMsgKey().getString(true) );
			System.out.println();
		}
	}

	public static void main(String[] args) throws IBException
	{ 
		final SendUpdate sendUpdate = new SendUpdate();

		if(args.length == 2)
		{
			sendUpdate.init();
			
			// The second argument is split on dots, so "send_smsmt0.que" gives name "send_smsmt0"
			// and extension "que"; the extension picks the mode together with the flag.
			String[] sp = args[1].split("[.]");
			
			// The mode classes take only the base name and build their paths from the fixed
			// directories.
			if(args[0].equals("-dec") && sp[1].equals("que"))
			{
				QueToTxt qtt =new QueToTxt(sp[0]);
				qtt.process();
			}
			else if(args[0].equals("-enc") && sp[1].equals("txt") )
			{
				TxtToQuery ttq = new TxtToQuery(sp[0]);
				ttq.process();
			}
			else
			{		
				printOption();
				System.exit(1);
			}
		}
		else
		{	
			printOption();
			System.exit(1);
		}
	}
	
	/**
	 * Turns a copy of a send queue into a text file: line one is SMS or MMS, then a blank line,
	 * then one client message key per line.
	 */
	static class QueToTxt
	{
		private String queName = "";
		private FileOutputStream output = null;
		private boolean isSendQue = false;
		
		public QueToTxt(String queName) 
		{
			this.queName = queName;
		}

		public boolean process()
		{
			int cnt = 0;
			File file = null;
			
			// Works on a copy in util/, so the queue under que/ is not drained.
			if (!copyQue(queName)){
				System.out.println("Failed to convert send queue to file.");
				return false;
			} 
			
			try {
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
				String now = formatter.format(new Date());
				
				// Output name is the queue name plus today's date, for example
				// util/send_smsmt0_20210929.txt, which is the form TxtToQuery expects back.
				file = new File(HOME_DIR + queName + "_" + now + ".txt");
				output = new FileOutputStream(file);
				
				// Each decode call takes one record from the head; cnt counts only records that
				// decoded, so the success count can be below the number of records taken.
				while (que.getSize() > 0) {
					if(decode(cnt)){
						cnt++;
					}
				}
			}catch (Exception e) {
				System.out.println("Exception occurred when convert send queue to file.");
				return false;
			}finally{
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			System.out.println("Convert send queue to file successfully.(SUCC_CNT="+cnt+")");
			System.out.println("Text file: " + file.getPath());
				
			return true;
		}
	
		/**
		 * Returns false when the source queue is missing or the copied queue holds no records, so
		 * process writes no text file in either case.
		 */
		public boolean copyQue(String queName)
		{
			try 
			{
				final File originQue = new File(QUE_DIR + queName + ".que");
			
				if(!originQue.exists()){
					System.out.println("Send queue not found.");
					return false;
				}
				
				final File copyQue = new File(HOME_DIR + queName + "_copy" + ".que");

				Files.copy(originQue, copyQue);
				
				que = new IBFlexNIOQue(copyQue.getPath());
				
				if(que.getSize()==0){
					System.out.println("Send queue is empty.");
					return false;
				}
				
				System.out.println("Copy send queue successfully.");
				System.out.println("Queue : " + copyQue.getPath());
				System.out.println();	
				
				return true;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			return false;
		}
		
		/**
		 * Takes the head record and reads the packet type as an int at byte offset 1 and a second
		 * header int at offset 5; the body starts at offset 9. A 100-byte record, for example,
		 * yields a 91-byte body.
		 */
		public boolean decode(int cnt)
		{
			boolean result = false;
			
			byte[] sendBuf = null;
			
			IBField clientMsgKey = null;
			String strClientMsgKey = "";
			
			try 
			{
				sendBuf = que.getFromHead(0);
			} 
			catch (SysException e) 
			{
				System.out.println("SysException occurred when dequeue from queue.");
				e.printStackTrace();
				return false;
			}
			
			if(sendBuf != null)
			{
				try 
				{
					// The first packet decides whether this is an SMS or MMS send queue
					if(!isSendQue)
					{
						// SMS and URL requests share the SMS header and are decoded by the same
						// SMS request object.
						if(ByteUtil.getInt(sendBuf, 1) == PduConst.PT_EMMA_MT_SMS_REQ || ByteUtil.getInt(sendBuf, 1) == PduConst.PT_EMMA_MT_URL_REQ) // SMS or URL
						{
							isSendQue = true;	
							
							output.write((SMS_STR + "\n\n").getBytes());
						}
						else if(ByteUtil.getInt(sendBuf, 1) == PduConst.PT_EMMA_MT_MMS_REQ)
						{
							isSendQue = true;	
							
							output.write((MMS_STR + "\n\n").getBytes());
						}
						else
						{
							// A first record of any other type ends the whole process with exit
							// code 1.
							System.out.println("Please input send queue.\n");
							printOption();
							System.exit(1);
						}
					}
				
					if(ByteUtil.getInt(sendBuf, 1) == PduConst.PT_EMMA_MT_SMS_REQ || ByteUtil.getInt(sendBuf, 1) == PduConst.PT_EMMA_MT_URL_REQ)
					{
						pMtSmsReq.clear();
						pMtSmsReq.setHeader(ByteUtil.getInt(sendBuf, 1), ByteUtil.getInt(sendBuf, 5));
						pMtSmsReq.setBodyBuf(sendBuf, 9, sendBuf.length - 9); 
						
						try 
						{
					  	pMtSmsReq.decodePacket();
				  	
					  	clientMsgKey = pMtSmsReq.getClientMsgKey();
					  	// A missing key is written as the literal text "null", so the line count
					  	// still matches the decoded records.
					  	strClientMsgKey = ( clientMsgKey != null ) ? clientMsgKey.getString(true) : "null";
					  
					  	output.write((strClientMsgKey + "\n").getBytes());
					  	
							printData(pMtSmsReq, cnt);
								
							result = true;
						}
						catch (Exception e) 
						{
							System.out.println("Exception occurred when pMtSmsReq decodePacket.");
							e.printStackTrace();
							return false;
						}
					}
					else if(ByteUtil.getInt(sendBuf, 1) == PduConst.PT_EMMA_MT_MMS_REQ )
					{
						pMtMmsReq.clear();
						pMtMmsReq.setHeader(ByteUtil.getInt(sendBuf, 1), ByteUtil.getInt(sendBuf, 5));
						pMtMmsReq.setBodyBuf(sendBuf, 9, sendBuf.length - 9); 
						
						try 
						{
					  	pMtMmsReq.decodePacket();
				  	
					  	clientMsgKey = pMtMmsReq.getClientMsgKey();
					  	strClientMsgKey = ( clientMsgKey != null ) ? clientMsgKey.getString(true) : "null";
					  
					  	output.write((strClientMsgKey + "\n").getBytes());
					  				  	
							printData(pMtMmsReq, cnt);
								
							result = true; 
						}
						catch (Exception e) 
						{
							System.out.println("Exception occurred when pMtMmsReq decodePacket.");
							e.printStackTrace();
						}
					}
				}
				catch (Exception e) 
				{
					System.out.println("Exception occurred when dequeue and decode packet.");
					e.printStackTrace();
					return false;
				}
				finally
				{
					sendBuf = null;
				}
			}
			
			return result;			
		}
		
	}
	
	/**
	 * Turns a key list written by QueToTxt into one update query file, after saving and removing
	 * the live queue it came from.
	 */
	static class TxtToQuery
	{
		private String fileName = "";
		
		public TxtToQuery(String fileName)
		{
			this.fileName = fileName;
		}
		
		public boolean process() 
		{
			int cnt = 0;
			
			// Strip the "_yyyyMMdd" suffix to get the queue name
			String queName = fileName.substring(0, fileName.length()-9);
			
			File updateQueryFile = null;
			BufferedReader input = null;
			FileOutputStream output = null;
			
	  	File file = new File(HOME_DIR + fileName + ".txt");
	  	
	  	if(!file.exists()){
	  		System.out.println("Text File is not exist.");
	  		return false;
	  	}
	  	
	  	File originQue = new File(QUE_DIR + queName + ".que");
	  	
	  	// The live queue is deleted only after its backup copy succeeds; if the backup fails,
	  	// nothing further is done.
	  	if(originQue.exists()){
	  		if(!backupQue(originQue, queName)){
	  			return false;
	  		}
	  		originQue.delete();
	  	}
	  		
			try 
			{	
				updateQueryFile = new File (HOME_DIR + fileName + "_update" + ".txt"); 
				
				input = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				output = new FileOutputStream(updateQueryFile);
	
				String data = input.readLine();

				// The header line picks the table: SMS maps to em_smt_tran and MMS to em_mmt_tran.
				if(data.equals(SMS_STR)){
					TABLE_NAME = "em_smt_tran";
				}else if(data.equals(MMS_STR)){
					TABLE_NAME = "em_mmt_tran";
				}

				// Skips the blank line that QueToTxt writes after the header.
				data = input.readLine();
				
				StringBuilder sb = new StringBuilder();
				sb.append("update " + TABLE_NAME + " set msg_status = '9' where " + KEY_NAME + " in (");
				boolean isFirst = true;
				
				while((data = input.readLine()) != null)
				{
					// Single quotes inside a key are doubled so that each key stays one SQL string
					// literal. With keys a and b the result is: update em_smt_tran set msg_status
					// = '9' where msg_key in ('a','b');
					String escaped = data.replace("'", "''");
					if(isFirst){
						sb.append("'" + escaped + "'");
						isFirst = false;
					}else{
						sb.append(",'" + escaped + "'");
					}

					cnt++;
				}

				sb.append(");");
				
				String query = sb.toString();

				output.write(query.getBytes());
			}				
			catch(Exception e)
			{
				System.out.println("Exception occurred when making update query."); 
				e.printStackTrace();
				return false;
			}
			finally
			{
				try {
					input.close();
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}	
			}
			
			System.out.println("Convert file to update query successfully.(SUCC_CNT="+cnt+")");
			System.out.println("Update Query File: " + updateQueryFile.getPath());
			
			return true;
		}

		/**
		 * Copies the queue to que/bak/<name>_<yyyyMMdd>.que, creating the directory first. A
		 * second run on the same day copies onto the same backup name.
		 */
		public boolean backupQue(File originQue, String queName)
		{
			try 
			{
				FileUtil.makeDir(QUE_BAK_DIR);
				
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
				String now = formatter.format(new Date());
				
				File bakQue = new File(QUE_BAK_DIR + queName+ "_" + now+ ".que");
				
				Files.copy(originQue, bakQue);

				System.out.println("Backup send queue successfully.");
				System.out.println("Queue: " + bakQue.getPath());
				System.out.println();
				
				return true;
			} 
			catch (Exception e) 
			{
				System.out.println("Exception occurred when backup original queue.");
				e.printStackTrace();
			}
			
			return false;
		}
	}
	
}
