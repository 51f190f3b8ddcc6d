/*
 * Expands a PPR context into occurrence paths, each held as a deque of physical IDs and grouped as
 * product, manufacturing item, process, execution process and resource. The entry points take the
 * PPR ID and gather the root references attached to the PPR, along with the web filter to use for
 * each root. Each root is then expanded through a filtered expand, the PPR index or a direct
 * navigation-set database query. In the default mode the roots come from navigating the PPR
 * object; in ODT mode they are read from a per-thread JSON index. Roots that carry a parent ID (in
 * default mode, the product and resource roots) get that parent and the PPR ID prepended to every
 * path. The stream entry point resets the thread-local mode when it finishes, so later calls on
 * the same thread start in the default mode.
 */
package com.lanvebex.pprcompletion.services.pprsession;

import com.lanvebex.completion.service.ExpandPrimitives;
import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.FiltersData;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.i3dx.completion.factory.CompletionContextFactory;
import com.lanvebex.i3dx.completion.factory.FiltersDataFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.PPRContext.itf.IPPRContextManagementItf;
import com.lanvebex.platform.model.PPRContext.services.IPPRContextManagementProvider;
import com.lanvebex.platform.model.itf.IAttributesAccess;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.services.BrowseServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.platform.model.services.links.LinkRelationInformation;
import com.lanvebex.pprcompletion.services.common.DELPPRPrimitiveCommonServices;
import com.lanvebex.pprcompletion.services.common.DELPPRPrimitiveCommonServices.PPRPrimitiveType;
import com.lanvebex.pprcompletion.services.expand.DELPPRPrimitiveExpandServices;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * services for PPR Session
 * permit to expand the data under the PPR
 */
public class DELPPRSessionServices {
 
    /**
     * ODT mode
     *      0     : there is just one expand call per node from the root under the PPR
     *      other : the expand is done from ODT JSON parameters
     */
    protected static final ThreadLocal<Integer> _modeODT = ThreadLocal.withInitial(() -> 0);

    /**
     *  path to construct the JSON expand request from JSON return of retrieve PID BO
     */
    protected static final ThreadLocal<String> _sODTExpandRootUnderPPRIndex = new ThreadLocal<String>();

    /**
     *  path to construct the JSON expand request from JSON return of retrieve PID data under PPR for product
     */
    protected static final ThreadLocal<String> _sODTExpandPrdIndex = new ThreadLocal<String>();

    /**
     *  path to construct the JSON expand request from JSON return of retrieve PID data under PPR for mfg item
     */
    protected static final ThreadLocal<String> _sODTExpandMfgItemIndex = new ThreadLocal<String>();

    /**
     *  path to construct the JSON expand request from JSON return of retrieve PID data under PPR for process
     */
    protected static final ThreadLocal<String> _sODTExpandPrcsIndex = new ThreadLocal<String>();

    /**
     *  path to construct the JSON expand request from JSON return of retrieve PID data under PPR for resource
     */
    protected static final ThreadLocal<String> _sODTExpandRscIndex = new ThreadLocal<String>();
    
    /**
     *  path to construct the JSON expand request from JSON return of retrieve prcs and exec prcs from PPR
     */
    protected static final ThreadLocal<String> _sODTRetrievePrcsAndExecPrcsRootIndex = new ThreadLocal<String>();

    /**
     * Each method logs its own name at debug level on entry. Caught exceptions go to catching
     * before the method either prints them or rethrows them wrapped.
     */
    private static final XLogger LOGGER = XLoggerFactory.getXLogger(DELPPRSessionServices.class);

    //-------------------------------------------------------------------------
    /** 
    * ExpandPPR
    * @param context
    * @param ois
    * @return 
    */
    //-------------------------------------------------------------------------
    public static String ExpandPPR( Context context, InputStream ois) 
    {
        // Stays empty when any step throws, so a failure reaches the caller as an empty string
        // rather than as an exception.
        String sExpandResult = "";
        try 
        {
            LOGGER.debug("------ExpandPPR---------");
            // Filled by the JSON reader from the request stream; its text is then passed on as the
            // PPR ID to expand.
            StringBuilder sbPPRPID = new StringBuilder();
    
            DELPPRSessionJsonServices.ReadJsonParameter(ois, sbPPRPID);
    
            // One list per primitive type, each entry being one path as a deque of physical IDs;
            // all five are filled by LaunchExpandPPR.
            List<Deque<String>> ListProductDq = new ArrayList<>();
            List<Deque<String>> ListMbomDq = new ArrayList<>();
            List<Deque<String>> ListPrcsDq = new ArrayList<>();
            List<Deque<String>> ListExecPrcsDq = new ArrayList<>();
            List<Deque<String>> ListRscDq = new ArrayList<>();
            
            DELPPRSessionServices.LaunchExpandPPR(context, sbPPRPID.toString(), ListProductDq, ListMbomDq, ListPrcsDq, ListExecPrcsDq, ListRscDq);
    
            // The fourth argument is given null, and the five filled lists occupy the other
            // positions. Empty lists are passed as well.
            sExpandResult = DELPPRPrimitiveCommonServices.DumpJsonResponse(ListProductDq, ListMbomDq, ListPrcsDq, null , ListExecPrcsDq, ListRscDq);
        }
        catch (Exception e) 
        {
            LOGGER.catching(e);
            // Besides the logger, the message goes to standard output prefixed with the method
            // name; the exception is not rethrown.
            System.out.println("DELPPRSessionServices::ExpandPPR " + e.getMessage());
        }
        finally
        {
            // Runs on success and on failure alike. Because the mode lives in a ThreadLocal, a
            // pooled thread would otherwise carry ODT mode into its next request.
            _modeODT.set(0);
            // Also ends the ODT state held by the common services, paired with the mode reset just
            // above.
            DELPPRPrimitiveCommonServices.EndODTMode();
        }
        return sExpandResult;
    }

