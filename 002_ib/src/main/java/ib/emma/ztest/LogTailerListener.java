/*
 * Follows ./logs/emma.info.log on a background thread and counts lines containing "<channel> QUE:"
 * and "<channel> SEND:", ignoring case. For each kind it records the timestamps of the first and
 * latest matching lines. Matching lines and any line mentioning "exception" are echoed. The main
 * thread runs a menu where "exit" quits and "reset" restarts counting. Any other input prints the
 * count, time span, elapsed seconds and per-minute rate for queued lines, for sent lines, and for
 * the span from the first queued line to the last sent line.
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

public class LogTailerListener extends TailerListenerAdapter {

	/**
	 * Parses the 19-character timestamp that handle cuts from each line.
	 */
	private static final SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	private static final SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss");

	/**
	 * True until the first matching line arrives. The first match sets the start time and later
	 * matches set the last time, so after a single match the last time is still null.
	 */
	private boolean isFirstLISTENER_QUE = true;
	private Date startTimeForLISTENER_QUE;
	private Date lastTimeForLISTENER_QUE;
	private int cntForLISTENER_QUE = 0;

	private boolean isFirstSEND_OK = true;
	private Date startTimeForSEND_OK;
	private Date lastTimeForSEND_OK;
	private int cntForSEND_OK = 0;
	private String channelType = "SMT";

	public LogTailerListener(String channelType) {
		this.channelType = channelType;
	}

	@Override
	public void handle(String line) {

		// With the default channel this searches for "SMT QUE:".
		if (StringUtils.containsIgnoreCase(line, "" + channelType + " QUE:")) {
			this.cntForLISTENER_QUE++;
			System.out.println(line);

			// Takes characters 1 through 19, skipping the first character. A line shorter than 20
			// characters throws StringIndexOutOfBoundsException.
			String time = line.substring(1, 20);
			Date date = getDate(time);

			if (this.isFirstLISTENER_QUE == true) {
				this.startTimeForLISTENER_QUE = date;

				this.isFirstLISTENER_QUE = false;
			} else {
				this.lastTimeForLISTENER_QUE = date;
			}
		}

		if (StringUtils.containsIgnoreCase(line, "" + channelType + " SEND:")) {
			this.cntForSEND_OK++;
			System.out.println(line);

			String time = line.substring(1, 20);
			Date date = getDate(time);

			if (this.isFirstSEND_OK == true) {
				this.startTimeForSEND_OK = date;

				this.isFirstSEND_OK = false;
			} else {
				this.lastTimeForSEND_OK = date;
			}
		}

		// A line can match several checks and so be printed more than once.
		if (StringUtils.containsIgnoreCase(line, "exception")) {
			System.out.println(line);
		}

	}

	/**
	 * Returns null after printing the stack trace when the text does not match the pattern.
	 */
	private static Date getDate(String time) {

		Date parse = null;
		try {
			parse = format.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return parse;
	}

	/* getter/setter area start */

	public boolean isFirstLISTENER_QUE() {
		return isFirstLISTENER_QUE;
	}

	public void setFirstLISTENER_QUE(boolean isFirstLISTENER_QUE) {
		this.isFirstLISTENER_QUE = isFirstLISTENER_QUE;
	}

	public Date getStartTimeForLISTENER_QUE() {
		return startTimeForLISTENER_QUE;
	}

	public void setStartTimeForLISTENER_QUE(Date startTimeForLISTENER_QUE) {
		this.startTimeForLISTENER_QUE = startTimeForLISTENER_QUE;
	}

	public Date getLastTimeForLISTENER_QUE() {
		return lastTimeForLISTENER_QUE;
	}

	public void setLastTimeForLISTENER_QUE(Date lastTimeForLISTENER_QUE) {
		this.lastTimeForLISTENER_QUE = lastTimeForLISTENER_QUE;
	}

	public int getCntForLISTENER_QUE() {
		return cntForLISTENER_QUE;
	}

	public void setCntForLISTENER_QUE(int cntForLISTENER_QUE) {
		this.cntForLISTENER_QUE = cntForLISTENER_QUE;
	}

	public boolean isFirstSEND_OK() {
		return isFirstSEND_OK;
	}

	public void setFirstSEND_OK(boolean isFirstSEND_OK) {
		this.isFirstSEND_OK = isFirstSEND_OK;
	}

	public Date getStartTimeForSEND_OK() {
		return startTimeForSEND_OK;
	}

	public void setStartTimeForSEND_OK(Date startTimeForSEND_OK) {
		this.startTimeForSEND_OK = startTimeForSEND_OK;
	}

	public Date getLastTimeForSEND_OK() {
		return lastTimeForSEND_OK;
	}

	public void setLastTimeForSEND_OK(Date lastTimeForSEND_OK) {
		this.lastTimeForSEND_OK = lastTimeForSEND_OK;
	}

	public int getCntForSEND_OK() {
		return cntForSEND_OK;
	}

	public void setCntForSEND_OK(int cntForSEND_OK) {
		this.cntForSEND_OK = cntForSEND_OK;
	}

	/* getter/setter area end */

	public static void main(String[] args) {

		String logFile = "./logs/emma.info.log";
		String channelType = "SMT";
		if (args.length >= 1) {
			channelType = args[0];
		}

		File file = new File(logFile);
		TailerListener listener = new LogTailerListener(channelType);
		// Polls the file every 1000 ms and starts from its end, so only lines written after launch
		// are counted.
		Tailer tailer = new Tailer(file, listener, 1000L, true);

		// The tailer runs on its own thread, while this thread reads menu commands and the
		// counters.
		Executor executor = Executors.newSingleThreadExecutor();

		executor.execute(tailer);

		LogTailerListener myListener = (LogTailerListener) listener;

		while (true) {

			System.out.println("[menu]");
			System.out.println(" - exit : program exit.");
			System.out.println(" - reset : variable reset.");
			System.out.print("prompt> ");

			InputStreamReader isr = new InputStreamReader(System.in);
			BufferedReader br = new BufferedReader(isr);

			String readLine = null;
			try {
				readLine = br.readLine();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if ("exit".equals(readLine)) {
				System.exit(0);
			}
			// Zeroes the counts and re-arms the first-match flags. The last times keep their old
			// values until a second new match replaces them.
			if ("reset".equals(readLine)) {
				myListener.setCntForLISTENER_QUE(0);
				myListener.setCntForSEND_OK(0);

				myListener.setFirstLISTENER_QUE(true);
				myListener.setFirstSEND_OK(true);

				continue;
			}

			try {
				String title = "[ TotalCnt              StartTime               LastTime    ElapsedTime(s)    Velocity(cnt/min) ]";
				String sFormat = "[ %8d    %19s    %19s    %14d    %17d ]";

				try {
					System.out.println("[ SEND_QUE ]");
					// The cast applies to the millisecond difference before dividing by 1000,
					// giving whole seconds. For example, a start at 10:00:00, a last time at
					// 10:02:30 and 300 lines give 150 s and 300*60/150 = 120 per minute. A span
					// under one second divides by zero, and missing dates throw
					// NullPointerException; both land in the catch below.
					int elapsedTime_s = (int) (myListener.getLastTimeForLISTENER_QUE().getTime()
							- myListener.getStartTimeForLISTENER_QUE().getTime()) / 1000;

					System.out.println(title);
					System.out.println(String.format(sFormat, myListener.getCntForLISTENER_QUE(),
							format.format(myListener.getStartTimeForLISTENER_QUE()),
							format.format(myListener.getLastTimeForLISTENER_QUE()), elapsedTime_s,
							(myListener.getCntForLISTENER_QUE() * 60) / elapsedTime_s));
				} catch (Exception e) {
					System.out.println("Start-EndTime is too short or no data, can't calculate.");
				}

				// Unlike the first block, failures here and in the next block print nothing.
				try {
					System.out.println("[ SEND_OK ]");

					int elapsedTime_s = (int) (myListener.getLastTimeForSEND_OK().getTime()
							- myListener.getStartTimeForSEND_OK().getTime()) / 1000;

					System.out.println(title);
					System.out.println(String.format(sFormat, myListener.getCntForSEND_OK(),
							format.format(myListener.getStartTimeForSEND_OK()),
							format.format(myListener.getLastTimeForSEND_OK()), elapsedTime_s,
							(myListener.getCntForSEND_OK() * 60) / elapsedTime_s));
				} catch (Exception e) {
				}

				// Counts sent lines over the span from the first queued line to the last sent
				// line.
				try {
					System.out.println("[ OVERVIEW ]");
					int elapsedTime_s = (int) (myListener.getLastTimeForSEND_OK().getTime()
							- myListener.getStartTimeForLISTENER_QUE().getTime()) / 1000;

					System.out.println(title);
					System.out.println(String.format(sFormat, myListener.getCntForSEND_OK(),
							format.format(myListener.getStartTimeForLISTENER_QUE()),
							format.format(myListener.getLastTimeForSEND_OK()), elapsedTime_s,
							(myListener.getCntForSEND_OK() * 60) / elapsedTime_s));
				} catch (Exception e) {
				}

				// Warns when the number of queued lines and the number of sent lines differ.
				if (!(myListener.getCntForLISTENER_QUE() == myListener.getCntForSEND_OK())) {
					System.out.println(
							"But, There is a difference between the counts of LISTENER_QUE and SEND_OK. You must check it.");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}
}
