/*
 * Turns the JSON request and the navigation and expand responses of the context-scope service into
 * Java maps, and turns maps of that shape into the JSON response. ReadJsonParameter runs first for
 * a request: it appends the request values to builders the caller owns and resets the per-thread
 * ODT mode and queues. BuildInfoParentNavigate, BuildInfoScopeNavigate and
 * RetrieveInfoTargetSourceFromExpand each parse one response string into a map the caller passes
 * in. BuildResponseContextScope then reads maps keyed by physical id to write one response object.
 * Every method logs any failure and rethrows it as a plain Exception whose message starts with the
 * method name.
 */
package com.lanvebex.pprcompletion.services.scope;

import com.lanvebex.pprcompletion.services.common.DELPPRPrimitiveCommonConstant;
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
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Static helpers that parse the request and the navigation and expand responses into maps, and
 * build the context-scope response. The ODT mode and queues below are per thread, so each caller
 * sees whatever the latest ReadJsonParameter call on its thread left there.
 */
public class DELPPRPrimitiveScopeJsonServices {

  private static final XLogger LOGGER = XLoggerFactory.getXLogger(DELPPRPrimitiveScopeJsonServices.class);

  /**
   * Accepted stopDAG request values; each one is turned into the name of the matching
   * PPRContextDAG constant.
   */
  private static final String CONST_EBOM     = "EBOM";
  private static final String CONST_MBOM     = "MBOM";
  private static final String CONST_WORKPLAN = "WORKPLAN";
  private static final String CONST_SYSTEM   = "SYSTEM";
  /**
   * Key under which RetrieveInfoTargetSourceFromExpand stores the DAG name beside "type" and
   * "taxonomies" in each info entry.
   */
  private static final String CONST_DAG      = "DAG";
  
  /**
   * Stays 0 unless the current request carried an "odt" object. It is then 1, and the three queues
   * hold that object's responses in index order, until the JSON GetContextScope ends.
   */
  protected static final ThreadLocal<Integer> _modeODT = ThreadLocal.withInitial(() -> 0);
  protected static final ThreadLocal<Queue<String>> _queueODTParentResponse = new ThreadLocal<Queue<String>>();
  protected static final ThreadLocal<Queue<String>> _queueODTScopeResponse = new ThreadLocal<Queue<String>>();
  protected static final ThreadLocal<Queue<String>> _queueODTScopeInfoResponse = new ThreadLocal<Queue<String>>();
  
  /**
   * Key prefixes inside the "odt" object; ReadJsonParameter appends an underscore and a 1-based
   * index, giving keys such as "ODT_Parent_1".
   */
  protected static final String CONST_ODT_PARENT_RESPONSE   = "ODT_Parent";
  protected static final String CONST_ODT_SCOPE_RESPONSE   = "ODT_Scope";
  protected static final String CONST_ODT_SCOPEINFO_RESPONSE   = "ODT_ScopeInfo";
  /**
   * Upper bound on the index read per prefix, so at most 15 responses of each kind are queued.
   */
  private static final int   CONST_ODT_MAX_RESPONSE = 15;
  private static final String CONST_ODT             = "odt";
  
  

