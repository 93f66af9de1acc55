/*
 * Converts an image into a byte[row][column] buffer in which 1 marks ink and 0 marks background,
 * then cleans that buffer for text recognition. Binarization either tiles the image into a grid of
 * up to 5×5 regions, with RegionalBinarization choosing one threshold per tile by Otsu or
 * iterative means and BinarizeImage applying them, or uses a 41-pixel Sauvola window computed from
 * integral images. The other public methods take the buffer with its width and height and edit it
 * in place: they bridge one- and two-pixel stroke gaps, smooth bumps, erase small blobs, run a
 * kFill pass, fill small white holes, erase ruled lines found on a 4× subsampled copy, and clip
 * page borders into ClippedImg. Several of them read gray levels from the stored image again, so
 * the buffer must have the image's size. RegionalBinarization must run before BinarizeImage, and
 * FixBrokenLettersOnePixelGap before FixBrokenLettersTwoPixelGap, because the second one reuses
 * the tracer that the first one creates.
 */
package ocr;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Random;

/**
 * One instance serves one image: the constructor stores it, and later calls fill the region
 * tables, the tracer and the ClippedImg output, which stay on the instance between calls.
 */
public class BinarizationUtils
{
  //=============================================================
  private byte debugLevel = 6;
  /**
   * Side of the square cell used by RemoveLines when it subsamples; a factor of 4 maps each 4×4
   * block of the buffer to one cell.
   */
  private byte sampleFactor = 4;
  /**
   * Chooses the per-region threshold method: 0 selects otsuThreshold, and any other value selects
   * iterativeMeanThreshold.
   */
  private byte binarizeMode = 0;
  /**
   * Added only to regionAdjusted before that value is clamped to [50, 245]; binarizeRegion reads
   * regionThresholds instead.
   */
  private byte thresholdOffset = 0;
  /**
   * Grid size for regional thresholding; the constructor drops either dimension to 1 when that
   * image side is under 101 pixels.
   */
  private int regionColumns = 5;
  private int regionRows = 5;
  private BufferedImage image = null;
  private int imageWidth;
  private int imageHeight;
  /**
   * RemoveLines divides this by sampleFactor to get the largest line thickness it will erase, in
   * subsampled cells.
   */
  private int lineLengthLimit = OCRServer.PREF_BODY_HEIGHT * 3;
  /**
   * Minimum run for a vertical line after division by the sampling factor; horizontal lines use
   * three times this, minus 5 cells.
   */
  private int minLineRun = OCRServer.PREF_BODY_HEIGHT * 5;
  /**
   * Horizontal lines at least this many subsampled cells long are erased even if they touch text.
   * It is computed at construction with sampleFactor's initial value, since that field is declared
   * first; with a body height of 20, for example, it is 240 / 4 = 60 cells.
   */
  private int longLineSpan = (OCRServer.PREF_BODY_HEIGHT * 12) / sampleFactor;
  /**
   * When false, isTouchingText reports no contact, so every line that passes the thickness test is
   * erased.
   */
  private boolean neighbourCheck = true;
  /**
   * Set to 1 by the constructor when the image is under 50 pixels on a side; in that case the
   * image is not stored.
   */
  public int bu_error = 0;
  /**
   * Tile rectangles indexed [row][column]; they are built by RegionalBinarization and read by
   * binarizeRegion.
   */
  Rectangle[][] regions = null;
  /**
   * Per-region cut level: binarizeRegion writes 0 for gray above it and 1 otherwise, so a value of
   * 0 makes a region all background except pure black, and 255 makes it all ink.
   */
  private int[][] regionThresholds = null;
  /**
   * Mean pulled a tenth of the way toward the threshold, plus thresholdOffset, clamped to [50,
   * 245]; it is stored per region alongside the means and deviations.
   */
  private int[][] regionAdjusted = null;
  private float[][] regionMeans = null;
  private float[][] regionDeviations = null;
  /**
   * Output of RemoveBorderNoise: a copy of the buffer cut to the detected borders, with
   * ClippedImgWidth columns and ClippedImgHeight rows.
   */
  public byte[][] ClippedImg = null;
  public int ClippedImgWidth = 0;
  public int ClippedImgHeight = 0;

  /**
   * A null image leaves every field at its default and returns silently, while a side under 50
   * pixels sets bu_error and returns without storing the image. Callers should check for both
   * cases before calling methods that read image.
   */
  public BinarizationUtils(
    //=============================================================
    byte binarizeMode, final BufferedImage image, final byte thresholdOffset )
  {
    if ( image == null ) {
      return;
    }

    this.binarizeMode = binarizeMode;
    imageWidth = image.getWidth();
    imageHeight = image.getHeight();
    // Smaller images are rejected here before this.image is assigned, so the image field stays
    // null on this path.
    if ( imageHeight < 50 ||
         imageWidth < 50 ) {
      if ( debugLevel != 0 ) {
        System.out.printf( "Binarization cannot be applied because image is too small.\n" );
      }
      bu_error = 1;
      return;
    }

    this.image = image;
    this.thresholdOffset = thresholdOffset;

    // Below 101 pixels a side would give tiles of about 20 pixels or less, so that dimension uses
    // one tile spanning the whole side.
    if ( imageHeight < 101 ) {
      regionRows = 1;
    }
    if ( imageWidth < 101 ) {
      regionColumns = 1;
    }

  } // constructor


  /**
   * Console output is gated at several levels: != 0 for size warnings, > 1 and > 2 for progress
   * messages, and > 3 additionally keeps and saves the line images in RemoveLines.
   */
  public void setDebug(byte level)
  {
    debugLevel = level;
  }

  //=============================================================
  public void RegionalBinarization()
  {
    // The tables are reallocated on every call, so each run replaces the results of an earlier one
    // and has no effect on the image itself.
    regions = new Rectangle[ regionRows ][ regionColumns ];
    regionThresholds = new int[ regionRows ][ regionColumns ];
    regionAdjusted = new int[ regionRows ][ regionColumns ];
    regionMeans = new float[ regionRows ][ regionColumns ];
    regionDeviations = new float[ regionRows ][ regionColumns ];

    // Build the rectangles for all regions
    int regionWidth = imageWidth / regionColumns;
    // Integer division leaves a remainder; the last column and the last row absorb it so that the
    // tiles cover every pixel exactly once.
    int regionHeight = imageHeight / regionRows;

    for ( int r = 0; r < regionRows; r++ )
    {
      for ( int i = 0; i < regionColumns; i++ )
      {
        regions[ r ][ i ] = new Rectangle();
        regions[ r ][ i ].x = regionWidth * i;
        regions[ r ][ i ].y = regionHeight * r;
        regions[ r ][ i ].width = regionWidth;
        // Example: a width of 1003 with 5 columns gives a regionWidth of 200; the last column adds
        // 1003 % 200 = 3 and spans 203 pixels, from x = 800 to 1002.
        if ( i == regionColumns - 1 )
        {
          regions[ r ][ i ].width += imageWidth % regionWidth;
        }
        regions[ r ][ i ].height = regionHeight;
        if ( r == regionRows - 1 )
        {
          regions[ r ][ i ].height += imageHeight % regionHeight;
        }
      }
    }

    // Calculate the threshold and gray statistics for each region
    for ( int r = 0; r < regionRows; r++ )
    {
      for ( int i = 0; i < regionColumns; i++ )
      {
        // Each tile's threshold comes from that tile's own histogram, so lighting changes across
        // the page are followed tile by tile.
        if ( binarizeMode == 0 ) {
          regionThresholds[ r ][ i ] = otsuThreshold( regions[ r ][ i ] );
        } else {
          regionThresholds[ r ][ i ] = iterativeMeanThreshold( regions[ r ][ i ] );
        }
        RegionStats st = computeRegionStats( regions[ r ][ i ] );
        if ( st != null )
        {
          regionMeans[ r ][ i ] = st.mean;
          regionDeviations[ r ][ i ] = st.stdDev;
          // Example: a mean of 180 and a threshold of 120 give 180 - 0.1 × 60 = 174, plus the
          // offset, kept within [50, 245].
          regionAdjusted[ r ][ i ] = (int)( st.mean - 0.1 * ( st.mean - regionThresholds[ r ][ i ] ) );
          regionAdjusted[ r ][ i ] += thresholdOffset;
          regionAdjusted[ r ][ i ] = Math.max(50, regionAdjusted[ r ][ i ]);
          regionAdjusted[ r ][ i ] = Math.min(245, regionAdjusted[ r ][ i ]);
          // A tile with a standard deviation under 15 is treated as uniform. If it is bright (mean
          // above 128), its threshold becomes 0, so binarizeRegion turns every pixel except pure
          // black into background; if it is dark, the threshold becomes 255 and every pixel
          // becomes ink.
          if ( st.stdDev < 15.0F )
          {
            if ( st.mean > 128.0F ) {
              regionThresholds[ r ][ i ] = 0;
            } else {
              regionThresholds[ r ][ i ] = 255;
            }
          }
        }
        else
        {
          regionAdjusted[ r ][ i ] = regionThresholds[ r ][ i ] + thresholdOffset;
          regionAdjusted[ r ][ i ] = Math.max( 50, regionAdjusted[ r ][ i ] );
          regionAdjusted[ r ][ i ] = Math.min( 245, regionAdjusted[ r ][ i ] );
        }
      }
    }
  } // RegionalBinarization


  //=============================================================
  private int iterativeMeanThreshold( Rectangle rectangle )
  {
    // Starts from the tile's integer mean gray and repeatedly splits the pixels at the current
    // value, moving it to the average of the two class means. It stops when the value moves by
    // less than 1, or when one class is empty. Each iteration reads every pixel through getRGB
    // again.
    int gray = 0;
    int totalValue = 0;
    int lowValue = 0;
    int highValue = 0;
    int lowN = 0;
    int highN = 0;
    float tNew;
    float tOld;
    int right = rectangle.x + rectangle.width;
    int bottom = rectangle.y + rectangle.height;

    for ( int y = rectangle.y; y < bottom; y++ ) {
      for ( int x = rectangle.x; x < right; x++ ) {
        totalValue += ImageUtils.rgbToGrayScale( image.getRGB( x, y ) );
      }
    }

    // This is integer division, so the starting guess is truncated; for a 2×2 tile summing to 403,
    // for example, it is 100.
    tOld = totalValue / ( rectangle.height * rectangle.width );

    // Next loop is the iteration loop
    for ( ; true; tOld = tNew )
    {
      lowValue = 0;
      highValue = 0;
      lowN = 0;
      highN = 0;
      for ( int y = rectangle.y; y < bottom; y++ )
      {
        for ( int x = rectangle.x; x < right; x++ )
        {
          gray = ImageUtils.rgbToGrayScale( image.getRGB( x, y ) );
          if ( gray < tOld )
          {
            lowValue += gray;
            lowN++;
          } else {
            highValue += gray;
            highN++;
          }
        }
      }

      // A uniform region has no second population
      if ( lowN == 0 || highN == 0 ) {
        return Math.round( tOld );
      }

      // Calculate the average of the means of the lower and higher populations
      tNew = 0.5F * ( lowValue / lowN + highValue / highN );
      // The class means are integer quotients before halving. For example, low pixels averaging 40
      // and high ones averaging 201 give 0.5 × 241 = 120.5, and the loop repeats until successive
      // values differ by under 1.
      if ( Math.abs( tOld - tNew ) < 1.0F ) {
        return Math.round( tNew );
      }
    }

  } // iterativeMeanThreshold


  //=============================================================
  private int otsuThreshold( Rectangle rectangle )
  {
    // Builds a 256-bin gray histogram of the tile and returns the cut that maximises the
    // between-class variance p1 × p2 × (mB − mF)². Here p1 counts the pixels at or below the cut,
    // and mB and mF are the means below and above it.
    int[] histGramC = new int[ 256 ];
    float totalValue = 0.0F;
    for ( int intGray = 0; intGray < histGramC.length; intGray++ ) {
      histGramC[ intGray ] = 0;
    }

    int right = rectangle.x + rectangle.width;
    int bottom = rectangle.y + rectangle.height;
    for ( int y = rectangle.y; y < bottom; y++ )
    {
      for ( int x = rectangle.x; x < right; x++ )
      {
        int intGray = ImageUtils.rgbToGrayScale( image.getRGB( x, y ) );
        histGramC[ intGray ] += 1;

      } // for x
    } // for y

    int total = rectangle.width * rectangle.height; //No of pixels in image
    for ( int i = 0; i < 256; i++ )
    {
      totalValue += i * histGramC[ i ]; //sum of all pixels
    }

    float totalB = 0.0F;
    int p1 = 0;
    int p2 = 0;
    float maxVariance = 0.0F;
    int t = 0;
    // Example: four pixels at 10 and four at 200 give a variance of 4 × 4 × 190² at cut 10. The
    // empty bins 11 to 199 repeat that value without exceeding it, so t stays 10. At 200 p2
    // becomes 0 and the loop breaks, so gray 10 becomes ink and gray 200 background.
    for ( int thres = 0; thres < 256; thres++ )
    {
      p1 += histGramC[ thres ]; //Sum of histogram up to t
      if ( p1 == 0 ) {
        continue;
      }
      p2 = total - p1; //sum of histogram above t
      if ( p2 == 0 ) {
        break;
      }
      totalB += thres * histGramC[ thres ];
      float mB = totalB / p1;
      float mF = ( totalValue - totalB ) / p2;
      // Calculate Between Class Variance
      float betweenClassVariance = (float)p1 * p2 * ( mB - mF ) * ( mB - mF );
      //Check if new maximum found
      if ( betweenClassVariance > maxVariance )
      {
        maxVariance = betweenClassVariance;
        t = thres;
      }
    }
    // Returns 0 when no cut ever gives a positive variance, such as a tile of a single gray level,
    // where p2 reaches 0 at the first occupied bin.
    return t;

  } // otsuThreshold


