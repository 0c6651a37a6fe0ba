/*
 * Base for report rate records that stores the message type under "Message Type" and appends it to
 * the message before each subclass adds its figures.
 */
package ib.emma.logdata.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public abstract class ReportLogData extends LogData {

    @Expose 
    @SerializedName("Message Type")
    private String mtType;
    
    public ReportLogData(int serverityLevel, String emmaId, String logType, long currDate, String mtType) {
        super(serverityLevel, emmaId, logType, currDate);
        this.mtType = mtType;
        this.logMessage += String.format("/%s", this.mtType);
    }

}
