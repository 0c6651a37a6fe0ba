/*
 * Converts arbitrary objects to booleans, numbers and strings. Except toBoolean(String), each
 * method falls back to false, zero or an empty string on null or unparseable input instead of
 * throwing. Number conversions take Number instances through their xxxValue methods. Everything
 * else goes through toString(Object), which trims the text and uses only the first element of an
 * array, then through StringUtil.replace with "," and "", then the matching parse call. The
 * wrapper-returning variants return zero objects for null input, never null.
 */
package ib.frame.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;

/**
 * Class Name : ConvertUtil
 * Description : 데이터 변환 Util   
 */
public class ConvertUtil {

    /**
     * @MethodName : toBoolean
     * @param obj
     * @return boolean
     */
    public static boolean toBoolean(Object obj) {
        boolean value = false;

        if (obj == null) {
            value = false;
        } else {
            try {
                // Boolean's string constructor gives true only for "true" in any letter case.
                // After trimming, " TRUE " is therefore true, while "1", "yes" or an Integer 1 are
                // false.
                value = (new Boolean(toString(obj))).booleanValue();
            } catch (Exception e) {
                value = false;
            }
        }

        return value;
    }

    /**
     * @MethodName : toBoolean
     * @param value
     * @return
     * boolean
     */
    public static boolean toBoolean(String value) {

        // Only the exact text "1" counts as true, unlike toBoolean(Object), where "1" is false. A
        // null argument throws NullPointerException from equals. An argument typed as String
        // selects this overload; one typed as Object selects the other.
        boolean ret = value.equals("1");

        return ret;
    }

    /**
     * @MethodName : toInt
     * @param obj
     * @return int
     */
    public static int toInt(Object obj) {
        int value = 0;

        if (obj == null) {
            value = 0;
        } else if (obj instanceof Number) {
            // intValue truncates toward zero and keeps only the low 32 bits. A Double 3.9
            // therefore gives 3, and a Long 4294967297 gives 1.
            value = ((Number) obj).intValue();
        } else {
            try {
                // A value that is not a Number goes through toString(Object) and
                // StringUtil.replace(..., ",", "") before parseInt. A string "12.5" fails to parse
                // and becomes 0, although a Double 12.5 would give 12.
                value = Integer.parseInt(StringUtil.replace(toString(obj), ",", ""));
            } catch (Exception e) {
                value = 0;
            }
        }

        return value;
    }

    /**
     * @MethodName : toInteger
     * @param obj
     * @return Integer
     */
    public static Integer toInteger(Object obj) {
        Integer value = null;

        if (obj == null) {
            // Null becomes a zero Integer, never null, so callers can unbox the result without a
            // check.
            value = new Integer(0);
        } else if (obj instanceof Integer) {
            // An Integer comes back as the same instance; other Number types are narrowed as in
            // toInt.
            value = (Integer) obj;
        } else if (obj instanceof Number) {
            value = new Integer(((Number) obj).intValue());
        } else {
            try {
                value = new Integer(StringUtil.replace(toString(obj), ",", ""));
            } catch (Exception e) {
                value = new Integer(0);
            }
        }

        return value;
    }

    /**
     * @MethodName : tolong
     * @param obj
     * @return long
     */
    public static long tolong(Object obj) {
        long value = 0;

        if (obj == null) {
            value = 0;
        } else if (obj instanceof Number) {
            value = ((Number) obj).longValue();
        } else {
            try {
                // Follows the same fallback as toInt at 64-bit width: text outside the long range
                // or containing a decimal point yields 0L.
                value = Long.parseLong(StringUtil.replace(toString(obj), ",", ""));
            } catch (Exception e) {
                value = 0L;
            }
        }

        return value;
    }

    /**
     * @MethodName : toLong
     * @param obj
     * @return Long
     */
    public static Long toLong(Object obj) {
        Long value = null;

        if (obj == null) {
            value = new Long(0);
        } else if (obj instanceof Long) {
            value = (Long) obj;
        } else if (obj instanceof Number) {
            value = new Long(((Number) obj).longValue());
        } else {
            try {
                value = new Long(StringUtil.replace(toString(obj), ",", ""));
            } catch (Exception e) {
                value = new Long(0);
            }
        }

        return value;
    }

    /**
     * @MethodName : tofloat
     * @param obj
     * @return float
     */
    public static float tofloat(Object obj) {
        float value = 0;

        if (obj == null) {
            value = 0;
        } else if (obj instanceof Number) {
            value = ((Number) obj).floatValue();
        } else {
            try {
                // Float.parseFloat also accepts forms such as "1e3", "NaN" and "Infinity", so
                // these pass through as values instead of becoming 0.
                value = Float.parseFloat(StringUtil.replace(toString(obj), ",", ""));
            } catch (Exception e) {
                value = 0;
            }
        }

        return value;
    }

    /**
     * @MethodName : toFloat
     * @param obj
     * @return Float
     */
    public static Float toFloat(Object obj) {
        Float value = null;

        if (obj == null) {
            value = new Float(0);
        } else if (obj instanceof Float) {
            value = (Float) obj;
        } else if (value instanceof Number) {
            value = new Float(((Number) obj).floatValue());
        } else {
            try {
                // An object that is not a Float reaches this string parse; for example, an Integer
                // 7 becomes "7" and then 7.0.
                value = new Float(StringUtil.replace(toString(obj), ",", ""));
            } catch (Exception e) {
                value = new Float(0);
            }
        }

        return value;
    }

