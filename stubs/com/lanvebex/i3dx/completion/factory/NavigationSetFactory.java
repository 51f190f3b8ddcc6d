// Stand-in for the platform's com.lanvebex.i3dx.completion.factory.NavigationSetFactory: builds an in-memory navigation set.
package com.lanvebex.i3dx.completion.factory;

import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.Occurrence;

import java.util.List;

public class NavigationSetFactory {
	public static NavigationSet buildNavigationSetFromListOfOccurrences(String modelerName, List<Occurrence> occurrences) {
		return new NavigationSet(modelerName, occurrences);
	}
}
