package fenvono.graal;

import clojure.lang.AFn;
import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.LockingTransaction;
import clojure.lang.PersistentList;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Tuple;
import clojure.lang.Var;

import java.util.Arrays;

/**
 * Loads the Clojure namespace that defines the locking macro, using constants built once before
 * load runs.
 */
public class locking__init{
public static Var const__0;
public static AFn const__1;
public static AFn const__2;
public static Var const__3;
public static AFn const__13;

static{
	__init0();
	// Pushes namespace and loader bindings, so the finally block must pop them even when loading
	// fails.
	clojure.lang.Compiler.pushNSandLoader(RT.classForName("fenvono.graal.locking__init").getClassLoader());
	try{
		load();
	}
	finally
		{
		Var.popThreadBindings();
		}
}

public static void __init0(){
const__0 = RT.var("clojure.core", "in-ns");
const__1 = Symbol.intern(null, "fenvono.graal.locking");
const__2 = Symbol.intern(null, "clojure.core");
const__3 = RT.var("fenvono.graal.locking", "locking");
const__13 = ((AFn)(RT.map(RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "x"), Symbol.intern(null, "&"), Symbol.intern(null, "body"))})), RT.keyword(null, "doc"), "Patched version of clojure.core/locking to workaround GraalVM unbalanced monitor issue. Executes exprs in an implicit do, while holding the monitor of x.\n  Will release the monitor of x in all circumstances.", RT.keyword(null, "added"), "1.0", RT.keyword(null, "line"), 5, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "fenvono/graal/locking.clj")));
}

/**
 * Throws a checked Throwable unchecked through generic erasure, so load needs no throws clause.
 */
private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T { throw (T)e; }

public static void load() {
  try {
      ((IFn)(const__0.getRawRoot())).invoke(const__1);
      new locking$loading__6434__auto____180().invoke();
      // The namespace is registered inside a transaction only when it is not clojure.core itself.
      if(!const__1.equals(const__2))
       {
       LockingTransaction.runInTransaction(new locking$fn__182());
       }
      const__3.setMeta((IPersistentMap)(const__13));
      // Metadata is set before the root is bound and before the Var is flagged a macro, so callers
      // see a fully defined macro.
      const__3.bindRoot(new locking$locking());
      const__3.setMacro();
  } catch(Throwable error) {
    throw rethrow(error);
  }
}
}