    //-------------------------------------------------------------------------
    /** 
    * ExpandPPR
    * @param context
    * @param sPPRPID
    * @param output_dq_array
    */
    //-------------------------------------------------------------------------
    public static void ExpandPPR( Context context, String sPPRPID, List<Deque<String>> output_dq_array ) 
     {
         // Unlike the stream overload, this one has no finally block; it runs in whatever mode the
         // calling thread holds and leaves that mode unchanged.
         try 
         {
            LOGGER.debug("------ExpandPPR---------");
             // Results are collected per type so they can be appended to the caller's list in a
             // fixed type order.
             List<Deque<String>> ListProductDq = new ArrayList<>();
             List<Deque<String>> ListMbomDq = new ArrayList<>();
             List<Deque<String>> ListPrcsDq = new ArrayList<>();
             List<Deque<String>> ListExecPrcsDq = new ArrayList<>();
             List<Deque<String>> ListRscDq = new ArrayList<>();
             
             DELPPRSessionServices.LaunchExpandPPR(context, sPPRPID, ListProductDq, ListMbomDq, ListPrcsDq, ListExecPrcsDq, ListRscDq);
    
            // Appends in the order product, manufacturing item, process, execution process,
            // resource. Entries already in output_dq_array stay in front, since the list is only
            // added to.
            output_dq_array.addAll(ListProductDq);
            output_dq_array.addAll(ListMbomDq);
            output_dq_array.addAll(ListPrcsDq);
            output_dq_array.addAll(ListExecPrcsDq);
            output_dq_array.addAll(ListRscDq);
    
            // When there is no product path and no resource path, a one-element path holding just
            // the PPR ID is added, even if manufacturing item or process paths were found.
            // Example: two process paths and nothing else give those two paths plus [PPR].
            if( (ListProductDq.size()<=0) && (ListRscDq.size()<=0)) 
            {
                Deque<String> dq = new LinkedList<>();
                dq.add(sPPRPID);
                output_dq_array.add(dq);
            }
         }
         catch (Exception e) 
         {
            LOGGER.catching(e);
            // Failures are only logged and printed; output_dq_array keeps whatever was appended
            // before the exception.
            System.out.println("DELPPRSessionServices::ExpandPPR " + e.getMessage());
         }
     }

    //-------------------------------------------------------------------------
    /** 
    * LaunchExpandPPR
    * @param context
    * @param sPPRPID
    * @param ListProductDq
    * @param ListMbomDq
    * @param ListPrcsDq
    * @param ListExecPrcsDq
    * @param ListRscDq
    */
    //-------------------------------------------------------------------------
    public static void LaunchExpandPPR( Context context, String sPPRPID,
                                        List<Deque<String>> ListProductDq,
                                        List<Deque<String>> ListMbomDq,
                                        List<Deque<String>> ListPrcsDq,
                                        List<Deque<String>> ListExecPrcsDq,
                                        List<Deque<String>> ListRscDq)
     {
        try
        {
            LOGGER.debug("------LaunchExpandPPR---------");

            // A null or empty ID returns at once and leaves all five lists untouched.
            if( (null == sPPRPID) || (sPPRPID.isEmpty()) ) {return;}
    
            // Each roots map goes from a root's physical ID to its parent's physical ID, or to
            // null when the root was found directly on the PPR. MapWebFilter maps a root ID to the
            // filter value handed to the filtered expand. HashMap gives no fixed order of roots.
            Map<String, String> MapProductRoots = new HashMap<>();
            Map<String, String> MapMbomRoots = new HashMap<>();
            Map<String, String> MapPrcsRoots = new HashMap<>();
            Map<String, String> MapExecPrcsRoots = new HashMap<>();
            Map<String, String> MapRscRoots = new HashMap<>();
            Map<String, String> MapWebFilter = new HashMap<>();
    
            // Fills all six maps before any expand starts, because each root's expand looks up its
            // filter entry. If this call throws, no expansion runs.
            DELPPRSessionServices.RetrieveAllRootsAndWebFilterFromPPR(context, sPPRPID, MapProductRoots, MapMbomRoots, MapPrcsRoots, MapExecPrcsRoots, MapRscRoots, MapWebFilter);
    
            // Types are expanded one after another into their own lists. LaunchExpand catches its
            // own failures, so one type failing does not stop the types after it.
            DELPPRSessionServices.LaunchExpand(context, sPPRPID, PPRPrimitiveType.eProduct,   MapProductRoots, MapWebFilter, ListProductDq);
            DELPPRSessionServices.LaunchExpand(context, sPPRPID, PPRPrimitiveType.eMfgItem,   MapMbomRoots, MapWebFilter, ListMbomDq);
            DELPPRSessionServices.LaunchExpand(context, sPPRPID, PPRPrimitiveType.eProcess,   MapPrcsRoots, MapWebFilter, ListPrcsDq);
            DELPPRSessionServices.LaunchExpand(context, sPPRPID, PPRPrimitiveType.eExecProcess,   MapExecPrcsRoots, MapWebFilter, ListExecPrcsDq);
            DELPPRSessionServices.LaunchExpand(context, sPPRPID, PPRPrimitiveType.eResource,  MapRscRoots, MapWebFilter, ListRscDq);
        }
        catch (Exception e) 
        {
            LOGGER.catching(e);
            System.out.println("DELPPRSessionServices::LaunchExpandPPR " + e.getMessage());
        }
    }

