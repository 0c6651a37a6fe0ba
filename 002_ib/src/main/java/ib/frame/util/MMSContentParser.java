package ib.frame.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * @description: MMS 메시지를 text 메시지로 바꾼다.<br>
 * 
 * 
 */
public class MMSContentParser {

	// Class Constants

	// carrior numbers.
	public final static int CARRIOR_NUM_SKT = 10001;
	public final static int CARRIOR_NUM_KTF = 10002;
	public final static int CARRIOR_NUM_LGT = 10003;
	public final static int CARRIOR_NUM_ETC = 10000;

	private final static String[][] STR_REPLACEMENT = { { " +", " " }, // 특수치환 1 - 공백문자변경
			{ "&quot;?", "\"" }, // 특수치환 2 - Dequot
			{ "(?i)<br\\s*/?>", "\n" },	// 줄바꿈 태그
			{ "<[^>]*>", "" },			// 나머지 태그 제거
			{ "&lt;", "<" },
			{ "&gt;", ">" },
			{ "&nbsp;", " " },
			{ "&amp;", "&" },
	};

	private final static int STR_REPLACEMENT_NUM = STR_REPLACEMENT.length;

	private final static String bodyregexp = "(?is)<body[^>]*>.*</body>";

	private final static Pattern ptrnbody = Pattern.compile(bodyregexp);

	// methods

	/**
	 * This method is used to mms encoding string to text contun from encoding
	 * carrior.<br>
	 * 
	 * @param mmscontents
	 *            - contents of mms message by mms packet.<br>
	 * @param carriernum
	 *            - encoding carrior numer.<br>
	 * @return contents from parsing mms contents.<br>
	 * 
	 */
	public final static String mms2string(String mmscontents, int carriernum) {

		String res = null;

		switch (carriernum) {
		case CARRIOR_NUM_ETC:
			res = parseETC(mmscontents);
			break;
		case CARRIOR_NUM_SKT:
			res = parseSKT(mmscontents);
			break;
		case CARRIOR_NUM_KTF:
			res = parseKTF(mmscontents);
			break;
		case CARRIOR_NUM_LGT:
			res = parseLGT(mmscontents);
			break;
		default:
			res = parseETC(mmscontents);
			break;
		}

		return res;
	}

	// private methods .

	private final static String parseSKT(String mmscontents) {

		String res = null;

		res = getBodyContentsExp(mmscontents);

		return res;
	}

	private final static String parseKTF(String mmscontents) {

		String res = null;

		res = getBodyContentsExp(mmscontents);

		return res;
	}

	private final static String parseLGT(String mmscontents) {

		String res = null;

		res = getBodyContentsExp(mmscontents);

		return res;
	}

	private final static String parseETC(String mmscontents) {

		String res = null;

		res = getBodyContentsExp(mmscontents);

		return res;
	}

	private final static String getBodyContentsExp(String mmscontents) {

		Matcher match = ptrnbody.matcher(mmscontents);

		if (!match.find()) {
			return null;
		}

		String res = match.group();

		for (int idx = 0; idx < STR_REPLACEMENT_NUM; idx++) {
			res = res.replaceAll(STR_REPLACEMENT[idx][0], STR_REPLACEMENT[idx][1]);
		}

		return res;
	}
}
