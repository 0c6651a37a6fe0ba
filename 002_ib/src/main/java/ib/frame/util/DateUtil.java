package ib.frame.util;

import ib.frame.exception.SysException;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * <pre>
 *
 * 날짜/시간 관련 유틸리티
 *
 * </pre>
 */
public class DateUtil {

	/**
	 * <pre>
	 * 현재 시간을 지정한 형식의 문자열로 반환
	 * </pre>
	 */
	public static String getCurrentDateString(String pattern) throws SysException {
		try {
			return new SimpleDateFormat(pattern).format(new java.util.Date());
		} catch (IllegalArgumentException e) {
			throw new SysException("E900", "invalid date pattern : " + pattern, e);
		}
	}

	/**
	 * <pre>
	 * 현재 일자를 yyyyMMdd 형식으로 반환
	 * </pre>
	 */
	public static String getCurrentDateString() throws SysException {
		return getCurrentDateString("yyyyMMdd");
	}

	/**
	 * <pre>
	 * 시간(ms)을 지정한 형식의 문자열로 반환
	 * </pre>
	 */
	public static String convertToString(long millis, String pattern) {
		return new SimpleDateFormat(pattern).format(new java.util.Date(millis));
	}

	/**
	 * <pre>
	 * Timestamp 를 지정한 형식의 문자열로 반환 (null 이면 null)
	 * </pre>
	 */
	public static String convertToString(Timestamp ts, String pattern) {
		if (ts == null) {
			return null;
		}
		return convertToString(ts.getTime(), pattern);
	}

	/**
	 * <pre>
	 * 지정한 형식의 날짜 문자열을 시간(ms)으로 반환
	 * </pre>
	 */
	public static long getLongTime(String date, String pattern) throws SysException {
		try {
			return new SimpleDateFormat(pattern).parse(date).getTime();
		} catch (ParseException e) {
			throw new SysException("E900", "invalid date : " + date + " (" + pattern + ")", e);
		}
	}

	/**
	 * <pre>
	 * 시간(ms)에 분을 더한 시간(ms) 반환
	 * </pre>
	 */
	public static long addMinutes(long millis, int minutes) {
		return millis + (minutes * 60L * 1000L);
	}

	/**
	 * <pre>
	 * since 이후 interval(ms) 이 지났는지 여부
	 * </pre>
	 */
	public static boolean isPassedInterval(long now, long since, int interval) {
		return (now - since) >= interval;
	}

	/**
	 * <pre>
	 * 현재 시간이 작업시간(HH:mm ~ HH:mm, 종료는 24:00 까지 가능) 안에 있는지 여부
	 * 시작이 종료보다 늦으면 자정을 넘기는 구간으로 본다.
	 * </pre>
	 */
	public static boolean isWorkingTime(String start, String end) {
		Calendar cal = Calendar.getInstance();
		int now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
		int from = toMinutes(start);
		int to = toMinutes(end);

		if (from <= to) {
			return (now >= from) && (now < to);
		}
		return (now >= from) || (now < to);
	}

	private static int toMinutes(String hhmm) {
		return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
	}

	/**
	 * <pre>
	 * yyyyMMddHHmmss 문자열을 Timestamp 로 변환
	 * </pre>
	 */
	public static Timestamp convertToTimestamp(String date) {
		try {
			return new Timestamp(new SimpleDateFormat("yyyyMMddHHmmss").parse(date).getTime());
		} catch (ParseException e) {
			throw new IllegalArgumentException("invalid date : " + date, e);
		}
	}

	/**
	 * <pre>
	 * yyyyMMddHHmmss 문자열을 Timestamp 로 변환 (EMBP 요청시간, TTL)
	 * </pre>
	 */
	public static Timestamp convertToTimestampHMS(String date) {
		return convertToTimestamp(date);
	}

	/**
	 * <pre>
	 * 현재 시간의 Timestamp 반환
	 * </pre>
	 */
	public static Timestamp getCurrentTimeStamp() {
		return new Timestamp(System.currentTimeMillis());
	}
}
