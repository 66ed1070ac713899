/*
 * Traces Micronaut's Netty routing handler so that each response gets its own synthetic
 * "Micronaut/Response" transaction, for writeFinalNettyResponse and for onComplete when the status
 * is below 400 and the body is a Publisher. start creates the transaction once ignoreResponse
 * accepts the response. finish finds the request mixin, links the new transaction to the request's
 * transaction, and copies the description, status code and capped response headers. It then sets
 * timing, starts a span, restores any trapped throwable and closes the transaction. The synth
 * field carries the transaction from start to finish of the same advice instance.
 */
package com.valbevan.fusionreactor.agent.pointcuts.micronaut;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.httpclient.AHttpClientTrackingUtil;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.management.fusionreactor.ITraceAPIWrapper;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.micronaut.MicronautHttpRequest;
import java.mixins.fusionreactor.api.micronaut.MicronautHttpResponse;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class MicronautRoutingInBoundHandlerPointCut extends AbstractPointCut {

	/**
	 * Values longer than this many characters are cut; the system property overrides the default
	 * of 128.
	 */
	private static final int HEADER_VALUE_LIMIT = Integer.getInteger("fr.transaction.micronaut.header.value.limit", 128);
	/**
	 * Most headers recorded per response; the system property overrides the default of 15.
	 */
	private static final int HEADER_RESPONSE_COUNT_LIMIT = Integer.getInteger("fr.transaction.micronaut.response.header.limit", 15);
	/**
	 * Slash-separated class-name prefixes, defaulting to io/micronaut; classMatches needs one of
	 * them as well as the handler prefix.
	 */
	private static final Set<String> PACKAGES = PointCutUtil.makeDefaultSetOrFromProperty("fr.pointcut.micronaut.packages", "io/micronaut");

	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {

		// A prefix test also admits inner classes of the handler, such as the anonymous class
		// whose captured val$ fields finish reads for onComplete.
		return className != null && PointCutUtil.startsWith(PACKAGES, className) && className
			.startsWith("io/micronaut/http/server/netty/RoutingInBoundHandler");
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader cr, Class<?> classBeingRedefined, String className, int access, String name, String desc,
		String signature, String[] exceptions) {

		// Any writeFinalNettyResponse overload matches, but onComplete only with a single
		// MutableHttpResponse parameter.
		return "writeFinalNettyResponse".equals(name)
			|| ("onComplete".equals(name) && "(Lio/micronaut/http/MutableHttpResponse;)V".equals(desc));
	}

	@Override
	public AbstractAdvice getAdvice(Object[] args) {

		return new AbstractAdvice(args) {

			// Stays null when start ignored the response or failed before creating it; finish then
			// records nothing.
			private ITransaction synth;

			@Override
			public void start(Object[] args) {

				try {
					// use first param (response)
					Object[] methodArgs = PointCutUtil.getMethodArguments(args);
					String methodName = PointCutUtil.getMethodName(args);
					// For example, onComplete with a 404 response returns here and no transaction
					// is created.
					if (ignoreResponse(methodArgs[0], methodName)) return;
					// The start time given here is later replaced in finish by the request's start
					// time.
					synth = Management.getTransactionFactory().createSyntheticTracingTransaction("Micronaut", "Response", true, System.currentTimeMillis(), 0L);
					super.start(args);
				} catch (Throwable t) {    // NOSONAR
					PointCutUtil.debugLogException(t);
				}
			}

			@Override
			public void finish(Object[] args) {

				MicronautHttpRequest.IFRMicronautHttpRequest requestMixin = null;
				Throwable responseThrowable = null;
				try {
					Object[] methodArgs = PointCutUtil.getMethodArguments(args);
					String methodName = PointCutUtil.getMethodName(args);
					Object response = methodArgs[0];
					// Returning here still runs both finally blocks, so super.finish is called on
					// every path.
					if (ignoreResponse(response, methodName)) return;

					Object request;
					if (methodName.equals("onComplete")) {
						// the request is captured by the enclosing instance
						request = Reflection.getDeclaredFieldValue("val$requestReference", args[1]);
						// fall back to a directly captured request
						if (request == null) request = Reflection.getDeclaredFieldValue("val$request", args[1]);
					} else {
						// For writeFinalNettyResponse the request is the second argument.
						request = methodArgs[1];
					}
					if (request == null) return;
					// Unwraps the AtomicReference so that both capture styles yield the request
					// object.
					Object requestReferenceValue = (request instanceof AtomicReference) ? ((AtomicReference<?>) request).get() : request;

					if (requestReferenceValue instanceof MicronautHttpRequest.IFRMicronautHttpRequest) {
						requestMixin = (MicronautHttpRequest.IFRMicronautHttpRequest) requestReferenceValue;
					} else {
						return;
					}

					if (synth == null) return;
					BaseTransaction txn = (BaseTransaction) synth.unwrap();

					// take any trapped throwable off the request; it is set on the synthetic transaction below
					if (requestMixin.$fr$getResponseThrowable() != null) {
						responseThrowable = requestMixin.$fr$getResponseThrowable();
						requestMixin.$fr$setResponseThrowable(null);
					}

					// record the flavor as a property of the synthetic transaction
					txn.setProperty("__transit_txn_flavor", txn.getFlavor());

					final ITransaction parentTxn = (ITransaction) requestMixin.$fr$getTransaction();
					if (parentTxn != null) {
						// Without a parent transaction the synthetic one is still timed and
						// closed, but it gets no description, status or headers.
						parentTxn.link(synth);
						//Set the same description as the parent transaction
						txn.setDescription(parentTxn.getDescription());

						MicronautHttpResponse.IFRMicronautHttpResponse responseMixin = (MicronautHttpResponse.IFRMicronautHttpResponse) response;
						int code = responseMixin.code();
						txn.setPropertyUnsafe("StatusCode", code);
						// mark the transaction in error based on the status code
						AHttpClientTrackingUtil.setInError(txn, code);

						Map<String, String> resHeaders = responseMixin.$fr$getHeaderMap();
						setTransactionResponseHeaders(txn, resHeaders);
					}
				} catch (Throwable t) {  // NOSONAR
					PointCutUtil.debugLogException(t);
				} finally {
					try {
						if (synth == null) return;
						BaseTransaction txn = (BaseTransaction) synth.unwrap();
						if (txn != null) {
							// Timing starts one millisecond after the request's recorded start;
							// this is skipped when no request mixin was found.
							if (requestMixin != null) txn._setTiming(requestMixin.$fr$getStartTime() + 1, 0L);
							ITraceAPIWrapper tracesAPIWrapper = Management.getTracesAPIWrapper();
							if (tracesAPIWrapper != null) tracesAPIWrapper.startSpan(synth, null, true, null);
							// restore the throwable taken above
							if (responseThrowable != null) txn.setTrappedThrowable(responseThrowable);
						}
					} catch (Throwable t) {    // NOSONAR
						PointCutUtil.debugLogException(t);
					} finally {
						if (synth != null) {
							// Closing happens even when an earlier step threw.
							synth.close();
						}
						super.finish(args);
					}
				}
			}
		};
	}

	/**
	 * With 20 headers and the default limit, the first 15 are stored, UntrackedHeaders becomes 5
	 * and the loop stops. HeaderNames still lists all 20 names, and Set-Cookie values are stored
	 * uncut.
	 */
	private void setTransactionResponseHeaders(BaseTransaction transaction, Map<String, String> resHeaders) throws Exception {

		int headerCount = 0;
		for (String header : resHeaders.keySet()) {
			if (headerCount >= HEADER_RESPONSE_COUNT_LIMIT) {
				transaction.setInternalProperty("Response/Header/UntrackedHeaders", (resHeaders.size() - HEADER_RESPONSE_COUNT_LIMIT));
				break;
			}
			String value = resHeaders.get(header);
			if (header != null && !header.equals("Set-Cookie") && value != null) {
				if (value.length() > HEADER_VALUE_LIMIT) {
					// A 200-character value becomes its first 128 characters followed by "...]".
					value = value.substring(0, HEADER_VALUE_LIMIT) + "...]";
				}
			}
			transaction.setProperty("Response/Header/" + header, value);
			headerCount++;
		}
		transaction.setProperty("Response/HeaderNames/", resHeaders.keySet());
	}

	private boolean ignoreResponse(Object response, String methodName) {

		// Responses without the mixin are ignored for both methods, so neither start nor finish
		// does anything for them.
		if (!(response instanceof MicronautHttpResponse.IFRMicronautHttpResponse)) return true;
		MicronautHttpResponse.IFRMicronautHttpResponse responseMixin = (MicronautHttpResponse.IFRMicronautHttpResponse) response;
		if (methodName.equals("onComplete")) {
			// only track successful responses whose body is a Publisher
			int code = responseMixin.code();
			return code >= 400
				|| !responseMixin.$fr$bodyIsPublisherInstance();
		} else {
			return false;
		}
	}

}
