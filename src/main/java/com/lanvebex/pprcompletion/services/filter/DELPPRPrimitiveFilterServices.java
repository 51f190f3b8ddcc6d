/*
 * Computes 3D volumes for filtering and returns them as JSON text. The proximity path takes the
 * element id paths of a navigation set's occurrences and hands them, with a distance, to the JSON
 * builder. The bounding-box path reads id paths and an enlargement from a JSON stream. It fetches
 * product boxes and matrices through one index expand, moves each product box by the matrices
 * along its path, and merges the moved boxes into one global box that is written as a volume. Two
 * per-thread fields control whether the expand first loads a simulated ODT response, and the
 * stream entry point clears that mode when it finishes.
 */
package com.lanvebex.pprcompletion.services.filter;

import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.pprcompletion.services.common.DELPPRPrimitiveCommonServices;
import com.lanvebex.pprcompletion.services.common.index.DELPPRExpandIndexV2Services;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Holds only static methods, and its only mutable state is the two ThreadLocal fields, so requests
 * on different threads never see each other's ODT mode.
 */
public class DELPPRPrimitiveFilterServices
{
  /**
   * Per-thread ODT mode that starts at 0 on each thread. Any non-zero value makes
   * RetrieveMatrixBoundingBoxFromPath prime the expand with a simulated response before running
   * it. Nothing in this class sets it; it is only reset to 0 by the stream entry point.
   */
  protected static final ThreadLocal<Integer> _modeODT = ThreadLocal.withInitial(() -> 0);
  /**
   * Per-thread text passed to SimulResponseODTMode when the mode is non-zero. It has no initial
   * value and is never cleared here, so a thread keeps the last value set.
   */
  protected static final ThreadLocal<String> _sODTExpand = new ThreadLocal<String>();

  private static final XLogger                  LOGGER          = XLoggerFactory.getXLogger( DELPPRPrimitiveFilterServices.class );
  
  /**
   * Gathers each occurrence's id path and passes all of them, with lastDistance, to
   * BuildJsonVolumeProximity, then returns the built object as a string.
   */
  public static String GenerateJsonProximitySearch( NavigationSet navigationSet, double lastDistance )
    throws Exception
  {
    String result = null;
    try
    {
      //Retrieve the physicalId paths of the occurrences
      List<List<String>> occurrencesPaths = new ArrayList<>();
      RetrieveOccurrencePath( navigationSet, occurrencesPaths );
      
      //Build Json
      JsonObjectBuilder jsonBuilder = DELPPRPrimitiveFilterJsonServices.BuildJsonVolumeProximity( occurrencesPaths, lastDistance );
      
      JsonObject jsonObject = jsonBuilder.build();
      result = jsonObject.toString();
    }
    catch ( Exception e )
    {
      LOGGER.catching( e );
      // Only the message travels on with a method-name prefix, which is why the full exception is
      // logged on the line above.
      throw new Exception("GenerateJsonProximitySearch " + e.getMessage());
    }
    return result;
  }
  
  /**
   * Stream entry point: reads the paths and enlargement, fills a fresh builder through the
   * overload below and wraps it in the response.
   */
  public static String GenerateJsonFromBoundingBox( Context context, InputStream jsonInputStream ) throws Exception
  {
    String resultJson = "";
    try
    {
      LOGGER.debug("------GenerateJsonFromBoundingBox---------");
      List<Deque<String>> pathToRetrieve = new ArrayList<>();
      StringBuilder sLastDistance = new StringBuilder();
      // Fills both outputs: one deque per path, whose first element is used later as the expand
      // root and whose last as the product id, plus the enlargement as text.
      DELPPRPrimitiveFilterJsonServices.ReadJsonParameterBoundingBox( jsonInputStream, pathToRetrieve, sLastDistance );
      JsonObjectBuilder jsonBuilder = Json.createObjectBuilder();
      // Double.parseDouble throws NumberFormatException when the text is not a number; the catch
      // below turns that into the prefixed Exception.
      GenerateJsonFromBoundingBox( context, pathToRetrieve, Double.parseDouble( sLastDistance.toString() ), jsonBuilder );
      
      resultJson = DELPPRPrimitiveFilterJsonServices.BuildBoundingBoxResponse( jsonBuilder );
    }
    catch(Exception e)
    {
      LOGGER.catching( e );
      throw new Exception("GenerateJsonFromBoundingBox " + e.getMessage());
    }
    finally
    {
      // This runs in finally, on success and on failure, so a simulated mode never leaks to the
      // next request served by the same pooled thread.
      _modeODT.set(0);
      DELPPRPrimitiveCommonServices.EndODTMode();
    }
    return resultJson;
  }
  
