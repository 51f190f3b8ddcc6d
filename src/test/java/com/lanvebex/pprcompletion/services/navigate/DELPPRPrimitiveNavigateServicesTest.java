/*
 * Checks Navigate from a process occurrence to the MBOM occurrences linked to it, with every index
 * answer supplied in the request's odt. navigate builds those answers for one fixed structure, and
 * each test chooses the link kind through isImplRef or isImplInst and the ids that C1 holds. The
 * answer is compared with MBOM paths from root M0.
 */
package com.lanvebex.pprcompletion.services.navigate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvebex.pprcompletion.services.navigate.DELPPRPrimitiveNavigateServices.PPRNavigateType;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.List;

import matrix.db.Context;

import org.junit.jupiter.api.Test;

class DELPPRPrimitiveNavigateServicesTest {
	// Process P0 -PI1-> P1; MBOM M0 -MI1-> M1 -MI2-> M2. Cnx C1 implements the operation P1 by MI1 M1, and cnx C2 scopes the
	// process instance PI1 to MI2.
	static final String P0 = "P0000000000000000000000000000000";
	static final String PI1 = "Q0000000000000000000000000000001";
	static final String P1 = "P0000000000000000000000000000001";
	static final String M0 = "M0000000000000000000000000000000";
	static final String MI1 = "N0000000000000000000000000000001";
	static final String M1 = "M0000000000000000000000000000001";
	static final String MI2 = "N0000000000000000000000000000002";
	static final String M2 = "M0000000000000000000000000000002";

	/**
	 * Wraps the rows in the {"results":[...]} text that most odt entries carry.
	 */
	static String results(JsonObjectBuilder... rows) {
		JsonArrayBuilder array = Json.createArrayBuilder();
		for (JsonObjectBuilder row : rows) {
			array.add(row);
		}
		return Json.createObjectBuilder().add("results", array).build().toString();
	}

	/**
	 * The pathsr puts the MBOM ids in the R_51 segment and the process ids in the R_52 one.
	 */
	static JsonObjectBuilder cnx(String id, String mbomIds, String processIds) {
		return Json.createObjectBuilder().add("resourceid", id).add("type", "MfgProductionPlanning")
				.add("pathsr", "R_51 LT_REL PS " + mbomIds + " END Sep R_52 LT_REL PS " + processIds + " END");
	}

	static JsonObjectBuilder instance(String id, String from, String to) {
		return Json.createObjectBuilder().add("physicalid", id).add("from.physicalid", from).add("to.physicalid", to);
	}

	/**
	 * P0 is tagged a production system and P1 an operation; C1 links the given MBOM ids to P1 and
	 * C2 links MI2 to PI1. The MBOM instance rows are a bare array, not wrapped in results.
	 */
	static JsonObject navigate(boolean isImplRef, boolean isImplInst, String implementingIds) throws Exception {
		JsonObjectBuilder odt = Json.createObjectBuilder()
				.add("indexRetrieveTaxonomiesOnRef", results(Json.createObjectBuilder().add("resourceid", P0).add("taxonomies", "DELLmiProductionSystemReference"),
						Json.createObjectBuilder().add("resourceid", P1).add("taxonomies", "DELLmiGeneralOperationReference")))
				.add("indexRetrieveImplLinkCnxUnderRef", results(cnx("C0000000000000000000000000000001", implementingIds, P1), cnx("C0000000000000000000000000000002", MI2, PI1)))
				.add("indexRetrieveRefFromInstMBOM", Json.createArrayBuilder().add(instance(MI1, M0, M1)).add(instance(MI2, M1, M2)).build().toString())
				.add("indexRetrieveParent", results(Json.createObjectBuilder().add("Path", Json.createArrayBuilder(List.of(M0, MI1, M1)))));
		String request = Json.createObjectBuilder().add("rootMBOMId", M0).add("isImplRef", isImplRef).add("isImplInst", isImplInst)
				.add("prcsOccPId", Json.createArrayBuilder().add(Json.createArrayBuilder(List.of(P0, PI1, P1)))).add("odt", odt).build().toString();
		return Json.createReader(new StringReader(
				DELPPRPrimitiveNavigateServices.Navigate(new Context(), PPRNavigateType.ePrcs_MBOM, new ByteArrayInputStream(request.getBytes())))).readObject();
	}

	static JsonObject mfgItem(String... path) {
		return Json.createObjectBuilder().add("mfgItem", Json.createArrayBuilder().add(Json.createArrayBuilder(List.of(path)))).build();
	}

	@Test
	void implementingLinkGivesItsMBOMOccurrenceUnderTheRoot() throws Exception {
		// MI1 starts from M0, so C1's MI1 M1 gives the occurrence M0 MI1 M1.
		assertEquals(mfgItem(M0, MI1, M1), navigate(true, false, MI1 + " " + M1));
	}

	@Test
	void scopeLinkIsCompletedUpToTheRootByTheParentExpand() throws Exception {
		// C2's MI2 starts from M1, and the parent answer's path M0 MI1 M1 is put ahead of MI2 M2.
		assertEquals(mfgItem(M0, MI1, M1, MI2, M2), navigate(false, true, MI1 + " " + M1));
	}

	@Test
	void implementingLinkThroughSeveralInstancesIsFollowedFromItsFirst() throws Exception {
		// With MI1 MI2 M2 in C1, the answer is the same as for MI1 M1.
		assertEquals(mfgItem(M0, MI1, M1), navigate(true, false, MI1 + " " + MI2 + " " + M2));
	}
}
