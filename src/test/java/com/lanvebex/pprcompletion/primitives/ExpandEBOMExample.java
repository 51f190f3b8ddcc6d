/*
 * Runs I3DexpandEBOM outside any server. It builds the filters, the context and two input
 * occurrences through the factory classes, installs an index answer, expands and prints each
 * resulting pid list. The configuration filter sits on ROOT, the first pid of both input paths.
 */
package com.lanvebex.pprcompletion.primitives;

import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.FiltersData;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.i3dx.completion.factory.CompletionContextFactory;
import com.lanvebex.i3dx.completion.factory.FiltersDataFactory;
import com.lanvebex.i3dx.completion.factory.NavigationSetFactory;
import com.lanvebex.i3dx.completion.factory.OccurrenceFactory;
import com.lanvebex.pprcompletion.services.common.index.DELPPRExpandIndexV2Services;

import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * The README's example: does the completion framework's part for an EBOM expand of two occurrences
 * and prints the occurrences that come back.
 */
public class ExpandEBOMExample {
	static final String ROOT = "R0000000000000000000000000000000";
	static final String I1 = "I0000000000000000000000000000001", R1 = "R0000000000000000000000000000001";
	static final String I2 = "I0000000000000000000000000000002", R2 = "R0000000000000000000000000000002";

	public static void main(String[] args) throws Exception {
		// The configuration value is only carried along; the index answer below decides what is
		// returned.
		FiltersData product = FiltersDataFactory.createFiltersData();
		product.setFilter(ROOT, "configuration", "compiled-configuration");
		// The empty map is the context's third argument; only the product filters are needed for
		// an EBOM expand.
		CompletionContext context = CompletionContextFactory.createCompletionContext(new Context(), Map.of("product", product), Map.of());
		NavigationSet input = NavigationSetFactory.buildNavigationSetFromListOfOccurrences("product",
				List.of(OccurrenceFactory.buildOccurrence(List.of(ROOT, I1, R1)), OccurrenceFactory.buildOccurrence(List.of(ROOT, I2, R2))));

		// The index's answer: one path found under R1 (its instance I3 of R3), one under R2.
		DELPPRExpandIndexV2Services.SimulResponseODTMode("{\"results\":["
				+ "{\"Path\":[\"" + R1 + "\",\"I0000000000000000000000000000003\",\"R0000000000000000000000000000003\"]},"
				+ "{\"Path\":[\"" + R2 + "\",\"I0000000000000000000000000000004\",\"R0000000000000000000000000000004\"]}]}");

		// The level passed is the largest int, not the 2 used by the expand tests.
		NavigationSet result = DELPPRExpandPrimitive.I3DexpandEBOM(context, input, Integer.MAX_VALUE);
		for (Occurrence occurrence : result.getOccurrences())
			System.out.println(occurrence.getElementPids());
	}
}
