/*
 * Command-line tool that turns a result queue file into a pipe-separated text file and back again.
 * main checks the two arguments and hands the name before the dot to QueToTxt or TxtToQue. Both
 * converters share the static report PDU and queue, which init and the converters set before use.
 * Decoding works on a copy of que/<name>.que placed in util/, writing one text line per packet.
 * Encoding fills a fresh copy from the text lines, backs the original up under que/bak/, and
 * copies the result over the original only after every line succeeded.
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
import ib.frame.util.StringUtil;
import ib.pdu.emma.IBField;
import ib.pdu.emma.IBPduMtReportReq;
import ib.pdu.emma.PduConst;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;

import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 1. 개요
 * 		- 회신 큐(recv_rslt que)와 텍스트 파일을 상호 변환하는 유틸성 프로그램
 * 2. 특이사항
 * 		- util/, que/ 디렉토리의 상위 디렉토리에서 수행
 * </pre>
 */
public class RPTCopy 
{
	static final String HOME_DIR    = "util/";
	static final String QUE_DIR     = "que/";         // 회신 큐
	static final String QUE_BAK_DIR = "que/bak/";     // 회신 큐 백업
	
	/**
	 * One PDU object is reused for every packet; each decode and encode clears it first.
	 */
	private static IBPduMtReportReq pMtReportReq = null;
	/**
	 * Set by copyQue or TxtToQue.process; printData reads its size, so it must be set before any
	 * record is printed.
	 */
	private static IBQue que = null;
	
	/** 초기 작업. */
	public void init()
	{
		// 사전작업 1단계 : PDU 생성
		this.pMtReportReq = new IBPduMtReportReq();
		
		// 사전작업 2단계 : logback 설정
		FileUtil.makeDir(HOME_DIR);
		
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		try {
			JoranConfigurator configurator = new JoranConfigurator();
			configurator.setContext(context);
			// reset drops the default logging setup before conf/logback.xml is loaded; a parse
			// error is only printed and the tool carries on.
			context.reset();
			configurator.doConfigure("conf/logback.xml");
			
		} catch (JoranException je) {
			je.printStackTrace();
		}
	}
	
   /**
    * <pre>
    * 1. 개요 : 옵션 설정 설명문
    * </pre>
    */
	public static void printOption()
	{
		System.out.println("You can choose option to use this utility.");
		System.out.println("");
		System.out.println("[Option]");
		System.out.println("1.Convert result queue to text file : -dec quename.que");
		System.out.println("Ex) ./rptcopy -dec recv_rslt0.que");
		System.out.println("2.Convert text file to result queue : -enc filename.txt");
		System.out.println("Ex) ./rptcopy -enc recv_rslt0_20210929.txt");
		System.out.println("\nPlease retry...");
	}
	
	public static void printData(IBPduMtReportReq pdu, int cnt)
	{
		// Shows the one-based record number and the queue size at that moment.
		System.out.println("[" + (cnt+1) + "/QS=" + RPTCopy.que.getSize() + "] ");
		System.out.println("clientMsgKey       : " + pdu.getClientMsgKey().getString(true));
		System.out.println("reportType         : " + pdu.getReportType());
		System.out.println("mtReportCodeIB     : " + pdu.getMtReportCodeIB());
		System.out.println("rsId               : " + pdu.getRsId());
		System.out.println("recipientOrder     : " + pdu.getRecipientOrder());
		System.out.println("recipientNum       : " + (pdu.getRecipientNum()!=null?pdu.getRecipientNum().getString(false):null));
		System.out.println("carrier            : " + pdu.getCarrier());
		// A dateRslt that is a multiple of 1000 is shown as milliseconds; any other value is
		// multiplied by 1000, so 1632900123 is shown as that many seconds after the epoch.
		if(pdu.getDateRslt()%1000 == 0)
			System.out.println("dateRslt           : " + new Timestamp(pdu.getDateRslt()));
		else
			System.out.println("dateRslt           : " + new Timestamp(pdu.getDateRslt()*1000));
		System.out.println("mtResCnt           : " + pdu.getMtResCnt());
		System.out.println("emmaTag            : " + (pdu.getEmmaTag()!=null?pdu.getEmmaTag().getString(false):null));
		System.out.println("bridgeTag          : " + (pdu.getBridgeTag()!=null?pdu.getBridgeTag().getString(false):null));
		System.out.println();
	}
	
