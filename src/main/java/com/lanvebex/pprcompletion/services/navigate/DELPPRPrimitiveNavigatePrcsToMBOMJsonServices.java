/*
 * Turns JSON text into Java inputs and lookup tables for the process-to-manufacturing-BOM
 * navigation. ReadJsonParameter unpacks the request body into caller-supplied builders and a list
 * of paths. When an odt object is present, it also sets the _modeODT flag on
 * DELPPRPrimitiveNavigatePrcsToMBOMServices to 1 and stores four index names there. The other
 * three methods each parse one response string: two fill maps keyed by resourceid from a results
 * array, and one turns a top-level array of flat objects into string maps. Each method logs a
 * failure and throws; all but ReadJsonParameter prefix the message with the method name.
 */
package com.lanvebex.pprcompletion.services.navigate;

import com.lanvebex.pprcompletion.services.common.DELPPRPrimitiveCommonConstant;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * 
 * Json utility dedicated to Navigate services From Process to Manufacturing BOM
 *
 */
public class DELPPRPrimitiveNavigatePrcsToMBOMJsonServices
{
	// All Json Keys

	private static final String			CONST_ROOTMBOMPID							= "rootMBOMId";
	private static final String			CONST_BINARY								= "compiledForm";
	private static final String			CONST_PRCSOCCPID							= "prcsOccPId";
	private static final String			CONST_IMPLREF								= "isImplRef";
	private static final String			CONST_IMPLINST								= "isImplInst";

	private static final String			CONST_ODT									= "odt";
	private static final String			CONST_ODT_RETRIEVEPARENT					= "indexRetrieveParent";
	private static final String			CONST_ODT_RETRIEVEIMPLLINKCNXUNDERREF		= "indexRetrieveImplLinkCnxUnderRef";
	private static final String			CONST_ODT_RETRIEVETAXONOMIESONREF			= "indexRetrieveTaxonomiesOnRef";
	private static final String			CONST_ODT_RETRIEVEREFFROMINSTMBOM			= "indexRetrieveRefFromInstMBOM";

	private static final XLogger		LOGGER										= XLoggerFactory
			.getXLogger(DELPPRPrimitiveNavigatePrcsToMBOMJsonServices.class);

	/**
	 * Results go back only through the arguments, and each builder is only appended to, so callers
	 * must pass empty ones.
	 */
	protected static void ReadJsonParameter(final InputStream entityBody, final StringBuilder sRootProductId,
			final StringBuilder sConfigFilter, final List<List<String>> prcsFullPathOcc, final StringBuilder sImplAttribute,
			final StringBuilder sImplInstAttribute) throws Exception
	{
		try
		{
			LOGGER.debug("------ReadJsonParameter---------");
			JsonReader jr = Json.createReader(entityBody);
			JsonObject jo = jr.readObject();

			// getString with a default yields "" when rootMBOMId is absent or not a JSON string,
			// so the builder then stays empty instead of failing.
			String sValue = jo.getString(CONST_ROOTMBOMPID, "");
			if (null != sValue)
			{
				sRootProductId.append(sValue);
			}

			// The compiledForm value is what the caller receives as the configuration filter.
			sValue = jo.getString(CONST_BINARY, "");
			if (null != sValue)
			{
				sConfigFilter.append(sValue);
			}

			// A missing or non-boolean isImplRef becomes false; NavigateFromProcessToMBOMWithJson
			// later compares this text with "true".
			sImplAttribute.append(Boolean.valueOf(jo.getBoolean(CONST_IMPLREF, false)).toString());
			sImplInstAttribute.append(Boolean.valueOf(jo.getBoolean(CONST_IMPLINST, false)).toString());

			// getJsonArray returns null when prcsOccPId is absent, which leaves prcsFullPathOcc
			// untouched; a value of another JSON type makes it throw.
			JsonArray jaPCOcc = jo.getJsonArray(CONST_PRCSOCCPID);
			if (null != jaPCOcc)
			{
				int iSize = jaPCOcc.size();
				// Each element must be an array of strings, or getJsonArray or getString throws;
				// for example, [["A","B"],[],["C"]] adds the two paths [A,B] and [C] in that
				// order.
				for (int i = 0; i < iSize; i++)
				{
					// Skip empty full paths
					JsonArray jaFullPath = jaPCOcc.getJsonArray(i);
					if (jaFullPath.size() > 0)
					{
						List<String> fullPath = new ArrayList<String>();

						int iFullPathSize = jaFullPath.size();

						for (int j = 0; j < iFullPathSize; j++)
						{
							fullPath.add(jaFullPath.getString(j));
						}

						prcsFullPathOcc.add(fullPath);
					}
				}
			}

			// mode oRetrieve : optionnal
			JsonObject oRetrieve = jo.getJsonObject(CONST_ODT);
			// These are per-thread fields; the JSON Navigate switches the flag off when it ends.
			// Missing keys inside odt become "".
			if (null != oRetrieve)
			{
				// Without odt, this method leaves the flag and all four index holders untouched.
				DELPPRPrimitiveNavigatePrcsToMBOMServices._modeODT.set(1);

				DELPPRPrimitiveNavigatePrcsToMBOMServices._sODTRetrieveParent.set(oRetrieve.getString(
						CONST_ODT_RETRIEVEPARENT, ""));
				DELPPRPrimitiveNavigatePrcsToMBOMServices._sODTRetrieveImplLinkCnxUnderRef.set(oRetrieve.getString(
						CONST_ODT_RETRIEVEIMPLLINKCNXUNDERREF, ""));
				DELPPRPrimitiveNavigatePrcsToMBOMServices._sODTRetrieveTaxonomiesOnRef.set(oRetrieve.getString(
						CONST_ODT_RETRIEVETAXONOMIESONREF, ""));
				DELPPRPrimitiveNavigatePrcsToMBOMServices._sODTRetrieveRefFromInstMBOM.set(oRetrieve.getString(
						CONST_ODT_RETRIEVEREFFROMINSTMBOM, ""));
			}
		}
		catch (Exception e)
		{
			LOGGER.catching(e);
			throw e;
		}
	}

