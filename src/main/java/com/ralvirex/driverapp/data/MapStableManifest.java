/*
 * Holds a single stable string, read through getStable.
 */
package com.ralvirex.driverapp.data;

public class MapStableManifest {

  private String stable;
	
  public String getStable()
  {
	 return this.stable;
	 }  

}
