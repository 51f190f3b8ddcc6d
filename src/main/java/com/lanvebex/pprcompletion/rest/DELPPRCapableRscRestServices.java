/*
 * Exposes one POST endpoint that takes a JSON request body and returns, as JSON, the capable
 * resources found for a resource reference. The raw request stream is passed to
 * DELPPRCapableRscServices together with a database context authenticated from the injected
 * servlet request, and the JSON string that service returns becomes the body of a 200 response.
 * Any failure is logged and rethrown as a JsonWebApplicationException with status 500 and code
 * DEL001.2, carrying the original message.
 */
package com.lanvebex.pprcompletion.rest;

import com.lanvebex.platform.restServices.JsonWebApplicationException;
import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.pprcompletion.services.resource.DELPPRCapableRscServices;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.io.InputStream;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@SuppressWarnings("nls")
public class DELPPRCapableRscRestServices extends RestService {
	/**
	 * Injected by JAX-RS for each request, and needed here only to obtain the authenticated
	 * database context.
	 */
	@Context
	public HttpServletRequest request;

	private static final XLogger LOGGER = XLoggerFactory.getXLogger(DELPPRCapableRscRestServices.class);
	
	/**
	 * The REST service implementation to get a list of capable resources from a resource reference as input
	 * @param stream - the input stream from HTTP Request
	 * @return a json objects containing a list of rsc PIDs
	 */
    @POST
    @Path("/getcapablerscfromrsc")
    @Produces({ MediaType.APPLICATION_JSON })
    @Consumes({ MediaType.APPLICATION_JSON })
    public Response RunCapableRscFromRsc(InputStream stream)
    {
        JsonArray results = null;
        results = Json.createArrayBuilder().build();
		Response response = Response.ok(results.toString(), MediaType.APPLICATION_JSON).build();
		
		try {
			  LOGGER.debug("------RunCapableRscFromRsc---------");
			  matrix.db.Context Ctx = getAuthenticatedContext(request, true);
			  String JsonResponse = DELPPRCapableRscServices.RetrieveCapableRscFromRscRef(Ctx, stream);
			  response = Response.ok(JsonResponse,
                      MediaType.APPLICATION_JSON).build();
		} catch (Exception e) {
			LOGGER.catching(e);
	        // Only the cause's message goes back to the client, since the cause is not chained;
	        // the full stack trace is kept in the log written just above.
	        throw new JsonWebApplicationException(Status.INTERNAL_SERVER_ERROR, "DEL001.2",e.getMessage());
		}
        
		return response;
    }
}
