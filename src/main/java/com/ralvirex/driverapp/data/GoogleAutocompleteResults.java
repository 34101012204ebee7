package com.ralvirex.driverapp.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Mirrors a places autocomplete JSON reply. Field names keep the snake_case keys because
 * deserialisation matches by name.
 */
public class GoogleAutocompleteResults {

  private String status;

  private List<Prediction> predictions = new ArrayList<>();

  public String getStatus()
  {
    return status;
  }

  public List<Prediction> getPredictions()
  {
    return predictions;
  }

  public static class Prediction {
    private String description;
    private String place_id;

    public String getDescription()
    {
      return description;
    }

    public String getPlaceId()
    {
      return place_id;
    }
  }
}
