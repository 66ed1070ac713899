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
import java.util.concurrent.Callable;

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
const__0 = ((Var)RT.var("clojure.core", "in-ns"));
const__1 = ((AFn)(Symbol.intern((String)null, "fenvono.graal.locking")));
const__2 = ((AFn)(Symbol.intern((String)null, "clojure.core")));
const__3 = ((Var)RT.var("fenvono.graal.locking", "locking"));
const__13 = ((AFn)(RT.map(RT.keyword((String)null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern((String)null, "x"), Symbol.intern((String)null, "&"), Symbol.intern((String)null, "body"))})), RT.keyword((String)null, "doc"), "Patched version of clojure.core/locking to workaround GraalVM unbalanced monitor issue. Executes exprs in an implicit do, while holding the monitor of x.\n  Will release the monitor of x in all circumstances.", RT.keyword((String)null, "added"), "1.0", RT.keyword((String)null, "line"), 5, RT.keyword((String)null, "column"), 1, RT.keyword((String)null, "file"), "fenvono/graal/locking.clj")));
}

/**
 * Throws a checked Throwable unchecked through generic erasure, so load needs no throws clause.
 */
private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T { throw (T)e; }

public static void load() {
  try {
      ((IFn)(const__0.getRawRoot())).invoke(const__1);
      ((IFn)(new locking$loading__6434__auto____180())).invoke();
      // The namespace is registered inside a transaction only when it is not clojure.core itself.
      if(!((Symbol)(const__1)).equals(const__2))
       {
       LockingTransaction.runInTransaction((Callable)(new locking$fn__182()));
       }
      Var lockingVar;
      lockingVar = const__3;
      lockingVar.setMeta((IPersistentMap)(const__13));
      // Metadata is set before the root is bound and before the Var is flagged a macro, so callers
      // see a fully defined macro.
      lockingVar.bindRoot(new locking$locking());
      ((Var)const__3).setMacro();
  } catch(Throwable error) {
    throw rethrow(error);
  }
}
}
