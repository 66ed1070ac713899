package com.valbevan.apm.transit.api;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class AggregateTest {

	@Test
	void valuesAndMergedAggregatesAreSummarised() {
		Aggregate a = new Aggregate("jdbc.exec.time", 5);
		a.update(7);
		// Copy taken after 5 and 7: count 2, min 5.
		Aggregate copy = new Aggregate(a);
		// Merging adds the other aggregate's values whatever its name: count 3, sum 15, min 3, max
		// 7.
		a.update(new Aggregate("other", 3));

		assertEquals(3, a.getCount());
		assertEquals(15.0, a.getSum());
		assertEquals(5.0, a.getMean());
		assertEquals(3.0, a.getMin());
		assertEquals(7.0, a.getMax());
		assertEquals(List.of("sum", "count", "sos", "min", "max"), List.copyOf(a.asJsonObject().keySet()));
		assertEquals(0, a.asJsonObject().get("sos"));
		// the copy is independent
		assertEquals(2, copy.getCount());
		assertEquals(5.0, copy.getMin());
	}
}
