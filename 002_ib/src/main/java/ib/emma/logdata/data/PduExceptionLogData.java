/*
 * Exception log record typed "PDU" with service, thread and stack, adding no fields of its own.
 */
package ib.emma.logdata.data;

public class PduExceptionLogData extends ExceptionLogData {

    public PduExceptionLogData(int serverityLevel, String emmaId, long currDate, String serviceName, String threadName, String exceptionStack) {
        super(serverityLevel, emmaId, "PDU", currDate, serviceName, threadName, exceptionStack);
    }

}
