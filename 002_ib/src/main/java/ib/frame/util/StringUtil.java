package ib.frame.util;

import ib.frame.exception.IBException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import java.util.Base64;

/** 
 * 문자열 제어를 위한 Utility클래스.
 */
public class StringUtil {
	// 빈 문자열  
	public static final String EMPTY_STRING = "";
	// 수신번호 마스킹 사용여부  
	public static String cfUseHidePersonalInfo = "0";
	
	
	// 이통사 속성값  
	public static final int CARRIER_ETC = 10000;
	public static final int CARRIER_SKT = 10001;
	public static final int CARRIER_KTF = 10002;
	public static final int CARRIER_LGT = 10003;
	public static final int CARRIER_NGM_MO   = 10008;  // 정회원 월정액 번호  

	/**
	 * DECS :  매개변수로 전달된 문자열을 대문자로 변환 
	 * null 이거나 빈 문자열이면 그대로 반환하고, 앞뒤로 공백이 있으면 공백은 제거한다.
	 * @param  as_str
	 * @return 
	 */
	public String toUpper(String as_str){

		if (as_str == null || as_str.equals("")) return as_str;
		as_str = as_str.toUpperCase().trim();
		return as_str;

	}

	/**
	 * nvl 빈 문자열에 대한 예외처리 수행, 단 앞뒤로 여백은 trim한다.
	 * @param as_str String, null을 포함하는 문자열
	 * @return String 앞뒤 공백이 trim된 문자열
	 */
	public static String nvl(String as_str){
		String ls_str = "";
		if (as_str != null) ls_str = as_str.trim();
		return ls_str;
	}
	
	/**
	 * 
	 * @param as_str String, null을 포함하는 문자열
	 * @return null 이면 빈 문자열 "", 아니면 그대로 반환
	 */
	public static String nvlNoTrim(String as_str){
		if (as_str == null) return "";
		return as_str;
	}

	/**
	 * byte[]형태의 문자열을 문자열로 변환, 빈 문자열에 대한 예외처리는 수행하지 않는다.
	 * @param as_str byte[]형태의 문자열
	 * @return String 앞뒤 공백이 trim된 문자열
	 */
	public static String nvl(byte[] as_str){
		String ls_str = new String(as_str);
		if (ls_str != null) ls_str = ls_str.trim();
		return ls_str;
	}

	/**
	 * byte[]형태의 문자열을 문자열로 변환, 빈 문자열에 대한 예외처리는 수행하지 않는다.
	 * @param as_str byte[]형태의 문자열
	 * @return String 앞뒤 공백이 trim된 문자열
	 */
	public static String nvl(byte[] as_str, int offset, int length){
		String ls_str = new String(as_str, offset, length);
		if (ls_str != null) ls_str = ls_str.trim();
		return ls_str;
	}	
	
	/**
	 * nvl 문자열 예외를 수행, 앞뒤로 여백은 trim한다.
	 * @param as_str String, null을 포함한 문자열
	 * @param au_nvl_str String, as_str 이 null 일 때 반환하는 문자열
	 * @return String 앞뒤 공백이 trim된 문자열
	 */
	public static String nvl(String as_str, String au_nvl_str){
		String ls_str = null;
		if (as_str != null) ls_str = as_str.trim();
		else ls_str = au_nvl_str.trim();

		return ls_str;
	}
	
	/**
	 * Y/N 값을 "예"/"아니오"로 변환한다. 그 외의 값은 빈 문자열을 반환한다.
	 * @return
	 */
	public static String convertYn(String ynStr) throws IBException {
		try {
			if(ynStr == null) {
				return "";
			} else if(ynStr.trim().toUpperCase().equals("Y")) {
				return "예";
			} else if(ynStr.trim().toUpperCase().equals("N")) {
				return "아니오";
			} else {
				return "";
			}
		} catch(Exception e) {
            throw new SysException("[StringUtil][convertYn]" + e.getMessage(), e);  
        }
	}
	
	/**
	 * 문자열을 지정한 길이(0x100 이상의 문자는 2로 계산)까지 자른다.
	 * @return
	 */
	public static String shortCutString(String str, int limit) throws IBException{
		try{
			if(str == null || limit < 4) return str;
			int len = str.length();
			int handleCount = 0;
			int point = 0;
			
			for(int i = 0 ; i < len && handleCount < limit ; i++){
				// Characters below 256 count as 1 and all others as 2. A character that would go
				// past limit ends the loop, so the result never counts more than limit. For
				// example, "ab가나" with limit 5 counts 1, 2, 4, and "나" would make 6, so the result
				// is "ab가". A limit below 4 returns str unchanged.
				if (((int)str.charAt(i)) < 256 && handleCount + 1 <= limit) handleCount++;
				else if (handleCount +2 <= limit) handleCount+=2;
				else break;
				point++;
			}
			
			if(point < len){
				str = str.substring(0, point);
			}
			return str;
			
		} catch(Exception e) {
            throw new SysException("[StringUtil][shortCutString]" + e.getMessage(), e);  
        }
		
	}
	
	
	/**
	 * 문자열 치환 작업 메소드
	 * @param strTarget 치환 대상 문자열
	 * @param strSearch 치환 대상 패턴
	 * @param strReplace 치환 결과 문자열
	 * @return String 치환 작업 결과 문자열
	 */
	public static String replace(String strTarget, String strSearch, String strReplace) throws IBException {
		
		String result = null;
		
		try {
			String strCheck = new String(strTarget);
			StringBuffer strBuf = new StringBuffer();
			
			// Each pass removes the text up to and including one match, so matches never overlap.
			// For example, replace("a.b.c", ".", "-") gives "a-b-c". An empty strTarget returns
			// "".
			while (strCheck.length() != 0) {
				int begin = strCheck.indexOf(strSearch);
				
				if (begin == -1) {
					strBuf.append(strCheck);
					break;
				}
				
				int end = begin + strSearch.length();
				strBuf.append(strCheck.substring(0, begin));
				strBuf.append(strReplace);
				strCheck = strCheck.substring(end);
			}
			
			result = strBuf.toString();
			return result;
		} catch(Exception e) {
            throw new SysException("[StringUtil][replace]" + e.getMessage(), e);  
        }
	}
	
