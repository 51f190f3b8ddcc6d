/*
 * Builds JSON expand requests from root physical ids, filters and output settings, and runs them
 * through CVExpandV2, returning the raw response text. Each public entry point (three Run
 * overloads and RetrievePathParent) calls a private BuildJson* method that serializes
 * {"batch":{"expands":[...]},"outputs":{...}}. It then either passes the bytes to
 * CVExpandV2.runString or, when SimulResponseODTMode has stored a response for the current thread,
 * returns that instead. Each expand object comes from BuildJsonObjParameterExpand, which may add a
 * truncate processor built by BuildJsonLevel. CheckErrorResponseJObj lets callers turn an
 * "infos.error" field in a parsed response into an exception.
 */
package com.lanvebex.pprcompletion.services.common.index;

import com.lanvebex.pprcompletion.services.common.DELPPRPrimitiveCommonServices;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

//************************************************************************************
public class DELPPRExpandIndexV2Services
{
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(DELPPRExpandIndexV2Services.class);
	/**
	 * Read once when the class loads, so later changes to the environment have no effect; tracing
	 * to standard output happens only when the value is exactly "1".
	 */
	private static String CompletionServicesTraces = System.getenv().get("CompletionServicesTraces");
	/**
	 * Starts at 0 on every thread through withInitial, so by default each thread calls CVExpandV2;
	 * 1 means return _sODTResponse instead.
	 */
	private static final ThreadLocal<Integer> _modeODT = ThreadLocal.withInitial(() -> 0);
	/**
	 * Has no initial value, so it is null on a thread until SimulResponseODTMode stores a response
	 * there.
	 */
	private static final ThreadLocal<String> _sODTResponse = new ThreadLocal<String>();
	
