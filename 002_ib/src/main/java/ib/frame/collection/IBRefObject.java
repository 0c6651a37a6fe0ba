/*
 * A mutable holder for one message: recipient, callback and content strings, four free user fields
 * and a list of change words. It is filled through constructors, setters or setData and cleared
 * with reset, so an instance can be reused.
 */
package ib.frame.collection;

import java.util.ArrayList;
import java.util.List;

public class IBRefObject {
	private String recipientNum = null;		// 수신번호
	private String callback = null;					// 송신번호
	private String content = null;					// 전송내용
	private String userField01 = null;
	private String userField02 = null;
	private String userField03 = null;
	private String userField04 = null;
	
	/**
	 * Starts as an empty list; the four-argument constructor, setData and setChangeWords replace
	 * it with the caller's list itself rather than a copy, so later changes to that list show
	 * here.
	 */
	private List<String> changeWords = new ArrayList<String>();

	public IBRefObject () {
		
	}

	// set & constructor
	public IBRefObject (String recipientNum, String callback, String content) {
		this.recipientNum = recipientNum;
		this.callback = callback;
		this.content = content;
	}
	public IBRefObject (
			String recipientNum, String callback, String content, List<String> changeWords) {
		this.recipientNum = recipientNum;
		this.callback = callback;
		this.content = content;
		// Stores the given reference, which may be null.
		this.changeWords = changeWords;
	}

	// getters & setters
	public void setRecipientNum (String recipientNum) {
		this.recipientNum = recipientNum;
	}
	public String getRecipientNum () {
		return recipientNum;
	}
	public void setCallback (String callback) {
		this.callback = callback;
	}
	public String getCallback () {
		return callback;
	}
	public void setContent (String content) {
		this.content = content;
	}
	public String getContent () {
		return content;
	}
	public String getUserField01() {
		return userField01;
	}
	public void setUserField01(String userField01) {
		this.userField01 = userField01;
	}
	public String getUserField02() {
		return userField02;
	}
	public void setUserField02(String userField02) {
		this.userField02 = userField02;
	}
	public String getUserField03() {
		return userField03;
	}
	public void setUserField03(String userField03) {
		this.userField03 = userField03;
	}
	public String getUserField04() {
		return userField04;
	}
	public void setUserField04(String userField04) {
		this.userField04 = userField04;
	}
	public List<String> getChangeWords() {
		return changeWords;
	}

	public void setChangeWords(List<String> changeWords) {
		this.changeWords = changeWords;
	}

	/**
	 * Clears every field and leaves changeWords null rather than empty, so getChangeWords returns
	 * null after reset until a list is set again.
	 */
	public void reset () {
		this.recipientNum = null;
		this.callback = null;
		this.content = null;
		this.changeWords = null;
		this.userField01 = null;
		this.userField02 = null;
		this.userField03 = null;
		this.userField04 = null;
	}
	/**
	 * @param recipientNum
	 * @param callback
	 * @param content
	 */
	public void setData (String recipientNum, String callback, String content) {
		// The three-argument form leaves changeWords and the user fields as they were; call reset
		// first to clear them.
		this.recipientNum = recipientNum;
		this.callback = callback;
		this.content = content;
	}
	/**
	 * @param recipientNum
	 * @param callback
	 * @param content
	 * @param changeWords
	 */
	public void setData (
			String recipientNum, String callback, String content, List<String> changeWords) {
		// Replaces every field except the four user fields.
		this.recipientNum = recipientNum;
		this.callback = callback;
		this.content = content;
		this.changeWords = changeWords;
	}
}
