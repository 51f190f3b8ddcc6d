// Stand-in for the platform's com.lanvebex.platform.model.PPRContext.itf.IPPRContextManagementItf: the PPR context management: the roots and filters attached to a PPR.
package com.lanvebex.platform.model.PPRContext.itf;

import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.services.links.LinkRelationInformation;

import java.util.List;

import matrix.db.Context;

public interface IPPRContextManagementItf {
	List<LinkRelationInformation> getAttachedMBOMs(Context context, INavBusObject ppr, boolean[] propagationOptions);

	List<LinkRelationInformation> getAttachedProcesses(Context context, INavBusObject ppr, boolean[] propagationOptions);

	List<INavBusObject> getFilterAttachedToProductReference(Context context, List<INavBusObject> pprs, List<INavBusObject> roots);

	List<INavBusObject> getFilterAttachedToMBOMReference(Context context, List<INavBusObject> pprs, List<INavBusObject> roots);

	List<INavBusObject> getFilterAttachedToProcessReference(Context context, List<INavBusObject> pprs, List<INavBusObject> roots);

	List<INavBusObject> getFilterAttachedToResourceReference(Context context, List<INavBusObject> pprs, List<INavBusObject> roots);
}
