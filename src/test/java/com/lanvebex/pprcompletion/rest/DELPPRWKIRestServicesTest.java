/*
 * Posts to /getwkirepfromunitworkplan with one unit and two workplans. The navigate answer links
 * REP to WP1 only, so only WP1 appears in the response. The odt answer applies only to the request
 * that carries it. A later request without odt gets an empty array, and so does a request made
 * after another thread has set the navigate mode.
 */
package com.lanvebex.pprcompletion.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvebex.pprcompletion.services.common.index.DELPPRNavigateIndexServices;

import jakarta.json.Json;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class DELPPRWKIRestServicesTest {
	static final String UNIT = "U0000000000000000000000000000001";
	static final String WP1 = "W0000000000000000000000000000001";
	static final String WP2 = "W0000000000000000000000000000002";
	static final String REP = "K0000000000000000000000000000001";

	/**
	 * One representation whose pathsr lists WP1 and then REP.
	 */
	static final String NAVIGATE = "{\"result\":[{\"outputs\":{\"DELPPRCompiled3DWkiRepresentationReference\":[{\"physicalid\":\"" + REP
			+ "\",\"pathsr\":\"R_591 LT_REL PS " + WP1 + " " + REP + "\"}]}}]}";

	/**
	 * withOdt decides whether the navigate answer is embedded as a JSON string under
	 * odt.navigateIndex.
	 */
	static String wkiRequest(boolean withOdt) {
		return "{\"unitId\":\"" + UNIT + "\",\"workplanRefId\":[\"" + WP1 + "\",\"" + WP2 + "\"]"
				+ (withOdt ? ",\"odt\":{\"navigateIndex\":" + Json.createValue(NAVIGATE) + "}" : "") + "}";
	}

	@Test
	void answersTheWorkplanLinkedToARepresentation() throws Exception {
		try (RestServer server = new RestServer()) {
			HttpResponse<String> response = server.post("/getwkirepfromunitworkplan", wkiRequest(true));
			assertEquals(200, response.statusCode());
			assertEquals(Json.createArrayBuilder().add(Json.createObjectBuilder().add("workplanId", WP1).add("3DWkiRepRefId", REP)).build(),
					Json.createReader(new StringReader(response.body())).readArray());
		}
	}

	@Test
	void odtAnswersCoverOneCallOnly() throws Exception {
		try (RestServer server = new RestServer()) {
			server.post("/getwkirepfromunitworkplan", wkiRequest(true));
			// Sent without odt right after a request with it; the empty array shows the first
			// answer was not kept.
			HttpResponse<String> response = server.post("/getwkirepfromunitworkplan", wkiRequest(false));
			assertEquals(JsonValue.EMPTY_JSON_ARRAY, Json.createReader(new StringReader(response.body())).readArray());
		}
	}

	@Test
	void anotherThreadsOdtModeDoesNotReachThisRequest() throws Exception {
		Thread other = new Thread(() -> { try { DELPPRNavigateIndexServices.SimulResponseODTMode(NAVIGATE); } catch (Exception e) { throw new RuntimeException(e); } });
		try (RestServer server = new RestServer()) {
			other.start();
			// join makes sure the other thread has set its mode before the request is sent, so an
			// empty answer cannot come from the thread not having run yet.
			other.join();
			HttpResponse<String> response = server.post("/getwkirepfromunitworkplan", wkiRequest(false));
			assertEquals(JsonValue.EMPTY_JSON_ARRAY, Json.createReader(new StringReader(response.body())).readArray());
		} finally {
			// Passing null clears the mode for the test thread, whether or not the assertion
			// passed.
			DELPPRNavigateIndexServices.SimulResponseODTMode(null);
		}
	}
}
