package ocr;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import javax.imageio.ImageIO;

/**
 * The part of the larger program's server class that this library uses: the preferred text body
 * height and the writer for binary images. Nothing else of the server is here.
 */
public class OCRServer
{
  //=============================================================
  /**
   * Preferred text body height in pixels; the line, blob and neighbour limits derive from it.
   */
  public static final int PREF_BODY_HEIGHT = 20;

  //=============================================================
  public static void saveBinaryImage( byte[][] buf, int height, int width, String path )
  //=============================================================
  {
    // Writes ink (1) black and background (0) white, in the format named by the file's extension.
    BufferedImage img = new BufferedImage( width, height, BufferedImage.TYPE_BYTE_GRAY );
    WritableRaster raster = img.getRaster();
    for ( int y = 0; y < height; y++ )
    {
      for ( int x = 0; x < width; x++ )
      {
        raster.setSample( x, y, 0, buf[ y ][ x ] == 1 ? 0 : 255 );
      }
    }
    String format = path.substring( path.lastIndexOf( '.' ) + 1 );
    try
    {
      if ( !ImageIO.write( img, format, new File( path ) ) )
      {
        throw new IllegalArgumentException( "No image writer for " + path );
      }
    }
    catch ( IOException ex )
    {
      throw new UncheckedIOException( ex );
    }

  } // saveBinaryImage

} // class OCRServer
