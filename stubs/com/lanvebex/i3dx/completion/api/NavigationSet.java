// Stand-in for the platform's com.lanvebex.i3dx.completion.api.NavigationSet: a modeler name and its occurrences, kept in the order given.
package com.lanvebex.i3dx.completion.api;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class NavigationSet {
	private final String modelerName;
	private final Set<Occurrence> occurrences;

	public NavigationSet(String modelerName, Collection<Occurrence> occurrences) {
		this.modelerName = modelerName;
		this.occurrences = new LinkedHashSet<>(occurrences);
	}

	public String getModelerName() {
		return modelerName;
	}

	public Set<Occurrence> getOccurrences() {
		return occurrences;
	}

	/** The first physical id of each occurrence. */
	public Set<String> getRootPhysicalIds() {
		Set<String> roots = new LinkedHashSet<>();
		for (Occurrence occurrence : occurrences) {
			if (!occurrence.getElementPids().isEmpty()) {
				roots.add(occurrence.getElementPids().get(0));
			}
		}
		return roots;
	}
}
