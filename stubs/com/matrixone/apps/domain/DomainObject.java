// Stand-in for the platform's com.matrixone.apps.domain.DomainObject: a database object, over an empty database.
package com.matrixone.apps.domain;

import com.matrixone.apps.domain.util.MapList;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;
import matrix.util.StringList;

public class DomainObject {
	private final String id;

	public DomainObject(String id) {
		this.id = id;
	}

	public MapList getRelatedObjects(Context context, String relationshipPattern, String typePattern, StringList objectSelects,
			StringList relationshipSelects, boolean getTo, boolean getFrom, short recurseToLevel, String objectWhere,
			String relationshipWhere, int limit) {
		return new MapList();
	}

	public Map<String, String> getInfo(Context context, StringList selects) {
		return new HashMap<>();
	}
}
