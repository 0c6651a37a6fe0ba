// Stand-in for install4j's API: only what the installer scripts in 001_part call (no install4j here).
package com.install4j.runtime.installer.helper;

/** install4j script: the installer calls evaluate with the arguments of the script's kind. */
public abstract class Script {

	protected abstract Object evaluate(Object[] args) throws Exception;
}
