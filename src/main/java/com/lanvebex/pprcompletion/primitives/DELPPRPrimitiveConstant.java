/*
 * Holds the filter keys read through FiltersData.getFilter and the modeler name passed to
 * getFilters for the MBOM; the string resource name is the only public constant.
 */
package com.lanvebex.pprcompletion.primitives;

public class DELPPRPrimitiveConstant
{
protected static final String CONST_COMPILEDFORM = "configuration"; 
protected static final String CONST_VOLUME = "volume";   
protected static final String CONST_MODELER_MBOM = "process";   
protected static final String CONST_VOLUMEV1 = "volumeV1";  
protected static final String CONST_WEBFILTERID = "advancedFilterId";  
public static final String CONST_NLSFILE = "emxDELJPPRCompletionPrimitivesStringResource";
}
