/*
 * Holds a place search response: a bounding box, a type and an array of Features, each carrying
 * Properties, its own bounding box, a Geometry and a type. Properties holds the descriptive fields
 * of a match, all as strings, and Geometry holds a type plus a numeric coordinate array.
 */
package com.ralvirex.driverapp.data;

public class OSMSearchResults {

	/**
	 * Bounding box values are kept as strings, so callers must parse them before doing arithmetic.
	 */
	private String[] bbox;
	
	private Features[] features;

	private String type;

	
	public String[] getBbox()
	{
		return this.bbox;
	}
	
	public Features[] getFeatures()
	{
		return this.features;
	}
	
	public String getType()
	{
		return this.type;
	}
	
	
	
  public class Properties
  {
	private String country;
	
    private String neighbourhood;

    private String gid;
	
	private String region_gid;
	
	/**
	 * Stored as a string like every field here, so any numeric comparison on confidence or
	 * distance needs parsing first.
	 */
	private String confidence;
	
	private String source;
	
	private String locality_gid;
	
	private String macroregion;
	
	private String label;
	
	private String region;
	
	private String continent_gid;

	private String name;
	
	private String locality;
	
	private String continent;
	
	private String source_id;
	
	private String country_gid;
	
	private String id;
	
	private String accuracy;
	
    private String neighbourhood_gid;

    private String country_a;
    
    private String distance;

    private String region_a;
	
	private String macroregion_gid;
	
	private String street;

	private String layer;

    /**
     * Getter names with underscores follow the field names exactly.
     */
    public String getRegion() {
        return region;
    }

    public String getContinent_gid() {
        return continent_gid;
    }

    public String getRegion_a() {
        return region_a;
    }
 
    public String getSource_id() {
        return source_id;
    }


	public String getMacroregion()
    {
        return macroregion;
    }

    public String getStreet()
    {
        return street;
    }

    public String getLayer()
    {
        return layer;
    }

    public String getNeighbourhood_gid() {
        return neighbourhood_gid;
    }

    public String getLabel(){ return label; }

    public String getConfidence() { return confidence; }

    public String getCountry_gid(){ return country_gid; }

    /**
     * Returns country_a, not country; getCountry returns the country field.
     */
    public String getCountryCode(){ return country_a; }

    public String getCountry(){ return country; }

    public String getId(){ return id;}

    public String getDistance(){ return distance;}

    public String getSource(){ return source;}

    public String getName() {return name;}

    public String getContinent(){return continent;}

    public String getGid() {return gid;}

    public String getLocality(){ return locality; }

    public String getRegion_gid(){ return region_gid; }

    public String getLocality_gid(){ return locality_gid; }

    public String getAccuracy(){ return accuracy; }

    public String getNeighbourhood(){return neighbourhood;}

    public String getMacroregion_gid(){ return macroregion_gid; }



  }

  public class Geometry
  {
      
	private String type;
	
    /**
     * Coordinates arrive as doubles; no length or order is checked here.
     */
    private double[] coordinates;

    public String getType() {
        return type;
    }

    public double[] getCoordinates() {
        return coordinates;
    }

    
	  
  }
  /**
   * Each feature has its own bbox, held as strings like the top-level one.
   */
  public class Features
  {

    private Properties properties;

    private String[] bbox;

    private Geometry geometry;

    private String type;

    public String[] getBbox() {
        return bbox;
    }

    public Properties getProperties() {
        return properties;
    }

    public String getType() {
        return type;
    }

    public Geometry getGeometry() {
        return geometry;
    }
  }
}
