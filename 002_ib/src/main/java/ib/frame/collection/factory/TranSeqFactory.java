package ib.frame.collection.factory;

import ib.frame.collection.IBSequence;
import ib.frame.exception.SysException;

/**
 * <code>TranSeqFactory</code> 에서 관리하는 모든 <code>IBSequence</code> 의 구현체를 생성하고 분산하는 Factory 클래스이다.
 */

public class TranSeqFactory {
	/**
	 * Directory and file name are passed separately to IBSequence.getNewInstance.
	 */
	public static final String SEQUENCE_DIR = "seq/";
	public static final String SEQUENCE_BILL_TARN ="seq_tran.seq"; 

	private static IBSequence billingTranSeq = null;

	/**
	 * Tran Sequence를 생성하는 static 메서드이다.
	 * 
	 * @return Sequence
	 * @throws SysException
	 */
	public static IBSequence getTranSequenceInstance() throws SysException {
		// Locks on IBSequence.class, so code elsewhere that locks that class also contends here.
		synchronized (IBSequence.class) {
			// Created once and never recreated. If getNewInstance throws, the field stays null and
			// the next call tries again.
			if (billingTranSeq == null) {
				billingTranSeq = IBSequence.getNewInstance(SEQUENCE_DIR, SEQUENCE_BILL_TARN);
			}
		}
		return billingTranSeq;
	}
}