	/**
	 * 문자열 삽입 작업 메소드
	 * @param strTarget 삽입 대상 문자열
	 * @param loc 삽입 위치
	 * @param strInsert 삽입할 문자열
	 * @return String 삽입 작업 결과 문자열
	 */
	public static String insert(String strTarget, int loc, String strInsert) throws IBException{
		String result = null;
		
		try {
			StringBuffer strBuf = new StringBuffer();
			int lengthSize = strTarget.length();
	
			if ( loc >= 0 ) {
				if( lengthSize < loc ) loc = lengthSize;
				strBuf.append(strTarget.substring(0, loc));
				strBuf.append(strInsert);
				strBuf.append(strTarget.substring(loc));
			} else {
				if( lengthSize < Math.abs(loc) ) loc = lengthSize*-1;
				strBuf.append(strTarget.substring(0, (lengthSize-1)+loc));
				strBuf.append(strInsert);
				strBuf.append(strTarget.substring((lengthSize-1)+loc));
			}
			
			result = strBuf.toString();
			return result;
		} catch (Exception e) {
            throw new SysException("[StringUtil][insert]" + e.getMessage(), e);  
        }
	}
	
	/**
	 * 문자열 삭제 작업 메소드
	 * @param strTarget 삭제 대상 문자열
	 * @param strDelete 삭제 패턴 문자열
	 * @return String 삭제 작업 결과 문자열
	 */
	public static String delete(String strTarget, String strDelete) throws IBException{
		return replace(strTarget, strDelete, "");
	}

	/**
	 * 문자열 분리 작업 메소드
	 * @param strTarget 분리할 문자열
	 * @param strDelim 구분자
	 * @param bContainNull 구분자 앞의 값 저장 여부
	 * @return String[] 분리된 문자열 저장 배열
	 */
	public static String[] split(String strTarget, String strDelim, boolean bContainNull)throws IBException {
		
		String[] resultStrArray = null;
		
		try {
			int index=0;
			// The array holds one slot more than the number of delimiters. With bContainNull true,
			// "a,,b" gives {"a","","b"} and "a," gives {"a",""}.
			resultStrArray = new String[search(strTarget, strDelim) + 1];
			String strCheck = new String(strTarget);
			
			while (strCheck.length() != 0) {
				int begin = strCheck.indexOf(strDelim);
				
				if (begin == -1) {
					resultStrArray[index] = strCheck;
					break;
				}
				int end = begin + strDelim.length();
				
				if (bContainNull) resultStrArray[index++] = strCheck.substring(0, begin);
				strCheck = strCheck.substring(end);
				
				if ((strCheck.length() == 0) && (bContainNull)) 
					resultStrArray[index] = strCheck;
			}
		} catch(Exception e) {
            throw new SysException("[StringUtil][split]" + e.getMessage(), e);  
        }
			
		return resultStrArray;
	}

	/** 명령코드 헤더 클래스 명 파싱 메소드
	 * @param strTarget 파싱할 문자열
	 * @return String 마지막 "." 뒤의 문자열
	 */
	public static String getCmdClass(String strTarget) throws IBException{
		
		String[] resultStrArray = null;

		int index=0;
		String strDelim = ".";
		boolean bContainNull = false;
		
		try {
			resultStrArray = new String[search(strTarget, strDelim) + 1];
			String strCheck = new String(strTarget);
			
			while (strCheck.length() != 0) {
				int begin = strCheck.indexOf(strDelim);
				
				if (begin == -1) {
					resultStrArray[index] = strCheck;
					break;
				}
				int end = begin + strDelim.length();
				
				if (bContainNull) resultStrArray[index++] = strCheck.substring(0, begin);
				strCheck = strCheck.substring(end);
				
				if ((strCheck.length() == 0) && (bContainNull)) 
					resultStrArray[index] = strCheck;
			}
		} catch(Exception e) {
            throw new SysException("[StringUtil][getCmdClass]" + e.getMessage(), e);  
        }
			
		// Slot 0 is written only when no delimiter remains, so it ends up holding the text after
		// the last ".". For example, "ib.cmd.Login" gives "Login".
		return resultStrArray[0].toString();
	}	
	
