/*
 * Holds patch entries as string pairs, kept in insertion order by the LinkedHashMap.
 */
package com.ralvirex.driverapp.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapVersionManifest {

  private Map<String,String> patches = new LinkedHashMap<String, String>();

  public Map<String, String> getPatches() {
    return patches;
  }
}
