/*
 * Queue log record typed "Queue size" that carries a long size. For example, queue "outQ" with
 * 1024 at severity 2 yields the message "2/Queue size/outQ/1024".
 */
package ib.emma.logdata.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class QueSizeLogData extends QueLogData {

    @Expose
    @SerializedName("Size")
    private long queSize;

    public QueSizeLogData(int serverityLevel, String emmaId, long currDate, String queName, long queSize) {
        super(serverityLevel, emmaId, "Queue size", currDate, queName);
        this.queSize = queSize;
        this.logMessage += String.format("/%s", this.queSize);
    }

}
