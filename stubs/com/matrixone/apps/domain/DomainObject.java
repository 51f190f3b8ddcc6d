// Stand-in for the platform's com.matrixone.apps.domain.DomainObject: a database object, read from the in-memory database (matrix.db.InMemoryDatabase).
package com.matrixone.apps.domain;

import com.matrixone.apps.domain.util.MapList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.db.InMemoryDatabase;
import matrix.db.InMemoryDatabase.Instance;
import matrix.util.StringList;

public class DomainObject {
	/** Selects such as to[T].physicalid, to[T].from.physicalid or from[T].to.physicalid. */
	private static final Pattern LINK_SELECT = Pattern.compile("(to|from)\\[(.+)\\]\\.(physicalid|from\\.physicalid|to\\.physicalid)");

	private final String id;

	public DomainObject(String id) {
		this.id = id;
	}

	/**
	 * Walks the instances of the relationship type to the parents (getTo) or the children (getFrom), recurseToLevel
	 * levels (0: all), and answers one row of object selects per object found, each object once. The type pattern,
	 * the relationship selects, the where clauses and the limit are not read.
	 */
	public MapList getRelatedObjects(Context context, String relationshipPattern, String typePattern, StringList objectSelects,
			StringList relationshipSelects, boolean getTo, boolean getFrom, short recurseToLevel, String objectWhere,
			String relationshipWhere, int limit) {
		MapList related = new MapList();
		Set<String> found = new HashSet<>(List.of(id));
		List<String> level = List.of(id);
		for (int depth = 1; !level.isEmpty() && (recurseToLevel <= 0 || depth <= recurseToLevel); depth++) {
			List<String> next = new ArrayList<>();
			for (Instance instance : InMemoryDatabase.instances()) {
				if (instance.type.equals(relationshipPattern)) {
					if (getTo && level.contains(instance.to) && found.add(instance.from)) {
						next.add(instance.from);
					}
					if (getFrom && level.contains(instance.from) && found.add(instance.to)) {
						next.add(instance.to);
					}
				}
			}
			for (String object : next) {
				related.add(select(object, objectSelects));
			}
			level = next;
		}
		return related;
	}

	public Map<String, String> getInfo(Context context, StringList selects) {
		return select(id, selects);
	}

	/** The values of the selects on an object; a select with no value is left out, several values are joined with commas. */
	private static Map<String, String> select(String object, StringList selects) {
		Map<String, String> row = new HashMap<>();
		for (String select : selects) {
			Matcher link = LINK_SELECT.matcher(select);
			List<String> values = new ArrayList<>();
			for (Instance instance : InMemoryDatabase.instances()) {
				if (link.matches() && instance.type.equals(link.group(2))
						&& object.equals(link.group(1).equals("to") ? instance.to : instance.from)) {
					values.add(link.group(3).equals("physicalid") ? instance.id
							: link.group(3).startsWith("from") ? instance.from : instance.to);
				}
			}
			if (!values.isEmpty()) {
				row.put(select, String.join(",", values));
			}
		}
		return row;
	}
}
