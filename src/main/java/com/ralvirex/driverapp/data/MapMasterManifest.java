/*
 * Maps each code to a Code whose revisions map holds string pairs; LinkedHashMap keeps both maps
 * in insertion order.
 */
package com.ralvirex.driverapp.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapMasterManifest {

  private Map<String,Code> codes = new LinkedHashMap<String, Code>();

  public Map<String, Code> getCodes() {
    return codes;
  }

  public static class Code {

    private Map<String,String> revisions = new LinkedHashMap<String, String>();

    public Map<String, String> getRevisions() {
      return revisions;
    }
  }
}
