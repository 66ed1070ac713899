package com.valbevan.apm.guard.api;

/**
 * The context a guard rule executes in; payload populators fill it.
 */
public class RuleExecutionContext
{
	/**
	 * The rule is fixed when the context is made; a context never moves to another rule.
	 */
	private final GuardRule rule;

	public RuleExecutionContext(final GuardRule rule)
	{
		this.rule = rule;
	}

	/**
	 * @return the rule this context was made for
	 */
	public GuardRule getRule()
	{
		return this.rule;
	}
}
