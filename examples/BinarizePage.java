import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import ocr.BinarizationUtils;
import ocr.OCRServer;

/**
 * Binarizes the page image named by the first argument with regional thresholds, cleans it, prints
 * the estimated character height and writes the result to the file named by the second argument.
 */
public class BinarizePage
{
  //=============================================================
  public static void main( String[] args ) throws Exception
  //=============================================================
  {
    BufferedImage page = ImageIO.read( new File( args[ 0 ] ) );
    int width = page.getWidth();
    int height = page.getHeight();
    BinarizationUtils bu = new BinarizationUtils( (byte)0, page, (byte)0 );
    // Quiet, and RemoveLines writes no debug images.
    bu.setDebug( (byte)0 );
    bu.RegionalBinarization();
    byte[][] buf = bu.BinarizeImage();
    bu.FixBrokenLettersOnePixelGap( buf, width, height );
    bu.FixBrokenLettersTwoPixelGap( buf, width, height );
    bu.smoothEdgesAndRemoveBlobs( buf, width, height );
    bu.FillSmallWhiteBlobs( buf, width, height );
    bu.RemoveLines( buf, width, height );
    bu.RemoveBorderNoise( buf, width, height );
    System.out.println( "Character height: " + bu.CalcCharHeight( buf, width, height ) );
    if ( bu.ClippedImg != null )
    {
      buf = bu.ClippedImg;
      width = bu.ClippedImgWidth;
      height = bu.ClippedImgHeight;
    }
    OCRServer.saveBinaryImage( buf, height, width, args[ 1 ] );

  } // main

} // class BinarizePage
