package ocr;

/**
 * Image helpers shared by the binarization code.
 */
class ImageUtils
{
  //=============================================================
  static int rgbToGrayScale( int rgb )
  //=============================================================
  {
    // Gray level 0..255 of a packed RGB int as BufferedImage.getRGB returns it; alpha is ignored.
    // The luminance weights sum to 1, so white stays 255 and the result can index a 256-entry
    // histogram.
    int r = ( rgb >> 16 ) & 0xFF;
    int g = ( rgb >> 8 ) & 0xFF;
    int b = rgb & 0xFF;
    return (int)Math.round( 0.299 * r + 0.587 * g + 0.114 * b );

  } // rgbToGrayScale

} // class ImageUtils
