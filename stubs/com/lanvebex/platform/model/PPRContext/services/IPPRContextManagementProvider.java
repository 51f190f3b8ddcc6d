// Stand-in for the platform's com.lanvebex.platform.model.PPRContext.services.IPPRContextManagementProvider: PPR context management, over the in-memory database (matrix.db.InMemoryDatabase).
package com.lanvebex.platform.model.PPRContext.services;

import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.PPRContext.itf.IPPRContextManagementItf;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.platform.model.services.links.LinkRelationInformation;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.db.InMemoryDatabase;

public class IPPRContextManagementProvider {
	/** The roots attached to a PPR context, each by a solved and synchronized link, and the filters linked to its roots. */
	public static IPPRContextManagementItf getIPPRContextManagementItf() {
		return new IPPRContextManagementItf() {
			@Override
			public List<LinkRelationInformation> getAttachedMBOMs(Context context, INavBusObject ppr, boolean[] propagationOptions) {
				return links(context, InMemoryDatabase.attachedMBOMs(id(ppr)));
			}

			@Override
			public List<LinkRelationInformation> getAttachedProcesses(Context context, INavBusObject ppr, boolean[] propagationOptions) {
				return links(context, InMemoryDatabase.attachedProcesses(id(ppr)));
			}

			@Override
			public List<INavBusObject> getFilterAttachedToProductReference(Context context, List<INavBusObject> pprs, List<INavBusObject> roots) {
				return filters(context, pprs, roots);
			}

			@Override
			public List<INavBusObject> getFilterAttachedToMBOMReference(Context context, List<INavBusObject> pprs, List<INavBusObject> roots) {
				return filters(context, pprs, roots);
			}

			@Override
			public List<INavBusObject> getFilterAttachedToProcessReference(Context context, List<INavBusObject> pprs, List<INavBusObject> roots) {
				return filters(context, pprs, roots);
			}

			@Override
			public List<INavBusObject> getFilterAttachedToResourceReference(Context context, List<INavBusObject> pprs, List<INavBusObject> roots) {
				return filters(context, pprs, roots);
			}
		};
	}

	private static List<LinkRelationInformation> links(Context context, List<String> roots) {
		List<LinkRelationInformation> links = new ArrayList<>();
		for (String root : roots) {
			links.add(new LinkRelationInformation(List.of(List.of(object(context, root))), List.of(true), List.of(true)));
		}
		return links;
	}

	/** For each pair of a PPR context and a root, the filter linked to them, or null. */
	private static List<INavBusObject> filters(Context context, List<INavBusObject> pprs, List<INavBusObject> roots) {
		List<INavBusObject> filters = new ArrayList<>();
		for (int i = 0; i < roots.size(); i++) {
			String filter = InMemoryDatabase.filter(id(pprs.get(i)), id(roots.get(i)));
			filters.add(null == filter ? null : object(context, filter));
		}
		return filters;
	}

	private static INavBusObject object(Context context, String id) {
		return NavigationServicesProvider.getNavBusProvider().createNavBusObject(context,
				new Oxid(id, InMemoryDatabase.type(id), BaseKind.businessobject));
	}

	private static String id(INavBusObject object) {
		return ((IOxIdentifiable) object).getOxid().getPhysicalid();
	}
}
