package com.lanvebex.pprcompletion.services.navigate;

import com.lanvebex.cv.query.fetch.CVFetch;
import com.lanvebex.federated_search.fetch_utils.FetchQueryParam;
import com.lanvebex.federated_search.search_utils.answer.JSONAnswer;
import com.lanvebex.federated_search.search_utils.answer.JSONHit;
import com.lanvebex.platform.model.services.util.Pair;
import com.lanvebex.pprcompletion.services.common.DELPPRPrimitiveCommonConstant;
import com.lanvebex.pprcompletion.services.common.index.DELPPRExpandIndexV2Services;
import com.lanvebex.pprcompletion.services.common.index.DELPPRPathSRServices;
import com.lanvebex.vplm.config.nav.effectivity.EffectivityPathInformation.CfgEffectivityValidity;
import com.lanvebex.vplm.config.nav.factory.ConfigurationNavFactory;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigEffectivitiesIntersectionsServices;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigEffectivitiesIntersectionsServices.CfgOccurenceAndFilterIntersectionReport;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigEffectivitiesIntersectionsServices.CfgPathElement;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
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

public class DELPPRPrimitiveNavigatePrcsToMBOMServices {

    private static final XLogger LOGGER = XLoggerFactory
            .getXLogger(DELPPRPrimitiveNavigatePrcsToMBOMServices.class);

    // Simulated (ODT) mode: responses used instead of the real services
    protected static final ThreadLocal<Integer> _modeODT = ThreadLocal.withInitial(() -> 0); // 0 for no ODT
    /**
     * These fields are per thread, shared by the calls on one thread. With a non-zero mode, each recorded response
     * is used in place of the matching service call.
     */
    protected static final ThreadLocal<String> _sODTRetrieveParent = new ThreadLocal<String>(); // RetrievePathParent response
    protected static final ThreadLocal<String> _sODTRetrieveImplLinkCnxUnderRef = new ThreadLocal<String>(); // Expand of implement links response
    protected static final ThreadLocal<String> _sODTRetrieveTaxonomiesOnRef = new ThreadLocal<String>(); // Expand of taxonomies response
    protected static final ThreadLocal<String> _sODTRetrieveRefFromInstMBOM = new ThreadLocal<String>(); // Fetch of MBOM instances response

    /**
     * Run primitive service to navigate from process occurrences to the MBOM
     * implement and / or scope links, up to the root of MBOM.
     * 
     * @param context       The session Context.
     * @param rootRef       The root of MBOM.
     * @param configFilter  The filter to apply as a configuration for MBOM,
     *                      could be null or empty.
     * @param prcsOccPaths  The input list of process occurrence path to use.
     * @param withImplLink  The flag that indicate if we have to compute the
     *                      MBOM implement links path or not.
     * @param withScopeLink The flag that indicate if we have to compute the MBOM
     *                      scope links path or not.
     * @param resultPaths   The list of output path of MBOM occurrence.
     * 
     * @exception Exception an exception with the reason.
     */
    protected static void Run(Context context, String rootRef, String configFilter, List<List<String>> prcsOccPaths,
            boolean withImplLink, boolean withScopeLink, List<Deque<String>> resultPaths) throws Exception {

        try {

            LOGGER.debug("------Run---------");

            if (withImplLink || withScopeLink) {
                // Implement and / or Scope link is requested

                // Create and retrieve Map for each input process occurrence all
                // instance pointed references physicalid
                Map<String, Set<String>> refToInst = new HashMap<String, Set<String>>();
                RetrieveAllInstPointedRefPIdFromOccPrcs(prcsOccPaths, refToInst);

                // Any non-empty first path makes this map non-empty, because its top reference is
                // stored even without an instance.
                if (refToInst.size() > 0) {
                    // There is some process occurrence is input

                    // Retrieve all taxonomies of each reference of
                    // previous map
                    Map<String, Set<String>> taxonomiesOnRef = new HashMap<String, Set<String>>();
                    // Taxonomies are retrieved for every reference of the input paths, including
                    // the top one. The unloading option reads them again.
                    RetrieveTaxonomiesOnRef(context, refToInst.keySet(), taxonomiesOnRef);

                    // Filter on taxonomies:
                    List<String> filterTaxonomies = Arrays.asList(DELPPRPrimitiveCommonConstant.CONST_INDEX_CLASS_PRODSYSTEMREF,
                            DELPPRPrimitiveCommonConstant.CONST_INDEX_CLASS_HEADEROPEREF, DELPPRPrimitiveCommonConstant.CONST_INDEX_CLASS_GENERALOPEREF);

                    // Keep only system and operation references
                    Set<String> filterRefs = new HashSet<String>();
                    GetFilterRefFromTaxonomiesMap(taxonomiesOnRef, filterTaxonomies, filterRefs);

                    // Retrieve all implement link cnx under these references
                    Map<String, String> implLinkUnderRef = new HashMap<String, String>();
                    // Only system and operation references are expanded, so cnx under any other
                    // reference are never seen.
                    RetrieveImplLinkCnxUnderRef(context, filterRefs, implLinkUnderRef);

                    Map<String, Pair<List<String>, List<String>>> implLinkCnx = new HashMap <String, Pair<List<String>, List<String>>>();
                    Map<String, Pair<List<String>, List<String>>> scopeLinkCnx = new HashMap <String, Pair<List<String>, List<String>>>();
                    FilterImplLinkCnxWithPrcsOcc(prcsOccPaths, implLinkUnderRef, implLinkCnx, scopeLinkCnx);
                    
                    // The filter fills both maps whatever the flags are. The map not asked for is
                    // emptied afterwards, so the following steps neither fetch nor build anything
                    // for it.
                    if (!withImplLink) {
                        implLinkCnx.clear();   
                    }
                    
                    if (!withScopeLink) {
                        scopeLinkCnx.clear();   
                    }

                    // Retrieve parent / child of the MBOM instances of the links
                    Map<String, Pair<String, String>> instScopeInfo = new HashMap<String, Pair<String, String>>();
                    // For each instance, keep its config compiled form
                    Map<String, String> instMBOMConfig = new HashMap<String, String>();
                    // This must run before the next two steps, which read the parent, child and
                    // effectivity fetched here. Instances of an emptied map are not fetched.
                    RetrieveInfoFromImplLinkInstMBOM(context, implLinkCnx, scopeLinkCnx, instScopeInfo, instMBOMConfig);

                    // Remove single instance cnx already reached through an MBOM instance
                    FilterScopeCnxWithInstImplLink(instScopeInfo, implLinkCnx);

                    // Filter with context config
                    FilterImplCnxWithMBOMConfig(context, configFilter, instMBOMConfig, scopeLinkCnx);

                    // Check on option removeUnloadOpe
                    String removeUnloadOpe = System.getenv("DELPPRNAVIGATEPRCS_MBOM_REMOVEMBOMUNLOADOPE");
                    // Any non-empty value of this environment variable turns the unloading removal
                    // on. It runs on the scope map after the configuration filter.
                    if (null != removeUnloadOpe && !removeUnloadOpe.isEmpty()) {
                        // Option activated --> call it !
                        RemoveImplCnxWithUnloadOpe(taxonomiesOnRef, refToInst, scopeLinkCnx);
                    }

                    // Build all partial paths
                    // partialPaths: key is the upper MBOM reference id,
                    // value is the list of partial paths under it
                    Map<String, List<Deque<String>>> partialPaths = new HashMap<String, List<Deque<String>>>();
                    // Partial paths are keyed by their top reference, so the search toward the
                    // root below runs once per distinct top reference.
                    BuildAllPartialPathMBOMOcc(scopeLinkCnx, implLinkCnx, instScopeInfo, partialPaths);

                    // Build final path with upper part of MBOM from root
                    BuildPathFromRootMBOM(context, rootRef, configFilter, partialPaths, resultPaths);
                }
             }

            return;
        } catch (Exception ex) {
            LOGGER.catching(ex);
            // Each method logs the caught exception and throws a new one whose message is prefixed
            // with the method name, so the final message lists the call chain, as in "Run
            // BuildPathFromRootMBOM ...". The original stack trace appears only in the log.
            throw new Exception("Run " + ex.getMessage());
        }
    }

