/*
 * Builds the context scope of a reference as a JSON array. From the reference, or from its
 * parents, it climbs parent links until it reaches references that implement a scope, reads each
 * scope's target reference and checks which DAG that target lies in. It then records every path
 * from a scope-implementing ancestor down to the start reference. Targets in a later DAG than the
 * requested one become start references of further passes until none remain, all appended to the
 * same array. In ODT mode each parent navigation, scope navigation and expand polls its response
 * from its own thread-local queue in DELPPRPrimitiveScopeJsonServices, so those queues must be
 * filled in the order the calls run.
 */
package com.lanvebex.pprcompletion.services.scope;

import com.lanvebex.cv.query.fetch.CVFetch;
import com.lanvebex.federated_search.fetch_utils.FetchQueryParam;
import com.lanvebex.federated_search.search_utils.answer.JSONAnswer;
import com.lanvebex.federated_search.search_utils.answer.JSONHit;
import com.lanvebex.pprcompletion.services.common.DELPPRPrimitiveCommonServices;
import com.lanvebex.pprcompletion.services.common.index.DELPPRExpandIndexV2Services;
import com.lanvebex.pprcompletion.services.common.index.DELPPRNavigateIndexServices;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;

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

public class DELPPRPrimitiveContextScopeServices {
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(DELPPRPrimitiveContextScopeServices.class);
	private static final String CONST_DAG = "DAG";

	/**
	 * eEBOM, eMBOM, eWorkplan and eSystem get weights 1 to 4 in CompareDAG, and their names are
	 * what DAG strings are compared against. eEmpty turns the DAG check off.
	 */
	public enum PPRContextDAG { eEmpty, eEBOM, eMBOM, eWorkplan, eSystem };
	
	public static String GetContextScope(Context context, InputStream jsonTypeMetaGetContextScopeInputStream) throws Exception {

		LOGGER.debug("------GetContextScope---------");

		String sJsonOutput = "{}";
		try {
			StringBuilder sScopeRef = new StringBuilder();
			StringBuilder sType = new StringBuilder();
			StringBuilder sParent = new StringBuilder();
			
			PPRContextDAG sPPRDAGAssembly = PPRContextDAG.eEmpty;
			
			DELPPRPrimitiveScopeJsonServices.ReadJsonParameter(jsonTypeMetaGetContextScopeInputStream, sScopeRef, sType, sParent);
			       // The type text must equal a constant name exactly, such as "eMBOM". Any other
			       // value, empty included, leaves eEmpty, so CheckDAGTargetScope adds nothing and
			       // only one pass runs.
			       switch (sType.toString()) {
                   case "eEBOM":
		               sPPRDAGAssembly = PPRContextDAG.eEBOM;
		               break;
		           case "eMBOM":
		               sPPRDAGAssembly = PPRContextDAG.eMBOM;
		               break;
		           case "eWorkplan":
		               sPPRDAGAssembly = PPRContextDAG.eWorkplan;
		               break;
		           case "eSystem":
		               sPPRDAGAssembly = PPRContextDAG.eSystem;
		               break;
		       }

		   Boolean bForParents = true;
		   // Only the exact text "false" skips the parent step; empty, "False" or anything else
		   // keeps it on.
		   if(sParent.toString().equals("false")) {
			   bForParents = false;
		   }
					
			sJsonOutput = GetContextScope(context, sScopeRef.toString(), sPPRDAGAssembly, bForParents);
		}
		catch (Exception e) {
			LOGGER.catching(e);
			throw(new Exception("GetContextScope " + e.getMessage()));
		}
		finally {
			// Runs on failure too, clearing the ODT flag that GetParentRefId, GetImplementedScope
			// and ReadInfoFromTargetScopeRef check, then ending ODT mode.
			DELPPRPrimitiveScopeJsonServices._modeODT.set(0);
			DELPPRPrimitiveCommonServices.EndODTMode();
		}

		return sJsonOutput;
	}
	