  /**
   * Reads the body as one JSON object and hands its values back through the three builders. Values
   * are appended rather than set, so text already in a builder stays in front. "refid" is
   * required: getString without a default throws when it is missing, and that surfaces as the
   * wrapped exception. "firstParentScope" defaults to true, so the third builder always receives
   * "true" or "false".
   */
  protected static void ReadJsonParameter(InputStream inputStream, StringBuilder refIdStringBuilder,
    StringBuilder stopDagStringBuilder, StringBuilder firstParentScopeStringBuilder) throws Exception {

    try {
      LOGGER.debug("------ReadJsonParameter---------");
      JsonObject jReader = Json.createReader(inputStream).readObject();

      String refId = jReader.getString("refid");
      if (null != refId) {
        refIdStringBuilder.append(refId);
      }
      // A missing stopDAG reads as empty. An empty or unknown value appends nothing, and matching
      // is case-sensitive, so "ebom" counts as unknown.
      String stopDAG = jReader.getString("stopDAG", "");
      if (null != stopDAG && !stopDAG.isEmpty()) {
        switch (stopDAG) {
        case CONST_EBOM:
          stopDagStringBuilder.append(DELPPRPrimitiveContextScopeServices.PPRContextDAG.eEBOM.toString());
          break;
        case CONST_MBOM:
          stopDagStringBuilder.append(DELPPRPrimitiveContextScopeServices.PPRContextDAG.eMBOM.toString());
          break;
        case CONST_WORKPLAN:
          stopDagStringBuilder.append(DELPPRPrimitiveContextScopeServices.PPRContextDAG.eWorkplan.toString());
          break;
        case CONST_SYSTEM:
          stopDagStringBuilder.append(DELPPRPrimitiveContextScopeServices.PPRContextDAG.eSystem.toString());
          break;
        default:
          break;
        }
      }

      boolean firstParentScope = jReader.getBoolean("firstParentScope", true);
      if (firstParentScope) {
        firstParentScopeStringBuilder.append("true");
      }
      else {
        firstParentScopeStringBuilder.append("false");
      }
      // The reset comes before the lookup of "odt", so a request without it never sees a mode or
      // queues left on this thread by an earlier request.
      _modeODT.set(0);
      _queueODTParentResponse.set(null);
      _queueODTScopeResponse.set(null);
      _queueODTScopeInfoResponse.set(null);
      JsonObject jObjODT = jReader.getJsonObject(CONST_ODT);
      if (null!=jObjODT) {
        _modeODT.set(1);
        _queueODTParentResponse.set(new LinkedList<>());
        _queueODTScopeResponse.set(new LinkedList<>());
        _queueODTScopeInfoResponse.set(new LinkedList<>());
        
        // Indexes are read in order, and the first missing or empty key ends the loop. With
        // ODT_Parent_1 and ODT_Parent_3 present but ODT_Parent_2 absent, only ODT_Parent_1 is
        // queued. A value that is not a JSON string also reads as empty.
        for (Integer index =1; index <=CONST_ODT_MAX_RESPONSE; index++) {
          String odtResponse = jObjODT.getString(CONST_ODT_PARENT_RESPONSE+'_'+index.toString(), "");
          if (odtResponse.isEmpty()) {
            break;
          }
          _queueODTParentResponse.get().add(odtResponse);
        }
        // The scope and scope-info responses follow the same rule, but each loop stops on its own,
        // so the three queues may differ in length.
        for (Integer index =1; index <=CONST_ODT_MAX_RESPONSE; index++) {
          String odtResponse = jObjODT.getString(CONST_ODT_SCOPE_RESPONSE+'_'+index.toString(), "");
          if (odtResponse.isEmpty()) {
            break;
          }
          _queueODTScopeResponse.get().add(odtResponse);
        }
        for (Integer index =1; index <=CONST_ODT_MAX_RESPONSE; index++) {
          String odtResponse = jObjODT.getString(CONST_ODT_SCOPEINFO_RESPONSE+'_'+index.toString(), "");
          if (odtResponse.isEmpty()) {
            break;
          }
          _queueODTScopeInfoResponse.get().add(odtResponse);
        }
        
        
      }

      return;
    } catch (Exception e) {
      LOGGER.catching(e);
      throw new Exception("ReadJsonParameter " + e.getMessage());
    }

  }

  /**
   * Every element of "result" must hold an "outputs" object; its array named
   * propParentNavigateName lists instances as objects with "physicalid", "from" and "to". A result
   * whose outputs lack that array is skipped, while a response without "result" fails with the
   * wrapped exception.
   */
  protected static void BuildInfoParentNavigate(String parentNavigateResp, String propParentNavigateName,
    Set<String> parentPids, Map<String, Set<String>> instanceRelation) throws Exception {

    try {
      LOGGER.debug("------BuildInfoParentNavigate---------");

      JsonReader responseReader = Json.createReader(new StringReader(parentNavigateResp));
      JsonObject responseObj = responseReader.readObject();
      JsonArray keyResultArray = responseObj.getJsonArray("result");
      int nbrKeyResult = keyResultArray.size();
      for (int index = 0; index < nbrKeyResult; index++) {
        JsonObject jObjKeyResult = keyResultArray.getJsonObject(index);
        JsonObject jObjOuts = jObjKeyResult.getJsonObject("outputs");
        JsonArray jArrayOuts = jObjOuts.getJsonArray(propParentNavigateName);
        if (null != jArrayOuts) {
          int nbrItm = jArrayOuts.size();
          for (int index2 = 0; index2 < nbrItm; index2++) {
            JsonObject jObjRef = null;
            String refPId = null;
            String fromPId = null;
            String toPId = null;
            jObjRef = jArrayOuts.getJsonObject(index2);
            if (null != jObjRef) {
              refPId = jObjRef.getString("physicalid", null);
            }
            JsonObject jObjFrom = jObjRef.getJsonObject("from");
            if (null != jObjFrom) {
              fromPId = jObjFrom.getString("physicalid", null);
            }
            JsonObject jObjTo = jObjRef.getJsonObject("to");
            if (null != jObjTo) {
              toPId = jObjTo.getString("physicalid", null);
            }
            if (null != refPId && null != fromPId && null != toPId) {
              parentPids.add(fromPId);
              Set<String> mapChild = instanceRelation.get(toPId);
              if (null == mapChild) {
                mapChild = new HashSet<>();
                instanceRelation.put(toPId, mapChild);
              }
              mapChild.add(refPId);

              Set<String> mapParent = instanceRelation.get(refPId);
              if (null == mapParent) {
                mapParent = new HashSet<>();
                instanceRelation.put(refPId, mapParent);
              }
              mapParent.add(fromPId);
            }
          }
        }
      }
      return;
    } catch (Exception e) {
      LOGGER.catching(e);
      throw new Exception("BuildInfoParentNavigate " + e.getMessage());
    }

  }

