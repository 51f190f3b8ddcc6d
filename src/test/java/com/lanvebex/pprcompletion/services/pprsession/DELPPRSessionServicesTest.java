/*
 * Checks ExpandPPR, which sorts the roots under a PPR into product, mfgItem, workplan, execProcess
 * and resource paths. It does this once from index answers given in the request's odt, and once
 * from the in-memory database when the request holds only the PPR id.
 */
package com.lanvebex.pprcompletion.services.pprsession;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import matrix.db.Context;
import matrix.db.InMemoryDatabase;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DELPPRSessionServicesTest {
	static final String PPR = "PPR00000000000000000000000000001";
	static final String X = "X0000000000000000000000000000001";
	static final String P = "P0000000000000000000000000000001";
	static final String M = "M0000000000000000000000000000001";
	static final String W = "W0000000000000000000000000000001";

	@AfterEach
	void clear() {
		InMemoryDatabase.clear();
	}

	/** The JSON object written with single quotes. */
	static JsonObject json(String singleQuoted) {
		return Json.createReader(new StringReader(singleQuoted.replace('\'', '"'))).readObject();
	}

	static JsonObject expandPPR(String request) {
		// The request goes through json first, so its single quotes become valid JSON text; the
		// answer is parsed the same way.
		return json(DELPPRSessionServices.ExpandPPR(new Context(), new ByteArrayInputStream(json(request).toString().getBytes())));
	}

	static String attributes(String... namesAndValues) {
		StringBuilder attributes = new StringBuilder();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			attributes.append(i > 0 ? "," : "").append("{'name':'" + namesAndValues[i] + "','value':'" + namesAndValues[i + 1] + "'}");
		}
		return "{'attributes':[" + attributes + "]}";
	}

	static String path(String... pids) {
		// An index answer with one Path, written as a JSON string so that it can sit as a string
		// value in the odt.
		return Json.createValue(json("{'results':[{'Path':['" + String.join("','", pids) + "']}]}").toString()).toString();
	}

	@Test
	void expandsTheRootsUnderThePPRWithTheOdtAnswers() {
		// X is an instance from the PPR to P, and the two connections reach M and W through the
		// PPR and X.
		String underPPR = json("{'results':[" + attributes("physicalid", X, "type", "VPMInstance", "from.physicalid", PPR, "to.physicalid", P) + ","
				+ attributes("physicalid", P, "type", "VPMReference") + ","
				+ attributes("type", "PPRContextProcessCnxDisc", "pathsr", "R_115 LT_REL PS " + PPR + " " + X + " " + M) + ","
				+ attributes("type", "PPRContextSystemCnxDisc", "pathsr", "R_246 LT_REL PS " + PPR + " " + X + " " + W) + "]}").toString();
		// Each root's path comes from its own expand answer; for the product the PPR and X come
		// first, so P I C becomes PPR X P I C.
		assertEquals(json("{'product':[['" + PPR + "','" + X + "','" + P + "','I','C']],'mfgItem':[['" + M + "','J','N']],'workplan':[['" + W
				+ "','K','V']],'execProcess':[],'resource':[]}"),
				expandPPR("{'pprId':'" + PPR + "','odt':{'expandRootUnderPPRIndex':" + Json.createValue(underPPR) + ",'expandPrdIndex':"
						+ path(P, "I", "C") + ",'expandMfgItemIndex':" + path(M, "J", "N") + ",'expandPrcsIndex':" + path(W, "K", "V") + "}}"));
	}

	@Test
	void sortsTheRootsOfThePPRFromTheDatabase() {
		InMemoryDatabase.addInstance(X, "PLMInstance", PPR, P);
		InMemoryDatabase.addInstance("Y", "PLMInstance", PPR, "S");
		InMemoryDatabase.addObject("S", "VPMReference", true);
		InMemoryDatabase.addObject(W, "DELLmiProductionSystemReference", false);
		InMemoryDatabase.addObject("E", "DELLmiProductionPlanReference", false);
		InMemoryDatabase.attachProcess(PPR, W);
		InMemoryDatabase.attachProcess(PPR, "E");
		// S, added with true, sorts under resource, while P, never added as an object, sorts under
		// product; W and E, attached as processes, go to workplan and execProcess.
		assertEquals(json("{'product':[['" + PPR + "','" + X + "','" + P + "']],'mfgItem':[],'workplan':[['" + W + "']],'execProcess':[['E']],"
				+ "'resource':[['" + PPR + "','Y','S']]}"), expandPPR("{'pprId':'" + PPR + "'}"));
	}
}
