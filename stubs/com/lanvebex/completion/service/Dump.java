// Stand-in for the platform's com.lanvebex.completion.service.Dump: prints the occurrences of a navigation set.
package com.lanvebex.completion.service;

import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.Occurrence;

public class Dump {
	public static void dumpNavigationSet(CompletionContext context, NavigationSet navigationSet, String title) {
		System.out.println(title);
		if (null != navigationSet) {
			for (Occurrence occurrence : navigationSet.getOccurrences()) {
				System.out.println("  " + occurrence);
			}
		}
	}
}
