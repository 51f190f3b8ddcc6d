package com.lanvebex.pprcompletion.primitives;

import com.lanvebex.completion.service.InitDecoration;
import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.FiltersData;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.pprcompletion.services.common.DELPPRPrimitiveCommonServices;
import com.lanvebex.pprcompletion.services.scope.DELPPRPrimitiveScopeServices;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@SuppressWarnings("nls")
public class DELPPRScopePrimitive {
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(DELPPRScopePrimitive.class);
	
	static {
		//static initializer to handle decoration mapping
		InitDecoration.getInstance().init();
	}


	/**
	 * Main Primitive to retrieve from a mfg item the first upper scope product and corresponding
	 * process
	 * @param iContext - context to retrieve useful information to look up the upper scope
	 * @param iNavSet - set of occurrences to complete, i.e. the one MBOM occurrence whose first upper scope product and process are looked up
	 * @return the list of NavigationSets (product then process)
	 * @throws Exception - any exception in computation
	 */
	public static List<NavigationSet> getFirstUpperScopeFromMBOMToEBOM(CompletionContext iContext, NavigationSet iNavSet) throws Exception {
		List<NavigationSet> out = null;

		try {
			iContext.getM1Context();

			//navigation set here only support 1 occurrence
			Set<Occurrence> zeOccurrenceUnits = iNavSet.getOccurrences();
			// Exactly one occurrence is accepted. An empty or larger set fails here, and the catch
			// below rethrows it with the method-name prefix.
			if(1 != zeOccurrenceUnits.size()) {
				throw new Exception("mfg item navigation set size must be one!!!");
			}

			for(Occurrence zeOccurrenceUnit:zeOccurrenceUnits) {
				if(null != zeOccurrenceUnit) {
					//hence the physicalid is the last in occurrence pids
					List<String> iOccPids = zeOccurrenceUnit.getElementPids();
					// The last element pid is taken as the physical id. An empty pid list makes
					// get(-1) throw, and that exception is wrapped below.
					String iPhysicalid = iOccPids.get(iOccPids.size()-1);
					if(null != iPhysicalid) {
						StringBuilder sbTopPrdPid = new StringBuilder();
						List<Deque<String>> processUpperScopes = new ArrayList<Deque<String>>();
						DELPPRPrimitiveScopeServices.RetrieveFirstUpperScopeMfgItemToPrd(iContext, iPhysicalid, sbTopPrdPid, processUpperScopes);
						// An empty builder means no upper scope product was found. In that case
						// the method returns null and leaves every filter untouched.
						if(!sbTopPrdPid.toString().isEmpty()) {
							List<Deque<String>> productUpperScopes = new ArrayList<Deque<String>>();
							Deque<String> zeDeque = new LinkedList<String>();
							zeDeque.add(sbTopPrdPid.toString());
							productUpperScopes.add(zeDeque);
							NavigationSet prdNavSet = DELPPRPrimitiveCommonServices.BuildNavigationSet("product", productUpperScopes);
							NavigationSet procNavSet = DELPPRPrimitiveCommonServices.BuildNavigationSet(DELPPRPrimitiveConstant.CONST_MODELER_MBOM, processUpperScopes);
							out = new ArrayList<>();
							out.add(prdNavSet);
							out.add(procNavSet);
							
							//move the existing filters onto the new roots
							String filterProcessConfig = "";
							FiltersData zeFilter = iContext.getFilters(DELPPRPrimitiveConstant.CONST_MODELER_MBOM);
							if(null!=zeFilter) {
								Set<String> procKeys = zeFilter.getRoots();
								// Each pass overwrites the value, so with several roots only the
								// configuration read last is kept. Every process root is removed
								// either way.
								for(String procKey:procKeys) {
									Map<String, String> zeMap = zeFilter.getFilters(procKey);
									filterProcessConfig=zeMap.get(DELPPRPrimitiveConstant.CONST_COMPILEDFORM);
									if(null==filterProcessConfig) filterProcessConfig="";
									zeFilter.removeRoot(procKey);
								}
							}
							
							String filterPrdConfig = "";
							String filterPrdVolume = "";
							zeFilter = iContext.getFilters("product");
							if(null!=zeFilter) {
								Set<String> prdKeys = zeFilter.getRoots();
								// As with process, only the last root's configuration and volume
								// survive. A missing key becomes an empty string, not null.
								for(String prdKey:prdKeys) {
									Map<String, String> zeMap = zeFilter.getFilters(prdKey);
									filterPrdConfig=zeMap.get(DELPPRPrimitiveConstant.CONST_COMPILEDFORM);
									if(null==filterPrdConfig) filterPrdConfig="";
									filterPrdVolume=zeMap.get(DELPPRPrimitiveConstant.CONST_VOLUME);
									if(null==filterPrdVolume) filterPrdVolume="";
									zeFilter.removeRoot(prdKey);
								}
							}
							// The process filter is re-rooted on the mfg item pid and the product
							// filters on the new top product pid. Empty strings are written when
							// no previous value existed.
							iContext.setFilter(DELPPRPrimitiveConstant.CONST_MODELER_MBOM, iPhysicalid, DELPPRPrimitiveConstant.CONST_COMPILEDFORM, filterProcessConfig);
							iContext.setFilter("product", sbTopPrdPid.toString(), DELPPRPrimitiveConstant.CONST_COMPILEDFORM, filterPrdConfig);
							iContext.setFilter("product", sbTopPrdPid.toString(), DELPPRPrimitiveConstant.CONST_VOLUME, filterPrdVolume);

						}
					}
				}
			}

		} catch (Exception e) {
			LOGGER.catching(e);
			// Only the message is kept. The original exception type and cause are not chained.
			throw new Exception("GetFirstUpperScopeMfgItemToPrd " + e.getMessage());
		}

		return out;
	}
}
