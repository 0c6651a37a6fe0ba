/*
 * Abstract base for message types that write their fields into a W3C DOM document under a fixed
 * root tag and read them back, reporting problems as XmlException.
 */
package ib.pdu.bridge.http;

import ib.frame.exception.XmlException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public abstract class EMBPXml {
    static final Logger logger = LoggerFactory.getLogger(EMBPXml.class);

    public EMBPXml() {
    }

    public abstract String getRootTag();

    public abstract void buildXmlDocument(Document document) throws XmlException;

    public abstract void parseXmlDocument(Document document) throws XmlException;
}
