/*
 * Computes the 3D context for a user's MBOM selection. The single static entry point reads the
 * EBOM and MBOM filters from the completion context and passes the EBOM root, the selected install
 * paths and the filter strings to DELPPRContext3DServices.GetContext3D. It then wraps the two
 * pid-path lists that call fills into EBOM and MBOM navigation sets. The static initializer runs
 * InitDecoration when the class loads, before the entry point can run. When the environment
 * variable CompletionServicesTraces equals "1", inputs, filter values and results are also printed
 * to standard output.
 */
package com.lanvebex.pprcompletion.primitives;

import com.lanvebex.completion.service.Dump;
import com.lanvebex.completion.service.InitDecoration;
import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.FiltersData;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.i3dx.completion.factory.NavigationSetFactory;
import com.lanvebex.pprcompletion.services.common.DELPPRPrimitiveCommonServices;
import com.lanvebex.pprcompletion.services.context3d.DELPPRContext3DServices;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class DELPPRContext3DPrimitive
{
private static final XLogger LOGGER = XLoggerFactory.getXLogger(DELPPRContext3DPrimitive.class);
/**
 * Read once when the class loads and null when the variable is unset, so every trace check tests
 * for null before comparing with "1".
 */
private static String CompletionServicesTraces = System.getenv().get( "CompletionServicesTraces" );

static
{
InitDecoration.getInstance().init();
}
/**
 * This public static method is used to retrieve the 3DCONTEXT from EBOM and MBOM context. 
 * Return a list of NavigationSet, the 3DCONTEXT associated with input EBOM NavigationSet and 
 * the 3DCONTEXT associated with input selected MBOM
 * 
 * @param iContext Context directly provided by the completion service framework when user did the action. 
 * 		  It contains environment data to reproduce the m1 context through getM1Context method
 * @param iEbomNavSet EBOM NavigationSet from 3DXP CX, it should be non null as it is the input instance got
 * 		  from user action
 * @param iMbomNavSet MBOM NavigationSet from 3DXP CX, it should be non null as it is the input instance got
 * 		  from user action
 * @param iSelectedMbomNavSet NavigationSet of selected tab (MBOM), specified in manifest, the value should be:
 *        parameter value="process"
 * @throws Exception 
 */
public static List<NavigationSet> I3DRetrieveContext (final CompletionContext iContext,
																		final NavigationSet iEbomNavSet,
																		final NavigationSet iMbomNavSet,
																		final NavigationSet iSelectedMbomNavSet) throws Exception
{                                                                      
// Stays null when the EBOM or MBOM filters are missing, because the whole computation is then
// skipped and null is returned.
List<NavigationSet> res = null;                                                             

try 
{
LOGGER.debug("------I3DRetrieveContext---------");
if ((null != CompletionServicesTraces) && (CompletionServicesTraces.equals("1")))
	{
		System.out.println(LocalDate.now() + " " + LocalTime.now() + " -------Start I3DRetrieveContext---------");
		Dump.dumpNavigationSet (iContext, iEbomNavSet, " -------Input EBOM: ");
		Dump.dumpNavigationSet (iContext, iMbomNavSet, " -------Input MBOM: ");
		Dump.dumpNavigationSet (iContext, iSelectedMbomNavSet, " -------Input selected MBOM: ");
	}

	Context m1Context = iContext.getM1Context();
	FiltersData ebomFiltersData = iContext.getFilters("product");
    FiltersData mbomFiltersData = iContext.getFilters(DELPPRPrimitiveConstant.CONST_MODELER_MBOM);
    if ((null != ebomFiltersData) && (null != mbomFiltersData))
    {
    Set<String> ebomRoots = ebomFiltersData.getRoots();
    Set<String> mbomSelectRoots = mbomFiltersData.getRoots();
	// The install paths come from the selected MBOM occurrences; iMbomNavSet itself only supplies
	// a modeler name.
	Set<Occurrence> selectOccurrence = iSelectedMbomNavSet.getOccurrences();
        
	// Each filter set must have exactly one root, because only the first root of each is read
	// below; zero roots also fails here.
	if((1 != ebomRoots.size()) || (1 != mbomSelectRoots.size()))
		{throw new Exception("Multiroot context product or MBOM not supported!!!");}

	// Rejects an empty MBOM selection before any filter lookup or service call.
	if(0 >= selectOccurrence.size())
		{throw new Exception("No MBOM has been selected!!!");}

       	String ebomRootPid = ebomRoots.iterator().next();														//Product root

        String ebomConfiguration = ebomFiltersData.getFilter(ebomRootPid, DELPPRPrimitiveConstant.CONST_COMPILEDFORM);
        String ebomVolumeFilter = ebomFiltersData.getFilter(ebomRootPid, DELPPRPrimitiveConstant.CONST_VOLUME);
        String ebomFilterId = ebomFiltersData.getFilter(ebomRootPid, DELPPRPrimitiveConstant.CONST_WEBFILTERID);
        
        // The 3D context is computed only when the EBOM root has a non-empty volume filter or a
        // non-empty web filter id. Otherwise the else branch returns an empty EBOM set and the
        // selection unchanged.
        if(((null != ebomVolumeFilter) && !ebomVolumeFilter.isEmpty()) || ((null != ebomFilterId) && (!ebomFilterId.isEmpty())))
        {
        String mbomModeler = iMbomNavSet.getModelerName();
		String mbomRootPid = mbomSelectRoots.iterator().next();													//MBOM Root
        String mbomConfiguration = mbomFiltersData.getFilter(mbomRootPid, DELPPRPrimitiveConstant.CONST_COMPILEDFORM);

		LOGGER.debug("Root ebom pid: {}",ebomRootPid);
		LOGGER.debug("Web filter pid: {}",ebomFilterId);
		LOGGER.debug("CompiledForm ebom: {}",ebomConfiguration);
		LOGGER.debug("Volume filter: {}",ebomVolumeFilter);
		LOGGER.debug("Root mbom pid: {}",mbomRootPid);
		LOGGER.debug("CompiledForm mbom: {}",mbomConfiguration);

		if ((null != CompletionServicesTraces) && (CompletionServicesTraces.equals("1")))
			{
			System.out.println(LocalDate.now() + " " + LocalTime.now() + " -------Root ebom pid: " + ebomRootPid);
			System.out.println(LocalDate.now() + " " + LocalTime.now() + " -------WebFilter ebom: " + ebomFilterId);
			System.out.println(LocalDate.now() + " " + LocalTime.now() + " -------CompiledForm ebom: " + ebomConfiguration);
			System.out.println(LocalDate.now() + " " + LocalTime.now() + " -------VolumeV2 filter: " + ebomVolumeFilter);
			System.out.println(LocalDate.now() + " " + LocalTime.now() + " -------Web filter: " + ebomFilterId);
			System.out.println(LocalDate.now() + " " + LocalTime.now() + " -------Root mbom pid: " + mbomRootPid);
			System.out.println(LocalDate.now() + " " + LocalTime.now() + " -------CompiledForm mbom: " + mbomConfiguration);
			}
		
		// A set, so selected occurrences with identical pid paths collapse into one install path.
		Set<List<String>> installPath = new HashSet<>();
		for (Occurrence occurrence : selectOccurrence) {installPath.add(occurrence.getElementPids()); LOGGER.debug("Install path pid: {}",occurrence.getElementPids().toString());}

		if ((null != CompletionServicesTraces) && (CompletionServicesTraces.equals("1")))
			{System.out.println(LocalDate.now() + " " + LocalTime.now() + " -------Install path pid: " + installPath.toString());}

		List<String> ebomPidRootList = new ArrayList<String>();
		ebomPidRootList.add(ebomRootPid);
		// prdSelect is passed as null; outputPids and outputPidsMbom start empty and are filled by
		// GetContext3D.
		String prdSelect = null;
		List<Deque<String>> outputPids = new ArrayList<Deque<String>>();
		List<Deque<String>> outputPidsMbom = new ArrayList<Deque<String>>();
		
		DELPPRContext3DServices.GetContext3D (m1Context,
											ebomPidRootList,
											installPath,
											ebomFilterId,
											prdSelect,
											ebomConfiguration,
											mbomConfiguration,
											ebomVolumeFilter,
											outputPids,
											outputPidsMbom);
			
	// Results are wrapped under the modeler names of the inputs, so the EBOM set keeps the EBOM
	// modeler and the MBOM set keeps the MBOM modeler.
	NavigationSet ebomNavSet = DELPPRPrimitiveCommonServices.BuildNavigationSet(iEbomNavSet.getModelerName(),outputPids);
	NavigationSet mbomNavSet = DELPPRPrimitiveCommonServices.BuildNavigationSet(iMbomNavSet.getModelerName(),outputPidsMbom);
	
	if ((null != CompletionServicesTraces) && (CompletionServicesTraces.equals("1")))
	{
	Dump.dumpNavigationSet (iContext, ebomNavSet, LocalDate.now() + " " + LocalTime.now() + "  -------Response I3DRetrieveContext EBOM: ");
	Dump.dumpNavigationSet (iContext, mbomNavSet, LocalDate.now() + " " + LocalTime.now() + "  -------Response I3DRetrieveContext MBOM: ");
	}
		
        // The caller receives a two-element list: index 0 is the EBOM context and index 1 is the
        // MBOM context.
        res = new ArrayList<>();
        res.add(ebomNavSet);
        res.add(mbomNavSet);
        }
        else
        {
        // Without a volume or web filter, index 0 is an empty EBOM set and index 1 is the selected
        // MBOM set passed back as given.
        List<Occurrence> occurrenceList = new ArrayList<>();
        NavigationSet ebomNavSet =  NavigationSetFactory.buildNavigationSetFromListOfOccurrences(iEbomNavSet.getModelerName(), occurrenceList);
  
        res = new ArrayList<>();
        res.add(ebomNavSet);
        res.add(iSelectedMbomNavSet);
        
        if ((null != CompletionServicesTraces) && (CompletionServicesTraces.equals("1")))
        		{System.out.println(LocalDate.now() + " " + LocalTime.now() + " -------No Volume V2 or V1 detected --> I3DRetrieveContext will do nothing!!!");}
        }
    }
} 
catch (Exception ex) 
	{
	// Any failure, including the checks above, is logged and rethrown as a new Exception carrying
	// only the message, prefixed with the method name.
	LOGGER.catching(ex);
	throw new Exception("I3DRetrieveContext " + ex.getMessage()); 
	}

// The end trace prints only on normal return, since the catch block always rethrows.
if ((null != CompletionServicesTraces) && (CompletionServicesTraces.equals("1")))
{System.out.println(LocalDate.now() + " " + LocalTime.now() + "-------End I3DRetrieveContext---------");}

return res;
}

}
