// Stand-in for the platform's com.lanvebex.vplm.config.nav.factory.ConfigurationNavFactory: configuration effectivity services, which report every path Valid.
package com.lanvebex.vplm.config.nav.factory;

import com.lanvebex.vplm.config.nav.effectivity.EffectivityPathInformation.CfgEffectivityValidity;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigEffectivitiesIntersectionsServices;

public class ConfigurationNavFactory {
	/** Configuration is not rebuilt here: every path is reported Valid. */
	public IConfigEffectivitiesIntersectionsServices getConfigEffectivitiesIntersectionsServices() {
		return (context, report, option1, option2) -> {
			for (int i = 0; i < report.getPaths().size(); i++) {
				report.get_statusForOccurenceList().add(CfgEffectivityValidity.Valid);
			}
			return report;
		};
	}
}