    //-------------------------------------------------------------------------
    /** 
    * LaunchExpand
    * @param context
    * @param sPPR
    * @param primtype
    * @param MapRoots
    * @param MapWebFilter
    * @param ListDq
    */
    //-------------------------------------------------------------------------
    private static void LaunchExpand(Context context, String sPPR, PPRPrimitiveType primtype, Map<String, String> MapRoots, Map<String, String> MapWebFilter, List<Deque<String>> ListDq) 
    {
        try
        {
            LOGGER.debug("------LaunchExpand---------");
            // The whole loop sits in one try. An exception while handling one root ends the
            // remaining roots of this type, and paths already added stay in ListDq.
            for (Entry<String, String> entry : MapRoots.entrySet()) 
            {
                String sOcc = entry.getKey();
                String sRef = entry.getValue();
    
                // HashMap allows one null key; such an entry has no root to expand and is skipped.
                if(null == sOcc) {continue;}
    
                // A fresh list per root, so the empty check and the prefixing below touch only
                // this root's paths.
                List<Deque<String>> New_ListDq = new ArrayList<>();
                // A root with a filter entry always goes through the filtered expand, whatever the
                // environment variable says.
                String sWebFilter = MapWebFilter.get(sOcc);
                if (null != sWebFilter) 
                {
                    DELPPRSessionServices.LaunchWebFilterExpand(context, sOcc, primtype, sWebFilter, New_ListDq);
                }
                else 
                {
                    // Any non-empty value of this environment variable sends unfiltered roots to a
                    // direct navigation-set query. Execution process roots stay on the index path,
                    // because ExpandNavSetDB has no case for them.
                    String sForceDbOnRoot = System.getenv("DELPPRFORCEEXPANDDBONROOT");
                    if ((null != sForceDbOnRoot) && (!sForceDbOnRoot.isEmpty()) && (PPRPrimitiveType.eExecProcess != primtype)) 
                    {
                        // search in DB with navigation set even without a web filter
                        DELPPRSessionServices.ExpandNavSetDB(context, primtype, Arrays.asList( new String[]{sOcc} ), New_ListDq);
                    } 
                    else 
                    {
                        // search in PPR index with web filter (no filter)
                        DELPPRSessionServices.ExpandIndexRootPPR(context, sOcc, primtype, New_ListDq);
                    }
                }
    
                // manage root if there is no branch from root
                if(0 == New_ListDq.size())
                {
                    // When the expand yields nothing, the root alone becomes one path, so every
                    // root appears at least once. Example: a root R with no children gives [R], or
                    // [PPR, P, R] after the prefixing below.
                    Deque<String> dq = new LinkedList<>();
                    dq.add(sOcc);
                    New_ListDq.add(dq);
                }
    
                // Only roots with a recorded parent are prefixed. In default mode those are the
                // product and resource roots; manufacturing item, process and execution process
                // roots are stored with null.
                if(null != sRef)
                {
                    for (Deque<String> dq : New_ListDq) 
                    {
                        if(null != dq) {
                            // Two addFirst calls put the PPR before the parent: [R, C] becomes [P,
                            // R, C] and then [PPR, P, R, C]. This matches the three-element paths
                            // from which product and resource roots were read.
                            dq.addFirst(sRef);
                            dq.addFirst(sPPR);
                        }
                    }
                }
    
                // Added after prefixing. ListDq is never cleared, so it accumulates paths across
                // roots and across calls.
                ListDq.addAll(New_ListDq);
            }
        }
        catch (Exception e) 
            {
            LOGGER.catching(e);
            // Printed and swallowed, so LaunchExpandPPR goes on with the next primitive type.
            System.out.println("DELPPRSessionServices::LaunchExpand " + e.getMessage());
        }
    }

    //-------------------------------------------------------------------------
    /** 
    * ExpandIndexRootPPR
    * @param context
    * @param sOcc
    * @param primtype
    * @param new_ListDq
    */
    //-------------------------------------------------------------------------
    private static void ExpandIndexRootPPR(Context context, String sOcc, PPRPrimitiveType primtype, List<Deque<String>> new_ListDq) 
    {
        try
        {
            LOGGER.debug("------ExpandIndexRootPPR---------");
            // Wraps the single root as a list holding one path of one ID, the shape both expand
            // calls take.
            List<String> ListPid = java.util.Arrays.asList(new String[]{sOcc});
            List<List<String>> ListListPid = new ArrayList<List<String>>();
            ListListPid.add(ListPid);
            
            // Mode 0 expands directly into new_ListDq. Any other mode builds a JSON request, gets
            // back a response string and parses the occurrences out of it into the same list.
            if(0 == DELPPRSessionServices._modeODT.get())
            {
                // No filter is passed, which makes this the unfiltered counterpart of the call in
                // LaunchWebFilterExpand.
                DELPPRPrimitiveExpandServices.Expand(context, primtype, ListListPid, null, null, null, -1, new_ListDq);
            }
            else
            {
                InputStream sExpandparameter = DELPPRSessionJsonServices.BuildExpandODTParameter(primtype, ListListPid);
                String sResponse = DELPPRPrimitiveExpandServices.Expand(context, primtype, sExpandparameter);
                DELPPRPrimitiveCommonServices.RetrieveOccFromResponse(primtype, sResponse, new_ListDq );
            }
        }
        catch (Exception e) 
        {
            LOGGER.catching(e);
            System.out.println("DELPPRSessionServices::ExpandIndexRootPPR " + e.getMessage());

            // If the index expand fails, a database navigation query is run for the same root.
            // Paths added before the failure stay, and the fallback adds to them. For an execution
            // process root the fallback adds nothing, so LaunchExpand records the root alone.
            ExpandNavSetDB(context, primtype, Arrays.asList( new String[]{sOcc} ), new_ListDq);
        }
    }

    //-------------------------------------------------------------------------
    /** 
    * LaunchWebFilterExpand
    * @param context
    * @param sOcc
    * @param primtype
    * @param sFilter
    * @param new_ListDq
    */
    //-------------------------------------------------------------------------
    private static void LaunchWebFilterExpand(Context context, String sOcc, PPRPrimitiveType primtype, String sFilter, List<Deque<String>> new_ListDq) 
    {
        try
        {
            LOGGER.debug("------LaunchWebFilterExpand---------");
            // A null filter or a null root makes the call a no-op, leaving new_ListDq empty.
            if( (null != sFilter) && (null != sOcc)) 
            {
                List<String> ListPid = java.util.Arrays.asList(new String[]{sOcc});
                List<List<String>> ListListPid = new ArrayList<List<String>>();
                ListListPid.add(ListPid);
                // Unlike the index path, this ignores the ODT mode and always expands directly
                // into the list. A failure here has no database fallback.
                DELPPRPrimitiveExpandServices.Expand(context, primtype, ListListPid, sFilter, null, null, -1, new_ListDq);
            } 
        }
        catch (Exception e) 
        { 
            LOGGER.catching(e);
            // After a swallowed failure the caller sees an empty list and records the root alone
            // as its only path.
            System.out.println("DELPPRSessionServices::LaunchWebFilterExpand " + e.getMessage());
       }
    }

