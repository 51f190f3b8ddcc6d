// Stand-in for the platform's com.lanvebex.enovia.xapps.dsadvfilter.V1.services.dsadvfilterServices: the web filter services, which hold no filter specification here.
package com.lanvebex.enovia.xapps.dsadvfilter.V1.services;

import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import matrix.db.Context;

public class dsadvfilterServices {
	/** No filter is stored here: the specification found is empty. */
	public static JsonObject getPublicFilterSpecification(Context context, JsonObject options) {
		return JsonValue.EMPTY_JSON_OBJECT;
	}

	public static JsonObject getFilterForExpand(Context context, JsonObject referencedObject, JsonObject filter, JsonObject options) {
		return JsonValue.EMPTY_JSON_OBJECT;
	}
}
