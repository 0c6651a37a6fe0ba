/*
 * Static helpers for copying, deleting, reading and writing files, plus string helpers that split
 * a file name at its last dot. Copies stream through a 1024-byte array into an 8192-byte buffered
 * output, and the two readers return a whole file as a byte array, wrapping I/O failures in
 * IBException. The delete helpers return quietly when the file is absent, and deletePastFile
 * prunes one directory by name pattern and age. saveFile calls makeDir first, so its directory
 * exists before the stream opens. No state is shared between calls.
 */
package ib.frame.file;

import ib.frame.exception.IBException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class FileUtil {

	public static boolean copyFile(String dir, String sourceFile, String targetFile, String imagePgm) throws FileNotFoundException, IOException { 
		boolean returnValue = false;
		
		FileInputStream oSourceFile = new FileInputStream(dir + "/" + sourceFile);
		BufferedInputStream oIn = new BufferedInputStream(oSourceFile);

		FileOutputStream oTargetFile = new FileOutputStream(dir + "/" + targetFile);
		BufferedOutputStream oOut = new BufferedOutputStream(oTargetFile, 8192);
		
		byte[] byteBuffers = new byte[1024];
		
		int iRead = 0;
		
		// read returns -1 at end of stream, which ends the loop; only the iRead bytes actually
		// read are written out.
		while((iRead = oIn.read(byteBuffers)) > 0){
			oOut.write(byteBuffers, 0, iRead);
		}
		
		oOut.close();
		oIn.close();
		
		oOut = null;
		oIn = null;
		returnValue = true;
		return returnValue;
	}
	

	/**
	 * Same copy as above, but both arguments are used as full paths with no directory joined in.
	 */
	public static boolean copyFile(String sourceFile, String targetFile) throws FileNotFoundException, IOException { 
		boolean returnValue = false;
		
		FileInputStream oSourceFile = new FileInputStream(sourceFile);
		BufferedInputStream oIn = new BufferedInputStream(oSourceFile);

		FileOutputStream oTargetFile = new FileOutputStream(targetFile);
		BufferedOutputStream oOut = new BufferedOutputStream(oTargetFile, 8192);
		
		byte[] byteBuffers = new byte[1024];
		
		int iRead = 0;
		
		while((iRead = oIn.read(byteBuffers)) > 0){
			oOut.write(byteBuffers, 0, iRead);
		}
		
		oOut.close();
		oIn.close();
		
		oOut = null;
		oIn = null;
		returnValue = true;
		return returnValue;
	}
	
	/**
	 * 파일을 삭제하는 메소드
	 * @param dir 삭제하고자 하는 파일 경로
	 * @param fileName 삭제하고자 하는 파일명
	 */
	public static void delFile(String dir, String fileName) {
		if (fileName == null || fileName.equals("")) return;
		
		String fullName = dir + "/" + fileName;
		// A non-empty fileName ending in '/' is skipped, e.g. "logs" + "/" + "sub/" gives
		// "logs/sub/", so nothing is deleted.
		if (fullName.charAt( fullName.length() - 1) != '/') {
			File delFile = new File(fullName);
			if (delFile.exists()) delFile.delete();
		}
	}

	public static void deleteFile(String dir, String fileName) {

		try {
			// dir and fileName are joined with no separator, so dir must end with one.
			File target = new File(dir + fileName);
			if (!target.exists()) {
				return;
			}
			target.delete();
		} catch (SecurityException e) {
		}
	}
	
	public static void deletePastFile(String dir, long dayBetween) {
		
		File parentFile = new File(dir);
		File[] list = parentFile.listFiles();
		if (list == null) {
			return;
		}
		
		long now = System.currentTimeMillis();
		
		for(int i=0; i<list.length; i++) {
			// Only names starting with "emma" or containing ".log." are considered; everything
			// else is skipped.
			if(!((list[i].getName().startsWith("emma")) || (list[i].getName().contains(".log.")))) {
				continue;
			}
			
			if(!list[i].isFile()) {
				continue;
			}
			
			long modified = list[i].lastModified();
			
			// Whole days elapsed, truncated: a file modified 50 hours ago gives 2, so with
			// dayBetween 2 it is kept until 72 hours have passed.
			int duration = (int)((now - modified) / (24 * 60 * 60 * 1000));
			
			if(duration > dayBetween) {
				list[i].delete();
			}
		}
		
		
	}
	
	/**
     * 파일을 저장하는 메소드
     * @param dir 파일을 저장할 경로
     * @param fileName 저장할 파일명
     * @param data 저장할 데이터
     * @throws Exception
     */
    public static void saveFile(String dir, String fileName, byte[] data) throws IOException, Exception {
        FileOutputStream fos = null;
        
        // Creates the directory first so the FileOutputStream below can be opened.
        makeDir(dir);  // 폴더가 없으면 폴더 생성
        
        try {
            // Same joining rule as deleteFile: dir needs a trailing separator.
            fos = new FileOutputStream(dir + fileName);
            fos.write(data);
            fos.flush();
        } catch (IOException e) {
            throw e;
        } finally {
            try {
                fos.close();
            } catch (Exception e) {}
        }
    }

    public static byte[] fileToBytes(String fileName) throws IBException {
    	FileInputStream fis = null;
    	ByteArrayOutputStream baos = null;
    	byte[] buf = null;
        try {
        	fis = new FileInputStream(fileName);
        	baos = new ByteArrayOutputStream();
        	int i = 0;
        	// Copies one byte per read call until -1.
        	while((i=fis.read()) != -1){
        		baos.write(i);
        	}
        	buf = baos.toByteArray();
        } catch (FileNotFoundException e) {
        	throw new IBException(e.getMessage(), e);
        } catch (IOException e) {
        	throw new IBException(e.getMessage(), e);
        } finally {
        	if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {}
            }
        	
        	if (baos != null) {
            	try {
            		baos.close();
            	} catch (Exception e) {}
        	}
        }
		return buf;
    }
    
    public static byte[] fileToBytes2(String fileName) throws IBException {
    	FileInputStream fis = null;
    	File file = null;
    	
    	byte[] buf = null;
        try {
    		file = new File(fileName);
    		// The length is taken before the file is opened and sets the size of the returned
    		// array.
    		int fileSize = (int)file.length();
    		
    		buf = new byte[fileSize];
    		
        	fis = new FileInputStream(fileName);
        	
        	int pos = 0;
        	// 10바이트 단위로 읽되, 파일이 그보다 작으면 파일 크기만큼만 읽는다
        	int size = fileSize < 10 ? fileSize : 10;
        	// Reads at most size bytes into buf at pos; once fewer than 10 remain, size shrinks to
        	// the remainder. For a 25-byte file: 10 (pos 10), 10 (pos 20, size 5), 5 (pos 25, size
        	// 0), then a zero-length read returns 0 and ends the loop.
        	while((size=fis.read(buf,pos,size)) > 0){
        		pos += size;
        		int temp = buf.length - pos;
        		if(temp < 10){
        			size = temp;
        		}
        	}
        } catch (FileNotFoundException e) {
        	throw new IBException(e.getMessage(), e);
        } catch (IOException e) {
        	throw new IBException(e.getMessage(), e);
        } finally {
        	if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {}
            }
        }
		return buf;
    }

    /**
     * 정렬한 후 제일 마지막 파일 명을 리턴
     * @param dir 정렬하고자 하는 파일 경로
     */
    public static String getSortedFile(String dir){
        File file = new File(dir);
        if(!file.exists()){
            // A missing directory is created, so list returns an empty array and the method
            // returns "".
            file.mkdirs();
        }
        String[] fileList = file.list();
        // Plain String ordering, so ["b.txt","a.txt","c.txt"] returns "c.txt".
        Arrays.sort(fileList);
        if(fileList.length > 0){
            return fileList[fileList.length-1];
        }else{
        	return "";
        }
    }

    /**
     * 디렉토리를 생성하는 메소드
     * @param dir
     */
    public static boolean makeDir(String dir) {
        boolean ret = true;
        File file = new File(dir);
        if (!file.exists()){
        	// false only when mkdirs fails; an existing path returns true without a check that it
        	// is a directory.
        	ret = file.mkdirs();
        }
        return ret;
    }
    
    /**
     * 파일의 확장자 구하기
     * @param fname
     * @throws IBException
     */
    public static String getExtName(String fname) throws IBException {
    	String ext = "";

    	if(fname.lastIndexOf(".") != -1) {
    		// Text after the last dot: "a.tar.gz" gives "gz", "name." gives "", and a name with no
    		// dot gives "".
    		ext = fname.substring(fname.lastIndexOf(".")+1);
    	}
    	
    	return ext;
    }
    
    /**
     * 파일 이름에서 확장자 제외하고 가져오기
     * @param fname
     * @throws IBException
     */
    public static String getNameWithoutExt(String fname) throws IBException {
    	String ext = "";

    	// Text before the last dot, e.g. "a.tar.gz" gives "a.tar"; a name with no dot is returned
    	// whole.
    	ext = fname.lastIndexOf(".") != -1 ? fname.substring(0,fname.lastIndexOf(".")) : fname;
    	
    	return ext;
    }
    
    /**
     * Prints each name in a fixed directory whose extension is "old".
     */
    public static void main(String[] args) throws IBException{
    	File dir = new File("C:\\Sample\\emma\\lib");
    	
    	String fileList[] = dir.list();
    	
    	for (String fileName : fileList) {
    		if(FileUtil.getExtName(fileName).equals("old")){
    			System.out.println(fileName);
    		}
    	}
    }
    
    
    public FileUtil(){};
}
