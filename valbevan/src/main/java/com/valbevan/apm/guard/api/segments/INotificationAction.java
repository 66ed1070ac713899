package com.valbevan.apm.guard.api.segments;

/**
 * INotificationAction implementations are usually Reporters/Notifiers in some form.
 *
 */
public interface INotificationAction extends IAction
{
    /**
     * Whether the action is currently inhibited.
     *
     * @return true if inhibited
     */
	boolean isInhibited();
}
