// Stand-in for the platform's com.lanvebex.platform.model.itf.nav.INavBusObject: a database object that can be navigated.
package com.lanvebex.platform.model.itf.nav;

public interface INavBusObject {
}
