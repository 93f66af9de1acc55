package ocr;

import static ocr.BinarizationUtilsTest.fill;
import static ocr.BinarizationUtilsTest.quiet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

class EdgeTracerTest
{
  //=============================================================
  @Test
  void gapFillingClosesOneAndTwoPixelGaps()
  {
    // A one-pixel-wide stroke at x = 40 and a two-pixel-wide stroke at x = 70, black on white.
    BufferedImage img = new BufferedImage( 100, 100, BufferedImage.TYPE_INT_RGB );
    Graphics2D g = img.createGraphics();
    g.setColor( Color.WHITE );
    g.fillRect( 0, 0, 100, 100 );
    g.setColor( Color.BLACK );
    g.fillRect( 40, 20, 1, 40 );
    g.fillRect( 70, 20, 2, 40 );
    g.dispose();
    BinarizationUtils bu = quiet( (byte)0, img );
    bu.RegionalBinarization();
    byte[][] buf = bu.BinarizeImage();
    buf[ 40 ][ 40 ] = 0;
    buf[ 40 ][ 70 ] = buf[ 40 ][ 71 ] = buf[ 41 ][ 70 ] = buf[ 41 ][ 71 ] = 0;

    assertEquals( 1, bu.FixBrokenLettersOnePixelGap( buf, 100, 100 ) );
    assertEquals( 1, buf[ 40 ][ 40 ] );
    assertEquals( 1, bu.FixBrokenLettersTwoPixelGap( buf, 100, 100 ) );
    assertEquals( 1, buf[ 40 ][ 70 ] );
    assertEquals( 1, buf[ 41 ][ 71 ] );
  }

  //=============================================================
  @Test
  void calcCharHeight()
  {
    BinarizationUtils bu = quiet( (byte)0, BinarizationUtilsTest.strokePage() );
    assertEquals( -1, bu.CalcCharHeight( new byte[ 99 ][ 200 ], 200, 99 ) );

    // 144 L shapes, 30 tall and 20 wide with 3-pixel strokes.
    byte[][] buf = new byte[ 600 ][ 600 ];
    for ( int y = 60; y < 540; y += 40 )
    {
      for ( int x = 60; x < 540; x += 40 )
      {
        fill( buf, x, y, 3, 30 );
        fill( buf, x, y + 27, 20, 3 );
      }
    }
    assertEquals( 30, bu.CalcCharHeight( buf, 600, 600 ) );
  }

  //=============================================================
  @Test
  void tracerRules()
  {
    // An L: a 3-wide bar in columns 2..4, rows 2..11, and a foot in rows 9..11 to column 11.
    byte[][] buf = new byte[ 16 ][ 16 ];
    fill( buf, 2, 2, 3, 10 );
    fill( buf, 2, 9, 10, 3 );
    buf[ 14 ][ 14 ] = 1;
    EdgeTracer tracer = new EdgeTracer();

    // (4, 9) lies in the inner corner; its only background neighbour is to the north-east, and
    // the outline passes it by, so only the first-step rule ends the walk.
    assertTrue( tracer.startTrace( buf, 16, 16, 4, 9 ) );
    int steps = 0;
    while ( tracer.nextStep() == 0 && steps < 1000 )
    {
      steps++;
    }
    assertTrue( steps < 1000 );
    assertEquals( 2, tracer.minX );
    assertEquals( 11, tracer.maxX );
    assertEquals( 2, tracer.minY );
    assertEquals( 11, tracer.maxY );

    // Counter-clockwise from the top-left corner: back at the start, the walk ends.
    assertTrue( tracer.startTraceFrom( buf, 16, 16, 2, 2, (byte)2, false ) );
    steps = 0;
    while ( tracer.nextStep() == 0 && steps < 1000 )
    {
      steps++;
    }
    assertEquals( 2, tracer.curX );
    assertEquals( 2, tracer.curY );
    assertEquals( 11, tracer.maxX );

    // A lone pixel ends at once.
    assertTrue( tracer.startTrace( buf, 16, 16, 14, 14 ) );
    assertTrue( tracer.nextStep() != 0 );

    // Background, outside the buffer, or no background neighbour: no trace.
    assertFalse( tracer.startTrace( buf, 16, 16, 0, 0 ) );
    assertFalse( tracer.startTrace( buf, 16, 16, 16, 3 ) );
    assertFalse( tracer.startTrace( buf, 16, 16, 3, 5 ) );
  }

} // class EdgeTracerTest