	/**
	 * 문자열 검색 작업 메소드
	 * @param strTarget 검색 대상 문자열
	 * @param strSearch 검색 패턴 문자열
	 * @return int 검출 회수
	 */
	public static int search(String strTarget, String strSearch) throws IBException {

		int result = 0;
		try {
			String strCheck = new String(strTarget);
			
			for(int i = 0; i < strTarget.length(); ){
				int loc = strCheck.indexOf(strSearch);
				if ( loc == -1 ) break;
				else {
					// Matches are counted without overlap, so search("aaa", "aa") is 1.
					result++;
					i = loc + strSearch.length();
					strCheck = strCheck.substring(i);
				}
		    }
		} catch (Exception e) {
            throw new SysException("[StringUtil][search]" + e.getMessage(), e);  
        }
		return result;
	}	
	
	/**
	 * Static 메소드로서 외부에서 또다른 클래스를 통해서 사용된다. 받아들이는 금액에 대해 콤마를 표시한다.
	 *
	 * @param inputMoney String 입력받는 금액
	 * @return String 콤마가 표시된 문자열금액
	 */
	public static String moneyMasking(String inputMoney) throws IBException{

		String money = "";
		String rMoney = "";
		String aStr = null;
		String bStr = null;

		try {
			if(inputMoney.startsWith("-")) {
				money = inputMoney.substring(1);
			} else {
				money = inputMoney;
			}
	
			// 소숫점 있을 경우 소숫점 이하는 별도로 저장한다.
			int spInt = money.indexOf(".");
			if(spInt != -1) {
				aStr = money.substring(0, spInt);
				bStr = money.substring(spInt, money.length());
			} else {
				aStr = money;
				bStr = "";
			}
	
			int aLen = aStr.length();
			if(aLen > 3) {
				for (int inx = 0; inx < aLen; inx++) {
					// A comma goes before each index whose remainder mod 3 equals aLen mod 3. For
					// "1234567" (aLen 7, remainder 1) commas go before indexes 1 and 4, giving
					// "1,234,567". For "123456" one comma goes before index 3.
					if(inx != 0 && inx % 3 == (aLen%3)) {
						rMoney += ",";
					}
	
					if(inx < aLen) {
						rMoney += aStr.charAt(inx);
					}
				}
			} else {
				rMoney = aStr;
			}// end if
		} catch(Exception e) {
            throw new SysException("[StringUtil][moneyMasking]" + e.getMessage(), e);  
        }
		
		if(inputMoney.startsWith("-")) {
			return "-" + rMoney + bStr;
		} else {
			return rMoney + bStr;
		}

	}
	
	/**
	 * 숫자 문자열에 세자리마다 콤마를 넣고 소숫점 이하 두자리로 맞춘다.
	 * @param varNumber String, 소숫점 하이픈이 포함된 문자열
	 * @return String 콤마 + 두자리 소숫점이 삽입된 문자열
	 */
	public static String addCommaAndZero(String varNumber) throws IBException {
		// 금액 문자열에 들어온 값이 12345.678이면 다음과 같이 처리한다.
		// Result : 12,345.67
		
		if(checkNull(varNumber))
			return "";

		try {
			int MinusIndex = varNumber.indexOf("-");
			boolean isMinus = false;
	
			if(MinusIndex > 0) return "-1";
			if(MinusIndex == 0) isMinus = true;
	
			int PointIndex = varNumber.indexOf(".");
			// A "-" anywhere but first, or a "-" directly followed by ".", returns "-1" rather
			// than throwing.
			if(PointIndex > -1 && MinusIndex > -1 && PointIndex - MinusIndex == 1) return "-1";
	
			String varUnderPoint = ""; //소수점이하의 문자를 저장하는 변수	
			String varOverPoint = ""; //소수점이전의 문자를 저장하는 변수
	
			if(PointIndex < 0) {
				varUnderPoint = ""; // 소수점 이하부분이 존재하지 않는 경우
				if(isMinus) {
					varOverPoint = varNumber.substring(1); // 소수점 이전부분의 문자열을 저장한다(-부분을 제외)
				} else {
					varOverPoint = varNumber;
				}// end if(isMinus)
			} else { // 그렇지 않은 경우 소수점 이하부분의 문자를 저장한다.
				varUnderPoint = varNumber.substring(PointIndex+1, varNumber.length());
				if(isMinus) {
					varOverPoint = varNumber.substring(1, PointIndex); // 소수점 이전부분의 문자열을 저장한다(-부분을 제외)
				} else {
					varOverPoint = varNumber.substring(0, PointIndex);
				}// end if(isMinus)
			}// end if(PointIndex < 0)
	
			int varLength = varOverPoint.length();
			int varCnt = 0;
			String varTempReturnNumber = ""; // return될 문자열 중간 임시 저장용 변수
	
			if(varLength == 0) varTempReturnNumber = "0";
			for(int inx = varLength-1; inx >= 0; inx--) { // 소수점 이전 부분의 문자열을 검색
				varCnt++;
				if(varCnt == 4) { // 3자리마다 "," 콤마를 생성, Result : 123,
					varTempReturnNumber = varOverPoint.substring(inx, inx+1)+","+varTempReturnNumber;
					varCnt = 1;
				} else {
					varTempReturnNumber = varOverPoint.substring(inx, inx+1)+varTempReturnNumber;
				}// end if(varCnt == 4)
			}// end for
	
			// varTempReturnNumber = 123,456~~ 상태가 된다.
			varLength = varTempReturnNumber.length();
			String varReturnNumber = "";
	
			for(int inx = 0; inx < varLength; inx++) {
				// Leading '0' characters of the integer part are dropped, so "007" gives "7". A
				// single "0" is kept because of the length-1 check.
				if(varTempReturnNumber.substring(inx, inx+1).equals("0") && varLength != 1) {
					continue;
				} else {
					varReturnNumber = varTempReturnNumber.substring(inx, varLength);
					break;
				}// end if
			}// end for
	
			// 소수점 이하의 문자열을 검색(2자리까지)
			// 12,345 는 12,345.00 이 될수 있게 끔 한다.
			if(varUnderPoint.length() == 0) {
				varReturnNumber = varReturnNumber+"."+"00";
			} else if(varUnderPoint.length() == 1) {
				varReturnNumber = varReturnNumber+"."+varUnderPoint+"0";
			} else {
				varReturnNumber = varReturnNumber+"."+varUnderPoint.substring(0, 2);
			}// end if(varUnderPoint.length() == 0)
	
			// 음수일 경우에 붙였던 - 를 문자열 변수에 붙여 준다.
			if(isMinus) varReturnNumber = "-" + varReturnNumber;
	
			return varReturnNumber;
		} catch(Exception e) {
            throw new SysException("[StringUtil][addCommaAndZero]" + e.getMessage(), e);  
        }
	}
	
