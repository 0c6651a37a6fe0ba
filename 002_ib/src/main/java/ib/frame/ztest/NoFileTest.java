/*
 * Prints the length that FileUtil.fileToBytes returns for the directory path attach_file/, then
 * whether that path is a directory, a file and exists. If fileToBytes throws, the checks are
 * skipped and the exception is printed.
 */
package ib.frame.ztest;

import ib.frame.file.FileUtil;

import java.io.File;

public class NoFileTest {

	public static void main(String[] args) {
		
		try {
			byte[] tcontent = FileUtil.fileToBytes("attach_file/");
			
			System.out.println("tcontent len = " + tcontent.length);
			
			File file = new File("attach_file/");
			
			System.out.println(file.isDirectory());
			System.out.println(file.isFile());
			System.out.println(file.exists());
		} catch (Exception e) {
			System.out.println("Exception occurrend. " + e.getMessage());
			e.printStackTrace();
		}
		
	}

	
}
