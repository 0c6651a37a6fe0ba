/*
 * Record typed "Start" that reports logging settings as four boolean flags and two int values, all
 * serialized under short keys such as "Fault", "Que" and "Interval".
 */
package ib.emma.logdata.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StartSignalLogData extends LogData {

    @Expose 
    @SerializedName("Fault")
    protected boolean cfUseLogDataFault;
    
    @Expose 
    @SerializedName("Dbrslt")
    protected boolean cfUseLogDataDbRslt;
    
    @Expose 
    @SerializedName("Que")
    protected boolean cfUseLogDataQue;
    
    @Expose 
    @SerializedName("Rpt")
    protected boolean cfUseLogDataRpt;
    
    @Expose 
    @SerializedName("Interval")
    protected int cfLogDataInterval;
    
    @Expose 
    @SerializedName("Hangup")
    protected int cfLogDataHangup;
    
    public StartSignalLogData(int serverityLevel, String emmaId, long currDate, boolean cfUseLogDataFault, boolean cfUseLogDataDbRslt, boolean cfUseLogDataQue, boolean cfUseLogDataRpt
            , int cfLogDataInterval, int cfLogDataHangup) {
        super(serverityLevel, emmaId, "Start", currDate);
        this.cfUseLogDataFault = cfUseLogDataFault;
        this.cfUseLogDataDbRslt = cfUseLogDataDbRslt;
        this.cfUseLogDataQue = cfUseLogDataQue;
        this.cfUseLogDataRpt = cfUseLogDataRpt;
        this.cfLogDataInterval =  cfLogDataInterval;
        this.cfLogDataHangup = cfLogDataHangup;
        // Only the four flags go into the message, as "true" or "false", for example
        // "1/Start/true/false/true/true". The interval and hangup values appear only in the JSON.
        this.logMessage += String.format("/%s/%s/%s/%s", this.cfUseLogDataFault, this.cfUseLogDataDbRslt, this.cfUseLogDataQue, this.cfUseLogDataRpt);
    }
    
}
