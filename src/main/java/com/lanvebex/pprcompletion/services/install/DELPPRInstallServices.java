package com.lanvebex.pprcompletion.services.install;

import com.lanvebex.platform.model.services.util.Pair;
import com.lanvebex.pprcompletion.services.common.DELPPRPrimitiveCommonServices;
import com.lanvebex.pprcompletion.services.common.index.DELPPRExpandIndexV2Services;
import com.lanvebex.pprcompletion.services.common.index.DELPPRPathSRServices;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class DELPPRInstallServices {

	private static final XLogger LOGGER = XLoggerFactory.getXLogger(DELPPRInstallServices.class); 
	

	private static final ThreadLocal<Integer> _modeODT = ThreadLocal.withInitial(() -> 0) ;
	private static final ThreadLocal<String> _sODTExpandIndex = new ThreadLocal<String>() ;
	private static final String CONST_ODT = "odt" ;
	private static final String CONST_ODT_EXPANDINDEX = "expandIndex" ;
	/**
	 * <b>Description :</b> <br>
	 * Recursively explants a list of Installation resources in an assembly and retrieves constraints between them.
	 * This is a variation of PPR Install services. Input of the service is made from a JSON file.
	 * Installation graph according to graph options of installation selected is retrieved.
	 * 
	 * @param iContext : connection mql.
	 * @param iStreamJSON  : JSON file for input args :
	 * { <br>
	 * 	"assemblyid" : "&lt;assembly physical id&gt;", <br>
	 * 	"config" : "&lt;configuration&gt;", <br>
	 * 	"installinstids" : ["&lt;installation instance physical id&gt;"],<br>
	 * 	"predecessor" : true, <br>
	 * 	"successor" : true, <br>
	 * 	"nodependency" : true <br>
	 * 	"graphconstraint" : true <br>
	 *  "odt" : {"expandIndex" : <jsonExpandIndex>} <br>
	 * } <br>
	 * 
	 * @return JSON string <br>
	 * {
	 *  "physicalId" : { <br>
	 * 	"predecessors" : [<br>
	 * 		[from, physicalid, to] <br>
	 * 	], <br>
	 * 	"successors" : [<br>
	 * 		[from, physicalid, to] <br>
	 * 	], <br>
	 * 	"noDependecy" : [<br>
	 * 		[from, physicalid, to] <br>
	 * 	], <br>
	 * 	"constraints" : [<br>
	 * 		{physicalid : {"predecessor" : value, "successor" : value}} <br>
	 * 	] <br>
	 * }
	 * @throws Exception	
	 */
	public static String RetrieveInstallGraphFromInstall(Context iContext,  InputStream iStreamJSON)  throws Exception {
		LOGGER.debug("------RetrieveInstallGraphFromInstall---------");
		String jsonresponse ="{}" ;

		try { 

			StringBuilder assemblyId = new StringBuilder() ;
			Set<String> installIds = new HashSet<String>() ;
			StringBuilder config = new StringBuilder() ;
			Set<PPRInstallGraphOption> graphOptions = new HashSet<PPRInstallGraphOption>() ; 

			// Input is parsed into the builders and sets passed here, which are then handed to the
			// typed overload.
			ReadJsonParameter(iStreamJSON, assemblyId, installIds, config, graphOptions) ;

			jsonresponse = RetrieveInstallGraphFromInstall(iContext, assemblyId.toString(), installIds, config.toString(), graphOptions) ;
		
		} catch (Exception e) {
			LOGGER.catching(e);
			// The rethrown exception carries only the message, with this method's name prefixed,
			// for example "RetrieveInstallGraphFromInstall ReadJsonParameter ...". The stack
			// trace survives only in the log written by catching.
			throw new Exception("RetrieveInstallGraphFromInstall "+e.getMessage()) ;
		} finally {
			_modeODT.set(0) ;
			DELPPRPrimitiveCommonServices.EndODTMode() ;
		}

		return jsonresponse ;
	}

	/**
	 * <b>Description :</b> <br>
	 * Recursively explants a list of Installation resources in an assembly and retrieves constraints between them.
	 * Installation graph according to graph options of installation selected is retrieved.
	 * 
	 * @param iContext connection mql.
	 * @param iAssemblyPId  : assembly physical id.
	 * @param iSetInstallInstPId : Set of physical id for Installation in assembly.
	 * @param iConfig : configuration passed to the expand.
	 * @param isetGraphOption : list of graph of installation you want to connat. If you want all : <br>
	 * isetGraphOption.add(PPRInstallGraphOption.eInstallSuccessor) <br>
	 * isetGraphOption.add(PPRInstallGraphOption.eInstallPredecessor) <br>
	 * isetGraphOption.add(PPRInstallGraphOption.eInstallNoDependency) <br>
	 * isetGraphOption.add(PPRInstallGraphOption.eInstallConstraint) <br>
	 *
	 * @return JSON string <br>
	 * {
	 *  "physicalId" : { <br>
	 * 	"predecessors" : [<br>
	 * 		[from, physicalid, to] <br>
	 * 	], <br>
	 * 	"successors" : [<br>
	 * 		[from, physicalid, to] <br>
	 * 	], <br>
	 * 	"noDependecy" : [<br>
	 * 		[from, physicalid, to] <br>
	 * 	], <br>
	 * 	"constraints" : [<br>
	 * 		{physicalid : {"predecessor" : value, "successor" : value}} <br>
	 * 	] <br>
	 * }
	 * @throws Exception	
	 */

	public static String RetrieveInstallGraphFromInstall(Context iContext, String iAssemblyPId,  Set<String> iSetInstallInstPId, String iConfig, Set<PPRInstallGraphOption> isetGraphOption)  throws Exception {
		LOGGER.debug("------RetrieveInstallGraphFromInstall---------") ;

		String jsonresponse ="{}" ;

		try { 

			//Check parameter : iAssemblyPId, iSetInstallInstPId and isetGraphOption are required
			if ((null == iAssemblyPId) || (null == iSetInstallInstPId) || (iAssemblyPId.isEmpty()) || (iSetInstallInstPId.size() <= 0) || (null == isetGraphOption)) {
				throw new Exception("RetrieveInstallGraphFromInstall: isAssemblyPId or iSetInstallInstPId is empty");
			}

			// Expand of assembly explose structure
			JsonObject jsonResult = ExpandAssemblyIndex(iContext, iAssemblyPId, iConfig) ;

			Map<String, Pair <String, String>> mapLink = new HashMap<String, Pair <String, String>> () ;
			Map<String, Set<Pair <String, String>>> mapPredecessor = new HashMap<String, Set <Pair <String, String>>> () ;
			Map<String, Set<Pair <String, String>>> mapSuccessor = new HashMap<String, Set <Pair <String, String>>> () ;
			Map<String, Pair <String, String>> mapCnx = new HashMap<String, Pair <String, String>> () ;

			RetrieveInfoGraphInstallFromResponse(jsonResult, mapLink, mapPredecessor, mapSuccessor, mapCnx) ;

			// Only ids that appear as keys of mapLink (the FunctionIdentifiedInstance ids) can be
			// reached or reported. A requested id missing from it gets empty predecessor and
			// successor lists.
			Set<String> initialset = new HashSet<String> () ;
			initialset.addAll(mapLink.keySet()) ;
			
			JsonObjectBuilder response = Json.createObjectBuilder() ;

			//for each Installation
			for (String currentInstallInstPId : iSetInstallInstPId) {

				Set<String> predecessorId  = new HashSet<String> () ;
				Set<String> predecessorKeyCnx  = new HashSet<String> () ;
				// mapSuccessor is keyed by successor and holds (connection id, predecessor) pairs,
				// so walking it from the current installation collects its predecessors. With c1:
				// A->B and c2: B->C, starting from C yields predecessors {B, A} and connection
				// keys {c2, c1}.
				RecursiveRetrieveInstallPredOrSuccessor(currentInstallInstPId, initialset, mapSuccessor, predecessorId, predecessorKeyCnx) ;

				Set<String> successorId  = new HashSet<String> () ;
				Set<String> successorKeyCnx  = new HashSet<String> () ;
				// This is the mirror walk: mapPredecessor is keyed by predecessor and holds
				// (connection id, successor), so it yields successors. For A in the same chain it
				// returns {B, C}.
				RecursiveRetrieveInstallPredOrSuccessor(currentInstallInstPId, initialset, mapPredecessor, successorId, successorKeyCnx) ;

				// The current installation is left out of a copy only, so it is not listed as having
				// no dependency on itself while later installations still reach and list it.
				Set<String> otherInstallIds = new HashSet<String> (initialset) ;
				otherInstallIds.remove(currentInstallInstPId) ;
				Set<String> noDependencyId  = new HashSet<String> () ;
				Set<String> noDependencyKeyCnx  = new HashSet<String> () ;
				// Remaining ids that are neither predecessors nor successors form the
				// no-dependency set. Only constraints outside both chains whose two ends both lie
				// in that remaining set are kept.
				RetrieveNoDependencyInstall(otherInstallIds, predecessorId, successorId, predecessorKeyCnx, successorKeyCnx, mapCnx, noDependencyId, noDependencyKeyCnx) ;

				BuildJsonResponse(isetGraphOption, mapLink, currentInstallInstPId, predecessorId, predecessorKeyCnx, successorId, successorKeyCnx, noDependencyId, noDependencyKeyCnx, mapCnx, response) ;
			}

			// A trailing newline is appended to the serialized object.
			jsonresponse = response.build().toString() + "\n";
		} catch (Exception e) {
			LOGGER.catching(e);
			throw new Exception("RetrieveInstallGraphFromInstall "+e.getMessage()) ;
		}

		return jsonresponse ;
	}

	private static void ReadJsonParameter(InputStream iStreamJSON, StringBuilder ioAssemblyId, Set<String> ioInstallId, StringBuilder ioConfig, Set<PPRInstallGraphOption> ioGraphOptions) throws Exception {

		try {

			LOGGER.debug("------ReadJsonParameter---------") ;

			JsonReader reader = Json.createReader(iStreamJSON) ;
			JsonObject jsonProd = reader.readObject() ;
			String inputValue = jsonProd.getString("assemblyid", "") ;
			if (null != inputValue) {
				ioAssemblyId.append(inputValue) ;
			}
			JsonArray arrayValue = jsonProd.getJsonArray("installinstids") ;
			if (null != arrayValue){
				for(int i = 0 ; i < arrayValue.size() ; i++) {
					// A non-string element in "installinstids" throws here. Duplicate ids collapse
					// in the set.
					ioInstallId.add(arrayValue.getString(i)) ;
				}
			}
			inputValue = jsonProd.getString("config", "") ;
			if (null != inputValue) {
				ioConfig.append(inputValue) ;
			}

			// Absent flags default to false, so the matching option is omitted and that section is
			// left out of the output.
			boolean ePredecessor = jsonProd.getBoolean("predecessor", false) ;
			boolean eSuccessor = jsonProd.getBoolean("successor", false) ;
			boolean eNodependency = jsonProd.getBoolean("nodependency", false) ;
			boolean eConstraint = jsonProd.getBoolean("graphconstraint", false) ;
			
			if (ePredecessor) {
				ioGraphOptions.add(PPRInstallGraphOption.eInstallPredecessor) ; 
			}
			if (eSuccessor) {
				ioGraphOptions.add(PPRInstallGraphOption.eInstallSuccessor) ;
			}
			if (eNodependency) {
				ioGraphOptions.add(PPRInstallGraphOption.eInstallNoDependency) ;
			}
			if (eConstraint) {
				ioGraphOptions.add(PPRInstallGraphOption.eInstallConstraint) ;
			}

			JsonObject odtJsonTaskValue = jsonProd.getJsonObject(CONST_ODT);
			if (null != odtJsonTaskValue) {
				// Presence of the "odt" object alone switches the mode on. A missing "expandIndex"
				// inside it leaves the stored value as "".
				_modeODT.set(1) ;
				_sODTExpandIndex.set(odtJsonTaskValue.getString(CONST_ODT_EXPANDINDEX, ""));
			}


		} catch (Exception e) {
			LOGGER.catching(e);
			throw new Exception("ReadJsonParameter "+e.getMessage()) ;
		}
	}

	private static void BuildJsonResponse(Set<PPRInstallGraphOption> isetGraphOption, Map<String, Pair <String, String>> iMapLink, String currentInstallId, Set<String> predecessorId, Set<String> predecessorKeyCnx, Set<String> successorId, Set<String> successorKeyCnx, Set<String>  noDependencyId, Set<String>  noDependencyKeyCnx, Map<String, Pair <String, String>> iMapCnx,  JsonObjectBuilder ioResponse)  throws Exception {

		LOGGER.debug("------BuildJsonResponse---------") ;

		try {


			if ( (null != currentInstallId) && (!currentInstallId.isEmpty())){

				JsonObjectBuilder jsonInstallInstance = Json.createObjectBuilder() ;

				Set<String> setResultConstraint = new HashSet<String> () ;
				// Constraint keys are gathered only for the directions that are also requested.
				// With the constraint option alone, "constraints" is an empty array.
				if (isetGraphOption.contains(PPRInstallGraphOption.eInstallConstraint)){
					if (isetGraphOption.contains(PPRInstallGraphOption.eInstallPredecessor)){
						setResultConstraint.addAll(predecessorKeyCnx) ;
					}
					if (isetGraphOption.contains(PPRInstallGraphOption.eInstallSuccessor)){
						setResultConstraint.addAll(successorKeyCnx) ;
					}
					if (isetGraphOption.contains(PPRInstallGraphOption.eInstallNoDependency)){
						setResultConstraint.addAll(noDependencyKeyCnx) ;
					}
				}

				if (isetGraphOption.contains(PPRInstallGraphOption.eInstallPredecessor)){

					JsonArrayBuilder arrBuilderValue = Json.createArrayBuilder() ;
					for(String strinstanceId : predecessorId) {

						JsonArrayBuilder arrBuilderfromto = Json.createArrayBuilder() ;
						// Every id in these sets came from initialset, which holds mapLink keys,
						// so the lookup here finds an entry.
						arrBuilderfromto.add(iMapLink.get(strinstanceId).getKey()) ;
						arrBuilderfromto.add(strinstanceId) ;
						arrBuilderfromto.add(iMapLink.get(strinstanceId).getValue()) ;
						arrBuilderValue.add(arrBuilderfromto) ;
					}
					
					jsonInstallInstance.add("predecessors", arrBuilderValue) ;
				} 

				if (isetGraphOption.contains(PPRInstallGraphOption.eInstallSuccessor)){
					JsonArrayBuilder arrBuilderValue = Json.createArrayBuilder() ;
					for(String strinstanceId : successorId) {

						JsonArrayBuilder arrBuilderfromto = Json.createArrayBuilder() ;
						arrBuilderfromto.add(iMapLink.get(strinstanceId).getKey()) ;
						arrBuilderfromto.add(strinstanceId) ;
						arrBuilderfromto.add(iMapLink.get(strinstanceId).getValue()) ;
						arrBuilderValue.add(arrBuilderfromto) ;
					}
					
					jsonInstallInstance.add("successors", arrBuilderValue) ;
				}

				if (isetGraphOption.contains(PPRInstallGraphOption.eInstallNoDependency)){
					JsonArrayBuilder arrBuilderValue = Json.createArrayBuilder() ;

					for(String strinstanceId : noDependencyId) {

						JsonArrayBuilder arrBuilderfromto = Json.createArrayBuilder() ;
						arrBuilderfromto.add(iMapLink.get(strinstanceId).getKey()) ;
						arrBuilderfromto.add(strinstanceId) ;
						arrBuilderfromto.add(iMapLink.get(strinstanceId).getValue()) ;
						arrBuilderValue.add(arrBuilderfromto) ;
					}
					
					jsonInstallInstance.add("noDependecy", arrBuilderValue) ;
				}

				if (isetGraphOption.contains(PPRInstallGraphOption.eInstallConstraint)){

					JsonArrayBuilder arrBuilderValue = Json.createArrayBuilder() ;

					for(String strCnxId : setResultConstraint) {
						Pair <String, String> sensCnx = iMapCnx.get(strCnxId) ;

						// Connection keys come from the same traversal maps that filled mapCnx,
						// but a missing entry or a null end is skipped instead of failing.
						if (null != sensCnx){

							String predecessorInstallInstId = sensCnx.getKey() ;
							String successorInstallInstId = sensCnx.getValue() ;

							if ( (null != predecessorInstallInstId) && (null != successorInstallInstId)) {

								JsonObjectBuilder jsonCNX = Json.createObjectBuilder() ;
								JsonObjectBuilder jsonObjConstraint = Json.createObjectBuilder() ;
								jsonObjConstraint.add("predecessor", predecessorInstallInstId) ;
								jsonObjConstraint.add("successor", successorInstallInstId) ;
								jsonCNX.add(strCnxId, jsonObjConstraint) ;
								arrBuilderValue.add(jsonCNX) ;
							}
						}
					}
					
					jsonInstallInstance.add("constraints", arrBuilderValue) ; 
				}

				
				// One object per requested installation id. With no graph option set, it is an
				// empty object.
				ioResponse.add(currentInstallId, jsonInstallInstance) ;
			}
		} catch (Exception e) {
			LOGGER.catching(e);
			throw new Exception("BuildJsonResponse "+e.getMessage()) ;
		}

	}

	private static void RetrieveNoDependencyInstall(Set<String> iListInstId, Set<String> iPredecessorId, Set<String> iSuccessorId, Set<String> iPredecessorKeyCnx, Set<String> iSuccessorKeyCnx, Map<String, Pair <String, String>> iMapCnx, Set<String> ioResultId, Set<String> ioResultKeyCnx)  throws Exception {
		LOGGER.debug("------RetrieveNoDependencyInstall---------");

		try {
			for (String currentInstanceId : iListInstId) {

				if ( (null != currentInstanceId) && (!iPredecessorId.contains(currentInstanceId))  && (!iSuccessorId.contains(currentInstanceId))) {

					ioResultId.add(currentInstanceId) ;
				}
			}

			for (Map.Entry <String, Pair <String, String>> currrentsensRelationId : iMapCnx.entrySet()) {

				String key = currrentsensRelationId.getKey() ;
				Pair <String, String> senscnx = currrentsensRelationId.getValue() ;

				if (    (null != key) 																//valid key
						&&  (null != senscnx) 														//valid pair
						&& (!iPredecessorKeyCnx.contains( key )) 									// not a predecessor constraint
						&& (!iSuccessorKeyCnx.contains( key )) 										// not a successor constraint
						) {
					// keep only constraints whose predecessor and successor are both in the remaining Installations
					String predecessorId = senscnx.getKey() ;
					String successorId = senscnx.getValue() ;

					// With remaining set {D, E}, a constraint D->E is kept, while D->F is dropped
					// because F is not in the remaining set.
					if ((null != predecessorId) && (null != successorId) && (iListInstId.contains(predecessorId)) && (iListInstId.contains(successorId))) {

						ioResultKeyCnx.add(key) ;
					}

				}
			}

			
		} catch (Exception e) {
			LOGGER.catching(e);
			throw new Exception("RetrieveNoDependencyInstall "+e.getMessage()) ;
		}

	}

	/**
	 * The pair key is the connection id and the pair value is the linked installation id. A link
	 * is followed only when both are non-empty and the target is in iListInstId. Results
	 * accumulate into the shared output sets across recursive calls.
	 */
	private static void RecursiveRetrieveInstallPredOrSuccessor(String iStartInstallId, Set<String> iListInstId, Map<String, Set<Pair <String, String>>> iMapLink, Set<String> ioResultId, Set<String> ioResultKeyCnx)  throws Exception {

		LOGGER.debug("------RecursiveRetrieveInstallPredOrSuccessor---------") ;

		try {

			// find linked Installation(s) of installId, then recurse on each of them
			if ((null != iStartInstallId) && (iListInstId.contains(iStartInstallId))) {

				Set<Pair <String, String>> listLinkOfInstId = iMapLink.get(iStartInstallId) ;

				if (null != listLinkOfInstId) {

					for (Pair <String, String> linkOfInstId : listLinkOfInstId) {

						String keyCnx = linkOfInstId.getKey() ;
						String linkedInstId = linkOfInstId.getValue() ;

						if ( (null != keyCnx) && (null != linkedInstId) && !(keyCnx.isEmpty()) && !(linkedInstId.isEmpty()) && (iListInstId.contains(linkedInstId))) {

							boolean isNewInstId = ioResultId.add(linkedInstId) ;
							ioResultKeyCnx.add(keyCnx) ;

							// Depth-first step: the linked installation's own links are followed
							// with the same map, giving the transitive closure in one direction.
							// An installation already reached is not followed again, so a cycle ends.
							if (isNewInstId) {
								RecursiveRetrieveInstallPredOrSuccessor(linkedInstId, iListInstId, iMapLink, ioResultId, ioResultKeyCnx) ;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.catching(e);
			throw new Exception("RecursiveRetrieveInstallPredOrSuccessor "+e.getMessage()) ;
		}

	}

	private static JsonObject ExpandAssemblyIndex(Context iContext, String isAssemblyPId, String inConfig)   throws Exception {

		LOGGER.debug("------ExpandAssemblyIndex---------") ;

		JsonObject jRet = null ;

		try {
			// Only one level below the assembly is expanded. The two filters restrict it to
			// instance and owner links, references, and prerequisite connections.
			int nbLevel = 1 ;
			String sRet = "" ;

			List<String> inscopeAttribute =  Arrays.asList("physicalid", "type", "pathsr") ;
			List<String> inscopeAttributeOnRel =   Arrays.asList("physicalid", "type") ;

			String taxonomyFilter = "(taxonomies:*VPLMrel_47_PLMConnection_47_V_Owner*) OR (taxonomies:*PLMCoreInstance*)" ;
			String typeFilter = "(taxonomies:*PLMCoreReference*) OR (type:DELFmiProcessPrerequisiteCnxCust)" ;

			List<String> assemblyToExpand = Arrays.asList(isAssemblyPId);

			// ODT mode is per-thread state set by ReadJsonParameter, for the call that carried "odt".
			if (0 != _modeODT.get()){
				DELPPRExpandIndexV2Services.SimulResponseODTMode(_sODTExpandIndex.get()) ;
			}


			sRet = DELPPRExpandIndexV2Services.Run(iContext, assemblyToExpand, nbLevel, inConfig, null, null, inscopeAttribute, inscopeAttributeOnRel, null, null, taxonomyFilter, typeFilter);

			//Convert String response to JsonObject
			if ((null != sRet) ) {
				jRet = Json.createReader(new StringReader(sRet)).readObject() ;
				// An error payload in the expand response is turned into an exception here, before
				// any parsing of "results".
				DELPPRExpandIndexV2Services.CheckErrorResponseJObj(jRet);
			}

		} catch (Exception e) {
			LOGGER.catching(e);
			throw new Exception("ExpandAssemblyIndex "+e.getMessage()) ;
		}

		return jRet ;  
	}

	private static void RetrieveInfoGraphInstallFromResponse(JsonObject jsonResult, Map<String, Pair <String, String>> ioMapLink, Map<String, Set<Pair <String, String>>> iMapPredecessor, Map<String, Set<Pair <String, String>>> iMapSuccessor, Map<String, Pair <String, String>> iMapCnx) throws Exception {

		LOGGER.debug("------RetrieveInfoGraphInstallFromResponse---------") ;

		try {

			//get part from JSON file
			if (null != jsonResult) {

				//Map <Installation Instance, List of Function Link (Id as key) >
				Map<String, Set<String>> mapInstInst_LinkFunction = new HashMap<String, Set<String>>() ;
				Set<String> installsIds = new HashSet<String>() ;

				BuildInfoFromResult(jsonResult, ioMapLink, mapInstInst_LinkFunction, installsIds, iMapPredecessor, iMapSuccessor, iMapCnx) ;
			}
		} catch (Exception e) {
			LOGGER.catching(e);
			throw new Exception("RetrieveInfoGraphInstallFromResponse "+e.getMessage()) ;
		}

	}

	private static void RetrieveInstanceInstall(Map<String, Set<String>> iMapInstInst_LinkFunction,   Set<String> iInstallID, Set<String> ioInstanceIds)  throws Exception {

		LOGGER.debug("------RetrieveInstanceInstall---------") ;

		try {

			//Find out Instance Info via FunctionIdentifiedInstance
			for (String currentInstallId : iInstallID) {

				Set<String>  instanceInstall = iMapInstInst_LinkFunction.get(currentInstallId) ;

				if (null != instanceInstall){
					ioInstanceIds.addAll(instanceInstall) ;
				}
			}
		} catch (Exception e) {
			LOGGER.catching(e);
			throw new Exception("RetrieveInstanceInstall "+e.getMessage()) ;
		}

	}

	private static void BuildInfoFromResult(JsonObject iJsonResult, Map<String, Pair <String, String>> ioMapLink, Map<String, Set<String>> iMapInstInst_LinkFunction, Set<String> ioInstallID, Map<String, Set<Pair <String, String>>> iMapPredecessor, Map<String, Set<Pair <String, String>>> iMapSuccessor, Map<String, Pair <String, String>> iMapCnx)  throws Exception {

		LOGGER.debug("------BuildInfoFromResult---------") ;

		try {

			//get part from JSON file
			if (null != iJsonResult) {

				// If "results" is absent, this is null and the loop throws. The error reaches the
				// caller prefixed with this method's name.
				JsonArray jarrayResult = iJsonResult.getJsonArray("results");

				for (int jresult = 0; jresult < jarrayResult.size(); jresult++) {

					JsonObject jResultSpecObj = jarrayResult.getJsonObject(jresult);

					String physicalId = null ;
					String type = null ;
					String newPathSR = null ;
					String instance = null ;
					String install = null ;
					String predecessorInstallInstId = null ;
					String successorInstallInstId = null ;

					if (null != jResultSpecObj) {

						physicalId = jResultSpecObj.getString("resourceid", "") ;
						type = jResultSpecObj.getString("type", "") ;
						newPathSR = jResultSpecObj.getString("pathsr", "") ;
						instance = jResultSpecObj.getString("from", "") ;
						install = jResultSpecObj.getString("to", "") ;

					}

					if ((null != physicalId) && (!physicalId.isEmpty())) {

						// Each type is handled by a separate arrow case, so cases never fall
						// through, and unlisted types are ignored. A missing "type" becomes "" and
						// is likewise ignored.
						switch (type) {

						case ("DELFmiProcessPrerequisiteCnxCust") -> {

							StringBuilder predecessor = new StringBuilder() ;
							StringBuilder successor = new StringBuilder() ;
							// The connection's pathsr yields its two installation ends. The
							// connection is recorded only when both ends come back non-empty.
							DELPPRPathSRServices.TranslateCnxCustPathSR(newPathSR, predecessor, successor) ;

							predecessorInstallInstId = predecessor.toString() ;
							successorInstallInstId = successor.toString() ;

							if ( ! (predecessorInstallInstId.isEmpty()) && !(successorInstallInstId.isEmpty()) ) {

								//Get list of successor of predecessor Installation Instance
								Set<Pair <String, String>> listSuccessorOfFrom = iMapPredecessor.get(predecessorInstallInstId) ;

								if (null == listSuccessorOfFrom){
									listSuccessorOfFrom = new HashSet<Pair <String, String>> () ;
									iMapPredecessor.put(predecessorInstallInstId, listSuccessorOfFrom) ;
								}
								// The three maps are filled together for one connection X from P
								// to S: mapPredecessor[P] gets (X, S), mapSuccessor[S] gets (X,
								// P), and mapCnx[X] becomes (P, S).
								listSuccessorOfFrom.add(new Pair (physicalId, successorInstallInstId)) ;

								//Get list of predecessor of successor Installation Instance
								Set<Pair <String, String>> listPredecessorOfTo = iMapSuccessor.get(successorInstallInstId) ;

								if (null == listPredecessorOfTo){
									listPredecessorOfTo = new HashSet<Pair <String, String>> () ;
									iMapSuccessor.put(successorInstallInstId, listPredecessorOfTo) ;
								}
								listPredecessorOfTo.add(new Pair (physicalId, predecessorInstallInstId)) ;

								iMapCnx.put(physicalId, new Pair (predecessorInstallInstId, successorInstallInstId)) ;
							}
						}
						case ("DELFmiFunctionIdentifiedInstance") -> {

							if ((null != install) && (!install.isEmpty()) && (null != instance) && (!instance.isEmpty())) {

								// <Install Id, list of function to Install>
								Set<String> listFunctionOfInstall = iMapInstInst_LinkFunction.get(install) ;

								if (null == listFunctionOfInstall){

									listFunctionOfInstall = new HashSet<String> () ;
									iMapInstInst_LinkFunction.put(install, listFunctionOfInstall) ;
								}
								listFunctionOfInstall.add(physicalId) ;

								//link Id to (from, to)
								ioMapLink.put(physicalId, new Pair<String, String> (instance, install)) ;
							}
						}
						case ("Installation") -> {
							//Find out physical Id which is an installation

							ioInstallID.add(physicalId) ;
						}
						}
					}
				}
			}

		} catch (Exception e) {
			LOGGER.catching(e);
			throw new Exception("BuildInfoFromResult "+e.getMessage()) ;
		}

	}

	/**
	 * Selects which sections BuildJsonResponse writes for each installation. eInstallConstraint
	 * only lists connections found through the other selected directions.
	 */
	public enum PPRInstallGraphOption {
		eInstallPredecessor,
		eInstallSuccessor,
		eInstallNoDependency,
		eInstallConstraint
	}
}
