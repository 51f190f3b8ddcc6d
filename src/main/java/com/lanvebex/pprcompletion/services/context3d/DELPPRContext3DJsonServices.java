/*
 * Turns the JSON of a 3D-context request and of expand index responses into id sets and adjacency
 * maps, and writes the resulting occurrence paths back out as JSON. Apart from DumpJsonResponse
 * and TranslatePrdAssignedFromPathSR, every method returns nothing and adds to collections the
 * caller passes in, so repeated calls build up the same maps. ReadJsonParameter reads the request
 * and, when it holds an odt object, sets per-thread fields of DELPPRContext3DServices. The two
 * product parsers link each instance between its to and from ends, and the mfg item parser
 * collects raw relations, prunes everything under material and end-item results, then emits what
 * remains. RetrieveInstallRefPredecessor walks CnxCust links backward from a product context id,
 * and DumpJsonResponse serializes the final id paths.
 */
package com.lanvebex.pprcompletion.services.context3d;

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
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class DELPPRContext3DJsonServices {
	/**
	 * Keys read from the top-level request object by ReadJsonParameter.
	 */
	private static final String CONST_PRDCONTEXTPID 				= "productContextOccId";
	private static final String CONST_INSTALLINSTPID 				= "installOccId";
	private static final String CONST_PRODUCT_WEBFILTERPID  		= "webFilterPrdPId";
	private static final String CONST_MFGITEM_WEBFILTERPID 			= "webFilterMfgItemPId";
	private static final String CONST_PRODUCT_BINARY				= "productCompiledForm";
	private static final String CONST_MFGITEM_BINARY				= "mfgItemCompiledForm";
	private static final String CONST_VOLUMEFILTER 					= "volumeFilter";
	
	/**
	 * Keys of the optional nested odt object; expandMfgIndex, expandMfgPredecessorIndex and
	 * expandPrd3DIndex are read without a default, so they must be present whenever odt is.
	 */
	private static final String CONST_ODT							= "odt";
	private static final String CONST_ODT_EXPANDMFGINDEX			= "expandMfgIndex";
	private static final String CONST_ODT_EXPANDMFGPREDECESSORINDEX	= "expandMfgPredecessorIndex";
	private static final String CONST_ODT_WEBFILTERSPEC				= "webfilterSpec";
	private static final String CONST_ODT_WEBFILTEREXPAND			= "webfilterExpand";
	private static final String CONST_ODT_EXPANDPRD3DINDEX			= "expandPrd3DIndex";
	
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(DELPPRContext3DJsonServices.class);	

	
	/**
	 * Reads one JSON object from in and appends to the caller's lists and builders, so these
	 * should start empty if only this request's values are wanted. A missing array leaves its list
	 * untouched. A missing or non-string value yields the empty default, which leaves its builder
	 * unchanged. A non-string array element makes getString throw.
	 */
	protected static void ReadJsonParameter(InputStream in, List<String> prdContextPIdLst, List<String> installInstPIdLst, StringBuilder webFilterPrdB, StringBuilder webFilterMfgB, StringBuilder productCompiledformB, StringBuilder mfgCompiledformB, StringBuilder volumeB) throws Exception{
		try {
			LOGGER.debug("------ReadJsonParameter---------");
			
			JsonReader jsonReader = Json.createReader(in);
	        JsonObject jsonParentObjectReq = jsonReader.readObject();
	        
	        JsonArray jsonArray = jsonParentObjectReq.getJsonArray(CONST_PRDCONTEXTPID);
	        if (null != jsonArray) {
	        	for (int i = 0; i < jsonArray.size(); i++) {
	        		prdContextPIdLst.add(jsonArray.getString(i));
	        	}
	        }
	        
	        jsonArray = jsonParentObjectReq.getJsonArray(CONST_INSTALLINSTPID);
	        if (null != jsonArray) {
	        	for (int i = 0; i < jsonArray.size(); i++) {
	        		installInstPIdLst.add(jsonArray.getString(i));
	        	}
	        }
			
			String webFilterPrdVal = jsonParentObjectReq.getString(CONST_PRODUCT_WEBFILTERPID,"");
			if (null != webFilterPrdVal) {
				webFilterPrdB.append(webFilterPrdVal);
			}
			
			String webFilterMfgVal = jsonParentObjectReq.getString(CONST_MFGITEM_WEBFILTERPID,"");
			if (null != webFilterMfgVal) {
				webFilterMfgB.append(webFilterMfgVal);
			}
			
			String productCompiledformVal = jsonParentObjectReq.getString(CONST_PRODUCT_BINARY,"");
			if (null != productCompiledformVal) {
				productCompiledformB.append(productCompiledformVal);
			}
			
			String mfgCompiledformVal = jsonParentObjectReq.getString(CONST_MFGITEM_BINARY,"");
			if (null != mfgCompiledformVal) {
				mfgCompiledformB.append(mfgCompiledformVal);
			}
			
			String volumeVal = jsonParentObjectReq.getString(CONST_VOLUMEFILTER,"");
			if (null != volumeVal) {
				volumeB.append(volumeVal);
			}
			
			// If one of the three required odt keys is absent, getString throws after _modeODT has
			// already been set to 1, so the thread's mode is on even though the call fails.
			JsonObject jsonChildObj = jsonParentObjectReq.getJsonObject(CONST_ODT);
			if (null != jsonChildObj) {
				// These fields are per thread, shared with DELPPRContext3DServices on this thread; the
				// JSON GetContext3D switches them off when it ends.
				DELPPRContext3DServices._modeODT.set(1);
				
				DELPPRContext3DServices._sODTExpandMfgIndex.set(jsonChildObj.getString(CONST_ODT_EXPANDMFGINDEX));
				DELPPRContext3DServices._sODTExpandMfgPredecessorIndex.set(jsonChildObj.getString(CONST_ODT_EXPANDMFGPREDECESSORINDEX));
				DELPPRContext3DServices._sODTWebFilterSpec.set(jsonChildObj.getString(CONST_ODT_WEBFILTERSPEC,""));
				DELPPRContext3DServices._sODTWebFilterExpand.set(jsonChildObj.getString(CONST_ODT_WEBFILTEREXPAND,""));
				DELPPRContext3DServices._sODTExpandPrd3DIndex.set(jsonChildObj.getString(CONST_ODT_EXPANDPRD3DINDEX));
			}
			
		} catch (Exception e) {
			// Logged and rethrown unchanged, unlike the other methods here, which wrap only the
			// message in a new Exception.
			LOGGER.catching(e);
			throw e;
		}
	}
		
	/**
	 * Parses an expand response and keeps each result whose resourceid, from and to are non-empty
	 * and whose type is not VPMRepInstance. A missing type reads as empty and is accepted. Any
	 * failure is rethrown as a new Exception carrying only a prefixed message, so the cause's
	 * stack trace is not attached.
	 */
	protected static void RetrieveInfoFromExpandV2Prd(String resp, Map<String, Set<String>> prdChildrenMap, Map<String, Set<String>> prdFatherMap, Set<String> to3DSearch) throws Exception  {

		LOGGER.debug("------RetrieveInfoFromExpandV2Prd---------");
		try{
			JsonReader jsonReader 		= Json.createReader(new StringReader(resp));
			JsonObject root 	  		= jsonReader.readObject();
			
			DELPPRExpandIndexV2Services.CheckErrorResponseJObj(root);
			
			// getJsonArray returns null when results is absent, so such a response fails at size()
			// and ends in the wrapped exception.
			JsonArray resultList  = root.getJsonArray("results");
			
			for (int i=0; i<resultList.size(); i++){
				JsonObject jsonObj 		= resultList.getJsonObject(i);
				if (null != jsonObj) {
					String id 				= jsonObj.getString("resourceid","");
					String type 			= jsonObj.getString("type","");
					String from				= jsonObj.getString("from","");
					String to 				= jsonObj.getString("to","");
					if (null != id && !id.isEmpty() && null != type && !type.equals("VPMRepInstance")
													&& null != from && !from.isEmpty() 
													&& null != to && !to.isEmpty()
									) {
						
						// Example: id I, from A, to B gives children B→{I}, I→{A} and fathers
						// A→{I}, I→{B}. The sets drop repeats, and a second result sharing B just
						// adds its id to B's set.
						Set<String> toList = prdChildrenMap.get(to);
						if (null == toList) {
							toList = new HashSet<>();
							prdChildrenMap.put(to, toList);
						}
						toList.add(id);
						
						toList = prdChildrenMap.get(id);
						if (null == toList) {
							toList = new HashSet<>();
							prdChildrenMap.put(id, toList);
						}
						toList.add(from);
						
						toList = prdFatherMap.get(from);
						if (null == toList) {
							toList = new HashSet<>();
							prdFatherMap.put(from, toList);
						}
						toList.add(id);
						
						toList = prdFatherMap.get(id);
						if (null == toList) {
							toList = new HashSet<>();
							prdFatherMap.put(id, toList);
						}
						toList.add(to);
						
						to3DSearch.add(id);
					}
				}
			}	
		} catch (Exception ex){
			LOGGER.catching(ex);
			throw new Exception("RetrieveInfoFromExpand3DPrd " + ex.getMessage());
		}	
	}
		
	/**
	 * Same filtering and edge recording as RetrieveInfoFromExpandV2Prd, applied to the
	 * web-filtered expand response and written into the separate WF maps and set, so filtered and
	 * unfiltered structures stay apart.
	 */
	protected static void RetrieveInfoFromExpandPrdWebFilter(String resp, Map<String, Set<String>> prdChildrenWFMap, Map<String, Set<String>> prdFatherWFMap, Set<String> to3DWFSearch) throws Exception  {

		LOGGER.debug("------RetrieveInfoFromExpandPrdWebFilter---------");
		try{
			JsonReader jsonReader 		= Json.createReader(new StringReader(resp));
			JsonObject root 	  		= jsonReader.readObject();
			
			DELPPRExpandIndexV2Services.CheckErrorResponseJObj(root);
			
			JsonArray resultList = root.getJsonArray("results");
			
			for (int i=0; i<resultList.size(); i++){
				JsonObject jsonObj 		= resultList.getJsonObject(i);
				if (null != jsonObj) {
					String id 				= jsonObj.getString("resourceid","");
					String type 			= jsonObj.getString("type","");
					String from				= jsonObj.getString("from","");
					String to 				= jsonObj.getString("to","");
					if (null != id && !id.isEmpty() &&
						null != from && !from.isEmpty() && null != to && !to.isEmpty() && null != type && !type.equals("VPMRepInstance")

					) {
						Set<String> toList = prdChildrenWFMap.get(to);
						if (null == toList) {
							toList = new HashSet<>();
							prdChildrenWFMap.put(to, toList);
						}
						toList.add(id);
						
						toList = prdChildrenWFMap.get(id);
						if (null == toList) {
							toList = new HashSet<>();
							prdChildrenWFMap.put(id, toList);
						}
						toList.add(from);
						
						toList = prdFatherWFMap.get(from);
						if (null == toList) {
							toList = new HashSet<>();
							prdFatherWFMap.put(from, toList);
						}
						toList.add(id);
						
						toList = prdFatherWFMap.get(id);
						if (null == toList) {
							toList = new HashSet<>();
							prdFatherWFMap.put(id, toList);
						}
						toList.add(to);
						
						to3DWFSearch.add(id);
					}
				}
			}
		} catch (Exception ex){
			LOGGER.catching(ex);
			throw new Exception("RetrieveInfoFromExpandPrdWebFilter " + ex.getMessage());
		}
	}
		
	/**
	 * Runs three stages in a fixed order on one mfg item expand response: collect raw relations,
	 * prune everything under CreateMaterial and ElementaryEndItem results, then emit what is left.
	 * The pruning must come first, or instances under those results would reach instChildrenMap
	 * and instChildrenWFMap. The intermediate maps are local, so only endItems, endItemToInstInst
	 * and the two inst maps outlast the call.
	 */
	protected static void RetrieveInfoFromExpandAllMfgItem(String resp, Set<String> endItems, Map<String, String> endItemToInstInst, Map<String, Set<String>> instChildrenMap, Map<String, Set<String>> instChildrenWFMap) throws Exception  {
		LOGGER.debug("------RetrieveInfoFromExpandAllMfgItem---------");
		try{
			Map<String, Set<String>> processChildrenMap = new HashMap<>();
			Map<String, Set<String>> processFatherMap = new HashMap<>();	
			
			Set<String> childrenMfgItemCnxCust = new HashSet<>();			
			Map<String, Set<String>> childrenMfgItemPathSR = new HashMap<>();
			
			BuildInfoFromExpandAllMfgItem(resp, processChildrenMap, processFatherMap, childrenMfgItemCnxCust, childrenMfgItemPathSR, endItemToInstInst);
			
			FilterChildrenFromMaterialEndItem(childrenMfgItemCnxCust, processFatherMap, childrenMfgItemPathSR, endItemToInstInst);
			
			RetrieveInfoWithoutChildMaterialEndItem(processChildrenMap, processFatherMap, childrenMfgItemPathSR, endItems, instChildrenMap, instChildrenWFMap);
		} catch (Exception ex){
			LOGGER.catching(ex);
			throw new Exception("RetrieveInfoFromExpandAllMfgItem " + ex.getMessage());
		}	
	}
	
	/**
	 * Emits the pruned relations: instance edges and CnxCust links go into instChildrenWFMap,
	 * CnxCust ids into endItems, and product assignments into instChildrenMap. The first two
	 * builders add to the same WF map, so their edges merge.
	 */
	private static void RetrieveInfoWithoutChildMaterialEndItem(Map<String, Set<String>> processChildrenMap, Map<String, Set<String>> processFatherMap, Map<String, Set<String>> childrenMfgItemPathSR, Set<String> endItems,
																 Map<String, Set<String>> instChildrenMap, Map<String, Set<String>> instChildrenWFMap) throws Exception  {
		LOGGER.debug("------RetrieveInfoWithoutChildMaterialEndItem---------");
		try{
			BuildInfoFromCnxCustFatherChild(processFatherMap, instChildrenWFMap);
			
			BuildInfoFromCnxCust(processChildrenMap, endItems, instChildrenWFMap);
			
			BuildInfoFromPathSRMfgItem(childrenMfgItemPathSR, instChildrenMap);
			
		} catch (Exception ex){
			LOGGER.catching(ex);
			throw new Exception("RetrieveInfoWithoutChildMaterialEndItem " + ex.getMessage());
		}
	}

	/**
	 * Inverts instance-to-pathSR into product-to-instances: each pathSR that
	 * TranslatePrdAssignedFromPathSR resolves adds the instance key under the returned product id.
	 * Paths that do not resolve are skipped without notice, so an instance none of whose paths
	 * resolves appears nowhere in instChildrenMap.
	 */
	private static void BuildInfoFromPathSRMfgItem(Map<String, Set<String>> processChildrenPathSRMap, Map<String, Set<String>> instChildrenMap) throws Exception {
		LOGGER.debug("------BuildInfoFromPathSRMfgItem---------");
		try{
			for (Entry<String, Set<String>> pathSRMfgItem : processChildrenPathSRMap.entrySet()) {
				String key = pathSRMfgItem.getKey();
				Set<String> processPathSRInstances = pathSRMfgItem.getValue();
				
				if (null != key && null != processPathSRInstances) {
					for (String processPathSR : processPathSRInstances) {
						String prdPid = TranslatePrdAssignedFromPathSR(processPathSR);
						if (null != prdPid && !prdPid.isEmpty()) {
							Set<String> childrenList = instChildrenMap.get(prdPid);
							if (null == childrenList) {
								// The set is put back after the add, which stores a new set and
								// replaces an existing one with itself.
								childrenList = new HashSet<>();
							}
							childrenList.add(key);
							instChildrenMap.put(prdPid, childrenList);						
						} 
					}
				}
			}
		} catch (Exception ex){
			LOGGER.catching(ex);
			throw new Exception("BuildInfoFromPathSRMfgItem " + ex.getMessage());
		}
	}

	/**
	 * Reverses processFatherMap into instChildrenWFMap: from A→{I}, I→{B} it adds I→{A} and B→{I},
	 * the same to→instance→from direction the product maps use.
	 */
	private static void BuildInfoFromCnxCustFatherChild(Map<String, Set<String>> processFatherMap, Map<String, Set<String>> instChildrenWFMap) throws Exception {
		LOGGER.debug("------BuildInfoFromCnxCustFatherChild---------");
		try{
			for (Entry<String, Set<String>> pathSR : processFatherMap.entrySet()) {
				String key = pathSR.getKey();
				Set<String> fatherOfList = pathSR.getValue();
				
				if (null != key && null != fatherOfList) {
					for (String fatherProcess : fatherOfList) {
						Set<String> childList = instChildrenWFMap.get(fatherProcess);
						if (null == childList) {
							childList = new HashSet<>();
							instChildrenWFMap.put(fatherProcess, childList);
						}
						childList.add(key);
					}
				}
			}
		} catch (Exception ex){
			LOGGER.catching(ex);
			throw new Exception("BuildInfoFromCnxCustFatherChild " + ex.getMessage());
		}
	}

	/**
	 * For each CnxCust id, every path that TranslateCnxCustPathSR splits into two non-empty ids
	 * links first→id→second in instChildrenWFMap. The id goes into endItems whenever it has a path
	 * set, even if none of its paths translated.
	 */
	private static void BuildInfoFromCnxCust(Map<String, Set<String>> processChildrenMap, Set<String> endItems, Map<String, Set<String>> instChildrenWFMap) throws Exception {
		LOGGER.debug("------BuildInfoFromCnxCust---------");
		try{
			for (Entry<String, Set<String>> pathSR : processChildrenMap.entrySet()) {
				String key = pathSR.getKey();
				Set<String> pathSRList = pathSR.getValue();
				
				if (null != key && null != pathSRList) {
					for (String path : pathSRList) {
						// New builders for each path, so no earlier path's output can remain in
						// them.
						StringBuilder firstProcessPId = new StringBuilder();
						StringBuilder secondProcessPId = new StringBuilder();
						DELPPRPathSRServices.TranslateCnxCustPathSR(path, firstProcessPId, secondProcessPId);
						String firstPId = firstProcessPId.toString();
						String secondPId = secondProcessPId.toString();
						if (!firstPId.isEmpty() && !secondPId.isEmpty()) {
							Set<String> childList = instChildrenWFMap.get(firstPId);
							if (null == childList) {
								childList = new HashSet<>();
								instChildrenWFMap.put(firstPId, childList);
							}
							childList.add(key);
							
							childList = instChildrenWFMap.get(key);
							if (null == childList) {
								childList = new HashSet<>();
								instChildrenWFMap.put(key, childList);
							}
							childList.add(secondPId);
						}
					}
					endItems.add(key);
				}
			}
		} catch (Exception ex){
			LOGGER.catching(ex);
			throw new Exception("BuildInfoFromCnxCust " + ex.getMessage());
		}
	}

	/**
	 * Sorts each result with a non-empty resourceid and type by its type, and drops every other
	 * type. CnxCust results keep their pathsr under their own id. Instance results record
	 * from→id→to in processFatherMap, map id to its to in endItemToInstInst and keep any non-empty
	 * pathsr. CreateMaterial and ElementaryEndItem ids are kept for pruning.
	 */
	private static void BuildInfoFromExpandAllMfgItem(String resp, Map<String, Set<String>> processChildrenMap, Map<String, Set<String>> processFatherMap, Set<String> childrenMfgItemCnxCust, Map<String, Set<String>> childrenMfgItemPathSR, Map<String, String> endItemToInstInst) throws Exception  {
		LOGGER.debug("------BuildInfoFromExpandAllMfgItem---------");
		try{
			JsonReader jsonReader 		= Json.createReader(new StringReader(resp));
			JsonObject root 	  		= jsonReader.readObject();
			
			DELPPRExpandIndexV2Services.CheckErrorResponseJObj(root);
			
			JsonArray resultList = root.getJsonArray("results");
			
			for (int i=0; i<resultList.size(); i++){
				JsonObject jsonObj = resultList.getJsonObject(i);
				if (null != jsonObj) {
					String id 			= jsonObj.getString("resourceid","");
					String type 		= jsonObj.getString("type","");
					String from 		= jsonObj.getString("from", "");
					String to 			= jsonObj.getString("to","");
					String pathsr 		= jsonObj.getString("pathsr","");
					if (null != id && !id.isEmpty() && null != type && !type.isEmpty()
									) {
						// if DELFmiProcessPrerequisiteCnxCust Key -> id value-> pathsr
						
						if (type.equals("DELFmiProcessPrerequisiteCnxCust")) {
							Set<String> pathSRList = processChildrenMap.get(id);
							if (null == pathSRList) {
								pathSRList = new HashSet<>();
								processChildrenMap.put(id, pathSRList);
							}
							// pathsr is not checked in this branch, so an empty string can be
							// stored for a CnxCust id.
							pathSRList.add(pathsr);
						} else if (type.equals("DELFmiFunctionIdentifiedInstance") || type.equals("ProcessInstanceContinuous") || type.equals("MBOMContinuousPhaseInstance")) {
							if (null != to && !to.isEmpty()) {
								
								// The edges and the endItemToInstInst entry need both ends; an
								// instance with only one end still keeps its pathsr below.
								if (null != from && !from.isEmpty()) {
									Set<String> processList = processFatherMap.get(from);
									if (null == processList) {
										processList = new HashSet<>();
										processFatherMap.put(from, processList);
									}
									processList.add(id);

									processList = processFatherMap.get(id);
									if (null == processList) {
										processList = new HashSet<>();
										processFatherMap.put(id, processList);
									}
									processList.add(to);
									// A later result with the same id overwrites the stored to
									// value.
									endItemToInstInst.put(id, to);
								}
							}							
							if (null != pathsr && !pathsr.isEmpty()) {
								Set<String> pathSRList = childrenMfgItemPathSR.get(id);
								if (null == pathSRList) {
									pathSRList = new HashSet<>();
									childrenMfgItemPathSR.put(id, pathSRList);
								}
								pathSRList.add(pathsr);
							}
						} else if (type.equals("CreateMaterial") || type.equals("ElementaryEndItem")) {
							// These ids are only the starting points of the descendant walk in
							// FilterChildrenFromMaterialEndItem; no edges are recorded for them
							// here.
							childrenMfgItemCnxCust.add(id);
						}
					}
				}
			}
		} catch (Exception ex){
			LOGGER.catching(ex);
			throw new Exception("BuildInfoFromExpandAllMfgItem " + ex.getMessage());
		}
	}

	/**
	 * Collects every descendant of the material and end-item ids before removing any key, because
	 * removing keys first would cut the paths the walk follows. Material ids lose only their
	 * processFatherMap entry; each descendant also loses its pathsr set and endItemToInstInst
	 * entry. Only keys are removed, so if another instance I2 also points to a removed B, I2→{B}
	 * stays.
	 */
	private static void FilterChildrenFromMaterialEndItem (Set<String> nonLeafFromMaterialLevel, Map<String, Set<String>> processFatherMap, Map<String, Set<String>> childrenMfgItemPathSR, Map<String, String> endItemToInstInst) throws Exception {
		LOGGER.debug("------FilterChildrenFromMaterialEndItem---------");
		try {
			Set<String> allChildFromMaterialAndEndItem = new HashSet<>();
			FindAllChildrenFromMaterialEndItem(nonLeafFromMaterialLevel, processFatherMap, allChildFromMaterialAndEndItem);

			for (String material : nonLeafFromMaterialLevel) {
				processFatherMap.remove(material);
			}
			for (String process : allChildFromMaterialAndEndItem) {
				processFatherMap.remove(process);
				childrenMfgItemPathSR.remove(process);
				endItemToInstInst.remove(process);
			}
		} catch (Exception ex){
			LOGGER.catching(ex);
			throw new Exception("FilterChildrenFromMaterialEndItem " + ex.getMessage());
		}
	}

	/**
	 * All starting ids share one result set, so a descendant reachable from several of them is
	 * recorded once.
	 */
	private static void FindAllChildrenFromMaterialEndItem(Set<String> nonLeafFromMaterialLevel, Map<String, Set<String>> processFatherMap, Set<String> allChildFromMaterialAndEndItem) throws Exception {
		LOGGER.debug("------FindAllChildrenFromMaterialEndItem---------");
		try {
			
			for (String process : nonLeafFromMaterialLevel) {
				GetAllChildren(process, processFatherMap, allChildFromMaterialAndEndItem);
			}
		} catch (Exception ex){
			LOGGER.catching(ex);
			throw new Exception("FindAllChildrenFromMaterialEndItem " + ex.getMessage());
		}
	}

	/**
	 * Depth-first walk through processFatherMap that adds every id reachable from instance: with
	 * A→{I}, I→{B}, B→{J} and a start of A it adds I, B and J. There is no visited check, so the
	 * map is expected to hold no cycle. A failure deep in the walk is rewrapped at every level,
	 * adding one GetAllChildren prefix per depth.
	 */
	private static void GetAllChildren(String instance, Map<String, Set<String>> processFatherMap, Set<String> allChildFromMaterialAndEndItem) throws Exception {
		LOGGER.debug("------GetAllChildren---------");
		try {
			if (null != instance) {
				Set<String> childList = processFatherMap.get(instance);
				if (null != childList) {
					for (String child : childList) {
						allChildFromMaterialAndEndItem.add(child);
						GetAllChildren(child, processFatherMap, allChildFromMaterialAndEndItem);
					}
				}
			}
		} catch (Exception ex){
			LOGGER.catching(ex);
			throw new Exception("GetAllChildren " + ex.getMessage());
		}
	}
	
	/**
	 * Parses an install expand response, then walks predecessors from prdContextPId. Each
	 * non-CnxCust instance reached adds its to value to installRef and is placed under its
	 * pathSR-derived product id in instChildrenMap; the parse and the walk also add edges to
	 * instChildrenWFMap. endItemList and endItemTotalInMap belong to the caller, so entries from
	 * earlier calls also take part.
	 */
	protected static void RetrieveInstallRefPredecessor(String resp, String prdContextPId, Set<String> installRef, Set<String> endItemList, Map<String, String> endItemTotalInMap, Map<String, Set<String>> instChildrenMap, Map<String, Set<String>> instChildrenWFMap) throws Exception {
		LOGGER.debug("------RetrieveInstallRefPredecessor---------");
		try {
			Map<String, String> instTotalInstInstMap = new HashMap<>();			
			Map<String, Set<String>> instInstInstMap = new HashMap<>();
			
			
			RetrieveInfoInstallFromResponse(resp, instInstInstMap, endItemList, endItemTotalInMap, instTotalInstInstMap, instChildrenWFMap);
		
			Set<String> allInstInstLevel = new HashSet<>();
			FindAllPreviousMfgItemInstPIdFromInstall(prdContextPId, instInstInstMap, endItemList, instChildrenWFMap, allInstInstLevel);

			Set<String> allInstFromEndItem = new HashSet<>();
			// Example: a reached instance P with to T and a pathSR resolving to product R adds T
			// to installRef and P to R's set in instChildrenMap; an instance with neither entry
			// adds nothing.
			for (String instInst : allInstInstLevel) {
				String endItem = endItemTotalInMap.get(instInst);
				if (null != endItem) {
					allInstFromEndItem.add(endItem);
				}
				
				String instFrom = instTotalInstInstMap.get(instInst);
				if (null != instFrom) {
					Set<String> instFromList = instChildrenMap.get(instFrom);
					if (null == instFromList) {
						instFromList = new HashSet<>();
					}
					instFromList.add(instInst);
					instChildrenMap.put(instFrom, instFromList);
				}
			}
			
			// installRef gains only the to values of instances reached by this walk.
			for (String endItem : allInstFromEndItem) {
				installRef.add(endItem);
			}
		
		}  catch (Exception ex) {
			LOGGER.catching(ex);
			throw new Exception("RetrieveInstallRefPredecessor " + ex.getMessage());
		}		
	}

	/**
	 * Serializes two lists of id paths under productOccId and mfgitemOccId, one inner array per
	 * deque in its iteration order, and appends a newline. For a single product deque [a, b] and
	 * no install deques, productOccId holds [["a","b"]] and mfgitemOccId holds []. A null id in a
	 * deque makes the array builder throw, and the wrapped message starts with DumpJsonResponse.
	 */
	protected static String DumpJsonResponse(List<Deque<String>> prdContextPIdsPartial, List<Deque<String>> installPIdsPartial) throws Exception {
		LOGGER.debug("------DumpJsonResponse---------");
		JsonObjectBuilder job = Json.createObjectBuilder();		
		try {
			JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
			for (Deque<String> instanceList : prdContextPIdsPartial) {
				JsonArrayBuilder jsonArrayBuilder2 = Json.createArrayBuilder();

				for (String instance : instanceList) {
					jsonArrayBuilder2.add(instance);
				}
				jsonArrayBuilder.add(jsonArrayBuilder2);
			}
			
			job.add("productOccId", jsonArrayBuilder);
			
			jsonArrayBuilder = Json.createArrayBuilder();
			for (Deque<String> instanceList : installPIdsPartial) {
				JsonArrayBuilder jsonArrayBuilder2 = Json.createArrayBuilder();

				for (String instance : instanceList) {
					jsonArrayBuilder2.add(instance);
				}
				jsonArrayBuilder.add(jsonArrayBuilder2);
			}
			
			job.add("mfgitemOccId", jsonArrayBuilder);
		} catch (Exception ex){
			LOGGER.catching(ex);
			throw new Exception("DumpJsonResponse " + ex.getMessage());
		}
		
		return job.build().toString() + "\n";
	}

	/**
	 * Walks connections backward from mfgItemInst. Each step also records the reverse edge
	 * instInst→mfgItemInst in instChildrenWFMap. It has no visited set, so a cycle in
	 * instInstInstMap would keep recursing.
	 */
	private static void FindAllPreviousMfgItemInstPIdFromInstall(String mfgItemInst, Map<String, Set<String>> instInstInstMap, Set<String> endItemList, Map<String, Set<String>> instChildrenWFMap, Set<String> allInstInst) throws Exception {
		LOGGER.debug("------FindAllPreviousMfgItemInstPIdFromInstall---------");
		try {
			// A key maps to the CnxCust ids that name it as second, and a CnxCust id maps to its
			// first, so the walk alternates between the two. Example: CnxCust C with first P and
			// second S gives S→{C}, C→{P}; starting at S it records C→{S} and P→{C} and collects
			// only P, because C is in endItemList.
			Set<String> instInstList = instInstInstMap.get(mfgItemInst);
			
			if (null != instInstList) {
				for (String instInst : instInstList) {
					if (null != instInst && !instInst.isEmpty()) {
						// CnxCust ids are walked through but never collected, since every one of
						// them is added to endItemList during parsing.
						if (!endItemList.contains(instInst)) {
							allInstInst.add(instInst);
						}
						
						Set<String> instChildrenList = instChildrenWFMap.get(instInst);
						if (null == instChildrenList) {
							instChildrenList = new HashSet<>();
							instChildrenWFMap.put(instInst, instChildrenList);
						}
						instChildrenList.add(mfgItemInst);
						
						FindAllPreviousMfgItemInstPIdFromInstall(instInst, instInstInstMap, endItemList, instChildrenWFMap, allInstInst);
					}
				}
			}
		} catch (Exception ex){
			LOGGER.catching(ex);
			throw new Exception("FindAllPreviousMfgItemInstPIdFromInstall " + ex.getMessage());
		}
	}

	/**
	 * Fills installInstInstMap from CnxCust paths, endItemMap and instTotalInstInstMap from
	 * instance types, and both directions of instance edges in instChildrenWFMap.
	 */
	private static void RetrieveInfoInstallFromResponse(String resp, Map<String, Set<String>> installInstInstMap, Set<String> endItemList, Map<String, String> endItemMap, Map<String, String> instTotalInstInstMap, Map<String, Set<String>> instChildrenWFMap) throws Exception  {
		LOGGER.debug("------RetrieveInfoInstallFromResponse---------");
		try{			
			JsonReader jsonReader 		= Json.createReader(new StringReader(resp));
			JsonObject root 	  		= jsonReader.readObject();
			
			DELPPRExpandIndexV2Services.CheckErrorResponseJObj(root);
			
			JsonArray resultList = root.getJsonArray("results");
			
			for (int i=0; i<resultList.size(); i++){
				JsonObject jsonObj = resultList.getJsonObject(i);
				if (null != jsonObj) {
					String id 			= jsonObj.getString("resourceid","");
					String type 		= jsonObj.getString("type","");
					String from 		= jsonObj.getString("from", "");
					String to 			= jsonObj.getString("to","");
					String pathSR 		= jsonObj.getString("pathsr","");

					if (null != id && !id.isEmpty() && null != type && !type.isEmpty()
									) {
						
						// if DELFmiFunctionIdentifiedInstance Key to value from -> endItemMap.put(id, to)
						if (type.equals("DELFmiProcessPrerequisiteCnxCust")) {
							// The second id maps to this CnxCust id and the id maps to the first,
							// the reverse of the first→id→second order BuildInfoFromCnxCust
							// writes; the predecessor walk depends on this direction.
							StringBuilder firstProcessPId = new StringBuilder();
							StringBuilder secondProcessPId = new StringBuilder();
							DELPPRPathSRServices.TranslateCnxCustPathSR(pathSR, firstProcessPId, secondProcessPId);
							String first = firstProcessPId.toString();
							String second = secondProcessPId.toString();
							if (!first.isEmpty() && !second.isEmpty()) {
								Set<String> instSet = installInstInstMap.get(second);
								if (instSet == null) {
									instSet = new HashSet<>();
									installInstInstMap.put(second, instSet);
								}
								instSet.add(id);
								
								instSet = installInstInstMap.get(id);
								if (instSet == null) {
									instSet = new HashSet<>();
									installInstInstMap.put(id, instSet);
								}
								instSet.add(first);								
							}
							// Listed even when its path does not translate, so the predecessor
							// walk never collects a CnxCust id.
							endItemList.add(id);
						} else if (type.equals("DELFmiFunctionIdentifiedInstance") || type.equals("ProcessInstanceContinuous") || type.equals("MBOMContinuousPhaseInstance")) {
							if (null != to && !to.isEmpty()) {
								// A later result with the same id overwrites the to value.
								endItemMap.put(id, to);
								
								Set<String> instSet = instChildrenWFMap.get(to);	
								if (instSet == null) {
									instSet = new HashSet<>();
									instChildrenWFMap.put(to, instSet);
								}
								instSet.add(id);
							}
							if (null != from && !from.isEmpty()) {
								Set<String> instSet = instChildrenWFMap.get(id);
								if (null == instSet) {
									instSet = new HashSet<>();
									instChildrenWFMap.put(id, instSet);
								}
								instSet.add(from);
							}
							// An unresolved pathSR leaves no entry, so that instance is not placed
							// under any product in RetrieveInstallRefPredecessor.
							String prdPid = TranslatePrdAssignedFromPathSR(pathSR);
							if (null != prdPid && !prdPid.isEmpty()) {									
								instTotalInstInstMap.put(id, prdPid);
							}
						}
					}
				}
			}
		} catch (Exception ex){
			LOGGER.catching(ex);
			throw new Exception("RetrieveInfoInstallFromResponse " + ex.getMessage());
		}
	}

	/**
	 * Splits on single spaces and, when there are more than five tokens and the first is R_51,
	 * returns the second-to-last token; otherwise it returns null. Example: R_51 a b c d e has six
	 * tokens and yields d, while five tokens or another first token yield null. Consecutive spaces
	 * give empty tokens that count toward the length, and trailing ones are dropped by split.
	 */
	private static String TranslatePrdAssignedFromPathSR(String pathSR) throws Exception {
		String prdPId = null;
		LOGGER.debug("------TranslatePrdAssignedFromPathSR---------");
		try {
			if (null != pathSR && !pathSR.isEmpty()) {
				String[] splitSR = pathSR.split(" ");
				
				int length = splitSR.length;
				if (length > 5) {
					if (splitSR[0].equals("R_51")) {
						prdPId = splitSR[length-2];
					}
				}
			}
		} catch (Exception ex){
			LOGGER.catching(ex);
			throw new Exception("TranslatePrdAssignedFromPathSR " + ex.getMessage());
		}
		return prdPId;
	}
}
