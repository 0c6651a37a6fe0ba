/*
 * Writes to the file output an int followed by 100 serialized SerializableTest objects. Each
 * object has the name field set, cid from 0 to 99, empty image path and phone number, and an inner
 * object holding InnerInfo. Apart from main the class is a plain bean, and both it and its inner
 * object must be Serializable for writeObject to succeed.
 */
package ib.frame.ztest;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializableTest implements Serializable {

	/**
	 * Stored with every written object; changing it makes earlier output fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	public static void main(String[] args) 
					throws IOException {
		
		File file = new File("output");
		
		FileOutputStream fos = new FileOutputStream(file);
		DataOutputStream dos = new DataOutputStream(fos);
		// Both streams write straight to the same FileOutputStream: this constructor writes the
		// stream header at once, so the file holds the header, then the int, then the objects.
		ObjectOutputStream oos = new ObjectOutputStream(fos);
		
		
		dos.writeInt(100);
		
		SerializableTest object = null;
		
		for(int i = 0 ; i < 100 ; ++i) {
			object = new SerializableTest();
			
			object.setAnme("name");
			// Appending an empty string turns the counter into its decimal form, so cid runs from
			// 0 to 99.
			object.setCid(i+ "");
			object.setImgPath("");
			object.setPhoneNum("");
			
			SerializableInnerClass innderInfo = new SerializableInnerClass();
			innderInfo.setInnerInfo("InnerInfo");
			
			object.setInnderInfo(innderInfo);
			
			oos.writeObject(object);
		}
		
		// Closing oos flushes it and also closes the FileOutputStream that dos writes to.
		oos.close();
	}
	
	private String anme = null;
	private String imgPath = null;
	private String phoneNum = null;
	private String cid = null;
	
	private SerializableInnerClass innderInfo = null;
	
	public SerializableTest() {
		
	}

	public SerializableInnerClass getInnderInfo() {
		return innderInfo;
	}

	public void setInnderInfo(SerializableInnerClass innderInfo) {
		this.innderInfo = innderInfo;
	}

	public String getAnme() {
		return anme;
	}

	public void setAnme(String anme) {
		this.anme = anme;
	}

	public String getImgPath() {
		return imgPath;
	}

	public void setImgPath(String imgPath) {
		this.imgPath = imgPath;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}
}
