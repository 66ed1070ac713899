package fenvono.graal;

import clojure.lang.AFunction;
import clojure.lang.Compiler;
import clojure.lang.IFn;
import clojure.lang.Keyword;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Var;

/**
 * The loading function of the {@code fenvono.graal.locking} namespace, as {@code ns} makes it: refers
 * clojure.core into the namespace with this class's loader bound as the compiler's loader.
 */
public final class locking$loading__6434__auto____180 extends AFunction {
	static final Var REFER = RT.var("clojure.core", "refer");
	static final Symbol CORE = Symbol.intern(null, "clojure.core");
	/**
	 * The :exclude option of refer, which takes the vector of symbols to leave out.
	 */
	static final Keyword EXCLUDE = Keyword.intern(null, "exclude");
	// The namespace defines its own locking, so clojure.core's one is left out.
	static final Object EXCLUDED = RT.vector(Symbol.intern(null, "locking"));

	@Override
	public Object invoke() {
		// Binds Compiler.LOADER only for the refer call. The pop in finally keeps this thread's
		// bindings balanced even when refer throws.
		Var.pushThreadBindings(RT.mapUniqueKeys(Compiler.LOADER, getClass().getClassLoader()));
		try {
			return ((IFn) REFER.getRawRoot()).invoke(CORE, EXCLUDE, EXCLUDED);
		} finally {
			Var.popThreadBindings();
		}
	}
}
