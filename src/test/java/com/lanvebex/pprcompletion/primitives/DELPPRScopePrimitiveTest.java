/*
 * Tests getFirstUpperScopeFromMBOMToEBOM on the in-memory database. M sits under R1 and R1 under
 * R0 through function identified instances, and a test may scope R0 to a product. When a scope
 * exists, the primitive returns the product set and the full MBOM path. It also moves the process
 * filters from OLDM onto M and the product filters from OLDP onto P, keeping their values. With no
 * scope it returns null and the filters stay where they were. The database is cleared after each
 * test because addInstance and addScope fill shared state.
 */
package com.lanvebex.pprcompletion.primitives;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.Occurrence;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.db.InMemoryDatabase;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DELPPRScopePrimitiveTest {
	static final NavigationSet MBOM_ITEM = new NavigationSet("process", List.of(new Occurrence(List.of("M"))));
	CompletionContext ctx;

	/** M is two levels under R0; the filters sit on older roots. */
	@BeforeEach
	void fill() {
		InMemoryDatabase.addInstance("I1", "DELFmiFunctionIdentifiedInstance", "R0", "R1");
		InMemoryDatabase.addInstance("I2", "DELFmiFunctionIdentifiedInstance", "R1", "M");
		// ctx is rebuilt before each test, because the primitive moves its filters.
		ctx = new CompletionContext(new Context(), new HashMap<>(), Map.of());
		ctx.setFilter("process", "OLDM", "configuration", "cfgM");
		ctx.setFilter("product", "OLDP", "configuration", "cfgP");
		ctx.setFilter("product", "OLDP", "volume", "vol");
	}

	@AfterEach
	void clear() {
		InMemoryDatabase.clear();
	}

	@Test
	void movesTheFiltersOntoTheProductScopedAboveAnMBOMItem() throws Exception {
		InMemoryDatabase.addScope("R0", "P");
		List<NavigationSet> out = DELPPRScopePrimitive.getFirstUpperScopeFromMBOMToEBOM(ctx, MBOM_ITEM);
		assertEquals(Set.of(new Occurrence(List.of("P"))), out.get(0).getOccurrences());
		// The single-element input M is widened to its full path from R0 through both instances.
		assertEquals(Set.of(new Occurrence(List.of("R0", "I1", "R1", "I2", "M"))), out.get(1).getOccurrences());
		assertEquals(Set.of("M"), ctx.getFilters("process").getRoots());
		assertEquals(Map.of("configuration", "cfgM"), ctx.getFilters("process").getFilters("M"));
		// The roots become exactly P and M, so the old roots OLDP and OLDM are gone, not kept
		// beside them.
		assertEquals(Set.of("P"), ctx.getFilters("product").getRoots());
		assertEquals(Map.of("configuration", "cfgP", "volume", "vol"), ctx.getFilters("product").getFilters("P"));
	}

	@Test
	void answersNullAndKeepsTheFiltersWithNoScopeAbove() throws Exception {
		assertNull(DELPPRScopePrimitive.getFirstUpperScopeFromMBOMToEBOM(ctx, MBOM_ITEM));
		assertEquals(Set.of("OLDM"), ctx.getFilters("process").getRoots());
	}

	@Test
	void takesOneProductWhenTheScopedItemNavigatesToSeveral() throws Exception {
		InMemoryDatabase.addScope("R0", "P");
		InMemoryDatabase.addScope("R0", "Q");
		Set<Occurrence> product = DELPPRScopePrimitive.getFirstUpperScopeFromMBOMToEBOM(ctx, MBOM_ITEM).get(0).getOccurrences();
		// With two scopes on R0 only one product comes back, and the test accepts either P or Q.
		assertTrue(Set.of(Set.of(new Occurrence(List.of("P"))), Set.of(new Occurrence(List.of("Q")))).contains(product), product.toString());
	}
}
