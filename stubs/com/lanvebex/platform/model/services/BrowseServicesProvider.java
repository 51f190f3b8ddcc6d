// Stand-in for the platform's com.lanvebex.platform.model.services.BrowseServicesProvider: attribute access, over an empty database.
package com.lanvebex.platform.model.services;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.platform.model.itf.IAttributesAccess;
import com.lanvebex.platform.model.itf.nav.INavBusObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

public class BrowseServicesProvider {
	/** Attribute access over an empty database: no interface, no value. */
	public static IAttributesAccess getAttributesAccessServices() {
		return new IAttributesAccess() {
			@Override
			public List<IPLMDictionaryPublicInterfaceItf> getAssociatedInterfaces(Context context, INavBusObject object) {
				return new ArrayList<>();
			}

			@Override
			public Map<IPLMDictionaryPublicAttributeItf, Serializable> getNavBusPublicAttributes(Context context,
					INavBusObject object, List<IPLMDictionaryPublicAttributeItf> attributes) {
				return new HashMap<>();
			}
		};
	}
}