   /**
    * <pre>
    * 1. 개요 : 시작 함수
    * 2. 변수 : String[] args: 0 (-dec/-enc 옵션) 1(result queue 파일.que/data 파일.txt)
    *        RPTCopy -dec queue file(.que) -> create queue_date file(.txt)
    *        RPTCopy -enc data file(.txt) -> create queue file(.que)
    * </pre>
    */
	public static void main(String[] args) throws IBException
	{
		RPTCopy rptCopy = new RPTCopy();
		// Any argument count other than two prints usage and exits with status 1 before init runs.
		if(args.length != 2)
		{
			RPTCopy.printOption();
			System.exit(1);
		}
		else
		{
			rptCopy.init();
			// Splits on dots, so "recv_rslt0.que" gives name "recv_rslt0" and extension "que"; an
			// unknown option or a wrong extension prints usage and exits.
			String[] sp = args[1].split("[.]");
			
			if(args[0].equals("-dec") && sp.length > 1 && sp[1].equals("que"))
			{
				QueToTxt qtt = new QueToTxt(sp[0]);
				qtt.process();
			}
			else if(args[0].equals("-enc") && sp.length > 1 && sp[1].equals("txt"))
			{
				TxtToQue ttq = new TxtToQue(sp[0]);
				ttq.process();
			}
			else
			{
				RPTCopy.printOption();
				
				System.exit(1);
			}
			
		}
	}
	
	static class QueToTxt
	{
		private String queName = "";
		private FileOutputStream output = null;
		/**
		 * Set once the first packet's type has matched, so only the first packet is tested against
		 * the report type.
		 */
		private boolean isRsltQue = false;
		
		public QueToTxt(String queName)
		{
			this.queName =queName;
		}
		
