package com.valbevan.fusionreactor.agent;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;

import java.io.InputStream;
import java.io.OutputStream;
import java.management.fusionreactor.IInterposerFactory;

/**
 * Bridges stream interposition to the agent's transit. When no transit is available it returns
 * null, not the original stream, so callers must fall back to the unwrapped stream themselves.
 */
public class InterposerFactoryImpl implements IInterposerFactory {
	/**
	 * Wraps an input stream with an interposer.
	 *
	 * @param stream The stream to wrap.
	 * @param mime The mime type of the stream.
	 * @return The wrapped stream or null if no transit is available.
	 */
	public InputStream wrapInputStream( final InputStream stream, final String mime ) {
		// The transit is looked up on every call, so streams are wrapped once the agent becomes
		// available, without any caching here.
		final ITransit transit = AgentImplementationHook.getTransit();
		if( transit != null ) {
			return transit.getInterposedInputStream( stream, mime );
		}

		return null;
	}

	/**
	 * Wraps an output stream with an interposer.
	 *
	 * @param stream The stream to wrap.
	 * @param mime The mime type of the stream.
	 * @return The wrapped stream or null if no transit is available.
	 */
	@Override
	public OutputStream wrapOutputStream( final OutputStream stream, final String mime ) {
		final ITransit transit = AgentImplementationHook.getTransit();
		if( transit != null ) {
			return transit.getInterposedOutputStream( stream, mime );
		}

		return null;
	}
}
