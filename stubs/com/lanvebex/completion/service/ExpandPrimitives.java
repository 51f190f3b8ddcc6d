// Stand-in for the platform's com.lanvebex.completion.service.ExpandPrimitives: the database's expands, over the in-memory database (matrix.db.InMemoryDatabase).
package com.lanvebex.completion.service;

import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.Occurrence;

import java.util.ArrayList;
import java.util.List;

import matrix.db.InMemoryDatabase;
import matrix.db.InMemoryDatabase.Instance;

/** The four expands walk the instances of every type alike; filters are not applied. */
public class ExpandPrimitives {
	public static NavigationSet expandProduct(CompletionContext context, NavigationSet navigationSet, int level) {
		return expand(navigationSet, level);
	}

	public static NavigationSet expandProcess(CompletionContext context, NavigationSet navigationSet, int level) {
		return expand(navigationSet, level);
	}

	public static NavigationSet expandSystem(CompletionContext context, NavigationSet navigationSet, int level) {
		return expand(navigationSet, level);
	}

	public static NavigationSet expandResource(CompletionContext context, NavigationSet navigationSet, int level) {
		return expand(navigationSet, level);
	}

	/** The root's occurrences, and the paths below them that hold each input's ids in order and end at its last id. */
	public static NavigationSet insert(CompletionContext context, NavigationSet root, NavigationSet inputs) {
		List<Occurrence> below = new ArrayList<>();
		for (Occurrence occurrence : root.getOccurrences()) {
			addPathsBelow(occurrence.getElementPids(), Integer.MAX_VALUE, below);
		}
		List<Occurrence> found = new ArrayList<>(root.getOccurrences());
		for (Occurrence input : inputs.getOccurrences()) {
			List<String> ids = input.getElementPids();
			for (Occurrence path : below) {
				List<String> pids = path.getElementPids();
				int held = 0;
				for (String pid : pids) {
					if (held < ids.size() && pid.equals(ids.get(held))) {
						held++;
					}
				}
				if (held == ids.size() && pids.get(pids.size() - 1).equals(ids.get(ids.size() - 1))) {
					found.add(path);
				}
			}
		}
		return new NavigationSet(inputs.getModelerName(), found);
	}

	/** The set's occurrences and every path below their last ids, level instances deep (0: all levels). */
	private static NavigationSet expand(NavigationSet navigationSet, int level) {
		List<Occurrence> found = new ArrayList<>(navigationSet.getOccurrences());
		for (Occurrence occurrence : navigationSet.getOccurrences()) {
			addPathsBelow(occurrence.getElementPids(), level > 0 ? level : Integer.MAX_VALUE, found);
		}
		return new NavigationSet(navigationSet.getModelerName(), found);
	}

	/** Adds each path that goes on from the path's last id through one to levels instances. */
	private static void addPathsBelow(List<String> path, int levels, List<Occurrence> found) {
		for (Instance instance : InMemoryDatabase.instances()) {
			if (levels > 0 && instance.from.equals(path.get(path.size() - 1))) {
				List<String> child = new ArrayList<>(path);
				child.add(instance.id);
				child.add(instance.to);
				found.add(new Occurrence(child));
				addPathsBelow(child, levels - 1, found);
			}
		}
	}
}
