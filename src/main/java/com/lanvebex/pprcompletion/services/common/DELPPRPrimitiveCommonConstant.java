/*
 * Collects string constants naming index attributes (ids, type, taxonomies, path, both link ends
 * and effectivity compiled form), index classes for production system, operation and production
 * planning references, and the character separating parts of a PID.
 */
package com.lanvebex.pprcompletion.services.common;

@SuppressWarnings("nls")
public class DELPPRPrimitiveCommonConstant {
	  //index atribut valueset
	  public static final String CONST_INDEX_ATTR_DID = "did";
	  public static final String CONST_INDEX_ATTR_PHYSICALID = "physicalid";
	  public static final String CONST_INDEX_ATTR_TYPE = "type";
	  public static final String CONST_INDEX_ATTR_TAXONOMIES = "taxonomies";
	  public static final String CONST_INDEX_ATTR_PATHSR = "pathsr";
	  /**
	   * Paired keys with from. and to. prefixes select the physical id at either end of a link
	   * rather than the object's own.
	   */
	  public static final String CONST_INDEX_ATTR_FROMPHYSICALID = "from.physicalid";
	  public static final String CONST_INDEX_ATTR_TOPHYSICALID = "to.physicalid";
	  public static final String CONST_INDEX_ATTR_COMPILEDFORM = "ro.PLMInstance.V_EffectivityCompiledForm";
	  //index class valueset
	  public static final String CONST_INDEX_CLASS_PRODSYSTEMREF = "DELLmiProductionSystemReference";
	  public static final String CONST_INDEX_CLASS_HEADEROPEREF = "DELLmiHeaderOperationReference";
	  public static final String CONST_INDEX_CLASS_GENERALOPEREF = "DELLmiGeneralOperationReference";
	  public static final String CONST_INDEX_CLASS_UNLOADOPEREF = "DELLmiUnloadingOperationReference";
	  public static final String CONST_INDEX_CLASS_MFGPRODUCTIONPLANNING = "MfgProductionPlanning";
	  //pid delimiter
	  public static final String CONST_DELIMITER_PID = "_";
}
