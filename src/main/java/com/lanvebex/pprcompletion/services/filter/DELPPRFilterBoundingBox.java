package com.lanvebex.pprcompletion.services.filter;

/**
 * Classe DELPPRFilterBoundingBox : Conteneur pour les points qui définissent la boundingBox
 *
 *   Protected
 */
class DELPPRFilterBoundingBox
{
	/**
	 * Both corners start at the origin, because the DELPPRFilterVect3D fields default to 0 until
	 * the box is filled.
	 */
	protected DELPPRFilterVect3D 	_min = new DELPPRFilterVect3D(); // minimum de la bounding box
	protected DELPPRFilterVect3D	_max = new DELPPRFilterVect3D(); // maximum de la bounding box

	protected DELPPRFilterBoundingBox() {}
}