	public static String GetContextScope(Context context, String sRefInScope, PPRContextDAG ePPRContextDAGAssembly, Boolean bForParents) throws Exception {

		LOGGER.debug("------GetContextScope---------");

		String sJsonOutput = "{}";
		
		try {

			Set<String> ensRootRefId = new HashSet<String>();
			ensRootRefId.add(sRefInScope);
			
			// One array gathers the blocks of the first pass and of every later-DAG pass, in that
			// order.
			JsonArrayBuilder jabBuffer = Json.createArrayBuilder();
			Set<String> setRefNextDAGScope = new HashSet<String>();

			GetContextScopeInDAG(context, ensRootRefId, bForParents, ePPRContextDAGAssembly, jabBuffer, setRefNextDAGScope);
														
			// Process the references whose target scope lies in a following DAG
			while(setRefNextDAGScope.size() > 0) {
				// The batch is copied into the start set before setRefNextDAGScope is cleared,
				// because the next call adds its own batch into that set while iterating the start
				// set. Later passes start directly from the collected references, without the
				// parent step. They still compare against the caller's DAG. Example: with eEBOM
				// requested, a target tagged "eMBOM" is the start of the second pass.
				ensRootRefId.clear();
				for(String sRef : setRefNextDAGScope) {
					ensRootRefId.add(sRef);
				}
				setRefNextDAGScope.clear();
				GetContextScopeInDAG(context, ensRootRefId, false, ePPRContextDAGAssembly, jabBuffer, setRefNextDAGScope);														
			}
			sJsonOutput = jabBuffer.build().toString();

		}
		catch (Exception e) {
			LOGGER.catching(e);
			throw(new Exception("GetContextScope " + e.getMessage()));
		}

		return sJsonOutput;
	}

	/**
	 * Each start reference gets fresh maps, so only jabBuffer and setRefNextDAGScope are shared
	 * between references and passes.
	 */
	private static void GetContextScopeInDAG(Context context, Set<String> setRefScope, Boolean bForParents, PPRContextDAG ePPRContextDAGAssembly, JsonArrayBuilder jabBuffer, 
			  			Set<String> setRefNextDAGScope) throws Exception {
		try {
			
			LOGGER.debug("------GetContextScopeInDAG---------");

			if(setRefScope.size() > 0) {
				for(String sRefInScope : setRefScope) {

					// Read here as reference id to its parent ids. It is filled by GetParentRefId
					// during the upward walk and read again by FindSourceScopeOcc to retrace the
					// same links.
					Map<String, Set<String>> mChildRefIdByParentId = new HashMap<String, Set<String>>();
					Set<String> setParentRefId = new HashSet<String>();
					if(bForParents) {
						// Lecture des Instances parentes dans le graphe des assemblages 
						GetParentRefId(context, sRefInScope, setParentRefId, mChildRefIdByParentId);								
					}else {
						// Without the parent step the reference itself starts the upward walk, so
						// a scope implemented on it directly is found and recorded as a
						// one-element path.
						setParentRefId.add(sRefInScope);
						mChildRefIdByParentId.put(sRefInScope, new HashSet<String>());
					}
								
					// Map de reference de Instance avec les Scopes implementes
					Map<String, Map<String, List<String>>> mScopeImpByRefId = new HashMap<String, Map<String, List<String>>>();
										
					// Map de DAG et Id PPR target du scope ; renseignes avec les Id Instances parentes du Scope implemente
					Map<String, Map<String, String>> mTargetScopeDAG = new HashMap<String, Map<String, String>>();					
					// Target id to a map of instance or parent id to the id above it, filled by
					// the Installation handling.
					Map<String, Map<String, String>> mTargetScopeParentId = new HashMap<String, Map<String, String>>();					 

					RecursiveGetContextScope(context, setParentRefId, mChildRefIdByParentId, mScopeImpByRefId, mTargetScopeDAG, mTargetScopeParentId);		

					// Set de reference d'Instance telle que le scope est hors de la DAG
					Set<String> setInvalidDagScope = new HashSet<String>();
					// Targets in an earlier DAG than the requested one go to setInvalidDagScope,
					// and those in a later DAG go to setRefNextDAGScope.
					CheckDAGTargetScope(mTargetScopeDAG, ePPRContextDAGAssembly, setInvalidDagScope, setRefNextDAGScope);
							
					// Map de reference de Instance en entree tel que :
					//		-> le scope est implemente										
					// 		-> liste des occurences : le chemin est represente par une liste de reference de Instance 
					Map<String, List<Deque<String>>> mSourceScopeOccurence = new HashMap<String, List<Deque<String>>>();
					// Starts at the input reference itself. With the parent step on it was never
					// checked for a scope, so the walk moves at once to its parents.
					FindSourceScopeOcc(sRefInScope, mChildRefIdByParentId, mScopeImpByRefId, mSourceScopeOccurence);
							

					// Construction de la reponse json
					DELPPRPrimitiveScopeJsonServices.BuildResponseContextScope(sRefInScope, mSourceScopeOccurence, mScopeImpByRefId, mTargetScopeDAG, mTargetScopeParentId, jabBuffer);
				}
			}
		}
		catch (Exception e) {
			LOGGER.catching(e);
			throw(new Exception("GetContextScopeInDAG " + e.getMessage()));
		}
	}

