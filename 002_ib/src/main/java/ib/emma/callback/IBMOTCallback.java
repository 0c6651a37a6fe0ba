package ib.emma.callback;

import ib.frame.collection.IBRefObjectMO;

/**	This is an interface class and defines two call backs which calls initially on the behalf of IBMessger/ other classes
 *  and need to implement by the programmer. These callbacks allow IBMessager to prepare IBRefObjectMO object in the
 *  desired format.
 *
 */

public interface IBMOTCallback{
	/**
	 * It is called by IBMessager after getting IBRefObjectMO object (received by smo message) and to help it into
	 *  desired format.
	 *	
	 *	It returns a boolean value either true (successfully conversion is done) or false (conversion failed)
	 *  depending on the problem done during the transformation.	
	 *
	 */	
	public boolean doSmoTransform(IBRefObjectMO smoObject);
	/**
	 * It is called by IBMessager after getting IBRefObjectMO object (received by mmo message) and to help it into
	 *  desired format.
	 *	
	 *	It returns a boolean value either true (successfully conversion is done) or false (conversion failed)
	 *  depending on the problem done during the transformation.	
	 *
	 */	
	public boolean doMmoTransform(IBRefObjectMO mmoObject);
}