    //-------------------------------------------------------------------------
    /** 
    * RetrieveAllRootsAndWebFilterFromPPR
    * @param context
    * @param sPPRPID
    * @param MapProductRoots
    * @param MapMbomRoots
    * @param MapPrcsRoots
    * @param MapExecPrcsRoots
    * @param MapRscRoots
    * @param MapWebFilter
    */
    //-------------------------------------------------------------------------
    private static void RetrieveAllRootsAndWebFilterFromPPR(Context context, String sPPRPID, Map<String, String> MapProductRoots, Map<String, String> MapMbomRoots, Map<String, String> MapPrcsRoots, Map<String, String> MapExecPrcsRoots, Map<String, String> MapRscRoots, Map<String, String> MapWebFilter) throws Exception 
    {
        try
        {
            LOGGER.debug("------RetrieveAllRootsAndWebFilterFromPPR---------");
            // The mode picks where the roots come from: navigation of the PPR object, or the
            // per-thread JSON index used in ODT mode.
            if(0 == DELPPRSessionServices._modeODT.get())
            {
                // Addresses the PPR as a business object of type PPRContext, so the navigation and
                // PPR management services can take it.
                Oxid oxPPR = new Oxid(sPPRPID, "PPRContext", BaseKind.businessobject);
                INavBusProvider navBusPPR = NavigationServicesProvider.getNavBusProvider();
                INavBusObject navObjPPR = navBusPPR.createNavBusObject(context, oxPPR);
    
                // Retrieve completion filter if any
                DELPPRSessionServices.RetrieveInfoWebFilterFromPPR(context, navObjPPR, MapWebFilter);
    
                // These lists carry the root objects to the filter lookup, while the maps carry
                // their IDs to the expand.
                List<INavBusObject> ListRootProduct = new ArrayList<>();
                List<INavBusObject> ListRootMBOM = new ArrayList<>();
                List<INavBusObject> ListRootPrcs = new ArrayList<>();
                List<INavBusObject> ListRootRsc = new ArrayList<>();
    
                // Retrieve root (Prediffusion or PRC, ExecPRC, Resource )
                DELPPRSessionServices.RetrieveRootsFromPPR(context, sPPRPID, navObjPPR, MapProductRoots, MapMbomRoots, MapPrcsRoots, MapExecPrcsRoots, MapRscRoots, ListRootProduct, ListRootMBOM, ListRootPrcs, ListRootRsc);
    
                // Retrieve completion filter if any
                DELPPRSessionServices.RetrieveWebFilterFromPPR(context, navObjPPR, ListRootProduct, ListRootMBOM, ListRootPrcs, ListRootRsc, MapWebFilter);
            }
            else
            {
                // This call receives no execution process map, so MapExecPrcsRoots stays empty in
                // ODT mode and no execution process paths are produced. It reads the index text
                // that the calling thread set for ODT mode.
                DELPPRSessionJsonServices.RetrieveInfoFromPPRExpand(_sODTExpandRootUnderPPRIndex.get(), null, 
                                                    MapProductRoots, MapMbomRoots, MapPrcsRoots, 
                                                    MapRscRoots, MapWebFilter);
            }
        }
        catch (Exception e) 
        {
            LOGGER.catching(e);
            // Only the message is carried on, prefixed with the method name, and nested wrappers
            // chain these names. Example: a failure in RetrieveRootMBOM reaches LaunchExpandPPR as
            // "RetrieveAllRootsAndWebFilterFromPPR RetrieveRootsFromPPR RetrieveRootMBOM "
            // followed by the original message.
            throw new Exception("RetrieveAllRootsAndWebFilterFromPPR " + e.getMessage());
        }
    }

    //-------------------------------------------------------------------------
    /** 
    * RetrieveRootsFromPPR
    * @param context
    * @param sPPRPID
    * @param navObjPPR
    * @param MapProductRoots
    * @param MapMbomRoots
    * @param MapPrcsRoots
    * @param MapExecPrcsRoots
    * @param MapRscRoots
    * @param ListProduct
    * @param ListMbom
    * @param ListPrcs
    * @param ListRsc
    */
    //-------------------------------------------------------------------------
    private static void RetrieveRootsFromPPR(Context context, String sPPRPID, INavBusObject navObjPPR, Map<String, String> MapProductRoots, Map<String, String> MapMbomRoots, Map<String, String> MapPrcsRoots, Map<String, String> MapExecPrcsRoots, Map<String, String> MapRscRoots, List<INavBusObject> ListProduct, List<INavBusObject> ListMbom, List<INavBusObject> ListPrcs, List<INavBusObject> ListRsc) throws Exception 
    {
        try
        {
            // Product and resource roots come from expanding the PPR ID through the completion
            // service. Manufacturing item and process roots come from links on the PPR navigation
            // object.
            LOGGER.debug("------RetrieveRootsFromPPR---------");
            // Retrieve the root/priority Product (Prediffusion)
            DELPPRSessionServices.RetrieveRootPrdRsc(context, sPPRPID, MapProductRoots, MapRscRoots, ListProduct, ListRsc);
            
            // Retrieve root MBOM
            DELPPRSessionServices.RetrieveRootMBOM(context, navObjPPR, MapMbomRoots, ListMbom);
            
            // Retreive root Process and exec process
            DELPPRSessionServices.RetrieveRootPrcsAndExecPrcs(context, navObjPPR, MapPrcsRoots, MapExecPrcsRoots, ListPrcs);
        }
        catch (Exception e) 
        {
            LOGGER.catching(e);
            throw new Exception("RetrieveRootsFromPPR " + e.getMessage());
        }
    }

