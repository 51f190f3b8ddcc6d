// Stand-in for the platform's com.lanvebex.i3dx.completion.api.Occurrence: an occurrence is its list of physical ids, root first, and is equal by that list.
package com.lanvebex.i3dx.completion.api;

import java.util.ArrayList;
import java.util.List;

public class Occurrence {
	private final List<String> elementPids;

	public Occurrence(List<String> elementPids) {
		this.elementPids = new ArrayList<>(elementPids);
	}

	public List<String> getElementPids() {
		return elementPids;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Occurrence && elementPids.equals(((Occurrence) other).elementPids);
	}

	@Override
	public int hashCode() {
		return elementPids.hashCode();
	}

	@Override
	public String toString() {
		return elementPids.toString();
	}
}
