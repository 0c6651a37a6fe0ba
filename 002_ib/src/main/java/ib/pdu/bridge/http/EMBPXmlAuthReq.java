/*
 * Holds an id and a password and converts them to and from an authReq XML document.
 * buildXmlDocument appends the root and its id and password children to an empty Document.
 * parseXmlDocument fills the two fields from a document laid out the same way. Both methods turn
 * any DOM or parsing failure into XmlException, and the password is masked in debug logs.
 */
package ib.pdu.bridge.http;

import ib.frame.exception.XmlException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class EMBPXmlAuthReq extends EMBPXml {
    static final Logger logger = LoggerFactory.getLogger(EMBPXmlAuthReq.class);

    /**
     * Both fields start as null, and init and clear both put them back to null.
     */
    private String id = null;
    private String password = null;

    public EMBPXmlAuthReq() {}

    public void init() {
        this.id = null;
        this.password = null;
    }

    public void clear() {
        this.id = null;
        this.password = null;
    }

    public String getRootTag() {
        return "authReq";
    }

    public String getId() {
        return this.id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * The document must not already have a root element, because DOM rejects a second element
     * appended to a Document and that error comes back as XmlException.
     */
    public void buildXmlDocument(Document doc) throws XmlException {
        if (logger.isDebugEnabled()) logger.debug(" --BUILD START");
        try {
            Element root = doc.createElement("authReq");
            doc.appendChild(root);

            //  id
            Element id_node = doc.createElement("id");
            Text id_text = doc.createTextNode(this.id);
            id_node.appendChild(id_text);
            root.appendChild(id_node);
            if (logger.isDebugEnabled()) logger.debug("[id={}] {}/{}", this.id);

            //  password
            Element password_node = doc.createElement("password");
            Text password_text = doc.createTextNode(this.password);
            password_node.appendChild(password_text);
            root.appendChild(password_node);
            // A fixed mask is logged so the password value never reaches the debug log.
            if (logger.isDebugEnabled()) logger.debug("[password={}] {}/{}", "****");
        }
        catch(Exception e) {
            throw new XmlException(e.getMessage(), e);
        }
        if (logger.isDebugEnabled()) logger.debug(" --BUILD END");
    }

    /**
     * Reads children by position, with no lookup by name. The first child of authReq must be the
     * id element and its next sibling the password element, and each must hold a text node.
     * Whitespace or comments between elements, or an empty element, make a cast or getData fail,
     * which surfaces as XmlException; siblings after password are ignored.
     */
    public void parseXmlDocument(Document doc) throws XmlException {
        Element node = null;
        String tag = null;
        String value = null;

        if (logger.isDebugEnabled()) logger.debug(" --PARSE START");
        try {
            Element root = doc.getDocumentElement();
            tag = root.getTagName();
            if (tag.equals("authReq")) {
                //  id
                node = (Element)root.getFirstChild();
                tag = node.getTagName();
                // The text is read before the tag is checked, so an element with no text child
                // fails here, before the tag comparison.
                value = ((Text)node.getFirstChild()).getData();
                if (tag.equals("id")) {
                    this.id = value;
                    if (logger.isDebugEnabled()) logger.debug("[id={}] {}/{}", this.id);
                }
                else {
                    throw new XmlException();
                }

                //  password
                node = (Element)node.getNextSibling();
                tag = node.getTagName();
                value = ((Text)node.getFirstChild()).getData();
                if (tag.equals("password")) {
                    this.password = value;
                    if (logger.isDebugEnabled()) logger.debug("[password={}] {}/{}", "****");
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
