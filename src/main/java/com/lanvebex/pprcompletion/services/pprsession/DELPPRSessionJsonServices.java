/*
 * Reads a PPR session request and turns expand-index results into lookup maps. ReadJsonParameter
 * takes the PPR id and, when odt is given, stores expand index names in static holders on
 * DELPPRSessionServices. BuildExpandODTParameter reads those holders to pick the index for a
 * primitive type, so it depends on that earlier call. RetrieveInfoFromPPRExpand and
 * RetrievePrcsAndExecPrcsRoot parse results rows that carry name/value attribute lists; both first
 * throw on an error object through CheckIndexErrorResult, then fill caller-owned maps, several of
 * which use null values as plain sets. BuildJsonWebFilter builds a filter request whose
 * relationship selects include the attribute names the expand parser reads.
 */
package com.lanvebex.pprcompletion.services.pprsession;

import com.lanvebex.pprcompletion.services.common.DELPPRPrimitiveCommonServices;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * 
 * Contains Json information dedicated to PPR Session Services
 *
 */
public class DELPPRSessionJsonServices
{
	// All Json Keys

	private static final String			CONST_PPRPID								= "pprId";

	private static final String			CONST_ODT									= "odt";
	private static final String			CONST_ODT_EXPANDROOTUNDERPPRINDEX			= "expandRootUnderPPRIndex";
	private static final String			CONST_ODT_EXPANDPRDINDEX					= "expandPrdIndex";
	private static final String			CONST_ODT_EXPANDMFGITEMINDEX				= "expandMfgItemIndex";
	private static final String			CONST_ODT_EXPANDPRCSINDEX					= "expandPrcsIndex";
	private static final String			CONST_ODT_EXPANDRSCINDEX					= "expandRscIndex";

	private static final XLogger		LOGGER										= XLoggerFactory
			.getXLogger(DELPPRSessionJsonServices.class);

	/**
	 * pprId is required: a missing, non-string or empty value throws before any static field is
	 * touched. The odt block then overwrites this thread's expand indexes, shared by its later calls. The
	 * flag is only ever set to 1 here.
	 */
	protected static void ReadJsonParameter(final InputStream entityBody, final StringBuilder sPPRId) throws Exception
	{
		try
		{
			LOGGER.debug("------ReadJsonParameter---------");
			JsonReader jr = Json.createReader(entityBody);
			JsonObject jo = jr.readObject();
			// pprId : mandatory
			String sPPRPIDEntry = jo.getString(CONST_PPRPID, "");
			if (null == sPPRPIDEntry || true == sPPRPIDEntry.isEmpty())
			{
				throw new Exception("pprId is not filled correctly!");
			}
			sPPRId.append(sPPRPIDEntry);

			// mode oRetrieve : optionnal
			JsonObject oRetrieve = jo.getJsonObject(CONST_ODT);
			if (null != oRetrieve)
			{
				DELPPRSessionServices._modeODT.set(1);

				// Each index key is optional inside odt; an absent one is stored as "" and not
				// null, which matters for the null check in BuildExpandODTParameter.
				DELPPRSessionServices._sODTExpandRootUnderPPRIndex.set(oRetrieve.getString(
						CONST_ODT_EXPANDROOTUNDERPPRINDEX, ""));
				DELPPRSessionServices._sODTExpandPrdIndex.set(oRetrieve.getString(CONST_ODT_EXPANDPRDINDEX, ""));
				DELPPRSessionServices._sODTExpandMfgItemIndex.set(oRetrieve.getString(CONST_ODT_EXPANDMFGITEMINDEX, ""));
				DELPPRSessionServices._sODTExpandPrcsIndex.set(oRetrieve.getString(CONST_ODT_EXPANDPRCSINDEX, ""));
				DELPPRSessionServices._sODTExpandRscIndex.set(oRetrieve.getString(CONST_ODT_EXPANDRSCINDEX, ""));
			}
		}
		catch (Exception e)
		{
			LOGGER.catching(e);
			throw e;
		}
	}