	private static void CheckDAGTargetScope(Map<String, Map<String, String>> mTargetScopeDAG, PPRContextDAG ePPRContextDAGAssembly, Set<String> setRefScopeDAG, Set<String> setRefNextDAGScope) throws Exception {
		try {
			
			LOGGER.debug("------CheckDAGTargetScope---------");

			// With eEmpty nothing is classified, so the caller's while loop never runs a second
			// pass.
			if(ePPRContextDAGAssembly != PPRContextDAG.eEmpty) {
												
				Iterator<Map.Entry<String, Map<String, String>>> itrTargetScope = mTargetScopeDAG.entrySet().iterator();
				while(itrTargetScope.hasNext()) { 
					Map.Entry<String, Map<String, String>> itrTarget = itrTargetScope.next();
					String sRefId = itrTarget.getKey();
					Map<String, String> mPRefId = itrTarget.getValue();
				
					String sDAGTarget = mPRefId.get(DELPPRPrimitiveContextScopeServices.CONST_DAG);
					// Targets whose info carries no "DAG" value are left out of both sets.
					if(sDAGTarget != null) {
						int iRet = CompareDAG(ePPRContextDAGAssembly, sDAGTarget);
						if(iRet == -1) {
							setRefScopeDAG.add(sRefId);
						}else if(iRet == 1) {
							setRefNextDAGScope.add(sRefId);																												
						}
					}
				}		
			}

		}catch (Exception e) {
			LOGGER.catching(e);
			throw(new Exception("CheckDAGTargetScope " + e.getMessage()));
		}
	}
	
	// Retourne -1 si mauvais DAG input, 0 si egal, 1 si DAG n+1
	private static int CompareDAG(PPRContextDAG ePPRContextDAGSource, String sDAGTarget) throws Exception {
		int iRet = 0;
		try {
			
			LOGGER.debug("------CompareDAG---------");

			int iWeightSource = 0;
			switch(ePPRContextDAGSource) {
				case eEBOM :
					iWeightSource = 1;
					break;
				case eMBOM :
					iWeightSource = 2;
					break;
				case eWorkplan :
					iWeightSource = 3;
					break;
				case eSystem :
					iWeightSource = 4;
					break;					
			}
			
			int iWeightTarget = 0;
			if(sDAGTarget.equals(PPRContextDAG.eEBOM.toString())) {
				iWeightTarget = 1;
			}else if(sDAGTarget.equals(PPRContextDAG.eMBOM.toString())) {
				iWeightTarget = 2;
			}else if(sDAGTarget.equals(PPRContextDAG.eWorkplan.toString())) {
				iWeightTarget = 3;
			}else if(sDAGTarget.equals(PPRContextDAG.eSystem.toString())) {
				iWeightTarget = 4;
			}
			
			// Example: source eWorkplan (3) with target "eMBOM" (2) gives -1, and with "eSystem"
			// (4) gives 1. An unrecognised target keeps weight 0 and so gives -1, since every
			// source reaching here weighs at least 1.
			if(iWeightTarget > iWeightSource) {
				iRet = 1;
			}else if(iWeightTarget < iWeightSource) {
				iRet = -1;
			}

		}catch (Exception e) {
			LOGGER.catching(e);
			throw(new Exception("CompareDAG " + e.getMessage()));
		}			
		return iRet;
	}
	
