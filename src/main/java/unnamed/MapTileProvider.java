package unnamed;

import java.util.Vector;

public final class MapTileProvider implements MapLayers
{
  /**
   * MAP_NAMES, MAP_CREDITS, TILE_URLS and MAP_CONFIG rows share one index; add or remove entries
   * in all four together.
   */
  public static final String MAP_NAMES    [] = { "New York Subway"   , "London Tube"       , "Berlin Metro"      , "Berlin Tram"       , "DC Metro"          , "Boston T"          , "WikiMapia"              , };
  public static final String MAP_CREDITS  [] = { "onNYTurf"          , "TubeJP"            , "Uberbahn"          , "Uberbahn"          , "MetroMapr.com"     , "MetroMapr.com"     , "WikiMapia"              , };
  private static final String TILE_URLS[] = { "http://www.onnyturf.com/subway/maps/subway/"   , "http://tubejp.co.uk/image.php", "http://www.uberbahn.com/tiles/metro.php", "http://www.uberbahn.com/tiles/tram.php", "http://metromapr.com/MapFiles.aspx?map=DCMetro" , "http://metromapr.com/MapFiles.aspx?map=BostonT", "" , };

  // min x, min y, max x, max y, min zoom, max zoom, zoom of the bounds, source, flags
  public static final int MAP_CONFIG[][] =
  {
    { 9634,12294,9684,12339,     1,     5,      2      ,          0,   1}, //-- New York Subway
    { 8164,5433,8204,5456,     3,     5,      3      ,          0,   1}, //-- London Tube
    { 17571,10709,17639,10781,     2,     4,      2      ,          0,   1}, //-- Berlin Metro
    { 17571,10709,17639,10781,     2,     4,      2      ,          0,   1}, //-- Berlin Tram
    { 9347,12505,9392,12553,     2,     6,      2      ,          0,   1}, //-- DC Metro
    { 9894,12102,9931,12152,     2,     6,      2      ,          0,   1}, //-- Boston T
    { 0,0,0,0,   0,0, 0,1,                                               4} // -- WikiMapia
  };

  /**
   * Only six flags; index 6 is not switched here but added by App.infoVisible.
   */
  public boolean mapEnabled [] = new boolean [6];

  /**
   * Returns the indices of enabled maps of the given source that cover tile (tileX, tileY) at zoom
   * z; only the first primary map (flag bit 1) is taken.
   */
  public final int [] getMapsForTile  (int tileX, int tileY, int z, int sourceLimit)
  {
    // first compile list of maps that cover the position
    Vector tmp = new Vector ();
    boolean gotPrimary = false;
    for (int i = 0; i < 6; i++)
    {
      if (mapEnabled  [i] == false       ) continue;
      if (sourceLimit != MAP_CONFIG[i][7]) continue;
      if (z < MAP_CONFIG [i] [4]         ) continue;
      if (z > MAP_CONFIG [i] [5]         ) continue;
      // Bounds are stored at the zoom in column 6, so they are scaled by the zoom difference;
      // e.g. at z=4 with bounds zoom 2, tileX is compared against minX shifted right by 2.
      int zShift = z - MAP_CONFIG [i] [6];
      if (zShift >= 0)
      {
        if ((tileX         ) < MAP_CONFIG [i] [0]>>zShift) continue; // mini.x
        if ((tileX         ) >= MAP_CONFIG [i] [2]>>zShift) continue; // max.x
        if ((tileY         ) < MAP_CONFIG [i] [1]>>zShift) continue; // mini.y
        if ((tileY         ) >= MAP_CONFIG [i] [3]>>zShift) continue; // max.y
      }
      if (zShift < 0)
      {
        if ((tileX >> -zShift) < MAP_CONFIG [i] [0]) continue; // mini.x
        if ((tileX >> -zShift) >= MAP_CONFIG [i] [2]) continue; // max.x
        if ((tileY >> -zShift) < MAP_CONFIG [i] [1]) continue; // mini.y
        if ((tileY >> -zShift) >= MAP_CONFIG [i] [3]) continue; // max.y
      }
      if (gotPrimary && ((MAP_CONFIG [i] [8] & 1) != 0)) continue; // only one primary map
      tmp.addElement (new Integer (i));
      if ((MAP_CONFIG [i] [8] & 1) != 0)
      {
        gotPrimary = true;
      }
    }
    // This index is appended even if sourceLimit differs from its source column.
    if (App.infoVisible) tmp.addElement (new Integer (6)); // WikiMapia
    
    // finally compile an array out of map list
    int res [] = new int [tmp.size ()];
    for (int i = 0; i < res.length; i++)
    {
      res [i] = ((Integer) tmp.elementAt (i)).intValue ();
    }
    return res;
  }
  
  /**
   * Returns the first primary map covering the tile, or -1.
   */
  private int findMapIndex (int tileX, int tileY, int z, int sourceLimit)
  {
    int maps [] = getMapsForTile (tileX, tileY, z, sourceLimit);
    for (int i = 0; i < maps.length; i++)
    {
      if ((MAP_CONFIG [maps [i]] [8] & 1) != 0)
      {
        return maps [i];
      }
    }
    return -1;
  }

  public final String tileUrl (int tileX, int tileY, int z, int sourceLimit)
  {
    int mapIndex = findMapIndex (tileX, tileY, z, sourceLimit);
    if (mapIndex < 0)
    {
      return null;
    }
    
    StringBuffer sb = new StringBuffer ();
    sb.append (TILE_URLS [mapIndex]);
    // Parameters are appended with '&' if the base URL already has a query, else with '?'.
    sb.append ((TILE_URLS [mapIndex].indexOf ('?') >= 0) ? '&' : '?');
    sb.append ("x="); sb.append (tileX);
    sb.append ("&y="); sb.append (tileY);
    // Map 1 takes an inverted zoom, 17 - z; the others take z as is.
    sb.append ((mapIndex == 1) ? "&z=" : "&zoom="); sb.append (mapIndex == 1 ? 17-z : z);
    return sb.toString ();
  }
}
