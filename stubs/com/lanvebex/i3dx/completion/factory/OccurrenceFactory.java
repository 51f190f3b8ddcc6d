// Stand-in for the platform's com.lanvebex.i3dx.completion.factory.OccurrenceFactory: builds an occurrence from its physical ids.
package com.lanvebex.i3dx.completion.factory;

import com.lanvebex.i3dx.completion.api.Occurrence;

import java.util.List;

public class OccurrenceFactory {
	public static Occurrence buildOccurrence(List<String> elementPids) {
		return new Occurrence(elementPids);
	}
}
