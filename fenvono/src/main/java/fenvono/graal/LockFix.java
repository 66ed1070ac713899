package fenvono.graal;

import clojure.lang.IFn;

/**
 * Runs a function while holding an object's monitor; a Java synchronized block always releases the
 * monitor, even when the function throws.
 */
public class LockFix {

    public static Object lock(Object lock, IFn fn) {
        synchronized (lock) {
            return fn.invoke();
        }
    }
}
