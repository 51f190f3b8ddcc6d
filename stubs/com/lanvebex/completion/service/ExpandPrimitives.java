// Stand-in for the platform's com.lanvebex.completion.service.ExpandPrimitives: the database's expands, over an empty database.
package com.lanvebex.completion.service;

import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.NavigationSet;

import java.util.Collections;

public class ExpandPrimitives {
	public static NavigationSet expandProduct(CompletionContext context, NavigationSet navigationSet, int level) {
		return new NavigationSet(navigationSet.getModelerName(), Collections.emptyList());
	}

	public static NavigationSet expandProcess(CompletionContext context, NavigationSet navigationSet, int level) {
		return new NavigationSet(navigationSet.getModelerName(), Collections.emptyList());
	}

	public static NavigationSet expandSystem(CompletionContext context, NavigationSet navigationSet, int level) {
		return new NavigationSet(navigationSet.getModelerName(), Collections.emptyList());
	}

	public static NavigationSet expandResource(CompletionContext context, NavigationSet navigationSet, int level) {
		return new NavigationSet(navigationSet.getModelerName(), Collections.emptyList());
	}

	public static NavigationSet insert(CompletionContext context, NavigationSet root, NavigationSet inputs) {
		return new NavigationSet(inputs.getModelerName(), Collections.emptyList());
	}
}
