// Stand-in for the platform's com.lanvebex.vplm.config.nav.effectivity.EffectivityPathInformation: the validity of a path against a configuration filter.
package com.lanvebex.vplm.config.nav.effectivity;

public class EffectivityPathInformation {
	public enum CfgEffectivityValidity {
		Valid, Invalid
	}
}
