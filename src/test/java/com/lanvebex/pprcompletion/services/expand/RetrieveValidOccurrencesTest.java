/*
 * Checks RetrieveValidOccurrences against instances put in the in-memory database. One structure
 * is built, then the occurrences under root R0 are asked for with each input type. The paths
 * returned per input are compared, and so is the message left for an input that matches nothing.
 */
package com.lanvebex.pprcompletion.services.expand;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.pprcompletion.services.expand.DELPPRPrimitiveExpandServices.RetrieveOccsInputType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.db.InMemoryDatabase;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RetrieveValidOccurrencesTest {
	/**
	 * The path R0 -I1-> R1 -I2-> R2, expected for every input type.
	 */
	static final List<String> LONG = List.of("R0", "I1", "R1", "I2", "R2");

	@AfterEach
	void clear() {
		// The database is static, so instances added by one test would otherwise stay for the
		// next.
		InMemoryDatabase.clear();
	}

	static Map<String, List<List<String>>> retrieve(RetrieveOccsInputType type, List<String> messages, String... inputs) throws Exception {
		return DELPPRPrimitiveExpandServices.RetrieveValidOccurrences(new Context(), "product", "R0", "cfg", Set.of(inputs), type, messages);
	}

	@Test
	void findsTheOccurrencesUnderTheRootForEachInputType() throws Exception {
		InMemoryDatabase.addInstance("I1", "VPMInstance", "R0", "R1");
		InMemoryDatabase.addInstance("I2", "VPMInstance", "R1", "R2");
		InMemoryDatabase.addInstance("I3", "VPMInstance", "R0", "R2");
		List<String> messages = new ArrayList<>();
		assertEquals(Map.of("I2", List.of(LONG)), retrieve(RetrieveOccsInputType.InstNRefPair, messages, "I2,R2"));
		assertEquals(Map.of("I1,I2,R2", List.of(LONG)), retrieve(RetrieveOccsInputType.OccPathInstPIDsWithRefPIDAtEnd, messages, "I1,I2,R2"));
		// R2 is reached twice, through I1 and I2 and directly through I3, so its key maps to both
		// paths; Z9 matches nothing and gets no key.
		assertEquals(Map.of("R2", List.of(LONG, List.of("R0", "I3", "R2"))),
				retrieve(RetrieveOccsInputType.ReferencePID, messages, "R2", "Z9"));
		assertTrue(messages.get(messages.size() - 1).endsWith("didn't find result for 01 inputReference(s): [Z9]"), messages.toString());
	}
}
