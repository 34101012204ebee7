package com.ralvirex.driverapp.fragment;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;

/**
 * Contract for the map view hosted by MainFragment, which creates a GoogleMapFragment to fill it.
 */
public interface MapFragment {

	//Shows the button overlays
	void showButtons();

	//Hides the overlays
	void hideButtons();

	void setupButtons(View rootView);

	void onStageChanged();

	void setDestinationUpdated();

	void initialiseTracking();

	void showDestinationSearch();

	void continueReroute();

	void trackingZoom();

	void focusOnStage(LatLng position);

	void setOnMapMode();

	// Returns true if something shown in front of the map was hidden by this back press,
	// false if there was nothing to hide.
	boolean onBackPressed();

	void removeMap();
}
