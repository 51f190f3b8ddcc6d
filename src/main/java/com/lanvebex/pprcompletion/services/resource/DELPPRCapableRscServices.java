package com.lanvebex.pprcompletion.services.resource;

import java.io.InputStream;
import java.util.Set;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Both overloads answer with a JSON object string, taking either a JSON parameter stream or a set
 * of reference ids as input.
 */
public class DELPPRCapableRscServices {
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(DELPPRCapableRscServices.class);
	private static int _modeODT = 0; 
	private static String _sODTNavigateIndex;
	private static final String CONST_ODT = "odt";
	private static String _sPatternName = "Connexion";
			
	public static String RetrieveCapableRscFromRscRef(Context context, InputStream jsonTypeMetaCapableRscInputStream) throws Exception {

		LOGGER.debug("------RetrieveCapableRscFromRscRef---------");

		String sJsonOutput = "{}";
			
		return sJsonOutput;
	}
	
	
	public static String RetrieveCapableRscFromRscRef(Context context, Set<String> setRefSourceScope) throws Exception {

		LOGGER.debug("------RetrieveCapableRscFromRscRef---------");

		String sJsonOutput = "{}";
			
		return sJsonOutput;
	}
}