	// Lecture de l'amont descendant pour identifier les scopes impactes
	private static void FindSourceScopeOcc(String sRefInScope, Map<String, Set<String>> mChildRefIdByParentId, Map<String, Map<String, List<String>>> mImpScopeByRefId
			, Map<String, List<Deque<String>>> mSourceScopeOccurence) throws Exception {
		try {
			
			LOGGER.debug("------FindSourceScopeOcc---------");

			// A deque so recursion can prepend each parent; paths read from scope-implementing
			// ancestor down to the input reference.
			Deque<String> stackRefId = new LinkedList<String>(); 
			stackRefId.add(sRefInScope);		
			RecursiveFindSourceScopeOcc(stackRefId, mChildRefIdByParentId, mImpScopeByRefId, mSourceScopeOccurence);
			
		}catch (Exception e) {
			LOGGER.catching(e);
			throw(new Exception("FindSourceScopeOcc " + e.getMessage()));
		}					
	}
	private static void RecursiveFindSourceScopeOcc(Deque<String> stackRefId, Map<String, Set<String>> mChildRefIdByParentId, Map<String, Map<String, List<String>>> mImpScopeByRefId
								, Map<String, List<Deque<String>>> mSourceScopeOccurence) throws Exception {
		try {
			
			LOGGER.debug("------RecursiveFindSourceScopeOcc---------");

			// Tester si le premier Id du Stack est dans le Scope source
			// Si OUI
			//			- Ajouter le chemin dans les occurences de la Source Instance dans la map SourceScopeOccurence
			// Si NON
			//			- Reconstruction du chemin par producteur
			//			- appel recursif
			String sRefId = stackRefId.getFirst();
			// Stops at the references RecursiveGetContextScope recorded, so both walks end at the
			// same places.
			Map<String, List<String>> mInfoScope = mImpScopeByRefId.get(sRefId);
			if(null != mInfoScope) {
				List<Deque<String>> listOcc = mSourceScopeOccurence.get(sRefId);
				if(null == listOcc) {
					listOcc = new ArrayList<Deque<String>>();
					mSourceScopeOccurence.put(sRefId, listOcc);
				}
				listOcc.add(stackRefId);
				
			}else{
				// Construction de la liste stackChildRefId avec la liste en entree
				// A reference with no parent has no entry: it counts as having none.
				Set<String> setParentRefId = mChildRefIdByParentId.getOrDefault(sRefId, new HashSet<String>());
				// A reference with neither scope nor parent ends its branch without recording a
				// path.
				for(String sParentRefId : setParentRefId) {
					
					// Each parent gets its own copy so sibling branches never share a deque.
					// Example: R with parents P1 (scope) and P2, where P2 has parent A (scope),
					// records [P1,R] under P1 and [A,P2,R] under A.
					Deque<String> stackChildRefId = new LinkedList<String>();
					Iterator<String> iter = stackRefId.iterator();
					while(iter.hasNext()) {
						stackChildRefId.add(iter.next());
					}
					stackChildRefId.addFirst(sParentRefId);				
					RecursiveFindSourceScopeOcc(stackChildRefId, mChildRefIdByParentId, mImpScopeByRefId, mSourceScopeOccurence);
				}
			}
							
		}catch (Exception e) {
			LOGGER.catching(e);
			throw(new Exception("RecursiveFindSourceScopeOcc " + e.getMessage()));
		}					
	}
	
