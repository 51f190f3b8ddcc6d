// Stand-in for the platform's com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf: a class of the dictionary.
package com.lanvebex.iPLMDictionaryPublicItf;

import matrix.db.Context;

public interface IPLMDictionaryPublicClassItf {
	IPLMDictionaryPublicAttributeItf getAttribute(Context context, String name);
}