    /**
     * Build all partial paths of MBOM occurrence for both kinds of cnx.
     * 
     * @param scopeLinkCnx  Input map of Key = cnx id and value = Pair(List of
     *                      MBOM instance ids, List of process reference ids).
     * @param implLinkCnx   Input map of Key = cnx id and value = Pair(List of
     *                      MBOM instance ids, List of process reference ids).
     * @param instScopeInfo Map of Key = MBOM instance id and value = Pair(parent
     *                      reference id, child reference id).
     * @param partialPaths  Output map of : Key = upper MBOM reference id and
     *                      value = list of partial paths under it.
     */
    private static void BuildAllPartialPathMBOMOcc(Map<String, Pair<List<String>, List<String>>> scopeLinkCnx,
            Map<String, Pair<List<String>, List<String>>> implLinkCnx,
            Map<String, Pair<String, String>> instScopeInfo, Map<String, List<Deque<String>>> partialPaths)
            throws Exception {
        // The scope map is expanded instance by instance, and the implement map by its first
        // instance only. Both write into the same output map, so partial paths with the same top
        // reference end up in one list.
        try {
            LOGGER.debug("---------BuildAllPartialPathMBOMOcc---------");

            // Build all partial paths of the first map
            BuildAllPartialPathMBOMOccForImplLink(scopeLinkCnx, instScopeInfo, partialPaths);

            // Build all partial paths of the second map
            BuildAllPartialPathMBOMOccForScopeLink(implLinkCnx, instScopeInfo, partialPaths);
        } catch (Exception e) {
            LOGGER.catching(e);
            throw new Exception("BuildAllPartialPathMBOMOcc " + e.getMessage());
        }
    }

    /**
     * Build partial paths for cnx whose instance list has one element (the
     * reference itself) or more (first instance resolved to parent / child).
     * 
     * @param implLinkCnx   Input map of Key = cnx id and value = Pair(List of
     *                      MBOM instance ids, List of process reference ids).
     * @param instScopeInfo Map of Key = MBOM instance id and value = Pair(parent
     *                      reference id, child reference id).
     * @param partialPaths  Output map of : Key = upper MBOM reference id and
     *                      value = list of partial paths under it.
     */
    private static void BuildAllPartialPathMBOMOccForScopeLink(Map<String, Pair<List<String>, List<String>>> implLinkCnx,
            Map<String, Pair<String, String>> instScopeInfo, Map<String, List<Deque<String>>> partialPaths)
            throws Exception {
        try {
            LOGGER.debug("---------BuildAllPartialPathMBOMOccForScopeLink---------");

            // Instance lists already treated, joined with underscore
            Set<String> uniqueImplList = new HashSet<String>();

            for (Map.Entry<String, Pair<List<String>, List<String>>> implLink : implLinkCnx.entrySet()) {

                Pair<List<String>, List<String>> pathCnx = implLink.getValue();
                if (null == pathCnx) {
                    continue;
                }

                List<String> currInstList = pathCnx.getKey();
                int implListSize = currInstList.size();
                if (implListSize <= 0) {
                    continue;
                }

                // Unique id of this list
                String uniqueImplListId = String.join(DELPPRPrimitiveCommonConstant.CONST_DELIMITER_PID, currInstList);

                // Check unique id of this list is not already treated
                if (uniqueImplList.contains(uniqueImplListId)) {
                    // Two cnx with the same instance list produce a single partial path.
                    continue;
                }

                // Mark unique id of this list
                uniqueImplList.add(uniqueImplListId);

                // Retrieve last element
                String currInstId = currInstList.get(implListSize - 1);
                String currInstRefId = null;

                Deque<String> currPartialPath = new LinkedList<String>();

                // A single-element list is used as its own reference and needs no fetched data. A
                // longer list uses only its first instance. With [I1, I2] and I1 going from A to
                // B, the path is [A, I1, B] under key A, and I2 is not part of it.
                if (1 == implListSize) {
                    // Single element used directly
                    currInstRefId = currInstId;

                    // Build path only current element
                    currPartialPath.add(currInstRefId);
                } else {
                    // Retrieve first instance
                    String rootInstId = currInstList.get(0);

                    // Retrieve parent and child references
                    Pair<String, String> parentAndChildId = instScopeInfo.get(rootInstId);
                    currInstRefId = parentAndChildId.getKey();
                    String childRefId = parentAndChildId.getValue();

                    // Add parent reference
                    currPartialPath.add(currInstRefId);
                    // Add instance
                    currPartialPath.add(rootInstId);
                    // Add child reference
                    currPartialPath.add(childRefId);
                }
                    
                // Partial paths sharing a top reference are kept in one list, whichever map they
                // came from.
                List<Deque<String>> mbomOccList = partialPaths.get(currInstRefId);
                if (null == mbomOccList) {
                    // Create List
                    mbomOccList = new ArrayList<Deque<String>>();
                    
                    // Save it
                    partialPaths.put(currInstRefId, mbomOccList);
                }
                
                mbomOccList.add(currPartialPath);
            }
        } catch (Exception e) {
            LOGGER.catching(e);
            throw new Exception("BuildAllPartialPathMBOMOccForScopeLink " + e.getMessage());
        }
    }
    
    /**
     * Build partial paths made of the parent reference of the first instance,
     * then each instance followed by its child reference.
     * 
     * @param scopeLinkCnx  Input map of Key = cnx id and value = Pair(List of
     *                      MBOM instance ids, List of process reference ids).
     * @param instScopeInfo Map of Key = MBOM instance id and value = Pair(parent
     *                      reference id, child reference id).
     * @param partialPaths  Output map of : Key = upper MBOM reference id and
     *                      value = list of partial paths under it.
     */
    private static void BuildAllPartialPathMBOMOccForImplLink(Map<String, Pair<List<String>, List<String>>> scopeLinkCnx,
            Map<String, Pair<String, String>> instScopeInfo, Map<String, List<Deque<String>>> partialPaths)
            throws Exception {
        try {
            LOGGER.debug("---------BuildAllPartialPathMBOMOccForImplLink---------");

            // Instance lists already treated, joined with underscore
            Set<String> uniqueScopeList = new HashSet<String>();
            String childRef = null;
            String parentRefId = null;

            for (Map.Entry<String, Pair<List<String>, List<String>>> scopeLink : scopeLinkCnx.entrySet()) {

                Pair<List<String>, List<String>> pathCnx = scopeLink.getValue();
                if (null == pathCnx) {
                    continue;
                }

                List<String> currInstList = pathCnx.getKey();
                int scopeListSize = currInstList.size();
                if (scopeListSize <= 0) {
                    continue;
                }

                // Unique id of this list
                String uniqueScopeListId = String.join(DELPPRPrimitiveCommonConstant.CONST_DELIMITER_PID, currInstList);

                // Check unique id of this list is not already treated
                if (uniqueScopeList.contains(uniqueScopeListId)) {
                    // Two cnx with the same instance list produce a single partial path.
                    continue;
                }

                // Mark unique id of this list
                uniqueScopeList.add(uniqueScopeListId);

                Deque<String> currPartialPath = new LinkedList<String>();

                // The path is the parent of the first instance, then each instance followed by its
                // child. [I1, I2] with I1 from A to B and I2 from B to C gives [A, I1, B, I2, C],
                // keyed by A. After the first instance only the child of each instance is read.
                for (int ind = 0; ind < scopeListSize; ind++) {
                    // Retrieve instance
                    String rootInstId = currInstList.get(ind);

                    // Retrieve parent and child references
                    Pair<String, String> parentAndChildId = instScopeInfo.get(rootInstId);
                    childRef = parentAndChildId.getValue();

                    if (0 == ind) {
                        // Keep first as parent
                        parentRefId = parentAndChildId.getKey();

                        // At first level, add first parent
                        currPartialPath.add(parentRefId);
                    }

                    // Add instance
                    currPartialPath.add(rootInstId);

                    // Add child reference
                    currPartialPath.add(childRef);
                }
    
                // Found
                List<Deque<String>> mbomOccList = partialPaths.get(parentRefId);
                if (null == mbomOccList) {
                    // Create List
                    mbomOccList = new ArrayList<Deque<String>>();
                    
                    // Save it
                    partialPaths.put(parentRefId, mbomOccList);
                }
                
                mbomOccList.add(currPartialPath);
            }
        } catch (Exception e) {
            LOGGER.catching(e);
            throw new Exception("BuildAllPartialPathMBOMOccForImplLink " + e.getMessage());
        }
    }

