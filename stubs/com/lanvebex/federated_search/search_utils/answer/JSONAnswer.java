// Stand-in for the platform's com.lanvebex.federated_search.search_utils.answer.JSONAnswer: an index answer: a list of hits.
package com.lanvebex.federated_search.search_utils.answer;

import java.util.ArrayList;
import java.util.List;

public class JSONAnswer {
	private final List<JSONHit> hits;

	public JSONAnswer(String query, List<JSONHit> hits, String infos) {
		this.hits = null == hits ? new ArrayList<>() : hits;
	}

	public int getNbHit() {
		return hits.size();
	}

	public JSONHit getHit(int index) {
		return hits.get(index);
	}
}
