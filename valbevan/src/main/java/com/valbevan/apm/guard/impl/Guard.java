package com.valbevan.apm.guard.impl;

import com.valbevan.apm.guard.api.GuardRule;
import com.valbevan.apm.guard.api.IGuard;
import com.valbevan.apm.guard.api.RuleExecutionContext;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The agent's guard: keeps each committed rule once, in commit order.
 */
public class Guard implements IGuard
{
	/**
	 * Copy-on-write, so callers iterating over getRules see a fixed snapshot while rules keep
	 * being added.
	 */
	private final CopyOnWriteArrayList<GuardRule> rules = new CopyOnWriteArrayList<>();

	@Override
	public RuleExecutionContext generateRuleExecutionContext(final GuardRule rule)
	{
		return new RuleExecutionContext(rule);
	}

	@Override
	public void addRule(final GuardRule rule)
	{
		// A rule equal to one already kept is ignored, so committing the same rule twice leaves a
		// single entry.
		this.rules.addIfAbsent(rule);
	}

	/**
	 * @return the committed rules
	 */
	public List<GuardRule> getRules()
	{
		// The view is live: later commits show through it, but callers cannot add or remove rules
		// through it.
		return Collections.unmodifiableList(this.rules);
	}
}