  //=============================================================
  private RegionStats computeRegionStats( Rectangle rectangle )
  {
    // Derives the mean and the population standard deviation (divided by count, not count − 1)
    // from a histogram of the tile, so the pixels are read only once. It always returns a new
    // RegionStats object.
    float total = 0.0F;
    float totalAvg = 0.0F;
    int[] histGramC = new int[ 256 ];
    int right = rectangle.x + rectangle.width;
    int bottom = rectangle.y + rectangle.height;
    int count = rectangle.width * rectangle.height;
    for ( int y = rectangle.y; y < bottom; y++ )
    {
      for ( int x = rectangle.x; x < right; x++ )
      {
        int intGray = ImageUtils.rgbToGrayScale( image.getRGB( x, y ) );
        histGramC[ intGray ] += 1;
      }
    }

    for ( int i = 0; i < 256; i++ ) {
      total += i * histGramC[ i ];
    }
    float avgGS = total / count;

    for ( int i = 0; i < 256; i++ ) {
      totalAvg += histGramC[ i ] * ( i - avgGS ) * ( i - avgGS );
    }
    float stdDev = (float)Math.sqrt( totalAvg / count );
    RegionStats stats = new RegionStats();
    stats.mean = avgGS;
    stats.stdDev = stdDev;
    return stats;

  } // computeRegionStats


  //=============================================================
  public byte[][] BinarizeBySauvola()
  //=============================================================
  {
    // Builds a fresh buffer for the whole image without the region tables. Each pixel's threshold
    // is mean × (1 + 0.34 × (σ / 128 − 1)), taken over a 41×41 window clipped at the edges. It
    // returns null after printing the stack trace if any exception occurs.
    try {
      float R = 0.34F; // Sauvola sensitivity parameter
      int blockSize = 41; // moving window size for calculating threshold.
      // Half-window of 20 pixels, so a window spans i − 20 to i + 20, giving 41 columns at most.
      int wh = blockSize >> 1;
      byte[][] bufferImage = new byte[imageHeight][imageWidth];
      // Four long arrays the size of the image are held at once; the two glob arrays are row
      // prefix sums and the other two are full 2D integral images built from them.
      long[][] glob_sumX = new long[imageHeight][imageWidth];
      long[][] sumX = new long[imageHeight][imageWidth];
      long[][] glob_sumXX = new long[imageHeight][imageWidth];
      long[][] sumXX = new long[imageHeight][imageWidth];
      double threshold = 0.0; // threshold value calculated based on
                            // formula of Sauvola
      int x1, x2, y1, y2;
      double count;
      double avgImgPixel = 0.0; //Average threshold value of entire image
      double window_sumX = 0, window_sumXX = -1;

      //Use integral image method to find global sum of x and x^2.
      //1. row-wise sum
      for ( int r = 0; r < imageHeight; r++ )
      {
        int g0 = ImageUtils.rgbToGrayScale( image.getRGB(0, r) );
        glob_sumX[r][0] = g0;
        glob_sumXX[r][0] = g0 * g0;
      }

      // The outer loop runs over columns, so each row's running sum at column i adds to the value
      // at i − 1, which is already filled.
      for ( int i = 1; i < imageWidth; i++ )
      {
        for ( int j = 0; j < imageHeight; j++ )
        {
          int gray = ImageUtils.rgbToGrayScale( image.getRGB( i, j ) );
          glob_sumX[j][i] = glob_sumX[j][i - 1] + gray;
          glob_sumXX[j][i] = glob_sumXX[j][i - 1] + (gray * gray);
        }
      }

      // 2. column-wise sum
      for ( int i = 0; i < imageWidth; i++ )
      {
        sumX[0][i] = glob_sumX[0][i];
        sumXX[0][i] = glob_sumXX[0][i];
      }

      // sumX[j][i] now holds the sum of every gray value in the rectangle from (0, 0) to (i, j)
      // inclusive; sumXX holds the sum of their squares.
      for ( int i = 0; i < imageWidth; i++ )
      {
        for ( int j = 1; j < imageHeight; j++ )
        {
          sumX[j][i] = sumX[j - 1][i] + glob_sumX[j][i];
          sumXX[j][i] = sumXX[j - 1][i] + glob_sumXX[j][i];
        }
      }

      // Moving window loop
      for ( int j = 0; j < imageHeight; j++ )
      {
        for ( int i = 0; i < imageWidth; i++ )
        {
          // At a corner such as (0, 0) the window clips to columns 0 to 20 and rows 0 to 20,
          // giving 441 pixels; interior windows hold 41 × 41 = 1681 pixels.
          x1 = Math.max( 0, i - wh );
          y1 = Math.max( 0, j - wh );
          x2 = Math.min( imageWidth - 1, i + wh );
          y2 = Math.min( imageHeight - 1, j + wh );

          // number of pixels in the window
          count = ( x2 - x1 + 1 ) * ( y2 - y1 + 1 );

          // Window sum from the integral image:
          // bottom right + top left - top right - bottom left
          if ( x1 == 0 && y1 == 0 )
          {
            // The integral tables are built with inclusive ends, so the row or column at index y1
            // − 1 or x1 − 1 is subtracted; at x1 or y1 equal to 0 there is nothing to subtract,
            // hence the four cases.
            window_sumX = sumX[y2][x2];
            window_sumXX = sumXX[y2][x2];
          }
          else if ( x1 == 0 && y1 > 0 )
          {
            window_sumX = ( sumX[y2][x2] - sumX[y1 - 1][x2] );
            window_sumXX = ( sumXX[y2][x2] - sumXX[y1 - 1][x2] );
          }
          else if ( x1 > 0 && y1 == 0 )
          {
            window_sumX = ( sumX[y2][x2] - sumX[y2][x1 - 1] );
            window_sumXX = ( sumXX[y2][x2] - sumXX[y2][x1 - 1] );
          }
          else
          {
            window_sumX = ( sumX[y2][x2] +
                            sumX[y1 - 1][x1 - 1] -
                            sumX[y1 - 1][x2] -
                            sumX[y2][x1 - 1] );
            window_sumXX = ( sumXX[y2][x2] +
                             sumXX[y1 - 1][x1 - 1] -
                             sumXX[y1 - 1][x2] -
                             sumXX[y2][x1 - 1] );
          }

          //Calculate standard deviation (sigma)
          double sigma = Math.sqrt( ( window_sumXX -
                                      ( window_sumX * window_sumX / count ) ) /
                                    ( count - 1.0 ) );
          // Calculate threshold value as Sauvola formula
          threshold = ( window_sumX / count ) * ( 1.0 + R * ( ( sigma / 128.0 ) - 1.0 ) );
          // Example: a window mean of 200 with σ = 0 gives 200 × 0.66 = 132, so gray 150 stays
          // background. A mean of 120 with σ = 64 gives 120 × 0.83 = 99.6.
          int iGray = ImageUtils.rgbToGrayScale( image.getRGB( i, j ) );
          if ( iGray < threshold )
          { //Tag this pixel as 'ink' on binary image
            bufferImage[j][i] = 1;
          }
          else
          {
            bufferImage[j][i] = 0;
          }

          // The running total is only used for the printed average; it does not affect any pixel.
          avgImgPixel = avgImgPixel + threshold;
        }
      }
      avgImgPixel = avgImgPixel / (imageWidth * imageHeight);
      System.out.printf( "Average BValue = %.0f ...", avgImgPixel ); System.out.println();
      return bufferImage;
    }
    catch(Exception ex) {
      System.out.println("Error");
      ex.printStackTrace();
    }
    return null;

  } // BinarizeBySauvola


  /**
   * Shared by measureTraceLength. It is created by FixBrokenLettersOnePixelGap and set back to
   * null at the end of FixBrokenLettersTwoPixelGap.
   */
  private EdgeTracer tracer = null;

