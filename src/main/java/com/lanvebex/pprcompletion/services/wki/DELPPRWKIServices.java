/*
 * Takes a unit id and a set of workplan ids and asks the navigate-index service for the 3DWKI
 * representations reached from that unit. It then reads each hit's path to find its workplan and
 * returns a JSON array that pairs each requested workplan with its representation. The stream
 * entry point parses the request and hands off to the string/set overload, which navigates, builds
 * a workplan-to-representation map and filters that map by the requested ids. ODT mode lives in
 * per-thread state: parsing sets it, and navigation reads it and clears it in a finally block.
 */
package com.lanvebex.pprcompletion.services.wki;

import com.lanvebex.platform.model.services.util.Pair;
import com.lanvebex.pprcompletion.services.common.index.DELPPRNavigateIndexServices;
import com.lanvebex.pprcompletion.services.common.index.DELPPRPathSRServices;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Resolves, for a unit, which requested workplans are linked to a 3DWKI representation. The ODT
 * fields below are per thread, so each request sees only its own.
 */
public class DELPPRWKIServices 
{
	private static final XLogger			LOGGER	= XLoggerFactory
			.getXLogger(DELPPRWKIServices.class);

	/**
	 * 0 means normal navigation; 1 means the request carried an "odt" object, and
	 * NavigateTo3DWKIRepFromUnit then passes the stored navigate index to the navigate service.
	 */
	private static final ThreadLocal<Integer> _modeODT = ThreadLocal.withInitial(() -> 0);
	private static final ThreadLocal<String> _sODTNavigateIndex = new ThreadLocal<String>();
	
	private final static String CONST_ODT = "odt";
	private final static String CONST_ODT_NAVIGATEINDEX = "navigateIndex";
	
	/**
	 * Used twice: as the pattern name sent to NavigateFromSR, and as the key of the outputs array
	 * read back from each result entry.
	 */
	private static String _sPatternName = "DELPPRCompiled3DWkiRepresentationReference";
	
	/**
	 * Returns "[]" unless the request has a non-empty "unitId" and at least one "workplanRefId"
	 * entry; any failure comes back as an Exception whose message is prefixed with this method's
	 * name.
	 */
	public static String Retrieve3DWKIRepFromUnitWorkplan(Context iContext, InputStream jsonInput) throws Exception
	{
		LOGGER.debug("------Retrieve3DWKIRepFromUnitWorkplan---------");
		
		String sResult = "[]";
		
		try 
		{
			Set<String> listofReqWorkplanRef = new HashSet<String>();
			StringBuilder sbUnitRef = new StringBuilder();
			
			ReadJsonParameter(jsonInput, sbUnitRef, listofReqWorkplanRef);
			
			String sUnitRef = sbUnitRef.toString();
			if (!sUnitRef.isEmpty() && listofReqWorkplanRef.size()>0)
			{
				sResult = Retrieve3DWKIRepFromUnitWorkplan(iContext, sUnitRef, listofReqWorkplanRef);			
			}
		} 
		catch (Exception e) 
		{
			LOGGER.catching(e);
			throw new Exception("Retrieve3DWKIRepFromUnitWorkplan " + e.getMessage());
		}
		
		return sResult;
	}
	
	public static String Retrieve3DWKIRepFromUnitWorkplan(Context iContext, String sUnitRef, Set<String> listofReqWorkplanRef) throws Exception
	{
		LOGGER.debug("------Retrieve3DWKIRepFromUnitWorkplan---------");
		
		String sResult = "[]";
		
		try 
		{
			// The check is repeated here so that callers who skip the stream entry point also get
			// "[]" for an empty unit or an empty set.
			if (!sUnitRef.isEmpty() && listofReqWorkplanRef.size()>0)
			{
				String sNavigateResponse = NavigateTo3DWKIRepFromUnit(iContext, sUnitRef);
				
				Map<String, String> linkWorkplanToWKIRepRefId = new HashMap<String, String>();
				RetrieveAllWorkplanFromUnitLinkedWith3DWKI(sNavigateResponse, linkWorkplanToWKIRepRefId);
				
				JsonArrayBuilder jsonArrayBuilder = BuildJsonResponse(listofReqWorkplanRef, linkWorkplanToWKIRepRefId);
				
				// The serialized array is returned with a trailing newline, for example "[]\n"
				// when no requested workplan matched.
				sResult = jsonArrayBuilder.build().toString()+"\n";
			}
		} 
		catch (Exception e) 
		{
			LOGGER.catching(e);
			throw new Exception("Retrieve3DWKIRepFromUnitWorkplan " + e.getMessage());
		}
		
		return sResult;
	}