	// Lecture de l'amont montant pour identifier les scopes impactes
	private static void RecursiveGetContextScope(Context context, Set<String> setPrevRefId, Map<String, Set<String>> mChildRefIdByParentId,
												 Map<String, Map<String, List<String>>> mScopeImpByRefId
												, Map<String, Map<String, String>> mTargetScopeDAG
												, Map<String, Map<String, String>> mTargetScopeParentId) throws Exception {
		try {
			
			LOGGER.debug("------RecursiveGetContextScope---------");

			// A null or empty set ends the branch, as for a root reference whose navigation
			// returns no parents.
			if(null != setPrevRefId && setPrevRefId.size() > 0) {
										
				for(String sCurrRefId : setPrevRefId) {
														
					// Lecture des info Scope de la Instance
					Map<String, List<String>> mInfoScope = new HashMap<String, List<String>>();
					// A reference reached through several children is navigated again each time.
					// In ODT mode each navigation polls the next queued response, so the queues
					// follow this depth-first order.
					GetImplementedScope(context, sCurrRefId, mInfoScope);
					
					if(mInfoScope.size() > 0) {
						
						// Scope implemente (la lecture s'arrete)
						// Ajout de la reference de Instance et les references des Scopes associes
						mScopeImpByRefId.put(sCurrRefId, mInfoScope);
						
						// Lecture de la Instance et Parent du target du lien Scope implemente
						FindTargetScopeDAG(context, mInfoScope, mTargetScopeDAG, mTargetScopeParentId);
					}else {
						
						Set<String> setRefParentId = new HashSet<String>();
						// New parent links go into the shared map so FindSourceScopeOcc can later
						// retrace paths down from each scope.
						GetParentRefId(context, sCurrRefId, setRefParentId, mChildRefIdByParentId);
						
						RecursiveGetContextScope(context, setRefParentId, mChildRefIdByParentId, mScopeImpByRefId, mTargetScopeDAG, mTargetScopeParentId);
					}
				}
			}
					
		}catch (Exception e) {
			LOGGER.catching(e);
			throw(new Exception("RecursiveGetContextScope " + e.getMessage()));
		}					
	}
	
	private static void FindTargetScopeDAG(Context context, Map<String, List<String>> mImpInfoScope, Map<String, Map<String, String>> mTargetScopeDAG
			, Map<String, Map<String, String>> mTargetScopeParentId) throws Exception {
		try {
			
			LOGGER.debug("------FindTargetScopeDAG---------");

			// Construction de la map mTargetScopeRefPId
			Map<String, String> mTargetScopeRefPId = new HashMap<String, String>(); // key = ScopeRef -> value target ref Id
			Map<String, String> mTargetRefParentId = new HashMap<String, String>(); // key = target scope ref Id -> Instance parent Id
			RetrieveTargetScopeRefPId(mImpInfoScope, mTargetScopeRefPId, mTargetRefParentId);
									
			// Lecture des informations des references target du scope
			ReadInfoFromTargetScopeRef(context, mTargetRefParentId, mTargetScopeDAG);											
			
			// Recuperation des Parent Instance (Special) 
			RetrieveParentFromInstallation(context, mTargetRefParentId, mTargetScopeDAG, mTargetScopeParentId);					

		}catch (Exception e) {
			LOGGER.catching(e);
			throw(new Exception("FindTargetScopeDAG " + e.getMessage()));
		}			
	}
	
	// Recuperation des Parent Instance du Parent d'un scope si le parent est une Installation
	private static void RetrieveParentFromInstallation(Context context, Map<String, String> mTargetRefParentId, Map<String, Map<String, String>> mRefScopeIdType, 
			Map<String, Map<String, String>> mTargetScopeSpecId) throws Exception {
		try {
			
			LOGGER.debug("------RetrieveParentFromInstallation---------");

			// Set de references cibles d'un scope dont la Instance associee est de type Installation tel que :
			//		la taxonomie contienne "Installation" 
			// Map de Instance parent Id de la Instance Spec (Occurence d'Installation)
			Set<String> setRefInst = new HashSet<String>();
			Map<String, String> mParentSpecId = new HashMap<String, String>(); 
			// Splits Installation targets into those with a known parent id, resolved by one
			// fetch, and those with none, navigated one by one.
			RetrieveInstallRef(mTargetRefParentId, mRefScopeIdType, mParentSpecId, setRefInst);
			
			// Recuperation de la reference de la Instance parent
			RetrieveParentFromInst(context, mParentSpecId, mTargetScopeSpecId);
			RetrieveParentFromRef(context, setRefInst, mTargetScopeSpecId);

		}catch (Exception e) {
			LOGGER.catching(e);
			throw(new Exception("RetrieveParentFromInstallation " + e.getMessage()));
		}					
	}
	