	//*******************************************************************************************************
	//******* API **** API **** API **** API **** API **** API **** API **** API **** API **** API *********
	//******* API **** API **** API **** API **** API **** API **** API **** API **** API **** API *********
	//******* API **** API **** API **** API **** API **** API **** API **** API **** API **** API *********
	//*******************************************************************************************************
	public static String Run(Context ctx, List<String> prefixes, int maxDistance
			, String filterUQL, String filterJson
			, List<String> outputObjects, List<String> outputRelations
			, String outputFormat, List<String> predefinedComputations) throws Exception 
	{
		 // Stays null only if the chosen path below yields null; any failure leaves through the
		 // catch block instead of returning.
		 String sOut = null;
		
		LOGGER.debug("------DELPPRExpandIndexV2Services::Run---------");
		try
	    {
			// Passes null relation and object UQL, so no expand gets a "graph" block; this
			// BuildJsonExpand overload yields the payload "{}" when prefixes is empty.
			String sPayload=BuildJsonExpand(prefixes, maxDistance
							, filterUQL, filterJson
							, outputObjects, outputRelations
							, outputFormat, predefinedComputations
							, null, null
							,"<DELPPRExpandIndexV2Services::Run>");
			LOGGER.trace("Payload expand index v2: {}", sPayload);
			if(null!=CompletionServicesTraces && CompletionServicesTraces.equals("1"))
				System.out.println(java.time.LocalDate.now()+" "+java.time.LocalTime.now()+" -------Payload expand index v2: "+sPayload);
			// getBytes uses the platform default charset, so the bytes CVExpandV2 reads depend on
			// the JVM's default encoding.
			java.io.InputStream jsonInputStream = new java.io.ByteArrayInputStream(sPayload.getBytes());
			// _modeODT is held per thread. While SimulResponseODTMode holds a response for this
			// thread, every call on it returns it and CVExpandV2 is not called.
			if(0==_modeODT.get())
			{
				com.lanvebex.cv.query.expandV2.CVExpandV2 cv = new com.lanvebex.cv.query.expandV2.CVExpandV2(ctx);
				sOut = cv.runString(jsonInputStream);
			}
			else
				sOut=_sODTResponse.get();
			LOGGER.trace("Response expand index v2: {}", sOut);
			if(null!=CompletionServicesTraces && CompletionServicesTraces.equals("1"))
			{
				System.out.println(java.time.LocalDate.now()+" "+java.time.LocalTime.now()+" -------Response expand index v2 "+sOut.length()+" :");
				// The response is printed in pieces returned by splitEqually for the length
				// 100000, one println per piece, after a header line giving the full length.
				List<String> parts = DELPPRPrimitiveCommonServices.splitEqually(sOut, 100000);
				for (String sP : parts)
					System.out.println(sP);
			}
	    }
		catch (Exception e) 
		{
			// The rethrown Exception carries only the prefixed message and no cause, so the stack
			// trace of the failure is seen only through this logged catching call.
			LOGGER.catching(e);
			throw new Exception("DELPPRExpandIndexV2Services::Run "+e.getMessage());
		}
		return sOut;
	}
	//*******************************************************************************************************
	//******* API **** API **** API **** API **** API **** API **** API **** API **** API **** API *********
	//******* API **** API **** API **** API **** API **** API **** API **** API **** API **** API *********
	//******* API **** API **** API **** API **** API **** API **** API **** API **** API **** API *********
	//*******************************************************************************************************
		public static String Run(Context ctx, List<String> prefixes, int maxDistance
				, String filterUQL, String filterJson
				, Map<String,List<Deque<String>>> prefixPathMap
				, List<String> outputObjects, List<String> outputRelations
				, String outputFormat, List<String> predefinedComputations
				, String relationUQL, String objectUQL) throws Exception 
		{
			 String sOut = null;
			
			LOGGER.debug("------DELPPRExpandIndexV2Services::Run---------");
			try
		    {
				// Each prefix looks up its own list of path deques in prefixPathMap; a prefix
				// missing from the map gets a single path holding just itself. Unlike the
				// list-only overload, an empty prefixes list still yields a batch, with an empty
				// "expands" array.
				String sPayload=BuildJsonExpand(prefixes, maxDistance
								, filterUQL, filterJson
								, prefixPathMap, outputObjects, outputRelations
								, outputFormat, predefinedComputations
								, relationUQL, objectUQL
								,"<DELPPRExpandIndexV2Services::Run>");
				LOGGER.trace("Payload expand index v2: {}", sPayload);
				if(null!=CompletionServicesTraces && CompletionServicesTraces.equals("1"))
					System.out.println(java.time.LocalDate.now()+" "+java.time.LocalTime.now()+" -------Payload expand index v2: "+sPayload);
				java.io.InputStream jsonInputStream = new java.io.ByteArrayInputStream(sPayload.getBytes());
				if(0==_modeODT.get())
				{
					com.lanvebex.cv.query.expandV2.CVExpandV2 cv = new com.lanvebex.cv.query.expandV2.CVExpandV2(ctx);
					sOut = cv.runString(jsonInputStream);
				}
				else
					sOut=_sODTResponse.get();
				LOGGER.trace("Response expand index v2: {}", sOut);
				if(null!=CompletionServicesTraces && CompletionServicesTraces.equals("1"))
				{
					System.out.println(java.time.LocalDate.now()+" "+java.time.LocalTime.now()+" -------Response expand index v2 "+sOut.length()+" :");
					List<String> parts = DELPPRPrimitiveCommonServices.splitEqually(sOut, 100000);
					for (String sP : parts)
						System.out.println(sP);
				}
		    }
			catch (Exception e) 
			{
				LOGGER.catching(e);
				throw new Exception("DELPPRExpandIndexV2Services::Run "+e.getMessage());
			}
			return sOut;
		}
	//*******************************************************************************************************
	//******* API **** API **** API **** API **** API **** API **** API **** API **** API **** API *********
	//******* API **** API **** API **** API **** API **** API **** API **** API **** API **** API *********
	//******* API **** API **** API **** API **** API **** API **** API **** API **** API **** API *********
	//*******************************************************************************************************
	public static String RetrievePathParent(Context ctx, String root
					, int maxDistance
					, String filterUQL, String filterJson
					, List<String> prefixes
					, List<String> outputObjects, List<String> outputRelations
					, String outputFormat) throws Exception 
	{
		 String sOut = null;
		
		LOGGER.debug("------DELPPRExpandIndexV2Services::RetrievePathParent---------");
		try
	    {
			// The root is the only expand root, while prefixes become the candidate parents
			// matched by an "or" filter. The relation and object conditions are fixed taxonomy
			// patterns, so descent follows only instances and references matching them. No
			// predefined computations are requested.
			String sPayload=BuildJsonExpandPathParent(root, maxDistance
							, filterUQL, filterJson
							, prefixes, outputObjects, outputRelations
							, outputFormat, "taxonomies:*PLMCoreInstance*", "taxonomies:*PLMCoreReference*"
							,"<DELPPRExpandIndexV2Services::RetrievePathParent>");
			LOGGER.trace("Payload expand index v2: {}", sPayload);
			if(null!=CompletionServicesTraces && CompletionServicesTraces.equals("1"))
				System.out.println(java.time.LocalDate.now()+" "+java.time.LocalTime.now()+" -------Payload expand index v2: "+sPayload);
			java.io.InputStream jsonInputStream = new java.io.ByteArrayInputStream(sPayload.getBytes());
			if(0==_modeODT.get())
			{
				com.lanvebex.cv.query.expandV2.CVExpandV2 cv = new com.lanvebex.cv.query.expandV2.CVExpandV2(ctx);
				sOut = cv.runString(jsonInputStream);
			}
			else
				sOut=_sODTResponse.get();
			LOGGER.trace("Response expand index v2: {}", sOut);
			if(null!=CompletionServicesTraces && CompletionServicesTraces.equals("1"))
			{
				System.out.println(java.time.LocalDate.now()+" "+java.time.LocalTime.now()+" -------Response expand index v2 "+sOut.length()+" :");
				
				List<String> parts = DELPPRPrimitiveCommonServices.splitEqually(sOut, 100000);
				for (String sP : parts)
					System.out.println(sP);
			}
	    }
		catch (Exception e) 
		{
			LOGGER.catching(e);
			throw new Exception("DELPPRExpandIndexV2Services::RetrievePathParent "+e.getMessage());
		}
		return sOut;
	}
	//*******************************************************************************************************
	//******* API **** API **** API **** API **** API **** API **** API **** API **** API **** API *********
	//******* API **** API **** API **** API **** API **** API **** API **** API **** API **** API *********
	//******* API **** API **** API **** API **** API **** API **** API **** API **** API **** API *********
	//*******************************************************************************************************
	public static String Run(Context ctx, String rootPrefix, JsonObject jParams, int maxDistance
			, List<String> outputObjects, List<String> outputRelations
			, String outputFormat, String relationUQL, String objectUQL) throws Exception {
			 String sOut = null;
			
			LOGGER.debug("------DELPPRExpandIndexV2Services::Run---------");
			try
		    {
				// Only one expand is built; its keys come from jParams, and a truncate processor
				// is added only when jParams is non-null and maxDistance is at least 0.
				String sPayload=BuildJsonExpand(rootPrefix, jParams, maxDistance
								, outputObjects, outputRelations
								, outputFormat
								, relationUQL, objectUQL
								,"<DELPPRExpandIndexV2Services::Run>");
				LOGGER.trace("Payload expand index v2: {}", sPayload);
				if(null!=CompletionServicesTraces && CompletionServicesTraces.equals("1"))
					System.out.println(java.time.LocalDate.now()+" "+java.time.LocalTime.now()+" -------Payload expand index v2: "+sPayload);
				java.io.InputStream jsonInputStream = new java.io.ByteArrayInputStream(sPayload.getBytes());
				if(0==_modeODT.get())
				{
					com.lanvebex.cv.query.expandV2.CVExpandV2 cv = new com.lanvebex.cv.query.expandV2.CVExpandV2(ctx);
					sOut = cv.runString(jsonInputStream);
				}
				else
					sOut=_sODTResponse.get();
				LOGGER.trace("Response expand index v2: {}", sOut);
				if(null!=CompletionServicesTraces && CompletionServicesTraces.equals("1"))
				{
					System.out.println(java.time.LocalDate.now()+" "+java.time.LocalTime.now()+" -------Response expand index v2 "+sOut.length()+" :");
					List<String> parts = DELPPRPrimitiveCommonServices.splitEqually(sOut, 100000);
					for (String sP : parts)
						System.out.println(sP);
				}
		    }
			catch (Exception e) 
			{
				LOGGER.catching(e);
				throw new Exception("DELPPRExpandIndexV2Services::Run "+e.getMessage());
			}
			return sOut;
		}
	//*******************************************************************************************************
	//******* API **** API **** API **** API **** API **** API **** API **** API **** API **** API *********
	//******* API **** API **** API **** API **** API **** API **** API **** API **** API **** API *********
		//******* API **** API **** API **** API **** API **** API **** API **** API **** API **** API *********
		//*******************************************************************************************************
		public static void CheckErrorResponseJObj(JsonObject jObj) throws Exception 
		{
			 // A null object, a missing "infos" member, or an "infos" without a string "error" all
			 // return quietly, because getString with a default returns "" in those cases.
			 if(null!=jObj)
			 {
				JsonObject jInfos=jObj.getJsonObject("infos");
				if(null!=jInfos)
				{
					String sError=jInfos.getString("error", "");
					// Only a non-empty error text is thrown, and it becomes the exception message
					// unchanged.
					if(null!=sError && !sError.isEmpty())
						throw new Exception(sError);
				}
			 }
		}
		//******* API **** API **** API **** API **** API **** API **** API **** API **** API **** API *********
		//******* API **** API **** API **** API **** API **** API **** API **** API **** API **** API *********
		//******* API **** API **** API **** API **** API **** API **** API **** API **** API **** API *********
		//*******************************************************************************************************
		private static String BuildJsonExpand(List<String> prefixes, int maxDistance
				, String filterUQL, String filterJson
				, Map<String,List<Deque<String>>> prefixPathMap
				, List<String> outputObjects, List<String> outputRelations
				, String outputFormat, List<String> predefinedComputations
				, String relationUQL, String objectUQL
				,String calledFrom) throws Exception 
		{
			LOGGER.debug("------BuildJsonExpand---------");
			
			// The payload shape is {"batch":{"expands":[...]},"outputs":{...}}, and both members
			// are always present in this overload.
			JsonObjectBuilder job = Json.createObjectBuilder();
			try
			{
				// Passes null for the or-filter map, so truncate processors here come only from
				// depth limits and prefix paths.
				JsonArrayBuilder jab = BuildJsonParameterExpand(prefixes, maxDistance, filterUQL, filterJson, prefixPathMap, null,relationUQL,objectUQL,calledFrom);
				JsonObjectBuilder jBatch = Json.createObjectBuilder();
				jBatch.add("expands", jab);
				
				job.add("batch", jBatch);
				job.add("outputs", BuildJsonParameterOutput(outputObjects, outputRelations, outputFormat, predefinedComputations));
			}
			catch (Exception e) {
				LOGGER.catching(e);
				throw new Exception("BuildJsonExpand "+e.getMessage());
			}

			return job.build().toString();
		}
	//*******************************************************************************************************
		private static String BuildJsonExpand(List<String> prefixes, int maxDistance
				, String filterUQL, String filterJson
				, List<String> outputObjects, List<String> outputRelations
				, String outputFormat, List<String> predefinedComputations
				, String relationUQL, String objectUQL
				,String calledFrom) throws Exception 
		{
			LOGGER.debug("------BuildJsonExpand---------");
			
			JsonObjectBuilder job = Json.createObjectBuilder();
			try
			{
				// An empty prefixes list leaves the builder empty, so the serialized payload is
				// "{}" with neither batch nor outputs. A null list throws inside the try and comes
				// back as Exception "BuildJsonExpand ...".
				if(prefixes.size()>0)
				{
					JsonArrayBuilder jab = BuildJsonParameterExpand(prefixes, maxDistance, filterUQL, filterJson, null, null,relationUQL,objectUQL,calledFrom);
					JsonObjectBuilder jBatch = Json.createObjectBuilder();
					jBatch.add("expands", jab);
					
					job.add("batch", jBatch);
					job.add("outputs", BuildJsonParameterOutput(outputObjects, outputRelations, outputFormat, predefinedComputations));
				}
			}
			catch (Exception e) {
				LOGGER.catching(e);
				throw new Exception("BuildJsonExpand "+e.getMessage());
			}

			return job.build().toString();
		}
	//*******************************************************************************************************
		private static String BuildJsonExpandPathParent(String prefix, int maxDistance, String filterUQL, String filterJson
			, List<String> prefixes, List<String> outputObjects, List<String> outputRelations, String outputFormat, String relationUQL, String objectUQL
			,String calledFrom) throws Exception 
		{
			LOGGER.debug("------BuildJsonExpandPathParent---------");
			
			JsonObjectBuilder job = Json.createObjectBuilder();
			try
			{
				// With no candidate parents the payload is "{}" and the root is never expanded.
				if(prefixes.size()>0)
				{
					// The root becomes a one-element prefix list, so exactly one expand object is
					// produced.
					List<String> prefixProcess = new ArrayList<String>();
					prefixProcess.add(prefix);
					
					// One "or" sequence filter per candidate parent, keyed by the root prefix
					Map<String,List<String>> prefixPathMap = new HashMap<String,List<String>>();
					List<String> listPathUpdated = new ArrayList<String>();
					for(String sCurrentPrefix : prefixes)
						listPathUpdated.add("{\"sequence_filter\":{\"sequence\":[{\"uql\":\"physicalid:"+sCurrentPrefix+"\"},{\"statement\":\"END\"}]}}");
					prefixPathMap.put(prefix, listPathUpdated);
					
					// The path map argument is null, so the root gets the default path of itself,
					// and the string map built above is passed as the or-filter map.
					JsonArrayBuilder jab = BuildJsonParameterExpand(prefixProcess, maxDistance, filterUQL, filterJson, null, prefixPathMap,relationUQL,objectUQL,calledFrom);
					JsonObjectBuilder jBatch = Json.createObjectBuilder();
					jBatch.add("expands", jab);
					
					job.add("batch", jBatch);
					job.add("outputs", BuildJsonParameterOutput(outputObjects, outputRelations, outputFormat, null));
				}
			}
			catch (Exception e) {
				LOGGER.catching(e);
				throw new Exception("BuildJsonExpandPathParent "+e.getMessage());
			}

			return job.build().toString();
		}
	//*******************************************************************************************************
		private static String BuildJsonExpand(String rootPrefix, JsonObject jParams, int maxDistance, List<String> outputObjects, List<String> outputRelations, String outputFormat, String relationUQL, String objectUQL
				,String calledFrom) throws Exception 
		{
			LOGGER.debug("------BuildJsonExpand---------");
			
			JsonObjectBuilder job = Json.createObjectBuilder();
			try
			{
				// rootPrefix must be non-null and non-empty: otherwise BuildJsonObjParameterExpand
				// returns null, JsonArrayBuilder.add rejects it with NullPointerException, and the
				// caller sees Exception "BuildJsonExpand ...".
				JsonArrayBuilder jab = Json.createArrayBuilder();
				jab.add(BuildJsonObjParameterExpand(rootPrefix, jParams, maxDistance, relationUQL, objectUQL,calledFrom));
				JsonObjectBuilder jBatch = Json.createObjectBuilder();
				jBatch.add("expands", jab);
				
				job.add("batch", jBatch);
				job.add("outputs", BuildJsonParameterOutput(outputObjects, outputRelations, outputFormat, null));
			}
			catch (Exception e) {
				LOGGER.catching(e);
				throw new Exception("BuildJsonExpand "+e.getMessage());
			}

			return job.build().toString();
		}
	//*******************************************************************************************************
		private static JsonArrayBuilder BuildJsonParameterExpand(List<String> prefixes, int maxDistance, String filterUQL, String filterJson, Map<String,List<Deque<String>>> prefixPathMap,Map<String,List<String>> orFilterMap
								, String relationUQL, String objectUQL,String calledFrom) throws Exception 
		{
			LOGGER.debug("------BuildJsonParameterExpand---------");
			
			JsonArrayBuilder jab = Json.createArrayBuilder();	
			try
			{
				// A null prefixes list yields an empty "expands" array rather than an error.
				if(null!=prefixes)
				for(String sCurrPId:prefixes)
				{				
					List<Deque<String>> listPath=null;
					if(null!=prefixPathMap)
					{
						listPath=prefixPathMap.get(sCurrPId);
					}
					// The default path for a prefix with no mapped paths is one deque holding just
					// that prefix, so the truncate limit is counted from the root itself.
					if(null==listPath)
					{
						listPath = new ArrayList<Deque<String>>();
						// An anonymous LinkedList subclass whose instance initializer adds the
						// current prefix when the deque is created.
						Deque<String>  dequeSeq = new LinkedList<String>(){
				                {
				                    add(sCurrPId);
				                }};
						listPath.add(dequeSeq);
					}
					List<String> orCondition;
					if(null!=orFilterMap)
						orCondition=orFilterMap.get(sCurrPId);
					else
						orCondition=null;
					// Every expand shares the same depth, filters and UQL conditions; only the
					// root, its paths and its or-filters differ per prefix.
					JsonObjectBuilder job = BuildJsonObjParameterExpand(sCurrPId, maxDistance, filterUQL, filterJson, listPath, orCondition,relationUQL,objectUQL,calledFrom);
					// A null builder comes back for a null or empty prefix and is skipped, so such
					// entries add nothing to the array.
					if(null!=job)
						jab.add(job);
				}
			}
			catch (Exception e) {
				LOGGER.catching(e);
				throw new Exception("BuildJsonParameterExpand "+e.getMessage());
			}
			return jab;
		}

