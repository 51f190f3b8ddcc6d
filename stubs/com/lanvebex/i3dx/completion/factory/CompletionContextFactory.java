// Stand-in for the platform's com.lanvebex.i3dx.completion.factory.CompletionContextFactory: builds the in-memory completion context.
package com.lanvebex.i3dx.completion.factory;

import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.FiltersData;

import java.util.Map;

public class CompletionContextFactory {
	public static CompletionContext createCompletionContext(matrix.db.Context context, Map<String, FiltersData> filters, Map<String, String> options) {
		return new CompletionContext(context, filters, options);
	}
}
