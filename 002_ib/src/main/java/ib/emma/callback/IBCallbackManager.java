package ib.emma.callback;

import ib.frame.exception.IBException;

/** It is a singleton class and manages the whole callback technique used in IBMessager.
 *
 */
public class IBCallbackManager {
	// -- class variable
	private static IBCallbackManager instance = null;
	// -- instance variable
	private boolean useSmtCallback,useMmtCallback,useSmoCallback,useMmoCallback,useUscCallback,useMttCallback,useMotCallback,useDbsCallback;
	/**
	 * Each name must be a fully qualified class name that Class.forName can resolve when the
	 * instance is requested.
	 */
	private String smtCallbackClassName,mmtCallbackClassName,smoCallbackClassName,mmoCallbackClassName, uscCallbackClassName;
	private String mttCallbackClassName,motCallbackClassName,dbsCallbackClassName;
	
	/**
	 * It takes a boolean as parameter which specify whether IBSmtCallback interface is to be used or not.
	 */
	public void setUseSmtCallback(boolean _useSmtCallback) {
		useSmtCallback = _useSmtCallback;
	}
	/**
	 * It returns the status of usability of IBSmtCallback class.
	 */
	public boolean getUseSmtCallback(){
		return useSmtCallback;
	}
	/**
	 * It takes a boolean as parameter which specify whether IBMmtCallback class is to be used or not.
	 */
	public void setUseMmtCallback(boolean _useMmtCallback) {
		useMmtCallback = _useMmtCallback;
	}
	/**
	 * It returns the status of usability of IBMmtCallback class.
	 */
	public boolean getUseMmtCallback(){
		return useMmtCallback;
	}
	/**
	 * It takes a boolean as parameter which specify whether IBSmoCallback class is to be used or not.
	 */
	public void setUseSmoCallback(boolean _useSmoCallback) {
		useSmoCallback = _useSmoCallback;
	}
	/**
	 * It returns the status of usability of IBSmoCallback class.
	 */
	public boolean getUseSmoCallback(){
		return useSmoCallback;
	}
	/**
	 * It takes a boolean as parameter which specify whether IBMmoCallback class is to be used or not.
	 */
	public void setUseMmoCallback(boolean _useMmoCallback) {
		useMmoCallback = _useMmoCallback;
	}
	/**
	 * It returns the status of usability of IBMmoCallback class.
	 */
	public boolean getUseMmoCallback(){
		return useMmoCallback;
	}

	/**
	 * It takes a boolean as parameter which specify whether IBUscCallback interface is to be used or not.
	 */
	public void setUseUscCallback(boolean _useUscCallback) {
		useUscCallback = _useUscCallback;
	}
	/**
	 * It returns the status of usability of IBUscCallback interface.
	 */
	public boolean getUseUscCallback(){
		return useUscCallback;
	}

	/**
	 * It takes a boolean as parameter which specify whether IBMTTCallback interface is to be used or not.
	 */
	public void setUseMttCallback(boolean _useMttCallback) {
		useMttCallback = _useMttCallback;
	}
	/**
	 * It returns the status of usability of IBMTTCallback interface.
	 */
	public boolean getUseMttCallback(){
		return useMttCallback;
	}

	/**
	 * It takes a boolean as parameter which specify whether IBMOTCallback interface is to be used or not.
	 */
	public void setUseMotCallback(boolean _useMotCallback) {
		useMotCallback = _useMotCallback;
	}
	/**
	 * It returns the status of usability of IBMOTCallback interface.
	 */
	public boolean getUseMotCallback(){
		return useMotCallback;
	}
	
	/**
	 * It takes a boolean as parameter which specify whether IBDBSCallback class is to be used or not.
	 */
	public void setUseDbsCallback(boolean _useDbsCallback) {
		useDbsCallback = _useDbsCallback;
	}
	/**
	 * It returns the status of usability of IBDBSCallback class.
	 */
	public boolean getUseDbsCallback(){
		return useDbsCallback;
	}

