package ib.frame.util;

public class ValidationUtil {

	/**
	 * 주민등록번호 13자리 Checkdigit을 체크한다.
	 * @param SSN 13자리 주민등록번호
	 * @return Checkdigit의 성공여부 true / fail
	 */

	public static boolean checkSsnCheckDigit(String ssn){
		if(ssn == null || ssn.equals("") || ssn.length() != 13){
			return false;
		}else{
			int IDtot=0;
			String IDAdd="234567892345";
			// Weights 2 to 9, then 2 to 5, over the first 12 digits. A non-digit character throws
			// NumberFormatException.
			for(int inx=0;inx<12;inx++){
				IDtot=IDtot+Integer.parseInt(ssn.substring(inx,inx+1))*Integer.parseInt(IDAdd.substring(inx,inx+1));
			}

			// For example, a weighted sum of 100 gives 11 - 1 = 10, and 10 % 10 gives check digit
			// 0. Adding 2 first gives 2.
			IDtot=11-IDtot%11;

			// 7번째 자리가 5~8이면 보정값 2를 더한다.
			if (Integer.parseInt(ssn.substring(6, 7)) >= 5
					&& Integer.parseInt(ssn.substring(6, 7)) <= 8) {
				IDtot = IDtot + 2;
			}

			IDtot=IDtot%10;

			if(Integer.parseInt(ssn.substring(12,13))==IDtot){
				return true;
			}else{
				return false;
			}
		}
	}

	/**
	 * 주민등록번호 13자리의 생년월일이 유효한 날짜인지 체크한다.
	 * @param SSN 13자리 주민등록번호
	 * @return 날짜의 유효여부 true / fail
	 */

	public static boolean checkSsnDate(String ssn){
		if(ssn == null || ssn.equals("") || ssn.length() != 13){
			return false;
		}else{
			String ssnDate = ssn.substring(0,6);

			String yy = ssnDate.substring(0,2);

			char sex = ssn.charAt(6);

			// A 7th character of '1' or '2' means the 1900s; any other value is taken as the
			// 2000s.
			String pre_yy = "20";

			if( (sex == '1') || (sex == '2') ) {
				pre_yy = "19";
			}

			String totalyy = pre_yy + yy;

			int yyyy   = Integer.parseInt(totalyy);

			int mm     = Integer.parseInt(ssnDate.substring(2,4));

			int dd     = Integer.parseInt(ssnDate.substring(4,6));

			int day    = 0;

			// 월을 체킹한다.

			if( mm<1 || mm>12 ){
				return false;
			}

			// 1, 3, 5, 7, 8, 10, 12월은 31 일까지

			if( mm==1 || mm==3 || mm==5 || mm==7 || mm==8 || mm==10 || mm==12 )
			{
				day = 31;
			}

			// 4, 6, 9, 11월은 30일까지

			if( mm==4  || mm==6  || mm==9  || mm==11 )
			{
				day = 30;
			}

			// 윤년이면 2월엔 29일까지 윤년이 아니면 28일까지

			if(mm==2)
			{
				// Century years matter here. For example, "00" with '1' is 1900, so February has
				// 28 days, while with '3' it is 2000 and has 29.
				if( ((yyyy%4==0) && (yyyy%100!=0)) || (yyyy%400==0))
				{
					day = 29;
				}
				else
				{
					day = 28;
				}
			}

			// 일자를 Checking한다.

			if( dd>day )
			{
				return false;
			}

			return true;
		}
	}
	
	public static boolean isExceedByte(int size, String inputStr){
		// True only when the byte length is strictly greater than size, so equal length is
		// allowed.
		if(StringUtil.getByteLength(inputStr) > size){
			return true;
		}else{
			return false;
		}
	}
}
