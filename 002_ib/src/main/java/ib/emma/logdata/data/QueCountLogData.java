/*
 * Queue log record typed "Queue count" that adds an int count to the JSON and to the message. For
 * example, queue "inQ" with 42 at severity 1 gives "1/Queue count/inQ/42".
 */
package ib.emma.logdata.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class QueCountLogData extends QueLogData {

    @Expose 
    @SerializedName("Count")
    private int queCount;
    
    public QueCountLogData(int serverityLevel, String emmaId, long date, String queName, int queCount) {
        super(serverityLevel, emmaId, "Queue count", date, queName);
        this.queCount = queCount;
        this.logMessage += String.format("/%s", this.queCount);
    }

}
