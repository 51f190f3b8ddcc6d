package com.lanvebex.pprcompletion.primitives;

import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.pprcompletion.services.common.DELPPRPrimitiveCommonServices;
import com.lanvebex.pprcompletion.services.pprsession.DELPPRSessionServices;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@SuppressWarnings("nls")
public class DELPPRSessionPrimitive {
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(DELPPRSessionPrimitive.class);

	/**
	 * Main Primitive to retrieve a session objects graph for a specific scope to expand
	 * @param iContext - context to retrieve useful information to perform the expand
	 * @param iNavSet - set of occurrences to complete, i.e. the one occurrence to expand to retrieve the tree
	 * @return the final NavigationSet after 1 step expand
	 * @throws Exception - any exception in computation
	 */
	public static NavigationSet I3DexpandPPR(CompletionContext iContext, NavigationSet iNavSet) throws Exception {
		
		NavigationSet out = null;

		try {
			LOGGER.debug("------I3DexpandPPR---------");
			Context iM1Ctx = iContext.getM1Context();

			//navigation set here only support 1 occurrence
			Set<Occurrence> zeOccurrenceUnits = iNavSet.getOccurrences();
			// Exactly one occurrence is accepted. The error text is read from the resource bundle
			// in the session locale.
			if(1 != zeOccurrenceUnits.size()) {
				throw new Exception(DELPPRPrimitiveCommonServices.GetProperty(iM1Ctx, DELPPRPrimitiveConstant.CONST_NLSFILE, "emxExpandPPR.error.pprparametersize"));
			}

			for(Occurrence zeOccurrenceUnit:zeOccurrenceUnits) {
				if(null != zeOccurrenceUnit) {
					//hence the physicalid is the last in occurrence pids
					List<String> iOccPids = zeOccurrenceUnit.getElementPids();
					// The last element pid is taken as the physical id to expand.
					String iPhysicalid = iOccPids.get(iOccPids.size()-1);
					if(null != iPhysicalid) {
						List<Deque<String>> iListOfOcc = new ArrayList<Deque<String>>();
						// ExpandPPR fills iListOfOcc. The resulting set keeps the modeler name of
						// the incoming set.
						DELPPRSessionServices.ExpandPPR(iM1Ctx, iPhysicalid, iListOfOcc);
						//now build navigation set
						out = DELPPRPrimitiveCommonServices.BuildNavigationSet(iNavSet.getModelerName(), iListOfOcc);
					}
				}
			}

		} catch (Exception e) {
			LOGGER.catching(e);
			throw new Exception("I3DexpandPPR " + e.getMessage());
		}

		// Stays null when the occurrence or its last pid is null.
		return out;
	}
}
