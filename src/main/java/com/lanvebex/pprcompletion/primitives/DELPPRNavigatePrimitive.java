package com.lanvebex.pprcompletion.primitives;

import com.lanvebex.completion.service.InitDecoration;
import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.FiltersData;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.pprcompletion.services.common.DELPPRPrimitiveCommonServices;
import com.lanvebex.pprcompletion.services.navigate.DELPPRPrimitiveNavigateServices;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class DELPPRNavigatePrimitive
{
private static final XLogger LOGGER = XLoggerFactory.getXLogger(DELPPRNavigatePrimitive.class);

static
{
InitDecoration.getInstance().init();
}

/**
 * This public static method is used to navigate to MBOM from Process  
 * Return the NavigationSet of the navigated occurrences
 * 
 * @param iContext Context directly provided by the completion service framework when user did the action. 
 * 		  It contains environment data to reproduce the m1 context through getM1Context method
 * @param iProcessNavSet NavigationSet of selected tab from 3DXP CX, it should be non null as it is the input instance got
 * 		  from user action
 * @param iNavMode navigation mode, exactly 2 values: b_ComputeFromOperation, b_ComputeFromProduct
 * @return NavigationSet which contains real navigated Occurrence
 * @throws Exception
 */
public static NavigationSet I3DnavigateFromProcessToMBOM (final CompletionContext iContext, final NavigationSet iProcessNavSet, final boolean[] iNavMode) throws Exception
{
NavigationSet navSetRes = null;

try
	{
	// MBOM filters are stored under the "process" modeler key. Their absence is an error here,
	// whereas the expand primitives treat it as a no-op.
	FiltersData pprFiltersData = iContext.getFilters(DELPPRPrimitiveConstant.CONST_MODELER_MBOM);		//modeler = process

	Set<String> roots = null;
	if (null == pprFiltersData)
		{throw new Exception("No filter detected for MBOM!!!");}

	roots = pprFiltersData.getRoots();

	if(1 != roots.size()) 
		{throw new Exception("Multiroot not supported!!!");}

	Context m1Context = iContext.getM1Context();

	boolean b_ComputeFromOperation = false;
	boolean b_ComputeFromProduct = false;

	// The length check guards the two index reads below. A null array throws here and is wrapped
	// by the catch.
	if (2 !=  iNavMode.length)
		{throw new Exception("navMode doesn't contain 2 boolean arguments!!!");}

	b_ComputeFromOperation = iNavMode[0];
	b_ComputeFromProduct = iNavMode[1];
		
	if(b_ComputeFromOperation || b_ComputeFromProduct)
		{
        String priCxtRootPid = roots.iterator().next();
        if ((null != priCxtRootPid) && (!priCxtRootPid.isEmpty()))
        	{
        	String sCurConfiguration = null;
        	// If the root has no filter map, the configuration stays null and is passed on as
        	// null.
        	Map<String, String> filters = pprFiltersData.getFilters(priCxtRootPid);
        	if (null != filters)
        		{
        		sCurConfiguration = filters.get(DELPPRPrimitiveConstant.CONST_COMPILEDFORM); }
        	
        	List<List<String>> inputList = new ArrayList<List<String>>();
    		for (Occurrence occurrence : iProcessNavSet.getOccurrences()) {inputList.add(occurrence.getElementPids());}
        		
        	List<Deque<String>> navigatedList = new ArrayList<Deque<String>>();
        	DELPPRPrimitiveNavigateServices.NavigateFromProcessToMBOM( m1Context, priCxtRootPid, sCurConfiguration, inputList, b_ComputeFromOperation, b_ComputeFromProduct, navigatedList);
    		// The result is always built under the "process" modeler, whatever the input's modeler
    		// is.
    		navSetRes = DELPPRPrimitiveCommonServices.BuildNavigationSet		//modeler = process
            		(	DELPPRPrimitiveConstant.CONST_MODELER_MBOM,
            			navigatedList);
        	}
		}
	}
catch (Exception ex) 
	{
	LOGGER.catching(ex);
	throw new Exception("I3DnavigateFromProcessToMBOM " + ex.getMessage()); 
	}  

return navSetRes;
}
}
