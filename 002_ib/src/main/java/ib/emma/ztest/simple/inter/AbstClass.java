/*
 * Abstract base that adds myTest1 to ITestable's writable and readable methods.
 */
package ib.emma.ztest.simple.inter;

public abstract class AbstClass implements ITestable {
    public abstract void myTest1(String str);
}
