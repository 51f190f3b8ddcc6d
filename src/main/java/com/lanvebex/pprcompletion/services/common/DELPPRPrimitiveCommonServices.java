package com.lanvebex.pprcompletion.services.common;

import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.i3dx.completion.factory.NavigationSetFactory;
import com.lanvebex.i3dx.completion.factory.OccurrenceFactory;
import com.lanvebex.pprcompletion.services.common.index.DELPPRExpandIndexV2Services;
import com.lanvebex.pprcompletion.services.common.index.DELPPRExpandWebFilterServices;
import com.lanvebex.pprcompletion.services.common.index.DELPPRNavigateIndexServices;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@SuppressWarnings("nls")
public class DELPPRPrimitiveCommonServices { //NOSONAR

	  /**
	   * These strings are the JSON keys written by DumpJsonResponse and read by
	   * RetrieveOccFromResponse. Note that eProcess maps to "workplan", so writer and reader must
	   * change together.
	   */
	  private static final String CONST_MODELERPRODUCT = "product"; 
	  private static final String CONST_MODELERMFGITEM = "mfgItem"; 
	  private static final String CONST_MODELERWORKPLAN = "workplan"; 
	  private static final String CONST_MODELERSYSTEM = "system";  
	  private static final String CONST_MODELEREXECPROCESS = "execProcess";  
	  private static final String CONST_MODELERRESOURCE = "resource"; 

	  /**
	   * eUnknown maps to no JSON key in either direction. There is no enum value for "system", so
	   * that key is written only by the six-list DumpJsonResponse.
	   */
	  public enum PPRPrimitiveType {
		eUnknown,
	    eProduct,
	    eMfgItem,
	    eProcess,
	    eExecProcess,
	    eResource
	  }

 	
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(DELPPRPrimitiveCommonServices.class);

	/**
	 * Retrieve caption of Properties from .properties resources
	 * 
	 * @param iContext - context to retrieve useful information to perform the expand
	 * @param iName - resourcebundle containing the resources
	 * @param iKey - alias of the resource to retrieve
	 * @return the resource string hence corresponding to the key
	 * @throws Exception - any exception in computation
	 */
	public static String GetProperty(Context iContext, String iName, String iKey) throws Exception {
		
		String out = "";

		try {
			LOGGER.debug("------GetProperty---------");
			// The locale comes from the context session. Any lookup failure is rethrown with the
			// "GetProperty" prefix.
			out =  EnoviaResourceBundle.getProperty(iContext, iName,iContext.getSession().getLocale(), iKey);	
		} catch (Exception e) {
			LOGGER.catching(e);
			throw new Exception("GetProperty " + e.getMessage());
		}

		return out;
	}
	
	
	/**
	 * Function that build a navigation set based on a listOfOccurrences
	 * - may be one or multiple occurrences
	 * - structure is trated as a list of strings
	 * @param iModelerName - the modelerName of occurrence in list to build
	 * @param iListOfOcc - the list of path to build
	 * @return an aggregated navigation set
	 */
	public static NavigationSet BuildNavigationSet(String iModelerName, List<Deque<String>> iListOfOcc) {
		// A null list yields an empty navigation set. Each deque is copied head first, so the head
		// pid becomes the first path element.
		List<Occurrence> finalList = new ArrayList<Occurrence>();
		if(null != iListOfOcc) {
			for(Deque<String> zePath:iListOfOcc) {
				finalList.add(OccurrenceFactory.buildOccurrence((new ArrayList<String>(zePath))));
			}
		}
		return NavigationSetFactory.buildNavigationSetFromListOfOccurrences(iModelerName, finalList);

	}


	/**
	 * Switches the index services' simulation off, so that the "odt" answers of a call cover that
	 * call only.
	 */
	public static void EndODTMode() {
		try {
			DELPPRExpandIndexV2Services.SimulResponseODTMode(null);
			DELPPRNavigateIndexServices.SimulResponseODTMode(null);
			DELPPRExpandWebFilterServices.SimulResponseODTMode(null, null, null);
		} catch (Exception e) {
			LOGGER.catching(e);
			throw new IllegalStateException("EndODTMode " + e.getMessage());
		}
	}

