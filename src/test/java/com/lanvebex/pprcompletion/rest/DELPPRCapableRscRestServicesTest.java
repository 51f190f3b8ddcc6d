/*
 * Posts to /getcapablerscfromrsc on a RestServer, with the navigate index's answer sent in the
 * request's "odt" field. cnx() builds a connection whose pathsr has two halves joined by Sep, each
 * half ending with the connection id. The response lists RSC1 only once, though both connections
 * reach it, and then RSC2. An empty rscRefId list answers an empty object.
 */
package com.lanvebex.pprcompletion.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.json.Json;

import java.io.StringReader;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class DELPPRCapableRscRestServicesTest {
	static final String RSC0 = "R0000000000000000000000000000000";
	static final String RSC1 = "R0000000000000000000000000000001";
	static final String RSC2 = "R0000000000000000000000000000002";

	static String cnx(String cnxId, String path1, String path2) {
		// The first half carries path1 and the second path2; a path may hold several pids
		// separated by spaces.
		return "{\"physicalid\":\"" + cnxId + "\",\"pathsr\":\"R_55 LT_REL PS " + path1 + " " + cnxId + " Sep R_56 LT_REL PS " + path2 + " " + cnxId + "\"}";
	}

	@Test
	void answersEachResourceReachedByAConnectionOnce() throws Exception {
		// The second connection reaches RSC2 under the reference and RSC1 again.
		String navigate = "{\"result\":[{\"outputs\":{\"Connexion\":[" + cnx("C0000000000000000000000000000001", RSC0, RSC1) + ","
				+ cnx("C0000000000000000000000000000002", RSC0 + " " + RSC2, RSC1) + "]}}]}";
		try (RestServer server = new RestServer()) {
			HttpResponse<String> response = server.post("/getcapablerscfromrsc",
					"{\"rscRefId\":[\"" + RSC0 + "\"],\"odt\":{\"navigateIndex\":" + Json.createValue(navigate) + "}}");
			assertEquals(200, response.statusCode());
			assertEquals(Json.createObjectBuilder().add("capableRscId", Json.createArrayBuilder().add(RSC1).add(RSC2)).build(),
					Json.createReader(new StringReader(response.body())).readObject());
		}
	}

	@Test
	void answersAnEmptyObjectWithNoResourceReference() throws Exception {
		try (RestServer server = new RestServer()) {
			HttpResponse<String> response = server.post("/getcapablerscfromrsc", "{\"rscRefId\":[]}");
			assertEquals(200, response.statusCode());
			// The body is compared as text: exactly "{}", not an object with an empty list.
			assertEquals("{}", response.body());
		}
	}
}
