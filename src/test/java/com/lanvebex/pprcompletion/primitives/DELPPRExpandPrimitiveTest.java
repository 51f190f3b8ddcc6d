/*
 * Runs the EBOM, MBOM and system expand primitives through one Primitive interface, so the same
 * helpers check all three. expand() installs the index answer and feeds two occurrences, R0/I1/R1
 * and R0/I2/R2, at level 2. It checks that the modeler name is kept and returns the pid lists.
 * Each index path starts at the last pid of an input occurrence and is appended behind it. For
 * example, R1/I3/R3 after R0/I1/R1 gives R0/I1/R1/I3/R3. Filters sit on root R0 under the filters
 * modeler, and more than one root is refused.
 */
package com.lanvebex.pprcompletion.primitives;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.FiltersData;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.pprcompletion.services.common.index.DELPPRExpandIndexV2Services;

import java.util.List;
import java.util.Map;

import matrix.db.Context;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DELPPRExpandPrimitiveTest {
	/**
	 * Matches the signature shared by the three expand primitives, so each can be passed as a
	 * method reference.
	 */
	interface Primitive {
		NavigationSet expand(CompletionContext context, NavigationSet set, int level) throws Exception;
	}

	/**
	 * Two index paths, one starting at R1 and one at R2, the last pids of the two input
	 * occurrences.
	 */
	static final String ANSWER = "{\"results\":[{\"Path\":[\"R1\",\"I3\",\"R3\"]},{\"Path\":[\"R2\",\"I4\",\"R4\"]}]}";

	@AfterEach
	void simulationOff() throws Exception {
		DELPPRExpandIndexV2Services.SimulResponseODTMode(null);
	}

	/**
	 * Puts the same key and value on every root given; passing two roots is how the multiroot
	 * refusal is set up.
	 */
	static CompletionContext context(String modeler, String key, String value, String... roots) {
		FiltersData filters = new FiltersData();
		for (String root : roots)
			filters.setFilter(root, key, value);
		return new CompletionContext(new Context(), Map.of(modeler, filters), Map.of());
	}

	static List<List<String>> expand(Primitive primitive, CompletionContext context, String modeler, String answer) throws Exception {
		DELPPRExpandIndexV2Services.SimulResponseODTMode(answer);
		NavigationSet input = new NavigationSet(modeler, List.of(new Occurrence(List.of("R0", "I1", "R1")), new Occurrence(List.of("R0", "I2", "R2"))));
		NavigationSet result = primitive.expand(context, input, 2);
		assertEquals(modeler, result.getModelerName());
		// Only the pid lists are returned; the modeler name was checked just above.
		return result.getOccurrences().stream().map(Occurrence::getElementPids).toList();
	}

	static void expandsBehindParentPaths(Primitive primitive, String filtersModeler, String modeler) throws Exception {
		assertEquals(List.of(List.of("R0", "I1", "R1", "I3", "R3"), List.of("R0", "I2", "R2", "I4", "R4")),
				expand(primitive, context(filtersModeler, "configuration", "CF", "R0"), modeler, ANSWER));
	}

	@Test
	void expandsEBOM() throws Exception {
		expandsBehindParentPaths(DELPPRExpandPrimitive::I3DexpandEBOM, "product", "product");
	}

	@Test
	void expandsMBOM() throws Exception {
		expandsBehindParentPaths(DELPPRExpandPrimitive::I3DexpandMBOM, "process", "process");
	}

	@Test
	void expandsProcess() throws Exception {
		expandsBehindParentPaths(DELPPRExpandPrimitive::I3DexpandSystem, "system", "system");
	}

	@Test
	void volumeFilterCutsPathsAtTheFirstIdNoReferenceOrInstance() throws Exception {
		// R1, I3 and R3 are tagged reference or instance and P3 is a rep instance, so the path
		// R1/I3/R3/P3/Q3 is cut before P3. That leaves R0/I1/R1/I3/R3; Q3 needs no entry because
		// the cut comes first.
		String answer = "{\"results\":[{\"resourceid\":\"R1\",\"taxonomies\":\"PLMCoreReference\"},{\"resourceid\":\"I3\",\"taxonomies\":\"PLMCoreInstance\"},"
				+ "{\"resourceid\":\"R3\",\"taxonomies\":\"PLMCoreReference\"},{\"resourceid\":\"P3\",\"taxonomies\":\"PLMCoreRepInstance\"},"
				+ "{\"Path\":[\"R1\",\"I3\",\"R3\",\"P3\",\"Q3\"]}]}";
		assertEquals(List.of(List.of("R0", "I1", "R1", "I3", "R3")),
				expand(DELPPRExpandPrimitive::I3DexpandEBOM, context("product", "volume", "{\"box\":1}", "R0"), "product", answer));
	}

	@Test
	void refusesTwoRootsAndRaisesAnIndexError() {
		Exception twoRoots = assertThrows(Exception.class,
				() -> expand(DELPPRExpandPrimitive::I3DexpandEBOM, context("product", "configuration", "CF", "R0", "R9"), "product", ANSWER));
		// The message names the primitive and the modeler of the multiroot filters.
		assertEquals("I3DexpandEBOM Multiroot context product not supported!!!", twoRoots.getMessage());
		Exception error = assertThrows(Exception.class, () -> expand(DELPPRExpandPrimitive::I3DexpandEBOM,
				context("product", "configuration", "CF", "R0"), "product", "{\"infos\":{\"error\":\"index down\"}}"));
		// Only the primitive name at the start and the index's error text at the end are fixed;
		// the middle of the message is not checked.
		assertTrue(error.getMessage().startsWith("I3DexpandEBOM ") && error.getMessage().endsWith(" index down"), error.getMessage());
	}
}