  //=============================================================
  public int FixBrokenLettersOnePixelGap( byte[][] bbuf, int width, int height )
  //
  //  Connect one pixel gaps between stroke ends
  //=============================================================
  {
    // Scans background pixels at least 5 pixels from each edge. Each such pixel is tested against
    // seven neighbour patterns in which two stroke ends face each other across it. The gap is
    // filled when both ends trace more than 10 steps and at least one end is gray enough; the
    // method returns the number filled. It writes into bbuf while scanning, so a filled pixel can
    // become part of a pattern for later pixels.
    int cnt = 0;
    // The 5-pixel margin keeps the x ± 3 and y ± 1 pattern reads inside the buffer.
    int xlim = width - 5;
    int ylim = height - 5;

    tracer = new EdgeTracer();

    for ( int y = 5; y < ylim; y++ )
    {
      for ( int x = 5; x < xlim; x++ )
      {

        // Only background pixels are gap candidates.
        if ( bbuf[ y ][ x ] == 1 )
        {
          continue;
        }

        int fGray = ImageUtils.rgbToGrayScale( image.getRGB( x, y ) );

        // examine threshold diff between x,y and pixel on other side
        // of gap

        if ( fGray > 195 ) // don't process in areas of light background
        {
          continue;
        }

        // A stroke end counts as similar when its gray is at least 81% of the gap pixel's gray.
        // For example, a gap gray of 150 gives 121, so an end at gray 130 qualifies and one at 100
        // does not.
        int thresholdOnThisGuy = (int)( fGray * 0.81 );

        // The patterns are tried in order and only the first match is used. Each one fixes every
        // neighbour it names, and the two trace starts are the facing ink pixels.
        if ( bbuf[ y - 1 ][ x - 1 ] == 1 &&
             bbuf[ y - 1 ][ x ] == 0 &&
             bbuf[ y - 1 ][ x + 1 ] == 0 &&
             bbuf[ y ][ x - 1 ] == 0 &&
             bbuf[ y + 1 ][ x - 1 ] == 0 &&
             bbuf[ y + 1 ][ x ] == 1 )
        {
          // The direction bytes passed here tell the tracer which side it came from; both ends
          // must belong to strokes longer than 10 steps, so isolated specks are not joined.
          if ( measureTraceLength( bbuf, width, height, x - 1, y - 1, (byte)5 ) > 10 &&
               measureTraceLength( bbuf, width, height, x, y + 1, (byte)1 ) > 10 )
          {
            // at least one side must have lighter gray level
            int fGrayLeft = ImageUtils.rgbToGrayScale( image.getRGB( x - 1, y - 1 ) );
            int fGrayTarget = ImageUtils.rgbToGrayScale( image.getRGB( x, y + 1 ) );
            if ( thresholdOnThisGuy <= fGrayLeft ||
                 thresholdOnThisGuy <= fGrayTarget )
            {
              bbuf[ y ][ x ] = 1;
              cnt++;
            }
          }
        }
        else if ( bbuf[ y - 1 ][ x - 1 ] == 1 &&
                  bbuf[ y - 1 ][ x ] == 0 &&
                  bbuf[ y - 1 ][ x + 1 ] == 0 &&
                  bbuf[ y ][ x - 1 ] == 0 &&
                  bbuf[ y ][ x + 1 ] == 0 &&
                  bbuf[ y + 1 ][ x - 1 ] == 0 &&
                  bbuf[ y + 1 ][ x ] == 0 &&
                  bbuf[ y + 1 ][ x + 1 ] == 1 )
        {
          // This pattern has ink only at two opposite diagonal corners, with the other six
          // neighbours empty.
          if ( measureTraceLength( bbuf, width, height, x - 1, y - 1, (byte)5 ) > 10 &&
               measureTraceLength( bbuf, width, height, x + 1, y + 1, (byte)1 ) > 10 )
          {
            // at least one side must have lighter gray level
            int fGrayLeft = ImageUtils.rgbToGrayScale( image.getRGB( x - 1, y - 1 ) );
            int fGrayTarget = ImageUtils.rgbToGrayScale( image.getRGB( x + 1, y + 1 ) );
            if ( thresholdOnThisGuy <= fGrayLeft ||
                 thresholdOnThisGuy <= fGrayTarget )
            {
              bbuf[ y ][ x ] = 1;
              cnt++;
            }
          }
        }
        else if ( bbuf[ y - 1 ][ x - 1 ] == 0 &&
                  bbuf[ y - 1 ][ x ] == 0 &&
                  bbuf[ y - 1 ][ x + 1 ] == 1 &&
                  bbuf[ y ][ x + 1 ] == 0 &&
                  bbuf[ y + 1 ][ x ] == 1 &&
                  bbuf[ y + 1 ][ x + 1 ] == 0 )
        {
          // This is the mirror of the first pattern, with the upper stroke end at the upper right.
          if ( measureTraceLength( bbuf, width, height, x + 1, y - 1, (byte)7 ) > 10 &&
               measureTraceLength( bbuf, width, height, x, y + 1, (byte)3 ) > 10 )
          {
            // at least one side must have lighter gray level
            int fGrayRight = ImageUtils.rgbToGrayScale( image.getRGB( x + 1, y - 1 ) );
            int fGrayTarget = ImageUtils.rgbToGrayScale( image.getRGB( x, y + 1 ) );
            if ( thresholdOnThisGuy <= fGrayRight ||
                 thresholdOnThisGuy <= fGrayTarget )
            {
              bbuf[ y ][ x ] = 1;
              cnt++;
            }
          }
        }
        else if ( bbuf[ y - 1 ][ x - 1 ] == 0 &&
                  bbuf[ y - 1 ][ x ] == 0 &&
                  bbuf[ y - 1 ][ x + 1 ] == 1 &&
                  bbuf[ y ][ x - 1 ] == 0 &&
                  bbuf[ y ][ x + 1 ] == 0 &&
                  bbuf[ y + 1 ][ x - 1 ] == 1 &&
                  bbuf[ y + 1 ][ x ] == 0 &&
                  bbuf[ y + 1 ][ x + 1 ] == 0 )
        {
          // This is the mirror of the second pattern: ink at the upper right and lower left,
          // everything else empty.
          if ( measureTraceLength( bbuf, width, height, x + 1, y - 1, (byte)7 ) > 10 &&
               measureTraceLength( bbuf, width, height, x - 1, y + 1, (byte)3 ) > 10 )
          {
            // at least one side must have lighter gray level
            int fGrayRight = ImageUtils.rgbToGrayScale( image.getRGB( x + 1, y - 1 ) );
            int fGrayTarget = ImageUtils.rgbToGrayScale( image.getRGB( x - 1, y + 1 ) );
            if ( thresholdOnThisGuy <= fGrayRight ||
                 thresholdOnThisGuy <= fGrayTarget )
            {
              bbuf[ y ][ x ] = 1;
              cnt++;
            }
          }
        }
        else if ( bbuf[ y - 1 ][ x - 1 ] == 0 &&
                  bbuf[ y - 1 ][ x ] == 0 &&
                  bbuf[ y - 1 ][ x + 1 ] == 1 &&
                  bbuf[ y ][ x - 1 ] == 1 &&
                  bbuf[ y ][ x + 1 ] == 0 &&
                  bbuf[ y + 1 ][ x + 1 ] == 0 )
        {
          // Here the ends are the upper-right pixel and the left neighbour on the same row.
          if ( measureTraceLength( bbuf, width, height, x + 1, y - 1, (byte)7 ) > 10 &&
               measureTraceLength( bbuf, width, height, x - 1, y, (byte)1 ) > 10 )
          {
            // at least one side must have lighter gray level
            int fGrayRight = ImageUtils.rgbToGrayScale( image.getRGB( x + 1, y - 1 ) );
            int fGrayTarget = ImageUtils.rgbToGrayScale( image.getRGB( x - 1, y ) );
            if ( thresholdOnThisGuy <= fGrayRight ||
                 thresholdOnThisGuy <= fGrayTarget )
            {
              bbuf[ y ][ x ] = 1;
              cnt++;
            }
          }
        }
        else if ( bbuf[ y - 1 ][ x ] == 1 &&
                  bbuf[ y ][ x - 3 ] == 0 &&
                  bbuf[ y ][ x - 2 ] == 0 &&
                  bbuf[ y ][ x - 1 ] == 0 &&
                  bbuf[ y ][ x ] == 0 &&
                  bbuf[ y ][ x + 1 ] == 0 &&
                  bbuf[ y ][ x + 2 ] == 0 &&
                  bbuf[ y ][ x + 3 ] == 0 &&
                  bbuf[ y + 1 ][ x ] == 1 )
        {
          // A vertical stroke broken by one empty pixel, with three empty pixels on each side on
          // the same row, so a gap in a horizontal run is not matched.
          if ( measureTraceLength( bbuf, width, height, x, y - 1, (byte)6 ) > 10 &&
               measureTraceLength( bbuf, width, height, x, y + 1, (byte)2 ) > 10 )
          {
            int fGrayLeft = ImageUtils.rgbToGrayScale( image.getRGB( x, y - 1 ) );
            int fGrayTarget = ImageUtils.rgbToGrayScale( image.getRGB( x, y + 1 ) );
            if ( thresholdOnThisGuy <= fGrayLeft ||
                 thresholdOnThisGuy <= fGrayTarget )
            {
              bbuf[ y ][ x ] = 1;
              cnt++;
            }
          }
        }
        else if ( bbuf[ y - 1 ][ x - 1 ] == 1 &&
                  bbuf[ y - 1 ][ x ] == 0 &&
                  bbuf[ y - 1 ][ x + 1 ] == 0 &&
                  bbuf[ y - 1 ][ x + 2 ] == 0 &&
                  bbuf[ y - 1 ][ x + 3 ] == 0 &&
                  bbuf[ y ][ x - 3 ] == 0 &&
                  bbuf[ y ][ x - 2 ] == 0 &&
                  bbuf[ y ][ x - 1 ] == 0 &&
                  bbuf[ y ][ x ] == 0 &&
                  bbuf[ y ][ x + 1 ] == 1 &&
                  bbuf[ y + 1 ][ x - 1 ] == 0 &&
                  bbuf[ y + 1 ][ x ] == 0 &&
                  bbuf[ y + 1 ][ x + 1 ] == 0 )
        {
          // An upper-left end and a right-hand end, with the row above and the row below otherwise
          // empty over x − 1 to x + 3.
          if ( measureTraceLength( bbuf, width, height, x - 1, y - 1, (byte)6 ) > 10 &&
               measureTraceLength( bbuf, width, height, x + 1, y, (byte)2 ) > 10 )
          {
            // at least one side must have lighter gray level
            int fGrayLeft = ImageUtils.rgbToGrayScale( image.getRGB( x - 1, y - 1 ) );
            int fGrayTarget = ImageUtils.rgbToGrayScale( image.getRGB( x + 1, y ) );
            if ( thresholdOnThisGuy <= fGrayLeft ||
                 thresholdOnThisGuy <= fGrayTarget )
            {
              bbuf[ y ][ x ] = 1;
              cnt++;
            }
          }
        }

      } // next x
    } // next y

    return cnt;
  } // FixBrokenLettersOnePixelGap


  //=============================================================
  public int FixBrokenLettersTwoPixelGap( byte[][] bbuf, int width, int height )
  {
    // Bridges a two-pixel vertical gap, two pixels wide, between ink at row y − 1 and ink at row y
    // + 2. It fills the diagonal pair (x, y) and (x + 1, y + 1) and returns the number of gaps
    // bridged. measureTraceLength reads tracer, which only FixBrokenLettersOnePixelGap creates,
    // and this method nulls it at the end, so the one-pixel pass must run before each call.
    int cnt = 0;
    int xlim = width - 7;
    int ylim = height - 7;
    for ( int y = 7; y < ylim; y++ )
    {
      for ( int x = 7; x < xlim; x++ )
      {

        // Requires rows y and y + 1 to be empty for three pixels either side, so only narrow gaps
        // inside otherwise empty rows qualify, with ink above at x or x + 1 and below at x or x +
        // 1.
        if ( !( bbuf[ y ][ x ] == 0 && // check trivial reject first
                bbuf[ y ][ x + 1 ] == 0 &&
                bbuf[ y ][ x + 2 ] == 0 &&
                bbuf[ y ][ x + 3 ] == 0 &&

                bbuf[ y ][ x - 1 ] == 0 &&
                bbuf[ y ][ x - 2 ] == 0 &&
                bbuf[ y ][ x - 3 ] == 0 &&

                bbuf[ y + 1 ][ x + 1 ] == 0 &&
                bbuf[ y + 1 ][ x + 2 ] == 0 &&
                bbuf[ y + 1 ][ x + 3 ] == 0 &&

                bbuf[ y + 1 ][ x - 1 ] == 0 &&
                bbuf[ y + 1 ][ x - 2 ] == 0 &&
                bbuf[ y + 1 ][ x - 3 ] == 0 &&

                ( bbuf[ y - 1 ][ x ] == 1 ||
                  bbuf[ y - 1 ][ x + 1 ] == 1 ) &&
                ( bbuf[ y + 2 ][ x ] == 1 ||
                  bbuf[ y + 2 ][ x + 1 ] == 1 ) ) )
        {
          continue;
        }

        // Both gap rows are checked against 195 so that gaps lying in light background are left
        // alone.
        int fGrayLeft0 = ImageUtils.rgbToGrayScale( image.getRGB( x, y ) );
        int fGrayLeft1 = ImageUtils.rgbToGrayScale( image.getRGB( x + 1, y ) );
        if ( fGrayLeft0 > 195 || // don't process in areas of light background
             fGrayLeft1 > 195 )
        {
          continue;
        }

        // examine threshold difference between x,y and pixel on other side
        // of gap
        int thresholdOnThisGuy0 = (int)( fGrayLeft0 * 0.81 );
        int thresholdOnThisGuy1 = (int)( fGrayLeft1 * 0.81 );

        int fGrayRight0 = ImageUtils.rgbToGrayScale( image.getRGB( x, y + 1 ) );
        int fGrayRight1 = ImageUtils.rgbToGrayScale(image.getRGB(x + 1, y + 1));
        if ( fGrayRight0 > 195 || // don't process in areas of light background
             fGrayRight1 > 195 )
        {
          continue;
        }

        // examine threshold difference between x,y and pixel on other side
        // of gap
        int thresholdOnThisGuy2 = (int)( fGrayRight0 * 0.81 );
        int thresholdOnThisGuy3 = (int)( fGrayRight1 * 0.81 );

        // The stroke ends to trace are taken at x when inked there, or else at x + 1, one on row y
        // − 1 and one on row y + 2.
        int targetx, targety;
        if ( bbuf[ y - 1 ][ x ] == 1 )
        {
          targetx = x;
          targety = y - 1;
        }
        else
        {
          targetx = x + 1;
          targety = y - 1;
        }

        int targetx1, targety1;
        if ( bbuf[ y + 2 ][ x ] == 1 )
        {
          targetx1 = x;
          targety1 = y + 2;
        }
        else
        {
          targetx1 = x + 1;
          targety1 = y + 2;
        }

        if ( measureTraceLength( bbuf, width, height, targetx, targety, (byte)5 ) > 10 &&
             measureTraceLength( bbuf, width, height, targetx1, targety1, (byte)1 ) > 10 )
        {
          // at least one side must have lighter gray level
          int fGrayLeft = ImageUtils.rgbToGrayScale( image.getRGB( targetx, targety ) );
          int fGrayTargetA = ImageUtils.rgbToGrayScale( image.getRGB( targetx1, targety1 ) );

          // For each of the two gap rows, one of its two gap pixels must have a 0.81 threshold at
          // or below the gray of either stroke end. For example, gap grays of 150 and 160 give 121
          // and 129, so an end at gray 125 satisfies the first row.
          if ( ( thresholdOnThisGuy0 <= fGrayLeft ||
                 thresholdOnThisGuy0 <= fGrayTargetA ||
                 thresholdOnThisGuy1 <= fGrayLeft ||
                 thresholdOnThisGuy1 <= fGrayTargetA ) &&
               ( thresholdOnThisGuy2 <= fGrayLeft ||
                 thresholdOnThisGuy2 <= fGrayTargetA ||
                 thresholdOnThisGuy3 <= fGrayLeft ||
                 thresholdOnThisGuy3 <= fGrayTargetA ) )
          {
            // Only the diagonal pair is set, which is enough to make the strokes 8-connected; (x +
            // 1, y) and (x, y + 1) stay background.
            bbuf[ y ][ x ] = 1;
            bbuf[ y + 1 ][ x + 1 ] = 1;
            cnt++;
          }
        }
      }
    }

    tracer = null;
    return cnt;
  } // FixBrokenLettersTwoPixelGap


