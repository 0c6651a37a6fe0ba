/*
 * Opens the queue named by the first argument as an IBFlexNIOQue, prints its getSize value, then
 * prints the size, head and tail that the ByAsync getters report. With no argument, main throws
 * ArrayIndexOutOfBoundsException.
 */
package ib.frame.util.que;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.collection.IBQue;
import ib.frame.exception.SysException;

public class QueCheck {

    public static void main(String[] args) throws SysException {
        String queueName = args[0];
        IBQue queue = new IBFlexNIOQue(queueName);
        System.out.println("== " + queueName + "(" + queue.getSize() + ")");
        System.out.println("  SIZE (" + queue.getSizeByAsync() + ")");
        System.out.println("  HEAD (" + queue.getHeadByAsync() + ")");
        System.out.println("  TAIL (" + queue.getTailByAsync() + ")");
    }
    
}
