/*
 * Declares the abstract surface of the monitoring API and adds a static reflective lookup for its
 * implementation. The API covers running and recent requests and transactions, memory and CPU
 * figures, logs, events, notifications, metrics, transaction creation and properties. Callers
 * first store a map with setSharedMap. On each call, getInstance then fetches the
 * "FRAPIImplFactory" entry and invokes its getFRAPIImpl. There is no instance state; the one
 * static field holds the map.
 */
package com.valbevan.fusionreactor.api;

import com.valbevan.apm.transit.api.gate.GateException;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.fusionreactor.capi.ConfigurationInvalidExceptionSurrogate;
import com.valbevan.fusionreactor.capi.ConfigurationSurrogate;
import com.valbevan.fusionreactor.capi.event.IEvent;
import com.valbevan.fusionreactor.capi.event.IEventHandler;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;

/**
 * Gives access to the FRAPI implementation registered in the shared map.
 */
public abstract class FRAPI {
	/**
	 * Five distinct int codes, 0 to 4. kill returns an int and explainKillStatus takes one, so
	 * results are compared by value.
	 */
	public static final int KILL_STATUS_ALREADY_DISPOSED = 0;
	public static final int KILL_STATUS_ALREADY_NOTIFIED = 1;
	public static final int KILL_STATUS_KILLED = 2;
	public static final int KILL_STATUS_UNABLE = 3;
	public static final int KILL_STATUS_NOT_KILLED = 4;

	public static final String TRACE_CONTEXT_ID = "FusionRequest.Traces";
	public static final String TRACE_CONTEXT_NAME = "Traces";

	/**
	 * A raw Map that only setSharedMap sets; while it is null, getInstance returns null.
	 */
	private static Map sharedMap;