  //=============================================================
  int measureTraceLength( byte[][] bbuf, int width, int height,
    //=============================================================
    int px, int py, byte comeFromDir )
  {
    // Returns 0 when the tracer cannot start or wanders more than 40 pixels from the start.
    // Otherwise it returns the steps counted up to the return to the start point, the end of the
    // trace, or the moment the traced box exceeds 6×3 or 3×6 after more than 11 steps. Callers
    // need a result above 10.
    int length = 0;
    if ( !tracer.startTraceFrom( bbuf, width, height, px, py, comeFromDir, true ) )
    {
      return 0;
    }
    length++;

    while ( tracer.nextStep() == 0 )
    {
      length++;

      // A closed contour shorter than the box limits returns here with its full step count, so
      // small loops such as a dot's outline count by perimeter.
      if ( tracer.curY == py && tracer.curX == px )
      {
        break; // back at the start point
      }

      if ( Math.abs( px - tracer.curX ) > 40 ||
           Math.abs( py - tracer.curY ) > 40 )
      {
        return 0;
      }

      // Stopping once the box is wider than 6 and taller than 3 (or the reverse) keeps long
      // strokes from being traced in full; they already pass the callers' test of more than 10.
      if ( ( length > 11 ) &&
           ( ( Math.abs( tracer.minX - tracer.maxX ) > 6 &&
               Math.abs( tracer.minY - tracer.maxY ) > 3 ) ||
             ( Math.abs( tracer.minX - tracer.maxX ) > 3 &&
               Math.abs( tracer.minY - tracer.maxY ) > 6 ) ) )
      {
        break;
      }

    }
    return length;

  } // measureTraceLength


  //=============================================================
  public void smoothEdgesAndRemoveBlobs( byte[][] bbuf,
    //=============================================================
    int width, int height )
  {
    // Makes several passes over bbuf in place. It clears one- and two-pixel bumps on horizontal
    // and vertical strokes, clears isolated ink on the outer rows and columns and in the interior,
    // and then erases small or dense blobs that have no ink beside them. bigSide sets how far each
    // bump test looks along the stroke, and it depends on PREF_BODY_HEIGHT.
    int bigSide = OCRServer.PREF_BODY_HEIGHT / 2 - 2;

    for ( int i = 1; i < height - 2; i++ )
    {
      for ( int k = 3; k < width - 3; k++ )
      {

        // A single pixel sitting on top of a run of five with empty pixels around it is cleared
        // unless the row above has ink within bigSide pixels to its left.
        if ( bbuf[ i ][ k ] == 1 &&
             bbuf[ i ][ k - 1 ] == 0 &&
             bbuf[ i - 1 ][ k - 1 ] == 0 &&
             bbuf[ i - 1 ][ k ] == 0 &&
             bbuf[ i - 1 ][ k + 1 ] == 0 &&
             bbuf[ i ][ k + 1 ] == 0 &&
             bbuf[ i + 1 ][ k - 2 ] == 1 &&
             bbuf[ i + 1 ][ k - 1 ] == 1 &&
             bbuf[ i + 1 ][ k ] == 1 &&
             bbuf[ i + 1 ][ k + 1 ] == 1 &&
             bbuf[ i + 1 ][ k + 2 ] == 1 )
        {

          // is letter s
          boolean hasTop = false;
          // Starting at j = k finds nothing at k itself, because the pattern requires bbuf[i −
          // 1][k] == 0, so only pixels further left count.
          for ( int j = k; j > ( k - bigSide ) && j > -1; j-- )
          {
            if ( bbuf[ i - 1 ][ j ] == 1 )
            {
              hasTop = true;
              break;
            }
          }
          if ( !hasTop )
          {
            bbuf[ i ][ k ] = 0;
          }

        }
        else if ( bbuf[ i ][ k ] == 1 &&
                  bbuf[ i ][ k + 1 ] == 1 &&
                  bbuf[ i ][ k - 1 ] == 0 &&
                  bbuf[ i - 1 ][ k - 1 ] == 0 &&
                  bbuf[ i - 1 ][ k ] == 0 &&
                  bbuf[ i - 1 ][ k + 1 ] == 0 &&
                  bbuf[ i - 1 ][ k + 2 ] == 0 &&
                  bbuf[ i ][ k + 2 ] == 0 &&
                  bbuf[ i + 1 ][ k - 3 ] == 1 &&
                  bbuf[ i + 1 ][ k - 2 ] == 1 &&
                  bbuf[ i + 1 ][ k - 1 ] == 1 &&
                  bbuf[ i + 1 ][ k ] == 1 &&
                  bbuf[ i + 1 ][ k + 1 ] == 1 &&
                  bbuf[ i + 1 ][ k + 2 ] == 1 &&
                  bbuf[ i + 1 ][ k + 3 ] == 1 )
        {

          // big s

          boolean hasTop = false;
          for ( int j = k; j > ( k - bigSide ) && j > -1; j-- )
          {
            if ( bbuf[ i - 1 ][ j ] == 1 )
            {
              hasTop = true;
              break;
            }
          }
          if ( !hasTop )
          {
            bbuf[ i ][ k ] = 0;
            bbuf[ i ][ k + 1 ] = 0;
          }

        }
        else if ( bbuf[ i ][ k ] == 1 &&
                  bbuf[ i - 1 ][ k ] == 0 &&
                  bbuf[ i - 1 ][ k + 1 ] == 0 &&
                  bbuf[ i ][ k + 1 ] == 0 &&
                  bbuf[ i + 1 ][ k + 1 ] == 0 &&
                  bbuf[ i + 1 ][ k ] == 0 &&
                  i > 1 &&
                  bbuf[ i - 2 ][ k - 1 ] == 1 &&
                  bbuf[ i - 1 ][ k - 1 ] == 1 &&
                  bbuf[ i ][ k - 1 ] == 1 &&
                  bbuf[ i + 1 ][ k - 1 ] == 1 &&
                  bbuf[ i + 2 ][ k - 1 ] == 1 )
        {

          // vertical lines with pixel sticking out
          boolean hasAbove = false;
          // A pixel sticking out right from a vertical run of five is kept only when its column
          // has ink within bigSide rows both above and below it.
          for ( int ii = i - 1; ii > ( i - bigSide ) && ii > -1; ii-- )
          {
            if ( bbuf[ ii ][ k ] == 1 )
            {
              hasAbove = true;
              break;
            }
          }

          if ( !hasAbove )
          {
            bbuf[ i ][ k ] = 0;
          }
          else
          {
            boolean hasBelow = false;
            // The lower search stops at height, so near the bottom edge fewer rows are examined
            // and the bump is more likely to be cleared.
            for ( int ii = i + 1; ii < ( i + bigSide ) &&
                  ii < height; ii++ )
            {
              if ( bbuf[ ii ][ k ] == 1 )
              {
                hasBelow = true;
                break;
              }
            }
            if ( !hasBelow )
            {
              bbuf[ i ][ k ] = 0;
              continue;
            }
          }

        }
        else if ( bbuf[ i ][ k ] == 1 &&
                  bbuf[ i + 1 ][ k ] == 1 &&
                  bbuf[ i - 1 ][ k ] == 0 &&
                  bbuf[ i - 1 ][ k + 1 ] == 0 &&
                  bbuf[ i ][ k + 1 ] == 0 &&
                  bbuf[ i + 1 ][ k + 1 ] == 0 &&
                  bbuf[ i + 2 ][ k + 1 ] == 0 &&
                  bbuf[ i + 2 ][ k ] == 0 &&
                  i > 2 && i + 3 < height &&
                  bbuf[ i - 3 ][ k - 1 ] == 1 &&
                  bbuf[ i - 2 ][ k - 1 ] == 1 &&
                  bbuf[ i - 1 ][ k - 1 ] == 1 &&
                  bbuf[ i ][ k - 1 ] == 1 &&
                  bbuf[ i + 1 ][ k - 1 ] == 1 &&
                  bbuf[ i + 2 ][ k - 1 ] == 1 &&
                  bbuf[ i + 3 ][ k - 1 ] == 1 )
        {

          // big vertical line
          boolean hasAbove = false;
          // This repeats the test for a two-pixel-tall bump; the bounds checks i > 2 and i + 3 <
          // height keep the seven-row column reads inside the buffer.
          for ( int ii = i - 1; ii > ( i - bigSide ) &&
                ii > -1; ii-- )
          {
            if ( bbuf[ ii ][ k ] == 1 )
            {
              hasAbove = true;
              break;
            }
          }

          if ( !hasAbove )
          {
            bbuf[ i ][ k ] = 0;
          }
          else
          {
            boolean hasBelow = false;
            for ( int ii = i + 1; ii < ( i + bigSide ) &&
                  ii < height; ii++ )
            {
              if ( bbuf[ ii ][ k ] == 1 )
              {
                hasBelow = true;
                break;
              }
            }
            if ( !hasBelow )
            {
              bbuf[ i ][ k ] = 0;
            }
          }

        }
      }
    }

    // The corners and the edge passes below need separate code, because the interior loops never
    // reach row 0, column 0 or the last row and column.
    bbuf[ 0 ][ 0 ] = 0;
    bbuf[ 0 ][ width - 1 ] = 0;
    bbuf[ height - 1 ][ width - 1 ] = 0;
    bbuf[ height - 1 ][ 0 ] = 0;

    // On the top row, a pixel with no ink to either side or in the three pixels below it is
    // cleared; the next three loops do the same for the bottom row and the left and right columns.
    for ( int i = 1; i < width - 1; i++ )
    {
      if ( bbuf[ 0 ][ i ] == 1 &&
           bbuf[ 0 ][ i + 1 ] == 0 &&
           bbuf[ 1 ][ i + 1 ] == 0 &&
           bbuf[ 1 ][ i ] == 0 &&
           bbuf[ 1 ][ i - 1 ] == 0 &&
           bbuf[ 0 ][ i - 1 ] == 0 )
      {
        bbuf[ 0 ][ i ] = 0;
      }
    }

    int ii = height - 1;
    for ( int i = 1; i < width - 1; i++ )
    {
      if ( bbuf[ ii ][ i ] == 1 &&
           bbuf[ ii ][ i + 1 ] == 0 &&
           bbuf[ ii - 1 ][ i + 1 ] == 0 &&
           bbuf[ ii - 1 ][ i ] == 0 &&
           bbuf[ ii - 1 ][ i - 1 ] == 0 &&
           bbuf[ ii ][ i - 1 ] == 0 )
      {
        bbuf[ ii ][ i ] = 0;
      }
    }

    int jj = 0;
    for ( int i = 1; i < height - 1; i++ )
    {
      if ( bbuf[ i ][ jj ] == 1 &&
           bbuf[ i - 1 ][ jj ] == 0 &&
           bbuf[ i - 1 ][ jj + 1 ] == 0 &&
           bbuf[ i ][ jj + 1 ] == 0 &&
           bbuf[ i + 1 ][ jj + 1 ] == 0 &&
           bbuf[ i + 1 ][ jj ] == 0 )
      {
        bbuf[ i ][ jj ] = 0;
      }
    }

    jj = width - 1;
    for ( int i = 1; i < height - 1; i++ )
    {
      if ( bbuf[ i ][ jj ] == 1 &&
           bbuf[ i - 1 ][ jj ] == 0 &&
           bbuf[ i - 1 ][ jj - 1 ] == 0 &&
           bbuf[ i ][ jj - 1 ] == 0 &&
           bbuf[ i + 1 ][ jj - 1 ] == 0 &&
           bbuf[ i + 1 ][ jj ] == 0 )
      {
        bbuf[ i ][ jj ] = 0;
      }
    }

    // A pixel with all eight neighbours empty is cleared.
    for ( int y = 1; y < height - 1; y++ )
    {
      for ( int x = 1; x < width - 1; x++ )
      {
        if ( bbuf[ y ][ x ] == 1 &&
             bbuf[ y - 1 ][ x ] == 0 &&
             bbuf[ y - 1 ][ x + 1 ] == 0 &&
             bbuf[ y ][ x + 1 ] == 0 &&
             bbuf[ y + 1 ][ x + 1 ] == 0 &&
             bbuf[ y + 1 ][ x ] == 0 &&
             bbuf[ y + 1 ][ x - 1 ] == 0 &&
             bbuf[ y ][ x - 1 ] == 0 &&
             bbuf[ y - 1 ][ x - 1 ] == 0 )
        {
          bbuf[ y ][ x ] = 0;
        }
      }
    }

    // Blobs whose bounding box stays within 1.5 × PREF_BODY_HEIGHT on both sides are examined;
    // anything growing past that is left alone.
    int normalBlobHeight = (int)(OCRServer.PREF_BODY_HEIGHT * 1.5);
    for ( int i = 0; i < height; i++ )
    {
      for ( int k = 0; k < width; k++ )
      {

        // A pixel starts a blob when it has no ink above, above-left, above-right or to the left,
        // or lies on the top row, the left column or the right column. The k == width − 1 test
        // comes before bbuf[i − 1][k + 1] and avoids reading past the row.
        if ( bbuf[ i ][ k ] == 1 &&
             ( i <= 0 ||
               k <= 0 ||
               k == width - 1 ||
               ( bbuf[ i - 1 ][ k ] != 1 &&
                 bbuf[ i - 1 ][ k - 1 ] != 1 &&
                 bbuf[ i - 1 ][ k + 1 ] != 1 &&
                 bbuf[ i ][ k - 1 ] != 1 ) ) )
        {
          // The box begins as the ink run on row i starting at k; firstRunRight is kept so the
          // scan can later skip past that run.
          boolean keep = false;
          int x_right = k;
          while ( ++x_right < width && bbuf[ i ][ x_right ] != 0 ) {
            ;
          }
          x_right--;
          int firstRunRight = x_right;
          int x_left = k;
          int y_top = i;
          int y_bottom = i;
          // The box grows one row at a time while the next row has ink inside the current x range.
          // It widens by following connected ink left and right on that row. Growth stops at the
          // first empty row or when either side exceeds normalBlobHeight.
          for ( int j = i + 1; j < height && ( y_bottom - y_top ) <=
                normalBlobHeight; j++ )
          {

            boolean hasOne = false;

            for ( int n = x_left; n < x_right + 1; n++ )
            {
              if ( bbuf[ j ][ n ] == 1 )
              {
                hasOne = true;
                break;
              }
            }
            if ( !hasOne )
            {
              break;
            }

            // The box is a rectangle grown row by row, not a traced component, so ink from other
            // shapes that falls inside it is counted and later erased with it.
            while ( x_left > 0 && bbuf[ j ][ x_left - 1 ] != 0 ) {
              x_left--;
            }

            if ( x_right - x_left > normalBlobHeight ) {
              break;
            }

            while ( x_right < width - 1 && bbuf[ j ][ x_right + 1 ] != 0 ) {
              x_right++;
            }

            if ( x_right - x_left > normalBlobHeight ) {
              break;
            }

            y_bottom = j;
          }
          // A box that broke out of the size limit fails this test, so large shapes are never
          // erased here.
          if ( x_right - x_left <= normalBlobHeight &&
               y_bottom - y_top <= normalBlobHeight )
          {
            int u0 = 0;
            int u1 = 0;

            int pixelCount = 0;
            for ( int r = y_top; r < ( y_bottom + 1 ); r++ )
            {
              for ( int n = x_left; n < ( x_right + 1 ); n++ )
              {
                if ( bbuf[ r ][ n ] != 1 )
                {
                  continue;
                }
                pixelCount++;
              }
            }
            // Small or dense blobs are candidates for removal
            if ( pixelCount < 12 || ( (double)pixelCount / ( ( x_right - x_left + 1 ) * ( y_bottom - y_top + 1 ) ) ) >= 0.7 )
            {
              // Candidates are small (fewer than 12 pixels) or dense (at least 70% ink). For
              // example, 7 pixels in a 3×3 box give 0.78, and 10 pixels in a 5×5 box qualify by
              // count. A candidate is kept when hasInkAboveOrLeft finds context, or, above 6
              // pixels, when hasInkOnRight does.
              keep = hasInkAboveOrLeft( bbuf, width, height, x_left, x_right, y_top, y_bottom, pixelCount );
              if ( !keep && pixelCount > 6 )
              { // Kill noise if no blobs are next to it
                keep = hasInkOnRight( bbuf, width, height, x_right, y_top, y_bottom );
              }

              if ( !keep )
              {
                // The whole bounding rectangle is cleared column by column, including any other
                // ink inside it.
                int r1 = x_left;

                while ( r1 <= x_right )
                {
                  int p1 = y_top;
                  while ( p1 <= y_bottom )
                  {
                    bbuf[ p1++ ][ r1 ] = 0;
                  }
                  r1++;
                }
              }
            }

            // Skipping to the end of the first run avoids restarting a blob from each pixel of the
            // same run on this row.
            k = firstRunRight;
          }
        }
      }
    }

  } // smoothEdgesAndRemoveBlobs


