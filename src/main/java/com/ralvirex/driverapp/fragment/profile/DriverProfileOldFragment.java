/*
 * Lists driver profile entries in a vertical RecyclerView. Each time the fragment resumes,
 * update() takes the driver detail map from DataStore and adds action rows. Which rows it adds
 * depends on whether an account ID is set or on the configuration flags about authorisation. It
 * then passes the map's values to the adapter. Each action row carries a click listener that opens
 * a dialog fragment under a fixed tag, unless one with that tag is already visible. update relies
 * on mAdapter, so it only works after onCreateView has run.
 */
package com.ralvirex.driverapp.fragment.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.MainApplication;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.adapter.DriverProfileRecyclerViewAdapter;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.data.ProfileDetail;
import com.ralvirex.driverapp.fragment.BaseFragment;
import com.ralvirex.driverapp.interrupt.ChangePasswordInterrupt;
import com.ralvirex.driverapp.interrupt.ChangeUsernameInterrupt;
import com.ralvirex.driverapp.interrupt.CreateUsernameInterrupt;
import com.ralvirex.driverapp.interrupt.ResetPasswordInterrupt;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.DataStore;

import java.util.ArrayList;
import java.util.HashMap;

public class DriverProfileOldFragment extends BaseFragment
{

    private DriverProfileRecyclerViewAdapter mAdapter;
    private View rootView;
    /**
     * These tags are used both to add each dialog and to look it up again. The create-account and
     * change-email rows share CREATE_ACCOUNT_INTERRUPT.
     */
    private static final String RESET_ACCOUNT_INTERRUPT = "RESET_ACCOUNT_INTERRUPT";
    private static final String CREATE_ACCOUNT_INTERRUPT = "CREATE_ACCOUNT_INTERRUPT";
    private static final String CHANGE_PASSWORD_INTERRUPT = "CHANGE_PASSWORD_INTERRUPT";
    private static final String CHANGE_USERNAME_INTERRUPT = "CHANGE_USERNAME_INTERRUPT";

    public DriverProfileOldFragment()
    {
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState )
    {
        rootView = inflater.inflate( R.layout.fragment_driver_profile, container, false );

        RecyclerView recyclerView = rootView.findViewById(
                R.id.driver_profile_items );

        // The list's own size does not depend on adapter contents, so item changes don't trigger a
        // relayout of the RecyclerView itself.
        recyclerView.setHasFixedSize( true );
        LinearLayoutManager llm = new LinearLayoutManager( getActivity(), RecyclerView.VERTICAL, false );
        recyclerView.setLayoutManager( llm );

        mAdapter = new DriverProfileRecyclerViewAdapter( getActivity() );
        recyclerView.setAdapter( mAdapter );

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Rebuilding rows on every resume picks up account or configuration changes made while
        // another screen was showing.
        update();
    }

