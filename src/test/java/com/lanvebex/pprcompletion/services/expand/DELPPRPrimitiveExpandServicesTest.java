/*
 * Calls Expand for the product primitive type with a JSON body whose odt section carries index
 * answers by name, then compares the JSON reply. q() lets the bodies be written with single
 * quotes. The cases: configured roots extended behind their parent paths, a web filter expanding
 * its referenced object with the path cut before P1, and a depth of -2 refused.
 */
package com.lanvebex.pprcompletion.services.expand;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.pprcompletion.services.common.DELPPRPrimitiveCommonServices.PPRPrimitiveType;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import matrix.db.Context;

import org.junit.jupiter.api.Test;

class DELPPRPrimitiveExpandServicesTest {
	/** Single quotes stand for double quotes. */
	static String q(String json) {
		// Every single quote is replaced, so no value written through q can hold a literal
		// apostrophe.
		return json.replace('\'', '"');
	}

	static JsonObject expand(String fields, String odt) throws Exception {
		// fields must be comma-joined members without braces, since the braces and the odt object
		// are added here.
		String json = "{" + q(fields) + ",\"odt\":{" + odt + "}}";
		String output = DELPPRPrimitiveExpandServices.Expand(new Context(), PPRPrimitiveType.eProduct, new ByteArrayInputStream(json.getBytes()));
		return Json.createReader(new StringReader(output)).readObject();
	}

	static String odt(String key, String value) {
		// The answer is embedded as a JSON string value, not as a nested object.
		return "\"" + key + "\":" + Json.createValue(q(value));
	}

	@Test
	void expandsEachRootBehindItsParentPath() throws Exception {
		JsonObject output = expand("'rootOccId':[['R0','I1','R1'],['R0','I2','R2']],'compiledForm':'CF'",
				odt("expandIndex", "{'results':[{'Path':['R1','I3','R3']},{'Path':['R2','I4','R4']}]}"));
		assertEquals(Json.createReader(new StringReader(q("{'product':[['R0','I1','R1','I3','R3'],['R0','I2','R2','I4','R4']]}"))).readObject(), output);
	}

	@Test
	void webFilterExpandsItsReferencedObject() throws Exception {
		JsonObject output = expand("'rootOccId':[['R0']],'webFilterPId':'F1'",
				odt("webfilterSpec", "{'referencedObject':{'identifier':'R0'},'filter':{}}") + "," + odt("webfilterExpand", "{}") + ","
						+ odt("expandIndex", "{'results':[{'resourceid':'R0','taxonomies':'PLMCoreReference'},{'resourceid':'I1','taxonomies':'PLMCoreInstance'},"
								+ "{'resourceid':'R1','taxonomies':'PLMCoreReference'},{'Path':['R0','I1','R1','P1']}]}"));
		// P1 has no taxonomy entry, so the path R0/I1/R1/P1 stops at R1.
		assertEquals(Json.createReader(new StringReader(q("{'product':[['R0','I1','R1']]}"))).readObject(), output);
	}

	@Test
	void depthReachesTheExpand() {
		// -2 is below the minimum of -1; the message shows that the "depth" field reached the
		// expand's level check.
		Exception refused = assertThrows(Exception.class, () -> expand("'rootOccId':[['R0']],'depth':-2", odt("expandIndex", "{'results':[]}")));
		assertTrue(refused.getMessage().endsWith("Level Expand must be >= -1 !!!"), refused.getMessage());
	}
}
