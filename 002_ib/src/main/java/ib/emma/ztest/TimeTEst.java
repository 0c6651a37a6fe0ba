/*
 * Prints the current time in milliseconds since the epoch.
 */
package ib.emma.ztest;

public class TimeTEst {

	public static void main(String args[]){

		System.out.println(System.currentTimeMillis());
	}
}
