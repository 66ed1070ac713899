package com.valbevan.apm.guard.api.segments;

import com.valbevan.apm.guard.api.GuardRule;

/**
 * One part of a guard rule (a condition or an action).
 */
public interface IGuardRuleSegment extends Cloneable
{
	/**
	 * @return a copy that is not yet bound to a rule
	 */
	IGuardRuleSegment clone();

	/**
	 * Binds the segment to the rule it belongs to.
	 */
	void setRule(GuardRule rule);
}
