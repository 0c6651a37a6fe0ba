/*
 * Spreads one logical FIFO queue over up to ten files: slot 0 is the inherited base queue, and
 * slots 1 to 9 are extra IBFlexNIOQue files that are opened at start-up and kept in extraQues. A
 * lock file holds the head slot (indexGet) and the tail slot (indexPut) as two two-digit ASCII
 * numbers. Every put and get takes a FileLock on that file, reloads both indices, works on the
 * chosen slot, writes the indices back and releases the lock, so processes sharing the file agree
 * on the slots. Puts move circularly to the next slot once the tail file reaches QUEUE_MAX_SIZE,
 * and gets move the head slot on once its queue drains.
 */
package ib.frame.collection;

import ib.frame.exception.SysException;
import ib.frame.util.NIOAsciiUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class IBMultiCircularFlexNIOQue extends IBFlexNIOQue {
	/**
	 * Holds slots 1 to QUEUE_MAX_COUNT keyed by slot number; slot 0 is this object and is never
	 * stored here, so getQueue and getTailQueue return this for index 0.
	 */
	protected Map<Integer, IBFlexNIOQue> extraQues = new HashMap<Integer, IBFlexNIOQue>();

	/**
	 * 2147483647 - 10485760 = 2136997887 bytes; a slot whose file is at least this long counts as
	 * full.
	 */
	final int QUEUE_MAX_SIZE = (int) (Integer.MAX_VALUE - 10 * Math.pow(2, 20)); // Integer.MAX_VALUE minus 10MB
	/**
	 * Number of extra slots, giving slots 0 to 9; 9 is also the highest index before indexGet and
	 * indexPut wrap back to 0.
	 */
	final int QUEUE_MAX_COUNT = 9;
	final String DEFAULT_LOCK_EXT = ".lock";

	private RandomAccessFile lockFile = null;
	private FileChannel lockChannel = null;
	private FileLock llock = null;
	final int QP_GET = 0;
	final int QP_PUT = 2;
	final int LOCK_SIZE = 4;
	private ByteBuffer lockBuf = ByteBuffer.allocateDirect(LOCK_SIZE);
	/**
	 * In-memory copies of the head and tail slots, valid only right after loadHeadTailIndex under
	 * the file lock, because another process may change the stored values between calls.
	 */
	int indexGet = 0;
	int indexPut = 0;

	private String fileHomePath = "que/";

	public IBMultiCircularFlexNIOQue(String fileName) throws SysException {
		super(fileName);

		// The extra queue files and the lock file sit in the main queue file's parent directory.
		fileHomePath = new File(fileName).getParent() + "/";
		init();
	}

	public synchronized void init() throws SysException {
		// The lock file is opened first because reload and every later operation read and write
		// the indices through lockChannel.
		openLockfile();
		reload();
	}

	private void reload() throws SysException {
		extraQues.clear();

		// Opens slots 1 to 9 up front, so extraQues holds every slot before any put or get looks
		// one up.
		for (int i = 1; i < QUEUE_MAX_COUNT + 1; i++) {
			openExtraQueue(i, getQueNameIndex(i));
		}
	}

	private void openLockfile() throws SysException {
		try {
			lockFile = new RandomAccessFile(fileHomePath + getQueName() + DEFAULT_LOCK_EXT, "rw");
			lockChannel = lockFile.getChannel();

			// Holding the lock across the empty-file check means only one process writes the
			// initial indices of 0 and 0.
			llock = lockChannel.lock();
			if (lockFile.length() < 1) {
				initHeadTailIndex();
			}

			loadHeadTailIndex();
		} catch (FileNotFoundException fe) {
			throw new SysException(fe.getMessage(), fe);
		} catch (IOException ie) {
			throw new SysException(ie.getMessage(), ie);
		} finally {
			// The lock is not kept after setup; each put and get takes it again through lock().
			try {
				if (llock != null) {
					llock.release();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			llock = null;
		}
	}

	@Override
	synchronized public int putToTail(byte[] srcBuf, int len) throws SysException {
		try {
			// The indices are reloaded after locking because another process may have moved the
			// tail since the last call.
			lock();
			loadHeadTailIndex();

			IBFlexNIOQue tailQueue = getTailQueue();
			if (!isFull(tailQueue)) {
				// Slot 0 is this object, so tailQueue.putToTail would re-enter this override;
				// super writes to the base file instead.
				if (tailQueue instanceof IBMultiCircularFlexNIOQue) {
					return(super.putToTail(srcBuf, len));
				}
				return(tailQueue.putToTail(srcBuf, len));
			} else {
				// createNextQueue throws "Que is full." when the next slot is full or is the head
				// slot; the catch below wraps that in a new SysException.
				tailQueue = createNextQueue();
				if (tailQueue instanceof IBMultiCircularFlexNIOQue) {
					return(super.putToTail(srcBuf, len));
				}
				return (tailQueue.putToTail(srcBuf, len));
			}
		} catch (Exception e) {
			throw new SysException(e.getMessage(), e);
		} finally {
			try {
				// The indices are stored even when the put failed, and errors while storing are
				// ignored so that the lock is still released.
				storeHeadTailIndex();
			} catch (Exception e) {
			}
			release();
		}
	}

	@Override
	synchronized public int putToTail(ByteBuffer buffer) throws SysException {
		try {
			lock();
			loadHeadTailIndex();

			// Same flow as the byte-array put, but for a ByteBuffer.
			IBFlexNIOQue tailQueue = getTailQueue();
			if (!isFull(tailQueue)) {
				if (tailQueue instanceof IBMultiCircularFlexNIOQue) {
					return(super.putToTail(buffer));
				}
				return(tailQueue.putToTail(buffer));
			} else {
				tailQueue = createNextQueue();
				if (tailQueue instanceof IBMultiCircularFlexNIOQue) {
					return(super.putToTail(buffer));
				}
				return(tailQueue.putToTail(buffer));
			}
		} catch (Exception e) {
			throw new SysException(e.getMessage(), e);
		} finally {
			try {
				storeHeadTailIndex();
			} catch (Exception e) {
			}
			release();
		}
	}

	@Override
	synchronized public ByteBuffer getFromHead() throws SysException {
		try {
			lock();
			loadHeadTailIndex();
			// This call may move indexGet past a drained slot before the read.
			IBFlexNIOQue headQueue = getHeadQueue();

			ByteBuffer retval;
			// As in putToTail, slot 0 goes to super so this override is not re-entered.
			if (headQueue instanceof IBMultiCircularFlexNIOQue) {
				retval = super.getFromHead();
			} else {
				retval = headQueue.getFromHead();
			}

			return retval;

		} catch (Exception e) {
			throw new SysException(e.getMessage(), e);
		} finally {
			try {
				// Writes indexGet back even when the read threw.
				storeHeadTailIndex();
			} catch (Exception e) {
			}
			release();
		}
	}

	@Override
	synchronized public byte[] getFromHead(int maxLen) throws SysException {
		try {
			lock();
			loadHeadTailIndex();
			IBFlexNIOQue headQueue = getHeadQueue();

			byte[] retval = null;
			if (headQueue instanceof IBMultiCircularFlexNIOQue) {
				retval = super.getFromHead(maxLen);
			} else {
				retval = headQueue.getFromHead(maxLen);
			}

			return retval;

		} catch (Exception e) {
			throw new SysException(e.getMessage(), e);
		} finally {
			try {
				storeHeadTailIndex();
			} catch (Exception e) {
			}
			release();
		}
	}

	@Override
	synchronized public int getSize() {
		// The total is the sum of every extra queue plus the base queue's own size, read through
		// super so it does not recurse into this override.
		int size = 0;

		for (IBFlexNIOQue que : extraQues.values()) {
			size += que.getSize();
		}

		size += super.getSize();

		return size;
	}

	@Override
	public int getSizeByAsync() {
		// Same sum, using each queue's async size and without taking this object's monitor.
		int size = 0;

		for (IBFlexNIOQue que : extraQues.values()) {
			size += que.getSizeByAsync();
		}

		size += super.getSizeByAsync();

		return size;
	}

	@Override
	synchronized public boolean close() {
		boolean ret = true;

		for (IBFlexNIOQue que : extraQues.values()) {
			// The && operator stops calling close() once one queue returns false, and
			// super.close() is then not called either.
			ret = ret && que.close();
		}

		if (ret && super.close()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isClosed() {
		boolean ret = true;

		for (IBFlexNIOQue que : extraQues.values()) {
			ret = ret && que.isClosed();
		}

		if (ret && super.isClosed()) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isEmpty(IBFlexNIOQue que) {
		// Slot 0 must use super.getSize(), because this.getSize() sums every slot and would never
		// be zero while another slot holds data.
		if (que.equals(this)) {
			if (super.getSize() == 0) {
				return true;
			} else {
				return false;
			}
		} else {
			if (que.getSize() == 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	private IBFlexNIOQue getHeadQueue() throws SysException, IOException {
		IBFlexNIOQue que = null;

		que = getQueue(indexGet);

		// An empty head slot moves on to the next slot unless it is also the tail slot, in which
		// case the whole queue is empty.
		if (isEmpty(que)) {
			if (indexGet == indexPut) {
				return que; //실제로 비어있다.
			}

			// Wraps circularly, moving at most one slot per call: from slot 9 the head goes to 0,
			// and from slot 4 it goes to 5.
			if ((indexGet + 1) > QUEUE_MAX_COUNT) {
				indexGet = 0;
			} else {
				indexGet += 1;
			}

			storeHeadTailIndex();

			return getQueue(indexGet);
		}

		return que;
	}

	private boolean isFull(IBFlexNIOQue que) {
		// Fullness is judged by the length of the queue file on disk.
		if (getFileSize(que) >= QUEUE_MAX_SIZE) {
			return true;
		} else {
			return false;
		}
	}

	private long getFileSize(IBFlexNIOQue que) {
		File fd = new File(getQueueName(que.getQueName()));
		return fd.length();
	}

	private IBFlexNIOQue getTailQueue() throws SysException, IOException {
		IBFlexNIOQue que = null;

		// Slot 0 is this object; the other slots come from extraQues, which reload fills.
		if (indexPut == 0) {
			que = this;
		} else {
			que = extraQues.get(indexPut);
		}

		return que;
	}

	private IBFlexNIOQue createNextQueue() throws IOException, SysException {
		IBFlexNIOQue que = null;

		// Kept so that indexPut can be restored when no slot is free.
		final int currentIndex = indexPut;

		// For example, indexPut 9 wraps to slot 0, and indexPut 3 moves to slot 4, which is opened
		// if it is not yet in extraQues.
		if ((indexPut + 1) > QUEUE_MAX_COUNT) {
			indexPut = 0;
			que = this;
		} else {
			indexPut += 1;
			que = openExtraQueue(indexPut, getQueNameIndex(indexPut));
		}

		if (!isFull(que)) {
			// The tail may not step onto the head slot: with indexGet 4 and indexPut 3, stepping
			// to 4 fails and indexPut goes back to 3.
			if (indexGet != indexPut) {
				storeHeadTailIndex();
				return que;
			}
		}

		indexPut = currentIndex;
		throw new SysException("Que is full.");
	}

	private String getQueNameIndex(int index) {
		// Builds the file name of an extra slot; slot 3 of queue q gives fileHomePath + "q_3.que".
		return fileHomePath + getQueName() + "_" + index + ".que";
	}

	private String getQueueName(String queName) {
		return fileHomePath + queName + ".que";
	}

	synchronized private IBFlexNIOQue openExtraQueue(int index, String queFile) throws SysException {
		IBFlexNIOQue que = null;

		// Reuses an already opened queue, so a second call with the same index never opens a
		// second object for one file.
		if (!extraQues.containsKey(index)) {
			que = new IBFlexNIOQue(queFile);
			extraQues.put(index, que);
		} else {
			que = extraQues.get(index);
		}

		return que;
	}

	private IBFlexNIOQue getQueue(int index) {
		if (index == 0) {
			return this;
		} else {
			return extraQues.get(index);
		}
	}

	synchronized private void lock() throws SysException {
		try {
			// Drops any lock this object still holds before taking a new one, because
			// FileChannel.lock throws OverlappingFileLockException when the same JVM already holds
			// an overlapping lock.
			if (llock != null) {
				release();
			}

			// Blocks until no other process holds the lock.
			llock = lockChannel.lock();
		} catch (IOException e) {
			throw new SysException(e);
		}
	}

	private void release() throws SysException {
		if (llock != null) {
			try {
				llock.release();
			} catch (IOException e) {
				throw new SysException(e);
			}
		}
		llock = null;
	}

	private String convertIntToStr(Integer arg) {
		// Produces the two-digit form for the lock file: 7 gives "07" and 42 gives "42", while
		// values outside 0 to 99 are written as "00".
		if (arg >= 0 && arg <= 9) {
			return "0" + arg;

		} else if (arg >= 10 && arg <= 99) {
			return arg + "";
		} else {
			return "00";
		}
	}

	private int convertStrToInt(String arg) {
		// Integer.valueOf throws NumberFormatException when the lock file holds anything other
		// than digits.
		return Integer.valueOf(arg);
	}

	private boolean loadHeadTailIndex() throws IOException, SysException {
		// Reads the first LOCK_SIZE bytes; the first two-character field becomes indexGet and the
		// second becomes indexPut, matching the layout storeHeadTailIndex writes.
		lockBuf.clear();
		lockFile.seek(0);
		lockChannel.read(lockBuf);
		lockBuf.flip();

		lockBuf.position(0);
		indexGet = convertStrToInt(NIOAsciiUtil.getString(lockBuf, 2));
		indexPut = convertStrToInt(NIOAsciiUtil.getString(lockBuf, 2));

		return true;
	}

	private boolean storeHeadTailIndex() throws IOException, SysException {
		// Writes four ASCII bytes at offset 0; for example, indexGet 2 and indexPut 5 give "0205".
		lockBuf.clear();

		NIOAsciiUtil.putString(lockBuf, convertIntToStr(indexGet), 2);
		NIOAsciiUtil.putString(lockBuf, convertIntToStr(indexPut), 2);

		lockBuf.flip();
		lockFile.seek(0);
		lockChannel.write(lockBuf);

		return true;
	}

	private boolean initHeadTailIndex() throws IOException, SysException {
		indexPut = 0;
		indexGet = 0;

		// Sizes the new lock file to LOCK_SIZE bytes before the first store.
		lockFile.setLength(4);

		return storeHeadTailIndex();
	}

	public static void main(String[] args) {
		// Prints the QUEUE_MAX_SIZE value, 2136997887.
		int max = (int) (Integer.MAX_VALUE - 10 * Math.pow(2, 20));

		System.out.println(max);
	}
}