	/**
	 * For example, rootOccFullPath [["A","B"]] with eProcess and a stored process index "P" gives
	 * {"rootOccId":[["A","B"]],"depth":0,"odt":{"expandIndex":"P"}}; an empty list still gives
	 * "rootOccId":[].
	 */
	protected static InputStream BuildExpandODTParameter(DELPPRPrimitiveCommonServices.PPRPrimitiveType pprPrimType,
			final List<List<String>> rootOccFullPath) throws Exception
	{
		InputStream inputStream = null;

		try
		{
			JsonObjectBuilder jobRoot = Json.createObjectBuilder();

			JsonArrayBuilder janRoot = Json.createArrayBuilder();

			// construct rootOccIds : foreach path => construct an array
			for(List<String> lOneRow : rootOccFullPath) {
				JsonArrayBuilder janRow = Json.createArrayBuilder();
				for(String sValue : lOneRow) {
					janRow.add(sValue);
				}
				janRoot.add(janRow);
			}
			jobRoot.add("rootOccId", janRoot);
			jobRoot.add("depth", 0);

			JsonObjectBuilder jobOdt = Json.createObjectBuilder();
			String sOdtIndex = null;

			// A null pprPrimType makes the switch throw NullPointerException, which is wrapped
			// below.
			switch (pprPrimType)
			{
			case eProduct:
				sOdtIndex = DELPPRSessionServices._sODTExpandPrdIndex.get();
				break;
			case eMfgItem:
				sOdtIndex = DELPPRSessionServices._sODTExpandMfgItemIndex.get();
				break;
			case eProcess:
				sOdtIndex = DELPPRSessionServices._sODTExpandPrcsIndex.get();
				break;
			case eResource:
				sOdtIndex = DELPPRSessionServices._sODTExpandRscIndex.get();
				break;
			default:
				break;
			}

			// odt is left out only when no case chose an index or the chosen per-thread index is null.
			// An empty index still yields "expandIndex":"".
			if (null != sOdtIndex)
			{
				jobOdt.add("expandIndex", sOdtIndex);
				jobRoot.add(CONST_ODT, jobOdt);
			}

			String sParameter = jobRoot.build().toString();
			inputStream = new ByteArrayInputStream(sParameter.getBytes());
		}
		catch (Exception e)
		{
			LOGGER.catching(e);
			throw new Exception("BuildExpandODTParameter " + e.getMessage());
		}

		return inputStream;
	}

