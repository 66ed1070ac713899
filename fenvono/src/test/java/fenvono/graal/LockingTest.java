package fenvono.graal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import clojure.java.api.Clojure;
import clojure.lang.AFn;
import clojure.lang.IFn;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The locking macro, loaded by require from locking__init and used through eval. */
class LockingTest {
	/**
	 * Compiled once; each test calls it with a lock object and a body function.
	 */
	static IFn withLock;

	@BeforeAll
	static void load() {
		// require loads locking__init, whose static block defines the macro before eval expands
		// it.
		Clojure.var("clojure.core", "require").invoke(Clojure.read("fenvono.graal.locking"));
		withLock = (IFn) Clojure.var("clojure.core", "eval")
				.invoke(Clojure.read("(fn [x f] (fenvono.graal.locking/locking x (f)))"));
	}

	@Test
	void bodyRunsHoldingTheMonitor() {
		Object lock = new Object();
		assertEquals(Boolean.TRUE, withLock.invoke(lock, new AFn() {
			@Override
			public Object invoke() {
				return Thread.holdsLock(lock);
			}
		}));
		// The monitor is released once the call returns.
		assertFalse(Thread.holdsLock(lock));
	}

	@Test
	void monitorIsReleasedWhenTheBodyThrows() throws Exception {
		Object lock = new Object();
		assertThrows(IllegalStateException.class, () -> withLock.invoke(lock, new AFn() {
			@Override
			public Object invoke() {
				throw new IllegalStateException("body failed");
			}
		}));
		assertFalse(Thread.holdsLock(lock));
		// another thread can take it
		CompletableFuture.runAsync(() -> {
			synchronized (lock) {
				lock.notifyAll();
			}
		}).get(5, TimeUnit.SECONDS);
	}
}
