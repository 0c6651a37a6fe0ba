/*
 * Starts two endless threads that call white() and black() on one shared BlackOrWhite object, so
 * the two methods compete for its lock; the program does not stop on its own.
 */
package ib.emma.ztest.thread;

public class BlackOrWhiteTest {
    public static void main(String[] args) {
        final BlackOrWhite bow = new BlackOrWhite();
        Thread white = new Thread() {       
            @Override public void run() {
                while(true)
                    bow.white();
            }
        };
        
        Thread black = new Thread() {
            @Override public void run() {
                while(true)
                    bow.black();
            }
        };
        
        white.start();
        black.start();
    }
}
