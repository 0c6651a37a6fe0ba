/*
 * Tails a log file and measures MO throughput for one channel. A Commons IO Tailer feeds each new
 * line to handle, which counts two kinds of matching lines and keeps the timestamps of the first
 * and latest match of each kind. The main method runs the tailer on a single-thread executor and
 * then loops on a console prompt. At the prompt, "exit" ends the process, "reset" restarts the
 * counters, and any other input prints count, time span and per-minute rate for receive lines,
 * insert lines, and the span from first receive to last insert. The counters are written from the
 * tailer's thread and read by the prompt loop.
 */
package ib.emma.ztest;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.io.input.Tailer;
import org.apache.commons.io.input.TailerListener;
import org.apache.commons.io.input.TailerListenerAdapter;
import org.apache.commons.lang.StringUtils;

public class MoLogTailerListener extends TailerListenerAdapter {
	

	// date format
	private static final SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	private static final SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss");

	// MO RECV OR INSERT_OK ?
	private boolean isFirstMO_RECV = true;
	/**
	 * Set only from the second matching receive line onward; with a single match it stays null,
	 * and that report section then fails and is skipped.
	 */
	private Date startTimeForMO_RECV;
	private Date lastTimeForMO_RECV;
	private int cntForMO_RECV = 0;

	private boolean isFirstINSERT_OK = true;
	private Date startTimeForINSERT_OK;
	private Date lastTimeForINSERT_OK;
	private int cntForINSERT_OK = 0;

	/**
	 * The constructor overwrites this default, and the value goes into both match patterns: "SMT"
	 * gives "SaveToEmmaQue SMT MO" and "SMTMO insert".
	 */
	private String channelType = "SMT";

	// constructor
	public MoLogTailerListener(String pChannelType){
		this.channelType = pChannelType;
	}

	// called for each new line of the log.
	@Override
	public void handle(String line) {

		// when SaveToEmmaQue arrived
		if (StringUtils.containsIgnoreCase(line,"SaveToEmmaQue "+channelType+" MO")) {

			cntForMO_RECV++;

			System.out.println(line);

			// set time of first-data
			// set time of last-data
			String time = line.substring(1,20);
			// Characters 1 to 19 must hold a yyyy/MM/dd HH:mm:ss timestamp right after one leading
			// character; a line shorter than 20 characters throws here, and an unparsable one
			// yields a null date.
			Date date = getDate(time);  
			// The first match sets only the start time, so the last time stays unset until a
			// second match arrives.
			if(isFirstMO_RECV){
				startTimeForMO_RECV = date;
				isFirstMO_RECV = false;
			}else{
				lastTimeForMO_RECV = date;
			}
		}

		// when MO insert occurred.
		if (StringUtils.containsIgnoreCase(line,channelType+"MO insert")) {

			// The insert pattern joins the channel and "MO insert" with no space, unlike the
			// receive pattern.
			cntForINSERT_OK++;

			System.out.println(line);

			// set time of first-data
			// set time of last-data
			String time = line.substring(1,20);
			Date date = getDate(time);  
			if(isFirstINSERT_OK){
				startTimeForINSERT_OK = date;
				isFirstINSERT_OK = false;
			}else{
				lastTimeForINSERT_OK = date;
			}
		}

		// when exception occurred.
		if (StringUtils.containsIgnoreCase(line,"exception")) {
			// Matches "exception" in any letter case, so a line already printed above can be
			// echoed a second time.
			System.out.println(line);
		}
	}

