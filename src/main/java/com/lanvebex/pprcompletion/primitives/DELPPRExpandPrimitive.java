package com.lanvebex.pprcompletion.primitives;

import com.lanvebex.completion.service.Dump;
import com.lanvebex.completion.service.InitDecoration;
import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.FiltersData;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.pprcompletion.services.common.DELPPRPrimitiveCommonServices;
import com.lanvebex.pprcompletion.services.expand.DELPPRPrimitiveExpandServices;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class DELPPRExpandPrimitive
{
private static final XLogger LOGGER = XLoggerFactory.getXLogger(DELPPRExpandPrimitive.class);

/**
 * Read once when the class loads. Tracing is on only when the value is exactly "1".
 */
private static String CompletionServicesTraces = System.getenv().get( "CompletionServicesTraces" );

static
{
// Runs once per class load, before any expand primitive can be called.
InitDecoration.getInstance().init();
}
/**
 * This public static method is used to expand products with respect to the context. 
 * Return the NavigationSet resulting of the expand operation
 * 
 * @param iContext Context directly provided by the completion service framework when user did the action. 
 * 		  It contains environment data to reproduce the m1 context through getM1Context method
 * @param iEbomNavSet EBOM NavigationSet from 3DXP CX, it should be non null as it is the input instance got
 * 		  from user action
 * @param iExpandLevel expand level, good approximation of infinity should be 2147483647 (also java Integer.MAX_VALUE)
 * 		  0 = no expand. 1 =  expand first level...
 * @throws Exception 
 */
public static NavigationSet I3DexpandEBOM (final CompletionContext iContext, final NavigationSet iEbomNavSet, final int iExpandLevel) throws Exception
{                                                                      
// Stays null when the context has no "product" filter data.
NavigationSet res = null;                                                             
// Placed before the try, so a failure while dumping the input is not wrapped with the method-name
// prefix.
if ((null != CompletionServicesTraces) && (CompletionServicesTraces.equals("1")))
	{
	System.out.println(LocalDate.now() + " " + LocalTime.now() + " ------- Start I3DexpandEBOM");
	Dump.dumpNavigationSet (iContext, iEbomNavSet, " -------Input EBOM: ");
	}
try 
{
	Context m1Context = iContext.getM1Context();
	FiltersData ebomFiltersData = iContext.getFilters("product");

	if (null != ebomFiltersData)
	{
	Set<String> ebomRoots = ebomFiltersData.getRoots();

		// Only the first root's filters are used, so more than one root is rejected rather than
		// partly ignored.
		if(1 != ebomRoots.size()) 
			{throw new Exception("Multiroot context product not supported!!!");}
	
	List<List<String>> pidsNavSet = new ArrayList<List<String>>();
	
	// Each occurrence contributes its full element pid path as one entry. The order follows the
	// iteration of the occurrence set.
	for (Occurrence occurrence : iEbomNavSet.getOccurrences()) {pidsNavSet.add(occurrence.getElementPids());}
			
    String ebomRootPid = ebomRoots.iterator().next();														//Product root 
    String ebomConfiguration = ebomFiltersData.getFilter(ebomRootPid, DELPPRPrimitiveConstant.CONST_COMPILEDFORM);
    String ebomVolumeFilter = ebomFiltersData.getFilter(ebomRootPid, DELPPRPrimitiveConstant.CONST_VOLUME);
    String ebomFilterId = ebomFiltersData.getFilter(ebomRootPid, DELPPRPrimitiveConstant.CONST_WEBFILTERID);
    
    if ((null != CompletionServicesTraces) && (CompletionServicesTraces.equals("1")))
    	{
    	System.out.println(LocalDate.now() + " " + LocalTime.now() + " ------- NavSetPrd: " + pidsNavSet.toString());
		System.out.println(LocalDate.now() + " " + LocalTime.now() + " ------- RootPrd: " + ebomRootPid);
		System.out.println(LocalDate.now() + " " + LocalTime.now() + " ------- WebFilterPrd: " + ebomFilterId);
		System.out.println(LocalDate.now() + " " + LocalTime.now() + " ------- CompiledFormPrd: " + ebomConfiguration);
		System.out.println(LocalDate.now() + " " + LocalTime.now() + " ------- VolumeFilterV2: " + ebomVolumeFilter);
    	}
    
    List<Deque<String>> pidsExpand = new ArrayList<Deque<String>>();
    
    // With no input occurrences, Expand is skipped and an empty navigation set is returned, not
    // null.
    if (pidsNavSet.size() > 0)
		{	
		// iExpandLevel is passed through unchecked. 0 means no expand and Integer.MAX_VALUE means
		// the full depth.
		DELPPRPrimitiveExpandServices.Expand(m1Context, DELPPRPrimitiveCommonServices.PPRPrimitiveType.eProduct, pidsNavSet, ebomFilterId, ebomConfiguration, ebomVolumeFilter, iExpandLevel,pidsExpand);
		}
	    
	// The result is built under the input's modeler name, so it stays in the same tab as the
	// input.
	res = DELPPRPrimitiveCommonServices.BuildNavigationSet(iEbomNavSet.getModelerName(),pidsExpand);
	
	if ((null != CompletionServicesTraces) && (CompletionServicesTraces.equals("1")))
		{Dump.dumpNavigationSet (iContext, res, " -------Response I3DexpandEBOM: ");}
	}
} 
catch (Exception ex) 
	{
	LOGGER.catching(ex);
	throw new Exception("I3DexpandEBOM " + ex.getMessage());
	}

// Reached only on success, because the catch always rethrows.
if ((null != CompletionServicesTraces) && (CompletionServicesTraces.equals("1")))
	{System.out.println(LocalDate.now() + " " + LocalTime.now() + "------- End I3DexpandEBOM");}

return res;
}
/**
 * This public static method is used to expand the MBOM with respect to the context. 
 * Return the NavigationSet resulting of the expand operation
 * 
 * @param iContext Context directly provided by the completion service framework when user did the action. 
 * 		  It contains environment data to reproduce the m1 context through getM1Context method
 * @param iMbomNavSet MBOM NavigationSet from 3DXP CX, it should be non null as it is the input instance got
 * 		  from user action
 * @param iExpandLevel expand level, good approximation of infinity should be 2147483647 (also java Integer.MAX_VALUE)
 * 		  0 = no expand. 1 =  expand first level...
 * @throws Exception 
 */
public static NavigationSet I3DexpandMBOM (final CompletionContext iContext, final NavigationSet iMbomNavSet, final int iExpandLevel) throws Exception
{                                                                      
NavigationSet res = null;                                                             
if ((null != CompletionServicesTraces) && (CompletionServicesTraces.equals("1")))
	{
	System.out.println(LocalDate.now() + " " + LocalTime.now() + " ------- Start I3DexpandMBOM");
	Dump.dumpNavigationSet (iContext, iMbomNavSet, " -------Input MBOM: ");
	}
try 
{
	Context m1Context = iContext.getM1Context();
	// MBOM filters are stored under the "process" modeler key.
	FiltersData mbomFiltersData = iContext.getFilters(DELPPRPrimitiveConstant.CONST_MODELER_MBOM);

	if (null != mbomFiltersData)
	{
	Set<String> mbomRoots = mbomFiltersData.getRoots();
	if(1 != mbomRoots.size()) 
		{throw new Exception("Multiroot context MBOM not supported!!!");}

	List<List<String>> pidsNavSet = new ArrayList<List<String>>();
	
	for (Occurrence occurrence : iMbomNavSet.getOccurrences()) {pidsNavSet.add(occurrence.getElementPids());}
			
    String mbomRootPid = mbomRoots.iterator().next();														//MBOM root 
    String mbomConfiguration = mbomFiltersData.getFilter(mbomRootPid, DELPPRPrimitiveConstant.CONST_COMPILEDFORM);
    String mbomFilterId = mbomFiltersData.getFilter(mbomRootPid, DELPPRPrimitiveConstant.CONST_WEBFILTERID);

    if ((null != CompletionServicesTraces) && (CompletionServicesTraces.equals("1")))
    	{
    	System.out.println(LocalDate.now() + " " + LocalTime.now() + " ------- NavSetMBOM: " + pidsNavSet.toString());
    	System.out.println(LocalDate.now() + " " + LocalTime.now() + " ------- RootMBOM: " + mbomRootPid);
    	System.out.println(LocalDate.now() + " " + LocalTime.now() + " ------- WebFilterMBOM: " + mbomFilterId);
    	System.out.println(LocalDate.now() + " " + LocalTime.now() + " ------- CompiledFormMBOM: " + mbomConfiguration);
    	}

    List<Deque<String>> pidsExpand = new ArrayList<Deque<String>>();
    
    if (pidsNavSet.size() > 0)
		{	
		// No volume filter is passed for the MBOM; only the web filter id and the compiled
		// configuration apply.
		DELPPRPrimitiveExpandServices.Expand(m1Context, DELPPRPrimitiveCommonServices.PPRPrimitiveType.eMfgItem, pidsNavSet, mbomFilterId, mbomConfiguration, null, iExpandLevel,pidsExpand);
		}
	    
	res = DELPPRPrimitiveCommonServices.BuildNavigationSet(iMbomNavSet.getModelerName(),pidsExpand);
	}
} 
catch (Exception ex) 
	{
	LOGGER.catching(ex);
	// The message is prefixed with the method name. The original exception is only logged here.
	throw new Exception("I3DexpandMBOM " + ex.getMessage());
	}

return res;
}

/**
 * This public static method is used to expand process hierarchy with respect to the context. 
 * Return the NavigationSet resulting of the expand operation
 * 
 * @param iContext Context directly provided by the completion service framework when user did the action. 
 * 		  It contains environment data to reproduce the m1 context through getM1Context method
 * @param iProcessNavSet NavigationSet of selected tab which is loaded in 3DXP CX
 * @param iExpandLevel expand level, good approximation of infinity should be 2147483647 (also java Integer.MAX_VALUE)
 * 		  0 = no expand. 1 =  expand first level...
 * @throws Exception 
 */
public static NavigationSet I3DexpandSystem (final CompletionContext iContext, final NavigationSet iProcessNavSet, final int iExpandLevel) throws Exception
{                                                                      
NavigationSet res = null;                                                             
if ((null != CompletionServicesTraces) && (CompletionServicesTraces.equals("1")))
	{
	System.out.println(LocalDate.now() + " " + LocalTime.now() + " ------- Start I3DexpandSystem");
	Dump.dumpNavigationSet (iContext, iProcessNavSet, " -------Input System: ");
	}
try 
{
	Context m1Context = iContext.getM1Context();
	// Unlike the EBOM and MBOM expands, the filters are looked up by the input's own modeler name,
	// not by a fixed key.
	FiltersData processFiltersData = iContext.getFilters(iProcessNavSet.getModelerName());

	if (null != processFiltersData)
	{
	Set<String> processRoots = processFiltersData.getRoots();
	if(1 != processRoots.size()) 
		{throw new Exception("Multiroot context Process not supported!!!");}

	List<List<String>> pidsNavSet = new ArrayList<List<String>>();
	
	for (Occurrence occurrence : iProcessNavSet.getOccurrences()) {pidsNavSet.add(occurrence.getElementPids());}
			
    String processRootPid = processRoots.iterator().next();
    String processConfiguration = processFiltersData.getFilter(processRootPid, DELPPRPrimitiveConstant.CONST_COMPILEDFORM);
    // Read only for tracing; the expand below receives null as the web filter id.
    String processFilterId = processFiltersData.getFilter(processRootPid, DELPPRPrimitiveConstant.CONST_WEBFILTERID);

    if ((null != CompletionServicesTraces) && (CompletionServicesTraces.equals("1")))
    	{
    	System.out.println(LocalDate.now() + " " + LocalTime.now() + " ------- NavSetPrcs: " + pidsNavSet.toString());
    	System.out.println(LocalDate.now() + " " + LocalTime.now() + " ------- RootPrcs: " + processRootPid);
    	System.out.println(LocalDate.now() + " " + LocalTime.now() + " ------- WebFilterPrcs: " + processFilterId);
    	System.out.println(LocalDate.now() + " " + LocalTime.now() + " ------- CompiledFormPrcs: " + processConfiguration);
    	}

    List<Deque<String>> pidsExpand = new ArrayList<Deque<String>>();
    
    if (pidsNavSet.size() > 0)
		{	
		// Only the compiled configuration constrains the process expand; the web filter and the
		// volume are both null.
		DELPPRPrimitiveExpandServices.Expand(m1Context, DELPPRPrimitiveCommonServices.PPRPrimitiveType.eProcess, pidsNavSet, null, processConfiguration, null, iExpandLevel,pidsExpand);
		}
	    
	res = DELPPRPrimitiveCommonServices.BuildNavigationSet(iProcessNavSet.getModelerName(),pidsExpand);
	}
} 
catch (Exception ex) 
	{
	LOGGER.catching(ex);
	// The message is prefixed with the method name. The original exception is only logged here.
	throw new Exception("I3DexpandSystem " + ex.getMessage());
	}

return res;
}

}
