/*
 * Record typed "Service" that reports a service name, a thread name and that thread's last working
 * time, all exposed as public fields.
 */
package ib.emma.logdata.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import ib.frame.util.DateUtil;

public class ServiceHangupLogData extends LogData {

    @Expose 
    @SerializedName("Service Name")
    public String serviceName;

    @Expose 
    @SerializedName("Thread Name")
    public String threadName;

    @Expose
    @SerializedName("Last Working Time")
    public String lastWorkingTime;

    public ServiceHangupLogData(int serverityLevel, String emmaId, long currDate, String serviceName, String threadName, long lastWorkingTime) {
        super(serverityLevel, emmaId, "Service", currDate);
        this.serviceName = serviceName;
        this.threadName = threadName;
        // The last working time goes through DateUtil.convertToString with the same pattern as the
        // record date. It therefore appears in one format in the JSON and as the third appended
        // part of the message.
        this.lastWorkingTime = DateUtil.convertToString(lastWorkingTime, "yyyy-MM-dd HH:mm:ss");
        this.logMessage += String.format("/%s/%s/%s", this.serviceName, this.threadName, this.lastWorkingTime);
    }

}
