package com.lanvebex.pprcompletion.services.context3d;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.List;

import matrix.db.Context;

import org.junit.jupiter.api.Test;

/** A selected install B under A whose prerequisite F is made of G, which is assigned to the product instance I. */
public class DELPPRContext3DServicesTest {
	public static final String P = pid("P"), I = pid("I"), R = pid("R"), R0 = pid("R0"), A = pid("A"), B = pid("B"), C = pid("C");
	static final String X = pid("X"), F = pid("F"), FR = pid("FR"), G = pid("G"), GR = pid("GR");
	public static final List<String> INSTALL_PATH = List.of(R0, A, B, C), PRODUCT_PATH = List.of(P, I, R), MFG_PATH = List.of(R0, A, F, FR, G, GR);
	public static final JsonObject CNX = Json.createObjectBuilder().add("resourceid", X).add("type", "DELFmiProcessPrerequisiteCnxCust")
			.add("pathsr", "R_55 LT_REL PS " + F + " " + X + " Sep R_56 LT_REL PS " + B + " " + X).build();
	public static final JsonObject FII_F = instance(F, "DELFmiFunctionIdentifiedInstance", A, FR).build();
	public static final JsonObject FII_G = instance(G, "DELFmiFunctionIdentifiedInstance", FR, GR).add("pathsr", "R_51 LT_REL PS " + P + " " + I + " " + G).build();
	public static final JsonObject PRD_I = instance(I, "VPMInstance", P, R).build();

	static String pid(String name) {
		// Pads with zeros to 32 characters, so "FR" becomes FR followed by 30 zeros. A name longer
		// than 32 makes repeat's count negative, which throws.
		return name + "0".repeat(32 - name.length());
	}

	/**
	 * The builder is returned unbuilt so FII_G can add its pathsr before build.
	 */
	static jakarta.json.JsonObjectBuilder instance(String id, String type, String from, String to) {
		return Json.createObjectBuilder().add("resourceid", id).add("type", type).add("from", from).add("to", to);
	}

	/**
	 * Wraps the objects, in order, into the {"results":[...]} string the index answers use.
	 */
	public static String results(JsonObject... results) {
		JsonArrayBuilder array = Json.createArrayBuilder();
		for (JsonObject result : results)
			array.add(result);
		return Json.createObjectBuilder().add("results", array).build().toString();
	}

	@Test
	void givesTheProductAndMfgItemPathsOfTheInstallContext() throws Exception {
		String input = Json.createObjectBuilder().add("productContextOccId", Json.createArrayBuilder().add(P))
				.add("installOccId", Json.createArrayBuilder(INSTALL_PATH)).add("volumeFilter", "{\"or\":{\"filters\":[]}}")
				.add("odt", Json.createObjectBuilder().add("expandMfgIndex", results(CNX, FII_F)).add("expandMfgPredecessorIndex", results(FII_G))
						.add("expandPrd3DIndex", results(PRD_I))).build().toString();
		JsonObject expected = Json.createObjectBuilder().add("product", Json.createArrayBuilder().add(Json.createArrayBuilder(PRODUCT_PATH)))
				.add("mfgItem", Json.createArrayBuilder().add(Json.createArrayBuilder(MFG_PATH)).add(Json.createArrayBuilder().add(C))).build();
		String answer = DELPPRContext3DServices.GetContext3D(new Context(), new ByteArrayInputStream(input.getBytes()));
		assertEquals(expected, Json.createReader(new StringReader(answer)).readObject());
	}
}