    /**
     * Navigate from the upper references of the partial paths up to the given
     * root and build the complete paths.
     * 
     * @param context      The session Context.
     * @param rootRef      The root of MBOM.
     * @param configFilter The filter to apply as a configuration for MBOM,
     *                     could be null or empty.
     * @param partialPaths Input map of : Key = upper MBOM reference id and
     *                     value = list of partial paths under it.
     * @param resultPaths  Output of concatenation of all partial path + path
     *                     from the MBOM root.
     *          
     * @exception Exception an exception with the reason.
     */
    private static void BuildPathFromRootMBOM(Context context, String rootRef, String configFilter, Map<String, List<Deque<String>>> partialPaths , List<Deque<String>> resultPaths)
            throws Exception {
        try {
            LOGGER.debug("---------BuildPathFromRootMBOM---------");

            // Search up to the given root
            Map<String, List<List<String>>> upperPaths = new HashMap<String, List<List<String>>>();
            // Only the distinct top references of the partial paths are searched.
            FindAllPathUpperRefMBOMToRoot(context, rootRef, configFilter,  partialPaths.keySet(), upperPaths);

            // Build final path with upper part of MBOM from root
            BuildCompleteMBOMOcc( partialPaths, upperPaths, resultPaths);
            
        } catch (Exception e) {
            LOGGER.catching(e);
            throw new Exception("BuildPathFromRootMBOM " + e.getMessage());
        }
    }
    
