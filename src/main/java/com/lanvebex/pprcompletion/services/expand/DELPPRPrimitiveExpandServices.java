/*
 * Runs the expand of a PPR structure for a JSON request and returns the occurrence paths found as
 * JSON. The JSON Expand reads the parameters, then the list Expand picks one of two launchers.
 * With a web filter id it runs a web filter expand; otherwise it expands the leaf of each root
 * list through the expand index and prefixes each resulting path with that root list's parent ids.
 * The launchers consult per-thread ODT fields, set while reading the parameters, to call a
 * simulation hook first, and the JSON Expand clears the mode in its finally block.
 * RetrieveValidOccurrences separately inserts input occurrences under a root through the
 * completion API and maps each result back to the input it matches.
 */
package com.lanvebex.pprcompletion.services.expand;

import com.lanvebex.completion.service.ExpandPrimitives;
import com.lanvebex.i3dx.completion.api.FiltersData;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.i3dx.completion.factory.CompletionContextFactory;
import com.lanvebex.i3dx.completion.factory.FiltersDataFactory;
import com.lanvebex.i3dx.completion.factory.NavigationSetFactory;
import com.lanvebex.i3dx.completion.factory.OccurrenceFactory;
import com.lanvebex.pprcompletion.services.common.DELPPRPrimitiveCommonConstant;
import com.lanvebex.pprcompletion.services.common.DELPPRPrimitiveCommonServices;
import com.lanvebex.pprcompletion.services.common.DELPPRPrimitiveCommonServices.PPRPrimitiveType;
import com.lanvebex.pprcompletion.services.common.index.DELPPRExpandIndexV2Services;
import com.lanvebex.pprcompletion.services.common.index.DELPPRExpandWebFilterServices;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class DELPPRPrimitiveExpandServices 
{
	
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(DELPPRPrimitiveExpandServices.class);
	/**
	 * @param ctx
	 * @param pprType
	 * @param isJsonParams
	 * @return
	 * @throws Exception
	 */
	public static String Expand (Context ctx, PPRPrimitiveType pprType, InputStream isJsonParams) throws Exception
    {
		String strOutput="";
		try
		{
			LOGGER.debug("------Expand---------");
			strOutput = ExpandWithJson(ctx, pprType, isJsonParams);
		} 
		catch (Exception e)
		{
			LOGGER.catching(e);
			// Each layer prefixes its method name, so a failure in the index launcher reaches the
			// caller as "Expand ExpandWithJson Expand LaunchExpandRefInst ..." followed by the
			// first message.
			throw new Exception("Expand "+e.getMessage());
		}
		finally
		{
			// Runs on success and failure, so a thread reused for a later request does not stay in
			// simulation mode. Only the mode is reset: the three string fields keep their values,
			// but they are read only while the mode is nonzero.
			_modeODT.set(0);
			DELPPRPrimitiveCommonServices.EndODTMode();
		}
		return strOutput;
    }
	
	/**
	 * @param ctx
	 * @param pprType
	 * @param lRootPIds
	 * @param sWebFilterPID
	 * @param sVFBinary
	 * @param volumeFilter
	 * @param level
	 * @param listPaths
	 * @throws Exception
	 */
    public static void Expand (Context ctx, PPRPrimitiveType pprType, List<List<String>> lRootPIds,
    				String sWebFilterPID,
    				String sVFBinary, 
    				String volumeFilter,
    				int level,
    				List<Deque<String>> listPaths) throws Exception
    {
    	try
    	{
    		LOGGER.debug("------Expand---------");
    		// An empty root list returns without launching anything, leaving listPaths untouched.
    		int iSize = lRootPIds.size();
    		if (iSize>0)
    		{
    			
    			// Only -1 and above are accepted. 0 is mapped to -1, the value ReadJsonParameter
    			// returns when depth is absent, so both reach the launchers as -1.
    			if (level < -1)
    				throw new Exception("Level Expand must be >= -1 !!!");
    			if (0 == level)
    				level = -1;
    			
    			List<String> listTargetPIds = new ArrayList<String>();
    			Set<String> setTargetPIds = new HashSet<String>();
    			// With a web filter id, the roots only decide whether to launch. The loop collects
    			// the first id of the first non-empty root list and stops, but the web filter
    			// expand receives the filter id, not the roots.
    			if (null != sWebFilterPID && !sWebFilterPID.isEmpty())
    			{
    				for (List<String> listPId : lRootPIds)
    				{
    					if (listPId.size() >0)
    					{
    						listTargetPIds.add(listPId.get(0));
    						break;
    					}
    				}
    				if (listTargetPIds.size()>0)
    					LaunchWebFilterExpand(ctx, pprType, sWebFilterPID, level, listPaths);
    			}
    			else
    			{
                    // Keyed by leaf id, each value holds the joined parent ids of every root list
                    // ending in that leaf; BuildParentPathOcc later puts them in front of the
                    // paths found for that leaf.
                    Map<String,Set<String>> mapParentPathOcc = new HashMap<String,Set<String>> ();
    				for (List<String> listPId : lRootPIds)
    				{
    					int listPidSize= listPId.size();
    					if (listPidSize>0)
    					{
			    			// Leaf is last element
			    			String s = listPId.get(listPId.size()-1);
                            // The set drops duplicate leaves while the list keeps first-seen
                            // order, so the root lists [[A,C],[B,C]] target C once.
                            if (!setTargetPIds.contains(s))
			    			{
			    				setTargetPIds.add(s);
			    				listTargetPIds.add(s);
			    			}
                            // A single-id root list has no parent path. For [A,B,C] the leaf is C
                            // and "A_B" is stored under C. Several root lists ending in C add
                            // several parent paths under the one key C.
                            if (listPidSize>1)
                            {
			    			// Extract Path until second to last Id and insert into Map
			    			StringBuilder strBuff = new StringBuilder();
                            strBuff.append(listPId.get(0));
                            for (int i=1; i<=listPidSize-2; i++)
                            {
                                strBuff.append(DELPPRPrimitiveCommonConstant.CONST_DELIMITER_PID);
                                strBuff.append(listPId.get(i));
                            }
			    				
                            Set<String> setParentPathOcc = mapParentPathOcc.get(s);
			    			if (null == setParentPathOcc)
			    			{
			    				setParentPathOcc = new HashSet<String>();
                            	mapParentPathOcc.put(s,setParentPathOcc);
			    			}
			    			setParentPathOcc.add(strBuff.toString());
                            }
    					}
    				}
	    			// Any PPR type outside these five adds no paths, and the caller then
	    			// serialises whatever listPaths already held.
	    			switch (pprType)
	                {
	                    case eProduct:
	                    case eResource:
	                    case eMfgItem:
	                    case eProcess:
	                    case eExecProcess:
	                    	LaunchExpandRefInst (ctx, listTargetPIds, sVFBinary,volumeFilter, level, mapParentPathOcc, listPaths);
	                        break;
	                    default:
	                        break;
	                }
    			}
    		}
    	} 
		catch (Exception e)
		{
			LOGGER.catching(e);
			throw new Exception("Expand "+e.getMessage());
		}

    }
	
	/**
	 * Per-thread state set by ReadJsonParameter. A nonzero value makes both launchers call the
	 * simulation hook before Run.
	 */
	protected static final ThreadLocal<Integer> _modeODT = ThreadLocal.withInitial(() -> 0);
	/**
	 * Inputs of the simulation hooks, filled only when the request has an odt object and never
	 * cleared here. _sODTExpandIndex feeds both hooks; the two web filter strings feed only the
	 * web filter hook.
	 */
	protected static final ThreadLocal<String> _sWebFilterSpec = new ThreadLocal<String>();
	protected static final ThreadLocal<String> _sWebFilterExpand = new ThreadLocal<String>();
	protected static final ThreadLocal<String> _sODTExpandIndex = new ThreadLocal<String>();
	
    /**
     * Runs the web filter identified by filterWebPId down to the given level and appends the paths
     * parsed from its response to listPaths. The level is already normalised by the caller.
     */
    private static void LaunchWebFilterExpand(Context ctx, PPRPrimitiveType pprType,
    										String filterWebPId,int level, List<Deque<String>> listPaths) throws Exception
    {
        String webfiterResponse=null;
 
        try
        {
        	LOGGER.debug("------LaunchWebFilterExpand---------");
        	if (null != filterWebPId)
            {
				List<String> selectObjects = new ArrayList<String>();
            	selectObjects.add("physicalid");
            	
            	List<String> selectRelations = new ArrayList<String>();
            	selectRelations.add("physicalid");
            	String in_taxonomy = "taxonomies:*PLMCoreInstance*";
            	String out_taxonomy = "taxonomies:*PLMCoreReference*";
            	
            	// For product and resource, taxonomies is selected on objects and relations
            	// because RetrieveInfoRefInstFromPathExpand reads each entry's taxonomies to cut
            	// paths. The two taxonomy filters passed to Run are also widened to the Rep kinds.
            	if (PPRPrimitiveType.eProduct == pprType || PPRPrimitiveType.eResource == pprType)
                {
                		selectObjects.add("taxonomies");
                		selectRelations.add("taxonomies");
                		
                		in_taxonomy = "(taxonomies:*PLMCoreInstance*) OR (taxonomies:*PLMCoreRepInstance*)";
                		out_taxonomy = "(taxonomies:*PLMCoreReference*) OR (taxonomies:*PLMCoreRepReference*)";
                }

            	// The hook gets the per-thread odt strings before Run, and only when
            	// ReadJsonParameter found an odt object in this thread's request.
            	if (0 != _modeODT.get() )
            		DELPPRExpandWebFilterServices.SimulResponseODTMode(_sWebFilterSpec.get(), _sWebFilterExpand.get(), _sODTExpandIndex.get());
            	webfiterResponse = DELPPRExpandWebFilterServices.Run(ctx, 
            			filterWebPId, level,
            			selectObjects,
            			selectRelations,
            			"entity_relation_occurrence",
            			in_taxonomy,
            			out_taxonomy);
            	// Parse the json output of the webfilter to get all the paths
            	if (null != webfiterResponse)
            	{
	            	// Other PPR types keep every path whole; product and resource paths are cut at
	            	// the first id that is not a core instance or reference.
	            	if (PPRPrimitiveType.eProduct != pprType && PPRPrimitiveType.eResource != pprType)
	                {
	                		DELPPRPrimitiveExpandJsonServices.RetrieveInfoFromPathExpand(webfiterResponse, listPaths);
	                }
	            	else
	                {
	                		DELPPRPrimitiveExpandJsonServices.RetrieveInfoRefInstFromPathExpand(webfiterResponse, listPaths);
	                }
            	}
            }
    	   
        } 
        catch (Exception e)
        {    
        	LOGGER.catching(e);
        	// The message carries the filter id and whatever response was received, which is null
        	// when Run itself failed.
        	throw new Exception("LaunchWebFilterExpand filterWebPId: "+filterWebPId+" ExecuteWebFilterResponse: "+webfiterResponse+" "+e.getMessage());
        }
        
    }
    
    // Parent Occ: contient les path des parent des occurrence qui matche le root Id actuellement
    private static void LaunchExpandRefInst(Context ctx,  List<String> listTargetPIds,
            String binary,
            String volumeFilter,
            int level,
            Map<String,Set<String>> mapParentPathOcc,
            List<Deque<String>> listPaths) throws Exception
    {
    	try
    	{
    		LOGGER.debug("------LaunchExpandRefInst---------");
    		List<String> selectObjects = new ArrayList<String>();
            selectObjects.add("physicalid");
            
            List<String> selectRelations = new ArrayList<String>();
            selectRelations.add("physicalid");
            
            String in_taxonomy = "taxonomies:*PLMCoreInstance*";
            String out_taxonomy = "taxonomies:*PLMCoreReference*";
            
            // A non-empty volume filter switches to the widened Rep-inclusive selection and to the
            // parser that cuts paths at ids which are not core instances or references; without
            // one, paths are kept whole.
            if ((null != volumeFilter) && !volumeFilter.isEmpty())
            {
            	selectObjects.add("taxonomies");
            	selectRelations.add("taxonomies");
            	
            	in_taxonomy = "(taxonomies:*PLMCoreInstance*) OR (taxonomies:*PLMCoreRepInstance*)";
        		out_taxonomy = "(taxonomies:*PLMCoreReference*) OR (taxonomies:*PLMCoreRepReference*)";
            }
            
            if (0 != _modeODT.get() )
        		DELPPRExpandIndexV2Services.SimulResponseODTMode(_sODTExpandIndex.get());
            String objExpandResponse = DELPPRExpandIndexV2Services.Run (ctx,
            		listTargetPIds,
            		level,
            		binary,
            		volumeFilter,
            		null,
            		selectObjects,
                    selectRelations,
                    "entity_relation_occurrence",
                    null,
                    in_taxonomy,
                    out_taxonomy);
            if (null != objExpandResponse)
            {
            	if ((null != volumeFilter) && !volumeFilter.isEmpty())
        		{
            		DELPPRPrimitiveExpandJsonServices.RetrieveInfoRefInstFromPathExpand (objExpandResponse, listPaths);
        		}
            	else
            	{
            		DELPPRPrimitiveExpandJsonServices.RetrieveInfoFromPathExpand (objExpandResponse, listPaths);
            	}
            	// Rewrites every path in listPaths, not only those just added by this call.
            	BuildParentPathOcc(mapParentPathOcc,listPaths);
            }
            
    	}
        catch (Exception e)
        {
        	LOGGER.catching(e);
        	throw new Exception("LaunchExpandRefInst "+e.getMessage());
        }
    }
	
	/**
	 * Prefixes each path whose first id is a key of mapParentPathOcc with that key's parent ids.
	 * For the root list [A,B,C], a path [C,I1,R1] becomes [A,B,C,I1,R1] in place. When C has two
	 * parent paths, one is prefixed in place and a copy of the untouched path gets the other. The
	 * copies are appended only after the loop, so the loop never walks them or changes the list it
	 * iterates.
	 */
	private static void BuildParentPathOcc(Map<String,Set<String>> mapParentPathOcc,  List<Deque<String>> pathList) throws Exception
    {
        try
        {
        	LOGGER.debug("------BuildParentPathOcc---------");
            if (mapParentPathOcc.size()>0)
            {
                List<Deque<String>> newPathList = new ArrayList<Deque<String>>();
                for (Deque<String> path: pathList)
                {
                    // Paths are matched to root lists through their first id; a path whose first
                    // id is not a key is left unchanged.
                    Set<String> setPathParent = mapParentPathOcc.get(path.getFirst());
                    if (null !=  setPathParent)
                    {
                        int size = setPathParent.size();
                        if ((null != setPathParent) && size>0)
                        {
                            LinkedList<String> oriPathCopy = null;
                            // The copy is taken before the first parent path modifies path, and
                            // only when a second parent path will need it.
                            if (size>1)
                            	oriPathCopy = new LinkedList<String>(path);
                            
                            int index =1;
                            // HashSet order decides which parent path goes into the existing
                            // deque; each of the others becomes a new path.
                            for (String parentPath : setPathParent)
                            {
                                String[] aParentId = parentPath.split(DELPPRPrimitiveCommonConstant.CONST_DELIMITER_PID);
                                int parentIdSize = aParentId.length;
                                // Walking the ids from last to first with addFirst keeps their
                                // order: for A,B, B goes to the front and then A, so A ends up
                                // first.
                                if (1 == index)
                                {
                                	// addFirst Raw
                                	for (int i = parentIdSize-1;i>=0;i--)
                                		path.addFirst(aParentId[i]);
                                }
                                else
                                {
                                    Deque<String> objLastParentOcc = new LinkedList<String> (oriPathCopy);
                                    for (int i = parentIdSize-1;i>=0;i--)
                                    	objLastParentOcc.addFirst(aParentId[i]);
                                    newPathList.add(objLastParentOcc);
                                }
                                index +=1;
                            }
                        }
                    }
                }
                if (newPathList.size()>0)
                	pathList.addAll(newPathList);
            }
        }

        catch (Exception e)
        {
        	LOGGER.catching(e);
            throw new Exception("BuildParentPathOcc "+e.getMessage());
        }
        
    }
	
	private static String ExpandWithJson  (Context ctx, PPRPrimitiveType pprType, InputStream isJsonParams) throws Exception
    {
    	String output = "";
    	
    	try
		{    
    		LOGGER.debug("------ExpandWithJson---------");
	    	// Absent string fields arrive as "", so the list Expand takes the index branch
	    	// whenever webFilterPId is missing or empty; sVFBinary receives compiledForm.
	    	ArrayList<List<String>> listRootPIds = new ArrayList<List<String>>();
			StringBuilder webFilterPId  = new StringBuilder();
			StringBuilder sVFBinary = new StringBuilder();
			StringBuilder volumeFilter = new StringBuilder();
			int level=DELPPRPrimitiveExpandJsonServices.ReadJsonParameter(isJsonParams,
					listRootPIds,webFilterPId,sVFBinary,volumeFilter);
			
		    ArrayList<Deque<String>> listPaths = new ArrayList<Deque<String>>();
		    Expand(ctx, pprType, listRootPIds, webFilterPId.toString(), sVFBinary.toString(), volumeFilter.toString(),level, listPaths);
	                
	                
            // Construction objet JSON exploit√© pour reponse client
            output = DELPPRPrimitiveCommonServices.DumpJsonResponse(pprType,listPaths);
        }
        
        catch (Exception e)
        {
        	LOGGER.catching(e);
            throw new Exception("ExpandWithJson "+e.getMessage());
        }
        return output;
    }
	
	
	/**
	 * Tells RetrieveValidOccurrences how to read each input string and which key to derive from a
	 * result: "inst,ref" for InstNRefPair, "inst1,inst2,...,ref" for
	 * OccPathInstPIDsWithRefPIDAtEnd, and a single reference id for ReferencePID.
	 */
	public enum RetrieveOccsInputType{
		InstNRefPair,
		OccPathInstPIDsWithRefPIDAtEnd,
		ReferencePID,
	};
    
	/**
	 * 
	 * @param context
	 * @param pprType
	 * @param rootPid
	 * @param configuration
	 * @param refOrOccPathInstPIDsWithRefAtEnd
	 * @param inputType
	 * @param messages
	 * @return <code>refOrInstPID</code> -> (list of) the corresponding <code>OccPath</code> or <code>instPID,refPID</code>
	 * @throws Exception
	 */
	@SuppressWarnings({
		"java:S125",
		"java:S106",
	})
	public static Map<String, List<List<String>>> RetrieveValidOccurrences(
			Context context
			, String pprType
			, String rootPid
			, String configuration
			, Set<String> refOrOccPathInstPIDsWithRefAtEnd
			, RetrieveOccsInputType inputType
			, List<String> messages
	) throws Exception
	{
		// Keys are instance ids, reference ids or whole input occurrence strings, depending on
		// inputType; each value lists the element paths of the result occurrences matched to that
		// key.
		Map<String, List<List<String>>> occurrenceMap = new HashMap<String, List<List<String>>>();
		
		System.out.println("Entering RetrieveValidOccurrences()...");
		
		// "process" must match exactly, while "product" is compared ignoring case; these are the
		// values the two getters at the end return.
		if(!pprType.equals("process") && !pprType.equalsIgnoreCase("product"))
		{
			throw new Exception("Invalid input: PPRType is not supported!");
		}
		
		if(rootPid==null || rootPid.isEmpty())
		{
			throw new Exception("Invalid input: RootPID is empty!");
		}
		
		// A null or empty input set returns the empty map after a message, before any completion
		// call.
		if(refOrOccPathInstPIDsWithRefAtEnd==null || refOrOccPathInstPIDsWithRefAtEnd.isEmpty())
		{
			String msg  = "No input instances given to find the occurrences";
			messages.add(msg);
			System.out.println(msg);
			return occurrenceMap;
		}

		String inputObjectType= pprType;
		
		NavigationSet outSubgraph=null;
		NavigationSet inSubgraph = null;
		
		// The out set is a single occurrence made of the root alone. The in set has one occurrence
		// per input, its ids split on commas, so "I1,R1" becomes [I1,R1].
		List<Occurrence> outSubgraph_occs = buildOccurrenceList(
				occurrence(rootPid)
		);
		
		outSubgraph = NavigationSetFactory.buildNavigationSetFromListOfOccurrences(
			inputObjectType
			, outSubgraph_occs
		);
		
		List<Occurrence> inSubgraph_occs = new ArrayList<>();
		for( String occPathId:refOrOccPathInstPIDsWithRefAtEnd)
		{
			inSubgraph_occs.addAll(
				buildOccurrenceList(
					occurrence(occPathId.split(","))
				)
			);
		}
		
		inSubgraph = NavigationSetFactory.buildNavigationSetFromListOfOccurrences(
				inputObjectType
				, inSubgraph_occs
		);


		Map<String, FiltersData> selectionFilters = new HashMap<>();
		FiltersData fd = FiltersDataFactory.createFiltersData();
		// The configuration is set for the root on the one filter, registered under the PPR type
		// name.
		fd.setFilter(rootPid, "configuration", configuration);
		selectionFilters.put(inputObjectType, fd);
		
		Collection<Occurrence> resultsSubgraphAfter = ExpandPrimitives.insert(
				CompletionContextFactory.createCompletionContext(
							context
							, selectionFilters
							, new HashMap<>()
				)
				, outSubgraph
				, inSubgraph
		).getOccurrences();
		
		Set<String> allRefOrOccPathInstPIDsWithRefAtEnd = new HashSet<>(refOrOccPathInstPIDsWithRefAtEnd); //used to keep track of NOT FOUND entries
		List<String> notFoundRefOrOccPathInstPIDsWithRefAtEnd = new ArrayList<>(); 
		String inputTypeName ="";
		switch(inputType)
		{
			case InstNRefPair					: inputTypeName ="inputInstNRefPair"; break;
			case ReferencePID					: inputTypeName ="inputReference"; break;
			case OccPathInstPIDsWithRefPIDAtEnd	: inputTypeName ="inputOccurrence"; break;
			default								: break;
		}
		
		// An empty result skips all matching, so no input is then reported as not found.
		if(resultsSubgraphAfter.size()!=0)
		{
			int subgraphOccId=0;

			messages.add(String.format("RetrieveValidOccurrences(): %s(s) size .............: %02d", inputTypeName, refOrOccPathInstPIDsWithRefAtEnd.size()) );
			subgraphOccId=0;

			for(String inputRefOrInstPId:refOrOccPathInstPIDsWithRefAtEnd)
			{
					subgraphOccId++;
					messages.add(String.format("\t %s-%02d: %s", inputTypeName, subgraphOccId, inputRefOrInstPId));
			}
			
			messages.add(String.format("RetrieveValidOccurrences(): resultOccurrences size.............: %02d"
																		, resultsSubgraphAfter.size()
																		)
										);
			// A single result is taken to be the root occurrence alone, so every input is reported
			// as not found.
			if(resultsSubgraphAfter.size()==1)
			{
				messages.add("No occurrences found for all the given list of refOrOccPathInstPIDsWithRefAtEnd under the given root!");
				notFoundRefOrOccPathInstPIDsWithRefAtEnd.addAll(allRefOrOccPathInstPIDsWithRefAtEnd);
			}
			else
			{
				String tempStr;
				subgraphOccId =1;
				String key;
				for(Occurrence occ:resultsSubgraphAfter)
				{
					key = "";
					tempStr = "";
					List<String> pathId = occ.getElementPids();
					messages.add(String.format("\t Occ-%02d elements: " + pathId, subgraphOccId++));
					if(pathId.size()==1)
					{
						messages.add("\t\t This occ is for root, ignoring it");
						continue;
					}
					String refOrInstPId = "";
					String keyMatchedWithInput = "";
					switch(inputType)
					{
						
						// For a result [root,I1,R1], the key is I1 and the input looked for is
						// "I1,R1".
						case InstNRefPair:	refOrInstPId = pathId.get(pathId.size()-2);
											key = refOrInstPId;
											keyMatchedWithInput = refOrInstPId + "," +pathId.get(pathId.size()-1); 
											break;
											
						case ReferencePID: 	refOrInstPId = pathId.get(pathId.size()-1);
											key = refOrInstPId;
											keyMatchedWithInput = key;
											break;
						
						case OccPathInstPIDsWithRefPIDAtEnd: tempStr ="";
						
													// Odd positions hold instance ids:
													// [root,I1,R1,I2,R2] gives "I1,I2," plus R2, that is
													// "I1,I2,R2". A string not among the inputs leaves
													// key and match both empty.
													for(int i=1;i<pathId.size();i++)
													{
														if(i%2!=0)
														{tempStr = tempStr + pathId.get(i) + ",";}
													}
													refOrInstPId = tempStr + pathId.get(pathId.size()-1);
													
													if(allRefOrOccPathInstPIDsWithRefAtEnd.contains(refOrInstPId))
													{key = refOrInstPId; keyMatchedWithInput = refOrInstPId;}
													break;
						default:
													break;
					}
					
					// A key already in the map takes further paths without rechecking the match,
					// so for InstNRefPair a later [root,I1,R9] joins I1's list. Otherwise the
					// input is removed from the tracking set on its first match, and whatever is
					// left there at the end is reported as not found.
					if(occurrenceMap.containsKey(key))
					{
						occurrenceMap.get(key).add(pathId);
						messages.add(String.format("\t\t This occ is matched with the input " + keyMatchedWithInput));
					}
					else if (allRefOrOccPathInstPIDsWithRefAtEnd.remove(keyMatchedWithInput))
					{
						List<List<String>> pathIds = new ArrayList<>();
						pathIds.add(pathId);
						occurrenceMap.put(key, pathIds);
						messages.add(String.format("\t\t This occ is matched with the input " + keyMatchedWithInput));
					}
					else
					{
						messages.add(String.format("\t\t This occ doesn't match with any input, ignoring it"));
					}
				}
				notFoundRefOrOccPathInstPIDsWithRefAtEnd.addAll(allRefOrOccPathInstPIDsWithRefAtEnd);
			}
		}
		messages.add(String.format("RetrieveValidOccurrences() found the result for %02d %s(s)  : "+occurrenceMap , occurrenceMap.size(), inputTypeName));
		
		if(notFoundRefOrOccPathInstPIDsWithRefAtEnd.size()>0)
		{
				messages.add(String.format("RetrieveValidOccurrences() didn't find result for %02d %s(s): "+notFoundRefOrOccPathInstPIDsWithRefAtEnd, notFoundRefOrOccPathInstPIDsWithRefAtEnd.size(), inputTypeName));
		}
		
		// Every message is printed, including any the caller had put in the list beforehand.
		for(String tr:messages)
		{
			System.out.println(tr);
		}
		
		System.out.println("Leaving RetrieveValidOccurrences()");
		return occurrenceMap;
	}
	
	/**
	 * <p>utility for {@link Map#merge(Object, Object, java.util.function.BiFunction)}</p>
	 * @param <T> any type
	 * @param current current value, ignored
	 * @param replacement replacement value
	 * @return replacement
	 */
	public static <T> T mergeTakeReplacement(T current, T replacement) {
		return replacement;
	}
	
	/**
	 * <p>utility to ease the needs to create a list</p>
	 */
	@SuppressWarnings("java:S125")
	private static List<Occurrence> buildOccurrenceList(String[]... rows) {
		List<Occurrence> list = 
			new ArrayList<>()
			;
		// Each row becomes one Occurrence whose element ids are the row's ids in order.
		for(String[] row: rows) {
			list.add(
				OccurrenceFactory.buildOccurrence(
					Arrays.asList(row)
				)
			);
		}
		return list;
	}
	/**
	 * <p>utility to ease the needs to create an array</p>
	 */
	private static String[] occurrence(String... pids) {
		return pids;
	}
	

	/**
	 * These two getters return the spellings of pprType that RetrieveValidOccurrences accepts; the
	 * "process" check there is case-sensitive.
	 */
	public static String getProductPPRType() {
		return "product";
	}

	public static String getMfgItemPPRType() {
		return "process";
	}
	
}