	/**
	 * Function that dump json in a simple format from occurrences retrieved dedicated to complete service
	 * @param iListOfProductOcc - the list of product path to dump
	 * @param iListOfMfgItemOcc - the list of mfg item path to dump
	 * @param iListOfProcessOcc - the list of process path to dump
	 * @param iListOfSystemOcc - the list of system path to dump
	 * @param iListOfExecProcessOcc - the list of execprocess path to dump
	 * @param iListOfResourceOcc - the list of resource path to dump
	 * @return the json in string format to be substituted via HTTP
	 */
	public static String DumpJsonResponse(List<Deque<String>> iListOfProductOcc,
			List<Deque<String>> iListOfMfgItemOcc,
			List<Deque<String>> iListOfProcessOcc,
			List<Deque<String>> iListOfSystemOcc,
			List<Deque<String>> iListOfExecProcessOcc,
			List<Deque<String>> iListOfResourceOcc) throws Exception {

		LOGGER.debug("------DumpJsonResponse---------");

		//create the json main object
		JsonObjectBuilder finalObjB = Json.createObjectBuilder();

		// A key is added only for a non-null list. An empty list produces an empty array, while a
		// null list omits the key entirely.
		try {

			//product
			JsonArrayBuilder arrayProductB = BuildJsonModelerDumpResponse(iListOfProductOcc);
			if(null != arrayProductB) {
				finalObjB.add(CONST_MODELERPRODUCT, arrayProductB);
			}

			//mfgItem
			JsonArrayBuilder arrayMfgItemB = BuildJsonModelerDumpResponse(iListOfMfgItemOcc);
			if(null != arrayMfgItemB) {
				finalObjB.add(CONST_MODELERMFGITEM, arrayMfgItemB);
			}
			
			//workplan
			JsonArrayBuilder arrayProcessB = BuildJsonModelerDumpResponse(iListOfProcessOcc);
			if(null != arrayProcessB) {
				finalObjB.add(CONST_MODELERWORKPLAN, arrayProcessB);
			}

			//system
			JsonArrayBuilder arraySystemB = BuildJsonModelerDumpResponse(iListOfSystemOcc);
			if(null != arraySystemB) {
				finalObjB.add(CONST_MODELERSYSTEM, arraySystemB);
			}

			//execProcess
			JsonArrayBuilder arrayExecProcessB = BuildJsonModelerDumpResponse(iListOfExecProcessOcc);
			if(null != arrayExecProcessB) {
				finalObjB.add(CONST_MODELEREXECPROCESS, arrayExecProcessB);
			}

			//resource
			JsonArrayBuilder arrayResourceB = BuildJsonModelerDumpResponse(iListOfResourceOcc);
			if(null != arrayResourceB) {
				finalObjB.add(CONST_MODELERRESOURCE, arrayResourceB);
			}

		} catch (Exception e) {
			LOGGER.catching(e);
			throw new Exception("DumpJsonResponse " + e.getMessage());
		}
		
		// A newline is appended after the JSON text, e.g. {"product":[["a","b"]]} followed by
		// '\n'.
		return finalObjB.build().toString() + '\n';
	}
	
	/**
	 * Overload function that dump json in a simple format from occurrences retrieved dedicated to complete service
	 * - same function as above with only required additional parameters
	 * @param iModelerName - the modelerName of occurrence in list to build
	 * @param iListOfOccurrences - the list of occurrences to dump
	 * @return the json in string format to be substituted via HTTP
	 */
	public static String DumpJsonResponse(PPRPrimitiveType iModelerName, List<Deque<String>> iListOfOccurrences) throws Exception {
		LOGGER.debug("------DumpJsonResponse---------");

		//create the json main object
		JsonObjectBuilder finalObjB = Json.createObjectBuilder();

		try {
			JsonArrayBuilder arrayB = BuildJsonModelerDumpResponse(iListOfOccurrences);
			if(null != arrayB) {
				// Only the key for the given type is written. eUnknown, or a null list, produces
				// "{}" plus a newline.
				switch(iModelerName) {
				case eProduct : finalObjB.add(CONST_MODELERPRODUCT, arrayB);break;
				case eMfgItem : finalObjB.add(CONST_MODELERMFGITEM, arrayB);break;
				case eProcess : finalObjB.add(CONST_MODELERWORKPLAN, arrayB);break;
				case eExecProcess : finalObjB.add(CONST_MODELEREXECPROCESS, arrayB);break;
				case eResource : finalObjB.add(CONST_MODELERRESOURCE, arrayB);break;
				default : break;
				}
			}
		} catch (Exception e) {
			LOGGER.catching(e);
			throw new Exception("DumpJsonResponse " + e.getMessage());
		}
		
		return finalObjB.build().toString() + '\n';
	}

