package ib.emma.ztest.simple.inter;

/**
 * Interface methods are implicitly public and abstract, so implementers must declare them public.
 */
public interface ITestable {
    void writable(String str);    // access control 'public' can be omitted. 

    void readable(String str);    // access control 'public' can be omitted.
}
