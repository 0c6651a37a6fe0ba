/*
 * Opens the file named by the first argument read-write and overwrites the eight bytes from offset
 * 1 with EXAMPLEQ in the default charset.
 */
package ib.frame.util.que;

import java.io.IOException;
import java.io.RandomAccessFile;

public class QueRelease {

    public static void main(String[] args) throws IOException {
        // FLEX NIO QUEUE file name.
        String fileName = args[0];

        RandomAccessFile raf = new RandomAccessFile(fileName, "rw");
        raf.seek(1L);
        raf.write("EXAMPLEQ".getBytes());
    }
}
