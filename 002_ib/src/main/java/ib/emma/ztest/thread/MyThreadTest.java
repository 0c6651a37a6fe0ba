/*
 * Starts a MyThread3, waits one second, then interrupts it.
 */
package ib.emma.ztest.thread;

public class MyThreadTest {
    public static void main(String[] args) throws Exception {
        MyThread3 thread3 = new MyThread3();
        thread3.start();
        Thread.sleep(1000);
        thread3.interrupt();
    }
}