	/**
	 * Prints the stack trace and returns null when parsing fails; the shared static format is used
	 * from the tailer thread.
	 */
	private static Date getDate(String time){

		Date parse = null;                  
		try {
			parse = format.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return parse;
	}

	public boolean isFirstMO_RECV() {
		return isFirstMO_RECV;
	}

	public void setFirstMO_RECV(boolean isFirstMO_RECV) {
		this.isFirstMO_RECV = isFirstMO_RECV;
	}

	public Date getStartTimeForMO_RECV() {
		return startTimeForMO_RECV;
	}

	public void setStartTimeForMO_RECV(Date startTimeForMO_RECV) {
		this.startTimeForMO_RECV = startTimeForMO_RECV;
	}

	public Date getLastTimeForMO_RECV() {
		return lastTimeForMO_RECV;
	}

	public void setLastTimeForMO_RECV(Date lastTimeForMO_RECV) {
		this.lastTimeForMO_RECV = lastTimeForMO_RECV;
	}

	public int getCntForMO_RECV() {
		return cntForMO_RECV;
	}

	public void setCntForMO_RECV(int cntForMO_RECV) {
		this.cntForMO_RECV = cntForMO_RECV;
	}

	public boolean isFirstINSERT_OK() {
		return isFirstINSERT_OK;
	}

	public void setFirstINSERT_OK(boolean isFirstINSERT_OK) {
		this.isFirstINSERT_OK = isFirstINSERT_OK;
	}

	public Date getStartTimeForINSERT_OK() {
		return startTimeForINSERT_OK;
	}

	public void setStartTimeForINSERT_OK(Date startTimeForINSERT_OK) {
		this.startTimeForINSERT_OK = startTimeForINSERT_OK;
	}

	public Date getLastTimeForINSERT_OK() {
		return lastTimeForINSERT_OK;
	}

	public void setLastTimeForINSERT_OK(Date lastTimeForINSERT_OK) {
		this.lastTimeForINSERT_OK = lastTimeForINSERT_OK;
	}

	public int getCntForINSERT_OK() {
		return cntForINSERT_OK;
	}

	public void setCntForINSERT_OK(int cntForINSERT_OK) {
		this.cntForINSERT_OK = cntForINSERT_OK;
	}

	public static void main(String[] args) {
	
		// target log
		String logFile = "./logs/emma.info.log";

		// channel type
		String channelType = "MMS";
		if (args.length >= 1) {
			channelType = args[0];
		}
		
		// tailer
		File file = new File(logFile);
		TailerListener listener = new MoLogTailerListener(channelType);

		// Polls the file every 1000 ms, and the true flag starts reading at the current end of
		// file, so only lines written after launch are counted.
		Tailer tailer = new Tailer(file, listener, 1000l, true);
		// The tailer runs on this executor's thread while the main thread stays in the prompt
		// loop.
		Executor executor = Executors.newSingleThreadExecutor();
		executor.execute(tailer);

		// prompts the user for a command.
		MoLogTailerListener myListener = (MoLogTailerListener)listener;
		while(true){

			System.out.println("[menu]");
			System.out.println(" - exit : program exit.");
			System.out.println(" - reset : variable reset.");
			System.out.print("prompt> ");

			// read key
			InputStreamReader isr = new InputStreamReader(System.in);
			BufferedReader br = new BufferedReader(isr);
			String readLine = null;
			try {
				// readLine returns null at end of input; null matches neither command, so it falls
				// through to the report.
				readLine = br.readLine();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			if("exit".equals(readLine)){
				System.exit(0);
			}

			// Clears counts and first flags but keeps the stored start and last times, which later
			// matches overwrite.
			if("reset".equals(readLine)){
				myListener.setCntForMO_RECV(0);
				myListener.setCntForINSERT_OK(0);
				myListener.setFirstMO_RECV(true);
				myListener.setFirstINSERT_OK(true);
				continue;
			}
			try{
				
				String title = "[ TotalCnt              StartTime               LastTime    ElapsedTime(s)    Velocity(cnt/min) ]"; 
				String sFormat = "[ %8d    %19s    %19s    %14d    %17d ]"; 
				// CALCULATE RESULT
				try{
					System.out.println("[ MO_RECV ]");
					// The millisecond difference is cast to int and then divided by 1000 with
					// truncation, e.g. 90500 ms gives 90. A null time throws NullPointerException
					// and a zero span makes the rate division throw ArithmeticException; both end
					// in the catch below.
					int elapsedTime_s = (int)(myListener.getLastTimeForMO_RECV().getTime() - myListener.getStartTimeForMO_RECV().getTime()) / 1000;
					System.out.println(title);
					// The rate is count times 60 over seconds, e.g. 120 lines over 60 s gives 120
					// cnt/min.
					System.out.println(String.format(sFormat, 
							myListener.getCntForMO_RECV(),
							format.format(myListener.getStartTimeForMO_RECV()),
							format.format(myListener.getLastTimeForMO_RECV()),
							elapsedTime_s,
							(myListener.getCntForMO_RECV() * 60) / elapsedTime_s // cnt/min
							));
				}catch(Exception e){
					System.out.println("Start-EndTime is too short or no data, can't calculate.");
				}

				try{
					System.out.println("[ INSERT_OK ]");
					// Same calculation for insert lines; a failure here prints nothing.
					int elapsedTime_s = (int)(myListener.getLastTimeForINSERT_OK().getTime() - myListener.getStartTimeForINSERT_OK().getTime()) / 1000;
					System.out.println(title);
					System.out.println(String.format(sFormat, 
							myListener.getCntForINSERT_OK(),
							format.format(myListener.getStartTimeForINSERT_OK()),
							format.format(myListener.getLastTimeForINSERT_OK()),
							elapsedTime_s,
							(myListener.getCntForINSERT_OK() * 60) / elapsedTime_s // cnt/min
							));
				}catch(Exception e){
				}

				try{
					System.out.println("[ OVERVIEW ]");
					// Spans from the first receive to the last insert and counts inserts only,
					// which gives an end-to-end rate.
					int elapsedTime_s = (int)(myListener.getLastTimeForINSERT_OK().getTime() - myListener.getStartTimeForMO_RECV().getTime()) / 1000;
					System.out.println(title);
					System.out.println(String.format(sFormat, 
							myListener.getCntForINSERT_OK(),
							format.format(myListener.getStartTimeForMO_RECV()),
							format.format(myListener.getLastTimeForINSERT_OK()),
							elapsedTime_s,
							(myListener.getCntForINSERT_OK() * 60) / elapsedTime_s // cnt/min
							));
				}catch(Exception e){
				}
				
				// Runs even when a section above failed, so a mismatch warning can follow an error
				// message.
				if(myListener.getCntForMO_RECV() != myListener.getCntForINSERT_OK())
					System.out.println("But, There is a difference between the counts of MO_RECV and INSERT_OK. You must check it.");
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