    /**
     * @MethodName : todouble
     * @param obj
     * @return double
     */
    public static double todouble(Object obj) {
        double value = 0;

        if (obj == null) {
            value = 0;
        } else if (obj instanceof Number) {
            value = ((Number) obj).doubleValue();
        } else {
            try {
                value = Double.parseDouble(StringUtil.replace(toString(obj), ",", ""));
            } catch (Exception e) {
                value = 0;
            }
        }

        return value;
    }

    /**
     * @MethodName : toDouble
     * @param obj
     * @return Double
     */
    public static Double toDouble(Object obj) {
        Double value = null;

        if (obj == null) {
            value = new Double(0);
        } else if (obj instanceof Double) {
            value = (Double) obj;
        } else if (obj instanceof Number) {
            value = new Double(((Number) obj).doubleValue());
        } else {
            try {
                value = new Double(StringUtil.replace(toString(obj), ",", ""));
            } catch (Exception e) {
                value = new Double(0);
            }
        }

        return value;
    }

    /**
     * @MethodName : toBigDecimal
     * @param obj
     * @return BigDecimal
     */
    public static BigDecimal toBigDecimal(Object obj) {
        BigDecimal value = null;

        if (obj == null) {
            value = new BigDecimal(0);
        } else if (obj instanceof BigDecimal) {
            value = (BigDecimal) obj;
        } else if (obj instanceof Double) {
            // A Double is converted from its exact binary value, so Double 0.1 yields
            // 0.1000000000000000055511151231257827021181583404541015625, whereas the String "0.1"
            // on the string path yields exactly 0.1. Integer and other Number types go through
            // their string form.
            value = new BigDecimal(((Double) obj).doubleValue());
        } else {
            try {
                value = new BigDecimal(StringUtil.replace(toString(obj), ",", ""));
            } catch (Exception e) {
                value = new BigDecimal(0);
            }
        }

        return value;
    }

    /**
     * @MethodName : toString
     * @param obj
     * @return String
     */
    public static String toString(Object obj) {
        String value = null;
        
        try {
        	Class<?> c = obj.getClass();
	        if (obj == null) {
	            value = "";
	        } else if (c.isArray()) {
	            int length = Array.getLength(obj);
	
	            if (length == 0) {
	                value = "";
	            } else {
	                Object item = Array.get(obj, 0);
	
	                if (item == null) {
	                    value = "";
	                } else {
	                    value = item.toString().trim();
	                }
	            }
	        } else {
	            // This trim is why the numeric converters accept padded input such as " 42 ".
	            value = obj.toString().trim();
	        }
        } catch(Exception e) {
            // Null input, and any exception from the object's or element's toString(), end here as
            // an empty string.
            value = "";
        }
        return value;
    }

    /**
     * @MethodName : toStringNoTrim
     * @param obj
     * @return String
     */
    public static String toStringNoTrim(Object obj)
    {
        String value = null;
        try {
        	Class<?> c = obj.getClass();
	        if(obj == null)
	        {
	            value = "";
	        } else
	        if(c.isArray())
	        {
	            int length = Array.getLength(obj);
	            if(length == 0)
	            {
	                value = "";
	            } else
	            {
	                Object item = Array.get(obj, 0);
	                if(item == null)
	                {
	                    value = "";
	                } else
	                {
	                    // Applies the same element-0 and empty-string rules as toString(Object)
	                    // but keeps whitespace, so " a " stays " a ".
	                    value = item.toString();
	                }
	            }
	        } else
	        {
	            value = obj.toString();
	        }
        } catch( Exception e ) {
            value = "";
        }
        return value;
    }

    
    /**
     * @MethodName : toString
     * @param iValue
     * @return String
     */
    public static String toString(int iValue)
    {
        String value = null;
        try {  
            // These primitive overloads take priority over toString(Object) when a primitive is
            // passed, so no boxing, array handling or trimming takes place.
            value = String.valueOf(iValue).toString();
        } catch(Exception e) {
            value = "";
        }
        return value;
    }
    
    /**
     * @MethodName : toString
     * @param iValue
     * @return String
     */
    public static String toString(long iValue)
    {
        String value = null;
        try {  
            value = String.valueOf(iValue).toString();
        } catch(Exception e) {
            value = "";
        }
        return value;
    }
    
    /**
     * @MethodName : toString
     * @param iValue
     * @return String
     */
    public static String toString(float iValue)
    {
        String value = null;
        try {  
            // Output follows Float.toString, e.g. 1.0f gives "1.0" and 1e10f gives "1.0E10".
            value = String.valueOf(iValue).toString();
        } catch(Exception e) {
            value = "";
        }
        return value;
    }
    
    /**
     * @MethodName : toString
     * @param iValue
     * @return String
     */
    public static String toString(double iValue)
    {
        String value = null;
        try {  
            value = String.valueOf(iValue).toString();
        } catch(Exception e) {
            value = "";
        }
        return value;
    }
}
