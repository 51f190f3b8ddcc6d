// Stand-in for the platform's com.lanvebex.platform.restServices.JsonWebApplicationException: a REST failure answered as JSON.
package com.lanvebex.platform.restServices;

import jakarta.json.Json;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

public class JsonWebApplicationException extends WebApplicationException {
	private static final long serialVersionUID = 1L;

	/** Answers the status with a JSON body holding the code and the message. */
	public JsonWebApplicationException(Response.Status status, String code, String message) {
		super(message, Response.status(status).type(MediaType.APPLICATION_JSON)
				.entity(Json.createObjectBuilder().add("code", code).add("message", String.valueOf(message)).build().toString())
				.build());
	}
}