    /**
     * Build, for each partial path, the final path = upper path to root (without
     * its last element) + partial path.
     * <P>
     * Partial paths without any known upper path are dropped; those whose
     * upper path list is empty are already under the root.
     * 
     * @param partialPaths    Key is an upper MBOM reference id, value is the list
     *                        of partial paths under it.
     * @param upperPathToRoot Key is an MBOM reference id, value is the list of
     *                        paths from the root to it.
     * @param resultPaths     The list to use as result.
     */
    private static void BuildCompleteMBOMOcc(Map<String, List<Deque<String>>> partialPaths, Map<String, List<List<String>>> upperPathToRoot, List<Deque<String>> resultPaths)
            throws Exception {
        try {
            LOGGER.debug("---------BuildCompleteMBOMOcc---------");
            
            
            // For each root, add partial path to get the final result
            for (Map.Entry<String, List<Deque<String>>> partialPath : partialPaths.entrySet()) {
                
                String rootInstId = partialPath.getKey();
                List<Deque<String>> listPartialPaths = partialPath.getValue();
                
                // Every partial path is combined with every upper path of its key. Two partial
                // paths under a reference reached by three upper paths give six results. Each
                // result starts from its own copy, because the prepending changes the deque.
                List<List<String>> listUpperPaths = upperPathToRoot.get(rootInstId);
                if (null != listUpperPaths) {
                    // An empty list is stored only for the root itself, so partial paths under the
                    // root are already complete. They are added as they are, without a copy. A key
                    // absent from the map gets no result: either no path to the root was found or
                    // the root was null or empty.
                    if (listUpperPaths.size() > 0) {
                        // Found path for this instance
                        
                        // For each partial path, complete the path
                        for (Deque<String> finalPath : listPartialPaths) {
                            
                            // For each root path, complete the current
                            for (List<String> currUpperPath : listUpperPaths) {

                                // Each upper path gets its own copy of the partial path
                                Deque<String> completePath = new LinkedList<String>(finalPath);
    
                                // Join it to current MBOM path by adding all element at first
                                for (int ind = currUpperPath.size() - 2; ind >= 0; ind--) {
                                    
                                    // The loop starts at size - 2 because the last element of each
                                    // upper path is its grouping key, which is already the first
                                    // element of the partial path. Upper path [Root, I1, A] and
                                    // partial path [A, I2, B] give [Root, I1, A, I2, B].
                                    // Prepending from the end keeps the root first.
                                    completePath.addFirst(currUpperPath.get(ind));
                                }
                                
                                // Add it to result list
                                resultPaths.add(completePath);
                            }
                        }
                    } else {
                        // Root is top
                        
                        // Add it to result list
                        resultPaths.addAll(listPartialPaths);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.catching(e);
            throw new Exception("BuildCompleteMBOMOcc " + e.getMessage());
        }
    }

    /**
     * Search all paths to the given root for each input reference using parent / child MBOM structure.
     * @param context      The session Context.
     * @param rootRef      The root of MBOM.
     * @param configFilter The filter to apply as a configuration for MBOM,
     *                     could be null or empty.
     * @param refs The refIds to search up to the given root.
     * @param upperPathToRoot The map of reference as key and its paths from the given root as value.
     * @exception Exception an exception with the reason.
     */
    private static void FindAllPathUpperRefMBOMToRoot(Context context, String rootRef, String configFilter, Set<String> refs, Map<String, List<List<String>>> upperPathToRoot)
            throws Exception {
        try {
            LOGGER.debug("---------FindAllPathUpperRefMBOMToRoot---------");

            // Without a root nothing is put in the map, so every partial path is dropped later and
            // the result stays empty.
            if (null == rootRef || rootRef.isEmpty()) {
                // Void root
                return;
            }

            // Root is always top by definition
            List<List<String>> singleRootList = new ArrayList<List<String>>();
            // The root maps to an empty list, which later marks its partial paths as already
            // complete. For the same reason it is left out of the expand request.
            upperPathToRoot.put(rootRef, singleRootList);

            // Create a list of references without root
            List<String> listRefWithoutRoot = new ArrayList<String>();
            for (String currRef : refs) {
                if (!currRef.equals(rootRef)) {
                    listRefWithoutRoot.add(currRef);
                }
            }

            // When the only top reference is the root itself, no expand call is made.
            if (listRefWithoutRoot.size() <= 0) {
                // Nothing more to compute
                return;
            }

            // Call expand Service to retrieve the paths from root
            if (0 != _modeODT.get()) {
                // In ODT mode the recorded response is registered before the expand call.
                DELPPRExpandIndexV2Services.SimulResponseODTMode(_sODTRetrieveParent.get());
            }

            List<String> objAttrList = new ArrayList<String>();
            objAttrList.add("physicalid");

            List<String> relAttrList = new ArrayList<String>();
            relAttrList.add("physicalid");

            // The returned paths are grouped by their last element. That element must equal a
            // requested reference for the later join with partial paths to find it.
            String jsonResponse = DELPPRExpandIndexV2Services.RetrievePathParent(context, rootRef, -1, configFilter, null, listRefWithoutRoot, objAttrList, relAttrList, "entity_relation_occurrence");

            // Parse result
            List<List<String>> allUpperPaths = new ArrayList<List<String>>();
            BuildPathPIdFromResponse(jsonResponse, allUpperPaths);
            
            // Group paths by their last element
            BuildPathUpperToRootMBOM(allUpperPaths, upperPathToRoot);
        } catch (Exception e) {
            LOGGER.catching(e);
            throw new Exception("FindAllPathUpperRefMBOMToRoot " + e.getMessage());
        }
    }

    /**
     * Group all upper paths by their last element.
     * @param rootAndPathsResult The list of path found in expand.
     * @param upperPathInstance The map that contains all path as values and were each key is the last element of these paths.
     * @exception Exception an exception with the reason.
     */
    private static void BuildPathUpperToRootMBOM(List<List<String>> rootAndPathsResult, Map<String, List<List<String>>> upperPathInstance)
            throws Exception {
        try {
            LOGGER.debug("---------BuildPathUpperToRootMBOM---------");

            // Group all path by last element
            for (List<String> currPath : rootAndPathsResult) {
                // No path is empty here, because empty ones are skipped while parsing.
                String currInstId = currPath.get(currPath.size() - 1);

                List<List<String>> currUpperInstPaths = upperPathInstance.get(currInstId);
                if (null == currUpperInstPaths) {
                    currUpperInstPaths = new ArrayList<List<String>>();
                    upperPathInstance.put(currInstId, currUpperInstPaths);
                }

                currUpperInstPaths.add(currPath);
            }
        } catch (Exception e) {
            LOGGER.catching(e);
            throw new Exception("BuildPathUpperToRootMBOM " + e.getMessage());
        }
    }

    /**
     * Build all path returned by expand service.
     * @param jsonResponse The Json string of the response given by expand service.
     * @param allUpperPaths The list that receives all paths.
     * @exception Exception an exception with the reason.
     */
    private static void BuildPathPIdFromResponse(String jsonResponse, List<List<String>> allUpperPaths)
            throws Exception {
        try {
            JsonObject jsonObj = Json.createReader(new StringReader(jsonResponse)).readObject();
            // An error response is checked before the results are read.
            DELPPRExpandIndexV2Services.CheckErrorResponseJObj(jsonObj);

            JsonArray arrWork = jsonObj.getJsonArray("results");
            int nbResults = arrWork.size();
            for (int ind = 0; ind < nbResults; ind++) {
                JsonObject pathObj = arrWork.getJsonObject(ind);
                if (null == pathObj) {
                    continue;
                }

                JsonArray allPathArr = pathObj.getJsonArray("Path");
                if (null == allPathArr) {
                    continue;
                }

                int nbPathInstance = allPathArr.size();
                // A result without a Path array, or with an empty one, adds no path.
                if (nbPathInstance <= 0) {
                    continue;
                }

                List<String> wkPath = new ArrayList<String>();

                for (int indPath = 0; indPath < nbPathInstance; indPath++) {

                    // Save id
                    wkPath.add(allPathArr.getString(indPath));
                }

                allUpperPaths.add(wkPath);
            }
        } catch (Exception e) {
            LOGGER.catching(e);
            throw new Exception("RetrieveInfoFromPathExpand " + e.getMessage());
        }        
    }

    /**
     * For each instance path with unload cnx and other cnx, remove all its cnx when the other cnx are not more numerous.
     * @param taxonomiesOnRef The structure that links references and corresponding taxonomies.
     * @param refToInst The structure that links references and corresponding instances.
     * @param implLinkCnx The map of cnx to filter. Key is the cnx id,
     *  Value is a Pair of List of MBOM instance ids and List of process reference ids.
     * @exception Exception an exception with the reason.
     */
    private static void RemoveImplCnxWithUnloadOpe(Map<String, Set<String>> taxonomiesOnRef, Map<String, Set<String>> refToInst, Map<String, Pair<List<String>, List<String>>> implLinkCnx)
            throws Exception {
        try {
            LOGGER.debug("---------RemoveImplCnxWithUnloadOpe---------");

            // Filter on taxonomies:
            List<String> filterTaxonomies = Arrays.asList(DELPPRPrimitiveCommonConstant.CONST_INDEX_CLASS_UNLOADOPEREF);

            // Compute all unload reference
            Set<String> unloadRefs = new HashSet<String>();
            // A reference whose taxonomies contain the unloading name is an unloading reference.
            GetFilterRefFromTaxonomiesMap(taxonomiesOnRef, filterTaxonomies, unloadRefs);

            // Retrieve all unload instance under previous reference
            Set<String> unloadInsts = new HashSet<String>();
            // References without recorded instances, such as the top reference stored with a null
            // set, add nothing.
            RetrieveAllUnloadOpeInst(unloadRefs, refToInst, unloadInsts);

            // Key is the joined instance path, value is set of cnx ending on an unload instance
            Map<String, Set<String>> implByUnload = new HashMap<String, Set<String>>();
            // Key is the joined instance path, value is set of other cnx
            Map<String, Set<String>> implByOther = new HashMap<String, Set<String>>();
            FindImplCnxImplementingUnloadOpe(implLinkCnx, unloadInsts, implByUnload, implByOther);

            // Search cnx to remove
            Set<String> implCnxToRemove = new HashSet<String>();
            FindImplLinkCnxToRemoveFromUnloadOpe(implByUnload, implByOther, implCnxToRemove);

            // Remove these from the result list
            for (String currImplCnxToRemove : implCnxToRemove) {
                // Removal happens after the scan, so the map is not changed while it is iterated.
                implLinkCnx.remove(currImplCnxToRemove);
            }
        } catch (Exception e) {
            LOGGER.catching(e);
            throw new Exception("RemoveImplCnxWithUnloadOpe " + e.getMessage());
        }
    }

    /**
     * For each instance path with unload cnx, mark all its cnx for removal when the other cnx are not more numerous.
     * @param implByUnload Cnx ending on an unload instance, per joined instance path.
     * @param implByOther Other cnx, per joined instance path.
     * @param implCnxToRemove The set to use as result
     * @exception Exception an exception with the reason.
     */
    private static void FindImplLinkCnxToRemoveFromUnloadOpe(Map<String, Set<String>> implByUnload,
            Map<String, Set<String>> implByOther, Set<String> implCnxToRemove)
            throws Exception {
        try {
            LOGGER.debug("---------FindImplLinkCnxToRemoveFromUnloadOpe---------");

            for (Map.Entry<String, Set<String>> implCnxList : implByUnload.entrySet()) {
                String currInstId = implCnxList.getKey();
                Set<String> currimplSet = implCnxList.getValue();

                if (null == currInstId || null == currimplSet) {
                    continue;
                }

                int currImplCount = currimplSet.size();
                if (currImplCount <= 0) {
                    // No implement link, continue
                    continue;
                }

                Set<String> otherImpl = implByOther.get(currInstId);
                if (null == otherImpl) {
                    // No other implement link
                    continue;
                }

                // All cnx of this instance path, the unloading ones and the others, are removed
                // when the others are not more numerous. With 2 unloading and 2 other cnx, 2 - 2 =
                // 0 and all four go. With 1 unloading and 2 other cnx, 2 - 1 = 1 and all stay. An
                // instance path with only unloading cnx is kept by the check above.
                if (otherImpl.size() - currImplCount <= 0) {
                    // Add set to result
                    implCnxToRemove.addAll(currimplSet);
                    implCnxToRemove.addAll(otherImpl);
                }
            }
        } catch (Exception e) {
            LOGGER.catching(e);
            throw new Exception("FindImplLinkCnxToRemoveFromUnloadOpe " + e.getMessage());
        }
    }

    /**
     * Split the cnx by joined instance path, depending on whether their last process element is an unload instance.
     * @param implLinkCnx The map of cnx. Key is the cnx id,
     *  Value is a Pair of List of MBOM instance ids and List of process ids.
     * @param unloadInsts The list of all unload ope instances
     * @param implByUnload Cnx ending on an unload instance, per joined instance path.
     * @param implByOther Other cnx, per joined instance path.
     * @exception Exception an exception with the reason.
     */
    private static void FindImplCnxImplementingUnloadOpe(Map<String, Pair<List<String>, List<String>>> implLinkCnx,
            Set<String> unloadInsts, Map<String, Set<String>> implByUnload, Map<String, Set<String>> implByOther)
            throws Exception {
        try {
            LOGGER.debug("---------FindImplCnxImplementingUnloadOpe---------");

            for (Map.Entry<String, Pair<List<String>, List<String>>> implCnxCur : implLinkCnx.entrySet()) {
                // For each impl cnx
                String currImplCnxInst = implCnxCur.getKey();
                Pair<List<String>, List<String>> implCnxPair = implCnxCur.getValue();
                if (null == implCnxPair) {
                    continue;
                }

                List<String> scopeCnxList = implCnxPair.getKey();
                List<String> implCnxList = implCnxPair.getValue();
                if (null == scopeCnxList || null == implCnxList || scopeCnxList.size() <= 0
                        || implCnxList.size() <= 0) {
                    continue;
                }

                // Create a key concatenate all instances
                String joinScope = String.join(DELPPRPrimitiveCommonConstant.CONST_DELIMITER_PID, scopeCnxList);

                // Only the last element of the second list decides the category. The first list,
                // joined by underscore, is the grouping key, so two cnx share an instance path
                // only when their joined strings are equal.
                if (unloadInsts.contains(implCnxList.get(implCnxList.size() - 1))) {
                    // Cnx on an unload operation
                    Set<String> checkImplList = implByUnload.get(joinScope);
                    if (null == checkImplList) {
                        checkImplList = new HashSet<String>();
                        implByUnload.put(joinScope, checkImplList);
                    }

                    // Add it
                    checkImplList.add(currImplCnxInst);
                } else {
                    // Other cnx
                    Set<String> checkImplList = implByOther.get(joinScope);
                    if (null == checkImplList) {
                        checkImplList = new HashSet<String>();
                        implByOther.put(joinScope, checkImplList);
                    }

                    // Add it
                    checkImplList.add(currImplCnxInst);
                }
            }
        } catch (Exception e) {
            LOGGER.catching(e);
            throw new Exception("FindImplCnxImplementingUnloadOpe " + e.getMessage());
        }
    }

    /**
     * For each reference of unload process, save all instances referencing this reference.
     * @param unloadRefs The list of all unload process references
     * @param refToInst The structure that links references and corresponding instances.
     * @param unloadInsts The set to use as result: the list of all unload ope instances
     * @exception Exception an exception with the reason.
     */
    private static void RetrieveAllUnloadOpeInst(Set<String> unloadRefs, Map<String, Set<String>> refToInst,
            Set<String> unloadInsts)
            throws Exception {
        try {
            LOGGER.debug("---------RetrieveAllUnloadOpeInst---------");

            // retrieve all instances associated to previous reference and insert it to unload instances
            for (String currRef : unloadRefs) {

                // Retrieve instances
                Set<String> instList = refToInst.get(currRef);
                if (null == instList || instList.size() <= 0) {
                    // No instance found
                    continue;
                }

                // Save list
                unloadInsts.addAll(instList);
            }
        } catch (Exception e) {
            LOGGER.catching(e);
            throw new Exception("RetrieveAllUnloadOpeInst " + e.getMessage());
        }
    }

    /**
     * For each cnx found, resolve from intersection service if it matches the given config.
     * @param context The session Context.
     * @param configFilter The config filter to apply on it.
     * @param instMBOMConfig The map of Key = MBOM instance id and value = its effectivity compiled form.
     * @param implLinkCnx The map of cnx to filter. Key is the cnx id,
     *  Value is a Pair of List of MBOM instance ids and List of process ids.
     * @exception Exception an exception with the reason.
     */
    private static void FilterImplCnxWithMBOMConfig(Context context, String configFilter,
            Map<String, String> instMBOMConfig, Map<String, Pair<List<String>, List<String>>> implLinkCnx)
            throws Exception {
        try {
            LOGGER.debug("---------FilterImplCnxWithMBOMConfig---------");

            // Without a filter every cnx is kept and the intersection service is not called.
            if (null == configFilter || configFilter.isEmpty()) {
                // No filter
                return;
            }

            // Build list of key and instance path
            List<String> listOfKeys = new ArrayList<String>();
            List<List<IConfigEffectivitiesIntersectionsServices.CfgPathElement>> listOfElements = new ArrayList<List<IConfigEffectivitiesIntersectionsServices.CfgPathElement>>();
            BuildInstancePathElement(implLinkCnx, instMBOMConfig, listOfKeys, listOfElements);

            // Call service intersection
            IConfigEffectivitiesIntersectionsServices.CfgOccurenceAndFilterIntersectionReport iReport = ComputeIntersectionConfig(
                    context, listOfElements, configFilter);

            // Retrieve impl cnx out of config
            Set<String> removeCnxOutConfig = new HashSet<String>();
            FindImplLinkCnxOutConfig(listOfKeys, listOfElements, iReport, removeCnxOutConfig);

            // Remove these from the result list
            for (String currImplCnxToRemove : removeCnxOutConfig) {
                implLinkCnx.remove(currImplCnxToRemove);
            }
        } catch (Exception e) {
            LOGGER.catching(e);
            throw new Exception("FilterImplCnxWithMBOMConfig " + e.getMessage());
        }
    }

    /**
     * For each path found, retrieve cnx not valid in the given config.
     * @param listOfKeys The cnx ids, in the order of the paths.
     * @param listOfElements The paths sent to the intersection service.
     * @param iReport The dataobject CfgOccurenceAndFilterIntersectionReport that contains the result of intersection service.
     * @param removeCnxOutConfig The set to use as result.
     * @exception Exception an exception with the reason.
     */
    private static void FindImplLinkCnxOutConfig(List<String> listOfKeys,
            List<List<CfgPathElement>> listOfElements,
            CfgOccurenceAndFilterIntersectionReport iReport, Set<String> removeCnxOutConfig) throws Exception {
        try {
            LOGGER.debug("------FindImplLinkCnxOutConfig---------");

            if (null == iReport) {
                return;
            }

            List<CfgEffectivityValidity> wkStatusList = iReport.get_statusForOccurenceList();

            // Check sizes are coherents
            int refPathSize = listOfElements.size();
            // Statuses are matched by index to the keys and paths, so all three lists must have
            // the same length. On a mismatch no cnx is removed.
            if (refPathSize != wkStatusList.size() || refPathSize != listOfKeys.size()) {
                // Different size, nothing can be matched
                return;
            }

            CfgEffectivityValidity wkStatus = null;
            String currInstKey = null;

            for (int ind = 0; ind < refPathSize; ind++) {
                wkStatus = wkStatusList.get(ind);

                // Any status other than Valid removes the cnx.
                if (CfgEffectivityValidity.Valid == wkStatus) {
                    // Continue
                    continue;
                }

                // Removal needed
                currInstKey = listOfKeys.get(ind);

                removeCnxOutConfig.add(currInstKey);
            }
        } catch (Exception e) {
            LOGGER.catching(e);
            throw new Exception("FindImplLinkCnxOutConfig " + e.getMessage());
        }
    }

    /**
     * Call intersection services on the list of path given as input and the config as the filter.
     * @param context The session Context.
     * @param listOfElements The list of path containing for each object the list of config filter of each instance.
     * @param configFilter The config filter
     * @return The report of the intersection service.
     * @exception Exception an exception with the reason.
     */
    private static CfgOccurenceAndFilterIntersectionReport ComputeIntersectionConfig(Context context,
            List<List<CfgPathElement>> listOfElements, String configFilter) throws Exception {

        CfgOccurenceAndFilterIntersectionReport iReport = null;
        try {
            LOGGER.debug("------ComputeIntersection---------");

            iReport = new CfgOccurenceAndFilterIntersectionReport();

            IConfigEffectivitiesIntersectionsServices iSrv = new ConfigurationNavFactory()
                    .getConfigEffectivitiesIntersectionsServices();

            int refPathSize = listOfElements.size();
            for (int ind = 0; ind < refPathSize; ind++) {
                // Paths are added in the order of the keys list.
                iReport.addPath(listOfElements.get(ind));
            }

            iReport.set_FilterCompiledForm(configFilter);

            // The report returned by the service replaces the one built here.
            iReport = iSrv.computeIntersectionsWithFilter(context, iReport, false, true);
            
        } catch (Exception e) {
            LOGGER.catching(e);
            throw new Exception("ComputeIntersectionConfig " + e.getMessage());
        }
        return iReport;
    }

    /**
     * Build for each cnx the path of its instances with their config.
     * @param implLinkCnx The map of cnx. Key is the cnx id,
     *  Value is a Pair of List of MBOM instance ids and List of process ids.
     * @param instMBOMConfig The list of config filter for each instance.
     * @param listOfKeys The list of Key to use.
     * @param listOfElements The list containing for each object the list of config filter of each instance.
     * @exception Exception an exception with the reason.
     */
    private static void BuildInstancePathElement(Map<String, Pair<List<String>, List<String>>> implLinkCnx,
            Map<String, String> instMBOMConfig, List<String> listOfKeys,
            List<List<CfgPathElement>> listOfElements) throws Exception {
        try {
            LOGGER.debug("---------BuildInstancePathElement---------");

            for (Map.Entry<String, Pair<List<String>, List<String>>> implCnxCur : implLinkCnx.entrySet()) {
                String currImplCnxInst = implCnxCur.getKey();
                Pair<List<String>, List<String>> currImplCnx = implCnxCur.getValue();
                if (null == currImplCnx) {
                    continue;
                }

                List<String> instList = currImplCnx.getKey();

                List<CfgPathElement> pathElCnx = null;
                String currConfig = null;

                pathElCnx = new ArrayList<CfgPathElement>();

                // Create Element for the path
                for (String instCnx : instList) {
                    currConfig = instMBOMConfig.get(instCnx);
                    // An instance without a fetched effectivity gets an empty compiled form.
                    if (null == currConfig) {
                        currConfig = "";
                    }

                    pathElCnx.add(new CfgPathElement(instCnx, currConfig));
                }

                // Keys and paths are appended together in one pass, so index i of both lists
                // refers to the same cnx. Matching the statuses by index depends on this.
                listOfElements.add(pathElCnx);
                listOfKeys.add(currImplCnxInst);
            }

        } catch (Exception e) {
            LOGGER.catching(e);
            throw new Exception("BuildInstancePathElement " + e.getMessage());
        }

    }

    /**
     * Remove cnx whose instance list is a single element already reached as
     * child reference of a retrieved MBOM instance.
     * 
     * @param instScopeInfo Map of Key = MBOM instance id and value = Pair(parent
     *                      reference id, child reference id).
     * @param implLinkCnx   The map of cnx to filter.
     * @exception Exception an exception with the reason.
     */
    private static void FilterScopeCnxWithInstImplLink(Map<String, Pair<String, String>> instScopeInfo,
            Map<String, Pair<List<String>, List<String>>> implLinkCnx) throws Exception {
        try {
            LOGGER.debug("---------FilterScopeCnxWithInstImplLink---------");

            // Build a set of child references
            Set<String> implLinkRef = new HashSet<String>();
            // The child reference is the second member of each pair.
            for (Map.Entry<String, Pair<String, String>> instCheck : instScopeInfo.entrySet()) {

                // Valid instance, save ref
                implLinkRef.add(instCheck.getValue().getValue());
            }

            // Create a set to get impl cnx to remove from path
            Set<String> implCnxToRemove = new HashSet<String>();

            // Parse all impl cnx
            for (Map.Entry<String, Pair<List<String>, List<String>>> implCnxCur : implLinkCnx.entrySet()) {
                String currImplCnxInst = implCnxCur.getKey();
                List<String> implCnxPath = implCnxCur.getValue().getKey();

                // Only single-element lists are removed, and only when that element is already the
                // child reference of a fetched instance. Longer lists are kept.
                if (null != implCnxPath && 1 == implCnxPath.size() && implLinkRef.contains(implCnxPath.get(0))) {
                    // Remove this path, mark it
                    implCnxToRemove.add(currImplCnxInst);
                }
            }

            // Remove all impl cnx from the list
            for (String implCnxInstToRemove : implCnxToRemove) {
                implLinkCnx.remove(implCnxInstToRemove);
            }
        } catch (Exception e) {
            LOGGER.catching(e);
            throw new Exception("FilterScopeCnxWithInstImplLink " + e.getMessage());
        }
    }

    /**
     * Fetch parent, child and effectivity of the MBOM instances used by the cnx.
     * 
     * @param context        The session Context.
     * @param implLinkCnx    The map of cnx; only the first instance of lists
     *                       of two or more instances is fetched.
     * @param scopeLinkCnx   The map of cnx; all instances are fetched.
     * @param instScopeInfo  The result map: Key is the instance id and value is
     *                       Pair(parent id, child id).
     * @param instMBOMConfig The result map: Key is the instance id and value is
     *                       its effectivity compiled form.
     * @exception Exception an exception with the reason.
     */
    private static void RetrieveInfoFromImplLinkInstMBOM(Context context, Map<String, Pair<List<String>, List<String>>> implLinkCnx, 
            Map<String, Pair<List<String>, List<String>>> scopeLinkCnx,
            Map<String, Pair<String, String>> instScopeInfo, Map<String, String> instMBOMConfig)
            throws Exception {
        try {
            LOGGER.debug("---------RetrieveInfoFromImplLinkInstMBOM---------");

            // Create a set of instance
            Set<String> implLinkInst = new HashSet<String>();
            for (Map.Entry<String, Pair<List<String>, List<String>>> implCnxCur : implLinkCnx.entrySet()) {
                Pair<List<String>, List<String>> implCnxPair = implCnxCur.getValue();
                if (null == implCnxPair) {
                    continue;
                }

                List<String> tmpScope = implCnxPair.getKey();
                // From the implement map only lists of two or more instances are fetched, and only
                // their first instance. The scope map contributes every instance.
                if (null == tmpScope || 2 > tmpScope.size()) {
                    continue;
                }

                implLinkInst.add(tmpScope.get(0));
            }
            
            // Create a set of instance for scope cnx too
            for (Map.Entry<String, Pair<List<String>, List<String>>> scopeCnxCur : scopeLinkCnx.entrySet()) {
                Pair<List<String>, List<String>> scopeCnxPair = scopeCnxCur.getValue();
                if (null == scopeCnxPair) {
                    continue;
                }

                List<String> tmpScope = scopeCnxPair.getKey();
                if (null == tmpScope) {
                    continue;
                }

                implLinkInst.addAll(tmpScope);
            }

            // No fetch is made when neither map holds a usable instance list.
            if (implLinkInst.size() <= 0) {
                // No instance, no need to see further
                return;
            }

            // Fetch query to get, in a batch, parent, child and effectivity of the instances
            CVFetch fetchEBOMRef = new CVFetch(context);
            FetchQueryParam fetchEBOMRefPara = new FetchQueryParam();

            fetchEBOMRefPara.setLabel("DELPPRPrimitiveNavigatePrcsToMBOMServices::RetrieveRefFromInstMBOM");
            fetchEBOMRefPara.setResourceID(implLinkInst);

            List<String> fetchEBOMRefAttrList = Arrays.asList("physicalid", "from.physicalid", "to.physicalid",
                    DELPPRPrimitiveCommonConstant.CONST_INDEX_ATTR_COMPILEDFORM);
            fetchEBOMRefPara.setSelectPredicate(fetchEBOMRefAttrList);

            JSONAnswer fetchEBOMRefAnswer = null;
            // A non-zero ODT mode reads the recorded fetch response instead of running the query.
            // A null recorded response gives no answer, so both result maps stay empty.
            if (0 == _modeODT.get()) {
                fetchEBOMRefAnswer = fetchEBOMRef.run(fetchEBOMRefPara);
            } else {
                fetchEBOMRefAnswer = TransformODTFetchResponseInJsonAnswer(_sODTRetrieveRefFromInstMBOM.get());
            }

            // Retrieve instances and associated references
            if (null != fetchEBOMRefAnswer) {

                int nbHit = fetchEBOMRefAnswer.getNbHit();
                for (int indHit = 0; indHit < nbHit; indHit++) {

                    String pId = null;
                    String fromPId = null;
                    String toPId = null;
                    String config = null;

                    JSONHit currHit = fetchEBOMRefAnswer.getHit(indHit);

                    for (JSONHit.HitAttribute currAttr : currHit.attributes) {
                        switch (currAttr.name) {

                        case "physicalid":
                            // Only the first value of each attribute is kept.
                            pId = (String) currAttr.value.get(0);
                            break;

                        case "from.physicalid":
                            fromPId = (String) currAttr.value.get(0);
                            break;

                        case "to.physicalid":
                            toPId = (String) currAttr.value.get(0);
                            break;

                        case DELPPRPrimitiveCommonConstant.CONST_INDEX_ATTR_COMPILEDFORM:
                            config = (String) currAttr.value.get(0);
                            break;

                        default:
                            break;
                        }
                    }

                    // Save it
                    if (null != pId && null != fromPId && null != toPId) {
                        // An instance is recorded only when its id, parent and child are all
                        // returned. Its effectivity is recorded separately, and only when it is
                        // not empty.
                        instScopeInfo.put(pId, new Pair<String, String>(fromPId, toPId));
                    }

                    if (null != pId && null != config && !config.isEmpty()) {
                        instMBOMConfig.put(pId, config);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.catching(e);
            throw new Exception("RetrieveInfoFromImplLinkInstMBOM " + e.getMessage());
        }
    }

    /**
     * Split the cnx found under the process references and keep only those
     * matching the input process occurrence paths.
     * 
     * @param prcsOccPaths     The input list of process occurrence path to use.
     * @param implLinkUnderRef The map of cnx id and its path SR.
     * @param implLinkCnx      The result map of cnx whose single process
     *                         reference is in the process occurrences.
     * @param scopeLinkCnx     The result map of the other cnx matching a valid
     *                         instance path.
     * @exception Exception an exception with the reason.
     */
    private static void FilterImplLinkCnxWithPrcsOcc(List<List<String>> prcsOccPaths, Map<String, String> implLinkUnderRef,
            Map<String, Pair<List<String>, List<String>>> implLinkCnx, Map<String, Pair<List<String>, List<String>>> scopeLinkCnx)
            throws Exception {
        try {
            LOGGER.debug("---------FilterImplLinkCnxWithPrcsOcc---------");

            // Retrieve all Reference Id from input process occurrence
            Set<String> prcsOccRefId = new HashSet<String>();
            // References from all input paths are gathered first. A cnx goes to the implement map
            // only if all its references are in this set.
            RetrieveRefPIdFromPrcsOcc(prcsOccPaths, prcsOccRefId);

            // References of single reference cnx
            Set<String> scopeRefId = new HashSet<String>();
            
            // This also fills the scope reference set used by the next step, so it must run first.
            FindScopeAndAllImplLink(implLinkUnderRef, prcsOccRefId, implLinkCnx, scopeLinkCnx, scopeRefId);
            
            // Parse all process occurrence path to found all valid path with scope instances
            // value = instances delimited by underscore
            Set<String> validPathInst = new HashSet<String>();
            FindAllValidPathInstUnderScopePrcs(prcsOccPaths, scopeRefId, validPathInst);
            
            // Parse all cnx and check if it appears in valid path or not, delete it if it does not
            FilterImplLinkPrcsPathInst(validPathInst, scopeLinkCnx);
            
        } catch (Exception e) {
            LOGGER.catching(e);
            throw new Exception("FilterImplLinkCnxWithPrcsOcc " + e.getMessage());
        }
    }
    
    /**
     * Decompose the path SR of each cnx and split the cnx in two maps.
     * @param implLinkUnderRef The map of cnx id and its path SR.
     * @param prcsOccRefId The reference ids of the process occurrences.
     * @param implLinkCnx The result map of cnx whose references all are in the process occurrences and with a single reference.
     * @param scopeLinkCnx The result map of cnx with some reference out of the process occurrences.
     * @param scopeRefId The result set of the single references of implLinkCnx.
     * @exception Exception an exception with the reason.
     */
    private static void FindScopeAndAllImplLink(Map<String, String> implLinkUnderRef, Set<String> prcsOccRefId,
            Map<String, Pair<List<String>, List<String>>> implLinkCnx, Map<String, Pair<List<String>, List<String>>> scopeLinkCnx, Set<String> scopeRefId)
            throws Exception {
        try {
            LOGGER.debug("---------FindScopeAndAllImplLink---------");

            String currCnxId = null;            
            String implPathSR = null;

            for (Map.Entry<String, String> implLinkCur : implLinkUnderRef.entrySet()) {
                
                currCnxId = implLinkCur.getKey();
                implPathSR = implLinkCur.getValue();
                
                // Cnx without a path SR are ignored.
                if (null == implPathSR || implPathSR.isEmpty()) {
                    // Void SR
                    continue;
                }
                
                // Decompose impl pathSR
                List<String> implPathInst = new ArrayList<String>();
                List<String> implPathRef = new ArrayList<String>();                 

                // The decomposed path SR becomes the first and second members of the pair stored
                // for the cnx.
                DELPPRPathSRServices.TranslateMfgProductionPlanningPathSR(implPathSR, implPathInst, implPathRef);
                
                // There are three outcomes. If all references are in the process occurrences and
                // there is exactly one, the cnx goes to the implement map and its reference
                // becomes a scope reference. If all are present but there are zero or several, the
                // cnx is dropped from both maps. If any reference is absent, the cnx goes to the
                // scope map. An empty reference list counts as all present and is dropped.
                if (prcsOccRefId.containsAll(implPathRef)) {
                    
                    // All reference of this cnx are present in process occurrence "reference" path.
                    if (1 == implPathRef.size()) {
                        // Save as impl link cnx
                        implLinkCnx.put(currCnxId, new Pair <List<String>, List<String>> (implPathInst, implPathRef));
                        
                        // Keep its reference
                        scopeRefId.add(implPathRef.get(0));
                    }
                } else {
                    // Save as scope link cnx
                    scopeLinkCnx.put(currCnxId, new Pair <List<String>, List<String>> (implPathInst, implPathRef));
                }
            }
        } catch (Exception e) {
            LOGGER.catching(e);
            throw new Exception("FindScopeAndAllImplLink " + e.getMessage());
        }
    }
    
    /**
     * Remove from the map each cnx whose joined process path is not a valid path.
     * @param validPathInst The set of valid joined paths.
     * @param scopeLinkCnx The map of cnx to filter.
     * @exception Exception an exception with the reason.
     */
    private static void FilterImplLinkPrcsPathInst(Set<String> validPathInst,
            Map<String, Pair<List<String>, List<String>>> scopeLinkCnx) throws Exception {
        try {
            LOGGER.debug("---------FilterImplLinkPrcsPathInst---------");

            // Cnx to remove if not matching path
            Set<String> implCnxToRemove = new HashSet<String>();
            
            String realPathWithScope = null;
            
            // For each cnx check if we found the path = it is valid
            for (Map.Entry<String, Pair<List<String>, List<String>>> scopeCnx : scopeLinkCnx.entrySet()) {
                                
                Pair<List<String>, List<String>> implCnxpath = scopeCnx.getValue();
                if (null == implCnxpath) {
                    continue;
                }
                
                // The second list of the pair is joined by underscore and must equal one of the
                // valid joined paths. Cnx that match none are removed. A cnx with a null pair is
                // kept.
                List<String> tmpScope = implCnxpath.getValue();
                
                // Concatenate all items using underscore
                realPathWithScope = String.join(DELPPRPrimitiveCommonConstant.CONST_DELIMITER_PID, tmpScope);

                // Search valid path
                if (!validPathInst.contains(realPathWithScope)) {
                    // This path do not exists = remove it from final map
                    implCnxToRemove.add(scopeCnx.getKey());
                }                
            }

            // Remove all cnx which match the current condition
            for (String currImplCnxToRemove : implCnxToRemove) {
                scopeLinkCnx.remove(currImplCnxToRemove);
            }
        } catch (Exception e) {
            LOGGER.catching(e);
            throw new Exception("FilterImplLinkPrcsPathInst " + e.getMessage());
        }
    }

    /**
     * Parse all path of process occurrence and save each joined instance path, restarting after each scope reference.
     * @param prcsOccPaths The list of path to analyse.
     * @param scopeRefId The set of scope reference ids.
     * @param validPathInst The list of path to use as result.
     * @exception Exception an exception with the reason.
     */
    private static void FindAllValidPathInstUnderScopePrcs(List<List<String>> prcsOccPaths, Set<String> scopeRefId, Set<String> validPathInst)
            throws Exception {
        try {
            LOGGER.debug("---------FindAllValidPathInstUnderScopePrcs---------");

            String processCheckRef = null;
            for (List<String> pathPrcs : prcsOccPaths) {

                // Concatenate all instances
                String instancePath = "";

                int tmpPathSize = pathPrcs.size();

                for (int ind = 0; ind < tmpPathSize; ind++) {

                    processCheckRef = pathPrcs.get(ind);

                    // Paths alternate reference and instance, so even indexes are references and
                    // odd ones instances. A scope reference restarts the joined instance path. For
                    // [R0, I1, R1, I2, R2] with R1 a scope reference, the set gets "I1" and "I2".
                    // Without that reference it gets "I1" and "I1_I2".
                    if (0 == ind % 2) {
                        // Only if it is a reference check it with scope refs
                        if (scopeRefId.contains(processCheckRef)) {
                            // Reset path
                            instancePath = "";
                        }
                    } else {
                        // Instance: add it to instance path
                        if (instancePath.isEmpty()) {
                            instancePath = processCheckRef;
                        } else {
                            instancePath = instancePath + DELPPRPrimitiveCommonConstant.CONST_DELIMITER_PID + processCheckRef;
                        }
                        // Every prefix is stored, not only the full instance path, so a cnx can
                        // match a path that stops at any instance.
                        validPathInst.add(instancePath);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.catching(e);
            throw new Exception("FindAllValidPathInstUnderScopePrcs " + e.getMessage());
        }

    }    

    /**
     * Parse all path of process occurrence and save each reference id.
     * @param prcsOccPaths The list of path to analyse.
     * @param prcsOccRefId The set to use as result.
     * @exception Exception an exception with the reason.
     */
    private static void RetrieveRefPIdFromPrcsOcc(List<List<String>> prcsOccPaths, Set<String> prcsOccRefId)
            throws Exception {
        try {
            LOGGER.debug("---------RetrieveRefPIdFromPrcsOcc---------");

            String processCheckRef = null;
            // Paths of even length are not skipped here.
            for (List<String> pathPrcs : prcsOccPaths) {

                int tmpPathSize = pathPrcs.size();

                for (int ind = 0; ind < tmpPathSize; ind++) {

                    if  (0 == ind % 2) {
                        // Even indexes are references
                        processCheckRef = pathPrcs.get(ind);
                        
                        prcsOccRefId.add(processCheckRef);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.catching(e);
            throw new Exception("RetrieveRefPIdFromPrcsOcc " + e.getMessage());
        }

    }

    /**
     * Call expand service to retrieve the cnx under each reference with their
     * path SR attribute.
     * 
     * @param context          The session Context.
     * @param refs             The list of references to expand.
     * @param implLinkUnderRef The result map of cnx id and its path SR.
     * @exception Exception an exception with the reason.
     */
    private static void RetrieveImplLinkCnxUnderRef(Context context, Set<String> refs, Map<String, String> implLinkUnderRef)
            throws Exception {
        try {
            LOGGER.debug("---------RetrieveImplLinkCnxUnderRef---------");

            // Call expand service to retrieve implement link under previous references
            // First level
            int lvl = 1;

            // Tab for attribute name to retrieve on impl link
            List<String> implObjAttr = Arrays.asList("physicalid", "type", "pathsr");

            // Relations filter: keep only VPLMrel PLMConnection and PLMCoreInstance
            String implRelFilter = "(taxonomies:*VPLMrel_47_PLMConnection_47_V_Owner*) OR (taxonomies:*PLMCoreInstance*)";

            // Object filter: keep references or MfgProductionPlanning
            String implObjTypeFilter = "(taxonomies:*PLMCoreReference*) OR (type:MfgProductionPlanning)";

            List<String> identPIdStart = new ArrayList<String>();
            identPIdStart.addAll(refs);

            if (0 != _modeODT.get()) {
                DELPPRExpandIndexV2Services.SimulResponseODTMode(_sODTRetrieveImplLinkCnxUnderRef.get());
            }

            // This is a one-level expand from all filtered references at once. Only relations and
            // objects that pass the taxonomy and type filters are kept.
            String jsonResponse = DELPPRExpandIndexV2Services.Run(context, identPIdStart, lvl, null, null, null,
                    implObjAttr, null, null, null, implRelFilter, implObjTypeFilter);

            // Save all implement link data under references
            // Key is implement link ID
            DELPPRPrimitiveNavigatePrcsToMBOMJsonServices.RetrieveInfoFromExpandImplLink(jsonResponse, implLinkUnderRef);
        } catch (Exception e) {
            LOGGER.catching(e);
            throw new Exception("RetrieveImplLinkCnxUnderRef " + e.getMessage());
        }
    }

    /**
     * Call expand service to get all taxonomies on the current reference Id.
     * 
     * @param context The session Context.
     * @param refs    The list of Id to retrieve taxonomies.
     * @param taxonomiesOnRef The Result map that must receive string of reference with
     *                   taxonomies value.
     * @exception Exception an exception with the reason.
     */
    private static void RetrieveTaxonomiesOnRef(Context context, Set<String> refs,
            Map<String, Set<String>> taxonomiesOnRef) throws Exception {
        try {
            LOGGER.debug("---------RetrieveTaxonomiesOnRef---------");

            // Level 0: attribute taxonomies on root physicalid
            int lvl = 0;

            // Object feature filter
            List<String> obAttr = Arrays.asList("physicalid", "taxonomies");

            List<String> pidStart = new ArrayList<String>();
            pidStart.addAll(refs);

            if (0 != _modeODT.get()) {
                DELPPRExpandIndexV2Services.SimulResponseODTMode(_sODTRetrieveTaxonomiesOnRef.get());
            }

            // Level 0 returns only the start references with their taxonomies.
            String jsonResponse = DELPPRExpandIndexV2Services.Run(context, pidStart, lvl, null, null, null, obAttr,
                    null, null, null, null, null);

            DELPPRPrimitiveNavigatePrcsToMBOMJsonServices.RetrieveInfoFromExpandTaxonomies(jsonResponse,
                    taxonomiesOnRef);
        } catch (Exception ex) {
            LOGGER.catching(ex);
            throw new Exception("RetrieveTaxonomiesOnRef " + ex.getMessage());
        }
    }

    /**
     * From map of taxonomies and run a filter on it to get all associated
     * references.
     * 
     * @param taxonomiesOnRef      The Map of reference id as key and list of
     *                             taxonomies as value to crawl.
     * @param filterTaxonomies     The list of all taxonomies to filter.
     * @param RefMatchingTaxonomie The Result local set that contains refIds
     *                             match this condition.
     * @exception Exception an exception with the reason.
     */
    private static void GetFilterRefFromTaxonomiesMap(Map<String, Set<String>> taxonomiesOnRef,
            List<String> filterTaxonomies, Set<String> RefMatchingTaxonomie) throws Exception {
        try {
            LOGGER.debug("---------GetFilterRefFromTaxonomiesMap---------");

            // Crawl the map and filters for each reference and if it matching
            // condition
            // add it to result set
            Set<String> refTaxoList = null;

            // Taxonomies are matched as substrings, so a taxonomy that only contains a filter name
            // still selects the reference. The result is a set, so several matches add a reference
            // once. References with a null taxonomy set are skipped.
            for (Map.Entry<String, Set<String>> refTaxo : taxonomiesOnRef.entrySet()) {
                String refId = refTaxo.getKey();

                refTaxoList = refTaxo.getValue();
                if (null == refTaxoList) {
                    continue;
                }

                // Crawl for the current entry the filter list and compare
                for (String filterTaxo : filterTaxonomies) {

                    // Crawl current taxos list to get occurrence of filter
                    for (String checkRefTaxo : refTaxoList) {

                        // Does it matches ?
                        if (checkRefTaxo.contains(filterTaxo)) {

                            // Add this reference to result set
                            RefMatchingTaxonomie.add(refId);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.catching(e);
            throw new Exception("GetFilterRefFromTaxonomiesMap " + e.getMessage());
        }
    }

    /**
     * Parse all process occurrence paths and create a map of each reference to
     * the instances pointing to it. The first reference of the first path is
     * saved without instance.
     * 
     * @param prcsOccPaths    The process occurrence paths (reference, instance,
     *                        reference, ...).
     * @param refToInstImpl   The Result local structure that links each reference
     *                        and corresponding instances.
     * @exception Exception an exception with the reason.
     */
    private static void RetrieveAllInstPointedRefPIdFromOccPrcs(List<List<String>> prcsOccPaths, Map<String, Set<String>> refToInstImpl)
            throws Exception {
        try {
            LOGGER.debug("---------RetrieveAllInstPointedRefPIdFromOccPrcs---------");

            // First process path
            List<String> firstPath = null;
            String currRef = null;
            Set<String> listInstOnRef = null;
            String currInst = null;

            // Add first process too
            if (prcsOccPaths.size() > 0) {
                // The top reference of the first path is stored with a null set so it still goes
                // through the taxonomy retrieval and filters that follow. Readers of this map must
                // accept a null value. If the same reference is later found under an instance, the
                // null is replaced by a set.
                firstPath = prcsOccPaths.get(0);
                if (firstPath.size() > 0) {
                    currRef = firstPath.get(0);
                    // Save it
                    refToInstImpl.put(currRef, null);
                }
            }

            for (List<String> instPath : prcsOccPaths) {

                int tmpPathSize = instPath.size();
                // A full path is reference, instance, reference and so on, ending on a reference,
                // so its length is odd. Even-length paths are skipped whole, but the top reference
                // of the first path was already stored above.
                if (1 != tmpPathSize % 2) {
                    // Should be always an odd number, skip it
                    continue;
                }

                // Even indexes hold references, odd indexes the instances pointing to them
                for (int ind = 2; ind < tmpPathSize; ind = ind + 2) {

                    // Retrieve reference at this even index
                    currRef = instPath.get(ind);
                    // Each reference at an even index of 2 or more is pointed to by the instance
                    // just before it. [R0, I1, R1, I2, R2] maps R1 to I1 and R2 to I2. R0 gets no
                    // instance here.
                    currInst = instPath.get(ind - 1);

                    // Retrieve Instance set
                    listInstOnRef = refToInstImpl.get(currRef);
                    if (null == listInstOnRef) {
                        listInstOnRef = new HashSet<String>();

                        // Save set
                        refToInstImpl.put(currRef, listInstOnRef);    
                    }

                    // Save instance to list
                    listInstOnRef.add(currInst);
                }
            }

        } catch (Exception e) {
            LOGGER.catching(e);
            throw new Exception("RetrieveAllInstPointedRefPIdFromOccPrcs " + e.getMessage());
        }
    }

    /**
     * Transform simulate ODT mode fetch response into basic Json answer to use
     * after results.
     * 
     * @param jsonStrFetch The String that contains represent a json object.
     * @return jAnswer The Json answer object, null if no input.
     * @exception Exception an exception with the reason.
     */
    private static JSONAnswer TransformODTFetchResponseInJsonAnswer(String jsonStrFetch) throws Exception {
        JSONAnswer jAnswer = null;
        try {
            LOGGER.debug("---------TransformODTFetchInJsonAnswer---------");

            List<Map<String, String>> lMapOfattr = new ArrayList<Map<String, String>>();
            List<JSONHit> lResults = new ArrayList<JSONHit>();

            // A null recorded response gives a null answer. A response with no attribute maps
            // gives an answer with no hits.
            if (null != jsonStrFetch) {

                DELPPRPrimitiveNavigatePrcsToMBOMJsonServices.ReadODTFetchResponse(jsonStrFetch, lMapOfattr);

                if (lMapOfattr.size() > 0) {

                    for (Map<String, String> currAttrMap : lMapOfattr) {

                        // Init Hit and fill attributes
                        if (null != currAttrMap) {

                            JSONHit currJsH = new JSONHit();

                            for (Map.Entry<String, String> currAttrLoop : currAttrMap.entrySet()) {
                                JSONHit.HitAttribute currAttr = new JSONHit.HitAttribute();
                                currAttr.setName(currAttrLoop.getKey());
                                currAttr.setValue(currAttrLoop.getValue());

                                currJsH.add(currAttr);
                            }

                            // insert Hit in complete list
                            lResults.add(currJsH);
                        }
                    }
                }

                // Insert list in Json answer
                jAnswer = new JSONAnswer(null, lResults, null);
            }
        } catch (Exception e) {
            LOGGER.catching(e);
            throw new Exception("TransformODTFetchInJsonAnswer " + e.getMessage());
        }

        return jAnswer;
    }
}