  /**
   * Uses the same result/outputs layout. For each output, it stores under "physicalid" the id list
   * that DELPPRPathSRServices.RetrievePathFromRole fills from the "pathsr" string with the
   * argument "51". "physicalid", "type" and "pathsr" must all be present as strings; if one is
   * missing, getString throws and the whole call fails.
   */
  protected static void BuildInfoScopeNavigate(String scopeNavigateResp, String propScopeNavigateName,
    Map<String, List<String>> scopePthSr) throws Exception {

    try {
      LOGGER.debug("------BuildInfoScopeNavigate---------");

      JsonReader responseReader = Json.createReader(new StringReader(scopeNavigateResp));
      JsonObject responseObj = responseReader.readObject();
      JsonArray keyResultArray = responseObj.getJsonArray("result");
      int nbrKeyResult = keyResultArray.size();
      for (int index = 0; index < nbrKeyResult; index++) {
        JsonObject jObjKeyResult = keyResultArray.getJsonObject(index);
        JsonObject jObjOuts = jObjKeyResult.getJsonObject("outputs");
        JsonArray jArrayOuts = jObjOuts.getJsonArray(propScopeNavigateName);
        if (null != jArrayOuts) {
          int nbrOut = jArrayOuts.size();
          for (int index2 = 0; index2 < nbrOut; index2++) {
            JsonObject jObjOutResult = jArrayOuts.getJsonObject(index2);
            String physicalId = jObjOutResult.getString("physicalid");
            String type = jObjOutResult.getString("type");
            String pathSr = jObjOutResult.getString("pathsr");
            List<String> listPathSr = new ArrayList<>();
            DELPPRPathSRServices.RetrievePathFromRole(pathSr, "51",
              listPathSr);
            // An empty path is not stored, and a later output with the same physicalid replaces
            // the earlier path.
            if (listPathSr.size() > 0) {
              scopePthSr.put(physicalId, listPathSr);
            }
          }
        }
      }
      return;
    } catch (Exception e) {
      LOGGER.catching(e);
      throw new Exception("BuildInfoScopeNavigate " + e.getMessage());
    }

  }

  

  /**
   * Passes the parsed object to DELPPRExpandIndexV2Services.CheckErrorResponseJObj before reading
   * it, then keys each element of "results" by its "resourceid".
   */
  protected static void RetrieveInfoTargetSourceFromExpand(String expandResp,
    Map<String, Map<String, String>> idInfoEntries) throws Exception {

    try {
      LOGGER.debug("------RetrieveInfoTargetSourceFromExpand---------");

      JsonReader responseReader = Json.createReader(new StringReader(expandResp));
      JsonObject responseObj = responseReader.readObject();
      DELPPRExpandIndexV2Services.CheckErrorResponseJObj(responseObj);
      JsonArray resultsArray = responseObj.getJsonArray("results");
      int nbrRes = resultsArray.size();
      for (int index = 0; index < nbrRes; index++) {
        JsonObject jObjRes = resultsArray.getJsonObject(index);
        if (null!=jObjRes) {
          String infoPid = jObjRes.getString("resourceid", "");
          String infoType = jObjRes.getString("type", "");
          String infoTaxonomies = jObjRes.getString("taxonomies", "");          
          // An entry is kept only when its taxonomies give a DAG and its resourceid is non-empty;
          // the stored map is {type, taxonomies, DAG}. For taxonomies containing "VPMReference"
          // but not "DELFmiFunctionReference", DAG is the eEBOM name. A repeated resourceid
          // overwrites the earlier entry.
          String tmpTypeRef = RetrieveDAGFromTaxonomies(infoTaxonomies);
          if (null!= tmpTypeRef&& null!=infoPid &&!infoPid.isEmpty() && null!=infoType && null!=infoTaxonomies) {
            Map<String, String> valueType = new HashMap<>();
            valueType.put("type", infoType);
            valueType.put("taxonomies", infoTaxonomies);
            valueType.put(CONST_DAG, tmpTypeRef);
            idInfoEntries.put(infoPid, valueType);
          }
        }
        
      }

      return;
    } catch (Exception e) {
      LOGGER.catching(e);
      throw new Exception("RetrieveInfoTargetSourceFromExpand " + e.getMessage());
    }

  }