  //=============================================================
  private boolean hasInkAboveOrLeft( byte[][] bbuf, int width, int height,
    //=============================================================
    int x_left, int x_right, int y_top, int y_bottom, int pixelCount )
  {
    // Returns true when the blob is joined to ink above, or when at least PREF_BODY_HEIGHT rows of
    // a window extending PREF_BODY_HEIGHT above and below the box have ink within 2 ×
    // PREF_BODY_HEIGHT columns to its left. Returns false otherwise.
    int y1R = Math.max( 0, y_top - OCRServer.PREF_BODY_HEIGHT );
    int y2R = Math.min( height, y_bottom + OCRServer.PREF_BODY_HEIGHT );
    int leftLimit = x_left - 2 * OCRServer.PREF_BODY_HEIGHT;

    // Below 5 pixels the row window shrinks to one row above and below the box, so at most
    // y_bottom − y_top + 3 rows can be counted.
    if ( pixelCount < 5 ) // for tiny specks, search all around them
    {
      y1R = Math.max( 0, y_top - 1 );
      y2R = Math.min( height, y_bottom + 1 );
    }

    // The connection check needs a row above y_top, and it is only made for blobs lower than
    // PREF_BODY_HEIGHT on the page.
    if ( y_top > OCRServer.PREF_BODY_HEIGHT )
    {
      int topRowInk = 0;
      int n1 = x_left;
      for ( ; n1 <= x_right; n1++ )
      {
        if ( n1 >= width )
        {
          break;
        }

        if ( bbuf[ y_top ][ n1 ] == 1 )
        {
          topRowInk++;
          break;
        }
      }

      // The scan stops at the first ink on the top row, so topRowInk is 0 or 1, and n1 is left at
      // that pixel for the next loop.
      if ( topRowInk != 1 )
      {
        return true; // no ink found on the top row
      }

      // Starting from the first inked column and stopping before x_right, any top-row ink with ink
      // directly above links the blob to a shape above it.
      int inkAbove = 0;
      while ( n1 < x_right )
      {
        if ( n1 >= width )
        {
          break;
        }

        if ( bbuf[ y_top ][ n1 ] == 1 &&
             bbuf[ y_top - 1 ][ n1 ] == 1 )
        {
          inkAbove++;
        }
        n1++;
      }
      if ( inkAbove > 0 )
      {
        return true; // second blob connected on top
      }
    }

    // For each row the search runs leftward from x_left − 1 and counts the row at the first ink
    // found. It stops at column 0 or at 2 × PREF_BODY_HEIGHT columns away.
    int rowsWithInk = 0;
    for ( int l2 = y1R; l2 < y2R; l2++ )
    {
      for ( int n2 = x_left - 1; n2 > leftLimit && n2 > -1; n2-- )
      {
        if ( bbuf[ l2 ][ n2 ] == 1 )
        {
          rowsWithInk++;
          break;
        }
      }
    }

    // For example, with PREF_BODY_HEIGHT at 20 the window spans about 40 rows plus the blob's
    // height, and at least 20 of those rows need ink to the left.
    if ( rowsWithInk < OCRServer.PREF_BODY_HEIGHT )
    {
      return false;
    }

    return true;

  } // hasInkAboveOrLeft


  //=============================================================
  private boolean hasInkOnRight( byte[][] bbuf, int width, int height,
    //=============================================================
    int x_right, int y_top, int y_bottom )
  {
    // The mirror of the left-hand search: rows within PREF_BODY_HEIGHT of the box that have ink
    // within 2 × PREF_BODY_HEIGHT columns to the right of x_right.
    int y1R = Math.max( 0, y_top - OCRServer.PREF_BODY_HEIGHT );
    int y2R = Math.min( height, y_bottom + OCRServer.PREF_BODY_HEIGHT );
    int rightLimit = x_right + 2 * OCRServer.PREF_BODY_HEIGHT;
    int rowsWithInk = 0;

    for ( int l1 = y1R; l1 < y2R; l1++ )
    {
      for ( int n1 = x_right + 1; n1 < rightLimit && n1 < width; n1++ )
      {
        if ( bbuf[ l1 ][ n1 ] == 1 )
        {
          rowsWithInk++;
          break;
        }
      }
    }

    // The right side needs three fewer rows than the left side's PREF_BODY_HEIGHT.
    if ( rowsWithInk < OCRServer.PREF_BODY_HEIGHT - 3 )
    {
      return false;
    }

    return true;

  } // hasInkOnRight


  //=============================================================
  public void kFillNoiseFilter( byte[][] bbuf, int width, int height, int size )
  //=============================================================
  {
    // Repeats fillNoiseBlocks with target 0 until a pass fills nothing. Only ink specks inside
    // white are removed, and each pass works on the results of the previous one.
    int filled, changed = 1;
    int cnt = 0;

    if ( debugLevel > 2 ) {
      System.out.printf( "Starting kFillNoiseFilter...\n" );
    }

    // bbuf.length is the row count, so this demands at least 2500 rows, well beyond the 50-row
    // check that follows.
    if ( bbuf == null || bbuf.length < 2500 )
    {
      if ( debugLevel > 1 ) {
        System.out.printf( "kFillNoiseFilter not applied because image is too small.\n" );
      }
      return;
    }
    if ( width < 50 || height < 50 )
    {

      if ( debugLevel > 1 ) {
        System.out.printf( "kFillNoiseFilter not applied because image is too small.\n" );
      }
      return;
    }

    // With size 3 or more, each counted fill turns at least one ink pixel to white, so the total
    // ink drops on every pass that changes something and the loop ends.
    while ( changed == 1 )
    {
      changed = 0;

      // Handle white blocks
      filled = fillNoiseBlocks( bbuf, width, height, size, (byte)0 );
      if ( filled > 0 )
      {
        changed = 1;
      }
      cnt++;
    }

    if ( debugLevel > 2 ) {
      System.out.printf( "kFillNoiseFilter completed, after %d iterations.\n", cnt );
    }

  } // kFillNoiseFilter


  //=============================================================
  private int fillNoiseBlocks( byte[][] bbuf, int width, int height, int size,
    //=============================================================
    byte target )
  {
    // Slides a size×size window over bbuf. When the window's interior contains no target pixel and
    // its border holds one connected run of target pixels, the interior is painted target. It
    // returns the number of windows painted and writes in place, so later windows see the earlier
    // fills.
    int i;
    int j;
    int i1;
    int j1;
    int cnt = 0, cnt1 = 0;

    // The limits keep the whole window inside the buffer; a 50×50 buffer with size 5 gives 46 × 46
    // window positions.
    int xlim = width - size + 1;
    int ylim = height - size + 1;
    int size_1 = size - 1;
    for ( j = 0; j < ylim; j++ )
    {
      for ( i = 0; i < xlim; i++ )
      {
        // This early exit skips most windows cheaply: any target pixel inside means the interior
        // is not uniform, so the window is not considered.
        boolean blockIsFlat = true;

        // any interior pixels opposite color means noise
        for ( j1 = 1; blockIsFlat && j1 < size_1; j1++ )
        {
          for ( i1 = 1; i1 < size_1; i1++ )
          {
            if ( bbuf[ j + j1 ][ i + i1 ] == target )
            {
              blockIsFlat = false;
              break;
            }
          }
        }

        if ( !blockIsFlat )
        {
          continue; // not a flat block
        }

        // The border walk visits 4 × size − 4 pixels: 16 for size 5, made of 5 on top, 3 on the
        // right, 5 on the bottom and 3 on the left.
        int runs = 0;
        int cur = 0;
        cnt1 = 0;

        // count target color
        for ( i1 = 0; i1 < size; i1++ )
        { // top edge

          // cnt1 counts border pixels equal to target. For target 0 the bit is inverted, so white
          // pixels add 1.
          int fc = bbuf[ j + 0 ][ i + i1 ];
          if ( target == 0 )
          {
            fc = invertBit( bbuf[ j + 0 ][ i + i1 ] );
          }
          cnt1 += fc;

          if ( bbuf[ j + 0 ][ i + i1 ] == target )
          {
            cur++;
            // runs counts stretches of two or more consecutive target pixels, visited in the order
            // top, right, bottom, left. cur carries over between edges, and the bottom edge is
            // walked left to right.
            if ( cur == 2 )
            {
              runs++;
            }
          }
          else
          {
            cur = 0;
          }
        }

        for ( j1 = 1; j1 < size_1; j1++ )
        { // right edge
          int fc = bbuf[ j + j1 ][ i + size_1 ];
          if ( target == 0 )
          {
            fc = invertBit( bbuf[ j + j1 ][ i + size_1 ] );
          }
          cnt1 += fc;

          if ( bbuf[ j + j1 ][ i + size_1 ] == target )
          {
            cur++;
            if ( cur == 2 )
            {
              runs++;
            }
          }
          else
          {
            cur = 0;
          }
        }

        for ( i1 = 0; i1 < size; i1++ )
        { // bottom
          int fc = bbuf[ j + size_1 ][ i + i1 ];
          if ( target == 0 )
          {
            fc = invertBit( bbuf[ j + size_1 ][ i + i1 ] );
          }
          cnt1 += fc;
          if ( bbuf[ j + size_1 ][ i + i1 ] == target )
          {
            cur++;
            if ( cur == 2 )
            {
              runs++;
            }
          }
          else
          {
            cur = 0;
          }
        }

        for ( j1 = 1; j1 < size_1; j1++ )
        { // left edge

          int fc = bbuf[ j + j1 ][ i + 0 ];
          if ( target == 0 )
          {
            fc = invertBit( bbuf[ j + j1 ][ i + 0 ] );
          }
          cnt1 += fc;

          if ( bbuf[ j + j1 ][ i + 0 ] == target )
          {
            cur++;
            if ( cur == 2 )
            {
              runs++;
            }
          }
          else
          {
            cur = 0;
          }
        }

        // Corners are counted separately because the last rule lets a border one short of the
        // count threshold fill only when exactly two corners are target.
        int cornerCnt = 0;
        if ( target == 0 )
        {
          cornerCnt = invertBit( bbuf[ j + 0 ][ i + 0 ] ) +
                      invertBit( bbuf[ j + 0 ][ i + size_1 ] ) +
                      invertBit( bbuf[ j + size_1 ][ i + size_1 ] ) +
                      invertBit( bbuf[ j + size_1 ][ i + 0 ] );
        }
        else
        {
          cornerCnt = bbuf[ j + 0 ][ i + 0 ] +
                      bbuf[ j + 0 ][ i + size_1 ] +
                      bbuf[ j + size_1 ][ i + size_1 ] +
                      bbuf[ j + size_1 ][ i + 0 ];
        }

        // Example for size 5: 3 × 5 − 4 = 11. A single run covering 12 of the 16 border pixels
        // fills the 3×3 interior; 11 pixels fill it only if two of them are corners.
        if ( runs == 1 )
        {
          if ( cnt1 > 3 * size - 4 ||
               ( cnt1 == 3 * size - 4 && cornerCnt == 2 ) )
          {
            // block border is mostly filled, so fill the interior too
            cnt++;
            for ( j1 = 1; j1 < size_1; j1++ )
            {
              for ( i1 = 1; i1 < size_1; i1++ )
              {
                bbuf[ j + j1 ][ i + i1 ] = target;
              }
            }
          }
        }
      }
    }

    return cnt;

  } // fillNoiseBlocks


