/*
 * Sets a shared string to black or white, sleeps, then checks that it still holds the value it
 * set, printing the colour or "broken!!". Both methods are synchronized on the same object, and
 * str is private and only assigned inside them. The lock is held through the sleep, so the other
 * method cannot change str between the write and the check.
 */
package ib.emma.ztest.thread;

public class BlackOrWhite {
    private String str;
    private final String BLACK = "black";
    private final String WHITE = "white";
    
    public synchronized void black() {
        str = BLACK;
        try {
            // Math.random() is in [0, 1), so the pause is 0 to 99 ms after the cast.
            long time = (long) (Math.random() * 100);
            Thread.sleep(time);
            if(!str.equals(BLACK)) {
                System.out.println("+++++++++++++++++broken!!++++++++++++++++++++");
            }
            else
                System.out.println("+++++++++++++++++black++++++++++++++++++++");
        } catch(InterruptedException e) {
            e.printStackTrace();
        }
    }
    public synchronized void white() {
        str = WHITE;
        try {
            long time = (long) (Math.random() * 100);
            Thread.sleep(time);
            if(!str.equals(WHITE)) {
                System.out.println("+++++++++++++++++broken!!++++++++++++++++++++");
            }
            else
                System.out.println("+++++++++++++++++white++++++++++++++++++++");
        } catch(InterruptedException e) {
            e.printStackTrace();
        }
    }

}
