package com.valbevan.apm.guard.api.shared;

import com.valbevan.apm.guard.api.RuleExecutionContext;

/**
 * As the name suggests, a 'Payload Populator' is some class that is responsible for populating a context object
 * (Payload is a catch-all for context objects). Each call to {@link #populateIfNotPopulated} first determines
 * whether the population has occurred. If it has, it's ignored, if not, it is populated.
 *
 */
public interface IPayloadPopulator
{
	public boolean hasPopulated(RuleExecutionContext ruleContext);
	public void populate(RuleExecutionContext ruleContext);

	/**
	 * Population is skipped once hasPopulated reports true for the context. The check and populate
	 * are not atomic, so two threads can both populate.
	 */
	public default void populateIfNotPopulated(RuleExecutionContext ruleContext)
	{
		if (this.hasPopulated(ruleContext))
		{
			return;
		}

		populate(ruleContext);
	}
}