    public void update()
    {
        // Rows are added under fixed map keys, so putting a key that is already present replaces
        // that entry rather than adding a second row.
        HashMap<String, ProfileDetail> items = DataStore.getDriverDetails();
        // The three branches are mutually exclusive. With an account ID you get Username and
        // Password rows. Without one, and with authorisations on and activation codes off, a
        // driver without authorisation gets Create Account. The same settings with authorisation
        // give Change Email and Reset Password. In every other case no action rows are added.
        if ( ApiConfiguration.accountID != null )
        {
            items.put( "Username", new ProfileDetail( getString( R.string.profile_username ),
                                                      getString( R.string.profile_username_message ),
                                                      false,
                                                      new View.OnClickListener()
                                                      {
                                                          @Override
                                                          public void onClick( View v )
                                                          {
                                                              FragmentManager fragmentManager = getFragmentManager();
                                                              DialogFragment prev = ( DialogFragment )fragmentManager.findFragmentByTag( CHANGE_USERNAME_INTERRUPT );
                                                              // A new dialog is added only when no fragment with
                                                              // this tag exists or the existing one is not
                                                              // visible, which stops repeated taps from stacking
                                                              // copies.
                                                              if ( prev == null || !prev.isVisible() )
                                                              {
                                                                  MainApplication.log( "last_UI_action", "show ChangeUsernameInterrupt" );
                                                                  DialogFragment df = ChangeUsernameInterrupt.newInstance();
                                                                  // commitAllowingStateLoss does not throw if the
                                                                  // activity has already saved its state. The added
                                                                  // dialog may then be missing after the activity is
                                                                  // restored.
                                                                  fragmentManager.beginTransaction().add( df, CHANGE_USERNAME_INTERRUPT )
                                                                                 .commitAllowingStateLoss();
                                                              }
                                                          }
                                                      } ) );

            items.put( "Password", new ProfileDetail( getString( R.string.profile_password ),
                                                      getString( R.string.profile_password_message ),
                                                      false,
                                                      new View.OnClickListener()
                                                      {
                                                          @Override
                                                          public void onClick( View v )
                                                          {
                                                              FragmentManager fragmentManager = getFragmentManager();
                                                              DialogFragment prev = ( DialogFragment )fragmentManager.findFragmentByTag( CHANGE_PASSWORD_INTERRUPT );
                                                              if ( prev == null || !prev.isVisible() )
                                                              {
                                                                  MainApplication.log( "last_UI_action", "show ChangePasswordInterrupt" );
                                                                  DialogFragment df = ChangePasswordInterrupt.newInstance();
                                                                  fragmentManager.beginTransaction()
                                                                                 .add( df, CHANGE_PASSWORD_INTERRUPT ).commitAllowingStateLoss();
                                                              }
                                                          }
                                                      } ) );
        }
        else if ( Configuration.authorisationsEnabled && !Configuration.activationCodeEnabled &&
                  !Configuration.driverHasAuthorisation )
        {
            // This is the only action row whose boolean argument is true.
            items.put( "Create Account", new ProfileDetail( getString( R.string.profile_new_account ),
                                                            getString( R.string.profile_new_account_message ),
                                                            true,
                                                            new View.OnClickListener()
                                                            {
                                                                @Override
                                                                public void onClick( View v )
                                                                {
                                                                    FragmentManager fragmentManager = getFragmentManager();
                                                                    DialogFragment prev = ( DialogFragment )fragmentManager.findFragmentByTag( CREATE_ACCOUNT_INTERRUPT );
                                                                    if ( prev == null || !prev.isVisible() )
                                                                    {
                                                                        MainApplication.log( "last_UI_action", "show CreateUsernameInterrupt" );
                                                                        DialogFragment df = CreateUsernameInterrupt.newInstance();
                                                                        fragmentManager.beginTransaction()
                                                                                       .add( df, CREATE_ACCOUNT_INTERRUPT ).commitAllowingStateLoss();
                                                                    }
                                                                }
                                                            } ) );

        }
        else if ( Configuration.authorisationsEnabled && !Configuration.activationCodeEnabled &&
                  Configuration.driverHasAuthorisation )
        {
            items.put( "Change Email", new ProfileDetail( getString( R.string.profile_change_account ),
                                                          getString( R.string.profile_change_account_message ),
                                                          false,
                                                          new View.OnClickListener()
                                                          {
                                                              @Override
                                                              public void onClick( View v )
                                                              {
                                                                  FragmentManager fragmentManager = getFragmentManager();
                                                                  // Change Email opens the same
                                                                  // CreateUsernameInterrupt under the same tag as
                                                                  // Create Account, so one visibility check covers
                                                                  // both rows.
                                                                  DialogFragment prev = ( DialogFragment )fragmentManager.findFragmentByTag( CREATE_ACCOUNT_INTERRUPT );
                                                                  if ( prev == null || !prev.isVisible() )
                                                                  {
                                                                      MainApplication.log( "last_UI_action", "show CreateUsernameInterrupt" );
                                                                      DialogFragment df = CreateUsernameInterrupt.newInstance();
                                                                      fragmentManager.beginTransaction()
                                                                                     .add( df, CREATE_ACCOUNT_INTERRUPT ).commitAllowingStateLoss();
                                                                  }
                                                              }
                                                          } ) );

            items.put( "Reset Password", new ProfileDetail( getString( R.string.profile_reset_account ),
                                                            getString( R.string.profile_reset_account_message ),
                                                            false,
                                                            new View.OnClickListener()
                                                            {
                                                                @Override
                                                                public void onClick( View v )
                                                                {
                                                                    FragmentManager fragmentManager = getFragmentManager();
                                                                    DialogFragment prev = ( DialogFragment )fragmentManager.findFragmentByTag( RESET_ACCOUNT_INTERRUPT );
                                                                    if ( prev == null || !prev.isVisible() )
                                                                    {
                                                                        MainApplication.log( "last_UI_action", "show ResetPasswordInterrupt" );
                                                                        DialogFragment df = ResetPasswordInterrupt.newInstance();
                                                                        // The reset dialog has its own tag, so it can be
                                                                        // open at the same time as a create-account dialog.
                                                                        fragmentManager.beginTransaction().add( df, RESET_ACCOUNT_INTERRUPT )
                                                                                       .commitAllowingStateLoss();
                                                                    }
                                                                }
                                                            } ) );
        }

        // The list order follows HashMap iteration, not the order in which rows were put, so the
        // display order is not fixed by this code.
        mAdapter.setData( new ArrayList<>( items.values() ) );
    }

    @Override
    public View getRootView()
    {
        // Returns null until onCreateView has inflated the layout.
        return rootView;
    }
}