	/**
	 * Example: T1 with taxonomies containing "Installation" and parent I1 gives mParentSpecId
	 * {T1:I1}. T2 with that taxonomy and parent "" joins setRefInst, and T3 without it is ignored.
	 * The test is a substring match.
	 */
	private static void RetrieveInstallRef(Map<String, String> mTargetRefParentId, Map<String, Map<String, String>> mRefScopeIdType, Map<String, String> mParentSpecId,
										  Set<String> setRefInst) throws Exception {
		try {
			
			LOGGER.debug("------RetrieveInstallRef---------");

			Iterator<Map.Entry<String, String>> itrTargetParent = mTargetRefParentId.entrySet().iterator();
			while(itrTargetParent.hasNext()) { 
				Map.Entry<String, String> itrParent = itrTargetParent.next();
				String sRefInst = itrParent.getKey();
				String sRefInstParent = itrParent.getValue();

				Map<String, String> mRefIdType = mRefScopeIdType.get(sRefInst);
				if(null != mRefIdType) {
					String sTaxo = mRefIdType.get("taxonomies");
					if(null != sTaxo) {
						if(sTaxo.contains("Installation")) {
							if(!sRefInstParent.isEmpty()) {
								
								mParentSpecId.put(sRefInst, sRefInstParent);
							}else {
								
								setRefInst.add(sRefInst);
							}
						}
					}
				}				
			}

		}catch (Exception e) {
			LOGGER.catching(e);
			throw(new Exception("RetrieveInstallRef " + e.getMessage()));
		}					
	}
	
	private static void RetrieveParentFromRef(Context context, Set<String> setRefInst, Map<String, Map<String, String>> mTargetScopeSpecId) throws Exception {
		try {
			
			LOGGER.debug("------RetrieveParentFromRef---------");

			for(String sTargetRef : setRefInst) {
				
				Set<String> setParentRefId = new HashSet<String>();
				Map<String, Set<String>> mChildRefIdByParentId = new HashMap<String, Set<String>>();
				// Fresh maps per target, so only this navigation's links are read. In ODT mode it
				// also polls one parent response.
				GetParentRefId(context, sTargetRef, setParentRefId, mChildRefIdByParentId);
				
				Set<String> setParentId = mChildRefIdByParentId.get(sTargetRef);
				if(null != setParentId) {

					Iterator<String> itrParentSet = setParentId.iterator();
					while(itrParentSet.hasNext()) { 
						String sParentRef = itrParentSet.next();
						Set<String> setParentParentId = mChildRefIdByParentId.get(sParentRef);
						// Only a parent that itself maps to exactly one id is recorded, with the
						// loop picking that single id. Parents with none or several are skipped.
						if(null != setParentParentId && 1 == setParentParentId.size()) {
							String sParentParentId = "";
							Iterator<String> itrParentParentSet = setParentParentId.iterator();
							while(itrParentParentSet.hasNext()) { 
								sParentParentId = itrParentParentSet.next();
							}
							
							Map<String, String> mParentTarget = mTargetScopeSpecId.get(sTargetRef);
							if(null == mParentTarget) {
								mParentTarget = new HashMap<String, String>();
							}
							mParentTarget.put(sParentRef, sParentParentId);
							// Put back because the inner map may have just been created; an
							// existing one is extended.
							mTargetScopeSpecId.put(sTargetRef, mParentTarget);
						}
					}
				}
			}				

		}catch (Exception e) {
			LOGGER.catching(e);
			throw(new Exception("RetrieveParentFromRef " + e.getMessage()));
		}					
	}
	
