// Stand-in for the platform's com.lanvebex.platform.model.PPRContext.services.IPPRContextManagementProvider: PPR context management, over an empty database.
package com.lanvebex.platform.model.PPRContext.services;

import com.lanvebex.platform.model.PPRContext.itf.IPPRContextManagementItf;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.services.links.LinkRelationInformation;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;

public class IPPRContextManagementProvider {
	/** PPR context management over an empty database: nothing is attached. */
	public static IPPRContextManagementItf getIPPRContextManagementItf() {
		return new IPPRContextManagementItf() {
			@Override
			public List<LinkRelationInformation> getAttachedMBOMs(Context context, INavBusObject ppr, boolean[] propagationOptions) {
				return new ArrayList<>();
			}

			@Override
			public List<LinkRelationInformation> getAttachedProcesses(Context context, INavBusObject ppr, boolean[] propagationOptions) {
				return new ArrayList<>();
			}

			@Override
			public List<INavBusObject> getFilterAttachedToProductReference(Context context, List<INavBusObject> pprs, List<INavBusObject> roots) {
				return null;
			}

			@Override
			public List<INavBusObject> getFilterAttachedToMBOMReference(Context context, List<INavBusObject> pprs, List<INavBusObject> roots) {
				return null;
			}

			@Override
			public List<INavBusObject> getFilterAttachedToProcessReference(Context context, List<INavBusObject> pprs, List<INavBusObject> roots) {
				return null;
			}

			@Override
			public List<INavBusObject> getFilterAttachedToResourceReference(Context context, List<INavBusObject> pprs, List<INavBusObject> roots) {
				return null;
			}
		};
	}
}
