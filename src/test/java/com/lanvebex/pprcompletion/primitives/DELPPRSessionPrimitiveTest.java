/*
 * Tests I3DexpandPPR, which expands one PPR occurrence into its product, MBOM and process trees.
 * The index answers with an error, so the expected result comes from the in-memory database.
 * Product occurrences hang under PPR as PPR/X/P and deeper, while the MBOM M and the process W
 * appear as roots of their own, each with its child. The PPR set itself is not in the result, and
 * it must hold exactly one occurrence.
 */
package com.lanvebex.pprcompletion.primitives;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.pprcompletion.services.common.index.DELPPRExpandIndexV2Services;

import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.db.InMemoryDatabase;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DELPPRSessionPrimitiveTest {
	static final CompletionContext CTX = new CompletionContext(new Context(), Map.of(), Map.of());

	@AfterEach
	void clear() throws Exception {
		// Both the index answer and the database are static, so both are reset after each test.
		DELPPRExpandIndexV2Services.SimulResponseODTMode(null);
		InMemoryDatabase.clear();
	}

	static Occurrence occ(String... pids) {
		return new Occurrence(List.of(pids));
	}

	@Test
	void expandsEachRootOfThePPRFromTheDatabaseWhenTheIndexFails() throws Exception {
		InMemoryDatabase.addInstance("X", "PLMInstance", "PPR", "P");
		InMemoryDatabase.addInstance("I1", "VPMInstance", "P", "C");
		InMemoryDatabase.attachMBOM("PPR", "M");
		InMemoryDatabase.addInstance("J1", "DELFmiFunctionIdentifiedInstance", "M", "N");
		InMemoryDatabase.addObject("W", "DELLmiProductionSystemReference", false);
		InMemoryDatabase.attachProcess("PPR", "W");
		InMemoryDatabase.addInstance("K1", "PLMInstance", "W", "V");
		// With the index failing, every occurrence below must come from the database entries
		// above.
		DELPPRExpandIndexV2Services.SimulResponseODTMode("{\"infos\":{\"error\":\"index down\"}}");
		NavigationSet out = DELPPRSessionPrimitive.I3DexpandPPR(CTX, new NavigationSet("ppr", List.of(occ("PPR"))));
		// P's child C is reached through P, so its path is PPR/X/P/I1/C.
		assertEquals(Set.of(occ("PPR", "X", "P"), occ("PPR", "X", "P", "I1", "C"), occ("M"), occ("M", "J1", "N"), occ("W"), occ("W", "K1", "V")),
				out.getOccurrences());
	}

	@Test
	void takesExactlyOnePPROccurrence() {
		Exception e = assertThrows(Exception.class,
				() -> DELPPRSessionPrimitive.I3DexpandPPR(CTX, new NavigationSet("ppr", List.of(occ("A"), occ("B")))));
		assertEquals("I3DexpandPPR The PPR navigation set must hold exactly one occurrence.", e.getMessage());
	}
}