	/**
	 * It takes the class name implementing IBSmtCallback interface.
	 *
	 * @Param _smtCallbackClassName >> Fully qualified class name implementing IBSmtCallback interface
	 */
	public void setSmtCallbackClass(String _smtCallbackClassName) {
		// This only stores the name. The class is not loaded or checked until
		// getSmtCallbackInstance is called, so a bad name surfaces there.
		smtCallbackClassName = _smtCallbackClassName;
	}
	/**
	 * It takes the class name implementing IBMmtCallback interface.
	 *
	 * @Param _mmtCallbackClassName >> Fully qualified class name implementing IBMmtCallback interface
	 */
	public void setMmtCallbackClass(String _mmtCallbackClassName) {
		mmtCallbackClassName = _mmtCallbackClassName;
	}
	/**
	 * It takes the class name implementing IBSmoCallback interface.
	 *
	 * @Param _smoCallbackClassName >> Fully qualified class name implementing IBSmoCallback interface
	 */
	public void setSmoCallbackClass(String _smoCallbackClassName) {
		smoCallbackClassName = _smoCallbackClassName;
	}
	/**
	 * It takes the class name implementing IBMmoCallback interface.
	 *
	 * @Param _mmoCallbackClassName >> Fully qualified class name implementing IBMmoCallback interface
	 */
	public void setMmoCallbackClass(String _mmoCallbackClassName) {
		mmoCallbackClassName = _mmoCallbackClassName;
	}

	/**
	 * It takes the class name implementing IBUscCallback interface.
	 *
	 * @Param _uscCallbackClassName >> Fully qualified class name implementing IBUscCallback interface
	 */
	public void setUscCallbackClass(String _uscCallbackClassName) {
		uscCallbackClassName = _uscCallbackClassName;
	}
	
	/**
	 * It takes the class name implementing IBMTTCallback interface.
	 *
	 * @Param _mttCallbackClassName >> Fully qualified class name implementing IBMTTCallback interface
	 */
	public void setMttCallbackClass(String _mttCallbackClassName) {
		mttCallbackClassName = _mttCallbackClassName;
	}
	/**
	 * It takes the class name implementing IBMOTCallback interface.
	 *
	 * @Param _motCallbackClassName >> Fully qualified class name implementing IBMOTCallback interface
	 */
	public void setMotCallbackClass(String _motCallbackClassName) {
		motCallbackClassName = _motCallbackClassName;
	}
	/**
	 * It takes the class name implementing IBDBSCallback interface.
	 *
	 * @Param _dbsCallbackClassName >> Fully qualified class name implementing IBDBSCallback interface
	 */
	public void setDbsCallbackClass(String _dbsCallbackClassName){
		dbsCallbackClassName = _dbsCallbackClassName;
	}
	
	/** It is a static method and it returns a single instance of this class.
	 */
	public static synchronized IBCallbackManager getInstance() {
		// The object is created on the first call and the same one is returned afterwards. The
		// method is synchronized so two first callers cannot each build one. Settings made through
		// one caller are therefore seen by all.
		if (instance != null) return instance;
		instance = new IBCallbackManager();
		return instance;
	}
	
