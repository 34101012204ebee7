/*
 * Holds a directions response: a status and an array of Route objects, each with an overview
 * Polyline and an array of Legs whose distance, duration and duration in traffic are Value pairs
 * of a number and its text form.
 */
package com.ralvirex.driverapp.data;

public class GoogleDirectionsResult {

  private String status;

  /**
   * No default is given, so routes stays null until the field is filled; setStatus is the only
   * setter in the class.
   */
  private Route[] routes;

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public Route[] getRoutes() {
    return routes;
  }

  public static class Route {

    private Polyline overview_polyline;

    private Legs[] legs;

    public Polyline getPolyline() {
      return overview_polyline;
    }

    public Legs[] getLegs(){
      return this.legs;
    }
  }

  public class  Polyline
  {
    String points;

    public String getPoints() {
      return points;
    }
  }

  public class Value
  {
    long value;

    String text;

    public String getText() {
      return text;
    }

    public long getValue() {
      return value;
    }




  }

  public class Legs
  {
    Value distance;

    Value duration;

    Value duration_in_traffic;

    public Value getDistance() {
      return distance;
    }

    public Value getDuration() {
      return duration;
    }

    public Value getDurationInTraffic() { return duration_in_traffic; }
  }

  

}