	/**
	 * 문자열이 null 이거나 공백뿐인지 체크한다.
	 * @param toCheck String 체크하고자 하는 문자열
	 * @return 문자열이 null 또는 공백일 경우 true 아닐 경우 false
	 */
	public static boolean checkNull(String toCheck) throws IBException{
		
		String chkstr	= ""+toCheck;
		boolean is_Space	= true;

		// The null check is needed because ""+null is "null". Only ' ' counts as blank; tabs and
		// newlines do not.
		if(chkstr.equals("") || toCheck == null) {
			return true;
		} else {
			for(int j=0; is_Space && j<chkstr.length(); j++)
				if(!" ".equals(chkstr.substring(j,j+1))) is_Space = false;
		}// end if
		
		return is_Space;
	}


	public static boolean isJsp(String varUrl) throws IBException
	{
		if ( varUrl == null  ) return false;
		int varLen = varUrl.length();
		if( varLen < 4 ) return false;
		// The suffix check is case-sensitive, so ".JSP" returns false.
		if(varUrl.substring(varLen-4, varLen).equals(".jsp")) return true;
		return false;
	}


	// object 를 string으로 변환
	public static String objectFilterToString(Object o, String className) {
		String classNames = "Number BigDecimal BigInteger Byte Double Float Integer Long Short";

		if (o == null) {
			if (classNames.indexOf(className) != -1) {
				return "";
			} else {
				return "";
			}
		}
		
		if (o instanceof String) {
			if (((String) o).trim().length() == 0) {
				return "";
			} else {
				return (String) o;
			}
		} else if (o instanceof BigDecimal) {
			// DecimalFormat("#") prints no fraction digits and rounds half-even, so 2.5 gives "2"
			// and 3.5 gives "4". A BigDecimal passes through double first, so digits beyond double
			// precision are lost.
			DecimalFormat nf = new DecimalFormat("#");
			String ret = nf.format(((BigDecimal) o).doubleValue()); 

			return ret;
		} else if (o instanceof Double) {
			DecimalFormat nf = new DecimalFormat("#");
			String ret = nf.format(((Double) o).doubleValue()); 

			return ret;
		} else if (o instanceof Float) {
			DecimalFormat nf = new DecimalFormat("#");
			String ret = nf.format(((Float) o).floatValue()); 

			return ret;
		} else {
			return o.toString();
		}

	}

	public static String objectFilterToString(Object o) {
		String className;
		
		if(o == null) {
			className = "java.lang.String";
		} else {
			className = o.getClass().getName();
		}

		// This drops the first 10 characters, which is the package prefix for java.lang and
		// java.math names. For example, "java.math.BigDecimal" gives "BigDecimal".
		return objectFilterToString(o, className.substring(10));
	}
	
