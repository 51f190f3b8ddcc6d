// Stand-in for the platform's com.lanvebex.platform.model.BaseKind: the kind of a database object.
package com.lanvebex.platform.model;

public enum BaseKind {
	businessobject
}
