// Stand-in for install4j's API: only what the installer scripts in 001_part call (no install4j here).
package com.install4j.api.context;

/** installer variables and screens */
public interface Context {

	Object getVariable(String name);

	/** true when the variable is Boolean.TRUE or "true" */
	boolean getBooleanVariable(String name);

	void setVariable(String name, Object value);

	Object getScreenById(String id);
}
