/*
 * Static registry that holds one instance of each collaborator, plus helpers that open and close
 * traced spans through them. Most setters accept Object and cast to the expected interface, so a
 * value of the wrong type throws ClassCastException when it is set, not when it is first used. The
 * trace API wrapper and the trace injector have no-op fallbacks, so their getters do not return
 * null. No other getter has a fallback. startSpan reads the transaction factory directly, so
 * setTransactionFactory must be called before it.
 */
package java.management.fusionreactor;

import java.lang.reflect.InvocationHandler;

public class Management {

	private static InvocationHandler __fusionreactorAgent;
	private static ITransactionFactory transactionFactory;
	private static ISystemUtils systemUtils;
	private static ILuceeClassLoader luceeClassLoader;
	private static ICatalinaClassLoaderLogManager catalinaClassLoaderLogManager;
	private static ILogTracker logTracker;
	private static IInterposerFactory interposerFactory;
	private static IJsonDataTracker jsonDataTracker;
	private static IFRLog logger;
	private static ITraceAPIWrapper tracesAPIWrapper;
	/**
	 * Starts as a no-op so that getTraceInjector has a value before any setter runs.
	 */
	private static ITraceInjector traceInjector = new ITraceInjector.NoopTraceInjector();

	private static ILuceeStackTraceContextRecorder luceeStackTraceContextRecorder;

	public static void setLogger(IFRLog frlogger) {
		logger = frlogger;
	}

	public static IFRLog getLogger() {
		return logger;
	}

	public static InvocationHandler getFusionReactorAgent() {
		return __fusionreactorAgent;
	}

	public static void setFusionReactorAgent(InvocationHandler agent) {
		__fusionreactorAgent = agent;
	}

	/**
	 * A null argument passes the cast and clears the factory, and startSpan will then throw
	 * NullPointerException.
	 */
	public static void setTransactionFactory(Object factory) {
		transactionFactory = (ITransactionFactory)factory;
	}

	public static ITransactionFactory getTransactionFactory() {
		return transactionFactory;
	}

	public static void setSystemUtils(Object utils) {
		systemUtils = (ISystemUtils)utils;
	}

	public static ISystemUtils getSystemUtils() {
		return systemUtils;
	}

	public static void setLuceeClassLoader(ILuceeClassLoader luceeClassLoader) {
		Management.luceeClassLoader = luceeClassLoader;
	}

	public static ILuceeClassLoader getLuceeClassLoader() {
		return Management.luceeClassLoader;
	}

	public static ICatalinaClassLoaderLogManager getCatalinaClassLoaderLogManager() {
		return Management.catalinaClassLoaderLogManager;
	}

	public static void setCatalinaClassLoaderLogManager(ICatalinaClassLoaderLogManager catalinaClassLoaderLogManager) {
		Management.catalinaClassLoaderLogManager = catalinaClassLoaderLogManager;
	}

	public static IInterposerFactory getInterposerFactory() {
		return Management.interposerFactory;
	}

	public static void setInterposerFactory(Object interposerFactory) {
		Management.interposerFactory = (IInterposerFactory)interposerFactory;
	}

	public static ILogTracker getLogTracker(){
		return logTracker;
	}

	public static void setLogTracker(Object logTracker) {
		Management.logTracker = (ILogTracker)logTracker;
	}

	public static IJsonDataTracker getJsonDataTracker() {
		return jsonDataTracker;
	}

	public static void setJsonDataTracker(Object jsonDataTracker) {
		Management.jsonDataTracker = (IJsonDataTracker) jsonDataTracker;
	}

	public static ITraceAPIWrapper getTracesAPIWrapper() {
		// Installs a no-op wrapper on the first read when none is set, and stores it. After that
		// the field is non-null, so startSpan and getCurrentSpan also use the no-op unless
		// setTracesAPIWrapper later replaces it.
		if( tracesAPIWrapper == null ) {
			tracesAPIWrapper = new ITraceAPIWrapper.NoopTraceAPIWrapper();
		}
		return tracesAPIWrapper;
	}

	public static void setTracesAPIWrapper(Object apiWrapper) {
		tracesAPIWrapper = (ITraceAPIWrapper)apiWrapper;
	}

	public static ITraceInjector getTraceInjector() {
		// If setTraceInjector(null) was called, each call returns a new no-op without storing it,
		// so the field stays null.
		return traceInjector != null ? traceInjector : new ITraceInjector.NoopTraceInjector();
	}

	public static void setTraceInjector(Object injector) {
		traceInjector = (ITraceInjector)injector;
	}

	public static ILuceeStackTraceContextRecorder getLuceeStackTraceContextRecorder() {
		return luceeStackTraceContextRecorder;
	}

	public static void setLuceeStackTraceContextRecorder(ILuceeStackTraceContextRecorder recorder) {
		luceeStackTraceContextRecorder = recorder;
	}

	public static ITransaction startSpan(String className, String methodName, String desc, String spanName, String spanKind) {
		// When spanName is null, the simple name comes from the part after the last slash:
		// "a/b/Widget" with "run" gives "Widget.run". With no slash, lastIndexOf gives -1, the +1
		// makes it 0, and the whole name is kept.
		String description = (spanName != null) ? spanName : className.substring(className.lastIndexOf('/') + 1) + "." + methodName;
		// A null transaction means nothing is traced, and callers get null. endSpan accepts that
		// null.
		ITransaction txn = Management.transactionFactory.createTracingTransaction("SpanAnnotation", "WithSpan", false, true);
		if( txn == null ) {
			return null;
		}
		// Reads the field, not getTracesAPIWrapper, so if nothing set or lazily created a wrapper,
		// the transaction is named but no span is started on it.
		if( tracesAPIWrapper != null ) {
			tracesAPIWrapper.startSpan(txn, null, true, spanKind);
		}
		// Slashes become dots, and desc is appended as given: "a/b/Widget", "run" and "#1" give
		// "a.b.Widget.run#1".
		txn.setTransactionName(className.replaceAll("/", ".") + "." + methodName + desc, "WITHSPANANNOTATION");
		txn.setDescription(description);
		// The internal spanName property gets the same text as the description, so both show the
		// same span name.
		txn.setInternalProperty("spanName", description);
		return txn;
	}

	public static void endSpan(ITransaction txn) {
		// Tolerates null so the result of startSpan can be passed in without a check.
		if( txn != null ) {
			txn.close();
		}
	}

	public static ITrackedSpan getCurrentSpan() {
		// Returns null only while no wrapper has been set or lazily created. After that, the
		// wrapper decides the result.
		return tracesAPIWrapper == null ? null : tracesAPIWrapper.getCurrentSpan();
	}
}
