// Stand-in for the platform's com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf: an interface of the dictionary.
package com.lanvebex.iPLMDictionaryPublicItf;

import matrix.db.Context;

public interface IPLMDictionaryPublicInterfaceItf {
	boolean isKindOf(Context context, String name);

	IPLMDictionaryPublicAttributeItf getAttribute(Context context, String name);
}
