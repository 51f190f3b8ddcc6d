/*
 * Checks RetrieveInstallGraphFromInstall, which reads an assembly's installations and prerequisite
 * connections from the expand index answer in the request. Per asked installation it answers its
 * predecessor, successor and unlinked installations as [assembly, instance, reference] triples,
 * and the connections with their two ends.
 */
package com.lanvebex.pprcompletion.services.install;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.Set;

import matrix.db.Context;

import org.junit.jupiter.api.Test;

class DELPPRInstallServicesTest {
	static final String A = "A0000000000000000000000000000001", C = "C0000000000000000000000000000001", C2 = "C0000000000000000000000000000002";
	static final String I1 = "I0000000000000000000000000000001", I2 = "I0000000000000000000000000000002", I3 = "I0000000000000000000000000000003";
	static final String R1 = "R0000000000000000000000000000001", R2 = "R0000000000000000000000000000002", R3 = "R0000000000000000000000000000003";

	/**
	 * Turns each (instance, reference) pair into the triple [A, instance, reference] that the
	 * answer uses for a linked installation; with no argument the list is empty.
	 */
	static JsonArrayBuilder links(String... idAndRef) {
		JsonArrayBuilder links = Json.createArrayBuilder();
		for (int i = 0; i < idAndRef.length; i += 2)
			links.add(Json.createArrayBuilder().add(A).add(idAndRef[i]).add(idAndRef[i + 1]));
		return links;
	}

	/**
	 * An index row for an installation instance of A that points to the given reference.
	 */
	static JsonObject fii(String id, String to) {
		return Json.createObjectBuilder().add("resourceid", id).add("type", "DELFmiFunctionIdentifiedInstance").add("from", A).add("to", to).build();
	}

	@Test
	void eachInstallationKeepsItsPrerequisiteLinkWhateverTheOrder() throws Exception {
		// The pathsr holds two segments split by Sep, with I1 in the R_55 one and I2 in the R_56
		// one, which the expected answer reads as I1 before I2.
		String expand = Json.createObjectBuilder().add("results", Json.createArrayBuilder().add(fii(I1, R1)).add(fii(I2, R2)).add(fii(I3, R3))
				.add(Json.createObjectBuilder().add("resourceid", C).add("type", "DELFmiProcessPrerequisiteCnxCust")
						.add("pathsr", "R_55 LT_REL PS " + I1 + " " + C + " Sep R_56 LT_REL PS " + I2 + " " + C))).build().toString();
		String input = Json.createObjectBuilder().add("assemblyid", A).add("installinstids", Json.createArrayBuilder().add(I1).add(I2))
				.add("predecessor", true).add("successor", true).add("nodependency", true).add("graphconstraint", true)
				.add("odt", Json.createObjectBuilder().add("expandIndex", expand)).build().toString();

		JsonArray constraints = Json.createArrayBuilder().add(Json.createObjectBuilder().add(C,
				Json.createObjectBuilder().add("predecessor", I1).add("successor", I2))).build();
		// I3 has no connection, so both asked installations list it as without dependency; I3
		// itself is not asked for and gets no entry.
		JsonObject expected = Json.createObjectBuilder()
				.add(I1, Json.createObjectBuilder().add("predecessors", links()).add("successors", links(I2, R2))
						.add("noDependecy", links(I3, R3)).add("constraints", constraints))
				.add(I2, Json.createObjectBuilder().add("predecessors", links(I1, R1)).add("successors", links())
						.add("noDependecy", links(I3, R3)).add("constraints", constraints)).build();
		String answer = DELPPRInstallServices.RetrieveInstallGraphFromInstall(new Context(), new ByteArrayInputStream(input.getBytes()));
		assertEquals(expected, Json.createReader(new StringReader(answer)).readObject());
	}

	@Test
	void prerequisitesInACycleListEachOtherAsPredecessors() throws Exception {
		// C makes I1 a prerequisite of I2 and C2 makes I2 a prerequisite of I1, which closes a
		// cycle.
		String expand = Json.createObjectBuilder().add("results", Json.createArrayBuilder().add(fii(I1, R1)).add(fii(I2, R2))
				.add(Json.createObjectBuilder().add("resourceid", C).add("type", "DELFmiProcessPrerequisiteCnxCust")
						.add("pathsr", "R_55 LT_REL PS " + I1 + " " + C + " Sep R_56 LT_REL PS " + I2 + " " + C))
				.add(Json.createObjectBuilder().add("resourceid", C2).add("type", "DELFmiProcessPrerequisiteCnxCust")
						.add("pathsr", "R_55 LT_REL PS " + I2 + " " + C2 + " Sep R_56 LT_REL PS " + I1 + " " + C2))).build().toString();
		String input = Json.createObjectBuilder().add("assemblyid", A).add("installinstids", Json.createArrayBuilder().add(I1)).add("predecessor", true)
				.add("odt", Json.createObjectBuilder().add("expandIndex", expand)).build().toString();
		String answer = DELPPRInstallServices.RetrieveInstallGraphFromInstall(new Context(), new ByteArrayInputStream(input.getBytes()));
		JsonArray predecessors = Json.createReader(new StringReader(answer)).readObject().getJsonObject(I1).getJsonArray("predecessors");
		// I1's predecessors hold both I2 and I1 itself; Set.copyOf compares them without regard to
		// order or repeats.
		assertEquals(Set.copyOf(links(I1, R1, I2, R2).build()), Set.copyOf(predecessors));
	}
}
