package java.mixins.fusionreactor.api;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers for code merged into library classes. It runs inside those classes, so it can only use
 * what the boot class path sees.
 */
public class MixinUtils {
	/**
	 * Uses java.util.logging because the merged code cannot reach the agent's own log.
	 */
	private static final Logger LOGGER = Logger.getLogger("fusionreactor.mixins");

	/**
	 * Logs at debug level (FINE) only: a failure in merged code must never disturb the host
	 * application.
	 */
	public static void debugLogError(final String message, final Throwable t) {
		// FINE is below the default INFO level, so these messages stay silent unless this logger's
		// level is lowered.
		LOGGER.log(Level.FINE, message, t);
	}
}
