/*
 * Reads an XML stream into a DOM document and turns it into the EMBPXml message object that
 * matches the root element's tag. buildXMlInstance checks its arguments, parses through XmlUtil,
 * picks an empty instance by tag, then has that instance fill itself from the whole document.
 */
package ib.pdu.util;

import ib.frame.exception.XmlException;
import ib.frame.util.XmlUtil;
import ib.pdu.bridge.http.EMBPXml;
import ib.pdu.bridge.http.EMBPXmlAuthReq;
import ib.pdu.bridge.http.EMBPXmlAuthRes;
import ib.pdu.bridge.http.EMBPXmlCreditReq;
import ib.pdu.bridge.http.EMBPXmlCreditRes;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EMBPXmlBuilder {

	public EMBPXmlBuilder() {
	}

	public EMBPXml buildXMlInstance(InputStream is, DocumentBuilder parser) throws XmlException, IOException {
		if (is == null) {
			throw new IllegalArgumentException("inputstream can not be null.");
		}
		if (parser == null) {
			throw new IllegalArgumentException("documentbuilder can not be null.");
		}

		EMBPXml instance = null;
		Document document = XmlUtil.readXmlRequest(is, parser);
		Element root = document.getDocumentElement();
		String tag = root.getTagName();
		// getXmlInstance never returns null; unknown tags throw XmlException, so parseXmlDocument
		// runs only on a matched type.
		instance = getXmlInstance(tag);
		instance.parseXmlDocument(document);

		return instance;
	}

	private EMBPXml getXmlInstance(String roottag) throws XmlException {
		EMBPXml res = null;
		// Matching is exact and case-sensitive: "userInfoReq" yields EMBPXmlCreditReq, while
		// "AuthReq" reaches the exception.
		if (roottag.equals("authReq")) {
			res = new EMBPXmlAuthReq();
		} else if (roottag.equals("authRes")) {
			res = new EMBPXmlAuthRes();
		} else if (roottag.equals("userInfoReq")) {
			res = new EMBPXmlCreditReq();
		} else if (roottag.equals("userInfoRes")) {
			res = new EMBPXmlCreditRes();
		} else {
			throw new XmlException("No Matching Tag Name. [tag=" + roottag + "]");
		}
		return res;
	}
}