    //-------------------------------------------------------------------------
    /** 
    * RetrieveRootPrcsAndExecPrcs
    * @param context
    * @param navObjPPR
    * @param MapPrcsRoots
    * @param MapExecPrcsRoots
    * @param ListPrcs
    */
    //-------------------------------------------------------------------------
    private static void RetrieveRootPrcsAndExecPrcs(Context context, INavBusObject navObjPPR, Map<String, String> MapPrcsRoots, Map<String, String> MapExecPrcsRoots, List<INavBusObject> ListPrcs) throws Exception 
    {
        try
        {
            LOGGER.debug("------RetrieveRootPrcsAndExecPrcs---------");
            // A null PPR object, or a missing management interface, leaves the maps and the list
            // unchanged without error.
            if (null != navObjPPR) 
            {
                // The same two flags are passed to the MBOM link lookup.
                boolean[] propagationOptions = { true, true };
                List<LinkRelationInformation> listRelInfo = null;
                IPPRContextManagementItf myPprNavigationItf = IPPRContextManagementProvider.getIPPRContextManagementItf();
                if (null != myPprNavigationItf) 
                {
                    listRelInfo = myPprNavigationItf.getAttachedProcesses(context, navObjPPR, propagationOptions);
                    
                    // A null list returned by the lookup would throw here, and the exception is
                    // rethrown wrapped.
                    for (LinkRelationInformation tmpInfo : listRelInfo) 
                    {
                        if(null == tmpInfo) {continue;}
    
                        List<List<INavBusObject>> pointedObjects = tmpInfo.getPointedObjects();
                        List<Boolean> statusIsSolved = tmpInfo.getStatusIsSolved();
                        List<Boolean> statusIsSynchronized = tmpInfo.getStatusIsSynchronized();
    
                        // Only links with exactly one target set and exactly one status of each
                        // kind are taken; every other link is skipped.
                        if ((null != pointedObjects) && (null != statusIsSolved) && (null != statusIsSynchronized)
                                && (1 == pointedObjects.size()) && (1 == statusIsSolved.size()) && (1 == statusIsSynchronized.size())) 
                        {
    
                            Boolean status = statusIsSolved.get(0);
                            Boolean synchronize = statusIsSynchronized.get(0);
    
                            // The Booleans unbox here, so a null status throws. A link counts only
                            // when it is both solved and synchronized.
                            if( status && synchronize) 
                            {
                                List<INavBusObject> navObjects = pointedObjects.get(0);
                                // The single target set must itself hold exactly one object, or
                                // the link is skipped.
                                if ((navObjects == null) || (navObjects.size() != 1)) {continue;}
    
                                INavBusObject target = navObjects.get(0);
                                Oxid oxtarget = ((IOxIdentifiable)target).getOxid();
    
                                String sObjType = oxtarget.getType();
                                if (null != sObjType) 
                                {
                                    // Targets of this type become execution process roots and are
                                    // not put in ListPrcs, so no attached filter is looked up for
                                    // them. Every other type becomes a process root.
                                    if(sObjType.equals("DELLmiProductionPlanReference"))
                                        MapExecPrcsRoots.put(oxtarget.getPhysicalid(), null);
                                    else {
                                        MapPrcsRoots.put(oxtarget.getPhysicalid(), null);
                                        ListPrcs.add(target);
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
            throw new Exception("RetrieveRootPrcsAndExecPrcs " + e.getMessage());
        }
    }

    //-------------------------------------------------------------------------
    /** 
    * RetrieveRootMBOM
    * @param context
    * @param navObjPPR
    * @param MapMbomRoots
    * @param ListMbom
    * @throws Exception 
    */
    //-------------------------------------------------------------------------
    private static void RetrieveRootMBOM(Context context, INavBusObject navObjPPR, Map<String, String> MapMbomRoots, List<INavBusObject> ListMbom) throws Exception 
     {
         try
         {
            LOGGER.debug("------RetrieveRootMBOM---------");
             if (null != navObjPPR) 
             {
                 boolean[] propagationOptions = { true, true };
                 List<LinkRelationInformation> listRelInfo = null;
                 IPPRContextManagementItf myPprNavigationItf = IPPRContextManagementProvider.getIPPRContextManagementItf();
                 if (null != myPprNavigationItf) 
                 {
                     // Same checks as for processes: one target, solved and synchronized. Every
                     // accepted target becomes a manufacturing item root, whatever its type.
                     listRelInfo = myPprNavigationItf.getAttachedMBOMs(context, navObjPPR, propagationOptions);
    
                     for (LinkRelationInformation tmpInfo : listRelInfo)
                     {
                        if(null == tmpInfo) {continue;}
    
                        List<List<INavBusObject>> pointedObjects = tmpInfo.getPointedObjects();
                        List<Boolean> statusIsSolved = tmpInfo.getStatusIsSolved();
                        List<Boolean> statusIsSynchronized = tmpInfo.getStatusIsSynchronized();
    
                        if ((null != pointedObjects) && (null != statusIsSolved) && (null != statusIsSynchronized)
                                && (1 == pointedObjects.size()) && (1 == statusIsSolved.size()) && (1 == statusIsSynchronized.size())) 
                        {
                            Boolean status = statusIsSolved.get(0);
                            Boolean synchronize = statusIsSynchronized.get(0);
    
                            if(status && synchronize)
                            {
                                List<INavBusObject> navObjects = pointedObjects.get(0);
                                if ((navObjects == null) || (navObjects.size() != 1)) {continue;}
    
                                INavBusObject target = navObjects.get(0);
                                Oxid oxtarget = ((IOxIdentifiable)target).getOxid();
                                
                                // Stored with a null parent, so its paths are not prefixed. A
                                // target reached twice keeps one map key but is added to ListMbom
                                // again.
                                MapMbomRoots.put(oxtarget.getPhysicalid(), null);
                                ListMbom.add(target);
                            }
                        }
                     }
                 }
             }
         }
         catch (Exception e) 
         {
            LOGGER.catching(e);
             throw new Exception("RetrieveRootMBOM " + e.getMessage());
         }
     }

    //-------------------------------------------------------------------------
    /** 
    * RetrieveRootPrdRsc
    * @param context
    * @param sPPRPID
    * @param MapProductRoots
    * @param MapRscRoots
    * @param ListProduct
    * @param ListRsc 
    * @throws Exception
    */
    //-------------------------------------------------------------------------
    private static void RetrieveRootPrdRsc(Context context, String sPPRPID, Map<String, String> MapProductRoots, Map<String, String> MapRscRoots, 
                                            List<INavBusObject> ListProduct, List<INavBusObject> ListRsc) throws Exception 
    {
        try
        {
            LOGGER.debug("------RetrieveRootPrdRsc---------");
            // Completion context keyed by "product" with an empty filter, the same type name used
            // for the navigation set below.
            CompletionContext completionCTX = BuildCompletionContext(context, "product" );
            if(null != completionCTX) 
            {
                List<Deque<String>> inputNavigationSetDeque = new ArrayList<>();
                Deque<String> dq = new LinkedList<>();
                // The PPR ID alone is the starting path of the expand.
                dq.add(sPPRPID);
                inputNavigationSetDeque.add(dq);
    
                NavigationSet inputNavigationSet = DELPPRPrimitiveCommonServices.BuildNavigationSet("product", inputNavigationSetDeque);
    
                // call database
                NavigationSet navigationSet = ExpandPrimitives.expandProduct(completionCTX, inputNavigationSet, 1);
    
                if(null != navigationSet)
                {
                    List<Deque<String>> occList = new ArrayList<>();
                    // Each returned occurrence becomes a deque of its element IDs, with the PPR as
                    // element 0.
                    DELPPRSessionServices.BuildListDequeOccFromNavSet( navigationSet, occList );
    
                    if( occList.size()>0 )
                    {
                        INavBusProvider navBusPrd = NavigationServicesProvider.getNavBusProvider();
                        // Declared outside the loop, but every three-element path sets both before
                        // they are used, so values do not carry over between paths.
                        String sParent = null;
                        String sRoot = null;
    
                        for (Deque<String> occ : occList)
                        {
                            // Only paths of exactly three IDs count, read as [PPR, parent, root].
                            // Example: [PPR, P1, R1] yields root R1 with parent P1; paths of one,
                            // two or four IDs are ignored.
                            if( 3 == occ.size() )
                            {
                                int nIndexPid = 0;
                                for (String sPid : occ) 
                                {
                                    // Index 0, the PPR itself, is not kept; index 1 is the parent.
                                    if( 1 == nIndexPid )
                                    {
                                        sParent = sPid;
                                    }
    
                                    if( 2 == nIndexPid )
                                    {
                                        sRoot = sPid;
    
                                        if( (null != sParent) && (null != sRoot) )
                                        {
                                            Oxid oxPrd = new Oxid(sRoot, "VPMReference", BaseKind.businessobject);
                                            INavBusObject VPMRefForRoot = navBusPrd.createNavBusObject(context, oxPrd);
                                            // The root's interfaces decide the type: a root with a
                                            // Resource-kind interface goes to the resource map,
                                            // and any other root goes to the product map.
                                            if(CheckIfNodeIsResource( context, sRoot ))
                                            {// Resource
                                                // A root reached twice keeps its last parent in the
                                                // map but is added to the list twice.
                                                MapRscRoots.put(sRoot, sParent);
                                                ListRsc.add(VPMRefForRoot);
                                            } else {// Product
                                                MapProductRoots.put(sRoot, sParent);
                                                ListProduct.add(VPMRefForRoot);
                                            }
                                        }
                                    }
                                    nIndexPid++;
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
            throw new Exception("RetrieveRootPrdRsc " + e.getMessage());
        }
    }

    //-------------------------------------------------------------------------
   /** 
    * CheckIfNodeIsResource
    * @param context
    * @param sRoot
    * @return
    * @throws Exception 
    */
    //-------------------------------------------------------------------------
    private static boolean CheckIfNodeIsResource(Context context, String sRoot) throws Exception 
    {
        boolean isResource = false;
        try
        {
            LOGGER.debug("------CheckIfNodeIsResource---------");
            // Opens the root as a VPMReference business object so its attached interfaces can be
            // queried.
            Oxid oxPrd = new Oxid(sRoot, "VPMReference", BaseKind.businessobject);
            INavBusObject VPMRefForRoot = NavigationServicesProvider.getNavBusProvider().createNavBusObject(context, oxPrd);
            if (null != VPMRefForRoot) 
            {
                IAttributesAccess attrService = BrowseServicesProvider.getAttributesAccessServices();
                if (null != attrService) 
                {
                    // A null list would throw in the loop and be rethrown wrapped. The loop stops
                    // at the first interface of kind Resource.
                    List<IPLMDictionaryPublicInterfaceItf> typeI3Ds_BO = attrService.getAssociatedInterfaces(context, VPMRefForRoot);
                    
                    for (IPLMDictionaryPublicInterfaceItf iPLMDictionaryPublicInterfaceItf : typeI3Ds_BO)
                    {
                        if(null == iPLMDictionaryPublicInterfaceItf) {continue;}
    
                        if (iPLMDictionaryPublicInterfaceItf.isKindOf(context, "Resource"))
                        {
                            isResource = true;
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception e) 
        {
            LOGGER.catching(e);
            throw new Exception("CheckIfNodeIsResource " + e.getMessage());
        }

        // False when the object, the attribute service or a Resource-kind interface is missing.
        return isResource;
    }

    //-------------------------------------------------------------------------
    /** 
    * RetrieveWebFilterFromPPR
    * @param context
    * @param navObjPPR
    * @param ListRootProduct
    * @param ListRootMBOM
    * @param ListRootPrcs
    * @param ListRootRsc
    * @param MapWebFilter
    * @throws Exception 
    */
    //-------------------------------------------------------------------------
    private static void RetrieveWebFilterFromPPR(Context context, INavBusObject navObjPPR, List<INavBusObject> ListRootProduct, List<INavBusObject> ListRootMBOM, List<INavBusObject> ListRootPrcs, List<INavBusObject> ListRootRsc, Map<String, String> MapWebFilter) throws Exception 
     {
         try
         {
             // All four calls write into the same map keyed by root ID. Execution process roots
             // get no attached-filter lookup.
             DELPPRSessionServices.RetrieveWebFilterFromRootRef(context, navObjPPR, PPRPrimitiveType.eProduct,   ListRootProduct, MapWebFilter);
             DELPPRSessionServices.RetrieveWebFilterFromRootRef(context, navObjPPR, PPRPrimitiveType.eMfgItem,   ListRootMBOM, MapWebFilter);
             DELPPRSessionServices.RetrieveWebFilterFromRootRef(context, navObjPPR, PPRPrimitiveType.eProcess,   ListRootPrcs, MapWebFilter);
             DELPPRSessionServices.RetrieveWebFilterFromRootRef(context, navObjPPR, PPRPrimitiveType.eResource,  ListRootRsc, MapWebFilter);
         }
         catch (Exception e) 
         {
             LOGGER.catching(e);
             throw new Exception("RetrieveWebFilterFromPPR " + e.getMessage());
         }
     }

    //-------------------------------------------------------------------------
    /** 
    * RetrieveWebFilterFromRootRef
    * @param context
    * @param navObjPPR
    * @param primtype
    * @param ListRoot
    * @param MapWebFilter
    * @throws Exception 
    */
    //-------------------------------------------------------------------------
    private static void RetrieveWebFilterFromRootRef(Context context, INavBusObject navObjPPR, PPRPrimitiveType primtype, List<INavBusObject> ListRoot, Map<String, String> MapWebFilter) throws Exception 
    {
        try
        {
            LOGGER.debug("------RetrieveWebFilterFromRootRef---------");
            IPPRContextManagementItf myPprNavigationItf = IPPRContextManagementProvider.getIPPRContextManagementItf();
            if (null != myPprNavigationItf) 
            {
                List<INavBusObject> ListObjFilter = null;
                List<INavBusObject> ListOfPPR = new ArrayList<>();
                // An empty root list skips the lookup and adds nothing.
                int nNbRoot = ListRoot.size();
                if (nNbRoot > 0) 
                {
                    // Builds a list parallel to ListRoot with the PPR repeated once per root,
                    // since the lookup pairs PPR and root by position. Example: roots [R1, R2]
                    // give [PPR, PPR].
                    for (int i = 1; i <= nNbRoot; i++) 
                    {
                        ListOfPPR.add(navObjPPR);
                    }
    
                    switch (primtype) 
                    {
                    case eProduct:
                        ListObjFilter = myPprNavigationItf.getFilterAttachedToProductReference(context, ListOfPPR, ListRoot);
                        break;
                    case eMfgItem:
                        ListObjFilter = myPprNavigationItf.getFilterAttachedToMBOMReference(context, ListOfPPR, ListRoot);
                        break;
                    case eProcess:
                        ListObjFilter = myPprNavigationItf.getFilterAttachedToProcessReference(context, ListOfPPR, ListRoot);
                        break;
                    case eResource:
                        ListObjFilter = myPprNavigationItf.getFilterAttachedToResourceReference(context, ListOfPPR, ListRoot);
                        break;
                    // No attached-filter lookup exists for execution processes, so ListObjFilter
                    // stays null and nothing is added.
                    case eExecProcess:
                    default:
                        break;
                    }
    
                    // Results are used only when there is exactly one per root; any size mismatch
                    // drops every filter of this type.
                    if( (null != ListObjFilter) && (ListObjFilter.size() == nNbRoot))
                    {
                        for(int i=0; i<nNbRoot; i++)
                        {
                            INavBusObject root = ListRoot.get(i);
                            Oxid oxidRoot = ((IOxIdentifiable)root).getOxid();
                            Oxid oxidFilter = null;
                            INavBusObject filter = ListObjFilter.get(i);
    
                            // A null entry means that root has no filter, and it gets no map
                            // entry.
                            if (null != filter) 
                            {
                                oxidFilter = ((IOxIdentifiable)filter).getOxid();
                            }
    
                            if ((null != oxidRoot) && (null != oxidFilter)) 
                            {
                                // Example: roots [R1, R2] with filters [F1, null] add only R1 ->
                                // F1. Any earlier entry for R1, such as one from the JSON
                                // attribute, is replaced.
                                MapWebFilter.put(oxidRoot.getPhysicalid(), oxidFilter.getPhysicalid());
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.catching(e);
            throw new Exception("RetrieveWebFilterFromRootRef " + e.getMessage());
        }
    }

    //-------------------------------------------------------------------------
    /** 
    * RetrieveInfoWebFilterFromPPR
    * @param context
    * @param navObjPPR
    * @param MapWebFilter
    */
    //-------------------------------------------------------------------------
    private static void RetrieveInfoWebFilterFromPPR(Context context, INavBusObject navObjPPR, Map<String, String> MapWebFilter) throws Exception 
    {
        try
        {
            LOGGER.debug("------RetrieveInfoWebFilterFromPPR---------");
            String sJsonWebFilter = RetrieveJsonWebFilterFromPPR(context, navObjPPR);
            // The JSON text is empty when no attribute is configured or it has no value, and the
            // map is then left unchanged.
            if((null != sJsonWebFilter) && (!sJsonWebFilter.isEmpty()))
            {
                // Entries parsed from the attribute are added before the roots are known. Attached
                // filters found later may replace them.
                DELPPRSessionJsonServices.RetrieveWebFilterFromPPR(sJsonWebFilter, MapWebFilter);
            }
        }
        catch (Exception e) 
        {
            LOGGER.catching(e);
            throw new Exception("RetrieveInfoWebFilterFromPPR " + e.getMessage());
        }
    }

    //-------------------------------------------------------------------------
    /** 
    * RetrieveJsonWebFilterFromPPR
    * @param context
    * @param navObjPPR
    * @return
    * @throws Exception 
    */
    //-------------------------------------------------------------------------
    private static String RetrieveJsonWebFilterFromPPR(Context context, INavBusObject navObjPPR) throws Exception 
    {
        String sJson = "";
        try
        {
            LOGGER.debug("------RetrieveJsonWebFilterFromPPR---------");
            // The attribute name comes from the environment, either as a bare attribute or as an
            // interface and attribute joined by a dot. When it is unset or empty, the method
            // returns the empty string.
            String sAttrWebFilter = System.getenv("DELPPREXPANDWEBFILTERATTRIBUTE");
            if((null != sAttrWebFilter) && (!sAttrWebFilter.isEmpty()) && (null != navObjPPR)) 
            {
                String sIntf = null, sAttr = null;
                // split takes a regex, so the dot is escaped. "X.Y" gives interface X and
                // attribute Y, and "Y" gives an attribute only. "X.Y.Z" sets neither, so the
                // method returns empty. ".Y" gives an empty interface and falls through to the
                // class lookup with Y.
                String[] psplit = sAttrWebFilter.split("\\.");
                if(2 == psplit.length) 
                {
                    sIntf = psplit[0];
                    sAttr = psplit[1];
                } 
                else if (1 == psplit.length) 
                {
                    // The whole string is used here. It differs from the split part only when
                    // split dropped trailing dots: "Y." stays "Y.".
                    sAttr = sAttrWebFilter;
                }
    
                if( (null != sAttr) && (!sAttr.isEmpty()) )
                {
                    IPLMDictionaryPublicAttributeItf dictAttr = null;
                    IPLMDictionaryPublicFactory dictFactory = new IPLMDictionaryPublicFactory();
                    IPLMDictionaryPublicItf mainDictionary = dictFactory.getDictionary();
                    if( (null != sIntf) && (!sIntf.isEmpty()) )
                    {
                        IPLMDictionaryPublicInterfaceItf dictInitIntf = mainDictionary.getInterface(context, sIntf);
                        if(null != dictInitIntf) {
                            // The interface lookup is given the full qualified string, not just
                            // the attribute part.
                            dictAttr = dictInitIntf.getAttribute(context, sAttrWebFilter);
                        }
                    } 
                    else 
                    {
                        // Without an interface, the attribute is looked up on the PPRContext
                        // class.
                        IPLMDictionaryPublicClassItf dictInitCls = mainDictionary.getClass(context, "PPRContext");
                        dictAttr = dictInitCls.getAttribute(context, sAttr);
                    }
    
                    if( null != dictAttr )
                    {
                        List<IPLMDictionaryPublicAttributeItf> attributesList = new ArrayList<>();
                        attributesList.add(dictAttr);
    
                        IAttributesAccess attrService = BrowseServicesProvider.getAttributesAccessServices();
                        if( null != attrService )
                        {
                            // Reads just this one attribute from the PPR object. The returned map
                            // is keyed by the same dictionary attribute object used in the lookup.
                            Map<IPLMDictionaryPublicAttributeItf, Serializable> attrValue =  attrService.getNavBusPublicAttributes(context, navObjPPR, attributesList);
                            if( null != attrValue )
                            {
                                Object oJson = attrValue.get(dictAttr);
                                if(null != oJson) {
                                    // Any value type is turned into text with toString; the caller
                                    // then parses that text as JSON.
                                    sJson = oJson.toString();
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
            throw new Exception("RetrieveJsonWebFilterFromPPR " + e.getMessage());
        }
        return sJson;
    }

    //-------------------------------------------------------------------------
    /** 
    * ExpandNavSetDB 
    * search in DB with navigation set service
    * @param context
    * @param primtype
    * @param ListOcc
    * @param output_dq_array
    */
    //-------------------------------------------------------------------------
    private static void ExpandNavSetDB(Context context, PPRPrimitiveType primtype, List<String> ListOcc, List<Deque<String>> output_dq_array) 
    {
        try
        {
            LOGGER.debug("------ExpandNavSetDB---------");
            String sInType = null;
    
            // Maps the primitive type to a completion type name: manufacturing item uses "process"
            // and process uses "productionSystem". Execution process gets no name, so the method
            // does nothing for it.
            switch (primtype)
            {
                case eProduct:
                    sInType = "product";
                break;
                case eMfgItem:
                    sInType = "process";
                break;
                case eProcess:
                    sInType = "productionSystem";
                break;
                case eResource:
                    sInType = "resource";
                break;
                default:
                break;
            }
            
            if(null != sInType)
            {
                CompletionContext completionCTX = BuildCompletionContext(context, sInType);
                
                if(null != completionCTX) 
                {
                    List<Deque<String>> inputNavigationSetDeque = new ArrayList<>();
                    // Each root becomes its own one-element starting path, so several roots can go
                    // in one query.
                    for (String sRoot : ListOcc)
                    {
                        Deque<String> dq = new LinkedList<>();
                        dq.add(sRoot);
                        inputNavigationSetDeque.add(dq);
                    }
                    
                    NavigationSet inputNavigationSet = DELPPRPrimitiveCommonServices.BuildNavigationSet(sInType, inputNavigationSetDeque);
                    NavigationSet lRetNavigatoionSet = null;                    
                    // call db
                    switch (primtype) 
                    {
                    case eProduct:
                        // The last argument here is 0, where RetrieveRootPrdRsc passes 1.
                        lRetNavigatoionSet = ExpandPrimitives.expandProduct(completionCTX, inputNavigationSet, 0);
                        break;
                    case eMfgItem:
                        lRetNavigatoionSet = ExpandPrimitives.expandProcess(completionCTX, inputNavigationSet, 0);
                        break;
                    case eProcess:
                        lRetNavigatoionSet = ExpandPrimitives.expandSystem(completionCTX, inputNavigationSet, 0);
                        break;
                    case eResource:
                        lRetNavigatoionSet = ExpandPrimitives.expandResource(completionCTX, inputNavigationSet, 0);
                        break;
                    case eExecProcess:
                    default:
                        break;
                    }
    
                    // A null result adds nothing. Paths are appended to output_dq_array after
                    // anything already in it.
                    DELPPRSessionServices.BuildListDequeOccFromNavSet(lRetNavigatoionSet, output_dq_array);
                }
            }
        } 
        catch (Exception e) 
        {
            LOGGER.catching(e);
            // Swallowed, so callers, including the fallback in ExpandIndexRootPPR, carry on with
            // whatever was appended.
            System.out.println("DELPPRSessionServices::ExpandNavSetDB " + e.getMessage());
        }
    }

    //-------------------------------------------------------------------------
    /** 
    * BuildListDequeOccFromNavSet
    * @param navigationSet
    * @param output_dq_array
    * @throws Exception 
    */
    //-------------------------------------------------------------------------
    private static void BuildListDequeOccFromNavSet(NavigationSet navigationSet, List<Deque<String>> output_dq_array) throws Exception 
    {
        try
        {
            LOGGER.debug("------BuildListDequeOccFromNavSet---------");
            // A null set adds nothing and does not throw.
            if (null != navigationSet)
            {
                // Paths come out in the set's iteration order. Each occurrence keeps its element
                // order, with the starting element first, which RetrieveRootPrdRsc relies on when
                // it reads index 0 as the PPR.
                Set<Occurrence> result = navigationSet.getOccurrences();
                for (Occurrence occurrence : result)
                {
                    if (occurrence != null)
                    {
                        List<String> elem = occurrence.getElementPids();
                        Deque<String> dq = new LinkedList<>();
                        for (String sId : elem)
                            dq.add(sId);
                        // Appended; the output list is never cleared here.
                        output_dq_array.add(dq);
                    }
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.catching(e);
            throw new Exception("BuildListDequeOccFromNavSet " + e.getMessage());
        }
    }

    //-------------------------------------------------------------------------
    /** 
    * BuildCompletionContext
    * @param context
    * @param sTypeName
    * @return
    * @throws Exception 
    */
    //-------------------------------------------------------------------------
    private static CompletionContext BuildCompletionContext(Context context, String sTypeName) throws Exception 
    {
        CompletionContext completionCTX = null;
        
        try
        {
            LOGGER.debug("------BuildCompletionContext---------");
            // Holds exactly one type key with a freshly created filter and no options. Callers
            // pass the same type name they use to build the navigation set.
            Map<String, FiltersData> m_in = new HashMap<>();
            // Instantiate the CompletionFilter
            FiltersData fData = FiltersDataFactory.createFiltersData();
            m_in.put(sTypeName, fData);
            
            Map<String, String> options = new HashMap<>();
            
            completionCTX = CompletionContextFactory.createCompletionContext(context, m_in, options);
        }
        catch (Exception e)
        {
            LOGGER.catching(e);
            throw new Exception("BuildCompletionContext " + e.getMessage());
        }
        // Callers check this value for null before building a navigation set with it.
        return completionCTX;
    }
}
