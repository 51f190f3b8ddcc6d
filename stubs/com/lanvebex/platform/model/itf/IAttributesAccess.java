// Stand-in for the platform's com.lanvebex.platform.model.itf.IAttributesAccess: reads an object's interfaces and attribute values.
package com.lanvebex.platform.model.itf;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.platform.model.itf.nav.INavBusObject;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

public interface IAttributesAccess {
	List<IPLMDictionaryPublicInterfaceItf> getAssociatedInterfaces(Context context, INavBusObject object);

	Map<IPLMDictionaryPublicAttributeItf, Serializable> getNavBusPublicAttributes(Context context, INavBusObject object,
			List<IPLMDictionaryPublicAttributeItf> attributes);
}
