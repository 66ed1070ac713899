package java.management.fusionreactor;

/**
 * Bridge to the tracing plug-in's spans; span and context objects are kept as Object because their
 * types are not visible on the boot class path.
 */
public interface ITraceAPIWrapper {
	/**
	 * Starts a span for the transaction, under the given parent context or the current one when
	 * null.
	 */
	public void startSpan(ITransaction txn, Object parentContext, boolean makeCurrent, String spanKind);

	/**
	 * Null when there is no current span; the no-op always returns null.
	 */
	public ITrackedSpan getCurrentSpan();

	/**
	 * Typed Object because the tracing library's context type is not visible here; null from the
	 * no-op.
	 */
	public Object getCurrentContext();

	/**
	 * @param txn an agent transaction
	 * @return its span, or null when it has none.
	 */
	public ITrackedSpan getTrackedSpan(Object txn);

	/**
	 * Used until the tracing plug-in sets its wrapper: starts nothing and has no spans.
	 */
	public static class NoopTraceAPIWrapper implements ITraceAPIWrapper {
		/**
		 * Public no-arg constructor, so Management can create one as its fallback.
		 */
		public NoopTraceAPIWrapper() {
		}

		@Override
		public void startSpan(ITransaction txn, Object parentContext, boolean makeCurrent, String spanKind) {
		}

		@Override
		public ITrackedSpan getCurrentSpan() {
			return null;
		}

		@Override
		public Object getCurrentContext() {
			return null;
		}

		@Override
		public ITrackedSpan getTrackedSpan(Object txn) {
			return null;
		}
	}
}
