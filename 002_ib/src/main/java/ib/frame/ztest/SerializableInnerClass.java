/*
 * Serializable holder for one string, null until set; SerializableTest writes one inside each
 * object it serializes.
 */
package ib.frame.ztest;

import java.io.Serializable;

public class SerializableInnerClass implements Serializable {

	private String innerInfo = null;
	
	public SerializableInnerClass() {
	}

	public String getInnerInfo() {
		return innerInfo;
	}

	public void setInnerInfo(String innerInfo) {
		this.innerInfo = innerInfo;
	}
	
}
