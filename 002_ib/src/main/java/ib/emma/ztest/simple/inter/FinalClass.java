/*
 * Concrete subclass in which each of the three methods prints its argument; main calls all three
 * through an AbstClass reference, so the interface methods are reached through the abstract type.
 */
package ib.emma.ztest.simple.inter;

public class FinalClass extends AbstClass {
    @Override
    public void myTest1(String str) {
        System.out.println(str);
    }

    @Override
    public void writable(String str) {
        System.out.println(str);
    }

    @Override
    public void readable(String str) {
        System.out.println(str);

    }

    public static void main(String[] args) {
        AbstClass ac = new FinalClass();
        ac.myTest1("Mytest1");
        ac.writable("writable");
        ac.readable("readable");

    }

}
