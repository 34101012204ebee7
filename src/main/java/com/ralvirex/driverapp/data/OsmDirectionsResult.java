/*
 * Holds a route response: a status code and an array of Route entries, each with a geometry
 * string, a distance and a duration as doubles, and an array of Leg entries with their own
 * distance and duration.
 */
package com.ralvirex.driverapp.data;

public class OsmDirectionsResult {

	  /**
	   * Null until filled, since no default array is set.
	   */
	  private Route[] routes;

	  private String code;

	
	  public String getCode() {
		return code;
	}



	public Route[] getRoutes() {
	    return routes;
	  }
	  
	  public static class Route {
		    private String geometry;
		    
		    private double distance;
		    
		    private double duration;
		    
		    private Leg[] legs;
			
			public String getGeometry()
			{
				return this.geometry;
			}
			
			public double getDistance()
			{
				 return this.distance;
			}
			
			public double getDuration()
			{
				return this.duration;
			}
			
			public Leg[] getLegs()
			{
					return this.legs;
			}
	  }
		  
		  public static class Leg {
			   
			    private double distance;
			    
			    private double duration;
				
				public double getDistance()
				{
					 return this.distance;
				}
				
				public double getDuration()
				{
					return this.duration;
				}
		  }

}
