/*
 * Builds fixed-width text records by wrapping a StringBuilder and exposing it as a CharSequence.
 * Its width-taking append overloads pad or cut each value to an exact byte count before appending,
 * and integers go through the same routine after conversion to decimal text.
 */
package ib.frame.util;

public class IBAsciiStringBuilder implements CharSequence {

	// vars
	
	private StringBuilder builder = null;
	
	// constructor...
	
	public IBAsciiStringBuilder(){
		builder = new StringBuilder();
	}
	
	// methods
	
	public void append(char c){
		builder.append(c);
	}
	
	/**
	 * Pads the decimal text with spaces to len bytes or cuts it to len; for example 2123 with len
	 * 6 appends "2123  ".
	 */
	public void append(int value, int len){	
		builder.append(fillChar(value, len, ' '));
	}
	
	public void append(String value){
		builder.append(value);
	}
	
	public void append(String value, int len){	
		builder.append(fillChar(value, len, ' '));
	}
	
	public void append(CharSequence s, int start, int end){
		builder.append(s, start, end);
	}
	
	@Override
	public char charAt(int index) {
		return builder.charAt(index);
	}

	@Override
	public int length() {
		return builder.length();
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return builder.subSequence(start, end);
	}

	@Override
	public String toString() {
		return builder.toString();
	}
	
	/**
	 * Works on bytes in the platform default charset, not chars: a source longer than n bytes is
	 * cut at n, which can split a multi-byte character, and a shorter one is filled up to n with
	 * the bytes of add; a negative n makes the allocation throw.
	 */
	private static String fillChar(String src, int n, char add){
		
	      byte[] b_value = src.getBytes();
	      byte[] b_add = String.valueOf(add).getBytes();
	      byte[] b_result = new byte[n];

	      int cnt = 0;
	      int ii = 0;

	      ii = b_value.length;
	      if(ii > n){return new String(b_value, 0, n);}

	      System.arraycopy(b_value, 0, b_result, 0, ii);

	      ii = b_value.length;

	      // cnt cycles through the pad bytes, so a pad character that encodes to several bytes is
	      // laid down as its byte sequence repeated.
	      for(cnt=0; ii<n; ii++){
	          b_result[ii] = b_add[cnt%b_add.length];
	          cnt++;
	      }

	      return new String(b_result);

	}

	private static String fillChar(int src, int digit, char add){

	  String s_value = Integer.toString(src);
	  return fillChar(s_value, digit, add);
 
	}
	
	/**
	 * Manual demo that prints a parsed number plus 100 and two padded results.
	 */
	public static void main(String[] args){
		
		String src = "90  ".trim();
		
		int value = Integer.parseInt(src);
		
		System.out.println(value + 100);
		
		String str = "";
		System.out.println(fillChar(str, 12, '노'));
		
		int i = 2123;
		System.out.println(fillChar(i, 12, ' '));
	}

}
