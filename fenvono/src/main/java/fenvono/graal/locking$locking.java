package fenvono.graal;

import clojure.lang.ISeq;
import clojure.lang.Keyword;
import clojure.lang.RT;
import clojure.lang.RestFn;
import clojure.lang.Symbol;

/**
 * The {@code locking} macro: {@code (locking x body...)} expands to
 * {@code (fenvono.graal.LockFix/lock x (fn* [] body...))}, so the body runs in a Java synchronized
 * block, which releases x's monitor however the body ends.
 */
public final class locking$locking extends RestFn {
	static final Symbol LOCK = Symbol.intern("fenvono.graal.LockFix", "lock");
	// :once lets the compiler clear the closed-over locals after the single call.
	static final Symbol FN = (Symbol) Symbol.intern(null, "fn*")
			.withMeta(RT.map(Keyword.intern(null, "once"), Boolean.TRUE));

	@Override
	public int getRequiredArity() {
		// Counts &form, &env and x. Everything after x goes into body, so a locking call without x
		// fails the arity check.
		return 3;
	}

	/** Takes the macro's implicit {@code &form} and {@code &env}, then x and the body forms. */
	@Override
	protected Object doInvoke(Object form, Object env, Object x, Object body) {
		// With no body forms, body is null and the thunk is (fn* []), which returns nil.
		Object thunk = RT.listStar(FN, RT.vector(), (ISeq) body);
		return RT.list(LOCK, x, thunk);
	}
}
