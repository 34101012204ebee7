/*
 * Tracks one map update, keyed by code, through download, unzip and install flags, along with its
 * destination file and master manifest.
 */
package com.ralvirex.driverapp.data;

import java.io.File;

public class MapUpdate {

  private final String code;
  private final boolean required;
  private final boolean sideLoaded;
  /**
   * Not final, unlike code, because setDestination can replace it.
   */
  private File destination;
  private boolean downloaded;
  private boolean unzipped;
  private boolean installed;
  private MapMasterManifest manifest;

  /**
   * A side-loaded update counts as downloaded from the start; unzipped and installed always begin
   * false.
   */
  public MapUpdate(String code, File destination, boolean sideLoaded, boolean required) {
    this.code = code;
    this.destination = destination;
    this.sideLoaded = sideLoaded;
    this.downloaded = sideLoaded;
    this.unzipped = false;
    this.installed = false;
    this.required = required;
  }

  public boolean isRequired() {
    return required;
  }
	public boolean isSideLoaded() {
		return sideLoaded;
	}
  public String getCode() {
    return code;
  }

  public File getDestination() {
    return destination;
  }

  /**
   * Also sets the downloaded flag from the file: a non-null destination marks it downloaded and
   * null clears it, even for a side-loaded update.
   */
  public void setDestination(File destination) {
    this.destination = destination;
    this.downloaded = destination != null;
  }

  public MapMasterManifest getManifest() {
    return manifest;
  }

  public void setManifest(MapMasterManifest manifest) {
    this.manifest = manifest;
  }

  public boolean isDownloaded() {
    return downloaded;
  }

  public boolean isUnzipped()
  {
    return this.unzipped;
  }
  
  public void setUnzipped(boolean unzipped)
  {
    this.unzipped = unzipped;
  }

  public boolean isInstalled()
  {
    return this.installed;
  }
  
  public void setInstalled(boolean installed)
  {
    this.installed = installed;
  }
  
}