  /**
   * Appends one object {refid, contextScope} to responseArrayBuilder. contextScope has one item
   * per key of contextByProductScope, in that map's iteration order. Each item lists the scope's
   * context paths as delimited pid strings, plus the implemented scopes stored under the same key
   * in scopeImpByContextWithProduct. physicalIdInfoList supplies type and taxonomies by id.
   * mapTargetSource maps an implemented id to a map whose keys are written as "instance" and whose
   * values are written as "parent".
   */
  protected static void BuildResponseContextScope(String refid,
      Map<String, List<Deque<String>>> contextByProductScope,
      Map<String, Map<String, List<String>>> scopeImpByContextWithProduct,
      Map<String, Map<String, String>> physicalIdInfoList, Map<String, Map<String, String>> mapTargetSource,
      JsonArrayBuilder responseArrayBuilder) throws Exception {

    try {
      LOGGER.debug("------BuildResponseContextScope---------");

      JsonObjectBuilder responseObjectBuilder = Json.createObjectBuilder();
      responseObjectBuilder.add("refid", refid);
      JsonArrayBuilder contextArrayBuilder = Json.createArrayBuilder();
      for (Map.Entry<String, List<Deque<String>>> entryContext : contextByProductScope.entrySet()) {
        String productScope = entryContext.getKey();
        List<Deque<String>> listContext = entryContext.getValue();
        JsonObjectBuilder contextObjectBuilder = Json.createObjectBuilder();
        contextObjectBuilder.add("scope", productScope);
        JsonArrayBuilder builderOcc = Json.createArrayBuilder();
        for (Deque<String> deque : listContext) {
          // Each deque becomes one string with its ids in deque order and CONST_DELIMITER_PID
          // between neighbours; [A, B, C] gives A, B and C separated by that delimiter.
          builderOcc.add(String.join(DELPPRPrimitiveCommonConstant.CONST_DELIMITER_PID, deque));
        }
        contextObjectBuilder.add("contextOccurrence", builderOcc);
        JsonArrayBuilder builderImpScope = Json.createArrayBuilder();
        // A scope with no entry here still gets an implementedScope array, which stays empty.
        Map<String, List<String>> impScopePthSr = scopeImpByContextWithProduct.get(productScope);
        if(null!=impScopePthSr){
          for (Map.Entry<String, List<String>> entry : impScopePthSr.entrySet()) {
            List<String> pathSr = entry.getValue();      
            // do nothing if there isn't imp scope
            if (null != pathSr && pathSr.size() > 0) {
              JsonObjectBuilder propBuilder = Json.createObjectBuilder();
              //get last pid of pathsr
              String lastId = pathSr.get(pathSr.size() - 1);
              propBuilder.add("id", lastId);
              // "type" is left out when lastId has no info entry or that entry has no type.
              String type = RetrieveValueFromHshAttribute(physicalIdInfoList, lastId, "type");
              if (null != type) {
                propBuilder.add("type", type);
              }
              int _infoContext = 0;
              String productTaxonomies = RetrieveValueFromHshAttribute(physicalIdInfoList, lastId, "taxonomies");
              // Substring test: any taxonomies value containing "Installation" gets a "context"
              // array. The array is added even when no pair qualifies, and then stays empty. An id
              // with no info entry has no taxonomies and gets none.
              if (null != productTaxonomies && productTaxonomies.contains("Installation")) {
                _infoContext = 1;
              }
              if (_infoContext == 1) {
                JsonArrayBuilder jArbldContext = Json.createArrayBuilder();
                
                String instanceSource = "";
                String implementedScope = "";
                Map<String, String> mapInstSrc = mapTargetSource.get(lastId);
                if (null != mapInstSrc) {
                  // When the path has two or more ids, only the id just before lastId is tried.
                  // For pathSr [A, B, C] and mapTargetSource[C] = {B: P}, context is [{parent: P,
                  // instance: B}]; if B is not a key there, context stays empty.
                  if (pathSr.size() > 1) {
                    String currentSource = pathSr.get(pathSr.size() - 2);
                    if (null != currentSource) {
                      instanceSource = mapInstSrc.get(currentSource);
                    }
                    if (null != instanceSource && !instanceSource.isEmpty() && null != currentSource && !currentSource.isEmpty()) {
                      JsonObjectBuilder jContextBlder = Json.createObjectBuilder();
                      jContextBlder.add("parent", instanceSource);
                      jContextBlder.add("instance", currentSource);
                      jArbldContext.add(jContextBlder);
                    }
                  } else if (mapInstSrc.size() > 0) {
                    for (Map.Entry<String, String> entryMapInst : mapInstSrc.entrySet()) {
                      implementedScope = entryMapInst.getKey();
                      instanceSource = entryMapInst.getValue();
                      if (null != instanceSource && !instanceSource.isEmpty() && null != implementedScope && !implementedScope.isEmpty()) {
                        JsonObjectBuilder jContextBlder = Json.createObjectBuilder();
                        jContextBlder.add("parent", instanceSource);
                        jContextBlder.add("instance", implementedScope);
                        jArbldContext.add(jContextBlder);
                      }
                    }

                  }
                }

                propBuilder.add("context", jArbldContext);
              }
            
              builderImpScope.add(propBuilder);
            }
            
          }
        }
        
        
        contextObjectBuilder.add("implementedScope", builderImpScope); // array of nodes with attributes "id" and "type"
        contextArrayBuilder.add(contextObjectBuilder);
      }
      responseObjectBuilder.add("contextScope", contextArrayBuilder);
      responseArrayBuilder.add(responseObjectBuilder);
      return;
    } catch (Exception e) {
      LOGGER.catching(e);
      throw new Exception("BuildResponseContextScope " + e.getMessage());
    }

  }

