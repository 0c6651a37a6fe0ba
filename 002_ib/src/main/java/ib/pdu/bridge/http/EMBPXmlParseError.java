/*
 * Carries a line number, a column number and a message and converts them to and from a parseError
 * XML document with errorLine, errorColumn and errorMsg children in that order. Building always
 * writes all three, with the numbers as decimal text. Parsing reads them back by position and
 * converts the two numbers with Integer.parseInt. Failures in either direction reach the caller as
 * XmlException.
 */
package ib.pdu.bridge.http;

import ib.frame.exception.XmlException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class EMBPXmlParseError extends EMBPXml {
    static final Logger logger = LoggerFactory.getLogger(EMBPXmlParseError.class);

    /**
     * -1 means not set for the two positions and null means not set for the message. init and
     * clear restore these values, and building writes -1 as the text "-1".
     */
    private int     errorLine = -1;
    private int     errorColumn = -1;
    private String  errorMsg = null;

    public EMBPXmlParseError() {
    }

    public void init() {
        this.errorLine = -1;
        this.errorColumn = -1;
        this.errorMsg = null;
    }

    public void clear() {
        this.errorLine = -1;
        this.errorColumn = -1;
        this.errorMsg = null;
    }

    public String getRootTag() {
        return "parseError";
    }

    public int getErrorLine() {
        return this.errorLine;
    }

    public void setErrorLine(int value) {
        this.errorLine = value;
    }
    public int getErrorColumn() {
        return this.errorColumn;
    }

    public void setErrorColumn(int value) {
        this.errorColumn = value;
    }

    public String getErrorMsg() {
        return this.errorMsg;
    }

    public void setErrorMsg(String value) {
        this.errorMsg = value;
    }

    public void buildXmlDocument(Document doc) throws XmlException {
        if (logger.isDebugEnabled()) logger.debug(" --BUILD START");
        try {
            Element root = doc.createElement("parseError");
            doc.appendChild(root);

            Element line_node = doc.createElement("errorLine");
            Text line_text = doc.createTextNode(String.valueOf(this.errorLine));
            line_node.appendChild(line_text);
            root.appendChild(line_node);
            if (logger.isDebugEnabled()) logger.debug("[errorLine={}] {}/{}", this.errorLine);

            Element column_node = doc.createElement("errorColumn");
            Text column_text = doc.createTextNode(String.valueOf(this.errorColumn));
            column_node.appendChild(column_text);
            root.appendChild(column_node);
            if (logger.isDebugEnabled()) logger.debug("[errorColumn={}] {}/{}", this.errorColumn);

            Element msg_node = doc.createElement("errorMsg");
            Text msg_text = doc.createTextNode(this.errorMsg);
            msg_node.appendChild(msg_text);
            root.appendChild(msg_node);
            if (logger.isDebugEnabled()) logger.debug("[errorMsg={}] {}/{}", this.errorMsg);

        }
        catch(Exception e) {
            throw new XmlException(e.getMessage(), e);
        }
        if (logger.isDebugEnabled()) logger.debug(" --BUILD END");
    }

    /**
     * Walks the root's children strictly in sequence with getFirstChild and getNextSibling, so the
     * three elements must be adjacent with no whitespace nodes between them, and each must contain
     * text. A missing sibling gives a null node and a NullPointerException, and non-numeric line
     * or column text gives NumberFormatException; both are wrapped in XmlException.
     */
    public void parseXmlDocument(Document doc) throws XmlException {
        Element node = null;
        String tag = null;
        String value = null;

        if (logger.isDebugEnabled()) logger.debug(" --PARSE START");
        try {
            Element root = doc.getDocumentElement();
            tag = root.getTagName();
            if (tag.equals("parseError")) {
                //  errorLine
                node = (Element)root.getFirstChild();
                tag = node.getTagName();
                value = ((Text)node.getFirstChild()).getData();
                if (tag.equals("errorLine")) {
                    // For example, the text "12" sets errorLine to 12, while "12.5" makes parseInt
                    // fail.
                    this.errorLine = Integer.parseInt(value);
                    if (logger.isDebugEnabled()) logger.debug("[errorLine={}] {}/{}", this.errorLine);
                }
                else {
                    throw new XmlException();
                }

                //  errorColumn
                node = (Element)node.getNextSibling();
                tag = node.getTagName();
                value = ((Text)node.getFirstChild()).getData();
                if (tag.equals("errorColumn")) {
                    this.errorColumn = Integer.parseInt(value);
                    if (logger.isDebugEnabled()) logger.debug("[errorColumn={}] {}/{}", this.errorColumn);
                }
                else {
                    throw new XmlException();
                }

                //  errorMsg
                node = (Element)node.getNextSibling();
                tag = node.getTagName();
                value = ((Text)node.getFirstChild()).getData();
                // The message is stored exactly as read, and elements after errorMsg are not
                // examined.
                if (tag.equals("errorMsg")) {
                    this.errorMsg = value;
                    if (logger.isDebugEnabled()) logger.debug("[errorMsg={}] {}/{}", this.errorMsg);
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
