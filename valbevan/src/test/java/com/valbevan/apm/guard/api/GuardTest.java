package com.valbevan.apm.guard.api;

import com.valbevan.apm.guard.api.hook.AgentImplementationHook;
import com.valbevan.apm.guard.api.segments.IGuardRuleSegment;
import com.valbevan.apm.guard.api.segments.INotificationAction;
import com.valbevan.apm.guard.api.shared.TimePeriodExecutionInhibitor;
import com.valbevan.apm.guard.impl.Guard;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.jupiter.api.Assertions.*;

class GuardTest {

	/** A notifier that is inhibited while its inhibitor refuses. */
	static class Notifier implements INotificationAction {
		final TimePeriodExecutionInhibitor inhibitor;
		GuardRule rule;

		Notifier(TimePeriodExecutionInhibitor inhibitor) {
			this.inhibitor = inhibitor;
		}

		@Override
		public boolean isInhibited() {
			return inhibitor.isInhibited();
		}

		@Override
		public Notifier clone() {
			return new Notifier(inhibitor);
		}

		@Override
		public void setRule(GuardRule rule) {
			this.rule = rule;
		}
	}

	@Test
	void committedRuleIsKeptWithItsContext() {
		Guard guard = (Guard) AgentImplementationHook.getGuard();
		GuardRule rule = GuardRule.create("cpu", "CPU above 90%");
		Notifier notifier = new Notifier(new TimePeriodExecutionInhibitor(60_000));
		rule.add(notifier).commit();
		// Committing a second time must still leave the rule in the guard's list once.
		rule.commit();

		assertEquals(1, guard.getRules().stream().filter(r -> r == rule).count());
		assertSame(rule, rule.getRuleExecutionContext().getRule());
		assertSame(rule, notifier.rule);
		// Not inhibited until the notifier's inhibitor has been taken; after that, inhibited for
		// the 60 s period.
		assertFalse(rule.notificationInhibited());
		assertTrue(notifier.inhibitor.tryAcquire());
		assertTrue(rule.notificationInhibited());
	}

	@Test
	void ruleWithoutNotifiersIsInhibited() {
		assertTrue(GuardRule.create("empty", "").notificationInhibited());
	}

	@Test
	void copiedRuleClonesAndRebindsSegments() {
		// A negative period makes the inhibitor always refuse, so the copy's only notifier is
		// inhibited.
		Notifier original = new Notifier(new TimePeriodExecutionInhibitor(-1));
		RuleExecutionContext context = new RuleExecutionContext(null);
		GuardRule copy = new GuardRule("copy", "", List.<IGuardRuleSegment>of(original), context);

		Notifier cloned = (Notifier) copy.getRuleSegments().get(0);
		assertNotSame(original, cloned);
		assertSame(copy, cloned.rule);
		// Only the clone is bound to the copy; the segment passed in keeps no rule.
		assertNull(original.rule);
		assertSame(context, copy.getRuleExecutionContext());
		assertTrue(copy.notificationInhibited());
	}

	@Test
	void ruleBuildsWithoutAGuard() {
		var guard = AgentImplementationHook.getGuard();
		// The global guard is put back in finally so later tests still see it.
		AgentImplementationHook.setGuard(null);
		try {
			GuardRule rule = GuardRule.create("r", "d");
			rule.commit();
			// With no guard, commit leaves the rule without an execution context.
			assertNull(rule.getRuleExecutionContext());
		} finally {
			AgentImplementationHook.setGuard(guard);
		}
	}

	@Test
	void inhibitorAllowsOneAcquirePerPeriod() {
		long now = System.currentTimeMillis();
		TimePeriodExecutionInhibitor inhibitor = new TimePeriodExecutionInhibitor(60_000);
		assertFalse(inhibitor.isInhibited());
		assertTrue(inhibitor.tryAcquire());
		assertFalse(inhibitor.tryAcquire());
		assertTrue(inhibitor.isInhibited());
		// The inhibition ends a full period after the acquire, so at least now + 60,000 ms.
		assertTrue(inhibitor.inhibitUntil().getTime() >= now + 60_000);

		// Last acquire 2 s ago with a 1 s period: the period is over, so it acquires again.
		TimePeriodExecutionInhibitor expired = new TimePeriodExecutionInhibitor(1_000, new AtomicLong(now - 2_000));
		assertFalse(expired.isInhibited());
		assertTrue(expired.tryAcquire());

		TimePeriodExecutionInhibitor never = new TimePeriodExecutionInhibitor(-1);
		assertTrue(never.isInhibited());
		assertFalse(never.tryAcquire());
	}
}
