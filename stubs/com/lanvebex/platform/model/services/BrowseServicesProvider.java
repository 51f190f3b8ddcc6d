// Stand-in for the platform's com.lanvebex.platform.model.services.BrowseServicesProvider: attribute access, over the in-memory database (matrix.db.InMemoryDatabase).
package com.lanvebex.platform.model.services;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.platform.model.itf.IAttributesAccess;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.InMemoryDatabase;

public class BrowseServicesProvider {
	/** A Resource has the interface "Resource"; an attribute's value is the one stored under its name. */
	public static IAttributesAccess getAttributesAccessServices() {
		return new IAttributesAccess() {
			@Override
			public List<IPLMDictionaryPublicInterfaceItf> getAssociatedInterfaces(Context context, INavBusObject object) {
				List<IPLMDictionaryPublicInterfaceItf> interfaces = new ArrayList<>();
				if (InMemoryDatabase.isResource(id(object))) {
					interfaces.add(new IPLMDictionaryPublicFactory().getDictionary().getInterface(context, "Resource"));
				}
				return interfaces;
			}

			@Override
			public Map<IPLMDictionaryPublicAttributeItf, Serializable> getNavBusPublicAttributes(Context context,
					INavBusObject object, List<IPLMDictionaryPublicAttributeItf> attributes) {
				Map<IPLMDictionaryPublicAttributeItf, Serializable> values = new HashMap<>();
				for (IPLMDictionaryPublicAttributeItf attribute : attributes) {
					String value = InMemoryDatabase.attribute(id(object), ((IPLMDictionaryPublicFactory.Attribute) attribute).name);
					if (null != value) {
						values.put(attribute, value);
					}
				}
				return values;
			}
		};
	}

	private static String id(INavBusObject object) {
		return ((IOxIdentifiable) object).getOxid().getPhysicalid();
	}
}
