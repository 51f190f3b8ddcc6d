/*
 * Tests I3DRetrieveContext, which takes empty product and process sets plus a selected install
 * path and returns two sets: product occurrences first, manufacturing occurrences second.
 * retrieveContext puts a volume filter on P and an empty configuration on R0, so the volume string
 * is the only input that varies. With an empty volume the selected set comes back as the very same
 * object. With a volume, the index answer built from the services test fixtures produces the
 * result. The answer is switched off after each test so a later test cannot reuse it.
 */
package com.lanvebex.pprcompletion.primitives;

import static com.lanvebex.pprcompletion.services.context3d.DELPPRContext3DServicesTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.FiltersData;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.pprcompletion.services.common.index.DELPPRExpandIndexV2Services;

import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DELPPRContext3DPrimitiveTest {
	static final NavigationSet SELECTED = new NavigationSet("process", List.of(new Occurrence(INSTALL_PATH)));

	/**
	 * The empty product and process sets are inputs that the primitive fills; SELECTED is the only
	 * set holding occurrences.
	 */
	static List<NavigationSet> retrieveContext(String volume) throws Exception {
		FiltersData product = new FiltersData(), process = new FiltersData();
		product.setFilter(P, "volume", volume);
		process.setFilter(R0, "configuration", "");
		CompletionContext context = new CompletionContext(new Context(), Map.of("product", product, "process", process), Map.of());
		return DELPPRContext3DPrimitive.I3DRetrieveContext(context, new NavigationSet("product", List.of()), new NavigationSet("process", List.of()), SELECTED);
	}

	@AfterEach
	void simulationOff() throws Exception {
		DELPPRExpandIndexV2Services.SimulResponseODTMode(null);
	}

	@Test
	void withNeitherVolumeNorWebFilterHandsTheSelectionBack() throws Exception {
		List<NavigationSet> context = retrieveContext("");
		assertTrue(context.get(0).getOccurrences().isEmpty());
		// assertSame, not assertEquals: the selection itself is returned, not a copy of it.
		assertSame(SELECTED, context.get(1));
	}

	@Test
	void withAVolumeFilterComputesTheContextThroughTheIndex() throws Exception {
		DELPPRExpandIndexV2Services.SimulResponseODTMode(results(CNX, FII_F, FII_G, PRD_I));
		// The answers CNX, FII_F, FII_G and PRD_I lead from the install path R0/A/B/C to the
		// product path P/I/R, and to the manufacturing path R0/A/F/FR/G/GR plus the bare C.
		List<NavigationSet> context = retrieveContext("{\"or\":{\"filters\":[]}}");
		assertEquals(Set.of(new Occurrence(PRODUCT_PATH)), context.get(0).getOccurrences());
		assertEquals(Set.of(new Occurrence(MFG_PATH), new Occurrence(List.of(C))), context.get(1).getOccurrences());
	}
}
