/*
 * Exception log record for file attachment failures, typed "Attach file", that adds the full file
 * path to both the JSON output and the summary message.
 */
package ib.emma.logdata.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AttachFileExceptionLogData extends ExceptionLogData {

    @Expose 
    @SerializedName("full file path")
    private String filePath;
    
    public AttachFileExceptionLogData(int serverityLevel, String emmaId, long currDate, String serviceName, String threadName, String fullFilePath, String exceptionStack) {
        super(serverityLevel, emmaId, "Attach file", currDate, serviceName, threadName, exceptionStack);
        this.filePath = fullFilePath;
        // The path is appended directly after the service name part, with no separator added here.
        this.logMessage += String.format("%s", this.filePath);
    }

}
