package ib.frame.util;

/**
 * Class Name : CodeUtil
 * Description : 코드성 데이터 변환 유틸
 */
public class CodeUtil {
    /**
     * @MethodName : ptdCarrier
     * @param value
     * @return String
     */
    public static String ptdCarrier(int value){
		// 10000 and any unlisted value both map to "ETC".
		if (value == 10000){ // 이통사가 등록 기타일경우 
		    return "ETC";
		} else if (value == 10001) { // 이통사가 SKT일경우
		    return "SKT";
		} else if (value == 10002) { // 이통사가 KTF일경우
		    return "KTF";
		} else if (value == 10003) { // 이통사가 LG텔레콤일경우
		    return "LGT";
		}else {  // 기본 값처리를 기타로 할당
		    return "ETC";
		}
    }
    
    /**
     * @MethodName : getStrPriority
     * @param value
     * @return String
     */
    public static String getStrPriority(int value){
		// Any value other than 2 or 3, including 0 and negatives, maps to "S".
		if (value == 1){ // 기본적인 할당 값은 S로 한다.
		    return "S";
		} else if (value == 2) {
		    return "F";
		} else if (value == 3) { 
		    return "VF";
		} else {
		    return "S";
		}
    }
}
