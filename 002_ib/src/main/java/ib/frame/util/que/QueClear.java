/*
 * Does nothing when run, because main has an empty body and touches no queue.
 */
package ib.frame.util.que;

import ib.frame.exception.SysException;

public class QueClear {

    public static void main(String[] args) throws SysException {
    }
}