  //===============================================================
  private int invertBit( int b )
  //===============================================================
  /*Invert binary bit */
  {
    // Any nonzero value maps to 0, so inputs other than 0 and 1 are treated as ink.
    if ( b == 0 )
    {
      return 1;
    }
    else
    {
      return 0;
    }
  }


  //=============================================================
  public void FillSmallWhiteBlobs( byte[][] bbuf, int width, int height )
  //=============================================================
  {

    // Fills two kinds of white gaps inside strokes, in place. The first is a background pixel with
    // ink above and to the left and ink within three pixels below and to the right. The second is
    // a horizontal white run of up to 10 pixels that starts after ink and has ink directly above
    // and below every pixel of it.
    for ( int i = 1; i < height - 4; i++ )
    {
      for ( int k = 1; k < width - 4; k++ )
      {
        // The loop limits of height − 4 and width − 4 let this rule read three pixels down and to
        // the right without going out of bounds.
        if ( bbuf[ i ][ k ] == 0 &&
             bbuf[ i - 1 ][ k ] == 1 &&
             ( bbuf[ i + 1 ][ k ] == 1 ||
               bbuf[ i + 2 ][ k ] == 1 ||
               bbuf[ i + 3 ][ k ] == 1 ) &&
             bbuf[ i ][ k - 1 ] == 1 &&
             ( bbuf[ i ][ k + 1 ] == 1 ||
               bbuf[ i ][ k + 2 ] == 1 ||
               bbuf[ i ][ k + 3 ] == 1 ) )
        {

          bbuf[ i ][ k ] = 1;
        }

        // When the first rule has just filled this pixel, it is no longer 0 and this rule is
        // skipped.
        if ( bbuf[ i ][ k ] == 0 &&
             bbuf[ i ][ k - 1 ] == 1 )
        {

          boolean same = true;
          int ko = Math.min( k + 10, width - 1 );
          int k1 = k;
          for ( ; k1 < ko; k1++ )
          {
            if ( bbuf[ i ][ k1 ] == 1 )
            {
              break;
            }
            if ( bbuf[ i - 1 ][ k1 ] == 0 ||
                 bbuf[ i + 1 ][ k1 ] == 0 )
            {
              same = false;
              break;
            }
          }
          // The run must end in ink before ko. For example, ink at k − 1, four white pixels from k
          // to k + 3, ink at k + 4, and ink above and below those four columns gives k1 = k + 4,
          // and the four pixels are filled.
          if ( k1 < ko && same )
          {
            for ( int k3 = k; k3 < k1; k3++ )
            {
              bbuf[ i ][ k3 ] = 1;
            }
            // The loop's k++ then moves past the closing ink pixel, so the gap just filled is not
            // rescanned.
            k = k1;
          }
        }
      }
    }

  } // FillSmallWhiteBlobs


  //=============================================================
  public byte[][] BinarizeImage()
  //=============================================================
  {
    // RegionalBinarization must have run first, because binarizeRegion reads the regions and
    // regionThresholds it builds. Since the tiles cover the image exactly, every pixel of the new
    // buffer is written once.
    byte[][] bbuf = new byte[ imageHeight ][ imageWidth ];
    for ( int r = 0; r < regionRows; r++ )
    {
      for ( int c = 0; c < regionColumns; c++ )
      {
        binarizeRegion( r, c, bbuf );
      }
    }
    if ( debugLevel > 1 ) {
      System.out.println();
    }
    return bbuf;

  } // BinarizeImage


  //=============================================================
  private void binarizeRegion( int row, int col, byte[][] bbuf )
  //=============================================================
  {
    // Pixels brighter than the tile threshold become 0 and all others, including gray equal to the
    // threshold, become 1.
    int right = regions[ row ][ col ].x + regions[ row ][ col ].width;
    int bottom = regions[ row ][ col ].y + regions[ row ][ col ].height;
    int threshold = regionThresholds[ row ][ col ];
    for ( int y = regions[ row ][ col ].y; y < bottom; y++ )
    {
      for ( int x = regions[ row ][ col ].x; x < right; x++ )
      {
        int value;
        if ( ImageUtils.rgbToGrayScale( image.getRGB( x, y ) ) > threshold ) {
          value = 0;
        } else {
          value = 1;
        }
        bbuf[ y ][ x ] = (byte)value;
      }
    }
    if ( debugLevel > 2 ) {
      System.out.printf( "R[%d][%d] TP = %d : ", row, col, threshold );
    }

  } // binarizeRegion


  //=============================================================
  public void RemoveBorderNoise( byte[][] bbuf, int width, int height )
  //=============================================================
  {
    // Clears any earlier ClippedImg, finds the four borders, and copies the area inside them into
    // ClippedImg; bbuf itself is not changed. Images under 100 pixels on either side leave
    // ClippedImg untouched.
    if ( width < 100 || height < 100 ) {
      return;
    }
    ClippedImg = null;
    ClipBorders borders = new ClipBorders();
    findBorders( bbuf, width, height, borders );
    clipToBorders( bbuf, width, height, borders );

  } // RemoveBorderNoise


  //=============================================================
  private void findBorders( byte[][] bbuf, int width, int height, ClipBorders borders )
  //=============================================================
  {
    // Left and right are found first, because the top and bottom searches count ink only between
    // them.
    borders.left = findLeftBorder( bbuf, width, height );
    borders.right = findRightBorder( bbuf, width, height );
    borders.top = findTopBorder( bbuf, width, height, borders.left, borders.right );
    borders.bottom = findBottomBorder( bbuf, width, height, borders.left, borders.right );
  }


  //=============================================================
  private int findLeftBorder( byte[][] bbuf, int width, int height )
  //=============================================================
  {
    // Looks for a dense ink band (more than 2/3 of the column inked) in the left fifth, followed
    // by a near-empty column (under height/50) before mid-width. It returns the middle of the gap
    // up to the first text-like column, or the middle of the band if no such column follows. It
    // returns 0 when no band or no gap is found.
    int denseCount = height * 2 / 3;
    int sparseCount = height / 50;
    int textCount = height / 20;
    int inBorder = 1;
    int borderStart = -1;
    int searchLimit = width / 5;

    // first column that is mostly ink
    for ( int x = 0; borderStart == -1 && x < searchLimit; x++ )
    {
      int inkCount = 0;
      for ( int y = 0; y < height; y++ )
      {
        if ( bbuf[ y ][ x ] == 1 )
        {
          inkCount++;
        }
      }
      // Example with height 1000: a column needs more than 666 ink pixels to count as band, fewer
      // than 20 to count as gap, and 51 to 665 to look like text.
      if ( inkCount > denseCount )
      {
        borderStart = x;
        inBorder = 1;
      }
    }
    if ( borderStart == -1 )
    {
      return 0;
    }

    // first column after it that is almost empty
    int borderEnd = -1;
    int halfLimit = width / 2;
    for ( int x = borderStart + 1; borderEnd == -1 && x < halfLimit; x++ )
    {
      int inkCount = 0;
      for ( int y = 0; y < height; y++ )
      {
        if ( bbuf[ y ][ x ] == 1 )
        {
          inkCount++;
        }
      }
      if ( inBorder == 1 )
      {
        if ( inkCount < sparseCount )
        {
          borderEnd = x;
        }
      }
      else if ( inkCount > denseCount )
      {
        borderEnd = x;
      }
    }
    if ( borderEnd == -1 )
    {
      return 0;
    }

    // first column after the gap that looks like text
    int textStart = -1;
    for ( int x = borderEnd + 1; textStart == -1 && x < halfLimit; x++ )
    {
      int inkCount = 0;
      for ( int y = 0; y < height; y++ )
      {
        if ( bbuf[ y ][ x ] == 1 )
        {
          inkCount++;
        }
      }
      if ( inkCount < denseCount && inkCount > textCount )
      {
        textStart = x;
      }
    }
    int border;
    // Example: a band starting at column 12, a gap at 30 and text at 50 give 30 + 20 / 2 = 40;
    // without text the result is 12 + 18 / 2 = 21.
    if ( textStart == -1 )
    {
      border = borderStart + ( borderEnd - borderStart ) / 2;
    }
    else
    {
      border = borderEnd + ( textStart - borderEnd ) / 2;
    }
    return border;

  } // findLeftBorder


  //=============================================================
  private int findRightBorder( byte[][] bbuf, int width, int height )
  //=============================================================
  {
    // This mirrors findLeftBorder from the right edge, scanning leftward through the last fifth
    // and then down to mid-width.
    int denseCount = height * 2 / 3;
    int sparseCount = height / 50;
    int textCount = height / 20;
    int inBorder = 1;
    int borderStart = -1;
    int searchLimit = width - width / 5;

    // last column that is mostly ink
    for ( int x = width - 1; borderStart == -1 && x > searchLimit; x-- )
    {
      int inkCount = 0;
      for ( int y = 0; y < height; y++ )
      {
        if ( bbuf[ y ][ x ] == 1 )
        {
          inkCount++;
        }
      }
      if ( inkCount > denseCount )
      {
        borderStart = x;
        inBorder = 1;
      }
    }
    if ( borderStart == -1 )
    {
      // No dense column in the last fifth gives width, leaving the right edge in place; so does a
      // dense band with no gap before it.
      return width;
    }

    // first column before it that is almost empty
    int borderEnd = -1;
    int halfLimit = width - width / 2;
    for ( int x = borderStart - 1; borderEnd == -1 && x > halfLimit; x-- )
    {
      int inkCount = 0;
      for ( int y = 0; y < height; y++ )
      {
        if ( bbuf[ y ][ x ] == 1 )
        {
          inkCount++;
        }
      }
      if ( inBorder == 1 )
      {
        if ( inkCount < sparseCount )
        {
          borderEnd = x;
        }
      }
      else if ( inkCount > denseCount )
      {
        borderEnd = x;
      }
    }
    if ( borderEnd == -1 )
    {
      return width;
    }

    // first column before the gap that looks like text
    int textStart = -1;
    for ( int x = borderEnd - 1; textStart == -1 && x > halfLimit; x-- )
    {
      int inkCount = 0;
      for ( int y = 0; y < height; y++ )
      {
        if ( bbuf[ y ][ x ] == 1 )
        {
          inkCount++;
        }
      }
      if ( inkCount < denseCount && inkCount > textCount )
      {
        textStart = x;
      }
    }
    int border;
    // Example with width 2000: a band at 1990, a gap at 1970 and text at 1950 give 1950 + 20 / 2 =
    // 1960, the first column excluded when clipping.
    if ( textStart == -1 )
    {
      border = borderEnd + ( borderStart - borderEnd ) / 2;
    }
    else
    {
      border = textStart + ( borderEnd - textStart ) / 2;
    }
    return border;

  } // findRightBorder


