/*
 * Tests how the filter primitives rewrite the "volume" filter on root R0 of the product filters.
 * The context starts with volume "old" on R0, and volume() parses whatever string is there after a
 * call. Proximity volume writes one assembly_shape_filter per selected occurrence, and two
 * occurrences are joined under an "or". Bounding box volume reads the instance matrix and the
 * reference box from the index answer and writes a box_filter. When the index gives no box, that
 * volume is left as it was, and a selection spanning two roots is refused.
 */
package com.lanvebex.pprcompletion.primitives;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.FiltersData;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.pprcompletion.primitives.DELPPRFilterPrimitive.VolumeMode;
import com.lanvebex.pprcompletion.services.common.index.DELPPRExpandIndexV2Services;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DELPPRFilterPrimitiveTest {
	static final String R0 = "R0000000000000000000000000000000";
	static final String R1 = "R0000000000000000000000000000001";
	static final String I1 = "I0000000000000000000000000000001";
	static final String I2 = "I0000000000000000000000000000002";

	static CompletionContext context() {
		FiltersData product = new FiltersData();
		product.setFilter(R0, "volume", "old");
		return new CompletionContext(new Context(), Map.of("product", product), Map.of());
	}

	@SafeVarargs
	static NavigationSet selection(List<String>... paths) {
		return new NavigationSet("product", Arrays.stream(paths).map(Occurrence::new).toList());
	}

	/**
	 * Parses the stored filter string as a JSON object, so the test fails if a primitive stores
	 * anything other than one object.
	 */
	static JsonObject volume(CompletionContext context) {
		return Json.createReader(new StringReader(context.getFilters("product").getFilter(R0, "volume"))).readObject();
	}

	/**
	 * The expected filter for one path: the distance given as 1.23456 is written as the string
	 * "1.2346", four decimals, with mode partly_in.
	 */
	static JsonObject proximity(String... pids) {
		return Json.createObjectBuilder().add("assembly_shape_filter", Json.createObjectBuilder()
				.add("assembly_shape_path", Json.createObjectBuilder().add("physical_id_path", Json.createArrayBuilder(List.of(pids))))
				.add("distance", "1.2346").add("intersection_mode", "partly_in")).build();
	}

	@AfterEach
	void simulationOff() throws Exception {
		DELPPRExpandIndexV2Services.SimulResponseODTMode(null);
	}

	@Test
	void proximityVolumeOfOneAndOfTwoOccurrences() throws Exception {
		CompletionContext context = context();
		// eReplace with one occurrence replaces "old" by a single filter, with no "or" around it.
		DELPPRFilterPrimitive.ModifyContextWithProximityVolume(context, selection(List.of(R0, I1, R1)), 1.23456, VolumeMode.eReplace);
		assertEquals(proximity(R0, I1, R1), volume(context));
		// Two occurrences give an "or" whose filters follow the selection's order: I1's path, then
		// I2's.
		DELPPRFilterPrimitive.ModifyContextWithProximityVolume(context, selection(List.of(R0, I1, R1), List.of(R0, I2, R1)), 1.23456, VolumeMode.eReplace);
		assertEquals(Json.createObjectBuilder().add("or", Json.createObjectBuilder().add("filters", Json.createArrayBuilder().add(proximity(R0, I1, R1)).add(proximity(R0, I2, R1)))).build(),
				volume(context));
	}

	@Test
	void boundingBoxVolumeOfARotatedPart() throws Exception {
		// I1 turns R1, (0,0,0)-(1,2,3), a quarter about z and moves it by 10 along x: (x,y,z) -> (10-y,x,z).
		DELPPRExpandIndexV2Services.SimulResponseODTMode("{\"results\":[{\"resourceid\":\"" + I1 + "\",\"matrixtxt\":\"0,1,0,-1,0,0,0,0,1,10,0,0\"},{\"resourceid\":\"" + R1
				+ "\",\"boundingbox\":{\"min\":[0,0,0],\"max\":[1,2,3]}}]}");
		CompletionContext context = context();
		DELPPRFilterPrimitive.ModifyContextWithBoundingBoxVolume(context, selection(List.of(R0, I1, R1)), 0, VolumeMode.eReplace);
		JsonObject box = volume(context).getJsonObject("box_filter");
		// Mapping R1's box through (10-y,x,z) gives x from 8 to 10, y from 0 to 1 and z from 0 to
		// 3. The corners are therefore (8,0,0) and (10,1,3), written as strings with one decimal.
		assertEquals(Json.createArrayBuilder().add("8.0").add("0.0").add("0.0").build(), box.getJsonArray("corner_min"));
		assertEquals(Json.createArrayBuilder().add("10.0").add("1.0").add("3.0").build(), box.getJsonArray("corner_max"));
	}

	@Test
	void boundingBoxKeepsTheVolumeWithoutABoxAndRefusesTwoSelectedRoots() throws Exception {
		// An answer with no results gives no bounding box.
		DELPPRExpandIndexV2Services.SimulResponseODTMode("{\"results\":[]}");
		CompletionContext context = context();
		DELPPRFilterPrimitive.ModifyContextWithBoundingBoxVolume(context, selection(List.of(R0, I1, R1)), 0, VolumeMode.eReplace);
		assertEquals("old", context.getFilters("product").getFilter(R0, "volume"));
		// The second occurrence starts at R1 instead of R0, so the selection has two roots and the
		// call throws, even though the first call on this context went through.
		Exception e = assertThrows(Exception.class,
				() -> DELPPRFilterPrimitive.ModifyContextWithBoundingBoxVolume(context, selection(List.of(R0, I1, R1), List.of(R1)), 0, VolumeMode.eReplace));
		assertTrue(e.getMessage().contains("Several root"), e.getMessage());
	}
}
