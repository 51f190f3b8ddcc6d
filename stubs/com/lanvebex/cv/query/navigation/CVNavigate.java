// Stand-in for the platform's com.lanvebex.cv.query.navigation.CVNavigate: the index's navigation, as an index with no documents.
package com.lanvebex.cv.query.navigation;

import java.io.InputStream;

import matrix.db.Context;

public class CVNavigate {
	public CVNavigate(Context context) {
	}

	/** An index with no documents: no record is found. */
	public String run(InputStream payload) {
		return "{\"result\":[]}";
	}
}