	/** It returns an instance of the configured class which
	 *  implements IBSmtCallback interface.
	 *
	 * @throw IBException
	 */
	public IBSMTCallback getSmtCallbackInstance() throws IBException {
		Class cbClass = null;
		// When the flag is off this returns null without reading the class name, so callers must
		// check for null. The flag and the class name are set separately and in either order, but
		// both are needed before this call.
		if (!useSmtCallback) return null;
		try {
			// The class is looked up on every call and a new object is made each time; nothing is
			// cached. A null class name with the flag on throws NullPointerException, which is not
			// wrapped in IBException.
			cbClass = Class.forName(smtCallbackClassName);
			// The interface is checked before the object is built, so a wrong class is reported by
			// name and the cast below cannot fail.
			if (!isIBCallbackClass(cbClass,IBSMTCallback.class))
				throw new IBException(cbClass.getName() + " has not been implemented IBSmtCallback Interface");
			// The class needs an accessible no-argument constructor. Without one,
			// InstantiationException or IllegalAccessException follows and is rethrown as
			// IBException. An exception thrown by that constructor itself is not wrapped.
			return (IBSMTCallback)cbClass.newInstance();
		}
		catch (ClassNotFoundException e) {
			// The original exception is kept as the cause, and its message becomes the IBException
			// message.
			throw new IBException(e.getMessage(),e);
		} catch (InstantiationException e) {
			throw new IBException(e.getMessage(),e);
		} catch (IllegalAccessException e) {
			throw new IBException(e.getMessage(),e);
		}
	}
	/** It returns an instance of the configured class which
	 *  implements IBMmtCallback interface.
	 *
	 * @throw IBException
	 */
	public IBMMTCallback getMmtCallbackInstance() throws IBException {
		Class cbClass = null;
		// Same rules as getSmtCallbackInstance: null when off, a new object on each call, and the
		// class must implement IBMMTCallback directly.
		if (!useMmtCallback) return null;
		try {
			cbClass = Class.forName(mmtCallbackClassName);
			if (!isIBCallbackClass(cbClass,IBMMTCallback.class))
				throw new IBException(cbClass.getName() + " has not been implemented IBMmtCallback Interface");
			return (IBMMTCallback)cbClass.newInstance();
		}
		catch (ClassNotFoundException e) {
			throw new IBException(e.getMessage(),e);
		} catch (InstantiationException e) {
			throw new IBException(e.getMessage(),e);
		} catch (IllegalAccessException e) {
			throw new IBException(e.getMessage(),e);
		}
	}
	/** It returns an instance of the configured class which
	 *  implements IBSmoCallback interface.
	 *
	 * @throw IBException
	 */
	public IBSMOCallback getSmoCallbackInstance() throws IBException {
		Class cbClass = null;
		// Same rules as getSmtCallbackInstance, checked against IBSMOCallback.
		if (!useSmoCallback) return null;
		try {
			cbClass = Class.forName(smoCallbackClassName);
			if (!isIBCallbackClass(cbClass,IBSMOCallback.class))
				throw new IBException(cbClass.getName() + " has not been implemented IBSmoCallback Interface");
			return (IBSMOCallback)cbClass.newInstance();
		}
		catch (ClassNotFoundException e) {
			throw new IBException(e.getMessage(),e);
		} catch (InstantiationException e) {
			throw new IBException(e.getMessage(),e);
		} catch (IllegalAccessException e) {
			throw new IBException(e.getMessage(),e);
		}
	}
	/** It returns an instance of the configured class which
	 *  implements IBMmoCallback interface.
	 *
	 * @throw IBException
	 */
	public IBMMOCallback getMmoCallbackInstance() throws IBException {
		Class cbClass = null;
		// Same rules as getSmtCallbackInstance, checked against IBMMOCallback.
		if (!useMmoCallback) return null;
		try {
			cbClass = Class.forName(mmoCallbackClassName);
			if (!isIBCallbackClass(cbClass,IBMMOCallback.class))
				throw new IBException(cbClass.getName() + " has not been implemented IBMmoCallback Interface");
			return (IBMMOCallback)cbClass.newInstance();
		}
		catch (ClassNotFoundException e) {
			throw new IBException(e.getMessage(),e);
		} catch (InstantiationException e) {
			throw new IBException(e.getMessage(),e);
		} catch (IllegalAccessException e) {
			throw new IBException(e.getMessage(),e);
		}
	}