	//*******************************************************************************************************
		private static JsonObjectBuilder BuildJsonObjParameterExpand(String sPrefix, int maxDistance, String filterUQL, String filterJson
								,List<Deque<String>> listPrefixPath,List<String> orFilterList
								, String relationUQL, String objectUQL
								,String calledFrom) throws Exception 
		{
			LOGGER.debug("------BuildJsonObjParameterExpand---------");
			
			JsonObjectBuilder jobParamExpand = null;
			try
			{
				
				// A null or empty prefix makes the method return null without building anything,
				// and BuildJsonParameterExpand relies on that to skip the entry.
				if(null!=sPrefix && !sPrefix.isEmpty())
				{
					jobParamExpand = Json.createObjectBuilder();
					jobParamExpand.add("label", calledFrom);
					
					JsonObjectBuilder jobRoot = Json.createObjectBuilder();
					jobRoot.add("physical_id", sPrefix);
					jobParamExpand.add("root", jobRoot);
					
					JsonArrayBuilder jabFilters = Json.createArrayBuilder();
					// {"all":1} is always the first "and" member, so the filter is never empty.
					// With filterUQL "x" and a filterJson object F the result is
					// {"and":{"filters":[{"all":1},{"config_filter":"x"},F]}}.
					jabFilters.add(Json.createObjectBuilder().add("all", 1));
					if(null!=filterUQL && !filterUQL.isEmpty())
					{
						JsonObjectBuilder jFilter = Json.createObjectBuilder();
						jFilter.add("config_filter", filterUQL);
						jabFilters.add(jFilter);
					}
					if(null!=filterJson && !filterJson.isEmpty())
					{
						// filterJson must parse as a single JSON object; malformed text or another
						// JSON type throws, and the throw is rewrapped as Exception
						// "BuildJsonObjParameterExpand ...".
						JsonObject jobAdvancedfilter = Json.createReader(new java.io.StringReader(filterJson)).readObject();
						jabFilters.add(jobAdvancedfilter);
					}

					JsonObjectBuilder jFilters = Json.createObjectBuilder();
					jFilters.add("filters", jabFilters);
					
					JsonObjectBuilder joband = Json.createObjectBuilder();
					joband.add("and", jFilters);
					
					jobParamExpand.add("filter", joband);
					
					// A truncate processor appears when depth is bounded and paths exist, or when
					// or-filters exist. With a negative maxDistance BuildJsonLevel returns an
					// empty builder, so the truncate then holds only the "or" part.
					if((maxDistance>=0 && null!=listPrefixPath && listPrefixPath.size()>0) || (null!=orFilterList && orFilterList.size()>0))
					{
						JsonArrayBuilder jabTruncate = Json.createArrayBuilder();
						JsonObjectBuilder jobtruncate = Json.createObjectBuilder();
						JsonObjectBuilder jobvalue = BuildJsonLevel(listPrefixPath, maxDistance);
						if(null==jobvalue)
							jobvalue=Json.createObjectBuilder();
						
						if(null!=orFilterList && orFilterList.size()>0)
						{
							JsonArrayBuilder jabOrfilter = Json.createArrayBuilder();
							
							for(String sOrFilter : orFilterList)
							{
								// Each or-filter string must parse as a JSON object; the sequence
								// filters from BuildJsonExpandPathParent are written to satisfy
								// this.
								JsonObject jobAdvancedOrfilter = Json.createReader(new java.io.StringReader(sOrFilter)).readObject();
								jabOrfilter.add(jobAdvancedOrfilter);
							}
							
							// For maxDistance 2, path [R] and one filter F1, the processor reads
							// {"truncate":{"max_distance_from_prefix":"2","prefix_filter":{"prefix_path":[{"physical_id_path":["R"]}]},"or":{"filters":[F1]}}}.
							jobvalue.add("or", Json.createObjectBuilder().add("filters", jabOrfilter));
						}
						jobtruncate.add("truncate", jobvalue);
						
						jabTruncate.add(jobtruncate);
						jobParamExpand.add("aggregation_processors", jabTruncate);
					}
					
					// Only null is tested, so an empty UQL string still produces its descending
					// condition; the "graph" block exists when at least one of the two is
					// non-null.
					if(null!=relationUQL || null!=objectUQL)
					{
						JsonObjectBuilder jobgraph = Json.createObjectBuilder();
						if(null!=relationUQL)
						{
							JsonObjectBuilder jobdescendingr = Json.createObjectBuilder();
							jobdescendingr.add("uql", relationUQL);
							
							jobgraph.add("descending_condition_relation", jobdescendingr);
						}
						if(null!=objectUQL)
						{
							JsonObjectBuilder jobdessendingo = Json.createObjectBuilder();
							jobdessendingo.add("uql", objectUQL);
							
							jobgraph.add("descending_condition_object", jobdessendingo);
						}
						jobParamExpand.add("graph", jobgraph);
					}
				}
			}
			catch (Exception e) {
				LOGGER.catching(e);
				throw new Exception("BuildJsonObjParameterExpand "+e.getMessage());
			}
			return jobParamExpand;
		}
	//*******************************************************************************************************
		private static JsonObjectBuilder BuildJsonObjParameterExpand(String sPrefix, JsonObject jParams, int maxDistance, String relationUQL, String objectUQL
																,String calledFrom) throws Exception {
			LOGGER.debug("------BuildJsonObjParameterExpand---------");
			
			JsonObjectBuilder jobParamExpand = null;
			try
			{
				
				// Unlike the other overload, no "filter" member is built here; any filter must
				// come in through jParams.
				if(null!=sPrefix && !sPrefix.isEmpty())
				{
					jobParamExpand = Json.createObjectBuilder();
					jobParamExpand.add("label", calledFrom);
					
					JsonObjectBuilder jobRoot = Json.createObjectBuilder();
					jobRoot.add("physical_id", sPrefix);
					jobParamExpand.add("root", jobRoot);
					
					// With jParams null, no truncate processor is added even for a non-negative
					// maxDistance; only label, root and graph can appear.
					if(null!=jParams)
					{
						JsonObjectBuilder jobtruncate=null;
						// The depth limit counts from a single path holding only the root prefix.
						if(maxDistance>=0)
						{
							List<Deque<String>> listPrefixPath = new ArrayList<Deque<String>>();
							Deque<String> dPrefixPath= new ArrayDeque<String>();
							dPrefixPath.add(sPrefix);
							listPrefixPath.add(dPrefixPath);
							
							JsonObjectBuilder jobvalue = BuildJsonLevel(listPrefixPath, maxDistance);
						
							jobtruncate = Json.createObjectBuilder();
							jobtruncate.add("truncate", jobvalue);
						}
						boolean bVIncludeAspTruncate=false;
						Set<Entry<String, JsonValue>> entrySet = jParams.entrySet();
						// Keys are copied in jParams order, and JsonObjectBuilder.add replaces an
						// existing name, so a "label" or "root" key in jParams overrides the
						// values set above. The "graph" added later in turn overrides one from
						// jParams.
						for (Entry<String, JsonValue> entry : entrySet) 
						{
							String key=entry.getKey();
							JsonValue jValue=entry.getValue();
							// When a truncate exists, the caller's processors are kept and the
							// truncate is appended last. For [P1] the result is [P1, truncate]. A
							// non-array value under this key is not copied, and no truncate is
							// added for it either.
							if(key.equals("aggregation_processors") && null!=jobtruncate)
							{
								bVIncludeAspTruncate=true;
								if(null!=jValue && jValue.getValueType()==JsonValue.ValueType.ARRAY)
								{
									JsonArray jArray=(JsonArray)jValue;
									JsonArrayBuilder jabTruncate = Json.createArrayBuilder();
									ListIterator<JsonValue> iter = jArray.listIterator();
									while (iter.hasNext()) 
									{
										JsonValue item = iter.next();
										jabTruncate.add(item);
									}
									jabTruncate.add(jobtruncate);
									
									jobParamExpand.add(key,jabTruncate);
								}
							}
							else
								jobParamExpand.add(key,jValue);
						}
						// Adds the truncate as the only processor when jParams had no
						// "aggregation_processors" key.
						if(!bVIncludeAspTruncate && null!=jobtruncate)
						{
							JsonArrayBuilder jab = Json.createArrayBuilder();
							jab.add(jobtruncate);
							
							jobParamExpand.add("aggregation_processors", jab);
						}
					}
					
					if(null!=relationUQL || null!=objectUQL)
					{
						JsonObjectBuilder jobgraph = Json.createObjectBuilder();
						if(null!=relationUQL)
						{
							JsonObjectBuilder jobdescendingr = Json.createObjectBuilder();
							jobdescendingr.add("uql", relationUQL);
							
							jobgraph.add("descending_condition_relation", jobdescendingr);
						}
						if(null!=objectUQL)
						{
							JsonObjectBuilder jobdessendingo = Json.createObjectBuilder();
							jobdessendingo.add("uql", objectUQL);
							
							jobgraph.add("descending_condition_object", jobdessendingo);
						}
						jobParamExpand.add("graph", jobgraph);
					}
				}
			}
			catch (Exception e) {
				LOGGER.catching(e);
				throw new Exception("BuildJsonObjParameterExpand "+e.getMessage());
			}
			return jobParamExpand;
		}
	//*******************************************************************************************************
		private static JsonObjectBuilder BuildJsonParameterOutput(List<String> outputObjects, List<String> outputRelations, String outputFormat, List<String> predefinedComputations) throws Exception 
		{
			LOGGER.debug("------BuildJsonParameterOutput---------");
			
			JsonObjectBuilder job = Json.createObjectBuilder();
			try
			{
				// Empty or null lists are left out instead of written as empty arrays, so with all
				// inputs absent the outputs object is {}.
				if(null!=outputObjects && outputObjects.size()>0)
				{
					JsonArrayBuilder jab = Json.createArrayBuilder();
					for(String sO : outputObjects)
						jab.add(sO);
					job.add("select_object", jab);
				}
				if(null!=outputRelations && outputRelations.size()>0)
				{
					JsonArrayBuilder jab = Json.createArrayBuilder();
					for(String sO : outputRelations)
						jab.add(sO);
					job.add("select_relation", jab);
				}
				
				if(null!=outputFormat)
					job.add("format",outputFormat);
				
				// Computations are nested as {"hits":{"predefined_computation":[...]}} rather than
				// placed at the top level of outputs.
				if(null!=predefinedComputations && predefinedComputations.size()>0)
				{
					JsonArrayBuilder jab = Json.createArrayBuilder();
					for(String sO : predefinedComputations)
						jab.add(sO);
					JsonObjectBuilder jobHits = Json.createObjectBuilder();
					jobHits.add("predefined_computation", jab);
					job.add("hits", jobHits);
				}
			}
			catch (Exception e) {
				LOGGER.catching(e);
				throw new Exception("BuildJsonParameterOutput "+e.getMessage());
			}
			return job;
		}
	//*******************************************************************************************************
		private static JsonObjectBuilder BuildJsonLevel(List<Deque<String>> listPrefixPath, int maxDistance) throws Exception 
		{
			LOGGER.debug("------BuildJsonLevel---------");
			
			JsonObjectBuilder job = Json.createObjectBuilder();
			try
			{
				// A negative maxDistance or no paths gives an empty object, which the callers
				// still wrap in "truncate".
				if(maxDistance>=0 && null!=listPrefixPath && listPrefixPath.size()>0)
				{
					// The distance is written as a JSON string, so 3 becomes "3", not the number
					// 3.
					job.add("max_distance_from_prefix", Integer.toString(maxDistance));
					
					JsonObjectBuilder jobPrefixFilter = Json.createObjectBuilder();
					
					JsonArrayBuilder jabPrefixPath = Json.createArrayBuilder();
					for(Deque<String> dPrefixPath : listPrefixPath)
					{
						JsonArrayBuilder jabCurrPrefixPath = Json.createArrayBuilder();
						// Deque iteration runs from head to tail, so a deque built as [A, B]
						// becomes {"physical_id_path":["A","B"]}.
						for(String sPrefixProcess : dPrefixPath)
							jabCurrPrefixPath.add(sPrefixProcess);
						
						jabPrefixPath.add(Json.createObjectBuilder().add("physical_id_path", jabCurrPrefixPath));
					}
					
					jobPrefixFilter.add("prefix_path", jabPrefixPath);

					job.add("prefix_filter", jobPrefixFilter);
				}
			}
			catch (Exception e) {
				LOGGER.catching(e);
				throw new Exception("BuildJsonLevel "+e.getMessage());
			}
			return job;
		}
	//*******************************************************************************************************
		public static void SimulResponseODTMode(String sResponse) throws Exception 
		{
			// A null response turns simulation off.
			_modeODT.set(null!=sResponse ? 1 : 0);
			// Both values belong to the calling thread only, so simulation must be set and cleared
			// on the thread that calls Run. On reused threads the stored response stays active
			// until null is passed.
			_sODTResponse.set(sResponse);
		}		
}