  /**
   * Writes the enlarged global box into jsonBuilder. It leaves the builder empty when no path
   * yields a box, and unlike the stream variant it does not reset the ODT mode.
   */
  public static void GenerateJsonFromBoundingBox( Context context, List<Deque<String>> pathToRetrieve, double BBEnlargement, JsonObjectBuilder jsonBuilder ) throws Exception
  {
    try
    {
      //Retrieve the matrix + product physicalid
      Map<String, DELPPRFilterBoundingBox> mapPhysicalidBoundingBox = new  HashMap<>();
      Map<String, DELPPRFilterMatrix4x4> mapMatrix4x4 = new  HashMap<>();
      // Both maps are keyed by physicalid and are filled from a single expand rooted at the first
      // path's first element.
      RetrieveMatrixBoundingBoxFromPath( context, pathToRetrieve, mapPhysicalidBoundingBox, mapMatrix4x4 );
      
      //Compute paths BB.
      List<DELPPRFilterBoundingBox> listBBResults = new  ArrayList<>();
      ComputePathBoundingBox( pathToRetrieve, mapPhysicalidBoundingBox, mapMatrix4x4, listBBResults );
      
      // When every path was skipped, there is no box to merge, and the response is built from an
      // empty builder.
      if ( listBBResults.size() > 0 )
      {
        //Compute the global BB: take the lowest min and the highest max point of the paths BB.
        DELPPRFilterBoundingBox globalBoundingBox = new DELPPRFilterBoundingBox();
        BuildMinMaxBoundingBox( listBBResults, globalBoundingBox );

        //build json for Response
        DELPPRPrimitiveFilterJsonServices.BuildBoundingBoxVolume( globalBoundingBox, BBEnlargement, jsonBuilder );
      }
    }
    catch(Exception e)
    {
      LOGGER.catching( e );
      throw new Exception("GenerateJsonFromBoundingBox " + e.getMessage());
    }
  }

  /**
   * Merges boxes per axis, keeping the lowest min and the highest max. Example: x ranges [0,2] and
   * [-1,1] give [-1,2]. Null entries are skipped.
   */
  private static void BuildMinMaxBoundingBox( List<DELPPRFilterBoundingBox> listBBResults, DELPPRFilterBoundingBox globalBoundingBox ) throws Exception
  {
    try
    {
      int i = 0;
      for ( DELPPRFilterBoundingBox bb : listBBResults )
      {
        if ( null != bb )
        {
          // The entry at index 0 copies all six values, so the later comparisons start from real
          // coordinates rather than the defaults of a new box.
          if ( 0 == i )
          {
            globalBoundingBox._min._x = bb._min._x;
            globalBoundingBox._min._y = bb._min._y;
            globalBoundingBox._min._z = bb._min._z;
            globalBoundingBox._max._x = bb._max._x;
            globalBoundingBox._max._y = bb._max._y;
            globalBoundingBox._max._z = bb._max._z;
          }
          else
          {
            if ( globalBoundingBox._min._x > bb._min._x ) { globalBoundingBox._min._x = bb._min._x; }
            if ( globalBoundingBox._min._y > bb._min._y ) { globalBoundingBox._min._y = bb._min._y; }
            if ( globalBoundingBox._min._z > bb._min._z ) { globalBoundingBox._min._z = bb._min._z; }
            if ( globalBoundingBox._max._x < bb._max._x ) { globalBoundingBox._max._x = bb._max._x; }
            if ( globalBoundingBox._max._y < bb._max._y ) { globalBoundingBox._max._y = bb._max._y; }
            if ( globalBoundingBox._max._z < bb._max._z ) { globalBoundingBox._max._z = bb._max._z; }
          }
        }
        ++i;
      }
    }
    catch ( Exception e )
    {
      LOGGER.catching( e );
      throw new Exception("BuildMinMaxBoundingBox " + e.getMessage());
    }
  }

