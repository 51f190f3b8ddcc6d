// Stand-in for the platform's com.lanvebex.platform.model.services.links.LinkRelationInformation: a link's pointed objects with their solved and synchronized status.
package com.lanvebex.platform.model.services.links;

import com.lanvebex.platform.model.itf.nav.INavBusObject;

import java.util.List;

public class LinkRelationInformation {
	private final List<List<INavBusObject>> pointedObjects;
	private final List<Boolean> statusIsSolved;
	private final List<Boolean> statusIsSynchronized;

	public LinkRelationInformation(List<List<INavBusObject>> pointedObjects, List<Boolean> statusIsSolved,
			List<Boolean> statusIsSynchronized) {
		this.pointedObjects = pointedObjects;
		this.statusIsSolved = statusIsSolved;
		this.statusIsSynchronized = statusIsSynchronized;
	}

	public List<List<INavBusObject>> getPointedObjects() {
		return pointedObjects;
	}

	public List<Boolean> getStatusIsSolved() {
		return statusIsSolved;
	}

	public List<Boolean> getStatusIsSynchronized() {
		return statusIsSynchronized;
	}
}
