/*
 * Builds and reads the JSON of spatial filter requests. ReadJsonParameterBoundingBox parses an
 * incoming message into occurrence paths, an offset text and optional ODT settings, which it
 * stores in shared state in DELPPRPrimitiveFilterServices. RetrieveMatrixBoundingBox fills
 * caller-supplied maps, keyed by resource id, with boxes or matrices taken from a service
 * response. BuildJsonVolumeProximity turns paths into assembly_shape_filter objects.
 * BuildBoundingBoxVolume adds an enlarged box_filter to a builder, and BuildBoundingBoxResponse
 * wraps that builder under "boundingBox". Every method logs a failure and rethrows it; all but the
 * reader prefix the message with the method name.
 */
package com.lanvebex.pprcompletion.services.filter;

import com.lanvebex.pprcompletion.services.common.index.DELPPRExpandIndexV2Services;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Classe Java DELPPRPrimitiveFilterJsonServices : génération des chaines JSON
 */
public class DELPPRPrimitiveFilterJsonServices
{
  // Constants
  private static final String CONST_PATHPID = "pathId";
  private static final String CONST_OFFSET = "offset";
  private static final String CONST_ODT = "odt";
  private static final String CONST_ODT_EXPANDINDEX = "expandIndex";
  
  // Static
  private static final XLogger LOGGER = XLoggerFactory.getXLogger(DELPPRPrimitiveFilterJsonServices.class);
 
  /**
   * An empty list returns an empty object. One path returns its filter directly, and two or more
   * give {"or":{"filters":[...]}} with one filter per path. A null list throws, and the exception
   * is wrapped.
   */
  protected static JsonObjectBuilder BuildJsonVolumeProximity(final List<List<String>> allPIds, final double offset) throws Exception{
	  JsonObjectBuilder resultBuilder = Json.createObjectBuilder();
	    try{
		    int numPaths = allPIds.size();
		    if (numPaths > 0)
		    {
		      if(1 == numPaths){
				resultBuilder = BuildVolumeProximityForOcc(allPIds.get(0), offset);
			  }else{
				JsonArrayBuilder surFilters = Json.createArrayBuilder();
		        // Un filtre de proximité par path, combinés par "or"
		        for(final List<String> occPath: allPIds){
			      surFilters.add(BuildVolumeProximityForOcc(occPath, offset));
		        }
				JsonObjectBuilder jsonBuilderOr = Json.createObjectBuilder();
		        jsonBuilderOr.add("filters", surFilters);
		        resultBuilder.add("or", jsonBuilderOr);
			  }
		    }
		    return resultBuilder;
	    }catch(Exception ex){
		  LOGGER.catching(ex);    
		  throw new Exception("BuildJsonVolumeProximity " + ex.getMessage());
	    }
  }
  
  /**
   * Produces {"assembly_shape_filter":{"physical_id_path":[ids in
   * order],"distance":"...","intersection_mode":"partly_in"}}. An empty id list gives an empty
   * path array.
   */
  protected static JsonObjectBuilder BuildVolumeProximityForOcc(final List<String> listIdOcc, final double offset) throws Exception{
    JsonObjectBuilder builder = Json.createObjectBuilder();
	    try{
	      JsonObjectBuilder assemblyShapePathFilter = Json.createObjectBuilder();
	      JsonObjectBuilder jObjSHape = Json.createObjectBuilder();
		  JsonArrayBuilder jArray = Json.createArrayBuilder();

		  for (String elem : listIdOcc){
			jArray.add(elem);
	      }
		  jObjSHape.add("physical_id_path", jArray);

		  assemblyShapePathFilter.add("assembly_shape_path", jObjSHape);
		  // Rounds to four decimals and sends the result as a string: offset 0.123456 becomes
		  // 1234.56, rounds to 1235, and gives "0.1235".
		  assemblyShapePathFilter.add("distance", String.valueOf(Math.round(offset * 10000.)/10000.));
		  assemblyShapePathFilter.add("intersection_mode", "partly_in");
		  builder.add("assembly_shape_filter", assemblyShapePathFilter);        
	      return builder;
	    }catch (Exception ex){
		  LOGGER.catching(ex);    
		  throw new Exception("BuildVolumeProximityForOcc " + ex.getMessage());
	    }
  }
  
