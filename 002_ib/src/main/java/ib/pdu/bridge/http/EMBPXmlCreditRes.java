/*
 * Holds a result code, an id, three groups of three flag or cost values, a cash amount and two
 * time strings, and writes them as a userInfoRes XML document. The build always writes resCode and
 * adds the other elements only when that code is 1000. In that case the three use flags, three
 * costs and three alarm flags are grouped under useInfo, costInfo and alarmInfo. Integer fields
 * default to -1 and strings to null, both in the field initializers and after init or clear.
 * Parsing does not read the document, so this type only produces XML.
 */
package ib.pdu.bridge.http;

import ib.frame.exception.XmlException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class EMBPXmlCreditRes extends EMBPXml {
    static final Logger logger = LoggerFactory.getLogger(EMBPXmlCreditRes.class);

    /**
     * -1 in an int field and null in a String field mean not set, but buildXmlDocument still
     * writes an unset int out as the text "-1" and does not skip it.
     */
    private int     resCode = -1;
    private String  id = null;
    private String  useSmsYn = null;
    private String  useCbuYn = null;
    private String  useMmsYn = null;
    private int     costSms = -1;
    private int     costCbu = -1;
    private int     costMms = -1;
    private String  alarmSmsYn = null;
    private String  alarmCbuYn = null;
    private String  alarmMmsYn = null;
    private int     remainCash = -1;
    private String  regTime = null;
    private String  lastUpdateTime = null;

    public EMBPXmlCreditRes() {
    }

    /**
     * Resets all fourteen fields to the same sentinels as their initializers; clear below does
     * exactly the same.
     */
    public void init() {
        this.resCode = -1;
        this.id = null;
        this.useSmsYn = null;
        this.useCbuYn = null;
        this.useMmsYn = null;
        this.costSms = -1;
        this.costCbu = -1;
        this.costMms = -1;
        this.alarmSmsYn = null;
        this.alarmCbuYn = null;
        this.alarmMmsYn = null;
        this.remainCash = -1;
        this.regTime = null;
        this.lastUpdateTime = null;
    }

    public void clear() {
        this.resCode = -1;
        this.id = null;
        this.useSmsYn = null;
        this.useCbuYn = null;
        this.useMmsYn = null;
        this.costSms = -1;
        this.costCbu = -1;
        this.costMms = -1;
        this.alarmSmsYn = null;
        this.alarmCbuYn = null;
        this.alarmMmsYn = null;
        this.remainCash = -1;
        this.regTime = null;
        this.lastUpdateTime = null;
    }

    /**
     * userInfoRes is the root tag that buildXmlDocument writes.
     */
    public String getRootTag() {
        return "userInfoRes";
    }

    public int getResCode() {
        return this.resCode;
    }

    /**
     * Setting 1000 here is what makes buildXmlDocument emit the detail elements.
     */
    public void setResCode(int value) {
        this.resCode = value;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public String getUseSmsYn() {
        return this.useSmsYn;
    }

    public void setUseSmsYn(String value) {
        this.useSmsYn = value;
    }

    public String getUseCbuYn() {
        return this.useCbuYn;
    }

    public void setUseCbuYn(String value) {
        this.useCbuYn = value;
    }

    public String getUseMmsYn() {
        return this.useMmsYn;
    }

    public void setUseMmsYn(String value) {
        this.useMmsYn = value;
    }

    public int getCostSms() {
        return this.costSms;
    }

    public void setCostSms(int value) {
        this.costSms = value;
    }

    public int getCostCbu() {
        return this.costCbu;
    }

    public void setCostCbu(int value) {
        this.costCbu = value;
    }

    public int getCostMms() {
        return this.costMms;
    }

    public void setCostMms(int value) {
        this.costMms = value;
    }

    public String getAlarmSmsYn() {
        return this.alarmSmsYn;
    }

    public void setAlarmSmsYn(String value) {
        this.alarmSmsYn = value;
    }

    public String getAlarmCbuYn() {
        return this.alarmCbuYn;
    }

    public void setAlarmCbuYn(String value) {
        this.alarmCbuYn = value;
    }

    public String getAlarmMmsYn() {
        return this.alarmMmsYn;
    }

    public void setAlarmMmsYn(String value) {
        this.alarmMmsYn = value;
    }

    public int getRemainCash() {
        return this.remainCash;
    }

    public void setRemainCash(int value) {
        this.remainCash = value;
    }

    public String getRegTime() {
        return this.regTime;
    }

    public void setRegTime(String value) {
        this.regTime = value;
    }

    public String getLastUpdateTime() {
        return this.lastUpdateTime;
    }

    public void setLastUpdateTime(String value) {
        this.lastUpdateTime = value;
    }

    /**
     * Appends the root to the Document first, so the Document must not have a root yet; any DOM
     * error is rethrown as XmlException. With resCode 2001, for example, the output is just
     * userInfoRes holding resCode 2001. With resCode 1000 the output adds id, useInfo, costInfo,
     * alarmInfo, remainCash, regTime and lastUpdateTime, in that order.
     */
    public void buildXmlDocument(Document doc) throws XmlException {
        if (logger.isDebugEnabled()) logger.debug(" --BUILD START");
        try {
            Element root = doc.createElement("userInfoRes");
            doc.appendChild(root);

            Element res_code_node = doc.createElement("resCode");
            Text res_code_text = doc.createTextNode(String.valueOf(this.resCode));
            res_code_node.appendChild(res_code_text);
            root.appendChild(res_code_node);
            if (logger.isDebugEnabled()) logger.debug("[resCode={}] {}/{}", this.resCode);

            // Only the value 1000 switches on the detail elements; every other code, including the
            // unset -1, leaves resCode as the sole child.
            if (this.resCode == 1000) {
                //  id
                Element id_node = doc.createElement("id");
                Text id_text = doc.createTextNode(this.id);
                id_node.appendChild(id_text);
                root.appendChild(id_node);
                if (logger.isDebugEnabled()) logger.debug("[id={}] {}/{}", this.id);

                //  useinfo
                Element info_node = doc.createElement("useInfo");

                // Each of the three groups is built off the tree. The child elements get their
                // text first, then they are appended to the group, and the group is appended to
                // the root last.
                Element use_sms_yn_node = doc.createElement("useSmsYn");
                // The flag strings go into the text nodes unchanged, so whatever the setters
                // stored appears as is in the output.
                Text use_sms_yn_text = doc.createTextNode(this.useSmsYn);
                use_sms_yn_node.appendChild(use_sms_yn_text);

                Element use_cbu_yn_node = doc.createElement("useCbuYn");
                Text use_cbu_yn_text = doc.createTextNode(this.useCbuYn);
                use_cbu_yn_node.appendChild(use_cbu_yn_text);

                Element use_mms_yn_node = doc.createElement("useMmsYn");
                Text use_mms_yn_text = doc.createTextNode(this.useMmsYn);
                use_mms_yn_node.appendChild(use_mms_yn_text);

                // Appended in sms, cbu, mms order, which fixes the child order inside useInfo.
                info_node.appendChild(use_sms_yn_node);
                info_node.appendChild(use_cbu_yn_node);
                info_node.appendChild(use_mms_yn_node);

                root.appendChild(info_node);
                if (logger.isDebugEnabled()) logger.debug("[useinfo={}] {}/{}", "useinfo");

                //  costinfo
                Element cose_node = doc.createElement("costInfo");

                Element cost_sms_node = doc.createElement("costSms");
                // Costs are written as decimal text through String.valueOf; for example 15 becomes
                // "15" and an unset cost becomes "-1".
                Text cost_sms_text = doc.createTextNode(String.valueOf(this.costSms));
                cost_sms_node.appendChild(cost_sms_text);

                Element cost_cbu_node = doc.createElement("costCbu");
                Text cost_cbu_text = doc.createTextNode(String.valueOf(this.costCbu));
                cost_cbu_node.appendChild(cost_cbu_text);

                Element cost_mms_node = doc.createElement("costMms");
                Text cost_mms_text = doc.createTextNode(String.valueOf(this.costMms));
                cost_mms_node.appendChild(cost_mms_text);

                // Appended in sms, cbu, mms order, which fixes the child order inside costInfo.
                cose_node.appendChild(cost_sms_node);
                cose_node.appendChild(cost_cbu_node);
                cose_node.appendChild(cost_mms_node);

                root.appendChild(cose_node);
                if (logger.isDebugEnabled()) logger.debug("[coseinfo={}] {}/{}", "coseinfo");

                //  alarmInfo
                Element alarm_node = doc.createElement("alarmInfo");

                Element alaram_sms_yn_node = doc.createElement("alarmSmsYn");
                Text alaram_sms_yn_text = doc.createTextNode(this.alarmSmsYn);
                alaram_sms_yn_node.appendChild(alaram_sms_yn_text);

                Element alaram_cbu_yn_node = doc.createElement("alarmCbuYn");
                Text alaram_cbu_yn_text = doc.createTextNode(this.alarmCbuYn);
                alaram_cbu_yn_node.appendChild(alaram_cbu_yn_text);

                Element alaram_mms_yn_node = doc.createElement("alarmMmsYn");
                Text alaram_mms_yn_text = doc.createTextNode(this.alarmMmsYn);
                alaram_mms_yn_node.appendChild(alaram_mms_yn_text);

                // The same sms, cbu, mms order fixes the children of alarmInfo.
                alarm_node.appendChild(alaram_sms_yn_node);
                alarm_node.appendChild(alaram_cbu_yn_node);
                alarm_node.appendChild(alaram_mms_yn_node);

                root.appendChild(alarm_node);
                if (logger.isDebugEnabled()) logger.debug("[alarmInfo={}] {}/{}", "alarmInfo");

                //  remainCash
                Element cash_node = doc.createElement("remainCash");
                // remainCash follows the same default rule, so an unset value appears as "-1".
                Text cash_text = doc.createTextNode(String.valueOf(this.remainCash));
                cash_node.appendChild(cash_text);
                root.appendChild(cash_node);
                if (logger.isDebugEnabled()) logger.debug("[remainCash={}] {}/{}", this.remainCash);

                //  regTime
                Element regtime_node = doc.createElement("regTime");
                // regTime is passed to createTextNode directly. lastUpdateTime below goes through
                // String.valueOf, so a null lastUpdateTime is written as the four characters null.
                Text regtime_text = doc.createTextNode(this.regTime);
                regtime_node.appendChild(regtime_text);
                root.appendChild(regtime_node);
                if (logger.isDebugEnabled()) logger.debug("[regTime={}] {}/{}", this.regTime);

                //  lastUpdateTime
                Element lastupdatetime_node = doc.createElement("lastUpdateTime");
                Text lastupdatetime_text = doc.createTextNode(String.valueOf(this.lastUpdateTime));
                lastupdatetime_node.appendChild(lastupdatetime_text);
                root.appendChild(lastupdatetime_node);
                if (logger.isDebugEnabled()) logger.debug("[lastUpdateTime={}] {}/{}", this.lastUpdateTime);
            }
        }
        catch(Exception e) {
            throw new XmlException(e.getMessage(), e);
        }
        if (logger.isDebugEnabled()) logger.debug(" --BUILD END");
    }

    /**
     * Every field keeps whatever value the initializers, init, clear or the setters gave it, and
     * no XmlException is raised here.
     */
    public void parseXmlDocument(Document doc) throws XmlException {
        Element node = null;
        String tag = null;
        String value = null;

        // the document content is not read
        if (logger.isDebugEnabled()) logger.debug(" --PARSE START");
        if (logger.isDebugEnabled()) logger.debug(" --PARSE END");
    }
 
} // end of class EMBPXmlCreditRes
