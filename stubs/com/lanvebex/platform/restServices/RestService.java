// Stand-in for the platform's com.lanvebex.platform.restServices.RestService: the base of REST resources; hands back a database context for a request.
package com.lanvebex.platform.restServices;

import jakarta.servlet.http.HttpServletRequest;

import matrix.db.Context;

public class RestService {
	/** Sign-in is not rebuilt: every request gets a database context. */
	protected Context getAuthenticatedContext(HttpServletRequest request, boolean required) {
		return new Context();
	}
}