	private static void RetrieveParentFromInst(Context context, Map<String, String> mParentSpecId, Map<String, Map<String, String>> mTargetScopeSpecId) throws Exception {
		try {
			
			LOGGER.debug("------RetrieveParentFromInst---------");

			// Collects the parent ids, duplicates merged, so one fetch covers all of them.
			Set<String> sPhysicalId = new HashSet<String>();
			Iterator<Map.Entry<String, String>> itrParentId = mParentSpecId.entrySet().iterator();
			while(itrParentId.hasNext()) { 
				Map.Entry<String, String> itrId = itrParentId.next();
				String sSpecId = itrId.getValue();
				sPhysicalId.add(sSpecId);
			}

			// No fetch runs when no Installation target has a parent id.
			if(sPhysicalId.size() > 0) {
			
		    JSONAnswer resultsHits = null;
			CVFetch cf = new CVFetch(context);
			FetchQueryParam fqp = new FetchQueryParam();
			fqp.setLabel("DELPPRPrimitiveContextScopeServices::RetrieveParentFromInst");
			fqp.setResourceID(sPhysicalId);
			List<String> list = new ArrayList<String>();
			list.add("physicalid");
			list.add("from.physicalid");
			list.add("to.physicalid");
			fqp.setSelectPredicate(list);
		
			resultsHits = cf.run(fqp);

			if (null != resultsHits)	{
				int iNbHit = resultsHits.getNbHit();
				for(int indexhit = 0 ; indexhit < iNbHit; indexhit++) {
					
					String sPhysicalid = null;
					String sFromPhysicalid = null;
					String sToPhysicalid = null;
					
					JSONHit jsonhit = resultsHits.getHit(indexhit);
					List<JSONHit.HitAttribute> listAttributes = jsonhit.attributes;
					// Only the first value of each selected attribute is kept.
					for(JSONHit.HitAttribute att : listAttributes){
						
						String sName = att.name;
						switch(sName) {
							case "physicalid" :
								sPhysicalid = (String) att.value.get(0);
								break;
							case "from.physicalid" :
								sFromPhysicalid = (String) att.value.get(0);
								break;
							case "to.physicalid" :
								sToPhysicalid = (String) att.value.get(0);
							break;
							default :
								break;
						}	
					}
					
					// Hits missing any of the three values add nothing.
					if(null != sPhysicalid && null != sFromPhysicalid && null != sToPhysicalid) {
						
						Map<String, String> mParentTargetScopePId = mTargetScopeSpecId.get(sToPhysicalid);
						if(null == mParentTargetScopePId) {
							mParentTargetScopePId = new HashMap<String, String>();
						}
						// Keyed by the hit's to.physicalid; the entry maps the fetched id to its
						// from.physicalid.
						mParentTargetScopePId.put(sPhysicalid, sFromPhysicalid);
						mTargetScopeSpecId.put(sToPhysicalid, mParentTargetScopePId);
					}
				}
			}		
			}

		}catch (Exception e) {
			LOGGER.catching(e);
			throw(new Exception("RetrieveParentFromInst " + e.getMessage()));
		}					
	}

	private static void RetrieveTargetScopeRefPId(Map<String, List<String>> mImpInfoScope, Map<String, String> mTargetScopeRefPId, Map<String, String> mTargetRefParentId) throws Exception {
		try {
			
			LOGGER.debug("------RetrieveTargetScopeRefPId---------");

			Iterator<Map.Entry<String, List<String>>> itrSource = mImpInfoScope.entrySet().iterator();
			while(itrSource.hasNext()) { 
				Map.Entry<String, List<String>> itrItem = itrSource.next();
				String sScopeRef = itrItem.getKey();
				List<String> listRefId = itrItem.getValue();
				int iNbEntry = listRefId.size();
				// Example: [P,I,T] gives target T with parent I, and [T] gives T with "". When two
				// scopes share a target, the one iterated last sets the parent, and HashMap order
				// is unspecified.
				if(null != listRefId && iNbEntry > 0) {
					
					// Le dernier element est la reference target, l'avant-dernier son parent
					String sRefId = listRefId.get(iNbEntry-1); 
					mTargetScopeRefPId.put(sScopeRef, sRefId);
					
					String sPId = "";
					if(iNbEntry > 1) {
						sPId = listRefId.get(iNbEntry-2);
					}
				
					mTargetRefParentId.put(sRefId, sPId);
				}
			}

		}catch (Exception e) {
			LOGGER.catching(e);
			throw(new Exception("RetrieveTargetScopeRefPId " + e.getMessage()));
		}					
	}
	
