/*
 * Runs an endless console monitor. Each pass fetches twelve queues from BridgeQueFactory, scrolls
 * the screen clear, reads each queue's size, prints two tables and sleeps five seconds. The first
 * table has one cell per message kind, joining that kind's slow, fast and real send queue sizes;
 * the second has one DB queue size per kind. Any exception ends the loop for good.
 */
package ib.frame.util.que;

import ib.frame.collection.IBQue;
import ib.frame.collection.factory.BridgeQueFactory;
import ib.frame.util.StringUtil;

/**
 * Prints the sizes of the MT send and DB queues every 5 seconds.
 */
public class QueInspector {

    public static void main(String[] args) {
        
        try {
            while(true) {
                
                // The queues are fetched again on every pass, not once before the loop; the DB
                // getters take "BR1" and 0, and the send getters take no arguments.
                IBQue dbSmtQue      = BridgeQueFactory.getSmsMtDBQueInstance("BR1", 0);
                IBQue dbUrlQue      = BridgeQueFactory.getUrlMtDBQueInstance("BR1", 0);
                IBQue dbMmtQue      = BridgeQueFactory.getMmsMtDBQueInstance("BR1", 0);
                IBQue sdSmtSlowQue  = BridgeQueFactory.getSmsMtSlowQueInstance();
                IBQue sdSmtFastQue  = BridgeQueFactory.getSmsMtFastQueInstance();
                IBQue sdSmtRealQue  = BridgeQueFactory.getSmsMtRealQueInstance();
                IBQue sdUrlSlowQue  = BridgeQueFactory.getUrlMtSlowQueInstance();
                IBQue sdUrlFastQue  = BridgeQueFactory.getUrlMtFastQueInstance();
                IBQue sdUrlRealQue  = BridgeQueFactory.getUrlMtRealQueInstance();
                IBQue sdMmtSlowQue  = BridgeQueFactory.getMmsMtSlowQueInstance();
                IBQue sdMmtFastQue  = BridgeQueFactory.getMmsMtFastQueInstance();
                IBQue sdMmtRealQue  = BridgeQueFactory.getMmsMtRealQueInstance();
                
                clearScreen();
                
                // Sizes are read one queue after another, so the twelve figures are not one joint
                // snapshot.
                int dbSmtQueSize     = dbSmtQue.getSize();
                int dbUrlQueSize     = dbUrlQue.getSize();
                int dbMmtQueSize     = dbMmtQue.getSize();
                int sdSmtSlowQueSize = sdSmtSlowQue.getSize();
                int sdSmtFastQueSize = sdSmtFastQue.getSize();
                int sdSmtRealQueSize = sdSmtRealQue.getSize();
                int sdUrlSlowQueSize = sdUrlSlowQue.getSize();
                int sdUrlFastQueSize = sdUrlFastQue.getSize();
                int sdUrlRealQueSize = sdUrlRealQue.getSize();
                int sdMmtSlowQueSize = sdMmtSlowQue.getSize();
                int sdMmtFastQueSize = sdMmtFastQue.getSize();
                int sdMmtRealQueSize = sdMmtRealQue.getSize();
                
                // Each cell is laid out by StringUtil.fillChar to 15 characters, which matches
                // each header label with its leading spaces (7 spaces plus 8 letters).
                int width = 15;
                System.out.println("============================================================");
                System.out.println(" MT QUEUE STATUS ");
                System.out.println("============================================================");
                System.out.println("       SMT_SEND       URL_SEND       MMT_SEND               ");
                // A send cell reads slow/fast/real, so sizes 3, 0 and 12 print as 3/0/12 inside
                // the 15-column slot.
                System.out.print(StringUtil.fillChar(sdSmtSlowQueSize +"/"+ sdSmtFastQueSize+"/"+sdSmtRealQueSize , width , 2 , ' '));
                System.out.print(StringUtil.fillChar(sdUrlSlowQueSize +"/"+ sdUrlFastQueSize+"/"+sdUrlRealQueSize , width , 2 , ' '));
                System.out.print(StringUtil.fillChar(sdMmtSlowQueSize +"/"+ sdMmtFastQueSize+"/"+sdMmtRealQueSize , width , 2 , ' '));
                System.out.println("                                                            ");
                System.out.println("");
                System.out.println("       SMT_DBMS       URL_DBMS       MMT_DBMS               ");
                System.out.print(StringUtil.fillChar(dbSmtQueSize , width , 2 , ' '));
                System.out.print(StringUtil.fillChar(dbUrlQueSize , width , 2 , ' '));
                System.out.print(StringUtil.fillChar(dbMmtQueSize , width , 2 , ' '));
                System.out.println("");
                
                // The pause comes after the reads and printing, so a full pass takes five seconds
                // plus that work.
                Thread.sleep(5000);
            }
        } catch(Exception e) {
            // Any failure, such as an interrupted sleep or a factory error, lands here, prints its
            // trace and ends main.
            e.printStackTrace();
        }
        
    }


    /**
     * Scrolls old output out of view by printing 80 CRLF pairs plus println's own line break, with
     * no terminal control sequence.
     */
    public static void clearScreen() {
        final int ARG_MAX = 80;
        String clear = "";
        for(int i = 0; i < ARG_MAX; i++) clear += "\r\n";
        System.out.println(clear);
    }
}
