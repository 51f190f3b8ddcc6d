package com.lanvebex.pprcompletion.services.context3d;

import com.lanvebex.pprcompletion.services.common.DELPPRPrimitiveCommonServices;
import com.lanvebex.pprcompletion.services.common.index.DELPPRExpandIndexV2Services;
import com.lanvebex.pprcompletion.services.common.index.DELPPRExpandWebFilterServices;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class DELPPRContext3DServices {

	private static final XLogger LOGGER = XLoggerFactory.getXLogger(DELPPRContext3DServices.class);

	protected static final ThreadLocal<Integer> _modeODT = ThreadLocal.withInitial(() -> 0);
	protected static final ThreadLocal<String> _sODTExpandMfgIndex = new ThreadLocal<String>();
	protected static final ThreadLocal<String> _sODTExpandMfgPredecessorIndex = new ThreadLocal<String>();
	protected static final ThreadLocal<String> _sODTWebFilterSpec = new ThreadLocal<String>();
	protected static final ThreadLocal<String> _sODTWebFilterExpand = new ThreadLocal<String>();
	protected static final ThreadLocal<String> _sODTExpandPrd3DIndex = new ThreadLocal<String>();
	protected static final ThreadLocal<Integer> _ODTStatusCode = ThreadLocal.withInitial(() -> 200);

	/**
	 * GetContext3D service reading its parameters from a Json stream
	 * 
	 * @param context -
	 * @param is -
	 * @return Json String
	 * @throws Exception
	 */
	public static String GetContext3D(Context context, InputStream is) throws Exception {
		String jsonString = "";
		try {
			LOGGER.debug("------GetContext3D---------");

			List<String> prdIds = new ArrayList<String>();
			List<String> prdTypes = new ArrayList<String>();
			StringBuilder filterWebPId = new StringBuilder();
			StringBuilder prdSelect = new StringBuilder();
			StringBuilder prdFilter = new StringBuilder();
			StringBuilder mfgFilter = new StringBuilder();
			StringBuilder prdTypeFilter = new StringBuilder();

			DELPPRContext3DJsonServices.ReadJsonParameter(is, prdIds, prdTypes, filterWebPId, prdSelect, prdFilter, mfgFilter, prdTypeFilter);

			List<Deque<String>> dVpmRefPath = new ArrayList<Deque<String>>();
			List<Deque<String>> dMfgItemPath = new ArrayList<Deque<String>>();

			Set<List<String>> lVpmTypeRefPath = new HashSet<List<String>>();
			// The request carries a single path, so the set holds one entry.
			lVpmTypeRefPath.add(prdTypes);
			
			GetContext3D(context, prdIds, lVpmTypeRefPath, filterWebPId.toString(), prdSelect.toString(), prdFilter.toString(), mfgFilter.toString(), prdTypeFilter.toString(), dVpmRefPath, dMfgItemPath);
			jsonString = DELPPRPrimitiveCommonServices.DumpJsonResponse(dVpmRefPath, dMfgItemPath, null, null, null, null);

		} catch (Exception e) {
			LOGGER.catching(e);
			// Rethrown with only the message prefixed; the stack trace of the cause survives only
			// in the log.
			throw new Exception("GetContext3D " + e.getMessage());
		} finally {
			_modeODT.set(0);
			DELPPRPrimitiveCommonServices.EndODTMode();
		}
		return jsonString;
	}

	/*doc 
	 * [IN] :
	 * 	- ctx:Context
	 * 	- prdIds: List<String>: 1 at least
	 *  - lListOfVpmRefPrdTypes: Set<List<String>> of paths, each ending with mfgRef, prdRef, current prd
	 *  - filterWebPId	WebFilter used instead of the product expand when not empty
	 *  - prdSelect 	Selectable for the prd object
	 *  - prdFilter		Filter used for the product expand
	 *  - mfgFilter		Filter used for the manufacturing item expands
	 *  - prdTypeFilter type inclusion for Products
	 * [OUT] :
	 * 	- dVpmPrdRefPath: List<Deque<String>> 	All product paths to open
	 *  - dMfgItemPath: List<Deque<String>> 	All manufacturing item paths to open
	 */
	public static void GetContext3D(Context context, List<String> prdIds, Set<List<String>> lListOfVpmRefPrdTypes, String filterWebPId, String prdSelect, String prdFilter, String mfgFilter, String prdTypeFilter, List<Deque<String>> dVpmRefPathEx, List<Deque<String>> dMfgItemPath) throws Exception {

		try {
			LOGGER.debug("------GetContext3D---------");
			int iNbPrd = prdIds.size();

			// With no product id or no path the outputs are left untouched.
			if (iNbPrd > 0 && lListOfVpmRefPrdTypes.size() > 0) {
				// manufacturing items already open, filled by the expands
				Set<String> sMfgItemOpen = new HashSet<String>();
				// manufacturing item physicalid -> product reference physicalid
				Map<String, String> mMfgRefIdxToPrdRefIdx = new HashMap<String, String>();		

				Map<String, Set<String>> mfgItemToRefPointer = new HashMap<String, Set<String>>();

				Map<String, Set<String>> mfgItemToRefPredecessor = new HashMap<String, Set<String>>();

				Set<String> sVpmRefInMfgRefLastPrd = new HashSet<String>();
				for (List<String> lstTypeRef : lListOfVpmRefPrdTypes) {

					// A path needs the manufacturing item, its owner product and the current
					// product in its last three positions; shorter paths are skipped.
					if(lstTypeRef.size() >2){
						int iNbPrdRef = lstTypeRef.size();

						// 1: register the owner of each object between Mfg and the last product
						for (int i = iNbPrdRef-3; i > 0; i--) {
							// mfgItem -- prdRefOwner 
							String s0 = lstTypeRef.get(i); 
							String s1 = lstTypeRef.get(i-1);//pointer to prdrRef

							if (null == mfgItemToRefPredecessor.get(s0)) {
								Set<String> owner = new HashSet<String>();
								owner.add(s1);
								mfgItemToRefPredecessor.put(s0, owner);
							}
						}

						// EACH PATH such mfgref prdref prdref
						String sTypeMfg = lstTypeRef.get(iNbPrdRef-3);
						String sTypeLastRefAsLastOwnerPrd = lstTypeRef.get(iNbPrdRef-2);
						String sCurrentPrd = lstTypeRef.get(iNbPrdRef-1);

						LaunchExpandMfgItem(context, sTypeMfg, mfgFilter, sTypeLastRefAsLastOwnerPrd, sVpmRefInMfgRefLastPrd, sMfgItemOpen, mMfgRefIdxToPrdRefIdx, mfgItemToRefPointer, mfgItemToRefPredecessor);

						// Added after the expand, so the expand of this path only sees the current
						// products of earlier paths.
						sVpmRefInMfgRefLastPrd.add(sCurrentPrd);
					}
				}

				// When no path was long enough, nothing is expanded and both output lists stay
				// empty.
				if(sVpmRefInMfgRefLastPrd.size()>0) {
					// 2: Expand all previous manufacturing items
					LaunchExpandAllPreviousMfgItem(context, sVpmRefInMfgRefLastPrd, mfgFilter, sMfgItemOpen, mMfgRefIdxToPrdRefIdx, mfgItemToRefPointer, mfgItemToRefPredecessor);

					// 3: Set 3DContext on the last product
					String sLastPrdID = prdIds.get(iNbPrd - 1);
					Map<String, Set<String>> havePreicatePrd = new HashMap<String, Set<String>>();
					Map<String, Set<String>> hasReferencePrd = new HashMap<String, Set<String>>();
					Set<String> setAllPrdOpen = new HashSet<String>();
					// A null or empty filter falls back to the expand rooted at the last product.
					if (null != filterWebPId && !filterWebPId.isEmpty()) {
						// Use WebFilter instead of expand
						LaunchExpandWebFilter(context, filterWebPId, havePreicatePrd, hasReferencePrd, setAllPrdOpen);
					} else {
						// Run original expand
						LaunchExpand3DAllProduct(context, sLastPrdID, prdFilter, prdTypeFilter, havePreicatePrd, hasReferencePrd, setAllPrdOpen);
					}

					// 4: Calculate all paths for the products and the manufacturing items
					Set<String> sPreviousRootMfg = new HashSet<String>();

					FindPrdMfgItemForOpen(havePreicatePrd, hasReferencePrd, setAllPrdOpen, mfgItemToRefPointer, sVpmRefInMfgRefLastPrd, mMfgRefIdxToPrdRefIdx, mfgItemToRefPredecessor, sMfgItemOpen, dVpmRefPathEx, dMfgItemPath,sPreviousRootMfg);

				}
			}
		} catch (Exception e) {
			LOGGER.catching(e);
			throw new Exception("GetContext3D " + e.getMessage());
		}

	}

	/*
	 * Finds the open products linked to manufacturing items, then the paths to open for both
	*/
	private static void FindPrdMfgItemForOpen(Map<String, Set<String>> havePreicatePrd, Map<String, Set<String>> hasReferencePrd, Set<String> setAllPrdOpen, Map<String, Set<String>> mfgItemToRefPointer, Set<String> sVpmRefInMfgRefLastPrd, Map<String,String> mfgItemToPrdRef, Map<String, Set<String>> mfgItemToRefPredecessor, Set<String> sMfgItemOpen, List<Deque<String>> dVpmRefPathEx, List<Deque<String>> dMfgItemPath, Set<String> sPreviousRootMfg) throws Exception {
		try {

			LOGGER.debug("------FindPrdMfgItemForOpen---------");
			
			Set<String> mgfItemFromPrdInContext = new HashSet<String>();
			Set<String> prdFromPrdInContext = new HashSet<String>();
			FindRelatedPrdMfgItem(setAllPrdOpen, mfgItemToRefPointer, prdFromPrdInContext, mgfItemFromPrdInContext);
			
			FindPrdForOpen(prdFromPrdInContext, havePreicatePrd, hasReferencePrd, dVpmRefPathEx);
			FindMfgItemForOpen(mgfItemFromPrdInContext, sVpmRefInMfgRefLastPrd, mfgItemToRefPredecessor, mfgItemToPrdRef, sMfgItemOpen, dMfgItemPath, sPreviousRootMfg);

		} catch (Exception e) {
			LOGGER.catching(e);
			throw new Exception("FindPrdMfgItemForOpen " + e.getMessage());
		}
	}
	
	
	/**
	 * sVpmRefInMfgRefLastPrd receives the current products, sMfgToOpen the already open manufacturing
	 * items, and sCommonEnd collects the open items where walks stopped.
	 */
	private static void FindMfgItemForOpen(Set<String> setAllRelatedMfgItemForOpen, Set<String> sVpmRefInMfgRefLastPrd, Map<String, Set<String>> mfgItemToRefPredecessor, Map<String, String> mfgItemToPrdRef, Set<String> sMfgToOpen, List<Deque<String>> dPathUntilMgfOrigin, Set<String> sCommonEnd) throws Exception {
		try {
			LOGGER.debug("------FindMfgItemForOpen---------");
			// items reached while walking the related mfg items are removed from this copy
			Set<String> remainingItems = new HashSet<String>(sVpmRefInMfgRefLastPrd);

			// Each related item starts its own walk, after its mapped product reference when there
			// is one.
			for(String relatedMfg:setAllRelatedMfgItemForOpen) {

				Deque<String> stPathForMfg =  new LinkedList<String>();
				stPathForMfg.add(relatedMfg);
				// Try to find the product into the set prd to open
				String eltId = mfgItemToPrdRef.get(relatedMfg);
				if(null != eltId) {	
					// we add the direct product father
					stPathForMfg.add(eltId);
				}

				Set<String> lstPrd = new HashSet<String>();
				FindPathFromPrcsInstPId(relatedMfg, mfgItemToRefPredecessor, sMfgToOpen, stPathForMfg, lstPrd, remainingItems, dPathUntilMgfOrigin); 
				sCommonEnd.addAll(lstPrd);
			}

			// Which mean that mfgItem is no reachable from this prd context, try to find the other way
			for (String remain : remainingItems) {
				Deque<String> stPathForMfg =  new LinkedList<String>();
				stPathForMfg.add(remain);
				FindPathFromPrcsInstPId(remain, mfgItemToRefPredecessor, sMfgToOpen, stPathForMfg, null, null, dPathUntilMgfOrigin); 
			}

		} catch (Exception e) {
			LOGGER.catching(e);
			throw new Exception("FindMfgItemForOpen " + e.getMessage());
		}
	}

	/*doc
	 * 
	 * Calculate the path from the mgfItem to the root process
	*/
	private static void FindPathFromPrcsInstPId(String previousIdx, Map<String, Set<String>> exposeRefPrd, Set<String> sCommon, Deque<String> previousPath, Set<String> sFoundCommon, Set<String> remainingItems, List<Deque<String>> dPathUntilMgfOrigin) throws Exception {

		// Walks predecessors from the manufacturing item towards its origin, pushing each one at
		// the front, so [M, P] with M->{B} and B->{A} ends as [A, B, M, P]. The map must hold no
		// cycle, since no visited set is kept.
		Set<String> sVpmRefIdx = exposeRefPrd.get(previousIdx);

		if(null != sVpmRefIdx) {
			for(String vpmRefIdx:sVpmRefIdx) {

				// A predecessor already in sCommon ends its branch: it is recorded in sFoundCommon
				// when that set is given, and no path is emitted for that branch.
				if(sCommon.contains(vpmRefIdx)) {
					if(null != sFoundCommon
							&& !sFoundCommon.contains(vpmRefIdx  )) {
						sFoundCommon.add(vpmRefIdx);
					}
			}else {

				if(null != remainingItems
						&& remainingItems.contains(vpmRefIdx)) {
					remainingItems.remove(vpmRefIdx);
				}

				// Each branch works on its own copy, so sibling branches never see nodes pushed by
				// one another.
				Deque<String> newPath = new LinkedList<String>(previousPath);
				newPath.push(vpmRefIdx);
				FindPathFromPrcsInstPId(vpmRefIdx, exposeRefPrd, sCommon, newPath, sFoundCommon, remainingItems, dPathUntilMgfOrigin);
			}
		}
		}else {
			// Only a node with no predecessor entry emits the path, so each emitted path starts at
			// an origin.
			dPathUntilMgfOrigin.add(previousPath);
		}
	}

	/*doc
	 * Search prd from the ListOfPrdToOpen
	*/
	private static void FindPrdForOpen(Set<String> setAllRelatedProduct, Map<String, Set<String>> havePreicatePrd, Map<String, Set<String>> hasReferencePrd, List<Deque<String>> dResultForOpen) throws Exception {
		try {
			LOGGER.debug("------FindPrdForOpen---------");			
			// Find All Products a returns the way to find from the product passed to the root
			for(String relatedPrd:setAllRelatedProduct) {			

				LinkedList<String> rgtPartialPath = new LinkedList<String>();
				List<Deque<String>> lLeftSidePath= new ArrayList<Deque<String>>();
				// Children come from hasReferencePrd and parents from havePreicatePrd.
				FindChildPathFromPrdInstPId(relatedPrd, hasReferencePrd, rgtPartialPath, lLeftSidePath);

				List<Deque<String>> lRightSidePath= new ArrayList<Deque<String>>();
				FindParentPathFromPrdInstPId(relatedPrd, havePreicatePrd, new LinkedList<String>(), lRightSidePath);

				// Now perform join operation 
				for(Deque<String> rightSide:lRightSidePath) {
					rightSide.add(relatedPrd);
					for(Deque<String> leftSide:lLeftSidePath) {
						Deque<String> dFinalPath = new LinkedList<String>(rightSide);
						Iterator<String> iterLeftSide = leftSide.iterator();
						while (iterLeftSide.hasNext()) {
							String leftNode = iterLeftSide.next();
							dFinalPath.add(leftNode);
						}
						dResultForOpen.add(dFinalPath);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.catching(e);
			throw new Exception("FindPrdForOpen " + e.getMessage());
		}
	}

	/*doc
	 * Recursive on the child side, appending each child at the end of the path
	*/
	private static void FindChildPathFromPrdInstPId(String relatedPrd, Map<String, Set<String>> hasReferencePrd, Deque<String> rgtPartialPath, List<Deque<String>> lAllLeftBranch) throws Exception {
		// A node with no entry ends a branch and its path is kept; the map must be acyclic, since
		// no visited set is kept.
		Set<String> sSetChild = hasReferencePrd.get(relatedPrd);
		// am I a leaf?
		if(null != sSetChild) {
			Iterator<String> iterLSubCh = sSetChild.iterator();
			while (iterLSubCh.hasNext()) {
				String s = iterLSubCh.next();
				Deque<String> rgtPartial = new LinkedList<String>(rgtPartialPath);
				rgtPartial.add(s);
				FindChildPathFromPrdInstPId(s, hasReferencePrd, rgtPartial, lAllLeftBranch);
			}
		} else {
			lAllLeftBranch.add(rgtPartialPath);
		}	
	}

	/*doc
	 * Recursive on the parent side, pushing each parent at the front of the path
	*/
	private static void FindParentPathFromPrdInstPId(String relatedPrd, Map<String, Set<String>> havePreicatePrd, Deque<String> leftPartialPath, List<Deque<String>> lAllRightBranch) throws Exception {
		// Parents are pushed at the front, so a finished path reads from the root down to the
		// starting product. The map must be acyclic.
		Set<String> sSetParent = havePreicatePrd.get(relatedPrd);
		// am I root?
		if(null != sSetParent) {
			Iterator<String> iterLSubCh = sSetParent.iterator();
			while (iterLSubCh.hasNext()) {
				String s = iterLSubCh.next();
				Deque<String> leftPartial = new LinkedList<String>(leftPartialPath);
				leftPartial.push(s);
				FindParentPathFromPrdInstPId(s, havePreicatePrd, leftPartial, lAllRightBranch);
			}
		} else {
			lAllRightBranch.add(leftPartialPath);
		}	
	}

	/*doc
	 * Collects the open products found in refToPrd and the manufacturing items mapped to them
	*/
	private static void FindRelatedPrdMfgItem(Set<String> setAllPrdOpen, Map<String, Set<String>> refToPrd, Set<String> prdFromPrdInContext, Set<String> mgfItemFromPrdInContext) throws Exception {
		try {
			LOGGER.debug("------FindRelatedPrdMfgItem---------");
	
			Iterator<String> iterRt = setAllPrdOpen.iterator();
			while (iterRt.hasNext()) {
				String s = iterRt.next();
				// Only open products that have an entry count; all their values are gathered as
				// manufacturing items.
				Set<String> sRightSide = refToPrd.get(s);
				if(null!=sRightSide) {
	
					prdFromPrdInContext.add(s);
					Iterator<String> iter0 = sRightSide.iterator();
					while (iter0.hasNext()) {		
						String elt = iter0.next();
						mgfItemFromPrdInContext.add(elt);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.catching(e);
			throw new Exception("FindRelatedPrdMfgItem " + e.getMessage());
		}
	}

	private static void LaunchExpandWebFilter(Context context, String filterWebPId, Map<String, Set<String>> havePreicatePrd, Map<String, Set<String>> hasReferencePrd, Set<String> setAllPrdOpen) throws Exception {

		String sResponse = null;
		try {

			LOGGER.debug("------LaunchExpandWebFilter---------");			

			String sWebR = "physicalid";
			String sWebRType = "type";
			List<String> listOfWebFields = Arrays.asList(sWebR, sWebRType);
			List<String> listOfWebRelAttributes = Arrays.asList(sWebR, sWebRType);

			String taxoTreeOrder = "(taxonomies:*PLMCoreInstance*) OR (taxonomies:*PLMCoreRepInstance*)";

			String taxoTreeOrderReference = "(taxonomies:*PLMCoreReference*) OR (taxonomies:*PLMCoreRepReference*)";


			// A non-zero _modeODT makes the following Run use the preset responses; the switch is
			// per thread and lasts until the JSON call that set it ends.
			if(0 != _modeODT.get()) {
				// This is only for Simulation
				DELPPRExpandWebFilterServices.SimulResponseODTMode(DELPPRContext3DServices._sODTWebFilterSpec.get(), DELPPRContext3DServices._sODTWebFilterExpand.get(), DELPPRContext3DServices._sODTExpandPrd3DIndex.get());
			}

			sResponse = DELPPRExpandWebFilterServices.Run(context, filterWebPId, -1, listOfWebFields, listOfWebRelAttributes, null, taxoTreeOrder, taxoTreeOrderReference);
			DELPPRContext3DJsonServices.RetrieveInfoFromExpandPrdWebFilter(sResponse, havePreicatePrd, hasReferencePrd,setAllPrdOpen);

		} catch (Exception e) {
			LOGGER.catching(e);
			// sResponse is still null here when Run itself threw.
			throw new Exception("LaunchWebFilterExpand filterWebPId: " + filterWebPId +  " ExecuteWebFilterResponse: " + sResponse + " " + e.getMessage());
		}
	}


	private static void LaunchExpand3DAllProduct(Context context, String sLastPrdID, String prdFilter, String prdTypeFilter, Map<String, Set<String>> havePreicatePrd, Map<String, Set<String>> hasReferencePrd, Set<String> setAllPrdOpen) throws Exception {
		try {
	
			LOGGER.debug("------LaunchExpand3DAllProduct---------");
	
			int iMaxLevel = -1; // all Level 
			List<String> lstPrdSpecificIds = Arrays.asList(sLastPrdID);
			List<String> listOfWebFields = Arrays.asList("physicalid", "type");
			List<String> listOfWebRelAttributes = Arrays.asList("physicalid", "type");
	
			if(0 != _modeODT.get()) {
				// This is only for Simulation
				DELPPRExpandIndexV2Services.SimulResponseODTMode(DELPPRContext3DServices._sODTExpandPrd3DIndex.get());
			}
	
			String sJson = DELPPRExpandIndexV2Services.Run(context, lstPrdSpecificIds, iMaxLevel, prdFilter, prdTypeFilter, listOfWebFields, listOfWebRelAttributes, null, null);
			DELPPRContext3DJsonServices.RetrieveInfoFromExpandV2Prd(sJson, havePreicatePrd, hasReferencePrd, setAllPrdOpen);
		} catch (Exception e) {
			LOGGER.catching(e);
			throw new Exception("LaunchExpand3DAllProduct " + e.getMessage());
		}
	}

	private static void LaunchExpandAllPreviousMfgItem(Context context, Set<String> sVpmRefInMfgRef, String mfgFilter, Set<String> sMfgItemToOpen, Map<String,String> mfgRefToVpmRef, Map<String, Set<String>> mfgItemToRefPointer,  Map<String, Set<String>> mfgItemToRefPredecessor) throws Exception {
		try {
			LOGGER.debug("------LaunchExpandAllPreviousMfgItem---------");
			// -1 expands all levels from every collected current product.
			int iMaxLevel = -1;
			List<String> listOfWebFields = Arrays.asList("physicalid", "type");
			List<String> listOfWebRelAttributesAccessPath = Arrays.asList("physicalid", "type", "pathsr");


			String sLeftWebRel = "(taxonomies:*VPLMrel_47_PLMConnection_47_V_Owner*) OR (taxonomies:*PLMCoreInstance*)";
			String leftTypeFilter = "(taxonomies:*PLMCoreReference*) OR (type:DELFmiProcessPrerequisiteCnxCust)";//PLMReference
			List<String> finalPrdToExpand = new ArrayList<String>();
			finalPrdToExpand.addAll(sVpmRefInMfgRef);

			if(0 != _modeODT.get()) {
				// This is only for Simulation
				DELPPRExpandIndexV2Services.SimulResponseODTMode(DELPPRContext3DServices._sODTExpandMfgPredecessorIndex.get());
			}

			String sJson = DELPPRExpandIndexV2Services.Run(context, finalPrdToExpand, iMaxLevel, mfgFilter, null, null, listOfWebFields, listOfWebRelAttributesAccessPath, null, null, sLeftWebRel, leftTypeFilter);

			DELPPRContext3DJsonServices.RetrieveInfoFromExpandAllMfgItem(sJson, sMfgItemToOpen, mfgRefToVpmRef, mfgItemToRefPointer, mfgItemToRefPredecessor);
		} catch (Exception e) {
			LOGGER.catching(e);
			throw new Exception("LaunchExpandAllPreviousMfgItem " + e.getMessage());
		}
	}


	private static void LaunchExpandMfgItem(Context context, String sMfgID, String mfgFilter, String previousRefForPath, Set<String> sVpmRefInMfgRefLastPrd, Set<String> sMfgItemToOpen, Map<String,String> mfgRefToVpmRef, Map<String, Set<String>> mfgItemToRefPointer, Map<String, Set<String>> mfgItemToRefPrecessor) throws Exception {
		try {
			LOGGER.debug("------LaunchExpandMfgItem---------");

			// One level only, unlike the all-level expand of the previous manufacturing items.
			int iMaxLevel = 1;
			List<String> listOfWebFields = Arrays.asList("physicalid", "type", "pathsr");
			List<String> listOfWebRelAttributes = Arrays.asList("physicalid", "type");
			String leftWebRel = "(taxonomies:*VPLMrel_47_PLMConnection_47_V_Owner*) OR (taxonomies:*PLMCoreInstance*)";
			String leftTypeFilter = "(taxonomies:*PLMCoreReference*) OR (type:DELFmiProcessPrerequisiteCnxCust)"; //PLMReference
			List<String> finalPrdToExpand = Arrays.asList(sMfgID);

			if(0 != _modeODT.get()) {
				// This is only for Simulation
				DELPPRExpandIndexV2Services.SimulResponseODTMode(DELPPRContext3DServices._sODTExpandMfgIndex.get());
			}

			String sJson = DELPPRExpandIndexV2Services.Run(context, finalPrdToExpand, iMaxLevel, mfgFilter, null, null, listOfWebFields, listOfWebRelAttributes, null, null, leftWebRel, leftTypeFilter);
			DELPPRContext3DJsonServices.RetrieveInstallRefPredecessor(sJson, previousRefForPath ,sVpmRefInMfgRefLastPrd, sMfgItemToOpen,  mfgRefToVpmRef, mfgItemToRefPointer, mfgItemToRefPrecessor);

		} catch (Exception e) {
			LOGGER.catching(e);
			throw new Exception("LaunchExpandMfgItem " + e.getMessage());
		}
	}
}