	protected static void RetrieveInfoFromExpandTaxonomies(final String sResult,
			Map<String, Set<String>> megaMapRefInstTaxonomies) throws Exception
	{
		LOGGER.debug("------RetrieveInfoFromExpandTaxonomies---------");

		try
		{
			JsonReader jr = Json.createReader(new StringReader(sResult));
			JsonObject jo = jr.readObject();

			// If results is missing, ja is null and the first size() call throws, which reaches
			// the caller as the wrapped exception below.
			JsonArray ja = jo.getJsonArray("results");

			// foreach OCC
			for (int index = 0; index < ja.size(); index++)
			{
				JsonObject oPRCSCateg = ja.getJsonObject(index);

				if (null != oPRCSCateg)
				{
					String sRefInstId = oPRCSCateg.getString("resourceid", "");
					String sTax = oPRCSCateg.getString("taxonomies", "");

					Set<String> setTax = null;
					// "T1,T2,T1" becomes the set {T1, T2}; an empty or absent taxonomies string
					// leaves setTax null, so the entry is dropped below.
					if (null != sTax && false == sTax.isEmpty())
					{
						setTax = new HashSet<String>();
						String[] subTax = sTax.split(",");
						int iLength = subTax.length;
						if (iLength > 0)
						{
							for (int i = 0; i < iLength; i++)
							{
								setTax.add(subTax[i]);
							}
						}
					}

					// Filter for empty keys
					if (null != sRefInstId && false == sRefInstId.isEmpty() && null != setTax)
					{
						// A repeated resourceid replaces the earlier set instead of merging with
						// it.
						megaMapRefInstTaxonomies.put(sRefInstId, setTax);
					}
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.catching(e);
			throw new Exception("RetrieveInfoFromExpandTaxonomies " + e.getMessage());
		}
	}

	protected static void RetrieveInfoFromExpandImplLink(final String sResult, Map<String, String> megaMapRefInstPath)
			throws Exception
	{
		LOGGER.debug("------RetrieveInfoFromExpandImplLink---------");

		try
		{
			JsonReader jr = Json.createReader(new StringReader(sResult));
			JsonObject jo = jr.readObject();

			JsonArray ja = jo.getJsonArray("results");

			// foreach OCC
			for (int index = 0; index < ja.size(); index++)
			{
				JsonObject oPRCSCateg = ja.getJsonObject(index);

				// Only rows whose type equals CONST_INDEX_CLASS_MFGPRODUCTIONPLANNING and that
				// have a non-empty pathsr are kept; a later row with the same resourceid
				// overwrites the earlier path.
				if (null != oPRCSCateg)
				{
					String sRefInstId = oPRCSCateg.getString("resourceid", "");
					String sType = oPRCSCateg.getString("type", "");
					String sPathSr = oPRCSCateg.getString("pathsr", "");

					// Filter for empty keys
					if (null != sRefInstId && false == sRefInstId.isEmpty() && null != sType
							&& sType.equals(DELPPRPrimitiveCommonConstant.CONST_INDEX_CLASS_MFGPRODUCTIONPLANNING) && null != sPathSr && false == sPathSr.isEmpty())
					{
						megaMapRefInstPath.put(sRefInstId, sPathSr);
					}
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.catching(e);
			throw new Exception("RetrieveInfoFromExpandImplLink " + e.getMessage());
		}
	}

	protected static void ReadODTFetchResponse(final String sODTFetchResponse, List<Map<String, String>> oResultList)
			throws Exception
	{
		LOGGER.debug("------ReadODTFetchResponse---------");

		try
		{
			// A null response leaves oResultList unchanged; otherwise the text must be a top-level
			// JSON array, because readArray throws on an object.
			if (null != sODTFetchResponse)
			{
				ByteArrayInputStream oInputStream = new ByteArrayInputStream(sODTFetchResponse.getBytes(StandardCharsets.UTF_8));
				if (null != oInputStream)
				{
					JsonReader jr = Json.createReader(oInputStream);
					JsonArray jaResult = jr.readArray();

					if (null != jaResult)
					{
						int iLengthResult = jaResult.size();
						for (int i = 0; i < iLengthResult; i++)
						{
							JsonObject oOneAttribute = jaResult.getJsonObject(i);
							// Every value must be a JSON string; any other type makes getString
							// throw, and maps already added stay in oResultList.
							Set<String> setKeys = oOneAttribute.keySet();

							// new hashmap for each result entry
							HashMap<String, String> oHMResult = new HashMap<String, String>();

							for (String sKey : setKeys)
							{
								// Retrieve elements
								oHMResult.put(sKey, oOneAttribute.getString(sKey));
							}
							// Maps are appended in array order, so index i of oResultList matches
							// element i of the response.
							oResultList.add(oHMResult);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.catching(e);
			throw new Exception("ReadODTFetchResponse " + e.getMessage());
		}
	}
}
