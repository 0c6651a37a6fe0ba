package ib.emma.callback;

import ib.frame.collection.IBRefObject;

/**	This is an interface class and defines two call backs which calls initially on the behalf of IBTuxMessger and
 * need to implement by the programmer. These callbacks allow IBTuxMessager to prepare IBRefObject object in desired
 * format.
 *
 */

public interface IBMTTCallback {
	/**
	 * It is called by IBMessager after getting IBRefObject object (received by smt message) and to help it into
	 *  desired format.
	 *	
	 *	It returns a boolean value either true (successfully conversion is done) or false (conversion failed)
	 *  depending on the problem done during the transformation.	
	 *
	 */	
	public boolean doSmtTransform(IBRefObject smtObject);
	/**
	 * It is called by IBMessager after getting IBRefObject object (received by mmt message) and to help it
	 *  into desired format.
	 *	
	 *	It returns a boolean value either true (successfully conversion is done) or false (conversion failed)
	 *  depending on the problem done during the transformation.	
	 *
	 */	
	public boolean doMmtTransform(IBRefObject mmtObject);
}
