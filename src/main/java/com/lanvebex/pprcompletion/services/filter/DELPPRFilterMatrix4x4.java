/*
 * Holds a 4x4 matrix of doubles whose fields are named by row then column, set to the identity, to
 * sixteen given values, or from comma-separated text. The text form gives twelve numbers read
 * column by column, three rows per column, and fixes the bottom row to 0, 0, 0, 1, so a parsed
 * matrix is always affine.
 */
package com.lanvebex.pprcompletion.services.filter;

/**
 * Classe DELPPRFilterMatrix4x4 : Conteneur pour une matrix 4x4
 *
 *   Protected
 *
*/
class DELPPRFilterMatrix4x4
{
  protected double _a11;
  protected double _a21;
  protected double _a31;
  protected double _a41;
  protected double _a12;
  protected double _a22;
  protected double _a32;
  protected double _a42;
  protected double _a13;
  protected double _a23;
  protected double _a33;
  protected double _a43;
  protected double _a14;
  protected double _a24;
  protected double _a34;
  protected double _a44;
  // Constructeur par défaut
  protected DELPPRFilterMatrix4x4()
  {
    _a11 = 1.; _a21 = 0.; _a31 = 0.; _a41 = 0.;
    _a12 = 0.; _a22 = 1.; _a32 = 0.; _a42 = 0.;
    _a13 = 0.; _a23 = 0.; _a33 = 1.; _a43 = 0.;
    _a14 = 0.; _a24 = 0.; _a34 = 0.; _a44 = 1.;
  }
  // Constructeur par les valeurs
  protected DELPPRFilterMatrix4x4(double a11, double a21, double a31, double a41,
  								double a12, double a22, double a32, double a42,
  								double a13, double a23, double a33, double a43,
  								double a14, double a24, double a34, double a44)
  {
    _a11 = a11; _a21 = a21; _a31 = a31; _a41 = a41;
    _a12 = a12; _a22 = a22; _a32 = a32; _a42 = a42;
    _a13 = a13; _a23 = a23; _a33 = a33; _a43 = a43;
    _a14 = a14; _a24 = a24; _a34 = a34; _a44 = a44;
  }
  // Constructeur à partir d'une matrix written into JSON file
  protected DELPPRFilterMatrix4x4(String matrixTxt)
  {
    // Null or empty text gives the identity, the same as the default constructor.
    if (null != matrixTxt && !matrixTxt.isEmpty()) {
      // Decoupage de la chaine
      String[] fields = matrixTxt.split(",");
      // With fewer than twelve fields nothing is assigned, so all sixteen elements stay at Java's
      // default of 0. Fields after the twelfth are ignored, and a non-numeric field makes
      // parseDouble throw NumberFormatException.
      if (fields.length >= 12) {
        _a11 = Double.parseDouble(fields[0]);
        _a21 = Double.parseDouble(fields[1]);
        _a31 = Double.parseDouble(fields[2]);
        _a41 = 0.;
        _a12 = Double.parseDouble(fields[3]);
        _a22 = Double.parseDouble(fields[4]);
        _a32 = Double.parseDouble(fields[5]);
        _a42 = 0.;
        _a13 = Double.parseDouble(fields[6]);
        _a23 = Double.parseDouble(fields[7]);
        _a33 = Double.parseDouble(fields[8]);
        _a43 = 0.;
        // Fields 9 to 11 fill the fourth column: "1,0,0,0,1,0,0,0,1,5,6,7" gives the identity with
        // a14=5, a24=6, a34=7.
        _a14 = Double.parseDouble(fields[9]);
        _a24 = Double.parseDouble(fields[10]);
        _a34 = Double.parseDouble(fields[11]);
        _a44 = 1.;
      }
    }
    else
    {
      // Constructeur par défaut
      _a11 = 1.; _a21 = 0.; _a31 = 0.; _a41 = 0.;
      _a12 = 0.; _a22 = 1.; _a32 = 0.; _a42 = 0.;
      _a13 = 0.; _a23 = 0.; _a33 = 1.; _a43 = 0.;
      _a14 = 0.; _a24 = 0.; _a34 = 0.; _a44 = 1.;
    }

  }
}
