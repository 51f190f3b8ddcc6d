// Stand-in for the platform's com.lanvebex.platform.model.itf.nav.IOxIdentifiable: an object known by its Oxid.
package com.lanvebex.platform.model.itf.nav;

import com.lanvebex.platform.model.Oxid;

public interface IOxIdentifiable {
	Oxid getOxid();
}