	  /**
	   * Function that retrieves occurrences from a json response
	   * - occurrences parameter is a list of strings for 1 path
	   * @param iResponseJsonBody - the json
	   * @param iModelerName - the modelerName of occurrence in the response json to bete retrieved
	   * @param iListOfOccurrences - the list of target occurrences to retrieve from it
	   */
	public static void RetrieveOccFromResponse(PPRPrimitiveType iModelerName,
			String iResponseJsonBody,
			List<Deque<String>> iListOfOccurrences) throws Exception {
		LOGGER.debug("------RetrieveOccFromResponse---------");

		try {
			String modelerName = null;
			switch(iModelerName) {
				case eProduct : modelerName = CONST_MODELERPRODUCT;break;
				case eMfgItem : modelerName = CONST_MODELERMFGITEM;break;
				case eProcess : modelerName = CONST_MODELERWORKPLAN;break;
				case eExecProcess : modelerName = CONST_MODELEREXECPROCESS;break;
				case eResource : modelerName = CONST_MODELERRESOURCE;break;
				default : break;
			}
		  // The body must be a JSON object whose key holds an array of string arrays. A missing
		  // key makes getJsonArray return null, so size() throws and the error is rethrown with a
		  // prefix.
		  JsonReader jsonReader = Json.createReader(new StringReader(iResponseJsonBody));
		  JsonObject jsonObject = jsonReader.readObject();
		  JsonArray arrayObject = jsonObject.getJsonArray(modelerName);
		  for(int iter=0;iter<arrayObject.size();iter++) {
			  JsonArray elemObject = arrayObject.getJsonArray(iter);
			  // Empty inner arrays are skipped, so empty paths do not survive a dump-then-read
			  // round trip. A non-string element makes getString throw.
			  if(elemObject.size()>0) {
				  Deque<String> oneOccList = new ArrayDeque<String>();
				  for(int iterElem=0;iterElem<elemObject.size();iterElem++) {
					  String zeElem = elemObject.getString(iterElem);
					  oneOccList.add(zeElem);
				  }
				  // Results are appended to the caller's list, and existing entries are kept.
				  iListOfOccurrences.add(oneOccList);
			  }
		  }
		} catch (Exception e) {
			LOGGER.catching(e);
			throw new Exception("RetrieveOccFromResponse " + e.getMessage());
		}
	}
	
	/**
	 * Cuts text into size-character chunks, with a shorter last chunk. For example, "abcdefg" with
	 * size 3 gives capacity (7+3-1)/3 = 3 and chunks "abc", "def", "g". Empty text gives an empty
	 * list, and size 0 divides by zero.
	 */
	public static List<String> splitEqually(String text, int size) {
	    // Give the list the right capacity to start with.
	    List<String> ret = new ArrayList<String>((text.length() + size - 1) / size);

	    for (int start = 0; start < text.length(); start += size) {
	        ret.add(text.substring(start, Math.min(text.length(), start + size)));
	    }
	    return ret;
	}
	
	/**
	 * Private function that dump json in a struct format from occurrences retrieved dedicated to complete service
	 * Build the sub json array at each modeler level.
	 * @param iListOfOccurrences - the list of occurrences to dump
	 * @return the json array builder, null if no list given
	 */
	private static JsonArrayBuilder BuildJsonModelerDumpResponse(List<Deque<String>> iListOfOccurrences) {

		LOGGER.debug("------BuildJsonModelerDumpResponse---------");

		//return response null if no data
		JsonArrayBuilder arrayB = null;

		//create the json array
		if(null != iListOfOccurrences) {
			arrayB = Json.createArrayBuilder();

			for(Deque<String> zePath:iListOfOccurrences) {
				//now sub array for each pid to be filled
				JsonArrayBuilder subArrayB = Json.createArrayBuilder();
				//add each pid to sub array
				for(String zePid:zePath) {
					// Pids are written from head to tail. The reader appends at the tail, so a
					// round trip preserves path order.
					subArrayB.add(zePid);
				}
				arrayB.add(subArrayB);
			}
		}
		return arrayB;
	}

}
