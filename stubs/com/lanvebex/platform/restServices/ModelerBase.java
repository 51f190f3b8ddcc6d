// Stand-in for the platform's com.lanvebex.platform.restServices.ModelerBase: the JAX-RS application of a modeler (with Jersey).
package com.lanvebex.platform.restServices;

import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.model.Resource;

public abstract class ModelerBase extends ResourceConfig {
	/** Serves every class of getServices() at the root of the application path. */
	protected ModelerBase() {
		for (Class<?> service : getServices()) {
			registerResources(Resource.builder(service).path("/").build());
		}
	}

	public abstract Class<?>[] getServices();
}