  /**
   * For each path, composes the matrices found along it and moves the product's box by the result,
   * appending one box per usable path.
   */
  private static void ComputePathBoundingBox( List<Deque<String>> pathToRetrieve, Map<String, DELPPRFilterBoundingBox> mapPhysicalidBoundingBox, Map<String, DELPPRFilterMatrix4x4> mapMatrix4x4, List<DELPPRFilterBoundingBox> listBBResults ) throws Exception
  {
    try
    {
      for ( Deque<String> path : pathToRetrieve )
      {
        //Initialize the matrix for matrix multiplication
        DELPPRFilterMatrix4x4 finalMatrix = new DELPPRFilterMatrix4x4("1,0,0,0,1,0,0,0,1,0,0,0");
        
        //Retrieve the associate boundingbox and matrix
        String productid = path.getLast();
        DELPPRFilterBoundingBox BBAssociate = mapPhysicalidBoundingBox.get( productid );
        // A missing box, or one whose min x is not below its max x, counts as empty, so the path
        // adds nothing.
        if ( null != BBAssociate && BBAssociate._min._x < BBAssociate._max._x )
        {
          int i = 0;
          for ( String pid : path )
          {
            // Only odd positions are looked up as matrices. Example: for path [r, i1, p1, i2, p2]
            // the matrices of i1 and i2 are applied, and p2 supplies the box. An id with no matrix
            // is skipped rather than failing.
            if ( i % 2 == 1 )
            {
              DELPPRFilterMatrix4x4 currentM = mapMatrix4x4.get( pid );
              if ( null != currentM )
              {
                // Multiplying on the right keeps the earlier, outer transform on the left, so a
                // child's translation is scaled and rotated by its parents. Swapping the operands
                // would give a different placement, since matrix products do not commute.
                finalMatrix = MultiplyMatrix(finalMatrix, currentM);
              }
            }
            ++i;
          }
          DELPPRFilterBoundingBox result = ComputeBoundingBoxWithMatrixPath( finalMatrix, BBAssociate);
          // Neither input can be null here, so a non-null box is always added.
          listBBResults.add( result );
        }
      }
    }
    catch(Exception e)
    {
      LOGGER.catching( e );
      throw new Exception("ComputePathBoundingBox " + e.getMessage());
    }
  }
  
