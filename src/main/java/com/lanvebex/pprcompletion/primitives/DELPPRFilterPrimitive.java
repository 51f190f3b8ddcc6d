package com.lanvebex.pprcompletion.primitives;

import com.lanvebex.completion.service.Dump;
import com.lanvebex.completion.service.FilterServices;
import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.FiltersData;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.pprcompletion.services.filter.DELPPRPrimitiveFilterServices;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class DELPPRFilterPrimitive
{
private static final XLogger LOGGER = XLoggerFactory.getXLogger(DELPPRFilterPrimitive.class);

private static String CompletionServicesTraces = System.getenv().get("CompletionServicesTraces");

/**
 * eReplace is the only mode. A null mode fails every check below, so the call silently changes
 * nothing.
 */
public static enum VolumeMode {eReplace}
	
/**
 * This public static method is used to generate volume V2 JSON based on selected mesh from product EBOM or MBOM
 * 
 * @param iContext Context directly provided by the completion service framework when user did the action. 
 * @param iNavSet NavigationSet of selected mesh from product EBOM or MBOM, , specified in manifest, the value should be:
 *        parameter value="product" or "process"
 * @param iDistance distance radius of proximity search
 * @param iMode 	replace mode (only mode for modifying volume)
 *                    -> eReplace means volume V2 JSON generate from the selected mesh and construct search volume V2 will replace 
 *                    the existing search volume V2 (load context, open volume panel, select bodies, run primitive)
 * @throws Exception
 */
public static void ModifyContextWithProximityVolume (final CompletionContext iContext, final NavigationSet iNavSet, final double iDistance, final VolumeMode iMode) throws Exception               
{          																			
try 
{                                 
if ((null != CompletionServicesTraces) && (CompletionServicesTraces.equals("1")))
	{Dump.dumpNavigationSet (iContext, iNavSet, " -------Input EBOM: ");}

	// An empty selection is rejected before any filter data is read.
	if(iNavSet.getOccurrences().size() <= 0)
		{throw new Exception("ModifyContextWithProximityVolume: EBOM occurrence is empty!!!");}

	// The volume is always written to the "product" filters, even when the selection comes from
	// the process tab.
	FiltersData pprFiltersData = iContext.getFilters("product"); 
	if (null != pprFiltersData) 
	{
    Set<String> productRoots = pprFiltersData.getRoots();
    if(1 != productRoots.size()) {throw new Exception("Multiroot context product not supported!!!");}
    String productRootPid = productRoots.iterator().next();

    if (VolumeMode.eReplace == iMode)
    	{
    	// The JSON is built from the compacted selection. If it is null, the existing volume
    	// filter is left as it is.
    	String volumeV2 = DELPPRPrimitiveFilterServices.GenerateJsonProximitySearch(FilterServices.compact(iNavSet), iDistance);

    	if (null != volumeV2)
    		{
    		// Overwrites any volume filter already set on the product root.
    		pprFiltersData.setFilter(productRootPid, DELPPRPrimitiveConstant.CONST_VOLUME, volumeV2);
    		if ((null != CompletionServicesTraces) && (CompletionServicesTraces.equals("1")))
    			{System.out.println(LocalDate.now() + " " + LocalTime.now() + " -------Volume V2: " + volumeV2);}
    		}
    	}
	}
} 
catch (Exception ex) 
	{
	LOGGER.catching(ex);
	throw new Exception("ModifyContextWithProximityVolume " + ex.getMessage()); 
	}                          
}
/**
 * This public static method is used to generate volume V2 JSON based on bounding box encompassing selected mesh from product EBOM or MBOM
 * 
 * @param iContext Context directly provided by the completion service framework when user did the action. 
 * @param iNavSet NavigationSet of selected mesh from product EBOM or MBOM, , specified in manifest, the value should be:
 *        parameter value="product" or "process"
 * @param iOffset offset value added to enlarged the bounding volume box
 * @param iMode 	replace mode (only mode for modifying volume)
 *                    -> eReplace means volume V2 JSON generate from the selected mesh and construct search volume V2 will replace 
 *                    the existing search volume V2 (load context, open volume panel, select bodies, run primitive)
 * @throws Exception
 */
public static void ModifyContextWithBoundingBoxVolume (final CompletionContext iContext, final NavigationSet iNavSet, final double iOffset, final VolumeMode iMode) throws Exception               
{          																			
try 
{                                 
if ((null != CompletionServicesTraces) && (CompletionServicesTraces.equals("1")))
	{Dump.dumpNavigationSet (iContext, iNavSet, " -------Input: ");}

FiltersData pprFiltersData = iContext.getFilters("product"); 
if (null != pprFiltersData) 
	{
    Set<String> productRoots = pprFiltersData.getRoots();
    if(1 != productRoots.size()) {throw new Exception("Multiroot context product not supported!!!");}
    String productRootPid = productRoots.iterator().next();

    if (VolumeMode.eReplace == iMode)
        {
    	//Check if the input compact NavigationSet has only one root
    	if(1 != FilterServices.compact(iNavSet).getRootPhysicalIds().size()) 
    		{throw new Exception("Several root detected from the input navigationSet, it is not supported!!!");}
        Context m1Context = iContext.getM1Context();
    	Set<Occurrence> occurrenceList = iNavSet.getOccurrences();  								// List of selected occurrences by user
    	List<Deque<String>> occurrenceDequeList = new ArrayList<>();   								// List of queues of occurrences
    	for(Occurrence occurrence : occurrenceList)
        	{
    		List<String> pids = occurrence.getElementPids();
    		// The pid path is copied in order, so the head of the deque is the first pid of the
    		// occurrence path.
    		Deque<String> dq = new LinkedList<String>();
    		for(String pid : pids) {dq.add(pid);}
    		occurrenceDequeList.add(dq);
        	}

    	JsonObjectBuilder boundingBox = Json.createObjectBuilder();
    	// GenerateJsonFromBoundingBox fills the builder passed in.
    	DELPPRPrimitiveFilterServices.GenerateJsonFromBoundingBox(m1Context, occurrenceDequeList, iOffset, boundingBox);
    	String volumeV2 = boundingBox.build().toString();
    	// A length over 2 rejects "{}", the string an empty builder produces, so an empty box
    	// never replaces the existing volume.
    	if ((null != volumeV2)  && (!volumeV2.isEmpty()) && (volumeV2.length() > 2))
        	{
        	pprFiltersData.setFilter(productRootPid, DELPPRPrimitiveConstant.CONST_VOLUME, volumeV2);
        	if ((null != CompletionServicesTraces) && (CompletionServicesTraces.equals("1")))
        		{System.out.println(LocalDate.now() + " " + LocalTime.now() + " -------Volume V2: " + volumeV2);}
        	}
        }
	}
} 
catch (Exception ex) 
	{
	LOGGER.catching(ex);
	throw new Exception("ModifyContextWithBoundingBoxVolume " + ex.getMessage()); 
	}                          
}
}
