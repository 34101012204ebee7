/*
 * Lists vehicle profile entries fetched through WebAPIConnection. The UUID of the outstanding
 * request ties together the request, the loading indicator and the response. It is saved across
 * recreation and used in onResume to restart the indicator. doAfter matches responses against it,
 * then fills the adapter on success or starts a retry request. The fragment listens for responses
 * only between onResume and onPause.
 */
package com.ralvirex.driverapp.fragment.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.adapter.VehicleProfileRecyclerViewAdapter;
import com.ralvirex.driverapp.fragment.BaseFragment;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.ralvirex.driverapp.util.UtilMethods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class VehicleProfileOldFragment extends BaseFragment implements WebAPIConnection.CommandListener
{
    public static final String VEHICLE_DETAILS_UUID = "VEHICLE_DETAILS_UUID";

    private VehicleProfileRecyclerViewAdapter mAdapter;
    private View rootView;
    private UUID vehicleDetailsUUID;

    public VehicleProfileOldFragment()
    {
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState )
    {
        rootView = inflater.inflate( R.layout.fragment_vehicle_profile, container, false );

        RecyclerView recyclerView = rootView.findViewById(
                R.id.vehicle_profile_items );

        recyclerView.setHasFixedSize( true );
        LinearLayoutManager llm = new LinearLayoutManager( getActivity(), RecyclerView.VERTICAL, false );
        recyclerView.setLayoutManager( llm );

        mAdapter = new VehicleProfileRecyclerViewAdapter( getActivity(), new ArrayList<>( ) );
        recyclerView.setAdapter( mAdapter );

        // Restoring the pending request id means a request still in flight is waited for rather
        // than sent again.
        if ( savedInstanceState != null )
            vehicleDetailsUUID = ( UUID )savedInstanceState.getSerializable( VEHICLE_DETAILS_UUID );
        else
            vehicleDetailsUUID = null;

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        WebAPIConnection.attach( this );
        // A pending id only brings the loading indicator back. Since a finished request clears the
        // id, every resume after a completed load fetches again.
        if ( vehicleDetailsUUID != null )
            getBaseActivity().startLoading( vehicleDetailsUUID );
        else
            getVehicleDetails();
    }

    void getVehicleDetails()
    {
        // Ends the indicator for any previous request before its id is replaced by the new one.
        getBaseActivity().stopLoading( vehicleDetailsUUID );
        vehicleDetailsUUID = WebAPIConnection.getVehicleDetails( null );
        getBaseActivity().startLoading( vehicleDetailsUUID );
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        outState.putSerializable( VEHICLE_DETAILS_UUID, vehicleDetailsUUID );
    }

    @Override
    public void onPause()
    {
        super.onPause();
        WebAPIConnection.remove( this );
        // The indicator stops while paused, but the id is kept so onResume can restart it for the
        // same request.
        if ( vehicleDetailsUUID != null )
            getBaseActivity().stopLoading( vehicleDetailsUUID );
    }

    @Override
    public boolean doAfter( WebAPIConnection.ResponseObject result )
    {
        // Returns true only for the response to the pending request, and false for any other
        // result.
        if ( UtilMethods.isMessage( vehicleDetailsUUID, result ) )
        {
            getBaseActivity().stopLoading( vehicleDetailsUUID );
            // The id is cleared first. On a failure that is not a retry it stays null, so the next
            // resume fetches again.
            vehicleDetailsUUID = null;

            if ( result.isSuccess() )
            {

                // The response map's values become the adapter rows, in HashMap iteration order.
                HashMap response = ( HashMap )result.getResponse();
                mAdapter.setData( new ArrayList<>( response.values() ) );
            }
            else if ( result.isRetry() )
            {
                // A retry replaces the id with the new request from retryDialog and shows the
                // indicator for it.
                vehicleDetailsUUID = getBaseActivity().retryDialog( result );
                getBaseActivity().startLoading( vehicleDetailsUUID );
            }

            return true;
        }

        return false;
    }

    @Override
    public View getRootView()
    {
        return rootView;
    }
}
