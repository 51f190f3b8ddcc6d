/*
 * Entry point for navigation requests that read a JSON body and return JSON text. Navigate
 * dispatches on PPRNavigateType through NavigateWithJson. For ePrcs_MBOM,
 * DELPPRPrimitiveNavigatePrcsToMBOMJsonServices.ReadJsonParameter parses the body,
 * DELPPRPrimitiveNavigatePrcsToMBOMServices.Run does the navigation, and DumpJsonResponse
 * serializes the filled deques as manufacturing items. Each layer logs and rethrows with its own
 * name prepended, and Navigate ends ODT mode in its finally block.
 */
package com.lanvebex.pprcompletion.services.navigate;

import com.lanvebex.pprcompletion.services.common.DELPPRPrimitiveCommonServices;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * 
 * Primitive client services dedicated to Navigation between Process and other items
 *
 */
public class DELPPRPrimitiveNavigateServices
{
	public enum PPRNavigateType
	{
		eUnknown, ePrcs_MBOM
	};

	private static final XLogger	LOGGER	= XLoggerFactory
													.getXLogger(DELPPRPrimitiveNavigateServices.class);

	public static String Navigate(final Context context, final PPRNavigateType iType, final InputStream entityBody)
			throws Exception
	{
		String jsonResponse = "";

		try
		{
			LOGGER.debug("------Navigate---------");

			jsonResponse = NavigateWithJson(context, iType, entityBody);
		}
		catch (Exception e)
		{
			LOGGER.catching(e);
			// Prefixes nest one per layer: a parse error "x" reaches the caller as "Navigate
			// NavigateWithJson NavigateFromProcessToMBOMWithJson x".
			throw new Exception("Navigate " + e.getMessage());
		}
		finally
		{
			// Runs on success and on failure, so the ODT flag that ReadJsonParameter may have set
			// to 1 is not left set after this call.
			DELPPRPrimitiveNavigatePrcsToMBOMServices._modeODT.set(0);
			DELPPRPrimitiveCommonServices.EndODTMode();
		}

		return jsonResponse;
	}

	/**
	 * Called directly, this skips the JSON layer and the finally reset done by Navigate;
	 * resultList is filled in place by Run.
	 */
	public static void NavigateFromProcessToMBOM(final Context iContext, final String sRootProductId,
			final String sConfigFilter, final List<List<String>> prcsFullPathOcc, boolean bImplAttribute,
			boolean bImplInstAttribute, final List<Deque<String>> resultList) throws Exception
	{

		try
		{
			LOGGER.debug("------NavigateFromProcessToMBOM---------");

			DELPPRPrimitiveNavigatePrcsToMBOMServices.Run(iContext, sRootProductId, sConfigFilter, prcsFullPathOcc,
					bImplAttribute, bImplInstAttribute, resultList);
		}
		catch (Exception e)
		{
			LOGGER.catching(e);
			throw new Exception("NavigateFromProcessToMBOM " + e.getMessage());
		}
	}

	private static String NavigateWithJson(final Context context, final PPRNavigateType iType,
			final InputStream inputStream) throws Exception
	{
		String jsonResponse = "";

		try
		{
			LOGGER.debug("------NavigateWithJson---------");
			switch (iType)
			{
			case ePrcs_MBOM:
				jsonResponse = NavigateFromProcessToMBOMWithJson(context, inputStream);
				break;
			// eUnknown, like any unhandled value, returns the empty string without reading the
			// body.
			case eUnknown:
			default:
				// Nothing
				break;
			}
		}
		catch (Exception e)
		{
			LOGGER.catching(e);
			throw new Exception("NavigateWithJson " + e.getMessage());
		}

		return jsonResponse;
	}

	private static String NavigateFromProcessToMBOMWithJson(final Context context, final InputStream inputStream)
			throws Exception
	{
		String jsonResponse = "";

		try
		{
			LOGGER.debug("------NavigateFromProcessToMBOMWithJson---------");

			List<List<String>> prcsFullPathOcc = new ArrayList<List<String>>();
			StringBuilder sbRootProduct = new StringBuilder();
			StringBuilder sbConfigFilter = new StringBuilder();
			StringBuilder sbImplAttribute = new StringBuilder();
			StringBuilder sbImplInstAttribute = new StringBuilder();

			DELPPRPrimitiveNavigatePrcsToMBOMJsonServices.ReadJsonParameter(inputStream, sbRootProduct, sbConfigFilter,
					prcsFullPathOcc, sbImplAttribute, sbImplInstAttribute);

			// ReadJsonParameter writes only "true" or "false", so an exact match on "true" is
			// enough; the boxed values unbox into the boolean parameters.
			Boolean bImplAttribute = false;
			Boolean bImplInstAttribute = false;

			String sValue = sbImplAttribute.toString();
			if (sValue.equals("true"))
			{
				bImplAttribute = true;
			}
			sValue = sbImplInstAttribute.toString();
			if (sValue.equals("true"))
			{
				bImplInstAttribute = true;
			}

			List<Deque<String>> resultList = new ArrayList<Deque<String>>();

			// The root id and config filter may be empty strings when their keys were absent from
			// the body; they are passed on as they are.
			NavigateFromProcessToMBOM(context, sbRootProduct.toString(), sbConfigFilter.toString(), prcsFullPathOcc,
					bImplAttribute, bImplInstAttribute, resultList);

			jsonResponse = DELPPRPrimitiveCommonServices.DumpJsonResponse(
					DELPPRPrimitiveCommonServices.PPRPrimitiveType.eMfgItem, resultList);
		}
		catch (Exception e)
		{
			LOGGER.catching(e);
			throw new Exception("NavigateFromProcessToMBOMWithJson " + e.getMessage());
		}

		return jsonResponse;
	}

}
