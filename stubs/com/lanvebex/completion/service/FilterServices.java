// Stand-in for the platform's com.lanvebex.completion.service.FilterServices: compacts a navigation set to the same occurrences.
package com.lanvebex.completion.service;

import com.lanvebex.i3dx.completion.api.NavigationSet;

public class FilterServices {
	/** A set of the same occurrences; its root physical ids are their first pids. */
	public static NavigationSet compact(NavigationSet navigationSet) {
		return new NavigationSet(navigationSet.getModelerName(), navigationSet.getOccurrences());
	}
}