  /**
   * Two-level lookup that returns null when either the id or the key is absent.
   */
  private static String RetrieveValueFromHshAttribute(Map<String, Map<String, String>> mapIdInfo, String pid, String key)
    throws Exception {
    String infoValue = null;
    try {

      LOGGER.debug("------RetrieveValueFromHshAttribute---------");

      Map<String, String> mapInfo = mapIdInfo.get(pid);
      if (null != mapInfo) {
        infoValue = mapInfo.get(key);
      }
      return infoValue;
    } catch (Exception e) {
      LOGGER.catching(e);
      throw new Exception("RetrieveValueFromHshAttribute " + e.getMessage());
    }

  }
  /**
   * Returns the name of the first matching PPRContextDAG constant, testing substrings in the order
   * MBOM, EBOM, Workplan, System. A value containing both "DELFmiFunctionReference" and
   * "VPMReference" therefore yields eMBOM. No match, including an empty string, returns null, and
   * the caller then drops the entry.
   */
  private static String RetrieveDAGFromTaxonomies(String infoTaxonomies) throws Exception {
    String tmpTypeRef = null;
    try {

      LOGGER.debug("------RetrieveDAGFromTaxonomies---------");
      if (infoTaxonomies.contains("DELFmiFunctionReference")){
        tmpTypeRef=DELPPRPrimitiveContextScopeServices.PPRContextDAG.eMBOM.toString();
      } else if(infoTaxonomies.contains("VPMReference")) {
        tmpTypeRef = DELPPRPrimitiveContextScopeServices.PPRContextDAG.eEBOM.toString();
      }else if(infoTaxonomies.contains("DELLmiWorkPlanSystemReference")||infoTaxonomies.contains("DELLmiHeaderWorkPlanReference")) {
        tmpTypeRef = DELPPRPrimitiveContextScopeServices.PPRContextDAG.eWorkplan.toString();
      }else if(infoTaxonomies.contains(DELPPRPrimitiveCommonConstant.CONST_INDEX_CLASS_PRODSYSTEMREF)) {
        tmpTypeRef = DELPPRPrimitiveContextScopeServices.PPRContextDAG.eSystem.toString();
      }
      return tmpTypeRef;
    } catch (Exception e) {
      LOGGER.catching(e);
      throw new Exception("RetrieveDAGFromTaxonomies " + e.getMessage());
    }

  }
  
}