  /**
   * Returns null when either input is null; otherwise it returns the axis-aligned box around the
   * eight moved corners.
   */
  private static DELPPRFilterBoundingBox ComputeBoundingBoxWithMatrixPath( DELPPRFilterMatrix4x4 matrixUsingPath,
      DELPPRFilterBoundingBox currentBB ) throws Exception
  {
    DELPPRFilterBoundingBox BBResult = null;
    try
    {
      if ( null != matrixUsingPath && null != currentBB )
      {
        BBResult = new DELPPRFilterBoundingBox();
        // Each of the eight corners is mapped, and the result keeps the lowest and highest value
        // per axis, so the box of a rotated part still encloses it. Each row applies the 3x3 part
        // and then adds the fourth column as a translation; the fourth row is not used. Example:
        // identity with _a14 = 10 maps min x 0 to 10.
        for ( int c = 0; c < 8; ++c )
        {
          // Bits 0, 1 and 2 of c choose max over min for x, y and z. Example: c = 5 (binary 101)
          // picks max x, min y, max z.
          double x = ( 0 == ( c & 1 ) ) ? currentBB._min._x : currentBB._max._x;
          double y = ( 0 == ( c & 2 ) ) ? currentBB._min._y : currentBB._max._y;
          double z = ( 0 == ( c & 4 ) ) ? currentBB._min._z : currentBB._max._z;
          double tx = matrixUsingPath._a11 * x + matrixUsingPath._a12 * y + matrixUsingPath._a13 * z + matrixUsingPath._a14;
          double ty = matrixUsingPath._a21 * x + matrixUsingPath._a22 * y + matrixUsingPath._a23 * z + matrixUsingPath._a24;
          double tz = matrixUsingPath._a31 * x + matrixUsingPath._a32 * y + matrixUsingPath._a33 * z + matrixUsingPath._a34;
          // The 0 == c test seeds each bound from the first corner, so the defaults of the new box
          // never take part.
          if ( 0 == c || BBResult._min._x > tx ) { BBResult._min._x = tx; }
          if ( 0 == c || BBResult._min._y > ty ) { BBResult._min._y = ty; }
          if ( 0 == c || BBResult._min._z > tz ) { BBResult._min._z = tz; }
          if ( 0 == c || BBResult._max._x < tx ) { BBResult._max._x = tx; }
          if ( 0 == c || BBResult._max._y < ty ) { BBResult._max._y = ty; }
          if ( 0 == c || BBResult._max._z < tz ) { BBResult._max._z = tz; }
        }
      }
    }
    catch(Exception e)
    {
      LOGGER.catching( e );
      throw new Exception("ComputeBoundingBoxWithMatrixPath " + e.getMessage());
    }
    return BBResult;
  }
  
  /**
   * Returns the product m1 times m2, or null if either operand is null.
   */
  private static DELPPRFilterMatrix4x4 MultiplyMatrix( DELPPRFilterMatrix4x4 m1, DELPPRFilterMatrix4x4 m2) throws Exception
  {
    DELPPRFilterMatrix4x4 result = null;
    try
    {
      if ( null != m1 && null != m2 )
      {
        // Each element is row i of m1 dotted with column j of m2. Example: with m1 a translation
        // by _a14 = 5 and m2 a translation by _a14 = 3, a14 becomes 5 + 3 = 8.
        double a11 = m1._a11 * m2._a11 + m1._a12 * m2._a21 + m1._a13 * m2._a31 + m1._a14 * m2._a41;
        double a21 = m1._a21 * m2._a11 + m1._a22 * m2._a21 + m1._a23 * m2._a31 + m1._a24 * m2._a41;
        double a31 = m1._a31 * m2._a11 + m1._a32 * m2._a21 + m1._a33 * m2._a31 + m1._a34 * m2._a41;
        double a41 = m1._a41 * m2._a11 + m1._a42 * m2._a21 + m1._a43 * m2._a31 + m1._a44 * m2._a41;
        double a12 = m1._a11 * m2._a12 + m1._a12 * m2._a22 + m1._a13 * m2._a32 + m1._a14 * m2._a42;
        double a22 = m1._a21 * m2._a12 + m1._a22 * m2._a22 + m1._a23 * m2._a32 + m1._a24 * m2._a42;
        double a32 = m1._a31 * m2._a12 + m1._a32 * m2._a22 + m1._a33 * m2._a32 + m1._a34 * m2._a42;
        double a42 = m1._a41 * m2._a12 + m1._a42 * m2._a22 + m1._a43 * m2._a32 + m1._a44 * m2._a42;
        double a13 = m1._a11 * m2._a13 + m1._a12 * m2._a23 + m1._a13 * m2._a33 + m1._a14 * m2._a43;
        double a23 = m1._a21 * m2._a13 + m1._a22 * m2._a23 + m1._a23 * m2._a33 + m1._a24 * m2._a43;
        double a33 = m1._a31 * m2._a13 + m1._a32 * m2._a23 + m1._a33 * m2._a33 + m1._a34 * m2._a43;
        double a43 = m1._a41 * m2._a13 + m1._a42 * m2._a23 + m1._a43 * m2._a33 + m1._a44 * m2._a43;
        double a14 = m1._a11 * m2._a14 + m1._a12 * m2._a24 + m1._a13 * m2._a34 + m1._a14 * m2._a44;
        double a24 = m1._a21 * m2._a14 + m1._a22 * m2._a24 + m1._a23 * m2._a34 + m1._a24 * m2._a44;
        double a34 = m1._a31 * m2._a14 + m1._a32 * m2._a24 + m1._a33 * m2._a34 + m1._a34 * m2._a44;
        double a44 = m1._a41 * m2._a14 + m1._a42 * m2._a24 + m1._a43 * m2._a34 + m1._a44 * m2._a44;

        // The constructor takes the sixteen values column by column, a11 to a41 first.
        result = new DELPPRFilterMatrix4x4(a11, a21, a31, a41, a12, a22, a32, a42, a13, a23, a33, a43, a14, a24, a34, a44);
      }
    }
    catch(Exception e)
    {
      LOGGER.catching( e );
      throw new Exception("ComputePathBoundingBox " + e.getMessage());
    }
    return result;
  }
  
