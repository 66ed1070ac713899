/*
 * Keeps one full file name per thread: `get` returns null until this thread calls `set`, and
 * `remove` clears it, so a reused thread keeps no old value.
 */
package java.mixins.fusionreactor.api.lucee;

public class LuceeMixinUtils {
	private static final ThreadLocal<String> FULL_FILENAME_LOCAL = new ThreadLocal<>();

	public static void setFullFileName(final String pFullFileName) {
		FULL_FILENAME_LOCAL.set(pFullFileName);
	}

	public static String getFullFileName() {
		return FULL_FILENAME_LOCAL.get();
	}

	public static void removeFullFileName() {
		FULL_FILENAME_LOCAL.remove();
	}
}
