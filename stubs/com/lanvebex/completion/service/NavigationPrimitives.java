// Stand-in for the platform's com.lanvebex.completion.service.NavigationPrimitives: the process to product navigation, over the in-memory database (matrix.db.InMemoryDatabase).
package com.lanvebex.completion.service;

import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.Occurrence;

import java.util.ArrayList;
import java.util.List;

import matrix.db.InMemoryDatabase;

public class NavigationPrimitives {
	/** Follows the scope links of each occurrence's last id: one occurrence per product root reached. The options are not read. */
	public static NavigationSet navigateFromProcessToProduct(CompletionContext context, NavigationSet navigationSet, boolean[] options) {
		List<Occurrence> products = new ArrayList<>();
		for (Occurrence occurrence : navigationSet.getOccurrences()) {
			List<String> pids = occurrence.getElementPids();
			for (String product : InMemoryDatabase.scopes(pids.get(pids.size() - 1))) {
				products.add(new Occurrence(List.of(product)));
			}
		}
		return new NavigationSet("product", products);
	}
}