	/**
	 * Works in two passes: the first loop classifies each row as an instance connection, a
	 * reference, or a connection discipline. The second pairs each connection's to end with
	 * references found anywhere in the results, so row order does not matter.
	 */
	protected static void RetrieveInfoFromPPRExpand(final String sResult, String sTaxonomyFilter,
			Map<String, String> megaMapProductChilds, Map<String, String> megaMapProcessCnxDisc,
			Map<String, String> megaMapSystemCnxDisc, Map<String, String> megaMapOrganizationalPhysicalIds,
			Map<String, String> megaMapWebFilterIds) throws Exception
	{
		LOGGER.debug("------RetrieveInfoFromPPRExpand---------");

		try
		{
			JsonReader jr = Json.createReader(new StringReader(sResult));
			JsonObject jo = jr.readObject();

			// An error object aborts the parse before any caller map is changed.
			CheckIndexErrorResult(jo);

			// 1: MegaMapProduct : Add all PhysicalId with there instances
			Map<String, String> megaMapInstanceAndRef = new HashMap<String, String>();
			Set<String> setProductChilds = new HashSet<String>();

			Set<String> setOrganizationalPhysicalIds = new HashSet<String>();

			JsonArray ja = jo.getJsonArray("results");

			// foreach OCC
			for (int index = 0; index < ja.size(); index++)
			{
				JsonObject oPRCSCateg = ja.getJsonObject(index);
				JsonArray jaSelectables = oPRCSCateg.getJsonArray("attributes");

				if (null != jaSelectables)
				{
					String sPhysicalId = null;
					String sType = null;

					// attributes of process connection
					String sFromPhysId = null;
					String sToPhysId = null;
					String sPathSr = null;

					String sInterface = null;

					String sWebFilterId = null;

					// foreach selectable
					int iValue = jaSelectables.size();

					for (int j = 0; j < iValue; j++)
					{
						JsonObject obj = jaSelectables.getJsonObject(j);
						// name is read without a default, so an attribute lacking a string name
						// throws and ends the whole parse.
						String sKey = obj.getString("name");

						// Read the known selectables
						switch (sKey)
						{
						case "physicalid":
							sPhysicalId = obj.getString("value");
							break;
						case "type":
							sType = obj.getString("value");
							break;
						case "from.physicalid":
							sFromPhysId = obj.getString("value");
							break;
						case "to.physicalid":
							sToPhysId = obj.getString("value");
							break;
						case "pathsr":
							sPathSr = obj.getString("value");
							break;
						case "interface":
							sInterface = obj.getString("value");
							break;
						default:
							break;
						}

						// The filter check is separate from the switch, so a filter equal to a
						// switch name such as "type" reads that value into both variables; a null
						// or empty filter collects no web filter.
						if (null != sTaxonomyFilter && false == sTaxonomyFilter.isEmpty()
								&& sKey.equals(sTaxonomyFilter))
						{
							sWebFilterId = obj.getString("value");
						}
					}

					// MegaMap of PhysicalId with there Instances
					if (null != sPhysicalId && false == sPhysicalId.isEmpty() && null != sFromPhysId
							&& false == sFromPhysId.isEmpty() && null != sToPhysId && false == sToPhysId.isEmpty()
							&& null != sType && false == sType.equals("VPMRepInstance")
							&& false == sType.equals("VPLMrel_47_PLMConnection_47_V_Owner"))
					{
						// Rows with a physical id and both ends, other than the two excluded
						// types, are recorded as instances keyed by their to end; a second
						// instance pointing to the same reference replaces the first.
						megaMapInstanceAndRef.put(sToPhysId, sPhysicalId);
					}
					else if (null != sPhysicalId && false == sPhysicalId.isEmpty() && null != sType && sType.equals("VPMReference"))
					{
						// Only the exact interface value "Organizational" moves a reference out of
						// the product set; a reference with no interface counts as a product.
						if (null != sInterface && sInterface.equals("Organizational")) {
							setOrganizationalPhysicalIds.add(sPhysicalId);
						} else {
							setProductChilds.add(sPhysicalId);
						}
					}
					else if (null != sPathSr && null != sType)
					{
						// Reached only by rows that failed both checks above; a row with pathsr
						// but no type is skipped.
						if (sType.equals("PPRContextProcessCnxDisc"))
						{
							StringBuilder sbRealPSR = new StringBuilder();
							// Keep the sixth token of the path SR
							TranslateProcessCnxDiscPathSR(sPathSr, "R_115", sbRealPSR);
							// If the path does not start with R_115 or has too few tokens, the
							// builder stays empty and "" becomes the key; values here are always
							// null.
							megaMapProcessCnxDisc.put(sbRealPSR.toString(), null);
						}
						else if (sType.equals("PPRContextSystemCnxDisc"))
						{
							StringBuilder sbRealPSR = new StringBuilder();
							// Keep the sixth token of the path SR
							TranslateProcessCnxDiscPathSR(sPathSr, "R_246", sbRealPSR);
							megaMapSystemCnxDisc.put(sbRealPSR.toString(), null);
						}
					}

					// Create an association between PhysicalId of the element and its WebFilter
					RetrieveWebFilterFromPPR(sWebFilterId, megaMapWebFilterIds);
				}
			}

			// Chain the above information
			int sizeMegaMap = megaMapInstanceAndRef.size();
			Set<Map.Entry<String,String>> setInstanceAndRef = megaMapInstanceAndRef.entrySet();
			java.util.Iterator<Map.Entry<String,String>> iter = setInstanceAndRef.iterator();
			Map.Entry<String, String> entry = null;

			// The size-bounded loop visits each entry once in hash order. For example, a
			// connection row {physicalid I1, to R1} and a row {physicalid R1, type VPMReference}
			// give megaMapProductChilds R1 -> I1; to ends in neither set are dropped.
			for (int localIndex = 0; localIndex < sizeMegaMap; localIndex++)
			{
				entry = iter.next();

				String sToPhysId = entry.getKey();
				String sInstancePhysId = entry.getValue();

				// PRODUCT
				if (setProductChilds.contains(sToPhysId))
				{
					// A physical id present in both sets goes to products only, because this check
					// comes first.
					megaMapProductChilds.put(sToPhysId, sInstancePhysId);
				} else {
					// Organizational
					if(setOrganizationalPhysicalIds.contains(sToPhysId)) {
						megaMapOrganizationalPhysicalIds.put(sToPhysId, sInstancePhysId);
					}
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.catching(e);
			throw new Exception("RetrieveInfoFromExpand3DPrd " + e.getMessage());
		}
	}

	/**
	 * Parses the value as a JSON array of objects: [{"rootid":"R","filterwebid":"W"}] adds R -> W.
	 * Elements missing either field are skipped, and a repeated rootid keeps the last id.
	 */
	protected static void RetrieveWebFilterFromPPR(final String sPPRFilter, Map<String, String> megaMapWebFilterIds)
	{
		LOGGER.debug("------RetrieveWebFilterFromPPR---------");

		try
		{
			if (null != sPPRFilter && false == sPPRFilter.isEmpty())
			{
				JsonReader jr = Json.createReader(new StringReader(sPPRFilter));
				JsonArray ja = jr.readArray();

				// foreach web filter
				for (int index = 0; index < ja.size(); index++)
				{
					// A non-object element throws here; entries already put stay in the map, and
					// the expand parse goes on because the error is not rethrown.
					JsonObject oWebFilter = ja.getJsonObject(index);
					String sRootId = oWebFilter.getString("rootid", "");
					String sFilterWebId = oWebFilter.getString("filterwebid", "");

					if (null != sRootId && false == sRootId.isEmpty() && null != sFilterWebId
							&& false == sFilterWebId.isEmpty())
					{
						megaMapWebFilterIds.put(sRootId, sFilterWebId);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors are only logged
			LOGGER.catching(e);
		}
	}

	/**
	 * For example, "R_115 a b c d X e" with sType R_115 appends "X"; consecutive spaces produce
	 * empty tokens that shift the count, and a non-matching path appends nothing.
	 */
	private static void TranslateProcessCnxDiscPathSR(final String sFullPathSR, final String sType,
			final StringBuilder sRealPathSR) throws Exception
	{
		LOGGER.debug("------TranslateProcessCnxDiscPathSR---------");

		try
		{
			if (null != sFullPathSR && false == sFullPathSR.isEmpty())
			{
				String[] sSplit = sFullPathSR.split(" ");

				if (sSplit.length > 5 && sSplit[0].equals(sType))
				{
					// sixth token of the path SR
					sRealPathSR.append(sSplit[5]);
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.catching(e);
			throw new Exception("TranslateProcessCnxDiscPathSR " + e.getMessage());
		}
	}

	/**
	 * Produces
	 * {"filterId":id,"appQueryParam":{"select_bo":["physicalid","type"],"select_rel":["physicalid","type","from.physicalid","to.physicalid","taxonomies"]}};
	 * a null id makes add throw NullPointerException, which is rethrown wrapped.
	 */
	protected static JsonObject BuildJsonWebFilter(final String sWebFilterId) throws Exception
	{
		JsonObject json = null;

		LOGGER.debug("------BuildJsonWebFilter---------");

		try
		{
			JsonObjectBuilder jso = Json.createObjectBuilder();
			jso.add("filterId", sWebFilterId);

			JsonObjectBuilder jsoAppQueryParam = Json.createObjectBuilder();

			JsonArrayBuilder jsaBO = Json.createArrayBuilder();
			jsaBO.add("physicalid");
			jsaBO.add("type");

			jsoAppQueryParam.add("select_bo", jsaBO);

			JsonArrayBuilder jsaREL = Json.createArrayBuilder();
			jsaREL.add("physicalid");
			jsaREL.add("type");
			jsaREL.add("from.physicalid");
			jsaREL.add("to.physicalid");
			jsaREL.add("taxonomies");

			jsoAppQueryParam.add("select_rel", jsaREL);

			jso.add("appQueryParam", jsoAppQueryParam);

			json = jso.build();
		}
		catch (Exception e)
		{
			LOGGER.catching(e);
			throw new Exception("BuildJsonWebFilter " + e.getMessage());
		}

		return json;
	}

	/**
	 * With outPRCSRoot [P1, P2], a row P1 of type DELLmiProductionPlanReference goes to
	 * megaMapExecPrcsRoot and a row P2 of another type goes to megaMapPrcsRoot, both with null
	 * values; requested roots absent from the results are in neither map.
	 */
	protected static void RetrievePrcsAndExecPrcsRoot(final String sResult, final List<String> outPRCSRoot,
			Map<String, String> megaMapPrcsRoot, Map<String, String> megaMapExecPrcsRoot)
			throws Exception
	{
		LOGGER.debug("------RetrievePrcsAndExecPrcsRoot---------");

		try
		{
			// filter : set of process roots
			Set<String> setFilter = new HashSet<String>();
			setFilter.addAll(outPRCSRoot);

			JsonReader jr = Json.createReader(new StringReader(sResult));
			JsonObject jo = jr.readObject();

			CheckIndexErrorResult(jo);

			JsonArray ja = jo.getJsonArray("results");

			// foreach OCC
			for (int index = 0; index < ja.size(); index++)
			{
				JsonObject oPRCSCateg = ja.getJsonObject(index);
				JsonArray jaSelectables = oPRCSCateg.getJsonArray("attributes");

				if (null != jaSelectables)
				{
					String sPhysicalId = null;
					String sType = null;
					
					// foreach selectable
					int iValue = jaSelectables.size();
					for (int j = 0; j < iValue; j++)
					{
						JsonObject obj = jaSelectables.getJsonObject(j);
						String sKey = obj.getString("name");

						// Read physicalid and type
						switch (sKey)
						{
						case "physicalid":
							sPhysicalId = obj.getString("value");
							break;
						case "type":
							sType = obj.getString("value");
							break;
						default:
							// nothing
						}
					}
					
					// Keep only the requested process roots
					if (null != sPhysicalId && false == sPhysicalId.isEmpty()  && setFilter.contains(sPhysicalId)) {
						// A row with no type attribute lands in megaMapPrcsRoot.
						if (null != sType && sType.equals("DELLmiProductionPlanReference")) {
							megaMapExecPrcsRoot.put(sPhysicalId, null);
						} else {
							// Normal process plan root
							megaMapPrcsRoot.put(sPhysicalId, null);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.catching(e);
			throw new Exception("RetrievePrcsAndExecPrcsRoot " + e.getMessage());
		}
	}
	
	/**
	 * getJsonObject returns null when there is no error key and throws if error holds a
	 * non-object; the thrown message is the error object's JSON text.
	 */
	private static void CheckIndexErrorResult(JsonObject jo) throws Exception
	{
		JsonObject joError = jo.getJsonObject("error");

		if (null != joError)
		{
			throw new Exception(joError.toString());
		}
	}

}
