/*
 * Finds, for a manufacturing item reference, an ancestor reference from which navigation reaches a
 * product occurrence, and lists every instance path from that ancestor down to the item.
 * RetrieveFirstUpperScopeMfgItemToPrd drives the work: one database query collects the parent
 * instance links, and BuildInfoParentNodeInstRef folds them into a map that alternates reference
 * and instance keys. RecursiveGetFirstUpperScopeMfgItemToPrd then climbs that map, asking
 * NavigationPrimitives for product occurrences, and RecursiveFindParentPathPId walks the same map
 * again to build the paths. Both recursions only read the map, and two string builders carry the
 * match from the first recursion to the second.
 */
package com.lanvebex.pprcompletion.services.scope;

import com.lanvebex.completion.service.NavigationPrimitives;
import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.pprcompletion.services.common.DELPPRPrimitiveCommonServices;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MapList;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class DELPPRPrimitiveScopeServices {

  private static final XLogger LOGGER = XLoggerFactory.getXLogger(DELPPRPrimitiveScopeServices.class);

  /**
   * These strings serve as select expressions in the query and also as the keys
   * BuildInfoParentNodeInstRef reads from each result row, so both uses must stay identical.
   */
  private static String CONST_INST_MFGITEMPID        = "to[DELFmiFunctionIdentifiedInstance].physicalid";
  private static String CONST_FROMREF_MFGITEMINSTPID = "to[DELFmiFunctionIdentifiedInstance].from.physicalid";
  private static String CONST_TOREF_MFGITEMINSTPID   = "to[DELFmiFunctionIdentifiedInstance].to.physicalid";
  
  /**
   * In the recursive call below, firstUpperScopeMfgItemPid receives the first element pid of one
   * product occurrence found, and closerMfgItemPid the ancestor manufacturing item reference itself.
   * Paths are collected only when an ancestor was found; otherwise lastOccurenceParentPath is left
   * unchanged.
   */
  public static void RetrieveFirstUpperScopeMfgItemToPrd(CompletionContext ctx, String mfgItemPid,
    StringBuilder firstUpperScopeMfgItemPid, List<Deque<String>> lastOccurenceParentPath) throws Exception {
    //1-investigate above
    //2-get first above mfgitem scope
    //3-find the last occurrences
    Context ctxt = ctx.getM1Context();
    // The query and map building come first because neither recursion touches the database; every
    // ancestor link must already be in the map.
    MapList mapListParentInstanceInfo = RetrieveInfoFromParentMfgItem(ctxt, mfgItemPid);
    Map<String,Set<String>> mapInstanceParent = new HashMap<>();
    BuildInfoParentNodeInstRef(mapListParentInstanceInfo,mapInstanceParent);
    StringBuilder closerMfgItemPid = new StringBuilder();
    RecursiveGetFirstUpperScopeMfgItemToPrd(ctx, mfgItemPid, mapInstanceParent, firstUpperScopeMfgItemPid, closerMfgItemPid);
    if (!firstUpperScopeMfgItemPid.toString().isEmpty()) {
      // The item itself is the starting tail, so each stored deque begins at the ancestor
      // reference and ends at mfgItemPid.
      Deque<String> tailContext = new LinkedList<>();
      tailContext.add(mfgItemPid);
    
      RecursiveFindParentPathPId(mfgItemPid,closerMfgItemPid.toString(),mapInstanceParent, tailContext, lastOccurenceParentPath);
    
    }
    
  }
 

  /**
   * Prepends one parent per branch and copies the deque before branching, so every distinct route
   * gets its own deque. With M→{I1}, I1→{P} and parentScopePId P, the tail [M] becomes [I1, M] and
   * then [P, I1, M], which is stored. Reaching parentScopePId ends that route even if more parents
   * lie above it.
   */
  private static void RecursiveFindParentPathPId(String tailNodePId, String parentScopePId,
    Map<String, Set<String>> mapInstanceParent, Deque<String> tailContext, List<Deque<String>> lastOccurenceParentPath) throws Exception {
    try {

      LOGGER.debug("------RecursiveFindParentPathPId---------");

      // A root reached on a route that misses parentScopePId has no entry and ends that route.
      Set<String> listParent = mapInstanceParent.getOrDefault(tailNodePId, new HashSet<String>());
      for (String currentNodePId : listParent) {
        Deque<String> context = new LinkedList<String>(tailContext);
        context.addFirst(currentNodePId);
        if (currentNodePId.equals(parentScopePId)) {
          lastOccurenceParentPath.add(context);
        }else {
          RecursiveFindParentPathPId(currentNodePId, parentScopePId,mapInstanceParent, context, lastOccurenceParentPath);
        }   
      }
      return;
    } catch (Exception e) {
      LOGGER.catching(e);
      throw new Exception("RecursiveFindParentPathPId " + e.getMessage());
    }
  }
  
  /**
   * Searches only while firstUpperScopeMfgItemPid is empty, which also stops sibling branches once a
   * match is made. Each level moves two hops, from a reference to its instances and then to their
   * parent references, because the map alternates instance and reference keys.
   */
  private static void RecursiveGetFirstUpperScopeMfgItemToPrd(CompletionContext ctx, String mfgItemPid,
    Map<String, Set<String>> mapInstanceParent,StringBuilder firstUpperScopeMfgItemPid,StringBuilder closerMfgItemPid) throws Exception {
    try {

      LOGGER.debug("------RecursiveGetFirstUpperScopeMfgItemToPrd---------");

      if (firstUpperScopeMfgItemPid.toString().isEmpty()) {
     
      Set<String> listAscendant = mapInstanceParent.get(mfgItemPid);
      if (null != listAscendant) {
        // collect the parents of each ascendant
        Set<String> listGrandAscendant = new HashSet<>();
        for (String mfgItemAscendant : listAscendant) {
         // Never null: BuildInfoParentNodeInstRef gives every instance it lists under a reference
         // a parent entry of its own.
         Set<String> listAscendantPerAsc = mapInstanceParent.get(mfgItemAscendant);
         for (String ascFromAsc : listAscendantPerAsc) {
          listGrandAscendant.add(ascFromAsc);
        }
      }
      
      for (String mfgItemAscendant : listGrandAscendant) {
        
        Deque<String>  pathDeque = new LinkedList<>();
        pathDeque.add(mfgItemAscendant);
        List<Deque<String>> listPath = new ArrayList<>();
        listPath.add(pathDeque);
        // Each candidate reference is tried alone as a one-node process path, and a candidate with
        // no product occurrences is skipped.
        Set<Occurrence> setOccurrences =NavigationPrimitives.navigateFromProcessToProduct(ctx,DELPPRPrimitiveCommonServices.BuildNavigationSet("process",listPath), 
          new boolean[] {true/*last occurrence*/,false, false/*to child*/ }).getOccurrences();
        if(1>setOccurrences.size()) {
          continue;
        }
        // The first candidate with occurrences records itself and the first element pid of one
        // non-null occurrence, then ends the loop.
        closerMfgItemPid.append(mfgItemAscendant);
        for (Occurrence occ : setOccurrences) {
          if (null!=occ) {
            // One product is kept: several appended ids would read as one unknown id.
            firstUpperScopeMfgItemPid.append(occ.getElementPids().get(0));
            break;
          }
          
        }

        break;
      }
      // The search climbs a level only when no candidate at this level matched, recursing into
      // each candidate in turn.
      if (firstUpperScopeMfgItemPid.toString().isEmpty()) {
        for (String mfgItemAscendant : listGrandAscendant) {
          
          RecursiveGetFirstUpperScopeMfgItemToPrd(ctx, mfgItemAscendant, mapInstanceParent,firstUpperScopeMfgItemPid,closerMfgItemPid);
          
        }
      
      }
    }
    }
    return;
  } catch (Exception e) {
    LOGGER.catching(e);
    throw new Exception("RecursiveGetFirstUpperScopeMfgItemToPrd " + e.getMessage());
  }
    
  }
  /**
   * Fetches the objects linked to the item through DELFmiFunctionIdentifiedInstance, walking
   * toward parents (getTo true, getFrom false). Each result row carries its instance pid and the
   * pids of that instance's from and to references. The item's own values for the same selects are
   * then added as one more row.
   */
  private static MapList RetrieveInfoFromParentMfgItem(Context ctxt, String mfgItemRefPId) throws Exception {
    MapList mapList = null;
    try {

      LOGGER.debug("------RetrieveInfoFromParentMfgItem---------");
      DomainObject mfgItemRef = new DomainObject(mfgItemRefPId);
      boolean getFrom = false;
      boolean getTo = true;
      
      StringList objectSelects = new StringList();
      String selectInstanceMfgItemPId = CONST_INST_MFGITEMPID;
      String selectFromRefMfgItemPId  = CONST_FROMREF_MFGITEMINSTPID;
      String selectToRefMfgItemPId    = CONST_TOREF_MFGITEMINSTPID;
      
      objectSelects.add(selectInstanceMfgItemPId);
      objectSelects.add(selectFromRefMfgItemPId);
      objectSelects.add(selectToRefMfgItemPId);
      mapList = mfgItemRef.getRelatedObjects(ctxt, "DELFmiFunctionIdentifiedInstance", "*",
        objectSelects, null, getTo, getFrom, (short) 0, null, null, 0);
      
      Map<String, String> mapCurrentMfg = mfgItemRef.getInfo(ctxt, objectSelects);
      mapList.add(mapCurrentMfg); //mfgItemRef where to[...]= null
      
      return mapList;
    } catch (Exception e) {
      LOGGER.catching(e);
      throw new Exception("RetrieveInfoFromParentMfgItem " + e.getMessage());
    }
  }
  private static void BuildInfoParentNodeInstRef(MapList mapListParentInstanceInfo,
    Map<String, Set<String>> mapInstRefParent) throws Exception {
    try {

      LOGGER.debug("------BuildInfoParentNodeInstRef---------");
      int nbrObj = mapListParentInstanceInfo.size();
      for (int idx = 0; idx < nbrObj; idx++) {

        String instPId = null;
        String refFromPId = null;
        String refToPId = null;
        Map<?, ?> mapInfo = (Map<?, ?>) mapListParentInstanceInfo.get(idx);
        if (null!=mapInfo.get(CONST_INST_MFGITEMPID)) {
          instPId = mapInfo.get(CONST_INST_MFGITEMPID).toString();
          refFromPId = mapInfo.get(CONST_FROMREF_MFGITEMINSTPID).toString();
          refToPId = mapInfo.get(CONST_TOREF_MFGITEMINSTPID).toString();
          if (!instPId.isEmpty() && !refFromPId.isEmpty() && !refToPId.isEmpty()) {
            Set<String> mapParent = mapInstRefParent.get(instPId);
            if (null == mapParent) {
              mapParent = new HashSet<>();
              mapInstRefParent.put(instPId, mapParent);
            }
            mapParent.add(refFromPId);
   
            Set<String> mapParent1 = mapInstRefParent.get(refToPId);
            if (null == mapParent1) {
              mapParent1 = new HashSet<>();
              mapInstRefParent.put(refToPId, mapParent1);
            }
            mapParent1.add(instPId);
          }
        }
      }
      return;
    } catch (Exception e) {
      LOGGER.catching(e);
      throw new Exception("BuildInfoParentNodeInstRef " + e.getMessage());
    }

  }

}
