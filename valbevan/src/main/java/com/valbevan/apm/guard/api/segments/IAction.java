package com.valbevan.apm.guard.api.segments;

/**
 * A segment that acts when the rule fires.
 */
public interface IAction extends IGuardRuleSegment
{
}
