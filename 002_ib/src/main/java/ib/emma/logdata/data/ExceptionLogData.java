/*
 * Shared base for exception log records that adds service name, thread name, action and exception
 * stack to the common LogData fields. Three constructors cover records with and without service
 * context. Fields a constructor does not set stay null, and because the Gson instance is not set
 * to serialize nulls, they are left out of the JSON.
 */
package ib.emma.logdata.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public abstract class ExceptionLogData extends LogData {

    @Expose 
    @SerializedName("Service Name")
    private String serviceName;
    
    @Expose 
    @SerializedName("Thread Name")
    private String threadName;
    
    @Expose 
    @SerializedName("Action")
    private String action;
    
    @Expose 
    @SerializedName("Exception Stack")
    private String exceptionStack;
    
    public ExceptionLogData(int serverityLevel, String emmaId, String logType, long currDate, String serviceName, String threadName, String action, String exceptionStack) {
        super(serverityLevel, emmaId, logType, currDate);
        this.serviceName = serviceName;
        this.threadName = threadName;
        this.action = action;
        this.exceptionStack = exceptionStack;
        // With a service, the message gains "/service", for example "2/Queue/QueueService", before
        // the subclass appends its own parts.
        this.logMessage += String.format("/%s", this.serviceName);
    }

    public ExceptionLogData(int serverityLevel, String emmaId, String logType, long currDate, String exceptionStack) {
        super(serverityLevel, emmaId, logType, currDate);
        this.exceptionStack = exceptionStack;
        // This appends nothing, so the message stays "severity/type" for subclasses such as the DB
        // record to extend.
        this.logMessage += String.format("");
    }
    
    public ExceptionLogData(int serverityLevel, String emmaId, String logType, long currDate, String serviceName, String threadName, String exceptionStack) {
        super(serverityLevel, emmaId, logType, currDate);
        this.serviceName = serviceName;
        this.threadName = threadName;
        this.exceptionStack = exceptionStack;
        // This is the same as the first constructor except that action is left null and omitted
        // from the JSON.
        this.logMessage += String.format("/%s", this.serviceName);
    }

}
