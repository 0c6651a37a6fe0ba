/*
 * Runs a thread that fetches queue instance 0 through EmmaQueFactory.getMmsMtSlowQueInstance,
 * printing any exception's stack trace.
 */
package ib.emma.ztest.thread;

import ib.frame.collection.IBQue;
import ib.frame.collection.factory.EmmaQueFactory;

public class MyThread2 extends Thread {
    @Override
    public void run() {
        IBQue queue = null;
        try {
            queue = EmmaQueFactory.getMmsMtSlowQueInstance(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
