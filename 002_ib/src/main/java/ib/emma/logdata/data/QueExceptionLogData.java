/*
 * Exception log record typed "Queue" that adds a queue name after the service name in the message.
 * It extends ExceptionLogData, not QueLogData, so it declares its own "Queue Name" field.
 */
package ib.emma.logdata.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class QueExceptionLogData extends ExceptionLogData {

    @Expose 
    @SerializedName("Queue Name")
    private String queName;
    
    public QueExceptionLogData(int serverityLevel, String emmaId, long currDate, String serviceName, String threadName, String queName, String action, String exceptionStack) {
        super(serverityLevel, emmaId, "Queue", currDate, serviceName, threadName, action, exceptionStack);
        this.queName = queName;
        this.logMessage += String.format("/%s", this.queName);
    }

}
