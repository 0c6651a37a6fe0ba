/*
 * Exception log record for database failures, typed "DB", carrying the database version, index,
 * handler name and method name. It uses the short ExceptionLogData constructor, so service name,
 * thread name and action stay null and Gson leaves them out of the JSON.
 */
package ib.emma.logdata.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DbExceptionLogData extends ExceptionLogData {

    @Expose 
    @SerializedName("DB Version")
    private String dbVersion;
    
    @Expose 
    @SerializedName("DB Index")
    private int dbIndex;
    
    @Expose 
    @SerializedName("Method Name")
    private String methodName;
    
    @Expose 
    @SerializedName("DBHandler Name")
    private String dbHandlerName;
    
    public DbExceptionLogData(int serverityLevel, String emmaId, long currDate, String dbVersion, int dbIndex, String dbHandlerName, String methodName, String exceptionStack) {
        super(serverityLevel, emmaId, "DB", currDate, exceptionStack);
        this.dbVersion = dbVersion;
        this.dbIndex = dbIndex;
        this.dbHandlerName = dbHandlerName;
        this.methodName = methodName;
        // The message becomes "severity/DB/handler/method". For example, severity 2, handler
        // "UserHandler" and method "insert" give "2/DB/UserHandler/insert".
        this.logMessage += String.format("/%s/%s", this.dbHandlerName, this.methodName);
    }
    
}