	/**
	 * String Array 로 분기 하여 param 존재 여부 확인
	 * @param source 구분자로 나열된 문자열
	 * @param param 체크할 파라미터
	 * @param div 구분자
	 * @return param이 source에 존재하면 true 없으면 false
	 */
	public static boolean existArr(String source, String param, String div){
		boolean result = false;

		if(source == null){
			return result;
		}

		if(param == null){
			return result;
		}

		// String.split takes div as a regular expression, so a delimiter such as "|" or "." must
		// be escaped. Items are not trimmed, so with "A, B" the param "B" does not match " B". The
		// comparison ignores case.
		String[] src = source.toUpperCase().split(div);

		for(int i = 0 ; i < src.length ; i++){
			if(param.toUpperCase().equals(src[i])){
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * String Array 로 분기 하여 param 존재 여부 확인 (구분자 ",")
	 * @param source 구분자로 나열된 문자열
	 * @param param 체크할 파라미터
	 * @return param이 source에 존재하면 true 없으면 false
	 */
	public static boolean existArr(String source, String param){
		return existArr(source, param, ",");
	}
	
	/**
	 * 메세지를 제한 바이트 수로 자름
	 * @param str 대상 메세지
     * @param i 제한 바이트 수
     * @param trail 메세지 제한 뒷마무리 문구
     * @return 처리된  메세지
	 */
	public static String cropByte(String str, int i, String trail) {
		if (str == null) return "";
		String tmp = str;
		try {
			if (tmp.getBytes("MS949").length > i) {
				int slen = 0;
				int blen = 0;
				// Characters above 127 count as 2 bytes. The loop stops once the next step would
				// reach i, so "abcdef" with i=4 keeps "abc", while "가나다" with i=4 keeps "가나". The
				// trail is appended after the cut and is not counted in i. If MS949 is
				// unavailable, str is returned uncut.
				while( (blen+1)<i ) {
					char c = tmp.charAt(slen++);
					blen++;
					if( (int)c>127 ) {
						blen++;
					}
				}
				tmp = tmp.substring(0,slen)+trail;
			}
		} catch (UnsupportedEncodingException e) {
		}
		return tmp;
	}
	
	/* 
	 * Description : html에서 사용할 수 있도록 변환처리
	 * @param html
	 * @return
	 */
	public static String htmlToInputValue(String html) throws IBException {
		String inputValue = "";
		if (html == null) return "";
	    
		inputValue = replace(html, "'", "&#145;");
		inputValue = replace(inputValue, "\"", "&#148;");
	    inputValue = replace(inputValue, "<", "&#060;");
	    inputValue = replace(inputValue, ">", "&#062;");
	    
	    
	    return inputValue;
	}
	
	/*
	 * Description : 개행 처리 <br>
	 * @param str
	 * @return
	 */
	public static String nl2Br(String str) throws IBException{
		String nl2Br = "";
		if(str == null) return "";
		nl2Br = replace(str,"\n","<br>");
		return nl2Br;
	}
	
	/*
	 * Description : 날짜 형식(YYYY.MM.DD)
	 * @param date
	 * @return
	 */
	public static String convDateFormat(String date) throws IBException {
		if (date == null || date.equals("")) return "";
		String convDate = "";
		date = replace(date,".","");
		// Dots are removed first, so "1234.56.78" and "12345678" both give "1234.56.78". Any other
		// length comes back with its dots removed.
		if (date != null && date.length() == 8){
			convDate = date.substring(0,4)+"."+date.substring(4,6)+"."+date.substring(6,8);
		}else{
			return date;
		}
		return convDate;
	}
	

	/**
		현재일 반환(구분자)
		@method getToDate
		@param  p : String-구분자
		@return 	: 현재일
	*/
	public static String getToDate(String p) {
		Calendar sc=Calendar.getInstance(Locale.KOREA);

		sc.add(Calendar.DATE,0);

		String year = String.valueOf(sc.get(Calendar.YEAR));

		String month = String.valueOf(sc.get(Calendar.MONTH));
		// Calendar.MONTH is 0-based, hence the +1 before padding to two digits.
		String sMonth = Integer.toString(Integer.parseInt(month)+1);
		if (sMonth.length() == 1) {
			month = "0" + sMonth;
		} else{
			month = sMonth;
		}

		String day = String.valueOf(sc.get(Calendar.DATE)); //monthday
		if( day.length() == 1 ) day = "0" + day;
		String sYear = year + p + month + p + day;
		return sYear;
	}

	/**
		현재 날짜,시간 출력
		@method getToDate
		@param	p : String-구분자 (사용하지 않음)
		@param	format : 형식 ( YYYYMMDD-hhmiss )
		@return 	: 날짜 시간
	*/
	public static String getToDate(String p, String format) throws IBException {
		Calendar LocalSc = Calendar.getInstance(Locale.KOREA);

		LocalSc.add(Calendar.DATE,0);

		String year = String.valueOf(LocalSc.get(Calendar.YEAR)).trim();
		String month = String.valueOf(LocalSc.get(Calendar.MONTH)).trim();
		String sMonth = Integer.toString(Integer.parseInt(month)+1).trim();
		String day = String.valueOf(LocalSc.get(Calendar.DATE)).trim(); //monthday
		String time = String.valueOf(LocalSc.get(Calendar.HOUR)).trim();
		String min = String.valueOf(LocalSc.get(Calendar.MINUTE)).trim();
		String sec = String.valueOf(LocalSc.get(Calendar.SECOND)).trim();

		if (sMonth.length() == 1) month = "0" + sMonth;
		else						month = sMonth;

		if (time.length() == 1) time = "0" + time;
		if (min.length() == 1 ) min = "0" + min;
		if (sec.length() == 1 ) sec = "0" + sec;

		if( day.length() == 1 )  day = "0" + day;

		// Tokens are replaced in this order. The values put in are digits, so a later token cannot
		// match inside them. hh takes Calendar.HOUR, which is the 0-11 hour within the half day.
		format = replace(format, "YYYY", year);
		format = replace(format, "MM", month);
		format = replace(format, "DD", day);

		format = replace(format, "hh", time);
		format = replace(format, "mi", min);
		format = replace(format, "ss", sec);

		return format;
	}
	
	/**
	 * @method renameUploadFile
	 * @param path 파일경로
	 * @param fname 파일명
	 * @return
	 */
	public static String renameUploadFile(String path, String fname) throws IBException{
		File sf =  new File(path + File.separator +  fname);
		File df; 
		String retFname = "";
		
		String saveFileName = "";
		String ext = "";
		
		// The check uses > 0 so a name whose only dot is the first character, such as ".env", is
		// treated as having no extension.
		if(fname.lastIndexOf(".") > 0){
		    saveFileName = fname.substring(0, fname.lastIndexOf("."));
		    ext = fname.substring(fname.lastIndexOf(".")+1);
		}else{
			saveFileName = fname;
		}
		
		try{
			while(true){
				// The name carries a timestamp with one-second resolution. If the rename fails
				// because that name is already taken, the loop retries until the next second
				// yields a free name. If the rename fails and no file exists at the target, an
				// IOException ends the loop.
				retFname = saveFileName + "-" + StringUtil.getToDate("", "YYYYMMDD-hhmiss") + "." + ext;
				df  = new File(path + "/" + retFname);
				if(sf.renameTo(df)) break;
				if(!df.exists()) throw new IOException("rename failed: " + df.getPath());
			}
		}catch(Exception e){
			throw new SysException("[StringUtil][renameUploadFile]" + e.getMessage(), e);
		}
		return retFname;
	}
	
	/**
	 * int num 의 자리수(digit)를 맞추어 왼쪽에서부터 0을 채운다.
	 * @param int num, int digit
	 * @return String
	 */
	public static String intToString(int num, int digit){
		String s_value = "";
		int ii = 0;

		s_value = Integer.toString(num);

		for(ii=s_value.length(); ii<digit; ii++)
		{
		s_value= "0".concat(s_value);
		}
		return s_value;
	}

	/*
	 * KSC5601 로 인코딩한 바이트를 8859_1 문자열로 변환해 돌려준다.
	 */
	public static String getBytes(String src)  
	{  
	String s1 = null;  
	try {  
	// Each KSC5601 byte becomes one 8859_1 character, so the string length equals the byte length.
	// kscToasc does the same, and ascToksc reverses it. An encoding failure here returns null.
	s1 = new String( src.getBytes("KSC5601") , "8859_1");  
	} catch(Exception e) {  

	}  
	return s1;  
	}  

	/*
	 * - src 의 i_begn ~ i_fnsh 까지 바이트 단위로 읽어 돌려 준다.
	 * 
	 * String src : 소스
	 * int i_begn : 시작점
	 * int i_fnsh : 종료점
	 */
	public static String substring(String src, int i_begn, int i_fnsh){
		int len = i_fnsh - i_begn;
		byte[] dest = new byte[i_fnsh-i_begn];
		// Offsets are byte positions in the platform default encoding, so a range can split a
		// multibyte character.
		System.arraycopy(src.getBytes(), i_begn, dest, 0, len);
		return new String(dest);
	}

	/*
	 * bytes[] 인 src 의 i_begn ~ i_fnsh 까지 읽어 돌려 준다.
	 * 
	 * byte[] src : 소스
	 */
	public static byte[] subbytes(byte[] src, int i_begn, int i_fnsh){
		int len = i_fnsh - i_begn;
		byte[] dest = new byte[i_fnsh-i_begn];
		System.arraycopy(src, i_begn, dest, 0, len);
		return dest;
	}
	
	/*
	 * 설  명 : 문자열의 길이를 바이트 단위로 반환
	 */
	public static int getByteLength(String str){
		int strlen = 0;
		strlen = str.getBytes().length;
		return strlen;
	}
	
	/*
	 * 설  명 : 문자열의 길이를 지정한 문자셋의 바이트 단위로 반환
	 */
	public static int getByteLength(String str, String strCharset) throws PduException {
		int strlen = 0;
		try {
			strlen = str.getBytes(strCharset).length;
		} catch (UnsupportedEncodingException e) {
            throw new PduException("[StringUtil][getByteLength]"+e.getMessage(), e);
        }
		return strlen;
	}

	/*
	 * 넘어오는 str 을 8859_1 에서 KSC5601 로 변환시킨다.
	 */
	public static String ascToksc(String str) {
		try {
			if(str == null) return "";
			return new String(str.getBytes( "8859_1" ), "KSC5601");
		} catch(Exception e) {
		}
		return str;
	}
	
	
	/*
	 * 넘어오는 str 을 KSC5601 에서 8859_1 로 변환시킨다.
	 */
	public static String kscToasc(String str) {
		try {
			if(str == null) return "";
			return new String(str.getBytes( "KSC5601"), "8859_1" );
		} catch(Exception e) {
		}
		return str;
	}
	/*
	 * 패킷통신용으로 string 값 끝에 Null 문자를 붙여 준다.
	 */
	public static String addNull(String str) {
		if(str == null) return str;
		// Appends one NUL terminator, so the length grows by one.
		str += '\0';
		return str;
	}

	/*
	 * 숫자 문자열에 val 을 더하고, 원래 자릿수만큼 앞에 0을 채운다.
	 * addStr(s) 는 1 을 더한다.
	 */
	public static String addStr(String s, int val)
	{
		String temp = "";

		if(s == null) return null;

		// The result keeps the input's width with leading zeros, so "0099" gives "0100", and it
		// grows only on carry, so "999" gives "1000". Non-numeric input throws
		// NumberFormatException.
		String plus = Long.toString(Long.parseLong(s) + val);

		if(s.length() > plus.length()) {
			for(int i=0; i<(s.length()-plus.length()); i++)
			{
				temp += "0";
			}

			return temp+plus;
		}

		return plus;
	}

	public static String addStr(String s)
	{
		return addStr(s, 1);
	}

	// 전화번호에서 숫자만 남긴다.
	public static String phoneFormat(String src) {
		String ret = "";

		// Input that is null or only whitespace gives "".
		if (src != null && src.trim().length() >= 1) {

			for (int i = 0; i < src.length(); i++) {
				char ch = src.charAt(i);
				if (Character.isDigit(ch)) {
					ret += ch;
				}
			}
		} else
			return "";

		return ret;
	}
	
	
	public static String callbackFormat(String src) {
		
		return src;
	}

	public static String getMoNum(String src, int carrier) {

		if (src != null && src.trim().length() >= 1) {

			if (carrier == CARRIER_SKT || carrier == CARRIER_KTF
					|| carrier == CARRIER_LGT || carrier == CARRIER_NGM_MO) {
	
				// For these carriers, a number starting with # or * yields its first 5 characters
				// here, and getEmoNum returns the rest from index 5. Such numbers must be at least
				// 5 characters long.
				if (src.startsWith("#") || src.startsWith("*"))
					return src.substring(0, 5);
				else
					return src.substring(0, src.length());
			} else if (carrier == CARRIER_ETC) {
				return src;
			} else
				return src;
		} else
			return "";
	}

	public static String getEmoNum(String src, int carrier) {

		if (src == null || src.length() < 1) {
			return "";
		}


		if (carrier == CARRIER_SKT || carrier == CARRIER_KTF
				|| carrier == CARRIER_LGT || carrier == CARRIER_NGM_MO) {

			if (src.startsWith("#") || src.startsWith("*"))
				return src.substring(5, src.length());
			else
				return "";
		} else if (carrier == CARRIER_ETC) {
			return "";
		} else
			return "";
	}

	// 파일명에 쓸 수 없는 문자와 비 출력 문자를 제거한다.
	public static final String getFileNameStrip(String src){
		try{
			// Removes \ / : * ? " < > |, then the control characters.
			String res = src.replaceAll("\\\\|\\/|\\:|\\*|\\?|\\\"|\\<|\\>|\\|","");		// 파일명 금지 문자 제거
			return removeNonPrintableChar(res);
		} catch(Exception e){
			return removeNonPrintableChar(src);
		}
	}
	
	
	// 비 출력키 제거 메소드
	public static String removeNonPrintableChar(String src){

		int srcLength = src.length();
		char[] oldChars = new char[srcLength+1];
		src.getChars(0, srcLength, oldChars, 0);
		// The extra NUL slot stops the skip loop below at the end of the string, so it needs no
		// length check. Characters below ' ' (tab, CR, LF and other control characters) are
		// dropped and everything from ' ' up is kept, so "a\tb" gives "ab". Surviving characters
		// are moved forward within the same array.
		oldChars[srcLength] = 0;  // add a NUL Char to protect index below
		int newLength = -1;
		while (oldChars[++newLength] >= ' ');  // skip non modified start
		for (int x = newLength; x < srcLength; x++) {
			char ch = oldChars[x];
			if (ch >= ' ') {
				oldChars[newLength] = ch;
				newLength++;
			}
		}
		return new String(oldChars, 0, newLength);
	}	

	/**
	 * BASE64 Encoding
	 * @param src
	 * @return
	 */
	public static String base64Encode(byte[] src){
		if(src == null) return "";
		// The MIME encoder breaks lines every 76 output characters, and the MIME decoder skips
		// characters outside the Base64 alphabet.
		return Base64.getMimeEncoder().encodeToString(src);
	}

	/**
	 * BASE64 Decoding
	 * @param src
	 * @return
	 */
	public static byte[] base64Decode(String src) throws IOException{
		// Null or empty input yields null, not an empty array.
		if(src == null || src.equals("")) return null;
		return Base64.getMimeDecoder().decode(src);
	}

	/**
	 * String fillChar(String, int, int, char)
	 * 지정한 자릿수 만큼 지정한 문자를 좌 또는 우로 채우는 함수.
	 * e.g. String s_value = StringUtil.fillChar("ABC", 10, 0, ' ');
	 *      -> little endian 형식으로 10개만큼 지정값으로 채운다.
	 *      -> "ABC       "
	 */
	public static String fillChar(String src, int digit, int align, char add)
	{
		String s_value = src;
		int ii = 0;

		ii=s_value.length();
		if(ii > digit)
		{
			return s_value.substring(0, digit);
		}

		for(ii=s_value.length(); ii<digit; ii++)
		{
			// An align of 0 pads on the right and 2 pads on the left. Any other align returns a
			// short src unpadded, and a longer src is always cut to digit.
			if(align==0)	 //little endian
				s_value= s_value.concat(add+"");
			else if(align==2)
				s_value= (add+"").concat(s_value);
		}
		return s_value;
	}

	/**
	 * String fillChar(int, int, int, char)
	 * 지정한 자릿수 만큼 지정한 문자를 좌 또는 우로 채우는 함수.
	 * e.g. String s_value = StringUtil.fillChar(123, 10, 0, ' ');
	 *      -> little endian 형식으로 10개만큼 지정값으로 채운다.
	 *      -> "123       "
	 * 
	 * @param src
	 * @param digit
	 * @param align
	 * @param add
	 * @return
	 */
	public static String fillChar(int src, int digit, int align, char add)
	{
		String s_value = Integer.toString(src);
		return fillChar(s_value, digit, align, add);
	}

	/**
	 * Trim spaces (and newlines) from the righthand end of a String. 
	 * Common Utility
	 */
	@SuppressWarnings("unused")
	public static String rtrim(String source) {
		if (source == null) {
			return "";
		}
		char[] val = source.toCharArray();
		int count = val.length;
		int len = val.length;
		int st = 0;
		int off = 0;
		// Every trailing character up to ' ' is removed, control characters included. st and off
		// stay 0, and an unchanged string is returned as the same instance.
		while ((st < len) && (val[off + len - 1] <= ' ')) {
			len--;
		}
		return ((st > 0) || (len < count)) ? source.substring(st, len) : source;
	}

	/**
	 * 문자열을 lineLength 글자마다 줄바꿈("\r\n")하여 반환.
	 * @param str		: 
	 * @param lineLength: 한 줄의 글자 수
	 * @return
	 */
	public static String getLinedString(String str, int lineLength) {
		String res = "";
		int len = str.length();
		int beginIndex = 0;
		// No line break follows the last piece, so "abcdef" with 3 gives "abc\r\ndef". lineLength
		// must be greater than 0.
		for (int endIndex = lineLength; endIndex < len; endIndex += lineLength) {
			res += str.substring(beginIndex, endIndex);
			res += "\r\n";
			beginIndex = endIndex;
		}
		res += str.substring(beginIndex, len);

		return res;
	}
	 
	 /**
	  * 문자열에서 숫자만 남겨서 IntType 으로 변환
	  * @param str
	  * @return
	  */
	 public static int parseIntIgnoreChar(String str)
	 {
		 // Every non-digit is removed, including a minus sign, so "a1b2" gives 12 and "-5" gives
		 // 5. Input with no digits throws NumberFormatException.
		 String strres = str.replaceAll("\\D","");
		 return Integer.parseInt(strres);
	 }


	/**
	 * byte 배열을 MD5 로 전환 (Hex-String 형식)
	 * @param data
	 * @return
	 */
    public static String getMD5HexString( byte[] data )  
    throws IBException {
    	StringBuilder str = new StringBuilder(); 
    	if ( data != null ) {  
	    	try {  
		        MessageDigest md5= MessageDigest.getInstance( "MD5");  
		        md5.update( data );  
		        byte[] digest = md5.digest();  
		        for( byte b : digest ) {  
		        	// Masking with 0xff makes each byte print as two lowercase hex digits, giving
		        	// a 32-character result. Null data gives "".
		        	str.append( String.format( "%02x", b&0xff));  
		        }  
	        } catch( NoSuchAlgorithmException e ) {
	        	throw new IBException(e.getMessage(), e);
	        }
    	}  
    	return str.toString(); 
    }
    
    /**
	 * 출력 디버깅 Function - String을 Hex-String 으로 만들어서 반환
     * @param str
     * @return
     */
    public static String string2HexString(String str) {
    	StringBuilder result = new StringBuilder();
    	for (int index = 0; index < str.length(); index++) {
    		// A newline and a tab precede every group of 16 characters, the first group included.
    		if ((index % 16) == 0) {
    			result.append("\n\t");
    		}
    		// Padding to 2 makes "a" print as "0a". Characters above 0xff print more than two hex
    		// digits.
    		result.append(fillChar(Integer.toHexString(str.charAt(index)), 2, true, '0')).append(" ");
    	}
    	return result.toString();
    }
    
    /**
     * String의 원하는 길이, 원하는 방향만큼 지정한 문자로 채우는 함수
     * (single byte 만 지원한다)
     * 
     * @param val
     * @param len
     * @param left
     * @param chr
     * @return
     */
    static public String fillChar(String val, int len, boolean left, char chr) {

    	String ret = val;
    	int size = val.length();
    	// This version never truncates. A value already at len or longer is returned as is.
    	if (size >= len) {
    		return val;
    	}
    	for (int index = 0; index < (len - size); index++) {
    		if (left) {
    			ret = chr + ret;
    		} else {
    			ret += chr;
    		}
    	}
    	return ret;
    }
    /**
	 * 개인정보를 포함하는 쿼리 및 통계에 있어서 번호를 보이지 않게 처리하기 위해 필요한 메소드
	 *   전화번호의 가운데 자리(3~4자리)를 * 로 바꾸어 리턴한다.
	 */
	public static String getMaskingPersonalInfo(String maskingInfo) {
		String frontPhNum = "";
		
		if(maskingInfo == null || "".equals(maskingInfo)){
			return "";
		}else{
			// The middle group (3 or 4 digits) is replaced by the same number of '*'. Dashes or
			// slashes are optional, so "010-1234-5678" gives "010-****-5678" and "01012345678"
			// gives "010****5678". Only the first match is masked, and input that does not match
			// is returned unchanged.
			String regex = "(0[013456789]{2,3}?|[2])(-?|//?)(\\d{3,4})(-?|//?)\\d{4}$";
			Matcher matcher = Pattern.compile(regex).matcher(maskingInfo);
			
			if(matcher.find()){
				String replaceTarget = matcher.group(3);
				
	            char[] c = new char[replaceTarget.length()];
	            Arrays.fill(c, '*');
	            maskingInfo = maskingInfo.substring(0, matcher.start(3)) + String.valueOf(c) + maskingInfo.substring(matcher.end(3));
			}
			frontPhNum = maskingInfo;
		}
		return frontPhNum;
	}
	
	
	public static void main(String[] args) throws IBException {
		byte[] bufContent ;
		String str0  ;
		String str1  ;		
			
		bufContent = ("?겨거바ㄴ").getBytes();
		str0 =  new String( bufContent, 2, bufContent.length-2 );
		str1 = new String(subbytes(bufContent, 2, bufContent.length)); 
		
		System.out.println(str0);
		System.out.println(str1);	
		
	}
	
}
