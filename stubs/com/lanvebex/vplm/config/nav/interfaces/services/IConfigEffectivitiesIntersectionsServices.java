// Stand-in for the platform's com.lanvebex.vplm.config.nav.interfaces.services.IConfigEffectivitiesIntersectionsServices: the intersection of occurrence paths with a configuration filter.
package com.lanvebex.vplm.config.nav.interfaces.services;

import com.lanvebex.vplm.config.nav.effectivity.EffectivityPathInformation.CfgEffectivityValidity;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;

public interface IConfigEffectivitiesIntersectionsServices {
	CfgOccurenceAndFilterIntersectionReport computeIntersectionsWithFilter(Context context,
			CfgOccurenceAndFilterIntersectionReport report, boolean option1, boolean option2);

	/** An element of a path: an instance id and its compiled effectivity. */
	class CfgPathElement {
		private final String id;
		private final String effectivity;

		public CfgPathElement(String id, String effectivity) {
			this.id = id;
			this.effectivity = effectivity;
		}
	}

	/** The paths to check, the filter, and the status found for each path. */
	class CfgOccurenceAndFilterIntersectionReport {
		private final List<List<CfgPathElement>> paths = new ArrayList<>();
		private final List<CfgEffectivityValidity> statusForOccurenceList = new ArrayList<>();
		private String filterCompiledForm;

		public void addPath(List<CfgPathElement> path) {
			paths.add(path);
		}

		public List<List<CfgPathElement>> getPaths() {
			return paths;
		}

		public void set_FilterCompiledForm(String filterCompiledForm) {
			this.filterCompiledForm = filterCompiledForm;
		}

		public List<CfgEffectivityValidity> get_statusForOccurenceList() {
			return statusForOccurenceList;
		}
	}
}
