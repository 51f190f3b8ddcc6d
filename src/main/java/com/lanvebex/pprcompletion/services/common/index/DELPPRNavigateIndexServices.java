/*
 * Builds a JSON navigation request from input ids and a pathSR pattern key. It then either runs
 * the request through CVNavigate on the given context or, when the calling thread has switched on
 * simulation, returns the stored response text. NavigateFromRel and NavigateFromSR differ only in
 * their single primitive: navigate_from_rel with an optional bo_type/rel_type filter and mode, or
 * navigate_from_sr with an optional role filter. Both payloads share one frame:
 * input_physical_ids, a primitives array holding that primitive with id 1, patterns from
 * BuildPattern, optional attributes, label, and version 3.0. Each level logs its failure and
 * rethrows a new exception prefixed with its own name.
 */
package com.lanvebex.pprcompletion.services.common.index;

import com.lanvebex.cv.query.navigation.CVNavigate;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.ByteArrayInputStream;
import java.util.List;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class DELPPRNavigateIndexServices {

	private static final XLogger LOGGER = XLoggerFactory.getXLogger(DELPPRNavigateIndexServices.class);

	/**
	 * Set separately from the ODT flag in DELPPRExpandWebFilterServices, and per thread. It stays on
	 * until the same thread calls SimulResponseODTMode with a null response.
	 */
	private static final ThreadLocal<Integer> _modeODT = ThreadLocal.withInitial(() -> 0);
	/**
	 * Text returned as the navigation result for this thread while simulation is on; it is not
	 * parsed here, so any string passes through.
	 */
	private static final ThreadLocal<String> _sODTResponse = new ThreadLocal<String>();

	public static String NavigateFromRel(
			Context context, 
			List<String> inputSearchId,
			String initialDirection,
			List<String> listTargetTypes,
			List<String> listRelTypes, 
			List<String> listAttributes,
			String pathSR,
			String label) 
					throws Exception {
		String payLoad=null;
		String result=null;
		LOGGER.debug("------DELPPRNavigateIndexServices::NavigateFromRel---------");
		try {
			// The builder returns null when inputSearchId is empty or pathSR is null or empty.
			// getBytes below then throws NullPointerException, which surfaces as this method's
			// exception. This happens in simulation mode too, because the payload is built before
			// the mode is checked.
			payLoad = BuildJsonNavigateFromRel( 
					inputSearchId,
					initialDirection,
					listTargetTypes,
					listRelTypes, 
					listAttributes,
					pathSR,
					label);
			LOGGER.trace("Payload navigate from rel index: {}",payLoad);

			// getBytes encodes the payload with the platform default charset.
			ByteArrayInputStream jsonPayload = new ByteArrayInputStream(payLoad.getBytes());
			// A new CVNavigate bound to the caller's context is created for every call.
			if (_modeODT.get()==0) {
				CVNavigate navigate = new CVNavigate(context);
				result = navigate.run(jsonPayload);
			} else {
				// The stored response is returned as is, whatever the payload contains.
				result=_sODTResponse.get();
			}
			LOGGER.trace("Response navigate from rel index: {}",result);
		}
		catch (Exception e)
		{
			LOGGER.catching(e);
			throw new Exception("DELPPRNavigateIndexServices::NavigateFromRel "+e.getMessage());
		}
		return result;
	}

	public static String NavigateFromSR(
			Context context, 
			List<String> inputSearchId,
			List<String> listTargetSRAlias,
			List<String> listAttributes,
			String pathSR,
			String label) 
					throws Exception {
		String payLoad=null;
		String result=null;
		LOGGER.debug("------DELPPRNavigateIndexServices::NavigateFromSR---------");
		try {
			// The same payload rule as NavigateFromRel applies: no ids or a blank pathSR gives a
			// null payload and a NullPointerException on getBytes.
			payLoad = BuildJsonNavigateFromSR( 
					inputSearchId,
					listTargetSRAlias,
					listAttributes,
					pathSR,
					label);
			LOGGER.trace("Payload navigate from SR index: {}",payLoad);

			ByteArrayInputStream jsonPayload = new ByteArrayInputStream(payLoad.getBytes());
			if (_modeODT.get()==0) {
				CVNavigate navigate = new CVNavigate(context);
				result = navigate.run(jsonPayload);
			} else {
				result=_sODTResponse.get();
			}
			LOGGER.trace("Response navigate  from SR index: {}",result);
		}
		catch (Exception e)
		{
			LOGGER.catching(e);
			throw new Exception("DELPPRNavigateIndexServices::NavigateFromSR "+e.getMessage());
		}
		return result;
	}

	private static String BuildJsonNavigateFromSR( 
			List<String> inputSearchId,
			List<String> listTargetSRAlias,
			List<String> listAttributes,
			String pathSR,
			String label) 
					throws Exception {
		LOGGER.debug("------BuildJsonNavigateFromSR---------");
		String jsonPayload=null;
		JsonObjectBuilder jObjBuilder = Json.createObjectBuilder();
		try {
			// inputSearchId must be non-null, since size is called before any check.
			if (inputSearchId.size()>0 && null!=pathSR && !pathSR.isEmpty()) {

				JsonArrayBuilder jArrBuilderInputSearchId = Json.createArrayBuilder();
				for(String inputId : inputSearchId) {
					jArrBuilderInputSearchId.add(inputId);
				}
				jObjBuilder.add("input_physical_ids",jArrBuilderInputSearchId);

				JsonArrayBuilder jArrBuilderPrimitives = Json.createArrayBuilder();
				JsonObjectBuilder jObjBuilderNavigateFromSr = Json.createObjectBuilder();
				JsonObjectBuilder jObjBuilderNavigateFromSrImb = Json.createObjectBuilder();
				// Primitive id 1 matches the id that BuildPattern writes under the pathSR key.
				jObjBuilderNavigateFromSrImb.add("id", 1);

				JsonObjectBuilder jObjBuilderFilter = BuildJsonNavigateFromSRFilter(listTargetSRAlias);
				if (null!=jObjBuilderFilter) {
					jObjBuilderNavigateFromSrImb.add("filter", jObjBuilderFilter);
				}
				
				jObjBuilderNavigateFromSr.add("navigate_from_sr",jObjBuilderNavigateFromSrImb);
				jArrBuilderPrimitives.add(jObjBuilderNavigateFromSr);
				jObjBuilder.add("primitives", jArrBuilderPrimitives);
				jObjBuilder.add("patterns", BuildPattern(pathSR));

				// Unlike in the Rel builder, listAttributes is not null-checked here, so it must
				// be non-null.
				if (listAttributes.size()>0) {
					JsonArrayBuilder jArrBuilderAttributes = Json.createArrayBuilder();
					for(String attributeName : listAttributes) {
						jArrBuilderAttributes.add( attributeName);
					}
					jObjBuilder.add("attributes", jArrBuilderAttributes);
				}
				// JsonObjectBuilder.add rejects a null value with NullPointerException, so label
				// must be non-null.
				jObjBuilder.add("label", label);
				jObjBuilder.add("version", 3.0);

				JsonObject jObjPayLoad = jObjBuilder.build();
				jsonPayload= jObjPayLoad.toString();
			}
		}
		catch (Exception e)
		{
			LOGGER.catching(e);
			throw new Exception("BuildJsonNavigateFromSR "+e.getMessage());
		}
		return jsonPayload;

	}

	/**
	 * Returns {"role":[aliases...]} for a non-empty list. For a null or empty list it returns
	 * null, so the caller leaves filter out.
	 */
	private static JsonObjectBuilder BuildJsonNavigateFromSRFilter(
			List<String> listTargetSRAlias
			) 
					throws Exception {
		JsonObjectBuilder jObjBuilderFilter=null;
		try {
			if ( null!=listTargetSRAlias && listTargetSRAlias.size()>0 ) {
				jObjBuilderFilter	=	Json.createObjectBuilder();

				JsonArrayBuilder jArrBuilderSrFilter = Json.createArrayBuilder();
				for(String targetAlias : listTargetSRAlias) {
					jArrBuilderSrFilter.add( targetAlias);
				}
				jObjBuilderFilter.add("role", jArrBuilderSrFilter);
			}
		}
		catch (Exception e)
		{
			LOGGER.catching(e);
			throw new Exception("BuildJsonNavigateFromRelFilter "+e.getMessage());
		}
		return jObjBuilderFilter; 
	}

	/**
	 * For ids [a, b], direction "d", target types [T] and no rel types, the builder yields
	 * {"input_physical_ids":["a","b"],"primitives":[{"navigate_from_rel":{"id":1,"filter":{"bo_type":["T"]},"mode":"d"}}],"patterns":{<pathSR>:[{"id":1}]},"label":...,"version":3.0}.
	 * The result is null when the id list is empty or pathSR is blank.
	 */
	private static String BuildJsonNavigateFromRel( 
			List<String> inputSearchId,
			String initialDirection,
			List<String> listTargetTypes,
			List<String> listRelTypes, 
			List<String> listAttributes,
			String pathSR,
			String label) 
					throws Exception {
		LOGGER.debug("------BuildJsonNavigateFromRel---------");
		String jsonPayload=null;
		JsonObjectBuilder jObjBuilder = Json.createObjectBuilder();
		try {
			if (inputSearchId.size()>0 && null!=pathSR && !pathSR.isEmpty()) {

				JsonArrayBuilder jArrBuilderInputSearchId = Json.createArrayBuilder();
				for(String inputId : inputSearchId) {
					jArrBuilderInputSearchId.add(inputId);
				}
				jObjBuilder.add("input_physical_ids",jArrBuilderInputSearchId);

				JsonArrayBuilder jArrBuilderPrimitives = Json.createArrayBuilder();
				JsonObjectBuilder jObjBuilderNavigateFromRel = Json.createObjectBuilder();
				JsonObjectBuilder jObjBuilderNavigateFromRelImb = Json.createObjectBuilder();
				jObjBuilderNavigateFromRelImb.add("id", 1);

				JsonObjectBuilder jObjBuilderFilter = BuildJsonNavigateFromRelFilter(listTargetTypes,listRelTypes);
				if (null!=jObjBuilderFilter) {
					jObjBuilderNavigateFromRelImb.add("filter", jObjBuilderFilter);
				}
				// mode is left out when initialDirection is null; an empty string is still
				// written.
				if (null!=initialDirection) {
					jObjBuilderNavigateFromRelImb.add("mode", initialDirection);
				}
				jObjBuilderNavigateFromRel.add("navigate_from_rel",jObjBuilderNavigateFromRelImb);
				jArrBuilderPrimitives.add(jObjBuilderNavigateFromRel);
				jObjBuilder.add("primitives", jArrBuilderPrimitives);
				jObjBuilder.add("patterns", BuildPattern(pathSR));

				// Here a null attribute list is treated the same as an empty one, and no
				// attributes key is written.
				if (null!=listAttributes && listAttributes.size()>0) {
					JsonArrayBuilder jArrBuilderAttributes = Json.createArrayBuilder();
					for(String attributeName : listAttributes) {
						jArrBuilderAttributes.add( attributeName);
					}
					jObjBuilder.add("attributes", jArrBuilderAttributes);
				}
				jObjBuilder.add("label", label);
				jObjBuilder.add("version", 3.0);

				JsonObject jObjPayLoad = jObjBuilder.build();
				jsonPayload= jObjPayLoad.toString();
			}
		}
		catch (Exception e)
		{
			LOGGER.catching(e);
			throw new Exception("BuildJsonNavigateFromRel "+e.getMessage());
		}
		return jsonPayload;

	}

	/**
	 * Returns an object whose only key is pathSR, mapped to [{"id":1}]; both callers have already
	 * checked that pathSR is non-empty.
	 */
	private static JsonObjectBuilder BuildPattern(String pathSR) throws Exception {
		JsonObjectBuilder jObjBuilderImbPattern=null;
		try {
			jObjBuilderImbPattern=Json.createObjectBuilder();
			JsonArrayBuilder jArrBuilderIds = Json.createArrayBuilder();
			JsonObjectBuilder jObjBuilderId = Json.createObjectBuilder();
			jObjBuilderId.add("id", 1);
			jArrBuilderIds.add(jObjBuilderId);
			jObjBuilderImbPattern.add(pathSR, jArrBuilderIds);
		}
		catch (Exception e)
		{
			LOGGER.catching(e);
			throw new Exception("BuildPattern "+e.getMessage());
		}
		return jObjBuilderImbPattern;
	}

	/**
	 * Null lists count as empty. The filter is built only if at least one list has entries, and
	 * each key appears only for a non-empty list, so target types [A] with rel types [] give
	 * {"bo_type":["A"]}.
	 */
	private static JsonObjectBuilder BuildJsonNavigateFromRelFilter(
			List<String> listTargetTypes,
			List<String> listRelTypes 
			) 
					throws Exception {
		JsonObjectBuilder jObjBuilderFilter=null;
		try {
			int nbTargetTypes=0;
			int nbRelTypes=0;
			if (null!=listTargetTypes) {
				nbTargetTypes=listTargetTypes.size();
			}
			if (null!=listRelTypes) {
				nbRelTypes=listRelTypes.size();
			}
			if ( nbTargetTypes>0 || nbRelTypes>0) {
				jObjBuilderFilter	=	Json.createObjectBuilder();
				if (nbTargetTypes>0) {
					JsonArrayBuilder jArrBuilderboTypes = Json.createArrayBuilder();
					for(String busType : listTargetTypes) {
						jArrBuilderboTypes.add(busType);
					}
					jObjBuilderFilter.add("bo_type", jArrBuilderboTypes);
				}
				if (nbRelTypes>0) {
					JsonArrayBuilder jArrBuilderRelTypes = Json.createArrayBuilder();
					for(String relType : listRelTypes) {
						jArrBuilderRelTypes.add(relType);
					}
					jObjBuilderFilter.add("rel_type", jArrBuilderRelTypes);
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.catching(e);
			throw new Exception("BuildJsonNavigateFromRelFilter "+e.getMessage());
		}
		return jObjBuilderFilter; 
	}

	public static void SimulResponseODTMode(
			String sResponse
			) throws Exception {
		// A null response turns simulation off.
		_modeODT.set(null!=sResponse ? 1 : 0);
		// The response is stored even when null, so switching off also clears the old response.
		_sODTResponse.set(sResponse);
	}


}
