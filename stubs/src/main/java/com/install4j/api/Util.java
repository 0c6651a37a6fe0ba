// Stand-in for install4j's API: only what the installer scripts in 001_part call (no install4j here).
package com.install4j.api;

public class Util {

	public static boolean isWindows() {
		return System.getProperty("os.name", "").startsWith("Windows");
	}
}