	/**
	 * Returns null when the map is unset or lacks the factory entry, or when reflection fails.
	 * Reflection fails on a factory without a public no-arg getFRAPIImpl or on a result that is
	 * not a FRAPI; each failure prints a stack trace. Nothing is cached, so every call repeats the
	 * lookup.
	 */
	public static final FRAPI getInstance() {
		if (sharedMap == null)
			return null;
		Object factory = sharedMap.get("FRAPIImplFactory");
		if (factory == null)
			return null;
		try {
			Method m = factory.getClass().getMethod("getFRAPIImpl", new Class[0]);
			return ((FRAPI) m.invoke(factory, new Object[0]));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public abstract void trace(String message);

	public abstract void trace(Object object);

	public abstract boolean isFusionReactorRunning();

	public abstract void setPageTimeout(int timeout);

	public abstract IFusionRequestSurrogate[] getRunningRequests();

	public abstract ITransactionSurrogate[] getRunningTransactions();

	public abstract IFusionRequestSurrogate[] getRecentRequests();

	public abstract ITransactionSurrogate[] getRecentTransactions();

	public abstract ConfigurationSurrogate getRunningConfiguration();

	/**
	 * Declares both the configuration-validity exception and IOException, so callers must handle
	 * each.
	 */
	public abstract void setRequestCaptureFolder(String folder)
			throws ConfigurationInvalidExceptionSurrogate, IOException;

	public abstract int kill(long requestId, String message);

	public abstract String explainKillStatus(int status);

	public abstract long getFreeMemory();

	public abstract long getTotalMemory();

	public abstract long getUsedMemory();

	public abstract long getAllocatedMemory();

	public abstract short getCpuUsage();

	public abstract long getStartTime();

	public abstract String getStartTimeString();

	public abstract long getUptime();

	public abstract boolean isRequestProtectionActive();

	public abstract boolean isTimeoutProtectionActive();

	public abstract boolean isMemoryProtectionActive();

	public abstract int getLogFileVersion();

	public abstract IFusionRequestSurrogate getRequest(long requestId);

	public abstract void log(String category, String message, String severity);

	public abstract void log(String category, String message);

	/**
	 * The time is a boxed Long, so a caller may pass null.
	 */
	public abstract void log(String category, String message, String severity, Long time);

	public abstract void setVMOption(String name, String value);

	public abstract long getStartedAt();

	public abstract void rotateLogs();

	public abstract long getProbeInterval();

	public abstract File getCurrentLogFolder();

	public abstract File getCurrentLogDirectory();

	public abstract long getNextRotationTime();

	public abstract String getUserCookieName();

	public abstract String getUserCookieValue(String name, String defaultValue);

	public abstract boolean isInitialized();

	public abstract boolean wasShutdownCleanly();

	public abstract File getLogfile(String name);

	public abstract boolean deleteLog(String name);

	/**
	 * Sends an event asynchronously.
	 *
	 * @param event the event to send
	 * @return true if the event was successfully sent
	 */
	public abstract boolean sendOsgiEventAsync(IEvent event);

	/**
	 * Sends an event synchronously.
	 *
	 * @param event             Event to fire.
	 * @param prototypeClass    The name of the prototype class for the received events.
	 * @param responseTimeoutMS The maximum time to wait for event handlers to receive this event.
	 * @return the resulting event
	 */
	public abstract IEvent sendOsgiEventSync(IEvent event, String prototypeClass, long responseTimeoutMS);

	/**
	 * Subscribing binds a handler to a topic, while unsubscribing takes only the handler.
	 */
	public abstract void subscribeOsgiEvent(String topic, IEventHandler handler);

	public abstract void unsubscribeOsgiEvent(IEventHandler handler);

	/**
	 * Returns a long, the same type as deregisterNotification's id; the other overload adds a
	 * source string.
	 */
	public abstract long registerNotification(String title, String message, short severity);

	public abstract long registerNotification(String title, String message, short severity, String source);

	public abstract void deregisterNotification(long id);

	public abstract void postMetric(String name, Object value);

	/**
	 * Both overloads accept an int argument, and Java resolves it to the long version.
	 */
	public abstract void postNumericMetric(String name, long value);

	public abstract void postNumericMetric(String name, float value);

	/**
	 * The Float- and Long-suffixed names repeat the overloads' parameter types, so each can be
	 * chosen by name instead of by argument type.
	 */
	public abstract void postNumericMetricFloat(String name, float value);

	public abstract void postNumericMetricLong(String name, long value);

	public abstract void postNumericAggregateMetricFloat(String name, float value);

	public abstract void postNumericAggregateMetricLong(String name, long value);

	public abstract void postNumericAggregateMetric(String name, long value);

	public abstract void postNumericAggregateMetric(String name, float value);

	public abstract void postNumericAggregateMetrics(Map<String, Number> metrics);

	public abstract void createNumericAggregateSeries(String name, String description, String unit, String valueLabel, String group);

	public abstract void createNumericAggregateGraphSeries(String name, String description, String unit, String valueLabel, String group);

	public abstract void enableCloudMetric(String name);

	public abstract double getSeriesAverage(String name);

	public abstract double getSeriesCount(String name);

	public abstract double getSeriesSum(String name);

	public abstract String getUemTrackingScript();

	/**
	 * Both creators declare GateException and IllegalArgumentException.
	 */
	public abstract BaseTransaction createTransaction(String name) throws GateException, IllegalArgumentException;

	public abstract TrackedTransaction createTrackedTransaction(String name)
			throws GateException, IllegalArgumentException;

	public abstract BaseTransaction createBlankWebRequestTransaction(boolean asChild) throws GateException;

	/**
	 * Thirty-one positional parameters, many of them String, so a swapped argument still compiles;
	 * the boxed Integer and Boolean parameters also admit null.
	 */
	public abstract BaseTransaction createWebRequest(boolean asChild, String name, Map<String, Object> properties, String requestUrl, String method,
													 String queryString, String remoteAddress, String protocol, Integer port, Map<String, String> headers,
													 Locale locale, String contentType, Map<String, String[]> parameters, String scheme, String serverName,
													 String contextPath, String servletPath, String pathInfo, String requestUri, String sessionId,
													 String characterEncoding, Boolean secure, String remoteHost, String localAddress, Integer localPort,
													 Integer remotePort, String authType, String remoteUser, Map<String, String> cookies, Boolean sessionNew,
													 Integer contentLength)
			throws GateException;

	/**
	 * The checked setters declare IllegalArgumentException; the NoChecks variants declare no
	 * exceptions.
	 */
	public abstract void setTransactionProperty(BaseTransaction transaction, String name, Object value)
			throws IllegalArgumentException;

	public abstract void setTransactionPropertyNoChecks(BaseTransaction transaction, String name,
														Object value);

	public abstract void setTransactionProperties(BaseTransaction transaction, Map<String, Object> properties)
			throws IllegalArgumentException;

	public abstract void setTransactionPropertiesNoChecks(BaseTransaction transaction, Map<String, Object> properties);

	public abstract BaseTransaction getActiveTransaction();

	public abstract BaseTransaction getActiveMasterTransaction();

	/**
	 * Declares IllegalStateException as well as IllegalArgumentException, as does
	 * setTransactionApplicationName.
	 */
	public abstract void setTransactionName(String name) throws IllegalStateException, IllegalArgumentException;

	public abstract void setTransactionApplicationName(String name) throws IllegalStateException,
			IllegalArgumentException;

	/**
	 * Both size methods declare IllegalStateException.
	 */
	public abstract long getObjectSize(Object object) throws IllegalStateException;

	public abstract long getDeepObjectSize(Object object) throws IllegalStateException;

	public abstract IVersion getFRVersion();

	public abstract String getClientId();

	public abstract ISignalState getSignalState();

	public abstract ILicenseState getLicenseState();

	/**
	 * Returns a registration handle; the signature does not fix interval's unit.
	 */
	public abstract IProbiCallback.ICallbackRegistration registerCallback(IProbiCallback callback, long interval);

	/**
	 * Affects every later getInstance call; passing null makes getInstance return null again.
	 */
	public static void setSharedMap(Map map) {
		sharedMap = map;
	}

	/**
	 * Returns the stored reference itself, so changes made through it are seen by getInstance.
	 */
	public static Map getSharedMap() {
		return sharedMap;
	}
}
