/*
 * Removes markup by deleting every span from a "<" to the nearest following ">", keeping the text
 * between tags. main strips a sample and prints it shortened.
 */
package ib.frame.util;

import ib.frame.exception.IBException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTMLUtil {

    /**
     * The lazy quantifier stops at the first ">", and the \s alternative lets a tag cross line
     * breaks.
     */
    private static Pattern p = Pattern.compile("<(?:.|\\s)*?>");
    
    public static String stripHTML(String htmlStr) {
        
        Matcher m = p.matcher(htmlStr);
        return m.replaceAll("");
    }
    
    
    public static void main(String[] args) throws IBException {
        
        String html = "<FONT COLOR=\"#OB333C\" >하안녕삼dd호카ddddddddddddddddddd<FONT>dddddddddddddddd<B>dddddddddddddddddddd</B>ddd<FONT COLOR=\"#993333\">dddddddddddddddddddd<B>dddddddddddddd</B></FONT></FONT></FONT>";
        
        String plain = HTMLUtil.stripHTML(html);
        
        System.out.println(plain);
        
        String shorted = StringUtil.shortCutString(plain, 7);

        System.out.println(shorted);
        
    }
    
}