  // Lecture des bounding box Max & Min et des matrices à partir de la réponse JSON
  protected static void RetrieveMatrixBoundingBox(final String sResult, Map<String, DELPPRFilterBoundingBox> boundingBoxPerFile, Map<String, DELPPRFilterMatrix4x4> matrixPerFile) throws Exception
  {
	try{
	  // sResult must be a JSON object. Parsing errors end up in the wrapped exception below.
	  JsonObject jsonObj = Json.createReader(new StringReader(sResult)).readObject();
	  DELPPRExpandIndexV2Services.CheckErrorResponseJObj(jsonObj);
	  // A response without "results" gives null here, and the size() call below then throws.
	  JsonArray jsArrayresults = jsonObj.getJsonArray("results");
	  for (int i = 0; i < jsArrayresults.size(); ++i) {
	    JsonObject result = jsArrayresults.getJsonObject(i);
		if(null != result){
		  // The two-argument getString returns "" when the key is missing or is not a string, so
		  // resourceId is never null.
		  String 			resourceId = result.getString("resourceid", "");
		  JsonObject		jBOBoundingBox = result.getJsonObject("boundingbox");
		  String 			sMatrixTxt = result.getString("matrixtxt", "");
		  if (null != resourceId && !resourceId.isEmpty()){
		    // The box takes precedence: matrixtxt is read only when a result has no "boundingbox".
		    if (null != jBOBoundingBox)
	        {      
	          JsonArray jltMin = jBOBoundingBox.getJsonArray("min");
	          JsonArray jltMax = jBOBoundingBox.getJsonArray("max");
	          // Both corners need exactly three coordinates. Otherwise the result stores nothing.
	          if(null != jltMin && 3 == jltMin.size() && null != jltMax && 3 == jltMax.size()){
		        DELPPRFilterBoundingBox bb = new DELPPRFilterBoundingBox();
				// A non-numeric coordinate throws here and is swallowed. The result is then
				// skipped, and no partly filled box is stored, because put runs only after all six
				// reads.
				try{
		          bb._min._x = jltMin.getJsonNumber(0).doubleValue();
				  bb._min._y = jltMin.getJsonNumber(1).doubleValue();
				  bb._min._z = jltMin.getJsonNumber(2).doubleValue();
			      bb._max._x = jltMax.getJsonNumber(0).doubleValue();
				  bb._max._y = jltMax.getJsonNumber(1).doubleValue();
				  bb._max._z = jltMax.getJsonNumber(2).doubleValue();
			      // A repeated resourceId replaces the entry stored earlier.
			      boundingBoxPerFile.put(resourceId, bb);
				}catch(Exception ignored){
				}
			  }
	        }else if(!sMatrixTxt.isEmpty())
		    {
			  matrixPerFile.put(resourceId, new DELPPRFilterMatrix4x4(sMatrixTxt));
		    }
		  }
	    }
	  }
	}catch(Exception e){
	  LOGGER.catching(e);
	  throw new Exception("RetrieveMatrixBoundingBox " + e.getMessage());
	}
  }
  
