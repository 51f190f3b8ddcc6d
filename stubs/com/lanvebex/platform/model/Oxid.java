// Stand-in for the platform's com.lanvebex.platform.model.Oxid: the identifier of a database object: physical id, type and kind.
package com.lanvebex.platform.model;

public class Oxid {
	private final String physicalid;
	private final String type;
	private final BaseKind kind;

	public Oxid(String physicalid, String type, BaseKind kind) {
		this.physicalid = physicalid;
		this.type = type;
		this.kind = kind;
	}

	public String getPhysicalid() {
		return physicalid;
	}

	public String getType() {
		return type;
	}
}