	private static void GetParentRefId(Context context, String sRefId, Set<String> setRefParentId, Map<String, Set<String>> mChildRefIdByParentId) throws Exception {
		try {
			LOGGER.debug("------GetParentRefId---------");
			
			List<String> listStartInstance = Arrays.asList(sRefId);
			String sSelectRelT = "return_rel";
			List<String> listTypeInst = Arrays.asList("PLMInstance");
			String sTypeTarget = "Instance";
			String sFunctionName = "DELPPRPrimitiveContextScopeServices::GetParentRefId";
			
			// En mode ODT, la reponse de navigation est simulee
			if(0 != DELPPRPrimitiveScopeJsonServices._modeODT.get()) {
				// Queue.poll gives null once the queue is empty, and that null is what gets passed
				// on.
				DELPPRNavigateIndexServices.SimulResponseODTMode(DELPPRPrimitiveScopeJsonServices._queueODTParentResponse.get().poll());
			}
			String sResponseNavFromRel = DELPPRNavigateIndexServices.NavigateFromRel(context, listStartInstance, sSelectRelT, null, listTypeInst,
					null, sTypeTarget, sFunctionName);									
			
			// Fills the caller's parent set and adds the child-to-parents links into the map it
			// was given.
			DELPPRPrimitiveScopeJsonServices.BuildInfoParentNavigate(sResponseNavFromRel, sTypeTarget, setRefParentId, mChildRefIdByParentId);				
		}catch (Exception e) {
			LOGGER.catching(e);
			throw(new Exception("GetParentRefId " + e.getMessage()));
		}
	}
		
	private static void GetImplementedScope(Context context, String sRefId, Map<String, List<String>> mInfoScope) throws Exception {
		try {
			
			LOGGER.debug("------GetImplementedScope---------");
			
			List<String> listStartRef = Arrays.asList(sRefId);

			List<String> listRelName = Arrays.asList("52");
			
			List<String> listRelAttribut = Arrays.asList("pathsr", "type");

			String sPatternName = "Connexion";
			String sFunctionName = "DELPPRPrimitiveContextScopeServices::GetImplementedScope";

			// En mode ODT, la reponse de navigation est simulee
			if(0 != DELPPRPrimitiveScopeJsonServices._modeODT.get()) {
				DELPPRNavigateIndexServices.SimulResponseODTMode(DELPPRPrimitiveScopeJsonServices._queueODTScopeResponse.get().poll());
			}
			String sResponseNavFromSR = DELPPRNavigateIndexServices.NavigateFromSR(context, listStartRef, listRelName, listRelAttribut, sPatternName, sFunctionName);

			// Leaves mInfoScope empty when no scope is implemented, which makes
			// RecursiveGetContextScope climb further. Otherwise it holds one id list per scope
			// ref.
			DELPPRPrimitiveScopeJsonServices.BuildInfoScopeNavigate(sResponseNavFromSR, sPatternName, mInfoScope);
							
		}catch (Exception e) {
			LOGGER.catching(e);
			throw(new Exception("GetImplementedScope " + e.getMessage()));
		}		
	}

	private static void ReadInfoFromTargetScopeRef(Context context, Map<String, String> mInstanceMAnufPId, Map<String, Map<String, String>> mReturnObject) throws Exception {
		try {
			
		LOGGER.debug("------ReadInfoFromTargetScopeRef---------");
		
		List<String> listRefNumber = new ArrayList<String>();
		Iterator<String> itrRefIdTarget = mInstanceMAnufPId.keySet().iterator();
		while(itrRefIdTarget.hasNext()) {
			listRefNumber.add(itrRefIdTarget.next());
		}
		
		List<String> listAttribut = Arrays.asList("physicalid", "type", "taxonomies");
		// En mode ODT, la reponse d'expand est simulee
		if(0 != DELPPRPrimitiveScopeJsonServices._modeODT.get()) {
			// Polled even when no target id was collected, since the expand below runs in either
			// case.
			DELPPRExpandIndexV2Services.SimulResponseODTMode(DELPPRPrimitiveScopeJsonServices._queueODTScopeInfoResponse.get().poll());
		}
		String sJsonOutput  = DELPPRExpandIndexV2Services.Run(context, listRefNumber, 0, null, null, null, listAttribut, null, null, null, null, "taxonomies:*PLMCoreReference*");
		
		// Stores per-target info that CheckDAGTargetScope reads under "DAG" and RetrieveInstallRef
		// under "taxonomies".
		DELPPRPrimitiveScopeJsonServices.RetrieveInfoTargetSourceFromExpand(sJsonOutput, mReturnObject);
	}catch (Exception e) {
		LOGGER.catching(e);
		throw(new Exception("ReadInfoFromTargetScopeRef " + e.getMessage()));
	}					
}
	
}