  // Volume boundingbox
  protected static void BuildBoundingBoxVolume(final DELPPRFilterBoundingBox bb, final double offset, JsonObjectBuilder resultBuilder) throws Exception
  {
	try{
      JsonObjectBuilder builder = Json.createObjectBuilder(); 
      JsonArrayBuilder bbMin = Json.createArrayBuilder();
      bbMin.add(String.valueOf(Math.round((bb._min._x - offset) * 10000.)/10000.));
	  bbMin.add(String.valueOf(Math.round((bb._min._y - offset) * 10000.)/10000.));
	  bbMin.add(String.valueOf(Math.round((bb._min._z - offset) * 10000.)/10000.));
      builder.add("corner_min", bbMin);
      
	  JsonArrayBuilder bbMax = Json.createArrayBuilder();
	  bbMax.add(String.valueOf(Math.round((bb._max._x + offset) * 10000.)/10000.));
	  bbMax.add(String.valueOf(Math.round((bb._max._y + offset) * 10000.)/10000.));
	  bbMax.add(String.valueOf(Math.round((bb._max._z + offset) * 10000.)/10000.));
      builder.add("corner_max", bbMax);

	  // These twelve strings follow the order that the matrix text constructor parses. They give
	  // the identity rotation with zero translation, so the box stays axis-aligned in place.
	  JsonArrayBuilder jArray = Json.createArrayBuilder();
	  jArray.add("1");
	  jArray.add("0");
	  jArray.add("0");
      jArray.add("0");
	  jArray.add("1");
	  jArray.add("0");
      jArray.add("0");
	  jArray.add("0");
	  jArray.add("1");
      jArray.add("0");
	  jArray.add("0");
	  jArray.add("0");
	  builder.add("transformation_matrix", jArray);
      builder.add("intersection_mode", "partly_in");
      // Adds to the caller's builder instead of returning one. The caller then passes that builder
      // to BuildBoundingBoxResponse.
      resultBuilder.add("box_filter", builder);
    }catch (Exception e){
	  LOGGER.catching(e);    
	  throw new Exception("BuildBoundingBoxVolume " + e.getMessage());
	}
  }
  
  /**
   * Results go into the caller's containers: one deque per non-empty path is added to allPIds, and
   * the offset text is appended to sOffset, so sOffset should arrive empty.
   */
  protected static void ReadJsonParameterBoundingBox(final InputStream inputStreamContent, List<Deque<String>> allPIds, StringBuilder sOffset) throws Exception{
    try{
	  LOGGER.debug("------ReadJsonParameterBoundingBox---------");
	  JsonReader jsonReader = Json.createReader(inputStreamContent);
      JsonObject message = jsonReader.readObject();

      JsonArray pathIdentifiers = message.getJsonArray(CONST_PATHPID);
	  if(null != pathIdentifiers){
        // Processing multiple pathIdentifiers
		// Parcourt des chaines path basée sur les occurrence
		for (int jArrayIndex = 0; jArrayIndex < pathIdentifiers.size(); jArrayIndex++)
		{
		  JsonArray pathIdentifier = pathIdentifiers.getJsonArray(jArrayIndex);
		  // Empty path arrays are skipped. A non-string entry makes getString throw.
		  if (pathIdentifier.size() > 0)
		  {
			Deque <String> atomIdentifiers = new LinkedList<>();
            for (int pathIndex = 0; pathIndex < pathIdentifier.size(); ++pathIndex)
            {
			  atomIdentifiers.add(pathIdentifier.getString(pathIndex));
			}
			allPIds.add(atomIdentifiers);
		  }
		}
	  }
      // A missing "offset" makes getJsonNumber return null and throws here. toString keeps the
      // number exactly as written in the JSON.
      sOffset.append(message.getJsonNumber(CONST_OFFSET).toString());
	  // Récupération des paramètres spécifiques à l'ODT s'il y en a
	  JsonObject jODT = message.getJsonObject(CONST_ODT);
  	  // This writes per-thread state shared through DELPPRPrimitiveFilterServices, switched off when
  	  // the JSON GenerateJsonFromBoundingBox ends. A missing expandIndex throws.
  	  if(null != jODT){
	    DELPPRPrimitiveFilterServices._modeODT.set(1);
		DELPPRPrimitiveFilterServices._sODTExpand.set(jODT.getString(CONST_ODT_EXPANDINDEX));
	  }
	}catch(Exception ex){
      LOGGER.catching(ex);
      throw ex;
	}
  }
  
  /**
   * Returns {"boundingBox":{...}} serialized, with whatever resultBuilder holds, such as the
   * box_filter added by BuildBoundingBoxVolume.
   */
  protected static String BuildBoundingBoxResponse(JsonObjectBuilder resultBuilder) throws Exception{
    JsonObjectBuilder   builder = Json.createObjectBuilder();

	try{
      builder.add("boundingBox", resultBuilder);
      return builder.build().toString();
    }catch(Exception ex){
      LOGGER.catching(ex);    
	  throw new Exception("BuildBoundingBoxResponse " + ex.getMessage());
    }
  }
}
