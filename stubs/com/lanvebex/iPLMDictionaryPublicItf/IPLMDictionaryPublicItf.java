// Stand-in for the platform's com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf: the dictionary of types and attributes.
package com.lanvebex.iPLMDictionaryPublicItf;

import matrix.db.Context;

public interface IPLMDictionaryPublicItf {
	IPLMDictionaryPublicInterfaceItf getInterface(Context context, String name);

	IPLMDictionaryPublicClassItf getClass(Context context, String name);
}
