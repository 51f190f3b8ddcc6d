/*
 * Resolves a filter specification by its identifier, turns it into an expand filter, and passes
 * the referenced root object and that filter to DELPPRExpandIndexV2Services.Run, returning its
 * result string. Both lookups use dsadvfilterServices unless the calling thread has switched on
 * simulation with SimulResponseODTMode. In that case the stored JSON strings are parsed instead,
 * and the stored response is handed on to the downstream service. The thread-local fields hold
 * this shared state, so the switch must be made on the same thread before Run.
 * CheckErrorResponseJObj is a separate helper that turns an "error" entry in a response into an
 * exception.
 */
package com.lanvebex.pprcompletion.services.common.index;

import com.lanvebex.enovia.xapps.dsadvfilter.V1.services.dsadvfilterServices;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.StringReader;
import java.util.List;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class DELPPRExpandWebFilterServices {

	private static final XLogger LOGGER = XLoggerFactory.getXLogger(DELPPRExpandWebFilterServices.class);

	/**
	 * Held per thread: each thread sees only its own setting. SimulResponseODTMode sets it to 1, and
	 * back to 0 when called with a null response.
	 */
	private static final ThreadLocal<Integer> _modeODT = ThreadLocal.withInitial(() -> 0);
	/**
	 * Raw JSON object text parsed in place of the filter specification while simulation is on for
	 * this thread.
	 */
	private static final ThreadLocal<String> _sODTWebFilterSpec = new ThreadLocal<String>();
	/**
	 * Raw JSON object text parsed in place of the expand filter while simulation is on for this
	 * thread.
	 */
	private static final ThreadLocal<String> _sODTWebFilterExpand = new ThreadLocal<String>();
	/**
	 * Response text handed to DELPPRExpandIndexV2Services.SimulResponseODTMode before each
	 * simulated downstream Run.
	 */
	private static final ThreadLocal<String> _sODTResponse = new ThreadLocal<String>();

	public static String Run(
			Context context, 
			String filterSpecId, 
			int expandNbLevels,
			List<String> outputObjects,
			List<String> outputRelations,
			String outputFormat,
			String relationUQL,
			String objectUQL) 
					throws Exception {
		String jsonFilteredExpand=null;
		LOGGER.debug("------DELPPRExpandWebFilterServices::Run---------");
		try {
			// A null or empty filterSpecId skips all work, and Run returns null.
			if (null!=filterSpecId && !filterSpecId.isEmpty()) {

				JsonObjectBuilder jObjBuilder = Json.createObjectBuilder();
				jObjBuilder.add("source", "3DSpace");
				jObjBuilder.add("type", "ENOStrRefinementSpecification");
				jObjBuilder.add("identifier", filterSpecId);
				jObjBuilder.add("relativePath", "/resource/v1/dsadvfilter/dsadvfilter:AdvFilter/"+filterSpecId);
				JsonObject jObjFilterSpecOptions = jObjBuilder.build();

				JsonObject jObjFilterSpec =null;
				if (_modeODT.get()!=0) {
					jObjFilterSpec = Json.createReader(new StringReader(_sODTWebFilterSpec.get())).readObject();
				} else {
					jObjFilterSpec =dsadvfilterServices.getPublicFilterSpecification(context, jObjFilterSpecOptions);
				}
				// getJsonObject gives null for a missing key, so a specification lacking either
				// entry is reported as not found; that exception is then rewrapped by the catch
				// below.
				JsonObject referencedObject = jObjFilterSpec.getJsonObject("referencedObject");
				JsonObject filter = jObjFilterSpec.getJsonObject("filter");
				if (null==referencedObject || null==filter ) {
					throw new Exception("DELPPRExpandWebFilterServices::Run FilterSpec not found for "+filterSpecId);
				}
				// The root passed downstream is the referenced object's identifier, which must be
				// a string entry or getString throws.
				String strObjectId = referencedObject.getString("identifier");

				JsonObjectBuilder jOjbBldExpOptions = Json.createObjectBuilder();
				// An empty options object is passed to getFilterForExpand.
				JsonObject jObjExpOptions = jOjbBldExpOptions.build();
				JsonObject jObjWebFilterExpand=null;
				if (_modeODT.get()!=0) {
					jObjWebFilterExpand = Json.createReader(new StringReader(_sODTWebFilterExpand.get())).readObject();
				} else {
					jObjWebFilterExpand = dsadvfilterServices.getFilterForExpand(context, referencedObject, filter, jObjExpOptions);
				}

				// A null expand filter also leaves the result null.
				if (null!=jObjWebFilterExpand) {
					if (_modeODT.get()!=0) {
						DELPPRExpandIndexV2Services.SimulResponseODTMode(_sODTResponse.get());
					}

					jsonFilteredExpand = DELPPRExpandIndexV2Services.Run(
							context, 
							strObjectId, 
							jObjWebFilterExpand, 
							expandNbLevels, 
							outputObjects,
							outputRelations,
							outputFormat, 
							relationUQL,
							objectUQL
							);
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.catching(e);
			// Only the message is kept in the new exception; the original exception and its stack
			// are logged just above.
			throw new Exception("DELPPRExpandWebFilterServices::Run "+e.getMessage());
		}
		return jsonFilteredExpand;
	}

	/**
	 * Throws with the text of the response's "error" object; a null response, or one without that
	 * key, returns normally.
	 */
	public static void CheckErrorResponseJObj(JsonObject jObjResponse) throws Exception {
		if (null!=jObjResponse) {
			JsonObject jObjResponseError = jObjResponse.getJsonObject("error");
			if (null!=jObjResponseError) {
				throw new Exception(jObjResponseError.toString());
			}
		}
	}

	/**
	 * Switches simulation on when sResponse is non-null, and off when it is null.
	 */
	public static void SimulResponseODTMode(
			String sWebFilterSpec, 
			String sWebFilterExpand, 
			String sResponse
			) throws Exception {
		_modeODT.set(null!=sResponse ? 1 : 0);
		// The filter strings are stored whatever the mode, but Run reads them only while the flag
		// is 1.
		_sODTWebFilterSpec.set(sWebFilterSpec);
		_sODTWebFilterExpand.set(sWebFilterExpand);
		_sODTResponse.set(sResponse);
	}


}
