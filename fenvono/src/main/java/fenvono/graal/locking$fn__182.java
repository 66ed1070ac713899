package fenvono.graal;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Var;

/**
 * Registers {@code fenvono.graal.locking} in clojure.core's set of loaded libs; run inside a
 * transaction, as {@code (commute @#'clojure.core/*loaded-libs* conj 'fenvono.graal.locking)}.
 */
public final class locking$fn__182 extends AFunction {
	/**
	 * Resolved once when the class loads; getRawRoot gives the root function of commute and conj.
	 */
	static final Var COMMUTE = RT.var("clojure.core", "commute");
	static final Var LOADED_LIBS = RT.var("clojure.core", "*loaded-libs*");
	static final Var CONJ = RT.var("clojure.core", "conj");
	/**
	 * Unqualified symbol naming the namespace; this is the value conj adds to the set.
	 */
	static final Symbol NS = Symbol.intern(null, "fenvono.graal.locking");

	@Override
	public Object invoke() {
		// *loaded-libs* is dynamic: its current binding holds the ref.
		return ((IFn) COMMUTE.getRawRoot()).invoke(LOADED_LIBS.deref(), CONJ.getRawRoot(), NS);
	}
}
