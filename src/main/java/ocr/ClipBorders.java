package ocr;

/**
 * Borders found by findBorders: columns left..right-1 and rows top..bottom-1 are kept.
 */
class ClipBorders
{
  //=============================================================
  int left;
  int right;
  int top;
  int bottom;

} // class ClipBorders
