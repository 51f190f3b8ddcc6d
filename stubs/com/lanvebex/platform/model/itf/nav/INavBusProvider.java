// Stand-in for the platform's com.lanvebex.platform.model.itf.nav.INavBusProvider: builds navigable database objects.
package com.lanvebex.platform.model.itf.nav;

import com.lanvebex.platform.model.Oxid;

import matrix.db.Context;

public interface INavBusProvider {
	INavBusObject createNavBusObject(Context context, Oxid oxid);
}
