// Stand-in for the platform's com.lanvebex.cv.query.fetch.CVFetch: the index's fetch, as an index with no documents.
package com.lanvebex.cv.query.fetch;

import com.lanvebex.federated_search.fetch_utils.FetchQueryParam;
import com.lanvebex.federated_search.search_utils.answer.JSONAnswer;

import matrix.db.Context;

public class CVFetch {
	public CVFetch(Context context) {
	}

	/** An index with no documents: an answer with no hit. */
	public JSONAnswer run(FetchQueryParam param) {
		return new JSONAnswer(null, null, null);
	}
}