  private static void RetrieveMatrixBoundingBoxFromPath( Context context, List<Deque<String>> pathToRetrieve,
      Map<String, DELPPRFilterBoundingBox> mapPhysicalidBoundingBox, Map<String, DELPPRFilterMatrix4x4> mapMatrix4x4 ) throws Exception
  {
    try
    {
      // An empty path list leaves both maps empty, so no box is computed later.
      if ( pathToRetrieve.size() > 0 )
      {
        //Parameters
        List<String> listObjectIdentifiers = Arrays.asList("physicalid");
        // Requests physicalid and matrixtxt per product and the boundingbox of child aggregations;
        // RetrieveMatrixBoundingBox parses the expand result into the two maps.
        List<String> listProductProperties = Arrays.asList("physicalid", "matrixtxt");
        List<String> listChildrenaggregationProperties = Arrays.asList("boundingbox");
        // Restricts the expanded instances and references to those whose taxonomies match either
        // pattern.
        String filteringInstance = "(taxonomies:*DELFmiFunctionInstance*) OR (taxonomies:*VPMInstance*)";
        String filteringReference = "(taxonomies:*DELFmiFunctionReference*) OR (taxonomies:*VPMReference*)";
        // The first path's root serves as the single expand root, and every path is registered
        // under it.
        String rootProductId = pathToRetrieve.get( 0 ).getFirst();
        List<String> listRootProductIds = Arrays.asList( rootProductId );
        Map<String, List<Deque<String>>> mapFunctionIDToPathMap = new HashMap<>();
        mapFunctionIDToPathMap.put( rootProductId, pathToRetrieve );
  
        // The simulated response is loaded before Run so that the expand that follows can use it.
        if ( 0 != _modeODT.get() ){ DELPPRExpandIndexV2Services.SimulResponseODTMode(_sODTExpand.get()); } //Simulated ODT response mode
        //Retrieve data and the matrix+ProductPid for each path
        DELPPRPrimitiveFilterJsonServices.RetrieveMatrixBoundingBox(
            DELPPRExpandIndexV2Services.Run( context, listRootProductIds, 0, null, null, mapFunctionIDToPathMap, listObjectIdentifiers, listProductProperties,
                                             null, listChildrenaggregationProperties, filteringInstance, filteringReference ),
            mapPhysicalidBoundingBox, mapMatrix4x4 );
      }
    }
    catch(Exception e)
    {
      LOGGER.catching( e );
      throw new Exception("RetrieveMatrixBoundingBoxFromPath " + e.getMessage());
    }
  }

  /**
   * Appends each occurrence's element id list in the set's iteration order, which is not
   * guaranteed to be stable.
   */
  private static void RetrieveOccurrencePath( NavigationSet navigationSet, List<List<String>> occurrencesPaths ) throws Exception
  {
    try
    {
      //Retrieve the physicalId.
      Set<Occurrence> occurences = navigationSet.getOccurrences();
      for ( Occurrence occurence : occurences )
      {
        occurrencesPaths.add( occurence.getElementPids() );
      }
    }
    catch ( Exception e )
    {
      LOGGER.catching( e );
      throw new Exception("RetrieveOccurrencePath " + e.getMessage());
    }
  }

}
