// Stand-in for the platform's com.lanvebex.i3dx.completion.api.CompletionContext: in memory: the database context and the filters per modeler name.
package com.lanvebex.i3dx.completion.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompletionContext {
	private final matrix.db.Context m1Context;
	private final Map<String, FiltersData> filters;
	private final Map<String, String> options;

	public CompletionContext(matrix.db.Context m1Context, Map<String, FiltersData> filters, Map<String, String> options) {
		this.m1Context = m1Context;
		this.filters = new LinkedHashMap<>(filters);
		this.options = options;
	}

	public matrix.db.Context getM1Context() {
		return m1Context;
	}

	public FiltersData getFilters(String modelerName) {
		return filters.get(modelerName);
	}

	public void setFilter(String modelerName, String root, String key, String value) {
		filters.computeIfAbsent(modelerName, m -> new FiltersData()).setFilter(root, key, value);
	}
}
