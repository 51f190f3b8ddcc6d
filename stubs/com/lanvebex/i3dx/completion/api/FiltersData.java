// Stand-in for the platform's com.lanvebex.i3dx.completion.api.FiltersData: the filters of one modeler: per root, key to value.
package com.lanvebex.i3dx.completion.api;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class FiltersData {
	private final Map<String, Map<String, String>> filtersByRoot = new LinkedHashMap<>();

	/** A copy of the roots, so that a caller may remove roots while it iterates. */
	public Set<String> getRoots() {
		return new LinkedHashSet<>(filtersByRoot.keySet());
	}

	public Map<String, String> getFilters(String root) {
		return filtersByRoot.get(root);
	}

	public String getFilter(String root, String key) {
		Map<String, String> filters = filtersByRoot.get(root);
		return null == filters ? null : filters.get(key);
	}

	public void setFilter(String root, String key, String value) {
		filtersByRoot.computeIfAbsent(root, r -> new LinkedHashMap<>()).put(key, value);
	}

	public void removeRoot(String root) {
		filtersByRoot.remove(root);
	}
}