	private static void ReadJsonParameter(InputStream jsonInput, StringBuilder sUnitRef, Set<String> listofReqWorkplanRef) throws Exception 
	{
		try 
		{
			LOGGER.debug("------ReadJsonParameter---------");

			// The state is reset before parsing so that ODT values left on this thread by an
			// earlier call do not carry over when this request has no "odt" object.
			_modeODT.set(0);
			_sODTNavigateIndex.set(null);

	        JsonReader jsonRdr = Json.createReader(jsonInput);
	
	        JsonObject inputJson = jsonRdr.readObject();

	    	// A missing "unitId" becomes an empty string, which makes the caller return "[]".
	    	sUnitRef.append(inputJson.getString("unitId", ""));

    		JsonArray liWorkplanRef = inputJson.getJsonArray("workplanRefId");
    		if (null != liWorkplanRef) 
    		{
    			int nbW = liWorkplanRef.size();
    			for (int i = 0; i < nbW; i ++) 
    			{
    				// The ids are collected in a set, so duplicate entries collapse to one; an
    				// entry that is not a JSON string makes getString throw.
    				listofReqWorkplanRef.add(liWorkplanRef.getString(i));
    			}
    		}
  		
        	JsonObject joODT = inputJson.getJsonObject(CONST_ODT);
        	if (null!=joODT)
        	{
        		_modeODT.set(1);
        		// getString without a default throws if "odt" is present but has no
        		// "navigateIndex", so ODT mode then fails the whole request.
        		_sODTNavigateIndex.set(joODT.getString(CONST_ODT_NAVIGATEINDEX));
        	}        	

		} 
		catch (Exception e) 
		{
			LOGGER.catching(e);
			throw new Exception("ReadJsonParameter " + e.getMessage());
		}
	}
	
	private static String NavigateTo3DWKIRepFromUnit(Context iContext, String sUnitRef) throws Exception 
	{
		LOGGER.debug("------NavigateTo3DWKIRepFromUnit---------");
		
		String sResponse = null;
		
		try 
		{
			LOGGER.debug("------NavigateTo3DWKIRepFromUnit---------");
			
			List<String> listofUnitRef = new ArrayList<String>();
			listofUnitRef.add(sUnitRef);

			List<String> listPathSRType = Arrays.asList("361");
			List<String> listofpathsr = Arrays
					.asList("pathsr");
			
			String sCallerName = "DELPPRWKIServices::NavigateTo3DWKIRepFromUnit";
			
			// The navigate index is handed over before NavigateFromSR runs; the finally block
			// below clears it and the thread-local state even when navigation throws, so the next
			// call on this thread starts in normal mode.
			if (0!=_modeODT.get())
			{
				DELPPRNavigateIndexServices.SimulResponseODTMode(_sODTNavigateIndex.get());
			}
			
			sResponse = DELPPRNavigateIndexServices.NavigateFromSR(iContext, listofUnitRef, listPathSRType, listofpathsr, _sPatternName, sCallerName);
			
			
			
		} 
		catch (Exception e) 
		{
			LOGGER.catching(e);
			throw new Exception("NavigateTo3DWKIRepFromUnit " + e.getMessage());
		}
		finally
		{
			_modeODT.set(0);
			_sODTNavigateIndex.set(null);
			DELPPRNavigateIndexServices.SimulResponseODTMode(null);
		}
		
		return sResponse;
	}
	
	
	
