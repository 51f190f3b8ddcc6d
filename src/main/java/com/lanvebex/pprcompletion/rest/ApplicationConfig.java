/*
 * Registers the capable-resource and work-instruction REST service classes under the pprcompletion
 * resources path so the JAX-RS runtime serves them.
 */
package com.lanvebex.pprcompletion.rest;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

@ApplicationPath("/resources/delmia/pprcompletion")
public class ApplicationConfig extends ModelerBase {
	@Override
	public Class<?>[] getServices() {
		return new Class[] {DELPPRCapableRscRestServices.class,
				DELPPRWKIRestServices.class};
	}
}
