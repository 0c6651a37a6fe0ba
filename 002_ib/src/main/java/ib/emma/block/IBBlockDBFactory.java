package ib.emma.block;

import ib.frame.exception.SysException;

/**
 * Lazily creates the one IBBlockDB handed out. The live block tables are static, so they are
 * shared by all instances anyway.
 */
public class IBBlockDBFactory {
	private static IBBlockDB blockDB = null;
	
	/**
	 * BlockDB 객체를 생성하여 반환한다. 다른 객체에서 BlockDB를 사용하기 위해서는 반드시 이 메소드를 통해서만 접근할 수 있다.
	 * 
	 * @return
	 * @throws SysException
	 */
	public static IBBlockDB getInstance() throws SysException {
		
		if(blockDB==null) {
			synchronized(IBBlockDB.class) {
				blockDB = new IBBlockDB();
			}
		}
		
		return blockDB;
	}
	
	/**
	 * @param args
	 */
	public static void main(String[] args) {
		
	}

}
