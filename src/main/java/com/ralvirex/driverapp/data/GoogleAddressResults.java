/*
 * Holds a geocoding response as a tree of plain objects: a status string and a list of Geocode
 * entries, each with its types, formatted address, address components and a Geometry. Geometry
 * pairs a Location point with a location type and two Area boxes, each given by its south-west and
 * north-east corners. No constructor or setter assigns any field, so values are placed into the
 * fields directly and the getters only read them.
 */
package com.ralvirex.driverapp.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GoogleAddressResults {

  private String status;
	
  /**
   * Starts as an empty list, so an instance whose results were never filled returns an empty list,
   * not null; the getter hands back this same list, so a caller's changes alter the object.
   */
  private List<Geocode> results = new ArrayList<GoogleAddressResults.Geocode>();

  public String getStatus()
  {
	  return this.status;
	  }  
  
  public List<Geocode> getResults()
  {
  	return results;
  }
	  

  public static class Location{

	  private double lat;
	  
	  private double lng;
	  
	  public double getLatitude()
	  {
		  return this.lat;
	  }
	  
	  public double getLongitude()
	  {
		  return this.lng;
	  }
	  
  }
  
  public static class Area{
	  
	  private Location south_west;
	  
	  private Location north_east;
	  
	  public Location getSouthWest()
	  {
		  return this.south_west;
	  }
		  
	  public Location getNorthEast()
	  {
	  		  return this.north_east;
	  }
	  

  }


  public static class Geometry{
	  
	  private Location location;
	  
	  private String location_type;
	  
	  private Area viewport;
	  
	  private Area bounds;
	  
	  public Location getLocation()
	  {
		  return this.location;
	  }
	  
	  public String getLocationType()
	  {
		  return this.location_type;
	  }
	  
	  public Area getViewport()
	  {
		  return this.viewport;
	  }
	  
	  public Area getBounds()
	  {
		  return this.bounds;
	  }
	  
  }
  
  public static class Geocode {

    private ArrayList<String> types = new ArrayList<String>();

    private String formatted_address;

    private ArrayList<AddressComponent> address_components = new ArrayList<AddressComponent>();

    private Geometry geometry;
    public ArrayList<String> getTypes()
    {
      return types;
    }

    public String getFormattedAddress()
    {
    	return formatted_address;
    }

    public ArrayList<AddressComponent> getAddressComponents()
    {
     return address_components;
    }
    
    public Geometry getGeometry()
    {
    	  return this.geometry;
    }
    
    

  }

  public static class AddressComponent {

	private String long_name;
	
	private String short_name;
	  
	private Collection<String> types = new ArrayList<String>();
	
    public String getLongName()
    {
    	  return long_name;
    }

   public String getShortName()
   {
    	return short_name;
    }

   public Collection<String> getTypes()
   {
    	  return types;
    }

  }
}
