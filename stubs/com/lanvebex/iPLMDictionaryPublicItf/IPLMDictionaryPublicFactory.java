// Stand-in for the platform's com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory: hands out the dictionary, empty here.
package com.lanvebex.iPLMDictionaryPublicItf;

import matrix.db.Context;

public class IPLMDictionaryPublicFactory {
	/** An empty dictionary: it knows no interface, and its classes have no attribute. */
	public IPLMDictionaryPublicItf getDictionary() {
		return new IPLMDictionaryPublicItf() {
			@Override
			public IPLMDictionaryPublicInterfaceItf getInterface(Context context, String name) {
				return null;
			}

			@Override
			public IPLMDictionaryPublicClassItf getClass(Context context, String name) {
				return (ctx, attribute) -> null;
			}
		};
	}
}
