/*
 * Runs URLDecoder over input twice and prints both results, so percent-escapes that were
 * themselves encoded are only resolved on the second pass.
 */
package ib.frame.ztest;

import java.io.IOException;
import java.net.URLDecoder;

public class SerializableTestRead {

	public static void main(String[] args) 
						throws IOException, ClassNotFoundException {
		
		String input = "";
		
		String once = URLDecoder.decode(input);
		String twice = URLDecoder.decode(once);
		
		
		
		System.out.println(once);
		System.out.println(twice);
		
	}
}
