package java.mixins.fusionreactor.api.kafka;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Shared by the Kafka mixins: a per-thread switch the consumer pointcut turns off while it reads
 * records, and reflective reads of Kafka internals whose types differ between Kafka versions.
 */
public class KafkaMixinUtils {

	/**
	 * Whether each non-empty poll gets a span of its own, as parent of the records' processing.
	 */
	public static boolean RECEIVE_SPAN_ENABLED = true;

	/**
	 * The flag starts true on every thread, so turning it off on one thread leaves polls on other
	 * threads recorded.
	 */
	private static final ThreadLocal<Boolean> ENABLED = ThreadLocal.withInitial(() -> Boolean.TRUE);

	/**
	 * @return the value before the change
	 */
	public static boolean setEnabled(boolean enabled) {
		// Returns the old value so that callers can restore it, e.g. boolean p =
		// setEnabled(false); ... setEnabled(p).
		boolean previous = ENABLED.get();
		ENABLED.set(enabled);
		return previous;
	}

	public static boolean isEnabled() {
		return ENABLED.get();
	}

	/**
	 * @return the named field of the target or its super classes, or null
	 */
	public static Object getField(Object target, String name) {
		// Walks up from the runtime class, so the nearest declaration of the name wins over a
		// field of the same name in a super class.
		for (Class<?> type = target == null ? null : target.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(target);
			} catch (NoSuchFieldException e) {
				// look in the super class
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * @return the result of the named no-argument method of the target or its super classes, or null
	 */
	public static Object call(Object target, String name) {
		for (Class<?> type = target == null ? null : target.getClass(); type != null; type = type.getSuperclass()) {
			try {
				// getDeclaredMethod with no parameter types finds only the no-argument overload.
				Method method = type.getDeclaredMethod(name);
				method.setAccessible(true);
				return method.invoke(target);
			} catch (NoSuchMethodException e) {
				// look in the super class
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}
}
