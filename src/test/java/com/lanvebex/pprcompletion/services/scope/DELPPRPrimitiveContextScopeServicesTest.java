package com.lanvebex.pprcompletion.services.scope;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.json.Json;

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

	@Test
	void answersTheScopeImplementedByTheParentOfAReference() throws Exception {
		String parent = "{'result':[{'outputs':{'Instance':[{'physicalid':'" + I + "','from':{'physicalid':'" + P + "'},'to':{'physicalid':'" + R + "'}}]}}]}";
		String scope = "{'result':[{'outputs':{'Connexion':[{'physicalid':'" + C + "','type':'Scope','pathsr':'R_52 LT_REL PS " + P
				+ " End Sep R_51 LT_REL PS " + T + " End'}]}}]}";
		String scopeInfo = "{'results':[{'resourceid':'" + T + "','type':'VPMReference','taxonomies':'PLMCoreReference/VPMReference'}]}";
		String request = json("{'refid':'" + R + "','odt':{'ODT_Parent_1':" + Json.createValue(json(parent)) + ",'ODT_Scope_1':"
				+ Json.createValue(json(scope)) + ",'ODT_ScopeInfo_1':" + Json.createValue(json(scopeInfo)) + "}}");
		String out = DELPPRPrimitiveContextScopeServices.GetContextScope(new Context(), new ByteArrayInputStream(request.getBytes()));
		assertEquals(Json.createReader(new StringReader(json("[{'refid':'" + R + "','contextScope':[{'scope':'" + P + "','contextOccurrence':['" + P + "_"
				+ I + "_" + R + "'],'implementedScope':[{'id':'" + T + "','type':'VPMReference'}]}]}]"))).readArray(),
				Json.createReader(new StringReader(out)).readArray());
	}

	@Test
	void answersNoScopeForAReferenceUnderARootWithoutScope() throws Exception {
		String parent = "{'result':[{'outputs':{'Instance':[{'physicalid':'" + I + "','from':{'physicalid':'" + P + "'},'to':{'physicalid':'" + R + "'}}]}}]}";
		String none = "{'result':[]}";
		String request = json("{'refid':'" + R + "','odt':{'ODT_Parent_1':" + Json.createValue(json(parent)) + ",'ODT_Parent_2':"
				+ Json.createValue(json(none)) + ",'ODT_Scope_1':" + Json.createValue(json(none)) + "}}");
		String out = DELPPRPrimitiveContextScopeServices.GetContextScope(new Context(), new ByteArrayInputStream(request.getBytes()));
		assertEquals(Json.createReader(new StringReader(json("[{'refid':'" + R + "','contextScope':[]}]"))).readArray(),
				Json.createReader(new StringReader(out)).readArray());
	}
}
