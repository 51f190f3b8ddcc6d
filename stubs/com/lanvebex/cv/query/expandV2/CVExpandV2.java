// Stand-in for the platform's com.lanvebex.cv.query.expandV2.CVExpandV2: the index's expand, as an index with no documents.
package com.lanvebex.cv.query.expandV2;

import java.io.InputStream;

import matrix.db.Context;

public class CVExpandV2 {
	public CVExpandV2(Context context) {
	}

	/** An index with no documents: no path is found. */
	public String runString(InputStream payload) {
		return "{\"results\":[]}";
	}
}
