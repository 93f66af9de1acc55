package ocr;

/**
 * Follows the outline of the ink shape (pixels equal to 1, 8-connected) that holds the start
 * pixel, one outline pixel per nextStep call (Moore-neighbour tracing). Pixels outside the buffer
 * count as background. Directions are numbered clockwise from west in image coordinates: 0 W,
 * 1 NW, 2 N, 3 NE, 4 E, 5 SE, 6 S, 7 SW.
 */
class EdgeTracer
{
  //=============================================================
  private static final int[] DX = { -1, -1, 0, 1, 1, 1, 0, -1 };
  private static final int[] DY = { 0, -1, -1, -1, 0, 1, 1, 1 };
  private byte[][] bbuf = null;
  private int width;
  private int height;
  // 1 turns the neighbour search clockwise, -1 counter-clockwise.
  private int turn = 1;
  // Direction from the current pixel to the background neighbour the walk came from.
  private int backDir;
  private int startX;
  private int startY;
  // Pixel and backDir after the first step; meeting both again means the walk has closed.
  private int firstX;
  private int firstY;
  private int firstBackDir;
  private int steps;
  int curX;
  int curY;
  int minX;
  int maxX;
  int minY;
  int maxY;

  //=============================================================
  boolean startTrace( byte[][] bbuf, int width, int height, int x, int y )
  //=============================================================
  {
    // Comes from the north and turns clockwise.
    return startTraceFrom( bbuf, width, height, x, y, (byte)2, true );

  } // startTrace


  //=============================================================
  boolean startTraceFrom( byte[][] bbuf, int width, int height, int x, int y,
    //=============================================================
    byte comeFromDir, boolean clockwise )
  {
    // False when (x, y) is outside the buffer, is not ink, or has no background neighbour. When
    // the neighbour in comeFromDir is ink, the walk comes from the next background neighbour in
    // the search's turning order.
    this.bbuf = bbuf;
    this.width = width;
    this.height = height;
    turn = clockwise ? 1 : -1;
    if ( !isInk( x, y ) )
    {
      return false;
    }
    int dir = comeFromDir;
    int n = 0;
    while ( n < 8 && isInk( x + DX[ dir ], y + DY[ dir ] ) )
    {
      dir = ( dir + turn + 8 ) % 8;
      n++;
    }
    if ( n == 8 )
    {
      return false;
    }
    backDir = dir;
    steps = 0;
    startX = curX = minX = maxX = x;
    startY = curY = minY = maxY = y;
    return true;

  } // startTraceFrom


  //=============================================================
  int nextStep()
  //=============================================================
  {
    // Moves to the next outline pixel and returns 0. Returns 1 without moving once the walk has
    // closed, back at its start pixel or back at the pixel and backDir of its first step (a start
    // in an inner corner is not always on the outline), and when the pixel has no ink neighbour.
    if ( steps > 0 && curX == startX && curY == startY )
    {
      return 1;
    }
    if ( steps > 1 && curX == firstX && curY == firstY && backDir == firstBackDir )
    {
      return 1;
    }
    for ( int n = 1; n < 8; n++ )
    {
      int dir = ( backDir + turn * n + 8 ) % 8;
      if ( isInk( curX + DX[ dir ], curY + DY[ dir ] ) )
      {
        curX += DX[ dir ];
        curY += DY[ dir ];
        // The neighbour searched just before dir was background. Seen from the new pixel it lies
        // two directions back after a straight move and three after a diagonal one.
        backDir = ( dir - turn * ( dir % 2 == 0 ? 2 : 3 ) + 8 ) % 8;
        minX = Math.min( minX, curX );
        maxX = Math.max( maxX, curX );
        minY = Math.min( minY, curY );
        maxY = Math.max( maxY, curY );
        steps++;
        if ( steps == 1 )
        {
          firstX = curX;
          firstY = curY;
          firstBackDir = backDir;
        }
        return 0;
      }
    }
    return 1;

  } // nextStep


  //=============================================================
  private boolean isInk( int x, int y )
  //=============================================================
  {
    return x >= 0 && x < width && y >= 0 && y < height && bbuf[ y ][ x ] == 1;

  } // isInk

} // class EdgeTracer
