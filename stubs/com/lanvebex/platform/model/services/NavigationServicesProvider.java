// Stand-in for the platform's com.lanvebex.platform.model.services.NavigationServicesProvider: hands out navigable objects known by their Oxid.
package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;

public class NavigationServicesProvider {
	/** Hands out objects that know only their Oxid. */
	public static INavBusProvider getNavBusProvider() {
		return (context, oxid) -> new NavBusObject(oxid);
	}

	private static class NavBusObject implements INavBusObject, IOxIdentifiable {
		private final com.lanvebex.platform.model.Oxid oxid;

		NavBusObject(com.lanvebex.platform.model.Oxid oxid) {
			this.oxid = oxid;
		}

		@Override
		public com.lanvebex.platform.model.Oxid getOxid() {
			return oxid;
		}
	}
}