   /**
    * <pre>
    * 1. 개요 : 1. queue file(.que) -> create queue_date file(.txt)
    * 2. 반환 : 성공/실패 여부
    * </pre>
    */
		public boolean process()
		{
			int cnt = 0;
			File file = null;
			// Fails early when the queue is missing, cannot be copied or is empty.
			if(!this.copyQue(queName))
			{
				System.out.println("Failed to convert result queue to file.");
				return false;
			}
			
			try{
				
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
				String now = formatter.format(new Date());
				// Output is util/<name>_<yyyyMMdd>.txt with today's date, e.g.
				// util/recv_rslt0_20210929.txt, the name form TxtToQue later expects.
				file = new File(HOME_DIR + queName + "_" + now + ".txt");
				output = new FileOutputStream(file);

				// Loops until the copied queue reports size 0; cnt grows only when decode wrote a
				// line, so it also numbers the printed records.
				while(RPTCopy.que.getSize() > 0)
				{
					if(decode(cnt))
						cnt++;
				}
							
			} catch (Exception e){
				System.out.println("Exception occurred when convert result queue to file.");
				return false;
			} finally {
				try {
					if(output != null)
						output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			System.out.println("Convert result queue to file successfully.(SUCC_CNT="+cnt+")");
			System.out.println("Text file: " + file.getPath());

			return true;
		}
		
   /**
    * <pre>
    * 1. 개요 : 1. queue file(que)  -> create queue file(_copy .que) .que -> _copy.que
    * 2. 변수 : String queName: 
    * 3. 특이사항 : que/quename.que copy to util/quename_copy.que
    * </pre>
    */
		public boolean copyQue(String queName)
		{
			File originQue = null;
			File copyQue = null;
			try
			{
				// Reads que/<name>.que only to copy it; the queue class is opened on
				// util/<name>_copy.que, so the live queue file is not opened as a queue here.
				originQue = new File(QUE_DIR+queName+".que");
				if(!originQue.exists())
				{
					System.out.println("Result queue not found.");
					return false;
				}
				
				copyQue = new File(HOME_DIR+queName+"_copy"+".que");
				Files.copy(originQue, copyQue);
				
				RPTCopy.que = new IBFlexNIOQue(copyQue.getPath());
				// An empty copy counts as failure, so no text file is created for an empty queue.
				if(RPTCopy.que.getSize() == 0)
				{
					System.out.println("Result queue is empty.");
					return false;
				}
				
				System.out.println("Copy result queue successfully.");
				System.out.println("Queue : " + copyQue.getPath());
				System.out.println();
					
			} catch (Exception e) {
				e.printStackTrace();
				
				return false;
			}
			
			return true;
		}
		
   /**
    * <pre>
    * 1. 개요 : 2. queue -> data.txt
    * 2. 변수 : int cnt: 출력 순번
    * </pre>
    */
		public boolean decode(int cnt)
		{
			boolean result = false;
			byte[] readBuf = null;
			
			try {
				// Reads from the head of the copied queue; a SysException returns false without
				// writing anything.
				readBuf = RPTCopy.que.getFromHead(0);
			} catch (SysException e) {
				System.out.println("SysException occurred when dequeue from queue.");
				e.printStackTrace();
				return false;
			}
			
			// A null buffer leaves result false, so the caller does not advance cnt.
			if(readBuf != null)
			{
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				Formatter form = new Formatter();
				
				int reqSvcType;
				try {
				    if(isRsltQue == false)
				    {
				    	// The first four bytes hold the packet type; if the first packet is not an
				    	// MT report request the process exits with status 1.
				    	reqSvcType = ByteUtil.getInt(readBuf, 0);
				    	// 첫 패킷의 헤더 타입으로 회신 큐 여부 확인
				    	if(reqSvcType == PduConst.PT_EMMA_MT_REPORT_REQ)  
				    	{
				    		isRsltQue = true;
				    	}
				    	else
				    	{	
				    		System.out.println("Please input result queue." + "\n");
				    		RPTCopy.printOption();
				    		System.exit(1);
				    	}
				    }

					RPTCopy.pMtReportReq.clear();
					// The header is the two ints at offsets 0 and 4 and the body is everything
					// from offset 8, so a 50-byte buffer gives a 42-byte body.
					RPTCopy.pMtReportReq.setHeader(ByteUtil.getInt(readBuf, 0), ByteUtil.getInt(readBuf, 4));
					RPTCopy.pMtReportReq.setBodyBuf(readBuf, 8, readBuf.length - 8);
					try {
						RPTCopy.pMtReportReq.decodePacket();
						
						int reportType   = RPTCopy.pMtReportReq.getReportType();       
						String mtReportCodeIB   = RPTCopy.pMtReportReq.getMtReportCodeIB();
						String rsId = RPTCopy.pMtReportReq.getRsId();
						IBField clientMsgKey = RPTCopy.pMtReportReq.getClientMsgKey();
						int recipientOrder      = RPTCopy.pMtReportReq.getRecipientOrder();  
						IBField recipientNum     = RPTCopy.pMtReportReq.getRecipientNum();
						int carrier = RPTCopy.pMtReportReq.getCarrier();
						long dateRslt = RPTCopy.pMtReportReq.getDateRslt();
						int mtResCnt = RPTCopy.pMtReportReq.getMtResCnt();
						IBField emmaTag          = RPTCopy.pMtReportReq.getEmmaTag();         
						IBField bridgeTag          = RPTCopy.pMtReportReq.getBridgeTag();         
						
						// 값이 없는 항목은 "null"로 기록
						form.format("%-20s|", clientMsgKey!=null?clientMsgKey.getString(true):"null");
						form.format("%-5s|", reportType!=-1?reportType:"null");
						form.format("%-10s|", mtReportCodeIB!=null?mtReportCodeIB.trim():"null");
						form.format("%-20s|", rsId!=null?rsId:"null");
						form.format("%-4s|", recipientOrder!=-1?recipientOrder:"null");
						form.format("%-30s|", recipientNum!=null?recipientNum.getString(true):"null");
						form.format("%-10s|", carrier!=-1?carrier:"null");
						// Here dateRslt is passed to Date as milliseconds and written as
						// yyyy-MM-dd HH:mm:ss.SSS.
						form.format("%-30s|", dateRslt!=-1?format.format(new Date(dateRslt)):"null");
						form.format("%-4s|", mtResCnt!=0?mtResCnt:"0");
						form.format("%s|", emmaTag!=null?emmaTag.getString(false):"null");
						form.format("%s", bridgeTag!=null?bridgeTag.getString(false):"null");
						form.format("\n");
						// The line is turned into bytes with the platform default charset.
						output.write(form.toString().getBytes());
						
						// Printed only after the line is written, so the console count matches the
						// lines in the text file.
						RPTCopy.printData(RPTCopy.pMtReportReq, cnt); 
						
						result = true;
					} catch (Exception e) {
						System.out.println("Exception occurred when pMtReportReq decodePacket.");
						e.printStackTrace();
						return false;
					}
				} catch (Exception e) {
					System.out.println("Exception occurred when dequeue and decode packet.");
					e.printStackTrace();
					return false;
				} finally {
					// The Formatter is closed on every path that created it.
					form.close();
					readBuf = null;
				}
			}
			
			return result;
		}
	}  //end QueToTxt
	
	static class TxtToQue 
	{

		private String fileName = "";
		
		public TxtToQue(String fileName)
		{
			this.fileName = fileName;
		}

   /**
    * <pre>
    * 1. 개요 : 3. data file(.txt) -> queue file(.que) 복귀
    * 2. 반환 : 성공/실패 여부
    * </pre>
    */
		public boolean process()
		{
			BufferedReader input = null;
			
			int cnt = 0;
			
			// The text name must end with _yyyyMMdd: "recv_rslt0_20210929" minus its last nine
			// characters gives "recv_rslt0"; a name shorter than nine characters makes substring
			// throw before any file is touched.
			String queName = fileName.substring(0, fileName.length()-9); // _yyyyMMdd 접미사(9자) 제거 -> 큐 이름
			
			File file = new File(HOME_DIR + fileName +".txt");
			if(!file.exists())
			{
				System.out.println("Text File is not exist.");
				return false;
			}
			
			File originQue = new File(QUE_DIR+queName+".que");
			// A backup is made only when the original exists; a failed backup aborts before the
			// original is changed.
			if(originQue.exists() && !this.backupQue(originQue, queName))
			{
				return false;
			}
			
			try
			{
				// The copy is deleted and recreated empty so the queue is built only from the text
				// lines, not appended to leftover packets.
				File copyQue = new File(HOME_DIR+queName+"_copy"+".que");
				if(copyQue.exists()) 
				{
					copyQue.delete();  //delete recv_rslt0_copy.que
				}
				copyQue.createNewFile();	//create recv_rslt0_copy.que 복사본
				
				RPTCopy.que = new IBFlexNIOQue(HOME_DIR + queName + "_copy"+".que"); // 복사본 큐 생성

				input = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				
				String data = null;
				while((data = input.readLine()) != null)
				{
					// Stops at the first bad line and reports it by one-based line number, leaving
					// the original queue unchanged.
					if(!this.encode(data, cnt))
					{
						System.out.println("Failed to convert file to result queue.(LINE="+(cnt+1)+")");
						return false;
					}
					cnt++;
				}
				
				// The original queue is overwritten only after every line has been put into the
				// copy.
				Files.copy(copyQue, originQue);
			} catch (Exception e) {
				System.out.println("Exception occurred when read file.");
				e.printStackTrace();
				return false;
			} finally {
				try {
					if(input != null)
						input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			System.out.println("Convert file to result queue successfully.(SUCC_CNT="+cnt+")");
			System.out.println("Queue: " + originQue.getPath());
			
			return true;
		}
		
   /**
    * <pre>
    * 1. 개요 : 4. original queue file(.que)  -> backup file
    * 2. 변수 : String queName, File originQue 변수 queue 파일 참조 backup
    * 3. 특이사항 : originQue : que/(quename).que -> backup que/bak/(quename_yyyyMMdd).que
    * </pre>
    */
		public boolean backupQue( File originQue, String queName)
		{
			File bakQue = null;
			try
			{
				FileUtil.makeDir(QUE_BAK_DIR);

				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
				String now = formatter.format(new Date());
				
				// The backup name is the queue name plus today's date, e.g.
				// que/bak/recv_rslt0_20210929.que, so a second backup on the same day overwrites
				// the first.
				bakQue = new File(QUE_BAK_DIR+queName+"_"+now+".que");
				
				Files.copy(originQue, bakQue);
				
				System.out.println("Backup result queue successfully.");
				System.out.println("Queue: " + bakQue.getPath());
				System.out.println();
	
			} catch (Exception e) {
				System.out.println("Exception occurred when backup original queue.");
				e.printStackTrace();
				return false;
			} 
			
			return true;
		}
		
   /**
    * <pre>
    * 1. 개요 : 5. txt 한 줄을 tokken화해서 PDU로 encode 후 queue에 저장.
    * 2. 변수 : String data: txt 한 줄, int cnt: 출력 순번
    * </pre>
    */
		public boolean encode(String data, int cnt)
		{
			boolean result = false;
			
			// Fields are split on '|' and each is trimmed, dropping the padding decode wrote; a
			// line with fewer than eleven fields throws and returns false.
			String[] datas = data.split("[|]");
			
			try
			{
				RPTCopy.pMtReportReq.clear();
				
				// "null"로 기록된 항목은 값 없음으로 변환
				String clientMsgKey   = ((!datas[0].trim().equals("null"))?StringUtil.addNull(datas[0].trim()):null);
				int reportType        = (!datas[1].trim().equals("null"))?Integer.parseInt(datas[1].trim()):-1;
				String mtReportCodeIB = (!datas[2].trim().equals("null"))?datas[2].trim():null;
				String rsId           = (!datas[3].trim().equals("null"))?datas[3].trim():null;
				int recipientOrder    = (!datas[4].trim().equals("null"))?Integer.parseInt(datas[4].trim()):-1;
				String recipientNum   = (!datas[5].trim().equals("null"))?StringUtil.addNull(datas[5].trim()):null;
				int carrier           = (!datas[6].trim().equals("null"))?Integer.parseInt(datas[6].trim()):-1;
				// Parses yyyy-MM-dd HH:mm:ss.SSS into milliseconds and keeps whole seconds, so
				// 1632900123456 ms is stored as 1632900123.
				long dateRslt         = (!datas[7].trim().equals("null"))?(Timestamp.valueOf(datas[7].trim())).getTime()/1000:-1;  //String 2 timestamp
				// A text of 0 stays 0 without parsing; any other text must parse as an integer or
				// the line fails.
				int mtResCnt          = (!datas[8].trim().equals("0"))?Integer.parseInt(datas[8].trim()):0;
				String emmaTag        = null;
				// A null emmaTag is stored as "0" rather than as a missing value, unlike the other
				// text fields.
				if(datas[9].trim().equals("null") )
					emmaTag="0";
				else
					emmaTag=datas[9].trim();

					
				String bridgeTag = (!datas[10].trim().equals("null"))?datas[10].trim():null;
					
				try 
				{
					RPTCopy.pMtReportReq.setClientMsgKey(clientMsgKey);
					RPTCopy.pMtReportReq.setReportType(reportType);
					RPTCopy.pMtReportReq.setMtReportCodeIB(mtReportCodeIB);
					RPTCopy.pMtReportReq.setRsId(rsId);
					RPTCopy.pMtReportReq.setRecipientOrder(recipientOrder);
					RPTCopy.pMtReportReq.setRecipientNum(recipientNum);
					RPTCopy.pMtReportReq.setCarrier(carrier);
					RPTCopy.pMtReportReq.setDateRslt(dateRslt);
					RPTCopy.pMtReportReq.setMtResCnt(mtResCnt);
					RPTCopy.pMtReportReq.setEmmaTag(emmaTag);
					RPTCopy.pMtReportReq.setBridgeTag(bridgeTag);
		
					byte[] recvBuf = RPTCopy.pMtReportReq.encodePacket();
					// Each packet is added at the tail, so queue order follows line order in the
					// text file.
					RPTCopy.que.putToTail(recvBuf, recvBuf.length);
					
					RPTCopy.printData(RPTCopy.pMtReportReq, cnt);
					
					result = true;
				} catch (Exception e) {
					System.out.println("Exception occurred when pMtReportReq encodePacket.");
					e.printStackTrace();
					
					return false;
				}
			} catch (Exception e) {
				System.out.println("Exception occurred when enqueue and encode packet.");
				e.printStackTrace();
				
				return false;
			}
			return result;
		}
	} // End of Class TxtToQue
}
