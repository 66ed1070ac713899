/*
 * Times public receive(), receive(long) and receiveNoWait() calls on JMS consumer classes in
 * JmsCommon's packages, and records each received message as a closed synthetic tracing
 * transaction. The advice stores start times on entry. On return or throw it hands them to end,
 * which reads destination data from the message mixin, links trace context and closes the
 * transaction with the measured timings. The bytecode adapter also passes each returned value
 * through JmsCommon.wrapArg and keeps the wrapped result in a new local.
 */
package com.valbevan.fusionreactor.agent.pointcuts.jms;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.advice.adapter.ReturnValueWrapForAdviceAdapter;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.Type;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;
import com.valbevan.fusionreactor.toolkit.AccessExpirationMap;
import com.valbevan.fusionreactor.toolkit.JavaUtils;

import java.lang.reflect.Modifier;
import java.management.fusionreactor.ITraceAPIWrapper;
import java.management.fusionreactor.ITraceInjector;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.ITransactionFactory;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.jms.IFRJmsMessage;
import java.util.logging.Level;

public class JmsMessageConsumerPointCut extends AbstractPointCut {

	private static final String RECEIVE_DESC = "()L" + JmsCommon.MESSAGE_CLASS_NAME + ";";

	private static final String RECEIVE_TIMEOUT_DESC = "(J)L" + JmsCommon.MESSAGE_CLASS_NAME + ";";

	/**
	 * Same string as RECEIVE_DESC, so in matches only the method name separates receiveNoWait()
	 * from receive().
	 */
	private static final String RECEIVE_NO_WAIT_DESC = "()L" + JmsCommon.MESSAGE_CLASS_NAME + ";";

	/**
	 * Serves both as the transaction sub-type and as the tag the generated bytecode passes to
	 * JmsCommon.wrapArg.
	 */
	private static final String TXN_SUB_FLAVOUR = "ConsumerReceive";

	@Override
	public boolean isActive() {
		return JavaUtils.isAtLeastJava8();
	}

	@Override
	public boolean classMatches(final String className, final ClassReader classReader,
			final Class<?> classBeingRedefined, final ClassLoader loader) {
		// only process classes that have the JMS MessageConsumer interface on their ancestors.
		return className != null && JmsCommon.matchesPackages(className)
				&& PointCutUtil.implementsInterface(classReader, JmsCommon.MESSAGE_CONSUMER_CLASS_NAME, loader);
	}

	@Override
	public boolean matches(final ClassLoader classLoader, final ClassReader classReader, final Class<?> clazz,
			final String className, final int access, final String name, final String desc, final String signature,
			final String[] exceptions) {
		// Only public methods qualify, and name and descriptor must pair up: receiveNoWait with no
		// arguments, or receive with none or a single long.
		final boolean matches = (name.equals("receiveNoWait") && desc.equals(RECEIVE_NO_WAIT_DESC)
				&& Modifier.isPublic(access))
				|| (name.equals("receive")
				&& (desc.equals(RECEIVE_DESC) || desc.equals(RECEIVE_TIMEOUT_DESC))
				&& Modifier.isPublic(access));
		// The decorator-constructor cache is created lazily on the first matching method, before
		// any instrumented receive can run; later matches leave it as is.
		if (matches && JmsCommon.messageDecoratorConstructors == null) {
			JmsCommon.messageDecoratorConstructors = AccessExpirationMap.create();
		}
		return matches;
	}

