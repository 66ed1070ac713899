package com.valbevan.apm.guard.api.hook;

import com.valbevan.apm.guard.api.IGuard;
import com.valbevan.apm.guard.impl.Guard;

/**
 * Where guard rules find the guard. It holds the agent's guard from the start; a replacement can be
 * installed, and null means no guard.
 */
public final class AgentImplementationHook
{
	/**
	 * Volatile, so a guard installed by setGuard is seen by every thread that calls getGuard
	 * afterwards.
	 */
	private static volatile IGuard guard = new Guard();

	private AgentImplementationHook()
	{
	}

	public static IGuard getGuard()
	{
		return guard;
	}

	public static void setGuard(final IGuard newGuard)
	{
		guard = newGuard;
	}
}