	/** It returns an instance of the configured class which
	 *  implements IBUscCallback interface.
	 *
	 * @throw IBException
	 */
	public IBUSCCallback getUscCallbackInstance() throws IBException {
		Class cbClass = null;
		// Same rules as getSmtCallbackInstance, checked against IBUSCCallback.
		if (!useUscCallback) return null;
		try {
			cbClass = Class.forName(uscCallbackClassName);
			if (!isIBCallbackClass(cbClass,IBUSCCallback.class))
				throw new IBException(cbClass.getName() + " has not been implemented IBUscCallback Interface");
			return (IBUSCCallback)cbClass.newInstance();
		}
		catch (ClassNotFoundException e) {
			throw new IBException(e.getMessage(),e);
		} catch (InstantiationException e) {
			throw new IBException(e.getMessage(),e);
		} catch (IllegalAccessException e) {
			throw new IBException(e.getMessage(),e);
		}
	}

	/** It returns an instance of the configured class which
	 *  implements IBMttCallback interface.
	 *
	 * @throw IBException
	 */
	public IBMTTCallback getMttCallbackInstance() throws IBException {
		Class cbClass = null;
		// Same rules as getSmtCallbackInstance, checked against IBMTTCallback.
		if (!useMttCallback) return null;
		try {
			cbClass = Class.forName(mttCallbackClassName);
			if (!isIBCallbackClass(cbClass,IBMTTCallback.class))
				throw new IBException(cbClass.getName() + " has not been implemented IBMTTCallback Interface");
			return (IBMTTCallback)cbClass.newInstance();
		}
		catch (ClassNotFoundException e) {
			throw new IBException(e.getMessage(),e);
		} catch (InstantiationException e) {
			throw new IBException(e.getMessage(),e);
		} catch (IllegalAccessException e) {
			throw new IBException(e.getMessage(),e);
		}
	}
	/** It returns an instance of the configured class which
	 *  implements IBMotCallback interface.
	 *
	 * @throw IBException
	 */
	public IBMOTCallback getMotCallbackInstance() throws IBException {
		Class cbClass = null;
		// Same rules as getSmtCallbackInstance, checked against IBMOTCallback.
		if (!useMotCallback) return null;
		try {
			cbClass = Class.forName(motCallbackClassName);
			if (!isIBCallbackClass(cbClass,IBMOTCallback.class))
				throw new IBException(cbClass.getName() + " has not been implemented IBMOTCallback Interface");
			return (IBMOTCallback)cbClass.newInstance();
		}
		catch (ClassNotFoundException e) {
			throw new IBException(e.getMessage(),e);
		} catch (InstantiationException e) {
			throw new IBException(e.getMessage(),e);
		} catch (IllegalAccessException e) {
			throw new IBException(e.getMessage(),e);
		}
	}
	/** It returns an instance of the configured class which
	 *  implements IBDBSCallback interface.
	 *
	 * @throw IBException
	 */
	public IBDBSCallback getDbsCallbackInstance() throws IBException {
		Class cbClass = null;
		// Same rules as getSmtCallbackInstance, checked against IBDBSCallback.
		if (!useDbsCallback) return null;
		try {
			cbClass = Class.forName(dbsCallbackClassName);
			if (!isIBCallbackClass(cbClass,IBDBSCallback.class))
				throw new IBException(cbClass.getName() + " has not been implemented IBDBSCallback Interface");
			return (IBDBSCallback)cbClass.newInstance();
		}
		catch (ClassNotFoundException e) {
			throw new IBException(e.getMessage(),e);
		} catch (InstantiationException e) {
			throw new IBException(e.getMessage(),e);
		} catch (IllegalAccessException e) {
			throw new IBException(e.getMessage(),e);
		}
	}
	/** It is used to identify whether the passed class directly implements the given interface.
	 */
	public boolean isIBCallbackClass(Class srcClass,Class destClass) {
		// Only interfaces named directly in the class's own implements clause count. A class that
		// inherits the interface from a superclass, or implements a subinterface of it, gives
		// false, so the get...CallbackInstance methods throw IBException for it. A class
		// implementing no interface gives false. A null srcClass throws NullPointerException.
		Class[] interfaces = srcClass.getInterfaces();
		boolean isIBCbClass = false;
		for (int i=0;i<interfaces.length;i++) {
			if (interfaces[i].equals(destClass)) {
				isIBCbClass = true;
				break;
			}
		}
		return isIBCbClass;
	}
}