	@Override
	public IAdvice getAdvice(final Object[] args) {
		return new AbstractAdvice(args) {

			private Long startTimeEpochMillis;

			private Long startNanos;

			@Override
			public void start(final Object[] args) {
				try {
					// Millis give the reported start and nanos the duration; both stay on this
					// advice instance for finish or error to read.
					startTimeEpochMillis = System.currentTimeMillis();
					startNanos = System.nanoTime();
				} catch (final Throwable t) {
					FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST,
							"Error processing JMS Consumer Receive.", t);
				}

			}

			@Override
			public void finish(final Object[] args) {
				JmsMessageConsumerPointCut.end(args, startTimeEpochMillis, startNanos, null);
			}

			@Override
			public void error(final Object[] args) {
				// The throwable taken from args is passed on so end can attach it to any
				// transaction it creates.
				JmsMessageConsumerPointCut.end(args, startTimeEpochMillis, startNanos,
						PointCutUtil.getThrowable(args));
			}
		};
	}

	private static void end(final Object[] args, final Long startTimeEpochMillis, final Long startNanos,
			final Throwable t) {
		ITransaction consumerReceiveTransaction = null;
		try {
			final Object returnedMessage = PointCutUtil.getReturnedValue(args);
			// A null result or a value without the message mixin ends here, with no transaction
			// created or closed.
			if (!(returnedMessage instanceof IFRJmsMessage)) {
				return;
			}
			final ITransactionFactory transactionFactory = Management.getTransactionFactory();
			if (transactionFactory == null) {
				return;
			}

			// Start and end are given in both clocks so closeAndRespectSyntheticTimings, in the
			// finally block, can keep these times.
			consumerReceiveTransaction = transactionFactory.createSyntheticTracingTransaction("JMS",
					JmsMessageConsumerPointCut.TXN_SUB_FLAVOUR, true, startTimeEpochMillis,
					System.currentTimeMillis(), startNanos, System.nanoTime());
			consumerReceiveTransaction.setInternalProperty("__txn_hc_ignore", "Ignore me.");

			final IFRJmsMessage messageMixin = (IFRJmsMessage) returnedMessage;
			// For example, a destination named orders gives "JMS - ConsumerReceive - <kind> -
			// orders", with kind as the mixin reports it.
			consumerReceiveTransaction.setDescription("JMS" + " - " + TXN_SUB_FLAVOUR + " - "
					+ messageMixin.getDestinationKind() + " - " + messageMixin.getDestinationName());
			consumerReceiveTransaction.setProperty("destinationName", messageMixin.getDestinationName());
			consumerReceiveTransaction.setProperty("destinationKind", messageMixin.getDestinationKind());
			consumerReceiveTransaction.setProperty("isTemporaryDestination",
					messageMixin.isTemporaryDestination());
			if (JmsCommon.SET_EXTRA_ATTRIBUTES) {
				consumerReceiveTransaction.setProperty("conversationId", messageMixin.getConversationId());
				consumerReceiveTransaction.setProperty("messageId", messageMixin.getMessageId());
			}
			final ITraceInjector traceInjector = Management.getTraceInjector();
			if (traceInjector != null) {
				// Runs before startSpan, so any context extracted from the message is in place
				// when the span starts.
				traceInjector.extractMessagingContext(messageMixin);
			}

			final ITraceAPIWrapper tracesAPIWrapper = Management.getTracesAPIWrapper();
			if (tracesAPIWrapper != null) {
				tracesAPIWrapper.startSpan(consumerReceiveTransaction, null, true, null);
			}
		} catch (final Throwable e) {
			FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "Error processing JMS receive.", e);
		} finally {
			// Runs after an early failure too, so a transaction that was created is closed,
			// carrying the receive's throwable if one was thrown.
			if (consumerReceiveTransaction != null) {
				if (t != null) {
					consumerReceiveTransaction.setTrappedThrowable(t);
				}
				consumerReceiveTransaction.closeAndRespectSyntheticTimings();
			}
		}
	}

	@Override
	public Object getAdapter(final ClassNode cn, final MethodVisitor methodVisitor, final String className, final int access,
							 final String name, final String desc) {
		return new ReturnValueWrapForAdviceAdapter(cn, Opcodes.ASM9, methodVisitor, className, access, name, desc, this, null,
				null, null) {

			@Override
			protected void wrapReturnValue() {
				// Stack: [ret], then dup gives [ret, ret]. After null and the sub-flavour are
				// pushed, wrapArg consumes three values and leaves [ret, wrapped]. storeLocal
				// moves wrapped into the new local, so the method still returns its original
				// value.
				dup();
				checkCast(Type.getType("Ljava/lang/Object;"));

				returnValueIndex = newLocal(Type.getType("Ljava/lang/Object;"));

				mv.visitInsn(Opcodes.ACONST_NULL);
				mv.visitLdcInsn(TXN_SUB_FLAVOUR);

				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/valbevan/fusionreactor/agent/pointcuts/jms/JmsCommon",
						"wrapArg", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;");
				storeLocal(returnValueIndex);
			}

		};
	}
}
