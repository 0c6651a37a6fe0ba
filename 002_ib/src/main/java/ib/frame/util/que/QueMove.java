/*
 * Opens the target queue named by the second argument and the source queue named by the first, and
 * prints both sizes. It then waits for one token on standard input, moves items with
 * QueUtil.moveItemToTail(target, source), and prints the returned count and both sizes again.
 */
package ib.frame.util.que;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.exception.SysException;
import ib.frame.util.QueUtil;

import java.util.Scanner;

public class QueMove {

    public static void main(String[] args) throws SysException  {
        String sourceQueueName = args[0];
        String targetQueueName = args[1];
        IBFlexNIOQue target = new IBFlexNIOQue(targetQueueName);
        IBFlexNIOQue source = new IBFlexNIOQue(sourceQueueName);

        System.out.print(sourceQueueName+"("+source.getSize()+")=>");
        System.out.print(targetQueueName+"("+target.getSize()+")");

        Scanner scan = new Scanner(System.in);
        // Blocks until a non-blank token arrives; the token's text is ignored.
        scan.next();
        
        int move = QueUtil.moveItemToTail(target, source);
        System.out.println("MOVED : "+move);

        System.out.print(sourceQueueName+"("+source.getSize()+")=>");
        System.out.print(targetQueueName+"("+target.getSize()+")");
    }
}
