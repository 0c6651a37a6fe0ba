/*
 * Record typed "Report update" that carries a message type and an "mt pr" value. It extends
 * LogData directly rather than ReportLogData, so it declares its own "Message Type" field and
 * appends both values to the message.
 */
package ib.emma.logdata.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ReportWarnLogData extends LogData {

    @Expose 
    @SerializedName("Message Type")
    private String mtType;
    
    @Expose 
    @SerializedName("mt pr")
    private String mtPr;
    
    public ReportWarnLogData(int serverityLevel, String emmaId, long currDate, String mtType, String mtPr) {
        super(serverityLevel, emmaId, "Report update", currDate);
        this.mtType = mtType;
        this.mtPr = mtPr;
        this.logMessage += String.format("/%s/%s", this.mtType, this.mtPr);
    }

}
