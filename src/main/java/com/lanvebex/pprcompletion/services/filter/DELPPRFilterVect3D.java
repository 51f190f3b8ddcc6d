package com.lanvebex.pprcompletion.services.filter;

/**
 * Classe DELPPRFilterVect3D : Conteneur pour un point dans l'espace 3D
 *
 *
 *   Protected
 *
*/
class DELPPRFilterVect3D
{
	/**
	 * No constructor sets these, so a new point is (0, 0, 0).
	 */
	protected double _x;
	protected double _y;
	protected double _z;
}
