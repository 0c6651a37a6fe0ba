/*
 * Reads the header of a file-backed queue to expose its head, tail and entry count. The header is
 * the first 20 bytes: an 8-byte code name, then big-endian ints for head, tail and size at offsets
 * 8, 12 and 16. The constructor opens the file and writes a fresh header if it is empty. Each
 * synchronized getter then takes an exclusive file lock, rereads the header and releases the lock,
 * while the ByAsync getters return whatever the last read left in memory.
 */
package ib.frame.collection.monitor;

import ib.frame.exception.SysException;
import ib.frame.file.FileUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monitor for a file-based queue, reading its head, tail and size.
 */
class IBQueMonitor {

	private Logger		_log = LoggerFactory.getLogger(IBQueMonitor.class);

	final String		DEFAULT_QUEDIR = "que/";
	final int			QUEUE_READ_TIMEOUT = 60000;
	final int			QP_CODENAME = 0;
	final int			QP_HEAD = 8;
	final int			QP_TAIL = 12;
	final int			QP_SIZE = 16;
	final int			QUE_HEAD_SIZE = 20;
	final int			SIZE_UINT32 = 4;
	
	private String				parentPath = null;	
	private String				queName = null;
	private RandomAccessFile	queFile = null;
	private FileChannel			queChannel = null;
	private FileLock			lock = null;
	
	/**
	 * One reusable 20-byte buffer for both reading and writing the header; every use clears it
	 * first.
	 */
	private ByteBuffer		headBuf = ByteBuffer.allocateDirect(QUE_HEAD_SIZE);
	private byte[]			codeName = "INFOBANK".getBytes();
	
	private int				ulHead, ulTail, ulSize;
	
	/**
	 * Ensures a que/ directory under the working directory exists, then opens ./ followed by the
	 * given name.
	 */
	public IBQueMonitor(String fileName) throws SysException {
	
		this.queName = fileName;
		this.parentPath = "./";
		
		FileUtil.makeDir(DEFAULT_QUEDIR);
		open();
	}
	
	public IBQueMonitor(String path, String fileName) throws SysException {
		
		this.queName = fileName;
		this.parentPath = path;
		
		FileUtil.makeDir(parentPath + DEFAULT_QUEDIR);
		open();
	}
	
	/**
	 * Seeks to 0 first because the channel shares its position with queFile; the head and tail
	 * defaults of 20 are replaced once the read fills the buffer.
	 */
	private boolean loadHeadTail() throws IOException {
		this.headBuf.clear();
		this.ulTail = QUE_HEAD_SIZE;
		this.ulHead = QUE_HEAD_SIZE;
		
		this.queFile.seek(0);
		this.queChannel.read(this.headBuf);
		this.headBuf.flip();
		this.headBuf.position(QP_HEAD);
		
		this.ulHead = this.headBuf.getInt();
		this.ulTail = this.headBuf.getInt();
		this.ulSize = this.headBuf.getInt();
		
		return true;
	}
	
	private boolean storeHeadTail() throws IOException {
		
		this.headBuf.clear();
		
		this.headBuf.put(this.codeName);
		this.headBuf.putInt(this.ulHead);
		this.headBuf.putInt(this.ulTail);
		this.headBuf.putInt(this.ulSize);
		
		this.headBuf.flip();
		
		this.queFile.seek(0);
		this.queChannel.write(this.headBuf);
		
		return true;
	}
	
	private boolean initHeadTail() throws IOException {
		this.ulTail = QUE_HEAD_SIZE;
		this.ulHead = QUE_HEAD_SIZE;
		this.ulSize = 0;
		// Sets the file to exactly the header length, with head and tail both at byte 20 and size
		// 0, the state of an empty queue.
		this.queFile.setLength(QUE_HEAD_SIZE);
		return storeHeadTail();
	}

	public synchronized boolean open() throws SysException {
		try {
			queFile = new RandomAccessFile(parentPath + queName, "rw");
			queChannel = queFile.getChannel();
			this.lock = queChannel.lock();
			// Only a zero-length file gets a new header; an existing header is left as it is.
			if(queFile.length() < 1){
				initHeadTail();
			}
		} catch (FileNotFoundException fe) {
			throw new SysException(fe.getMessage(), fe);
		} catch (IOException ie) {
			throw new SysException(ie.getMessage(), ie);
		} finally {
			// The lock is held only while opening and checking length, and is released even when
			// opening fails.
			try{
				if(lock != null)lock.release();
			} catch(IOException e) {
				_log.error("error:", e);
			}
			lock = null;
		}
		return true;
	}

	public synchronized int getHaed() {
		try {
			this.lock = queChannel.lock();
			loadHeadTail();
		} catch (IOException ie) {
			_log.error("error:", ie);
		} finally {
			try{
				if(lock != null)lock.release();
			} catch(IOException e) {
				_log.error("error:", e);
			}
			lock = null;
		}
		return ulHead;
	}
	
	public int getHaedByAsync() {
		return ulHead;
	}

	public synchronized int getTail() {
		try {
			this.lock = queChannel.lock();
			loadHeadTail();
		} catch (IOException ie) {
			_log.error("error:", ie);
		} finally {
			try{
				if(lock != null)lock.release();
			} catch(IOException e) {
				_log.error("error:", e);
			}
			lock = null;
		}
		return ulTail;
	}
	
	public int getTailByAsync() {
		return ulTail;
	}

	/**
	 * On IOException the error is logged and the size from the last successful read is returned.
	 */
	public synchronized int getSize() {
		try {
			this.lock = queChannel.lock();
			loadHeadTail();
		} catch (IOException ie) {
			_log.error("error:", ie);
		} finally {
			try{
				if(lock != null)lock.release();
			} catch(IOException e) {
				_log.error("error:", e);
			}
			lock = null;
		}
		return ulSize;
	}

	public int getSizeByAsync() {
		return ulSize;
	}
	
	/**
	 * A failure releasing the lock returns false at once, before channel and file are closed; a
	 * failure closing the channel sets false but still closes the file.
	 */
	public synchronized boolean close() {
		boolean ret = true;
		
		try {
			if (lock != null) {
				lock.release();
				lock = null;
			}
		} catch (IOException e) {
			return false;
		} finally {
			lock = null;
		}

		try {
			if (queChannel != null) {
				queChannel.close();
				queChannel = null;
			}
		} catch (Exception e) {
			ret = false;
		} finally {
			queChannel = null;
		}

		try {
			if (queFile != null) {
				queFile.close();
				queFile = null;
			}
		} catch (IOException e) {
			return false;
		} finally {
			queFile = null;
		}

		return ret;
	}
	
	/**
	 * Reports closed once close has set queFile to null.
	 */
	public boolean isClosed() {
		if (queFile == null) {
			return true;
		}
		return false;
	}
}
