/*
 * Prints 0 through 100, sleeping 10 ms after each number below 100, and returns at 100 or when the
 * interrupt flag is seen; the finally block prints "run end" on either exit.
 */
package ib.emma.ztest.thread;

public class MyThread3 extends Thread {
    @Override
    public void run() {
        int i = 0;

        try {
            while (isInterrupted() == false) {
                try {
                    System.out.println(i);
                    if (i == 100) {
                        System.out.println("whild end");

                        return;
                    }

                    i++;
                    Thread.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } finally {
            System.out.println("run end");
        }

    }
}
