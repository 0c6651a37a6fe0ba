/*
 * Holds a user id and converts it to and from an XML document whose root is userInfoReq with a
 * single id child. It follows the same build and parse pattern as EMBPXmlAuthReq, without the
 * password.
 */
package ib.pdu.bridge.http;

import ib.frame.exception.XmlException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class EMBPXmlCreditReq extends EMBPXml {
    static final Logger logger = LoggerFactory.getLogger(EMBPXmlCreditReq.class);

    /**
     * Null until set; init and clear both reset it to null.
     */
    private String  id = null;

    public EMBPXmlCreditReq() {
    }

    public void init() {
        this.id = null;
    }

    public void clear() {
        this.id = null;
    }

    /**
     * Both build and parse use userInfoReq as the root element name.
     */
    public String getRootTag() {
        return "userInfoReq";
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Expects a Document with no root yet. If the Document already has one, appendChild fails and
     * the error is rethrown as XmlException.
     */
    public void buildXmlDocument(Document doc) throws XmlException {
        if (logger.isDebugEnabled()) logger.debug(" --BUILD START");
        try {
            Element root = doc.createElement("userInfoReq");
            doc.appendChild(root);

            //  id
            Element id_node = doc.createElement("id");
            Text id_text = doc.createTextNode(this.id);
            id_node.appendChild(id_text);
            root.appendChild(id_node);
            if (logger.isDebugEnabled()) logger.debug("[id={}] {}/{}", this.id);
        }
        catch(Exception e) {
            throw new XmlException(e.getMessage(), e);
        }
        if (logger.isDebugEnabled()) logger.debug(" --BUILD END");
    }

    public void parseXmlDocument(Document doc) throws XmlException {
        Element node = null;
        String tag = null;
        String value = null;

        if (logger.isDebugEnabled()) logger.debug(" --PARSE START");
        try {
            Element root = doc.getDocumentElement();
            tag = root.getTagName();
            if (tag.equals("userInfoReq")) {
                //  id
                node = (Element)root.getFirstChild();
                tag = node.getTagName();
                value = ((Text)node.getFirstChild()).getData();
                if (tag.equals("id")) {
                    this.id = value;
                    if (logger.isDebugEnabled()) logger.debug("[id={}] {}/{}", this.id);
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
            // Passes the mismatch exceptions through unchanged, while other failures are wrapped
            // below.
            throw e;
        }
        catch(Exception e) {
            throw new XmlException(e.getMessage(), e);
        }
        if (logger.isDebugEnabled()) logger.debug(" --PARSE END");
    }
}