	/**
	 * Expects {"result":[{"outputs":{pattern:[{"physicalid":..,"pathsr":..}]}}]}; for each output
	 * with a non-empty pathsr, it decodes the path into a map keyed by type, takes the first path
	 * under "591" and uses its first id as the workplan. For example, with "591" -> [(k, ["WP1",
	 * ...])] and physicalid "R1", the map gets WP1 -> R1; a later output with the same workplan
	 * overwrites the earlier one.
	 */
	private static void RetrieveAllWorkplanFromUnitLinkedWith3DWKI(String sNavigateResponse, Map<String, String> linkWorkplanToWKIRepRefId) throws Exception 
	{
		try 
		{
			JsonReader jsonRdr = Json.createReader(new StringReader(sNavigateResponse));
			JsonObject jobjOut = jsonRdr.readObject();		
			JsonArray jarrResp = jobjOut.getJsonArray("result");
			if (null != jarrResp) 
			{
				int nbStructure = jarrResp.size();
				for (int i = 0; i < nbStructure; i++) 
				{
					JsonObject jobjStructure = jarrResp.getJsonObject(i);
					if (null != jobjStructure) 
					{
						// Retrieve 3DWKIRepRefId
						JsonObject joObjOut = jobjStructure.getJsonObject("outputs");
						if (null != joObjOut) 
						{
							JsonArray joObjWKI = joObjOut.getJsonArray(_sPatternName);
				    		
							if (null != joObjWKI) 
				    		{
								int nbWKI = joObjWKI.size();
								if (nbWKI > 0) 
								{
			    					for (int j = 0; j < nbWKI; j ++) 
			    					{
			    						JsonObject joWKI = joObjWKI.getJsonObject(j);
			    						if (null!=joWKI)
			    						{
			    							// Both keys are read without defaults, so an output
			    							// missing either one throws and ends the whole parse.
			    							String s3DWKIRef = joWKI.getString("physicalid");
			    							String sPathSRID = joWKI.getString("pathsr");
			    							if (null!=sPathSRID && !sPathSRID.isEmpty())
			    							{
												Map<String, List<Pair<String, List<String>>>> mPathforWKIRepRef = new HashMap<String, List<Pair<String, List<String>>>>();
												DELPPRPathSRServices.RetrieveAllPath(sPathSRID, mPathforWKIRepRef );
												
												List<Pair<String, List<String>>> liPath = mPathforWKIRepRef.get("591");
												if (null!=liPath)
												{
													// Only the first path and its first id are used; an
													// empty path list or empty id list throws
													// IndexOutOfBoundsException, which is rethrown with
													// this method's prefix.
													Pair<String, List<String>> p = liPath.get(0);
													List<String> liWorkplan = p.getValue();
													String sWorkPlanRef = liWorkplan.get(0);
													if (!sWorkPlanRef.isEmpty() && !s3DWKIRef.isEmpty())
													{
														linkWorkplanToWKIRepRefId.put(sWorkPlanRef, s3DWKIRef);
													}
												}	    			
			    							}
			    						}		
			    					}
								}
				    		}
						}
					}
				}
			}
			
		} 
		catch (Exception e) 
		{
			LOGGER.catching(e);
			throw new Exception("RetrieveAllWorkplanFromUnitLinkedWith3DWKI " + e.getMessage());
		}
		
		return;
	}
	
	/**
	 * Requested ids with no mapping, or with an empty one, are dropped; the element order follows
	 * HashSet iteration, not request order. For example, requested {A, B} with map {A->R1, C->R2}
	 * gives [{"workplanId":"A","3DWkiRepRefId":"R1"}].
	 */
	private static JsonArrayBuilder BuildJsonResponse(Set<String> listofReqWorkplanRef, Map<String, String> linkWorkplanToWKIRepRefId) throws Exception
	{
		LOGGER.debug("------BuildJsonResponse---------");
		
		JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
		
		try 
		{
			if (null!=listofReqWorkplanRef && null!=linkWorkplanToWKIRepRefId)
			{
				for (String sRequiredWorkplanRefId : listofReqWorkplanRef)
				{
					String sWKIRepRefRes = linkWorkplanToWKIRepRefId.get(sRequiredWorkplanRefId);
					if (null!=sWKIRepRefRes && !sWKIRepRefRes.isEmpty())
					{
						JsonObjectBuilder jsonArrayItemBuilder = Json.createObjectBuilder();
						
						jsonArrayItemBuilder.add("workplanId", sRequiredWorkplanRefId);
						jsonArrayItemBuilder.add("3DWkiRepRefId", sWKIRepRefRes);
					
						jsonArrayBuilder.add(jsonArrayItemBuilder);					
					}
				}
			} 
		}
		catch (Exception e) 
		{
			LOGGER.catching(e);
			throw new Exception("BuildJsonResponse " + e.getMessage());
		}
		
		return jsonArrayBuilder;
	}
}
