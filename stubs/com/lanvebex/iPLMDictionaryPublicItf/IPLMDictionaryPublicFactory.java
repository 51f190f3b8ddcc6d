// Stand-in for the platform's com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory: hands out the dictionary, which knows every name here.
package com.lanvebex.iPLMDictionaryPublicItf;

import matrix.db.Context;

public class IPLMDictionaryPublicFactory {
	/** A dictionary that knows every interface and attribute name; an interface is kind of its own name only. */
	public IPLMDictionaryPublicItf getDictionary() {
		return new IPLMDictionaryPublicItf() {
			@Override
			public IPLMDictionaryPublicInterfaceItf getInterface(Context context, String name) {
				return new IPLMDictionaryPublicInterfaceItf() {
					@Override
					public boolean isKindOf(Context ctx, String kind) {
						return name.equals(kind);
					}

					@Override
					public IPLMDictionaryPublicAttributeItf getAttribute(Context ctx, String attribute) {
						return new Attribute(attribute);
					}
				};
			}

			@Override
			public IPLMDictionaryPublicClassItf getClass(Context context, String name) {
				return (ctx, attribute) -> new Attribute(attribute);
			}
		};
	}

	/** An attribute of the dictionary, known by its name; its values are stored under that name. */
	public static class Attribute implements IPLMDictionaryPublicAttributeItf {
		public final String name;

		Attribute(String name) {
			this.name = name;
		}
	}
}
