// Stand-in for the platform's com.lanvebex.federated_search.fetch_utils.FetchQueryParam: the parameters of an index fetch: label, ids and selects.
package com.lanvebex.federated_search.fetch_utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FetchQueryParam {
	private String label;
	private final List<String> resourceIds = new ArrayList<>();
	private final List<String> selectPredicates = new ArrayList<>();

	public void setLabel(String label) {
		this.label = label;
	}

	public void setResourceID(Collection<String> resourceIds) {
		this.resourceIds.clear();
		this.resourceIds.addAll(resourceIds);
	}

	public void setSelectPredicate(List<String> selectPredicates) {
		this.selectPredicates.clear();
		this.selectPredicates.addAll(selectPredicates);
	}
}
