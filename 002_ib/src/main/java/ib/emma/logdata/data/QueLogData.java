/*
 * Base for queue metric records that stores the queue name under "Queue Name" and appends it to
 * the message, ahead of the value each subclass appends.
 */
package ib.emma.logdata.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public abstract class QueLogData extends LogData {

    @Expose 
    @SerializedName("Queue Name")
    protected String queName;
    
    public QueLogData(int serverityLevel, String emmaId, String logType, long currDate, String queName) {
        super(serverityLevel, emmaId, logType, currDate);
        this.queName = queName;
        this.logMessage += String.format("/%s", this.queName);
    }

}
