package java.management.fusionreactor;

import java.io.OutputStream;

/**
 * Wraps response streams so the agent can see what passes through them.
 */
public interface IInterposerFactory {
	/**
	 * @return the wrapped stream, or null when it cannot be wrapped.
	 */
	public OutputStream wrapOutputStream(OutputStream stream, String mime);
}
