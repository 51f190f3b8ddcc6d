/*
 * Checks that GenerateJsonFromBoundingBox places the part's box from the expand index answer by
 * each path's matrix, joins the placed boxes and widens the result by the offset on every side,
 * with the corners written as strings.
 */
package com.lanvebex.pprcompletion.services.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import matrix.db.Context;

import org.junit.jupiter.api.Test;

class DELPPRPrimitiveFilterServicesTest {
	static final String R0 = "R0000000000000000000000000000000";
	static final String R1 = "R0000000000000000000000000000001";
	static final String I1 = "I0000000000000000000000000000001";
	static final String I2 = "I0000000000000000000000000000002";

	@Test
	void boxEnclosesAMovedAndARotatedPart() throws Exception {
		// R1 spans (0,0,0)-(1,2,3); I1 moves it by 10 along x, I2 turns it a quarter about z: (x,y,z) -> (-y,x,z).
		String expand = "{\"results\":[{\"resourceid\":\"" + I1 + "\",\"matrixtxt\":\"1,0,0,0,1,0,0,0,1,10,0,0\"},{\"resourceid\":\"" + I2
				+ "\",\"matrixtxt\":\"0,1,0,-1,0,0,0,0,1,0,0,0\"},{\"resourceid\":\"" + R1 + "\",\"boundingbox\":{\"min\":[0,0,0],\"max\":[1,2,3]}}]}";
		// Two paths to the same R1, one through each instance.
		String request = Json.createObjectBuilder()
				.add("pathId", Json.createArrayBuilder().add(Json.createArrayBuilder().add(R0).add(I1).add(R1)).add(Json.createArrayBuilder().add(R0).add(I2).add(R1)))
				.add("offset", 0.5).add("odt", Json.createObjectBuilder().add("expandIndex", expand)).build().toString();
		JsonObject box = Json.createReader(new StringReader(DELPPRPrimitiveFilterServices.GenerateJsonFromBoundingBox(new Context(), new ByteArrayInputStream(request.getBytes()))))
				.readObject().getJsonObject("boundingBox").getJsonObject("box_filter");
		// I1's copy spans x 10..11, y 0..2, z 0..3 and I2's spans x -2..0, y 0..1, z 0..3; their
		// union x -2..11, y 0..2, z 0..3 widened by 0.5 gives these corners.
		assertEquals(Json.createArrayBuilder().add("-2.5").add("-0.5").add("-0.5").build(), box.getJsonArray("corner_min"));
		assertEquals(Json.createArrayBuilder().add("11.5").add("2.5").add("3.5").build(), box.getJsonArray("corner_max"));
	}
}
