/*
 * Report record typed "Report success rate" that holds success rates for the last minute, the last
 * ten minutes and today, plus report counts for the two recent windows. Its JSON keys "Recent
 * 1min" and "Recent 10min" match those of the receive rate record.
 */
package ib.emma.logdata.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ReportSuccessRateLogData extends ReportLogData {

    @Expose 
    @SerializedName("Recent 1min")
    private double successRate1min;
    
    @Expose 
    @SerializedName("Recent 10min")
    private double successRate10min;
    
    @Expose 
    @SerializedName("Today")
    private double successRateToday;
    
    @Expose 
    @SerializedName("Recent 1min report count")
    private int reportCount1min;
    
    @Expose
    @SerializedName("Recent 10min report count")
    private int reportCount10min; 
    
    public ReportSuccessRateLogData(int serverityLevel, String emmaId, long date, String mtType, double rateRecent1min, double rateRecent10min, double rateToday, int recentReportCount1min, int recentReportCount10min) {
        super(serverityLevel, emmaId, "Report success rate", date, mtType);
        this.successRate1min = rateRecent1min;
        this.successRate10min = rateRecent10min;
        this.successRateToday = rateToday;
        this.reportCount1min = recentReportCount1min;
        this.reportCount10min = recentReportCount10min;
        // The figures follow the type in field order. For example, severity 1, type "SMS", rates
        // 0.9, 0.8 and 0.95 and counts 10 and 100 give "1/Report success
        // rate/SMS/0.9/0.8/0.95/10/100".
        this.logMessage += String.format("/%s/%s/%s/%s/%s", this.successRate1min, this.successRate10min, this.successRateToday, this.reportCount1min, this.reportCount10min);
    }

}
