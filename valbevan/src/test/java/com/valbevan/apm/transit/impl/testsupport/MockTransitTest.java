package com.valbevan.apm.transit.impl.testsupport;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TracingTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class MockTransitTest {

	/**
	 * Each test installs this transit globally and removes it afterwards, so transactions made
	 * with new bind to it.
	 */
	private final MockTransit transit = new MockTransit();

	@BeforeEach
	void install() {
		AgentImplementationHook.setTransit(transit);
	}

	@AfterEach
	void uninstall() {
		AgentImplementationHook.setTransit(null);
	}

	@Test
	void treeIsBuiltAnnotatedAndClosed() throws Exception {
		// Constructing a transaction starts it: the second becomes a child of the first, which is
		// the thread's master.
		BaseTransaction web = new BaseTransaction("WebRequest");
		BaseTransaction jdbc = new BaseTransaction("JDBC/Request");
		Context ctx = new Context("ctx");
		jdbc.addContext(ctx);
		jdbc.setProperty("/sql/text", "select 1");
		jdbc.addAggregate("jdbc.exec.time", 12L);
		jdbc.addAggregate("jdbc.exec.time", 4L);
		RuntimeException failure = new RuntimeException("boom");
		jdbc.setTrappedThrowable(failure);

		assertSame(web, transit.getActiveMasterTransaction());
		assertSame(jdbc, transit.getActiveTransaction());
		assertEquals(List.of(jdbc), web.getDirectChildren());
		assertSame(web, jdbc.getParent());
		assertSame(web, jdbc.getMasterTransaction());
		// The flavor "JDBC/Request" is reported with its slash turned into a dot.
		assertEquals("JDBC.Request", jdbc.getFlavor());
		assertEquals(ETransactionStatus.OPEN, jdbc.getStatus());
		assertEquals("MyApplication", jdbc.getApplicationName().getName());
		assertEquals("Ungrouped", jdbc.getTransactionName().getName());
		// Naming a child names its master: the web transaction takes the name and its source.
		transit.getTransactionNamingService().setTransactionName(jdbc, "GET /cart", TransactionName.Source.FRAMEWORK);
		assertEquals("GET /cart", web.getTransactionName().getName());
		assertEquals(TransactionName.Source.FRAMEWORK, web.getTransactionName().getSource());
		// Property paths are slash-separated; a leading slash makes no difference, and each
		// segment is a nested map.
		assertEquals("select 1", jdbc.getProperty("sql/text"));
		assertEquals("select 1", ((Map<?, ?>) jdbc.getProperties().get("sql")).get("text"));
		// A trapped throwable marks only its own transaction, not the parent.
		assertTrue(jdbc.isInError());
		assertFalse(web.isInError());
		assertSame(failure, jdbc.getTrappedThrowable());

		// aggregates roll up to the parent
		assertEquals(2, web.getAggregate("jdbc.exec.time").getCount());
		assertEquals(16.0, web.getAggregate("jdbc.exec.time").getSum());

		// The pause makes the child's duration at least 5 ms, checked after closing.
		Thread.sleep(5);
		jdbc.close();
		assertSame(web, transit.getActiveTransaction());
		web.close();

		assertNull(transit.getActiveTransaction());
		assertEquals(ETransactionStatus.FINISHED, jdbc.getStatus());
		assertEquals(ETransactionStatus.FINISHED, web.getStatus());
		assertTrue(jdbc.getDuration() >= 5 && jdbc.getDuration() <= web.getDuration());
		assertTrue(jdbc.getEndTime() >= jdbc.getStartTime());
		assertTrue(jdbc.getDurationNanos() >= 5_000_000);
		// CPU time is accepted from -1 up to the wall-clock duration.
		assertTrue(jdbc.getTransactionCPUTime() >= -1 && jdbc.getTransactionCPUTime() <= jdbc.getDuration());
		assertTrue(web.getGlobalHeapEnd().getUsed() > 0);
		assertNotNull(web.getGlobalHeapDelta());
		assertTrue(ApplicationName.getTrackedNames().contains("MyApplication"));
		// a closed transaction freezes its contexts
		assertThrows(UnsupportedOperationException.class, () -> ctx.getPayload().put("k", "v"));
	}

	@Test
	void closingTheParentClosesItsActiveChildrenOnly() throws Exception {
		BaseTransaction web = new BaseTransaction("WebRequest");
		BaseTransaction child = new BaseTransaction("HttpClient");
		// With both flags false it takes the open child as parent, yet it is left open when the
		// master closes.
		TracingTransaction detached = new TracingTransaction("Kafka", "Poll", false, false);
		assertSame(child, detached.getParent());

		web.close();

		assertEquals(ETransactionStatus.CASCADE_FORCED_FINISHED, child.getStatus());
		assertFalse(detached.isFinished());
		assertNull(transit.getActiveMasterTransaction());
	}

	@Test
	void closeKeepsAFinalStatusAndRunsOnce() throws Exception {
		BaseTransaction web = new BaseTransaction("WebRequest");
		int[] callbacks = {0};
		web.addCallback(txn -> callbacks[0]++);
		// The explicit KILLED status survives the later close(), and callbacks run on the first
		// close only.
		web.close(ETransactionStatus.KILLED);
		web.close();
		assertEquals(ETransactionStatus.KILLED, web.getStatus());
		assertEquals(1, callbacks[0]);
	}

	@Test
	void startWithoutTheGateRunsOpen() {
		// With both flags true it starts OPEN at once and becomes the active transaction.
		TracingTransaction span = new TracingTransaction("SpanAnnotation", "WithSpan", true, true);
		assertEquals(ETransactionStatus.OPEN, span.getStatus());
		assertEquals("WithSpan", span.getSubFlavour());
		assertTrue(span.isTracked());
		assertSame(span, transit.getActiveTransaction());
	}

	@Test
	void aTransactionFlavouredByItsClassTakesASubFlavour() throws Exception {
		// No flavor given; the sub flavour can still be set and read back.
		BaseTransaction txn = new BaseTransaction();
		txn.setSubFlavour("GET /cart");
		assertEquals("GET /cart", txn.getSubFlavour());
		txn.close();
	}

	@Test
	void builtTransactionsAreUnstartedAndKeepTheirKind() {
		// Built transactions stay NASCENT with no parent, and building sets no active master.
		BaseTransaction tracked = transit.buildTransaction("Custom", "sub", true);
		BaseTransaction plain = transit.buildTransaction("Custom", "sub", false);
		TracingTransaction tracing = transit.buildTracingTransaction("Kafka", "Poll", false, true);
		assertTrue(tracked.isTracked());
		assertFalse(plain.isTracked());
		for (BaseTransaction txn : List.of(tracked, plain, tracing)) {
			assertEquals(ETransactionStatus.NASCENT, txn.getStatus());
			assertNull(txn.getParent());
		}
		assertEquals("sub", plain.getSubFlavour());
		assertNull(transit.getActiveMasterTransaction());
	}

	@Test
	void eachThreadHasItsOwnMasterAndEveryTransactionItsOwnId() throws Exception {
		CyclicBarrier bothOpen = new CyclicBarrier(2);
		ExecutorService pool = Executors.newFixedThreadPool(2);
		try {
			List<Future<BaseTransaction[]>> runs = new ArrayList<>();
			for (int i = 0; i < 2; i++) {
				runs.add(pool.submit(() -> {
					BaseTransaction master = new BaseTransaction("Work");
					BaseTransaction child = new BaseTransaction("HttpClient");
					// Holds both threads until each has opened master and child, so each check
					// sees two live trees; a thread that never arrives times out after 5 s.
					bothOpen.await(5, TimeUnit.SECONDS);
					BaseTransaction[] seen = {master, child, transit.getActiveMasterTransaction(), transit.getActiveTransaction()};
					child.close();
					master.close();
					return seen;
				}));
			}
			// A failure inside a task surfaces here as an ExecutionException.
			BaseTransaction[] first = runs.get(0).get(10, TimeUnit.SECONDS);
			BaseTransaction[] second = runs.get(1).get(10, TimeUnit.SECONDS);
			for (BaseTransaction[] seen : List.of(first, second)) {
				assertSame(seen[0], seen[2]);
				assertSame(seen[1], seen[3]);
				assertSame(seen[0], seen[1].getParent());
				assertEquals(List.of(seen[1]), seen[0].getDirectChildren());
			}
			// Four distinct ids across both threads.
			assertEquals(4, Set.of(first[0].getTransactionId(), first[1].getTransactionId(),
					second[0].getTransactionId(), second[1].getTransactionId()).size());
			// The test thread opened no transaction, so it has none active.
			assertNull(transit.getActiveTransaction());
		} finally {
			// shutdownNow interrupts a task still waiting at the barrier.
			pool.shutdownNow();
		}
	}

	@Test
	void linksByIdReachOpenAndHistoricTransactionsOnly() throws Exception {
		BaseTransaction web = new BaseTransaction("WebRequest");
		BaseTransaction call = new BaseTransaction("HttpClient");
		assertSame(call, transit.getTransaction(call.getTransactionId()));
		web._addLink(call.getTransactionId());
		call.close();
		web.close();
		assertEquals(List.of(call), web.getDirectLinks());
		// Once closed and not in history, the web transaction is not found by id; adding it to
		// history makes it findable.
		assertNull(transit.getTransaction(web.getTransactionId()));
		web._addToTransitHistory();
		assertSame(web, transit.getTransaction(web.getTransactionId()));
	}

	@Test
	void anInactiveTracingMasterTakesTheNextTransactionAsItsChild() throws Exception {
		// Poll is not made active, yet the next transaction takes it as parent.
		TracingTransaction poll = new TracingTransaction("Kafka", "Poll", false, false);
		assertNull(transit.getActiveTransaction());
		BaseTransaction work = new BaseTransaction("Work");
		assertSame(poll, work.getParent());
		assertSame(work, transit.getActiveTransaction());
		work.close();
		poll.close();
		assertNull(transit.getActiveMasterTransaction());
	}

	@Test
	void propertyPathThroughAValueFails() throws Exception {
		BaseTransaction web = new BaseTransaction("WebRequest");
		web.setProperty("a", 1);
		// "a" holds a value, not a map, so a path through it throws for set and get, while
		// getPropertyUnsafe returns null for a missing path.
		assertThrows(BaseTransaction.PathException.class, () -> web.setProperty("a/b", 2));
		assertThrows(BaseTransaction.PathException.class, () -> web.getProperty("a/b"));
		assertNull(web.getPropertyUnsafe("x/y"));
		web.close();
	}
}
