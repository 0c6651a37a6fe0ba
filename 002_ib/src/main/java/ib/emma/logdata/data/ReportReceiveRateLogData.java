/*
 * Report record typed "Report receive rate" that holds receive rates and send counts for the last
 * one and ten minutes.
 */
package ib.emma.logdata.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ReportReceiveRateLogData extends ReportLogData {

    @Expose 
    @SerializedName("Recent 1min")
    private double receiveRate1min;
    
    @Expose 
    @SerializedName("Recent 10min")
    private double receiveRate10min;
    
    @Expose 
    @SerializedName("Recent 1min send count")
    private int sendCount1min;
    
    @Expose 
    @SerializedName("Recent 10min send count")
    private int sendCount10min;
    
    
    public ReportReceiveRateLogData(int serverityLevel, String emmaId, long currDate, String mtType, double rateRecent1min, double rateRecent10min, int recentSendCount1min, int recentSendCount10min) {
        super(serverityLevel, emmaId, "Report receive rate", currDate, mtType);
        this.receiveRate1min = rateRecent1min;
        this.receiveRate10min = rateRecent10min;
        this.sendCount1min = recentSendCount1min;
        this.sendCount10min = recentSendCount10min;
        // Doubles print through %s as Double.toString. For example, type "SMS", rates 0.5 and 0.75
        // and counts 4 and 40 at severity 1 give "1/Report receive rate/SMS/0.5/0.75/4/40".
        this.logMessage += String.format("/%s/%s/%s/%s", this.receiveRate1min, this.receiveRate10min, this.sendCount1min, this.sendCount10min);
    }

}
