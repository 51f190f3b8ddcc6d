/*
 * Turns JSON text into the Java structures the expand services work with. ReadJsonParameter reads
 * the request body into output arguments owned by the caller. When an odt object is present, it
 * also fills the per-thread fields of DELPPRPrimitiveExpandServices, and the caller must reset
 * them afterwards. The two Retrieve methods read an expand or web filter response and append each
 * non-empty "Path" array of its "results" as a deque of ids. The RefInst variant keeps only the
 * leading run of ids whose own result entry is tagged as a core instance or reference, and every
 * method logs a failure before rethrowing it.
 */
package com.lanvebex.pprcompletion.services.expand;

import com.lanvebex.pprcompletion.services.common.index.DELPPRExpandIndexV2Services;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class DELPPRPrimitiveExpandJsonServices 
{
    /**
     * Keys of the request body read by ReadJsonParameter; rootOccId must hold an array of id
     * arrays, one per root occurrence path.
     */
    private final static String 		CONST_ROOTPID = "rootOccId";
    private final static String 		CONST_WEBFILTERPID = "webFilterPId";
    private final static String 		CONST_BINARY = "compiledForm";
    private final static String			CONST_VOLUMEFILTER = "volumeFilter";
    private final static String			CONST_DEPTH = "depth";
    
    /**
     * Keys of the optional odt object inside the request body; expandIndex has no default, so it
     * must be present whenever odt is.
     */
    private final static String			CONST_ODT = "odt";
    private final static String			CONST_ODT_WEBFILTERSPEC = "webfilterSpec";
    private final static String			CONST_ODT_WEBFILTEREXPAND = "webfilterExpand";
    private final static String			CONST_ODT_EXPANDINDEX = "expandIndex";
    
    private static final XLogger LOGGER = XLoggerFactory.getXLogger(DELPPRPrimitiveExpandJsonServices.class);
    
    /**
     * @param isJsonParams
     * @param rootPIds
     * @param webfilterPId
     * @param compiledForm
     * @param volumeFilter
     * @return the "depth" read, -1 when it is absent
     * @throws Exception
     */
    protected static int ReadJsonParameter(InputStream isJsonParams, List<List<String>> rootPIds,
            StringBuilder webfilterPId, 
            StringBuilder compiledForm,
    		StringBuilder volumeFilter) throws Exception
    {
    	try
    	{
    		LOGGER.debug("------ReadJsonParameter---------");
    		JsonReader jReader = Json.createReader(isJsonParams);
    		JsonObject jObj = jReader.readObject();
            // Each element of rootOccId must itself be an array; empty inner arrays are dropped,
            // so [[A,B],[],[C]] yields the two root lists [A,B] and [C].
            JsonArray rootArray = jObj.getJsonArray(CONST_ROOTPID);
            if (null != rootArray)
            {
                int totalNumRoot = rootArray.size();
                for (int i =0; i <totalNumRoot; i++)
                {
                    JsonArray root = rootArray.getJsonArray(i);
                    int size = root.size();
                    if (size >0)
                    {
                        List<String> pids = new ArrayList<String>();
                        for (int j = 0; j < size ; j++)
                        {
                            pids.add(root.getString(j));
                        }
                        rootPIds.add(pids);
                    }
                }
            }
            
            // An absent key yields "" through the default, so the builder gets nothing appended;
            // since the builders are appended to and not replaced, the caller passes empty ones.
            String s = jObj.getString(CONST_WEBFILTERPID,"");
            if (null != s)
            {
                webfilterPId.append(s);
            }
            
            s = jObj.getString(CONST_BINARY,"");
            if (null != s)
            {
                compiledForm.append(s);
            }
            
            s = jObj.getString(CONST_VOLUMEFILTER,"");
            if (null != s)
            {
            	volumeFilter.append(s);
            }
            
            int depth = jObj.getInt(CONST_DEPTH,-1);
            
            // An "odt" object puts DELPPRPrimitiveExpandServices into simulation mode through its
            // per-thread fields, until the JSON Expand that read it ends.
            JsonObject odt = jObj.getJsonObject(CONST_ODT);
            if (null != odt)
            {
            	DELPPRPrimitiveExpandServices._modeODT.set(1);
            	DELPPRPrimitiveExpandServices._sWebFilterSpec.set(odt.getString(CONST_ODT_WEBFILTERSPEC,""));
            	DELPPRPrimitiveExpandServices._sWebFilterExpand.set(odt.getString(CONST_ODT_WEBFILTEREXPAND, ""));
            	// getString without a default throws when expandIndex is missing inside odt; the
            	// catch below logs that failure and rethrows it.
            	DELPPRPrimitiveExpandServices._sODTExpandIndex.set(odt.getString(CONST_ODT_EXPANDINDEX));
            }
            return depth;
         }
    	catch (Exception e)
    	{
    		// The caught exception is rethrown as is, whereas the two parsers below wrap only its
    		// message in a new Exception prefixed with their name.
    		LOGGER.catching(e);
    		throw e;
    	}
    }
    
    /**
     * @param strJson
     * @param listPaths
     * @throws Exception
     */
    @SuppressWarnings("resource")
	protected static void RetrieveInfoFromPathExpand(String strJson, List<Deque<String>> listPaths) throws Exception
	{
		LOGGER.debug("------RetrieveInfoFromPathExpand---------");
		try
		{              
			JsonReader jReader = Json.createReader(new StringReader(strJson));
			JsonObject jObj = jReader.readObject();
			// The parsed object goes to CheckErrorResponseJObj before "results" is read, so any
			// failure it raises surfaces with this method's prefix.
			DELPPRExpandIndexV2Services.CheckErrorResponseJObj(jObj);
			JsonArray jArr = jObj.getJsonArray("results");
			int sizeList = jArr.size();
			for (int i=0; i<sizeList;i++)
			{
				JsonObject jObjElt = jArr.getJsonObject(i);
				if (null != jObjElt)
				{	
					// Elements without a Path array, or with an empty one, add nothing; ids keep
					// their response order, with the first id at the head of the deque.
					JsonArray jPathArray = jObjElt.getJsonArray("Path");
					if (null != jPathArray)
					{
						int sizePath = jPathArray.size();
						if (sizePath > 0)
						{
							Deque<String> pathPIds = new ArrayDeque<String>();
							for (int j=0; j<sizePath; j++)
							{
								pathPIds.add(jPathArray.getString(j));                                            
							}
							listPaths.add(pathPIds);
						}
					}
				}                   
			}
		}
		catch (Exception e) 
		{
		   LOGGER.catching(e);  
		   throw new Exception("RetrieveInfoFromPathExpand "+e.getMessage());
		}
	}
	
	@SuppressWarnings("resource")
	protected static void RetrieveInfoRefInstFromPathExpand(String strJson, List<Deque<String>> listPaths) throws Exception
	{
		LOGGER.debug("------RetrieveInfoRefInstFromPathExpand---------");
		try
		{              
			JsonReader jReader = Json.createReader(new StringReader(strJson));
			JsonObject jObj = jReader.readObject();
			DELPPRExpandIndexV2Services.CheckErrorResponseJObj(jObj);
			JsonArray jArr = jObj.getJsonArray("results");
			// Filled completely in the first pass so that the second pass can test any id of a
			// path, wherever that id's own entry appears in the results array.
			Set<String> setRefId = new HashSet<String>();
			int currentIndex;
			int sizeListFirstLoop = jArr.size();
			// First pass: collect the ids of all references and instances
			for (currentIndex=0; currentIndex<sizeListFirstLoop;currentIndex++)
			{
				JsonObject jObjElt = jArr.getJsonObject(currentIndex);
				if (null != jObjElt)
				{
					String docId = jObjElt.getString("resourceid",null);
					String sTaxonomies = jObjElt.getString("taxonomies",null);
					if (null != docId && !docId.isEmpty() && null != sTaxonomies && !sTaxonomies.isEmpty())
					{
						// This is a substring test: an entry tagged PLMCoreRepInstance or
						// PLMCoreRepReference contains neither word and is left out, so paths are
						// cut before it.
						if (sTaxonomies.contains("PLMCoreInstance") || sTaxonomies.contains("PLMCoreReference") )
							setRefId.add(docId);
					}
				}
			}
			String docId;
			for (currentIndex=0; currentIndex<sizeListFirstLoop;currentIndex++)
			{
				JsonObject jObjElt = jArr.getJsonObject(currentIndex);
				if (null != jObjElt)
				{	
					JsonArray jPathArray = jObjElt.getJsonArray("Path");
					if (null != jPathArray)
					{
						int sizePath = jPathArray.size();
						if (sizePath > 0)
						{
							Deque<String> pathPIds = new ArrayDeque<String>();
							for (int j=0; j<sizePath; j++)
							{
								docId = jPathArray.getString(j);
								if (setRefId.contains(docId))
									pathPIds.add(docId);
								else
									// Cut the path at the first id that is not a known reference or instance
									break;
							}
							// The deque is added even when the cut leaves it empty, as when the
							// first id is unknown; for [R1,I1,R2,X] with X not in the set, the
							// stored path is [R1,I1,R2].
							listPaths.add(pathPIds);
						}
					}
				}                   
			}
		}
		catch (Exception e) 
		{
		   LOGGER.catching(e);  
		   throw new Exception("RetrieveInfoRefInstFromPathExpand "+e.getMessage());
		}
	}
}
