package java.management.fusionreactor;

/**
 * Carries trace context across process boundaries: injects it into outgoing requests and extracts
 * it from incoming requests and messages. Arguments are Object because the library types are not
 * visible on the boot class path.
 */
public interface ITraceInjector {
	public void extract(Object request);

	public void injectCurrentContext(Object request);

	/**
	 * For messages rather than requests; the argument is the messaging library's own message
	 * object.
	 */
	public void extractMessagingContext(Object message);

	/**
	 * Used until the tracing plug-in sets its injector: propagates nothing.
	 */
	public static class NoopTraceInjector implements ITraceInjector {
		/**
		 * Management starts with one of these, so getTraceInjector never returns null.
		 */
		public NoopTraceInjector() {
		}

		@Override
		public void extract(Object request) {
		}

		@Override
		public void injectCurrentContext(Object request) {
		}

		@Override
		public void extractMessagingContext(Object message) {
		}
	}
}
