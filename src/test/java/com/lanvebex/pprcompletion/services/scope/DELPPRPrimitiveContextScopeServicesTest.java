/*
 * Checks GetContextScope, which walks up from a reference through the parent answers in the
 * request's odt. It then reads the scope connection of the root reached and the description of
 * what that root implements. Each reference is answered with its scopes, context occurrences and
 * implemented scopes.
 */
package com.lanvebex.pprcompletion.services.scope;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.json.Json;
import jakarta.json.JsonArray;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import matrix.db.Context;

import org.junit.jupiter.api.Test;

class DELPPRPrimitiveContextScopeServicesTest {
	static final String R = "R0000000000000000000000000000001";
	static final String I = "I0000000000000000000000000000001";
	static final String P = "P0000000000000000000000000000001";
	static final String C = "C0000000000000000000000000000001";
	static final String T = "T0000000000000000000000000000001";

	/** The JSON text written with single quotes. */
	static String json(String singleQuoted) {
		return singleQuoted.replace('\'', '"');
	}

	/** R under P, whose scope implements T; the index describes T by the given taxonomies. */
	static String contextScopeWithScopeInfo(String taxonomies) throws Exception {
		String parent = "{'result':[{'outputs':{'Instance':[{'physicalid':'" + I + "','from':{'physicalid':'" + P + "'},'to':{'physicalid':'" + R + "'}}]}}]}";
		// The scope C puts P in the R_52 segment and T in the R_51 one, which the answer reads as
		// P implementing T.
		String scope = "{'result':[{'outputs':{'Connexion':[{'physicalid':'" + C + "','type':'Scope','pathsr':'R_52 LT_REL PS " + P
				+ " End Sep R_51 LT_REL PS " + T + " End'}]}}]}";
		String scopeInfo = "{'results':[{'resourceid':'" + T + "','type':'VPMReference','taxonomies':'" + taxonomies + "'}]}";
		// Each odt value is the answer text held as a JSON string.
		String request = json("{'refid':'" + R + "','odt':{'ODT_Parent_1':" + Json.createValue(json(parent)) + ",'ODT_Scope_1':"
				+ Json.createValue(json(scope)) + ",'ODT_ScopeInfo_1':" + Json.createValue(json(scopeInfo)) + "}}");
		return DELPPRPrimitiveContextScopeServices.GetContextScope(new Context(), new ByteArrayInputStream(request.getBytes()));
	}

	static JsonArray contextScopeImplementing(String implementedScope) {
		// The context occurrence is the path from P, joined with underscores.
		return Json.createReader(new StringReader(json("[{'refid':'" + R + "','contextScope':[{'scope':'" + P + "','contextOccurrence':['" + P + "_"
				+ I + "_" + R + "'],'implementedScope':[" + implementedScope + "]}]}]"))).readArray();
	}

	@Test
	void answersTheScopeImplementedByTheParentOfAReference() throws Exception {
		// With VPMReference among the taxonomies, T is given that type.
		assertEquals(contextScopeImplementing("{'id':'" + T + "','type':'VPMReference'}"),
				Json.createReader(new StringReader(contextScopeWithScopeInfo("PLMCoreReference/VPMReference"))).readArray());
	}

	@Test
	void answersAnImplementedScopeThatTheIndexDescribesInNoKnownStructure() throws Exception {
		// With PLMCoreReference alone no type is known, so T is answered by its id only.
		assertEquals(contextScopeImplementing("{'id':'" + T + "'}"),
				Json.createReader(new StringReader(contextScopeWithScopeInfo("PLMCoreReference"))).readArray());
	}

	@Test
	void answersNoScopeForAReferenceUnderARootWithoutScope() throws Exception {
		String parent = "{'result':[{'outputs':{'Instance':[{'physicalid':'" + I + "','from':{'physicalid':'" + P + "'},'to':{'physicalid':'" + R + "'}}]}}]}";
		String none = "{'result':[]}";
		// The second parent answer is empty, so P is the top; P's scope answer is empty too, which
		// leaves contextScope empty.
		String request = json("{'refid':'" + R + "','odt':{'ODT_Parent_1':" + Json.createValue(json(parent)) + ",'ODT_Parent_2':"
				+ Json.createValue(json(none)) + ",'ODT_Scope_1':" + Json.createValue(json(none)) + "}}");
		String out = DELPPRPrimitiveContextScopeServices.GetContextScope(new Context(), new ByteArrayInputStream(request.getBytes()));
		assertEquals(Json.createReader(new StringReader(json("[{'refid':'" + R + "','contextScope':[]}]"))).readArray(),
				Json.createReader(new StringReader(out)).readArray());
	}
}
