// Stand-in for the platform's com.lanvebex.completion.service.NavigationPrimitives: the process to product navigation, over an empty database.
package com.lanvebex.completion.service;

import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.NavigationSet;

import java.util.Collections;

public class NavigationPrimitives {
	public static NavigationSet navigateFromProcessToProduct(CompletionContext context, NavigationSet navigationSet, boolean[] options) {
		return new NavigationSet("product", Collections.emptyList());
	}
}
