/*
 * Parses space-separated pathSR strings whose segments are joined by " Sep ". The role-based
 * methods need exactly two segments, each starting with a role token and listing ids after " PS ".
 * They split the string via TranslateRoleAndPathFromPathSR and GetRoleAndPathFromPathSR, match the
 * two role tokens against an expected pair in either order, and append ids to the caller's
 * outputs. RetrieveAllPath reads any number of segments in a positional layout and groups link
 * types and 32-character ids by a type key. Outputs are appended to and never cleared, and
 * unmatched input leaves them unchanged.
 */
package com.lanvebex.pprcompletion.services.common.index;

import com.lanvebex.platform.model.services.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class DELPPRPathSRServices {

	private static final XLogger LOGGER = XLoggerFactory.getXLogger(DELPPRPathSRServices.class);

	/**
	 * For "R_56 PS a b x Sep R_55 PS c d y", the segments give role R_56 with ids [a, b] and role
	 * R_55 with ids [c, d]. customerRole then gets "a" and cnxRole gets "c". Only the first id of
	 * each side is used, and the reversed segment order gives the same result.
	 */
	public static void TranslateCnxCustPathSR(
			String pathSR,
			StringBuilder cnxRole,
			StringBuilder customerRole		
			) throws Exception {
		LOGGER.debug("------TranslateCnxCustPathSR---------");
		try {
			if (null!=pathSR && !pathSR.isEmpty()) {
				StringBuilder role1		=	new StringBuilder();
				StringBuilder role2		=	new StringBuilder();
				List<String> tabRole1	=	new ArrayList<String>();
				List<String> tabRole2	=	new ArrayList<String>();
				TranslateRoleAndPathFromPathSR(
						pathSR,
						role1,
						tabRole1,
						role2,
						tabRole2
						);
				String sRole1=role1.toString();
				String sRole2=role2.toString();
				if (null!=sRole1 && sRole1.equals("R_56") && null!=sRole2 && sRole2.equals("R_55") && tabRole1.size()>0 && tabRole2.size()>0 ) {
					customerRole.append(tabRole1.get(0));
					cnxRole.append(tabRole2.get(0));
				} else if (null!=sRole1 && sRole1.equals("R_55") && null!=sRole2 && sRole2.equals("R_56") && tabRole1.size()>0 && tabRole2.size()>0 ) {
					customerRole.append(tabRole2.get(0));
					cnxRole.append(tabRole1.get(0));
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.catching(e);
			throw new Exception("TranslateCnxCustPathSR "+e.getMessage());
		}

	}

	/**
	 * Works like TranslateCnxCustPathSR but for the R_52/R_51 pair, and appends every id of each
	 * side. The R_51 side goes to listMfgSystemIds and the R_52 side to listMfgAdjacentIds, in
	 * either segment order.
	 */
	public static void TranslateMfgProductionPlanningPathSR(
			String pathSR,
			List<String> listMfgSystemIds,
			List<String> listMfgAdjacentIds
			) throws Exception {
		LOGGER.debug("------TranslateMfgProductionPlanningPathSR---------");
		try {
			if (null!=pathSR && !pathSR.isEmpty()) {
				StringBuilder role1		=	new StringBuilder();
				StringBuilder role2		=	new StringBuilder();
				List<String> tabRole1	=	new ArrayList<String>();
				List<String> tabRole2	=	new ArrayList<String>();
				TranslateRoleAndPathFromPathSR(
						pathSR,
						role1,
						tabRole1,
						role2,
						tabRole2
						);
				String sRole1=role1.toString();
				String sRole2=role2.toString();
				if (null!=sRole1 && sRole1.equals("R_52") && null!=sRole2 && sRole2.equals("R_51") && tabRole1.size()>0 && tabRole2.size()>0 ) {
					listMfgSystemIds.addAll(tabRole2);
					listMfgAdjacentIds.addAll(tabRole1);
				} else if (null!=sRole1 && sRole1.equals("R_51") && null!=sRole2 && sRole2.equals("R_52") && tabRole1.size()>0 && tabRole2.size()>0 ) {
					listMfgSystemIds.addAll(tabRole1);
					listMfgAdjacentIds.addAll(tabRole2);
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.catching(e);
			throw new Exception("TranslateMfgProductionPlanningPathSR "+e.getMessage());
		}

	}

	public static void RetrievePathFromRole(
			String pathSR,
			String role,
			List<String> listPath
			) throws Exception {
		LOGGER.debug("------RetrievePathFromRole---------");
		try {
			if (null!=pathSR && !pathSR.isEmpty() && null!=role && !role.isEmpty()) {
				StringBuilder role1		=	new StringBuilder();
				StringBuilder role2		=	new StringBuilder();
				List<String> tabRole1	=	new ArrayList<String>();
				List<String> tabRole2	=	new ArrayList<String>();
				TranslateRoleAndPathFromPathSR(
						pathSR,
						role1,
						tabRole1,
						role2,
						tabRole2
						);
				// role is passed without its prefix, so "56" is compared as "R_56". If both
				// segments carry that role, only the first segment's ids are added.
				String sRole="R_"+role;
				if(sRole.equals(role1.toString())) {
					for(String path : tabRole1) {listPath.add(path);}
				} else if (sRole.equals(role2.toString())) {
					for(String path : tabRole2) {listPath.add(path);}
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.catching(e);
			throw new Exception("RetrievePathFromRole "+e.getMessage());
		}

	}


	/**
	 * Segments here are read by position. The first token minus its first two characters is the
	 * map key. Among the tokens strictly between the first and the last, LT_REL or LT_BO sets the
	 * link type, with the last one seen winning, and any token of exactly 32 characters is taken
	 * as an id. For [T_Part, LT_BO, <32-char id>, z], the key is "Part" and the pair (LT_BO, [id])
	 * is appended.
	 */
	public static void RetrieveAllPath(
			String allPathSR,
			Map<String, List<Pair<String,List<String>>>> mapTypeListPath
			) throws Exception {
		LOGGER.debug("------RetrieveAllPath---------");
		try {
			if (null!=allPathSR && !allPathSR.isEmpty()) {
				String[] allPath = allPathSR.split(" Sep ");
				for (String path : allPath) {
					String[] tabPathElts = path.split(" ");
					int nbElt = tabPathElts.length;
					if (nbElt>0) {
						String sLinkTypeC1			=	null;
						// A first token shorter than two characters makes substring throw, and the
						// exception is rethrown below.
						String typeEnd				=	tabPathElts[0].substring(2);
						List<String> listPathToAdd	=	new ArrayList<String>();
						for( int pos=1;pos<nbElt-1;pos++) {
							if (tabPathElts[pos].equals("LT_REL") || tabPathElts[pos].equals("LT_BO") ) {
								sLinkTypeC1=tabPathElts[pos];
							}
							//Paths id are 32
							if(tabPathElts[pos].length()==32) {
								listPathToAdd.add(tabPathElts[pos]);
							}
						}
						// A segment is kept only when it has at least one id and a link type.
						if (listPathToAdd.size()>0 && null!=sLinkTypeC1 && !sLinkTypeC1.isEmpty()) {
							//Path is extracted 
							List<Pair<String,List<String>>> listPairPath =	mapTypeListPath.get(typeEnd);
							// Each key's list is created on first use, so repeated keys accumulate
							// pairs in input order.
							if (null==listPairPath) {
								listPairPath=new ArrayList<Pair<String,List<String>>>();
								mapTypeListPath.put(typeEnd, listPairPath);
							}
							listPairPath.add(new Pair<String,List<String>>(sLinkTypeC1, listPathToAdd));
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.catching(e);
			throw new Exception("RetrieveAllPath "+e.getMessage());
		}

	}

	private static void TranslateRoleAndPathFromPathSR(
			String pathSR,
			StringBuilder role1,
			List<String> tabRole1,
			StringBuilder role2,
			List<String> tabRole2
			) throws Exception {
		LOGGER.debug("------TranslateRoleAndPathFromPathSR---------");
		try {
			if (null!=pathSR && !pathSR.isEmpty()) {
				String[] rolePath = pathSR.split(" Sep "); 
				int nbSegment = rolePath.length;
				// Any segment count other than two leaves all four outputs empty, so the callers
				// match nothing.
				if (nbSegment==2) {
					String sRolePath1 = rolePath[0];
					String sRolePath2 = rolePath[1];
					GetRoleAndPathFromPathSR(sRolePath1,role1,tabRole1);
					GetRoleAndPathFromPathSR(sRolePath2,role2,tabRole2);
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.catching(e);
			throw new Exception("TranslateRoleAndPathFromPathSR "+e.getMessage());
		}
	}

	private static void GetRoleAndPathFromPathSR(
			String sRolePath,
			StringBuilder role,
			List<String> tabRole
			) throws Exception {
		LOGGER.debug("------GetRoleAndPathFromPathSR---------");
		try {
			if (null!=sRolePath && !sRolePath.isEmpty()) {
				// A string of only spaces splits into no tokens and adds nothing.
				String[] roleElts = sRolePath.split(" ");
				if (roleElts.length>0) {
					//Extract role name
					role.append(roleElts[0]);
					String[] pathElt=sRolePath.split(" PS ");
					//Extract Element for the path
					if ( 2 == pathElt.length ) {
						String sPath=pathElt[1];
						String[] pathId = sPath.split(" ");
						int nbPathId=pathId.length;
						for( int pos=0;pos<nbPathId-1;pos++) {
							tabRole.add(pathId[pos]);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.catching(e);
			throw new Exception("GetRoleAndPathFromPathSR "+e.getMessage());
		}
	}
}