  //=============================================================
  private int findTopBorder( byte[][] bbuf, int width, int height, int left, int right )
  //=============================================================
  {
    // Same three-stage search over rows in the top fifth, then down to mid-height. Thresholds
    // scale with the span between the left and right borders, and ink is counted only in columns
    // left to right − 1.
    int span = right - left + 1;
    int denseCount = span * 2 / 3;
    int sparseCount = span / 50;
    int textCount = span / 20;
    int inBorder = 1;
    int borderStart = -1;
    int searchLimit = height / 5;

    // first row that is mostly ink
    for ( int y = 0; borderStart == -1 && y < searchLimit; y++ )
    {
      int inkCount = 0;
      for ( int x = left; x < right; x++ )
      {
        if ( bbuf[ y ][ x ] == 1 )
        {
          inkCount++;
        }
      }
      if ( inkCount > denseCount )
      {
        borderStart = y;
        inBorder = 1;
      }
    }
    if ( borderStart == -1 )
    {
      return 0;
    }

    // first row after it that is almost empty
    int borderEnd = -1;
    int halfLimit = height / 2;
    for ( int y = borderStart + 1; borderEnd == -1 && y < halfLimit; y++ )
    {
      int inkCount = 0;
      for ( int x = left; x < right; x++ )
      {
        if ( bbuf[ y ][ x ] == 1 )
        {
          inkCount++;
        }
      }
      if ( inBorder == 1 )
      {
        if ( inkCount < sparseCount )
        {
          borderEnd = y;
        }
      }
      else if ( inkCount > denseCount )
      {
        borderEnd = y;
      }
    }
    if ( borderEnd == -1 )
    {
      return 0;
    }

    // first row after the gap that looks like text
    int textStart = -1;
    for ( int y = borderEnd + 1; textStart == -1 && y < halfLimit; y++ )
    {
      int inkCount = 0;
      for ( int x = left; x < right; x++ )
      {
        if ( bbuf[ y ][ x ] == 1 )
        {
          inkCount++;
        }
      }
      if ( inkCount < denseCount && inkCount > textCount )
      {
        textStart = y;
      }
    }
    int border;
    if ( textStart == -1 )
    {
      border = borderStart + ( borderEnd - borderStart ) / 2;
    }
    else
    {
      border = borderEnd + ( textStart - borderEnd ) / 2;
    }
    return border;

  } // findTopBorder


  //=============================================================
  private int findBottomBorder( byte[][] bbuf, int width, int height, int left, int right )
  //=============================================================
  {
    // This mirrors findTopBorder upward from the last row; it returns height when there is no band
    // or no gap.
    int span = right - left + 1;
    int denseCount = span * 2 / 3;
    int sparseCount = span / 50;
    int textCount = span / 20;
    int inBorder = 1;
    int borderStart = -1;
    int searchLimit = height - height / 5;

    // last row that is mostly ink
    for ( int y = height - 1; borderStart == -1 && y > searchLimit; y-- )
    {
      int inkCount = 0;
      for ( int x = left; x < right; x++ )
      {
        if ( bbuf[ y ][ x ] == 1 )
        {
          inkCount++;
        }
      }
      if ( inkCount > denseCount )
      {
        borderStart = y;
        inBorder = 1;
      }
    }
    if ( borderStart == -1 )
    {
      // height keeps the bottom edge, as it does when no near-empty row lies above the dense band.
      return height;
    }

    // first row above it that is almost empty
    int borderEnd = -1;
    int halfLimit = height - height / 2;
    for ( int y = borderStart - 1; borderEnd == -1 && y > halfLimit; y-- )
    {
      int inkCount = 0;
      for ( int x = left; x < right; x++ )
      {
        if ( bbuf[ y ][ x ] == 1 )
        {
          inkCount++;
        }
      }
      if ( inBorder == 1 )
      {
        if ( inkCount < sparseCount )
        {
          borderEnd = y;
        }
      }
      else if ( inkCount > denseCount )
      {
        borderEnd = y;
      }
    }
    if ( borderEnd == -1 )
    {
      return height;
    }

    // first row above the gap that looks like text
    int textStart = -1;
    for ( int y = borderEnd - 1; textStart == -1 && y > halfLimit; y-- )
    {
      int inkCount = 0;
      for ( int x = left; x < right; x++ )
      {
        if ( bbuf[ y ][ x ] == 1 )
        {
          inkCount++;
        }
      }
      if ( inkCount < denseCount && inkCount > textCount )
      {
        textStart = y;
      }
    }
    int border;
    if ( textStart == -1 )
    {
      border = borderEnd + ( borderStart - borderEnd ) / 2;
    }
    else
    {
      border = textStart + ( borderEnd - textStart ) / 2;
    }
    return border;

  } // findBottomBorder


  //=============================================================
  private void clipToBorders( byte[][] bbuf, int width, int height, ClipBorders borders )
  //=============================================================
  {
    // The copy covers rows top up to but excluding bottom, and columns left up to but excluding
    // right. For example, borders 40, 1960, 0 and 3000 give a 1920×3000 ClippedImg.
    if ( borders.left == 0 && borders.right == 0 && borders.top == 0 && borders.bottom == 0 )
    {
      return;
    }
    ClippedImgWidth = borders.right - borders.left;
    ClippedImgHeight = borders.bottom - borders.top;
    ClippedImg = new byte[ ClippedImgHeight ][ ClippedImgWidth ];
    int srcY = borders.top;
    int dstY = 0;
    while ( srcY < borders.bottom )
    {
      int srcX = borders.left;
      int dstX = 0;
      while ( srcX < borders.right )
      {
        ClippedImg[ dstY ][ dstX ] = bbuf[ srcY ][ srcX ];
        srcX++;
        dstX++;
      }
      srcY++;
      dstY++;
    }

  } // clipToBorders


  //=============================================================
  public void RemoveLines( byte[][] bbuf, int width, int height )
  //=============================================================
  {
    // Subsamples bbuf by sampleFactor and finds long vertical and horizontal ink runs in the
    // subsampled copy. Each line that is thin enough and does not touch text is cleared from bbuf
    // over its full-resolution rectangle. Thickness and length limits are counted in subsampled
    // cells.
    if ( width < 50 || height < 50 )
    {
      return;
    }
    byte factor = sampleFactor;
    int maxThickness = lineLengthLimit / factor;
    int subWidth = width / factor;
    int subHeight = height / factor;
    byte[][] subImage = new byte[ subHeight ][ subWidth ];
    byte[][] verticalImage = new byte[ subHeight ][ subWidth ];
    byte[][] horizontalImage = new byte[ subHeight ][ subWidth ];
    // Trailing width % factor columns and height % factor rows are dropped here, so every
    // rectangle scaled back by factor stays inside bbuf and clearRect needs no clipping.
    CreateSubSampledImage( bbuf, width, height, subImage, subWidth, subHeight, factor );
    ArrayList<Rectangle> verticalLines = findVerticalLines( bbuf, subImage, subWidth, subHeight, verticalImage, factor, maxThickness );
    ArrayList<Rectangle> horizontalLines = findHorizontalLines( bbuf, subImage, subWidth, subHeight, horizontalImage, factor, maxThickness );

    if ( verticalLines != null )
    {
      for ( int n = 0; n < verticalLines.size(); n++ )
      {
        Rectangle rectangle = verticalLines.get( n );
        // Rectangles from findVerticalLines are one cell wide, so the width test passes whenever
        // maxThickness is at least 1; the text check decides the rest.
        if ( rectangle.width <= maxThickness &&
             !isTouchingText( false, subImage, subWidth, subHeight, rectangle.x, rectangle.y,
                              rectangle.width, rectangle.height, factor, horizontalLines, verticalLines ) )
        {
          clearRect( bbuf, width, height, rectangle.x * factor, rectangle.y * factor,
                     rectangle.width * factor, rectangle.height * factor );
        }
        else if ( debugLevel > 3 )
        {
          clearRect( verticalImage, subWidth, subHeight, rectangle.x, rectangle.y, rectangle.width, rectangle.height );
        }
      }
    }

    if ( horizontalLines != null )
    {
      for ( int n = 0; n < horizontalLines.size(); n++ )
      {
        Rectangle rectangle = horizontalLines.get( n );
        // A horizontal line at least longLineSpan cells long is cleared even when text touches it;
        // shorter lines are cleared only when isolated.
        if ( rectangle.height <= maxThickness &&
             ( rectangle.width >= longLineSpan ||
               !isTouchingText( true, subImage, subWidth, subHeight, rectangle.x, rectangle.y,
                                rectangle.width, rectangle.height, factor, horizontalLines, verticalLines ) ) )
        {
          clearRect( bbuf, width, height, rectangle.x * factor, rectangle.y * factor,
                     rectangle.width * factor, rectangle.height * factor );
        }
        else if ( debugLevel > 3 )
        {
          clearRect( horizontalImage, subWidth, subHeight, rectangle.x, rectangle.y, rectangle.width, rectangle.height );
        }
      }
    }

    // This also runs at the field's initial debugLevel of 6: the two line images, minus the lines
    // that were not removed, are passed to OCRServer.saveBinaryImage with fixed file paths.
    if ( debugLevel > 3 )
    {
      OCRServer.saveBinaryImage( verticalImage, subHeight, subWidth, "D:\\ocruser\\ocr_docs\\images\\ocrout\\ssV_img.png" );
      OCRServer.saveBinaryImage( horizontalImage, subHeight, subWidth, "D:\\ocruser\\ocr_docs\\images\\ocrout\\ssH_img.png" );
    }

  } // RemoveLines


  //=============================================================
  protected void CreateSubSampledImage( byte[][] bbuf, int width, int height,
    //=============================================================
    byte[][] subImage, int subWidth, int subHeight, byte factor )
  {
    // Each cell is 1 when any pixel of its factor × factor block is ink. For example, a 4×4 block
    // with a single ink pixel still yields 1, which thickens lines and text alike.
    int xlim = subWidth * factor;
    int ylim = subHeight * factor;
    int srcY = 0;
    int dstY = 0;
    while ( srcY < ylim )
    {
      int srcX = 0;
      int dstX = 0;
      while ( srcX < xlim )
      {
        subImage[ dstY ][ dstX ] = cellHasInk( bbuf, srcY, srcX, factor );
        srcX += factor;
        dstX++;
      }
      srcY += factor;
      dstY++;
    }

  } // CreateSubSampledImage


  //=============================================================
  private ArrayList<Rectangle> findVerticalLines( byte[][] bbuf, byte[][] subImage, int subWidth, int subHeight,
    //=============================================================
    byte[][] lineImage, int factor, int maxThickness )
  {
    // Scans each column of subImage for runs of inked cells and records every run of at least
    // minLineRun / factor cells as a one-cell-wide rectangle, also marking it in lineImage.
    // Returns null when no run qualifies.
    ArrayList<Rectangle> list = null;
    int minRun = minLineRun / factor;
    if ( subImage == null )
    {
      return null;
    }
    for ( int x = 0; x < subWidth; x++ )
    {
      for ( int y = 0; y < subHeight; y++ )
      {
        if ( subImage[ y ][ x ] != 0 )
        {
          int runCount = 1;
          int runEnd;
          // The run stops at the first cell that is not exactly 1; CreateSubSampledImage only
          // writes 0 or 1.
          for ( runEnd = y + 1; runEnd < subHeight && subImage[ runEnd ][ x ] == 1; runEnd++ )
          {
            runCount++;
          }
          int runStart = y;
          int runLength = runEnd - runStart;
          if ( runLength >= minRun )
          {
            for ( int yy = runStart; yy < runEnd; yy++ )
            {
              lineImage[ yy ][ x ] = 1;
            }
            if ( list == null )
            {
              list = new ArrayList<>();
            }
            list.add( new Rectangle( x, runStart, 1, runLength ) );
          }
          // After this, the loop's y++ skips the cell just past the run, which is empty or beyond
          // the column.
          y = runEnd;
        }
      }
    }
    return list;

  } // findVerticalLines


  //=============================================================
  private ArrayList<Rectangle> findHorizontalLines( byte[][] bbuf, byte[][] subImage, int subWidth, int subHeight,
    //=============================================================
    byte[][] lineImage, int factor, int maxThickness )
  {
    // Scans each row of subImage for runs of inked cells, as findVerticalLines does for columns,
    // producing one-cell-tall rectangles. Returns null when no run qualifies.
    ArrayList<Rectangle> list = null;
    // The horizontal minimum is three times the vertical one minus 5 cells, so short strokes of
    // text are not mistaken for rules.
    int minRun = minLineRun * 3 / factor - 5;
    if ( subImage == null )
    {
      return null;
    }
    for ( int y = 0; y < subHeight; y++ )
    {
      for ( int x = 0; x < subWidth; x++ )
      {
        if ( subImage[ y ][ x ] != 0 )
        {
          int runCount = 1;
          int runEnd;
          for ( runEnd = x + 1; runEnd < subWidth && subImage[ y ][ runEnd ] == 1; runEnd++ )
          {
            runCount++;
          }
          int runStart = x;
          int runLength = runEnd - runStart;
          if ( runLength >= minRun )
          {
            for ( int xx = runStart; xx < runEnd; xx++ )
            {
              lineImage[ y ][ xx ] = 1;
            }
            if ( list == null )
            {
              list = new ArrayList<>();
            }
            list.add( new Rectangle( runStart, y, runLength, 1 ) );
          }
          x = runEnd;
        }
      }
    }
    return list;

  } // findHorizontalLines


