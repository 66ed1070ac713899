package com.valbevan.apm.guard.api;

import com.valbevan.apm.guard.api.hook.AgentImplementationHook;
import com.valbevan.apm.guard.api.segments.IGuardRuleSegment;
import com.valbevan.apm.guard.api.segments.INotificationAction;

import java.util.ArrayList;
import java.util.List;

/**
 * A GuardRule comprises a number of segments.
 *
 */

public class GuardRule
{
	public static final GuardRule create(final String name, final String description)
	{
		return new GuardRule(name, description);
	}

	public GuardRule(final String name, final String description)
	{
		this.name = name;
		this.description = description;

		// The guard is looked up once and kept; commit checks it for null, so the rule can still
		// be built while no guard is available.
		guard = AgentImplementationHook.getGuard();

		// This passes this rule to the guard before construction finishes, so the guard sees a
		// rule with no segments yet.
		this.context = guard == null ? null : guard.generateRuleExecutionContext(this);
	}

	/**
	 * Segments are copied before use: each one is cloned and bound to this rule, so the instances
	 * passed in keep pointing at their original rule.
	 */
	public GuardRule(final String name, final String description, final List<IGuardRuleSegment> remainder, final RuleExecutionContext context)
	{
		this(name, description);
		this.ruleSegments = remainder;
		this.resetRuleSegments();
		// This replaces the context that the delegated constructor generated from the guard, so
		// the caller's context wins.
		this.context = context;
	}

	/**
	 * Cloning into a new list means later add calls never touch the caller's list.
	 */
	private void resetRuleSegments()
	{
		final List<IGuardRuleSegment> newSegments = new ArrayList<>(this.ruleSegments.size());

		for (final IGuardRuleSegment seg : this.ruleSegments)
		{
			final IGuardRuleSegment newSeg = seg.clone();
			newSeg.setRule(this);
			newSegments.add(newSeg);
		}

		this.ruleSegments = newSegments;
	}

	public RuleExecutionContext getRuleExecutionContext()
	{
		return this.context;
	}


    /**
     * Add a segment to the rule. The added component will receive notifications of the state changes
     * as they occur.
     *
     * @param component The segment to add to the GuardRule
     * @return This rule
     */
    public synchronized GuardRule add(final IGuardRuleSegment component)
    {
        component.setRule(this);

        this.ruleSegments.add(component);

        return this;
    }


    /**
     * Get the segments in the rule.
     *
     * @return The list of the segments in the rule
     */
    public List<IGuardRuleSegment> getRuleSegments()
    {
    	// This returns the live list, not a copy, so callers can change the rule's segments.
    	return this.ruleSegments;
    }


    /**
     * Test if all reporters in the rule have been inhibited.
     * Only notification actions are checked.
     *
     * @return True, if all NotifierActions are in an inhibited state, false for any other condition
     */
    public boolean notificationInhibited()
    {
        // With no notification segments at all, this returns true.
        for (final IGuardRuleSegment segment : this.ruleSegments)
        {
            if (segment instanceof INotificationAction && !((INotificationAction)segment).isInhibited()) { return false; }
        }
        return true;
    }


    /**
     * Get the name of the rule
     *
     * @return The rule name
     */
    public String getName()
    {
        return this.name;
    }


    /**
     * Get the description of the rule.
     */
    public String getDescription() { return this.description; }


    /**
     * Commit the rule to the guard in the current context. If no guard is available this method has no effect.
     */
    public void commit()
    {
    	if (this.guard != null)
    	{
    		this.guard.addRule(this);
    	}
    }


    private final IGuard guard;

    private final String name;

    private final String description;

    private RuleExecutionContext context;

    private List<IGuardRuleSegment> ruleSegments = new ArrayList<>();
}
