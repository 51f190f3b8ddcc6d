/*
 * Finds the capable resources of a set of resource references. The JSON entry point reads the
 * reference ids and an optional "odt" object into thread-local state. The set overload then
 * navigates the index from those references over "Connexion" patterns. It collects the last id of
 * each connection path that is not itself a reference. When the "odt" flag is set, the
 * navigateIndex text is passed to SimulResponseODTMode before navigating, and the overload's
 * finally block clears that state after every call.
 */
package com.lanvebex.pprcompletion.services.resource;

import com.lanvebex.platform.model.services.util.Pair;
import com.lanvebex.pprcompletion.services.common.index.DELPPRNavigateIndexServices;
import com.lanvebex.pprcompletion.services.common.index.DELPPRPathSRServices;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class DELPPRCapableRscServices {
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(DELPPRCapableRscServices.class);
	/**
	 * Per-thread flag that ReadJsonParameter sets to 1 when the input holds an "odt" object. Any
	 * non-zero value makes the set overload pass the stored navigateIndex text to
	 * SimulResponseODTMode. Being thread-local, concurrent requests do not see each other's mode.
	 */
	private static final ThreadLocal<Integer> _modeODT = ThreadLocal.withInitial(() -> 0); 
	private static final ThreadLocal<String> _sODTNavigateIndex = new ThreadLocal<String>();
	private static final String CONST_ODT = "odt";
	private static final String CONST_ODT_NAVIGATEINDEX = "navigateIndex";
	/**
	 * Serves both as the pattern name given to the navigation and as the key read under "outputs"
	 * in its response, so the two always match.
	 */
	private static String _sPatternName = "Connexion";
			
	/**
	 * Expects {"rscRefId": ["..."], "odt": {"navigateIndex": "..."}} and returns
	 * {"capableRscId": ["..."]}. With no resource reference id the result is "{}" and no navigation
	 * runs.
	 */
	public static String RetrieveCapableRscFromRscRef(Context context, InputStream jsonTypeMetaCapableRscInputStream) throws Exception {

		LOGGER.debug("------RetrieveCapableRscFromRscRef---------");

		String sJsonOutput = "{}";
		
		try 
		{
			Set<String> setRefSourceScope = new HashSet<String>();
			
			// Must run first, on the same thread, because it resets and then fills the ODT state
			// that the overload reads and clears.
			ReadJsonParameter(jsonTypeMetaCapableRscInputStream, setRefSourceScope);
			
			sJsonOutput = RetrieveCapableRscFromRscRef(context, setRefSourceScope);
		} 
		catch (Exception e) 
		{
			LOGGER.catching(e);
			// Only the message carries over, prefixed with the method name, so a parse failure
			// reads "RetrieveCapableRscFromRscRef ReadJsonParameter ...".
			throw new Exception("RetrieveCapableRscFromRscRef " + e.getMessage());
		}
			
		return sJsonOutput;
	}
	
	
	/**
	 * Navigates the index from the resource references to their connections. The last id of each
	 * path of a connection that is not one of the resource references is a capable resource; each
	 * is answered once, in the order met.
	 */
	public static String RetrieveCapableRscFromRscRef(Context context, Set<String> setRefSourceScope) throws Exception {

		LOGGER.debug("------RetrieveCapableRscFromRscRef---------");

		String sJsonOutput = "{}";
		
		try 
		{
			// An empty scope skips navigation and returns "{}", yet the finally block below still
			// clears the ODT state.
			if (setRefSourceScope.size()>0)
			{
				List<String> listofpathsr = Arrays.asList("pathsr");
				String sCallerName = "DELPPRCapableRscServices::RetrieveCapableRscFromRscRef";
				
				if (0!=_modeODT.get())
				{
					DELPPRNavigateIndexServices.SimulResponseODTMode(_sODTNavigateIndex.get());
				}
				
				// No role filter: every connection of the resource references is navigated.
				String sNavigateResponse = DELPPRNavigateIndexServices.NavigateFromSR(context, new ArrayList<String>(setRefSourceScope), null, listofpathsr, _sPatternName, sCallerName);
				
				// Insertion-ordered set, so a resource met on several paths or connections appears
				// once, at its first position.
				Set<String> setCapableRsc = new LinkedHashSet<String>();
				RetrieveCapableRscFromCnx(sNavigateResponse, setRefSourceScope, setCapableRsc);
				
				JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
				for (String sCapableRsc : setCapableRsc)
				{
					jsonArrayBuilder.add(sCapableRsc);
				}
				sJsonOutput = Json.createObjectBuilder().add("capableRscId", jsonArrayBuilder).build().toString();
			}
		} 
		catch (Exception e) 
		{
			LOGGER.catching(e);
			throw new Exception("RetrieveCapableRscFromRscRef " + e.getMessage());
		}
		finally
		{
			// Runs on success, empty scope and failure alike, so a simulated response never
			// carries into the next call on this thread.
			_modeODT.set(0);
			_sODTNavigateIndex.set(null);
			DELPPRNavigateIndexServices.SimulResponseODTMode(null);
		}
			
		return sJsonOutput;
	}

	private static void ReadJsonParameter(InputStream jsonInput, Set<String> setRefSourceScope) throws Exception 
	{
		try 
		{
			LOGGER.debug("------ReadJsonParameter---------");

			// Reset first so an input without "odt" never inherits the mode left by an earlier
			// request on this thread.
			_modeODT.set(0);
			_sODTNavigateIndex.set(null);

			JsonReader jsonRdr = Json.createReader(jsonInput);
			JsonObject inputJson = jsonRdr.readObject();

			JsonArray liRscRef = inputJson.getJsonArray("rscRefId");
			if (null != liRscRef) 
			{
				int nbR = liRscRef.size();
				for (int i = 0; i < nbR; i ++) 
				{
					// Duplicate ids collapse in the set; a non-string element makes getString
					// throw, which is rewrapped below.
					setRefSourceScope.add(liRscRef.getString(i));
				}
			}

			JsonObject joODT = inputJson.getJsonObject(CONST_ODT);
			if (null!=joODT)
			{
				_modeODT.set(1);
				_sODTNavigateIndex.set(joODT.getString(CONST_ODT_NAVIGATEINDEX));
			}
		} 
		catch (Exception e) 
		{
			LOGGER.catching(e);
			throw new Exception("ReadJsonParameter " + e.getMessage());
		}
	}

	private static void RetrieveCapableRscFromCnx(String sNavigateResponse, Set<String> setRefSourceScope, Set<String> setCapableRsc) throws Exception 
	{
		LOGGER.debug("------RetrieveCapableRscFromCnx---------");
		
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
					JsonObject joObjOut = jobjStructure.getJsonObject("outputs");
					if (null != joObjOut) 
					{
						// A response lacking "result", "outputs" or the pattern array adds
						// nothing, giving {"capableRscId":[]}.
						JsonArray joObjCnx = joObjOut.getJsonArray(_sPatternName);
						if (null != joObjCnx) 
						{
							int nbCnx = joObjCnx.size();
							for (int j = 0; j < nbCnx; j ++) 
							{
								JsonObject joCnx = joObjCnx.getJsonObject(j);
								Map<String, List<Pair<String, List<String>>>> mPathforCnx = new LinkedHashMap<String, List<Pair<String, List<String>>>>();
								// RetrieveAllPath parses the connection's pathsr text into path
								// lists; each pair's value holds the ids of one path.
								DELPPRPathSRServices.RetrieveAllPath(joCnx.getString("pathsr"), mPathforCnx);
								for (List<Pair<String, List<String>>> liPath : mPathforCnx.values())
								{
									for (Pair<String, List<String>> p : liPath)
									{
										List<String> liRsc = p.getValue();
										// Each id list must be non-empty. Example: scope {R1} and
										// paths [R1,A,C1], [R1,C2], [C2,R1] end in C1, C2, R1. R1
										// is dropped, giving ["C1","C2"].
										String sRsc = liRsc.get(liRsc.size()-1);
										if (!setRefSourceScope.contains(sRsc))
										{
											setCapableRsc.add(sRsc);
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
			throw new Exception("RetrieveCapableRscFromCnx " + e.getMessage());
		}
	}
}