  //=============================================================
  private Rectangle findContainingRect( ArrayList<Rectangle> list, int x, int y )
  //=============================================================
  {
    // Returns the first rectangle in list order that contains the point, treating right and bottom
    // edges as exclusive; returns null for a null list or when none contains it.
    if ( list != null )
    {
      for ( int n = 0; n < list.size(); n++ )
      {
        Rectangle rectangle = list.get( n );
        if ( rectangle.x <= x && x < rectangle.x + rectangle.width &&
             rectangle.y <= y && y < rectangle.y + rectangle.height )
        {
          return rectangle;
        }
      }
    }
    return null;

  } // findContainingRect


  //=============================================================
  private boolean isTouchingText( boolean isHorizontal, byte[][] subImage, int subWidth, int subHeight,
    //=============================================================
    int x, int y, int w, int h, int factor, ArrayList<Rectangle> horizontalLines, ArrayList<Rectangle> verticalLines )
  {
    // Reports whether a line has ink in its neighbourhood in subImage, and is used to protect
    // lines that touch text. Ink within two cells beyond a line's ends counts at once. Ink along
    // its sides counts only when that cell is not part of a long line in the other list or in the
    // same direction.
    if ( !neighbourCheck )
    {
      return false;
    }
    int minLength = minLineRun / factor;
    int right = x + w - 1;
    int bottom = y + h - 1;
    if ( isHorizontal )
    {
      // ink just left or right of a horizontal line
      for ( int yy = y; yy <= bottom; yy++ )
      {
        // For a horizontal line the ends are its left and right tips; any ink one or two cells
        // past either tip means the line runs into something.
        if ( x > 0 && subImage[ yy ][ x - 1 ] == 1 || x > 1 && subImage[ yy ][ x - 2 ] == 1 )
        {
          return true;
        }
      }
      for ( int yy = y; yy <= bottom; yy++ )
      {
        if ( right < subWidth - 1 && subImage[ yy ][ right + 1 ] == 1 ||
             right < subWidth - 2 && subImage[ yy ][ right + 2 ] == 1 )
        {
          return true;
        }
      }
      if ( y > 0 )
      {
        for ( int xx = x; xx <= right; xx++ )
        {
          // Ink above that belongs to a long horizontal line is skipped by jumping xx to that
          // line's end, and ink on a long vertical line crossing here is ignored, so grids of
          // rules do not protect each other.
          if ( subImage[ y - 1 ][ xx ] == 1 )
          {
            Rectangle rectangle = findWideRect( xx, y - 1, subImage, subWidth, subHeight, minLength, horizontalLines );
            if ( rectangle != null )
            {
              xx = rectangle.x + rectangle.width;
            }
            else if ( findTallRect( xx, y - 1, subImage, subWidth, subHeight, minLength, verticalLines ) == null )
            {
              return true;
            }
          }
        }
      }
      if ( bottom < subHeight - 1 )
      {
        for ( int xx = x; xx <= right; xx++ )
        {
          if ( subImage[ bottom + 1 ][ xx ] == 1 )
          {
            Rectangle rectangle = findWideRect( xx, bottom + 1, subImage, subWidth, subHeight, minLength, horizontalLines );
            if ( rectangle != null )
            {
              xx = rectangle.x + rectangle.width;
            }
            else if ( findTallRect( xx, bottom + 1, subImage, subWidth, subHeight, minLength, verticalLines ) == null )
            {
              return true;
            }
          }
        }
      }
    }
    else
    {
      // For a vertical line the sides are the columns left and right of it, and long vertical or
      // crossing horizontal lines there are ignored in the same way.
      if ( x > 0 )
      {
        for ( int yy = y; yy <= bottom; yy++ )
        {
          if ( subImage[ yy ][ x - 1 ] == 1 )
          {
            Rectangle rectangle = findTallRect( x - 1, yy, subImage, subWidth, subHeight, minLength, verticalLines );
            if ( rectangle != null )
            {
              yy = rectangle.y + rectangle.height;
            }
            else if ( findWideRect( x - 1, yy, subImage, subWidth, subHeight, minLength, horizontalLines ) == null )
            {
              return true;
            }
          }
        }
      }
      if ( right < subWidth - 1 )
      {
        for ( int yy = y; yy <= bottom; yy++ )
        {
          if ( subImage[ yy ][ right + 1 ] == 1 )
          {
            Rectangle rectangle = findTallRect( right + 1, yy, subImage, subWidth, subHeight, minLength, verticalLines );
            if ( rectangle != null )
            {
              yy = rectangle.y + rectangle.height;
            }
            else if ( findWideRect( right + 1, yy, subImage, subWidth, subHeight, minLength, horizontalLines ) == null )
            {
              return true;
            }
          }
        }
      }
      // ink just above or below a vertical line
      for ( int xx = x; xx <= right; xx++ )
      {
        if ( y > 0 && subImage[ y - 1 ][ xx ] == 1 || y > 1 && subImage[ y - 2 ][ xx ] == 1 )
        {
          return true;
        }
      }
      for ( int xx = x; xx <= right; xx++ )
      {
        if ( bottom < subHeight - 1 && subImage[ bottom + 1 ][ xx ] == 1 ||
             bottom < subHeight - 2 && subImage[ bottom + 2 ][ xx ] == 1 )
        {
          return true;
        }
      }
    }
    return false;

  } // isTouchingText


  //=============================================================
  private Rectangle findWideRect( int x, int y, byte[][] subImage, int subWidth, int subHeight,
    //=============================================================
    int minLength, ArrayList<Rectangle> list )
  {
    // Returns the rectangle from list that contains (x, y) only when it is at least minLength
    // wide; the image arguments are not read.
    Rectangle rectangle = findContainingRect( list, x, y );
    if ( rectangle != null && rectangle.width >= minLength )
    {
      return rectangle;
    }
    return null;
  }


  //=============================================================
  private Rectangle findTallRect( int x, int y, byte[][] subImage, int subWidth, int subHeight,
    //=============================================================
    int minLength, ArrayList<Rectangle> list )
  {
    // Returns the rectangle from list that contains (x, y) only when it is at least minLength
    // tall.
    Rectangle rectangle = findContainingRect( list, x, y );
    if ( rectangle != null && rectangle.height >= minLength )
    {
      return rectangle;
    }
    return null;
  }


  //=============================================================
  private void clearRect( byte[][] bbuf, int width, int height, int x, int y, int w, int h )
  //=============================================================
  {
    // Zeroes every pixel in [x, x + w) × [y, y + h); the caller must keep that area inside the
    // buffer.
    int right = x + w;
    int bottom = y + h;
    for ( int yy = y; yy < bottom; yy++ )
    {
      for ( int xx = x; xx < right; xx++ )
      {
        bbuf[ yy ][ xx ] = 0;
      }
    }
  }


  //=============================================================
  private byte cellHasInk( byte[][] bbuf, int y, int x, byte factor )
  //=============================================================
  {
    // Returns 1 at the first ink pixel found in the factor × factor block at (x, y), or 0 if the
    // block has none; the block must lie inside bbuf.
    int bottom = y + factor;
    int right = x + factor;
    for ( int yy = y; yy < bottom; yy++ )
    {
      for ( int xx = x; xx < right; xx++ )
      {
        if ( bbuf[ yy ][ xx ] == 1 )
        {
          return 1;
        }
      }
    }
    return 0;
  }


  //=============================================================
  public int CalcCharHeight( byte[][] bbuf, int width, int height )
  //=============================================================
  {
    // Estimates character height by tracing shapes found from random start points in the central
    // 80% of the image. Returns -1 when either side is under 100, 0 when samples never exceeds 50,
    // otherwise heightSum / ( samples - 1 ). Random is unseeded, so repeated calls on the same
    // buffer can differ.
    if ( width >= 100 && height >= 100 )
    {
      int marginX = width / 10;
      int rangeX = 8 * width / 10;
      int marginY = height / 10;
      int rangeY = 8 * height / 10;
      int limitX = width - marginX;
      int limitY = height - marginY;
      int heightSum = 0;
      // samples starts at 1, so the divisor, samples - 1, is the number of shapes accepted: 60
      // shapes summing to 1800 give 1800 / 60 = 30. Exceeding 50 takes 50 accepted shapes, and the
      // loop stops when samples reaches 100.
      int samples = 1;
      int maxSamples = 100;
      Random random = new Random();
      ArrayList<Rectangle> list = new ArrayList<>();
      // The list of measured shapes starts with a 10×10 rectangle at the origin; every traced
      // shape is added, accepted or not, so it is not traced again.
      list.add( new Rectangle( 0, 0, 10, 10 ) );
      for ( int trial = 0; trial < 200; trial++ )
      {
        int startX = marginX + random.nextInt( rangeX );
        int startY = marginY + random.nextInt( rangeY );
        int tries = 0;
        int x = startX;
        int y = startY;
        int found = 0;
        // search for an ink pixel that is not part of an already measured shape
        while ( tries++ < 20 )
        {
          // The search walks down the current column from y and continues column by column to the
          // right, restarting each new column at marginY. It stops on the first ink pixel or at
          // limitX.
          for ( ; x < limitX; x++ )
          {
            for ( ; y < limitY && bbuf[ y ][ x ] != 1; y++ ) {
              ;
            }
            if ( bbuf[ y ][ x ] == 1 )
            {
              break;
            }
            y = marginY;
          }
          if ( bbuf[ y ][ x ] == 0 )
          {
            continue;
          }
          Rectangle rectangle = findContainingRect( list, x, y );
          if ( rectangle == null )
          {
            found = 1;
            break;
          }
          // A hit inside an already measured shape moves the start 4 pixels past that shape's
          // bottom-right corner, wrapping to the margin, and the search tries again up to 20
          // times.
          x = rectangle.x + rectangle.width + 4;
          y = rectangle.y + rectangle.height + 4;
          if ( x > limitX )
          {
            x = marginX;
          }
          if ( y > limitY )
          {
            y = marginY;
          }
        }
        if ( found != 0 )
        {
          EdgeTracer shapeTracer = new EdgeTracer();
          if ( shapeTracer.startTrace( bbuf, width, height, x, y ) )
          {
            int steps = 0;
            while ( shapeTracer.nextStep() == 0 )
            {
              steps++;
            }
            int shapeHeight = shapeTracer.maxY - shapeTracer.minY + 1;
            int shapeWidth = shapeTracer.maxX - shapeTracer.minX + 1;
            // A shape counts only if it is larger than 5×5, its height exceeds half its width, and
            // less than half its box is ink. For example, a 10×24 shape with a density of 0.4 adds
            // 24.
            if ( shapeHeight > 5 && shapeWidth > 5 && (float)shapeHeight / shapeWidth > 0.5 &&
                 inkDensity( bbuf, shapeTracer.minX, shapeTracer.minY, shapeTracer.maxX, shapeTracer.maxY ) < 0.5 )
            {
              heightSum += shapeHeight;
              samples++;
            }
            // The rectangle is stored with the traced bounds, so findContainingRect can skip any
            // start point that lands on this shape later.
            list.add( new Rectangle( shapeTracer.minX, shapeTracer.minY, shapeWidth, shapeHeight ) );
          }
          if ( samples == maxSamples )
          {
            break;
          }
        }
      }
      if ( samples > 50 )
      {
        int avgHeight = heightSum / ( samples - 1 );
        System.out.printf( "Calculated Average-Character-Height: %d\n", avgHeight );
        return avgHeight;
      }
      return 0;
    }
    if ( debugLevel != 0 ) {
      System.out.printf( "Warning: Cannot find Character Height because width or height of image is less than 100 pixels.\n" );
    }
    return -1;

  } // CalcCharHeight


  //=============================================================
  float inkDensity( byte[][] bbuf, int left, int top, int right, int bottom )
  //=============================================================
  {
    // Counts ink over the inclusive box from (left, top) to (right, bottom) and divides by its
    // area. For example, 60 ink pixels in a 10×20 box give 0.3. Returns 0 for a null buffer.
    if ( bbuf == null )
    {
      return 0.0F;
    }
    int inkCount = 0;
    for ( int x = left; x <= right; x++ )
    {
      for ( int y = top; y <= bottom; y++ )
      {
        if ( bbuf[ y ][ x ] == 1 )
        {
          inkCount++;
        }
      }
    }
    // The box is inclusive, so a single pixel gives an area of 1. The area is 0 only when right or
    // bottom lies exactly one before left or top.
    int area = ( right - left + 1 ) * ( bottom - top + 1 );
    if ( area == 0 )
    {
      return 0.0F;
    }
    return (float)inkCount / area;

  } // inkDensity

} // class BinarizationUtils
