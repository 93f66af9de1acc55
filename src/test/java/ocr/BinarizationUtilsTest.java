/*
 * Tests for BinarizationUtils stages and OCRServer.saveBinaryImage, run on synthetic input. Each
 * test builds either a gray image or a 0/1 buffer indexed [y][x], runs one stage, and counts ink
 * in rectangles to check what was cleared and what was kept. Most buffer tests construct a
 * BinarizationUtils from strokePage through quiet, then pass a separate buffer with its own width
 * and height. EdgeTracerTest reuses fill and quiet through static imports, so their signatures are
 * shared.
 */
package ocr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BinarizationUtilsTest
{
  //=============================================================
  // A 200 x 200 light page (gray 230) with 4-pixel dark strokes (gray 40) at x = 10 + 20k, rows
  // 10..189, so every region holds both grays.
  static BufferedImage strokePage()
  {
    BufferedImage img = new BufferedImage( 200, 200, BufferedImage.TYPE_INT_RGB );
    Graphics2D g = img.createGraphics();
    g.setColor( new Color( 230, 230, 230 ) );
    g.fillRect( 0, 0, 200, 200 );
    g.setColor( new Color( 40, 40, 40 ) );
    // x takes the values 10, 30, …, 170, giving nine strokes with the last in columns 170..173;
    // assertStrokePage relies on that count and position.
    for ( int x = 10; x < 190; x += 20 )
    {
      g.fillRect( x, 10, 4, 180 );
    }
    g.dispose();
    return img;
  }

  //=============================================================
  static BinarizationUtils quiet( byte mode, BufferedImage img )
  {
    BinarizationUtils bu = new BinarizationUtils( mode, img, (byte)0 );
    bu.setDebug( (byte)0 );
    return bu;
  }

  //=============================================================
  static void fill( byte[][] buf, int x, int y, int w, int h )
  {
    // No bounds check, so the rectangle must lie inside buf or the loop throws
    // ArrayIndexOutOfBoundsException.
    for ( int yy = y; yy < y + h; yy++ )
    {
      for ( int xx = x; xx < x + w; xx++ )
      {
        buf[ yy ][ xx ] = 1;
      }
    }
  }

  //=============================================================
  static int ink( byte[][] buf, int x, int y, int w, int h )
  {
    int count = 0;
    for ( int yy = y; yy < y + h; yy++ )
    {
      for ( int xx = x; xx < x + w; xx++ )
      {
        // Summing bytes counts ink only while every pixel is exactly 0 or 1.
        count += buf[ yy ][ xx ];
      }
    }
    return count;
  }

  //=============================================================
  static void assertStrokePage( byte[][] buf )
  {
    assertNotNull( buf );
    // 9 strokes × 4 columns × 180 rows = 6480, so any stray background pixel marked as ink, or any
    // lost stroke pixel, fails here.
    assertEquals( 9 * 4 * 180, ink( buf, 0, 0, 200, 200 ) );
    assertEquals( 4 * 180, ink( buf, 10, 10, 4, 180 ) );
    assertEquals( 4 * 180, ink( buf, 170, 10, 4, 180 ) );
  }

  //=============================================================
  @Test
  void tooSmallImageSetsError()
  {
    // 40 × 60 is below the size the constructor accepts, so it reports error code 1 instead of
    // throwing.
    BinarizationUtils bu = new BinarizationUtils( (byte)0, new BufferedImage( 40, 60, BufferedImage.TYPE_INT_RGB ), (byte)0 );
    assertEquals( 1, bu.bu_error );
  }

  //=============================================================
  @Test
  void regionalBinarizationOtsuAndIterativeMean()
  {
    // Runs both regional modes, 0 and 1, on the same page and expects identical results.
    for ( byte mode = 0; mode < 2; mode++ )
    {
      BinarizationUtils bu = quiet( mode, strokePage() );
      bu.RegionalBinarization();
      assertStrokePage( bu.BinarizeImage() );
    }
  }

  //=============================================================
  @Test
  void sauvolaMarksStrokes()
  {
    // Sauvola runs straight after construction, with no RegionalBinarization call first.
    assertStrokePage( quiet( (byte)0, strokePage() ).BinarizeBySauvola() );
  }

  //=============================================================
  @Test
  void smoothEdgesClearsSpecksAndKeepsStrokes()
  {
    byte[][] buf = new byte[ 200 ][ 200 ];
    fill( buf, 30, 30, 3, 60 );
    fill( buf, 60, 40, 60, 3 );
    buf[ 150 ][ 150 ] = 1;
    fill( buf, 100, 120, 2, 2 );
    quiet( (byte)0, strokePage() ).smoothEdgesAndRemoveBlobs( buf, 200, 200 );
    assertEquals( 0, buf[ 150 ][ 150 ] );
    assertEquals( 0, ink( buf, 100, 120, 2, 2 ) );
    // 180 + 180 = 360 means both 3-pixel strokes survive pixel for pixel, while the lone pixel and
    // the 2 × 2 speck are gone.
    assertEquals( 3 * 60 + 60 * 3, ink( buf, 0, 0, 200, 200 ) );

    // A stroke running to the bottom edge with a two-pixel bump beside it at rows 197 and 198.
    byte[][] edge = new byte[ 200 ][ 200 ];
    // The stroke fills columns 47..49 and rows 100..199, touching the bottom edge; the bump sits
    // just right of it in column 50.
    fill( edge, 47, 100, 3, 100 );
    fill( edge, 50, 197, 1, 2 );
    quiet( (byte)0, strokePage() ).smoothEdgesAndRemoveBlobs( edge, 200, 200 );
    assertEquals( 3 * 100, ink( edge, 47, 100, 3, 100 ) );
  }

  //=============================================================
  @Test
  void kFillClearsSpeckOnTallBuffer()
  {
    byte[][] buf = new byte[ 2500 ][ 60 ];
    fill( buf, 20, 1000, 2, 2 );
    fill( buf, 30, 2000, 10, 10 );
    quiet( (byte)0, strokePage() ).kFillNoiseFilter( buf, 60, 2500, 4 );
    assertEquals( 0, ink( buf, 20, 1000, 2, 2 ) );
    // 100 is the 10 × 10 block, kept whole far down the tall buffer while the 2 × 2 speck is
    // cleared.
    assertEquals( 100, ink( buf, 0, 0, 60, 2500 ) );
  }

  //=============================================================
  @Test
  void fillSmallWhiteBlobsFillsHole()
  {
    byte[][] buf = new byte[ 60 ][ 60 ];
    fill( buf, 20, 20, 10, 10 );
    // A one-pixel hole in the middle of the 10 × 10 square.
    buf[ 25 ][ 25 ] = 0;
    quiet( (byte)0, strokePage() ).FillSmallWhiteBlobs( buf, 60, 60 );
    assertEquals( 1, buf[ 25 ][ 25 ] );
  }

  //=============================================================
  @Test
  void removeLinesClearsRulesAndKeepsText()
  {
    byte[][] buf = new byte[ 400 ][ 400 ];
    fill( buf, 20, 200, 360, 2 ); // horizontal rule, 90 cells
    fill( buf, 50, 20, 2, 160 ); // vertical rule, 40 cells
    fill( buf, 100, 180, 12, 12 ); // text above the horizontal rule
    fill( buf, 64, 60, 12, 12 ); // text right of the vertical rule
    quiet( (byte)0, strokePage() ).RemoveLines( buf, 400, 400 );
    assertEquals( 0, ink( buf, 20, 200, 360, 2 ) );
    assertEquals( 0, ink( buf, 50, 20, 2, 160 ) );
    // 288 = 2 × 12 × 12, so both text blocks are untouched even though they sit next to the rules.
    assertEquals( 288, ink( buf, 0, 0, 400, 400 ) );
  }

  //=============================================================
  // 400 x 300 with six text lines of 10 x 10 words in columns textLeft..textRight-1, staggered
  // from line to line so that every one of those columns holds ink.
  static byte[][] textPage( int textLeft, int textRight )
  {
    byte[][] buf = new byte[ 300 ][ 400 ];
    for ( int line = 0; line < 6; line++ )
    {
      // Odd lines start 10 pixels later, so their words cover the gaps left by even lines.
      for ( int x = textLeft + 10 * ( line % 2 ); x < textRight; x += 20 )
      {
        // Math.min trims the last word so no ink lands at or past textRight.
        fill( buf, x, 40 + 30 * line, Math.min( 10, textRight - x ), 10 );
      }
    }
    return buf;
  }

  //=============================================================
  @Test
  void removeBorderNoiseClipsDarkMargin()
  {
    // Text occupies columns 60..339; the dark margin covers columns 0..29, leaving the gap at
    // 30..59.
    byte[][] buf = textPage( 60, 340 );
    fill( buf, 0, 0, 30, 300 );
    BinarizationUtils bu = quiet( (byte)0, strokePage() );
    bu.RemoveBorderNoise( buf, 400, 300 );
    // left border halfway between the gap at 30 and the text at 60
    assertEquals( 355, bu.ClippedImgWidth );
    assertEquals( 300, bu.ClippedImgHeight );
    assertEquals( 0, ink( bu.ClippedImg, 0, 0, 15, 300 ) );
    assertEquals( 1, bu.ClippedImg[ 40 ][ 15 ] );
  }

  //=============================================================
  @Test
  void removeBorderNoiseKeepsEdgesWhenTextRunsIntoDenseBand()
  {
    // No near-empty column or row lies between the text and the dense bands, so no clip there.
    byte[][] buf = textPage( 100, 330 );
    fill( buf, 330, 0, 70, 300 );
    fill( buf, 0, 250, 400, 50 );
    BinarizationUtils bu = quiet( (byte)0, strokePage() );
    bu.RemoveBorderNoise( buf, 400, 300 );
    assertEquals( 400, bu.ClippedImgWidth );
    assertEquals( 300, bu.ClippedImgHeight );
    // The bottom-right corner of the dense bands survives, which shows neither edge was clipped.
    assertEquals( 1, bu.ClippedImg[ 299 ][ 399 ] );
  }

  //=============================================================
  @Test
  void saveBinaryImageWritesPng( @TempDir Path dir ) throws Exception
  {
    byte[][] buf = new byte[ 20 ][ 30 ];
    fill( buf, 5, 3, 10, 4 );
    File file = dir.resolve( "out.png" ).toFile();
    // Height is passed before width, so 20 rows by 30 columns here.
    OCRServer.saveBinaryImage( buf, 20, 30, file.getPath() );
    BufferedImage img = ImageIO.read( file );
    assertEquals( 30, img.getWidth() );
    assertEquals( 20, img.getHeight() );
    for ( int y = 0; y < 20; y++ )
    {
      for ( int x = 0; x < 30; x++ )
      {
        // Reading the file back, black must be gray 0 for ink and white must be gray 255 for
        // background.
        assertEquals( buf[ y ][ x ] == 1 ? 0 : 255, ImageUtils.rgbToGrayScale( img.getRGB( x, y ) ) );
      }
    }
  }

} // class BinarizationUtilsTest
