/*
 * Tests I3DnavigateFromProcessToMBOM, which turns the selected process operation P0 into the MBOM
 * occurrence that implements it. context() puts an empty configuration on each root given, so the
 * number of roots is all it varies. A single index answer serves every expand the primitive makes:
 * P0's taxonomies, the connection that implements P0 by M1, and the path from root M0 to M1. The
 * result keeps the "process" modeler name. The navMode array must hold two booleans, two roots are
 * refused, and with both flags off the primitive returns null.
 */
package com.lanvebex.pprcompletion.primitives;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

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

class DELPPRNavigatePrimitiveTest {
	static final String P0 = "P0000000000000000000000000000000";
	static final String M0 = "M0000000000000000000000000000000";
	static final String MI1 = "N0000000000000000000000000000001";
	static final String M1 = "M0000000000000000000000000000001";
	static final NavigationSet OPERATION = new NavigationSet("process", List.of(new Occurrence(List.of(P0))));

	static CompletionContext context(String... roots) {
		FiltersData process = new FiltersData();
		for (String root : roots) {
			process.setFilter(root, "configuration", "");
		}
		return new CompletionContext(new Context(), Map.of("process", process), Map.of());
	}

	@AfterEach
	void simulationOff() throws Exception {
		DELPPRExpandIndexV2Services.SimulResponseODTMode(null);
	}

	@Test
	void navigatesFromTheOperationToItsMBOMOccurrence() throws Exception {
		// One answer serves every expand: the taxonomies of P0, the cnx implementing P0 by M1, and the path from the root M0 to M1.
		DELPPRExpandIndexV2Services.SimulResponseODTMode("{\"results\":[{\"resourceid\":\"" + P0 + "\",\"taxonomies\":\"DELLmiGeneralOperationReference\"},"
				+ "{\"resourceid\":\"C0000000000000000000000000000001\",\"type\":\"MfgProductionPlanning\",\"pathsr\":\"R_51 LT_REL PS " + M1 + " END Sep R_52 LT_REL PS " + P0
				+ " END\"},{\"Path\":[\"" + M0 + "\",\"" + MI1 + "\",\"" + M1 + "\"]}]}");
		// With only the first flag set, the result is the single path M0/MI1/M1, built from the
		// answer's Path entry.
		NavigationSet result = DELPPRNavigatePrimitive.I3DnavigateFromProcessToMBOM(context(M0), OPERATION, new boolean[] { true, false });
		assertEquals("process", result.getModelerName());
		assertEquals(Set.of(new Occurrence(List.of(M0, MI1, M1))), result.getOccurrences());
	}

	@Test
	void refusesBadModeAndTwoRootsAndGivesNullWithoutAFlag() throws Exception {
		assertEquals("I3DnavigateFromProcessToMBOM navMode doesn't contain 2 boolean arguments!!!", assertThrows(Exception.class,
				() -> DELPPRNavigatePrimitive.I3DnavigateFromProcessToMBOM(context(M0), OPERATION, new boolean[] { true })).getMessage());
		// The mode here is valid, so the two roots are the only reason for the refusal.
		assertEquals("I3DnavigateFromProcessToMBOM Multiroot not supported!!!", assertThrows(Exception.class,
				() -> DELPPRNavigatePrimitive.I3DnavigateFromProcessToMBOM(context(M0, M1), OPERATION, new boolean[] { true, true })).getMessage());
		// With both flags off the answer is null, not an empty set.
		assertNull(DELPPRNavigatePrimitive.I3DnavigateFromProcessToMBOM(context(M0), OPERATION, new boolean[] { false, false }));
	}
}
