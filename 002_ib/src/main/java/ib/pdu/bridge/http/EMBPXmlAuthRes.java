/*
 * Carries a single integer result code and converts it to and from an authRes XML document with
 * one resCode child. Building writes the number as decimal text, and parsing reads it back with
 * Integer.parseInt.
 */
package ib.pdu.bridge.http;

import ib.frame.exception.XmlException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class EMBPXmlAuthRes extends EMBPXml {
    static final Logger logger = LoggerFactory.getLogger(EMBPXmlAuthRes.class);

    /**
     * -1 marks a code that has not been set; init and clear both restore it.
     */
    private int     resCode = -1;

    public EMBPXmlAuthRes() {
    }

    public void init() {
        this.resCode = -1;
    }

    public void clear() {
        this.resCode = -1;
    }

    public String getRootTag() {
        return "authRes";
    }

    public int getResCode() {
        return this.resCode;
    }

    public void setResCode(int value) {
        this.resCode = value;
    }

    public void buildXmlDocument(Document doc) throws XmlException {
        if (logger.isDebugEnabled()) logger.debug(" --BUILD START");
        try {
            // The root is attached to the document only after its child is added, which yields the
            // same tree as attaching it first.
            Element root = doc.createElement("authRes");

            Element res_code_node = doc.createElement("resCode");
            // A code of 1000 becomes the text "1000", and the unset default is written as "-1".
            Text res_code_text = doc.createTextNode(String.valueOf(this.resCode));
            res_code_node.appendChild(res_code_text);
            root.appendChild(res_code_node);
            if (logger.isDebugEnabled()) logger.debug("[resCode={}] {}/{}", this.resCode);

            doc.appendChild(root);
        }
        catch(Exception e) {
            throw new XmlException(e.getMessage(), e);
        }
        if (logger.isDebugEnabled()) logger.debug(" --BUILD END");
    }

    /**
     * Only the first child of authRes is read, and it must be a resCode element containing text;
     * any later siblings are ignored. Non-numeric text such as "ok" makes parseInt throw
     * NumberFormatException, which is wrapped in XmlException.
     */
    public void parseXmlDocument(Document doc) throws XmlException {
        Element node = null;
        String tag = null;
        String value = null;

        if (logger.isDebugEnabled()) logger.debug(" --PARSE START");
        try {
            Element root = doc.getDocumentElement();
            tag = root.getTagName();
            if (tag.equals("authRes")) {
                //  resCode
                node = (Element)root.getFirstChild();
                tag = node.getTagName();
                value = ((Text)node.getFirstChild()).getData();
                if (tag.equals("resCode")) {
                    this.resCode = Integer.parseInt(value);
                    if (logger.isDebugEnabled()) logger.debug("[resCode={}] {}/{}", this.resCode);
                }
                else {
                    throw new XmlException();
                }
            }
            else {
                  throw new XmlException();
             }
        }
        catch(XmlException e) {
            throw e;
        }
        catch(Exception e) {
            throw new XmlException(e.getMessage(), e);
        }
        if (logger.isDebugEnabled()) logger.debug(" --PARSE END");
    }
}
