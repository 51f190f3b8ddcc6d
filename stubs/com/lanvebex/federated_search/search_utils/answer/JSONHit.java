// Stand-in for the platform's com.lanvebex.federated_search.search_utils.answer.JSONHit: one hit of an index answer and its attributes.
package com.lanvebex.federated_search.search_utils.answer;

import java.util.ArrayList;
import java.util.List;

public class JSONHit {
	public List<HitAttribute> attributes = new ArrayList<>();

	public void add(HitAttribute attribute) {
		attributes.add(attribute);
	}

	/** A named attribute of a hit; its value is a list. */
	public static class HitAttribute {
		public String name;
		public List<String> value = new ArrayList<>();

		public void setName(String name) {
			this.name = name;
		}

		public void setValue(String value) {
			this.value = new ArrayList<>();
			this.value.add(value);
		}
	}
}
