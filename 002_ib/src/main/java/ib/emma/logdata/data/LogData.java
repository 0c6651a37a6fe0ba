/*
 * Base log record that holds the Emma ID, type and formatted date serialized by every record, plus
 * a severity and a slash-separated summary message that subclass constructors extend. toJson
 * writes only @Expose fields, so severity, the raw date, the message and the Gson instance itself
 * stay out of the JSON.
 */
package ib.emma.logdata.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import ib.frame.util.DateUtil;

public class LogData {

    @Expose
    @SerializedName("Emma ID")
    protected String emmaId = "";

    @Expose
    @SerializedName("Type")
    protected String logType =  "";

    @Expose
    @SerializedName("Date")
    protected String strDate = "";

    protected long currDate;

    private int severityLevel = -1;

    protected Gson gson = new GsonBuilder()
    .excludeFieldsWithoutExposeAnnotation()
    .create();
    
    protected String logMessage;
    
    private LogData(){
    }

    
    public LogData(int serverityLevel, String emmaId, String logType, long currDate) {
        this();
        this.severityLevel = serverityLevel;
        this.emmaId = emmaId;
        this.logType = logType;
        this.strDate = DateUtil.convertToString(currDate, "yyyy-MM-dd HH:mm:ss");
        // The summary starts as "severity/type", so 3 and "Start" give "3/Start". Subclass
        // constructors then append "/value" parts in order.
        this.logMessage = String.format("%s/%s", serverityLevel, logType);
    }

    public LogData(int serverityLevel, String emmaId, long currDate) {
        // Records built without a type are typed "Shutdown".
        this(serverityLevel, emmaId, "Shutdown", currDate);
    }
    
    public int getSeverityLevel() {
        return severityLevel;
    }

    public String getLogType() {
        return logType;
    }

    public String toJson() {
        return gson.toJson(this);
    }
    
    public String getLogMessage() {
        return logMessage;
    }

}
