/*
 * Hands out increasing long values kept in a file, so every instance opened on the same path, in
 * this or another process, shares one counter. The file holds two big-endian longs, the last
 * issued value and the maximum. next() takes a FileLock, reads both values, increments with
 * wrap-around, writes them back and releases the lock. Instances come only from the getNewInstance
 * factories, which create the directory and open the file.
 */
package ib.frame.collection;

import ib.frame.exception.SysException;
import ib.frame.file.FileUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * 이 클래스는 시퀀스를 구현하는 클래스이다. 동일한 이름으로 주어진 path에 존재하는 file은 같은 시퀀스를 가진다. 
 * 즉, 파일 load/store를 통해서 시퀀스값을 유지한다. 동기화는 파일lock을 사용한다
 *
 */
public class IBSequence {
	private static final int LONG_BYTE_LENGTH = 8;
	private static final long DEFAULT_INIT_VALUE = 1;
	private static final long DEFAULT_MAXIMUM_VALUE = 9999999999L;
	
	/**
	 * Sized for exactly the two longs in the file: the current value, then the maximum.
	 */
	private ByteBuffer buffer = ByteBuffer.allocate(LONG_BYTE_LENGTH*2);
	
	/**
	 * Cached copies, -1 until they are seeded or loaded; next() and nextValue() re-read them from
	 * the file because another process may have moved them.
	 */
	private long currentValue = -1;
	private long maxValue = -1;
	private String fileName = null;
	private RandomAccessFile seqFile = null;
    private FileChannel channel = null;
    private FileLock lock = null;
    
    public static IBSequence getNewInstance(String directory, String fileName) throws SysException {
    	return new IBSequence(directory, fileName, DEFAULT_INIT_VALUE, DEFAULT_MAXIMUM_VALUE);
    }
    
    public static IBSequence getNewInstance(String directory, String fileName, long initValue) throws SysException {
    	return new IBSequence(directory, fileName, initValue, DEFAULT_MAXIMUM_VALUE);
    }
    
    public static IBSequence getNewInstance(String directory, String fileName, long initValue, long maxValue) throws SysException {
    	return new IBSequence(directory, fileName, initValue, maxValue);
    }
    
	private IBSequence(String directory, String fileName, long initValue, long maxValue) throws SysException {
		// The directory and file name are joined as given, with no separator added.
		this.fileName = directory + fileName;
		FileUtil.makeDir(directory);
		open(initValue, maxValue);
	}
	
	synchronized private boolean open(long initValue, long maxValue) throws SysException {
		try {
			seqFile = new RandomAccessFile(fileName, "rw");
			channel = seqFile.getChannel();
			lock = channel.lock();
			
			// Only a new, empty file is seeded, and for an existing file initValue and maxValue
			// are ignored. Seeding with initValue - 1 makes the first next() return initValue.
			if(seqFile.length() < 1) {
				currentValue = initValue - 1;
				this.maxValue = maxValue;
				storeValues();
			}
		} catch(FileNotFoundException fe) {
			throw new SysException(fe.getMessage(), fe);
		} catch (IOException ioe) {
			throw new SysException(ioe.getMessage(), ioe);
		} finally {
			try {
				lock.release();
			} catch (IOException e) { }
		}
		return true;
	}
	
	private void loadVales() throws IOException {
		seqFile.seek(0);
		buffer.clear();
		channel.read(buffer);
		buffer.flip();
		currentValue = buffer.getLong();
		maxValue = buffer.getLong();
	}
	private void storeValues() throws IOException {
		seqFile.seek(0);
		buffer.clear();
		
		buffer.putLong(currentValue);
		buffer.putLong(maxValue);
		
		buffer.flip();
		channel.write(buffer);
	}
	
	/**
	 * 시퀀스를 구한다.
	 * @return
	 */
	synchronized public long next() throws SysException {
		try {
			lock = channel.lock();
			loadVales();
			// At the maximum the counter restarts at 1, not at initValue: with init 4 and max 5,
			// successive calls return 4, 5, 1, 2, 3, 4, 5, 1, 2.
			if(currentValue == maxValue) {
				currentValue = 0;
			}
			currentValue++;
			storeValues();
		} catch(IOException ioe) {
			throw new SysException(ioe.getMessage(), ioe);
		} finally {
			try {
				lock.release();
			} catch (IOException e) { }
		}
		return currentValue;
	}
	
	/**
	 * 다음 시퀀스를 구한다.
	 * @return
	 */
	synchronized public long nextValue() throws SysException {
		try {
			lock = channel.lock();
			loadVales();
		} catch(IOException ioe) {
			throw new SysException(ioe.getMessage(), ioe);
		} finally {
			try {
				lock.release();
			} catch (IOException e) { }
		}
		// Reads without storing anything, so repeated calls return the same number until next()
		// runs.
		return (currentValue + 1);
	}
	
	public static void main(String[] args) throws SysException {
		IBSequence seq = IBSequence.getNewInstance("/seq", "seq5.seq", 4, 5);
		System.out.println(seq.next());
		System.out.println(seq.next());
		System.out.println(seq.next());
		System.out.println(seq.next());
		System.out.println(seq.next());
		System.out.println(seq.next());
		System.out.println(seq.next());
		System.out.println(seq.next());
		System.out.println(seq.next());
	}
}
