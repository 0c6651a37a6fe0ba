/*
 * A mutable holder for one message with recipient, callback, content, originator and subject,
 * reusable through reset and the setData overloads.
 */
package ib.frame.collection;

public class IBRefObjectMO {
	private String recipientNum = null;		// 수신번호
	private String callback = null;					// 송신번호
	private String content = null;					// 전송내용
	private String originator = null;
	private String subject = null;

	public IBRefObjectMO() {
		
	}

	// set & constructor
	public IBRefObjectMO(String recipientNum, String callback, String content, String originator) {
		// Leaves subject null until it is set.
		this.recipientNum = recipientNum;
		this.callback = callback;
		this.content = content;
		this.originator = originator;
	}

	public IBRefObjectMO(String recipientNum, String callback, String content, String originator, String subject) {
		this.recipientNum = recipientNum;
		this.callback = callback;
		this.content = content;
		this.originator = originator;
		this.subject = subject;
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

	public String getOriginator() {
		return originator;
	}

	public void setOriginator(String originator) {
		this.originator = originator;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * Clears all five fields so the object can be refilled for the next message.
	 */
	public void reset () {
		this.recipientNum = null;
		this.callback = null;
		this.content = null;
		this.originator = null;
		this.subject = null;
	}

	/**
	 * Leaves subject unchanged, so a subject from an earlier message stays unless reset runs first
	 * or the five-argument form is used.
	 */
	public void setData(String recipientNum, String callback, String content, String originator) {
		this.recipientNum = recipientNum;
		this.callback = callback;
		this.content = content;
		this.originator = originator;
	}

	public void setData(
			String recipientNum, String callback, String content, String originator, String subject) {
		this.recipientNum = recipientNum;
		this.callback = callback;
		this.content = content;
		this.originator = originator;
		this.subject = subject;
	}
}
