/*
 * Builds transaction keys as the upper-cased bridge ID, 'L', the listener index, 'T' and a
 * sequence number. It also turns a key back into an int from the digits after its last 'T'.
 */
package ib.frame.util;

import ib.frame.collection.IBSequence;
import ib.frame.collection.factory.TranSeqFactory;
import ib.frame.exception.SysException;

public class TransactionKey {
	
	/**
	 * 트랜젝션키를 int형으로 변환해 준다
	 * @param transactionKey
	 * @return
	 */
	public static synchronized int getIntegerFromTransactionKey(String transactionKey) throws SysException {
		long longValue = 0L;
		if (transactionKey != null) {
			try {
				// Without a 'T', lastIndexOf gives -1 and the whole string is parsed; "BRL2T57"
				// yields 57, and unparseable text keeps 0.
				longValue = Long.parseLong(transactionKey.substring(transactionKey.lastIndexOf("T") + 1));
			}
			catch (Exception e) {
				// 변환 실패 시 0 유지
			}
		}
		// The modulo keeps large sequence values within int range.
		return (int) (longValue % Integer.MAX_VALUE);
	}

	public static synchronized String getKey(String bridgeId, int listenerIdx) throws SysException {
		boolean result = false;
		long currentValue = -1;//  long 값 초기화
		IBSequence sequence = null;
		int retry = 0;
				
		// Makes at most three attempts. After a SysException it pauses with ThreadUtil.sleep(10),
		// while a null sequence retries at once.
		do {
			try {
				if (sequence == null) {
					sequence = TranSeqFactory.getTranSequenceInstance();
				}
				
				if (sequence != null) {
					currentValue = sequence.next();
					result = true;
					break;
				}
			} catch (SysException e) {
				ThreadUtil.sleep(10);
			}
		} while (++retry < 3);
		
		if (result)
			return bridgeId.toUpperCase() + "L" + listenerIdx + "T" + currentValue;
		else 
			throw new SysException("can't make transaction key.");
	}
	
}
