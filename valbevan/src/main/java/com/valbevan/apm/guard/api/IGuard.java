package com.valbevan.apm.guard.api;

/**
 * The guard: keeps the committed guard rules and gives each rule the context it executes in.
 */
public interface IGuard
{
	/**
	 * Called while the rule is being built, before it has segments.
	 *
	 * @return a new execution context for the rule
	 */
	RuleExecutionContext generateRuleExecutionContext(GuardRule rule);

	/**
	 * Keeps a committed rule.
	 */
	void addRule(GuardRule rule);
}
