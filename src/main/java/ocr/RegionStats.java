package ocr;

/**
 * Gray-level statistics of one region, filled by computeRegionStats.
 */
class RegionStats
{
  //=============================================================
  float mean;
  float stdDev;

} // class RegionStats
