/*
 * Lets a driver record a customer's location under a client code, and shows grocery and subscriber
 * counts in a grid. Each time the view is created, it first flushes locations queued on the
 * device, then shows the cached dashboard, then fetches fresh counts and caches them. Saving
 * checks GPS and the code, then uses the stored user fix if it is recent enough; otherwise it
 * opens a map dialog, where the driver must tap the locate-me button before saving. A save is
 * posted together with every queued entry, or is queued locally when offline or when the post
 * fails; a successful post returns counts that replace the cache and the grid.
 */
package com.zalronix.fourun_driver.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.zalronix.fourun_driver.R;
import com.zalronix.fourun_driver.activities.NavigationDrawerActivity;
import com.zalronix.fourun_driver.adapters.DashboardAdapter;
import com.zalronix.fourun_driver.dataSevice.RequestQueue;
import com.zalronix.fourun_driver.dataSevice.ResponseDeserializer;
import com.zalronix.fourun_driver.database.Repositories.CustomerLocationRepository;
import com.zalronix.fourun_driver.database.Repositories.DashboardRepository;
import com.zalronix.fourun_driver.database.Repositories.InitAppRepository;
import com.zalronix.fourun_driver.database.Repositories.UserRepository;
import com.zalronix.fourun_driver.models.CustomerLocation;
import com.zalronix.fourun_driver.models.DashboardModel;
import com.zalronix.fourun_driver.models.DataResponse;
import com.zalronix.fourun_driver.models.InitAppModel;
import com.zalronix.fourun_driver.models.UserModel;
import com.zalronix.fourun_driver.utilities.Helper;
import com.zalronix.fourun_driver.utilities.MultiPartRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Screen for saving customer locations. It is attached to a NavigationDrawerActivity, which it
 * uses as the context for every repository, dialog and request.
 */
public class StoresFragment extends Fragment {

    private static final String TAG = "StoresFragment";


    private EditText etClientCode;
    private AppCompatButton btnSave, btnSaveMap;

    // maps
    private GoogleMap googleMap;
    private UiSettings mUiSettings;
    private Dialog dialog;
    /**
     * Client code of the most recent save. Saving the same code again may reuse a fix that is
     * otherwise too old.
     */
    private String lastCode;
    /**
     * Set when the map's my-location button is tapped, and cleared after a map save. It gates the
     * map dialog's save button.
     */
    private boolean isLocateMeClicked = false;

    /**
     * Counts shown in the grid. They are loaded from the local cache first and replaced by server
     * data when it arrives.
     */
    private DashboardModel dashboardModel;
    private NavigationDrawerActivity navigationDrawerActivity;
    private GridView gridView;
    /**
     * Inflated once and kept, so returning to this fragment reuses the same view hierarchy.
     */
    private View view;
    private Toast mToast = null;
    private ProgressDialog progressDialog = null;

    /**
     * Puts the section number into the fragment arguments under "section_number".
     */
    public static StoresFragment newInstance(int sectionNumber) {
        StoresFragment fragment = new StoresFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public StoresFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host is cast to NavigationDrawerActivity, so this fragment can only be hosted by
        // that activity; any other host throws ClassCastException here.
        navigationDrawerActivity = (NavigationDrawerActivity) getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation happens only on the first call. Later calls return the cached view, but still
        // run initViews, which re-binds the listener and fetches the dashboard again.
        if (view == null)
            view = inflater.inflate(R.layout.fragment_stores, container, false);

        initViews(view);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    private void initViews(View view) {
        try {

            etClientCode = (EditText) view.findViewById(R.id.et_client_code);
            gridView = (GridView) view.findViewById(R.id.gridview);
            btnSave = (AppCompatButton) view.findViewById(R.id.btnSave);
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleSaveButton();
                }
            });

            // Queued entries are flushed before anything else, so a reconnect after offline saves
            // sends them as soon as the screen opens.
            postLocalDataToServer();

            // The cached or zeroed model is shown immediately. The network fetch then overwrites
            // it if the server answers OK.
            initDashboardModel();
            refreshDashboard(dashboardModel);
            getDashboardData();
            // The map dialog must exist before openMapFragment runs. If any step above throws, the
            // catch skips this call as well.
            createMapDialog();

        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "initViews: ", e);
        }

    }


    //Click
    private void handleSaveButton() {

        try {
            // GPS is checked first. If it is off, the driver gets the settings prompt and the code
            // is not validated.
            if (Helper.isGPSEnabled(navigationDrawerActivity)) {
                if (validate()) {
                    String clientCode = etClientCode.getText().toString();
                    UserModel user = new UserRepository(navigationDrawerActivity).getUser();

                    // A fix of 0 latitude or 0 longitude, or a stale fix for a new code, sends the
                    // driver to the map instead of saving.
                    if (validateLocation(user, clientCode)) { //Location Is Not older..
                        sendCustomerLocation(user, clientCode);
                    } else {
                        /**open Map to get new location*/
                        openMapFragment();
                    }

                }
            } else {
                Helper.showSettingsAlert(navigationDrawerActivity);
            }
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            e.printStackTrace();
            Log.e(TAG, "handleSaveButton: ", e);
        }
    }

    /**
     * Runs after the map dialog closes. It tags the entry "MAP" when the stored fix passes
     * validateLocation and "OLD" otherwise, and sends it either way. The code field is not
     * validated here.
     */
    private void handleMapSave() {
        try {
            if (Helper.isGPSEnabled(navigationDrawerActivity)) {

                String clientCode = etClientCode.getText().toString();
                UserModel user = new UserRepository(navigationDrawerActivity).getUser();

                if (validateLocation(user, clientCode)) { //Location Is Not older..
                    // The type is set on the UserModel so that sendCustomerLocation copies it into
                    // the CustomerLocation.
                    user.setLocationType("MAP");
                } else {
                    user.setLocationType("OLD");
                }

                sendCustomerLocation(user, clientCode);

            } else {
                Helper.showSettingsAlert(navigationDrawerActivity);
            }
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "handleMapSave: ", e);
        }
    }

    /**
     * Shows "<customer_code> <code> <saved>" in a Snackbar on the activity's content view.
     */
    private void displayMessage(String clientCode) {
        try {
            final StringBuilder builder = new StringBuilder();
            builder.append(getResources().getString(R.string.customer_code))
                    .append(" " + clientCode + " ").append(getResources().getString(R.string.saved));

            final Snackbar snackbar = Snackbar.make(navigationDrawerActivity.findViewById(android.R.id.content)
                    , builder
                    , Snackbar.LENGTH_LONG);

            // 30000 ms replaces the LENGTH_LONG given to make. The Ok action lets the driver close
            // it sooner.
            snackbar.setDuration(30000);
            snackbar.show();
            snackbar.setAction("Ok", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar.dismiss();
                }
            });
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "displayMessage: ", e);
        }
    }

    /**
     * The dialog is built once and reused each time openMapFragment shows it. Its map and button
     * are looked up again on every opening.
     */
    private void createMapDialog() {
        dialog = new Dialog(navigationDrawerActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_map);
    }

    private void getDashboardData() {
        // Show Progress bar
        progressDialog = Helper.getProgressDialog(progressDialog, navigationDrawerActivity, navigationDrawerActivity.getString(R.string.loading));

        try {

            if (Helper.isNetworkConnected(navigationDrawerActivity)) {
                if (progressDialog != null) {
                    progressDialog.show();
                }

                UserModel user = new UserRepository(navigationDrawerActivity).getUser();
                // GET request with the token passed in the query string, against the user's base
                // URL.
                StringRequest request = new StringRequest(
                        Request.Method.GET,
                        user.getBaseUrl() + "mobile/driver_api/get_dashboard_data" + "?token=" + user.getToken(),

                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                // The dismiss is skipped once the activity is gone or finishing,
                                // because the response can arrive after the screen has closed.
                                if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                                    progressDialog.dismiss();
                                }

                                DataResponse dataResponse = new ResponseDeserializer().deserializeResponse(response);
                                if (dataResponse != null && "OK".equals(dataResponse.getStatus())) {
                                    // The payload is serialized back to JSON and parsed as
                                    // DashboardModel, turning Gson's generic map into the typed
                                    // model.
                                    String payload = new Gson().toJson(dataResponse.getPayload());

                                    dashboardModel = new Gson().fromJson(payload, new TypeToken<DashboardModel>() {
                                    }.getType());

                                    // The cache is cleared before the insert, so it holds only the
                                    // latest dashboard.
                                    new DashboardRepository(navigationDrawerActivity).deleteAll();
                                    new DashboardRepository(navigationDrawerActivity).create(dashboardModel);

                                    refreshDashboard(dashboardModel);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.w("VolleyHelper: ", error);
                                if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        }
                );

                // Timeout of 60000 ms with one retry.
                request.setRetryPolicy(new DefaultRetryPolicy(
                        60000,
                        1,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                RequestQueue.getInstance(navigationDrawerActivity).addToRequestQueue(request);

            }
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "getDashboardData: ", e);
        }
    }


    //Helper

    /**
     * create new dashboard model
     **/
    private void initDashboardModel() {
        try {
            // An existing cached dashboard is kept as is. Only a missing one is replaced by zeros
            // and stored, so that later reads find a row.
            dashboardModel = new DashboardRepository(navigationDrawerActivity).getDashboard();
            if (dashboardModel == null) {
                dashboardModel = new DashboardModel();
            } else {
                return;
            }

            dashboardModel.setAllGroceries(0);
            dashboardModel.setDoneGroceries(0);
            dashboardModel.setToDoGroceries(0);

            dashboardModel.setAllSub(0);
            dashboardModel.setDoneSub(0);
            dashboardModel.setToDoSub(0);

            new DashboardRepository(navigationDrawerActivity).create(dashboardModel);

        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "initDashboardModel: ", e);
        }

    }

    //Helper
    private void postLocalDataToServer(){
        try {
            List<CustomerLocation> locationList = new CustomerLocationRepository(navigationDrawerActivity).getAll();
            if(locationList != null && locationList.size() > 0){
                postCustomerLocationsToServer(new ArrayList<CustomerLocation>(),null);

            }
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "postLocalDataToServer: ", e);
        }
    }


    /**
     * Only checks that the code is non-empty. The error message appears on the field and the save
     * stops.
     */
    private boolean validate() {
        if (etClientCode.getText().toString().isEmpty()) {
            etClientCode.setError(getResources().getString(R.string.missing_client_code));
            return false;
        }

        return true;
    }


    /**
     * Builds one CustomerLocation from the user's stored latitude, longitude and location type,
     * with the current time as formatted by Helper.mobileDateFormat.
     */
    private void sendCustomerLocation(UserModel user, String clientCode) {

        try {
            String date = Helper.mobileDateFormat(System.currentTimeMillis());

            List<CustomerLocation> locationList = new ArrayList<>();

            CustomerLocation customerLocation = new CustomerLocation();
            customerLocation.setLatitude(user.getLatitude());
            customerLocation.setLongitude(user.getLongitude());
            customerLocation.setLocationType(user.getLocationType());
            customerLocation.setTimeStamp(date);
            customerLocation.setClientCode(clientCode);

            locationList.add(customerLocation);

            //Check For Repeat..
            new CustomerLocationRepository(navigationDrawerActivity).deleteByClientCode(clientCode);

            // Without a connection, or when the post fails, the entry is stored locally. It is
            // posted later, either through postLocalDataToServer or together with the next online
            // save.
            if (Helper.isNetworkConnected(navigationDrawerActivity)) {
                postCustomerLocationsToServer(locationList, clientCode);
            } else {
                saveCustomerLocationLocally(locationList, clientCode);
            }

            // Recorded even if the post later fails, because the entry is then queued anyway.
            lastCode = clientCode;

        } catch (Exception e) {
            Helper.reportException(e, user);
            Log.e(TAG, "sendCustomerLocation: ", e);
        }
    }



    /**
     * Shows the map dialog and wires its save button. The button only proceeds after the locate-me
     * button has been tapped since the last map save; otherwise it shows a warning toast.
     */
    private void openMapFragment() {

        try {
            dialog.show();

            btnSaveMap = (AppCompatButton) dialog.findViewById(R.id.btnSaveMap);

            btnSaveMap.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (isLocateMeClicked) {

                        dialog.dismiss();
                        handleMapSave();
                        isLocateMeClicked = false;

                    } else {
                        mToast = Helper.showToast(mToast,navigationDrawerActivity,getResources().getString(R.string.warning_locate_your_self_first),Toast.LENGTH_SHORT);
                    }

                }
            });


            // Maps must be initialized before MapView is used.
            MapsInitializer.initialize(getActivity());


            /** init  MapView */
            MapView mapView = (MapView) dialog.findViewById(R.id.mapView);
            // The MapView is driven by hand with onCreate and onResume, using the dialog's saved
            // state bundle.
            mapView.onCreate(dialog.onSaveInstanceState());
            mapView.onResume();
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap _googleMap) {
                    googleMap = _googleMap;

                    //Set “my location” layer
                    try {
                        // Without location permission this throws SecurityException, which is
                        // ignored, so the map still opens but has no my-location layer or button.
                        googleMap.setMyLocationEnabled(true);
                    } catch (SecurityException e) {

                    }

                    mUiSettings = googleMap.getUiSettings();

                    //Control Settings
                    mUiSettings.setZoomControlsEnabled(true);
                    mUiSettings.setCompassEnabled(true);

                    /** Locate me Button */
                    googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                        @Override
                        public boolean onMyLocationButtonClick() {
                            isLocateMeClicked = true;
                            // Returning false keeps the default behaviour, which moves the camera
                            // to the driver's position.
                            return false;
                        }
                    });


                }
            });
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "openMapFragment: ", e);
        }

    }



     //POST Customer Location
    private void postCustomerLocationsToServer(final List<CustomerLocation> customerLocationList, final String clientCode) {

        // Show Progress bar
        progressDialog = Helper.getProgressDialog(progressDialog, navigationDrawerActivity, navigationDrawerActivity.getString(R.string.saving));

        try {
            //Show Progress Bar
            if (progressDialog != null) {
                progressDialog.show();
            }
            UserModel user = new UserRepository(navigationDrawerActivity).getUser();
            // The field is cleared as soon as the post starts, before the outcome is known.
            etClientCode.setText("");

            // Locations already stored on the device are appended to the outgoing list, so one
            // post carries the new entry together with everything still queued locally. The new
            // entries are kept apart, to be stored if the post fails.
            final List<CustomerLocation> newLocations = new ArrayList<>(customerLocationList);
            customerLocationList.addAll(new CustomerLocationRepository(navigationDrawerActivity).getAll());

            // The combined list goes out as one JSON array. Example: one new entry and two queued
            // ones send three objects.
            String customerLocationJson = new Gson().toJson(customerLocationList);

            //POST
            Map<String, StringBody> stringBodyMap = new HashMap<>();
            // Both parts are sent as JSON multipart bodies; the token part is built by string
            // concatenation, so a null token becomes "null".
            stringBodyMap.put("token", new StringBody(user.getToken() + "", ContentType.APPLICATION_JSON));
            stringBodyMap.put("locationList", new StringBody(new String(customerLocationJson.getBytes("UTF-8"), "UTF-8"), ContentType.APPLICATION_JSON));

            MultiPartRequest request = new MultiPartRequest(
                    user.getBaseUrl() + "mobile/driver_api/save_customer"
                    , new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.e(TAG + ", error", volleyError.toString());
                    // the new entries wait on the device for the next post, as when offline
                    new CustomerLocationRepository(navigationDrawerActivity).create(newLocations);

                    // Hide progress dialog...
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }, new Response.Listener<String>() { // Response.Listener
                @Override
                public void onResponse(String response) {
                    Log.d(TAG + ", response", response);
                    //Dismiss Progress bar
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    DataResponse dataResponse = new ResponseDeserializer().deserializeResponse(response);

                    // The server replies with fresh dashboard counts, which replace the cache and
                    // the grid just as in getDashboardData.
                    if (dataResponse != null && "OK".equals(dataResponse.getStatus())) {

                        String payload = new Gson().toJson(dataResponse.getPayload());

                        DashboardModel dashboardModel = new Gson().fromJson(payload, new TypeToken<DashboardModel>() {
                        }.getType());

                        // persist data to local storage..
                        new DashboardRepository(navigationDrawerActivity).deleteAll();
                        new DashboardRepository(navigationDrawerActivity).create(dashboardModel);
                        refreshDashboard(dashboardModel);

                        // A non-empty code means a driver-initiated save, which gets the
                        // confirmation snackbar.
                        if (clientCode != null && !clientCode.equals("")) {
                            displayMessage(clientCode);
                        }


                    } else {
                        Log.e(TAG, " error " + (dataResponse != null ? dataResponse.getStatus() : response));
                    }

                    // This runs for any response that reaches this listener, OK or not, and
                    // removes the posted entries from the local queue.
                    new CustomerLocationRepository(navigationDrawerActivity).deleteAll(customerLocationList);
                }
            }, null, null, stringBodyMap);

            // Shorter timeout than the dashboard fetch: 8000 ms with one retry, after which the
            // error listener queues the new entries.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    8000,
                    1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueue.getInstance(navigationDrawerActivity).addToRequestQueue(request);


        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            e.printStackTrace();
        }
    }


    /**
     * Offline path. The entry is queued, the field cleared, and the driver sees the same "saved"
     * snackbar as for an online save.
     */
    private void saveCustomerLocationLocally(List<CustomerLocation> locationList, String clientCode) {
        try {
            new CustomerLocationRepository(navigationDrawerActivity).create(locationList);
            etClientCode.setText("");
            displayMessage(clientCode);

        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "saveCustomerLocationLocally: ", e);
        }
    }


    //UI
    private void refreshDashboard(DashboardModel dashboardModel) {

        // Sixteen values read as four groups of four: a header of icons, then grocery counts, then
        // subscriber counts, then extras. The -1 values fill positions with no icon or count.
        Integer[] gridArr = new Integer[]{
                //Minus 1 to prevent the first item
                -1, R.drawable.ic_checklist_black, R.drawable.ic_check_green, R.drawable.ic_uncheck_red,
                R.drawable.ic_grocery_blue, dashboardModel.getAllGroceries(), dashboardModel.getDoneGroceries(), dashboardModel.getToDoGroceries(),
                R.drawable.ic_subscriber_blue, dashboardModel.getAllSub(), dashboardModel.getDoneSub(), dashboardModel.getToDoSub(),
                R.drawable.ic_extra, -1, dashboardModel.getExtras(), -1};

        // A new adapter is set on every refresh, so the grid always reflects the model passed in.
        gridView.setAdapter(new DashboardAdapter(navigationDrawerActivity, gridArr));
    }


    /**
     * Helper Methods
     **/
    private boolean validateLocation(UserModel user, String clientCode) {

        // A coordinate of exactly 0 is taken as no fix yet.
        if (user.getLatitude() == 0 || user.getLongitude() == 0)
            return false;

        //Location Old.
        if (isLocationOld(user) && !clientCode.equals(lastCode)) {
            return false;
        }

        return true;
    }


    private boolean isLocationOld(UserModel user) {

        // The interval comes from the stored app init settings.
        InitAppModel initAppModel = new InitAppRepository(navigationDrawerActivity).getInitAppModel();
        // A fix with no date is treated as old.
        if (user.getLocationDate() == null)
            return true;
        Date now = new Date();
        // Age of the fix in milliseconds.
        long diff = now.getTime() - user.getLocationDate().getTime();

        // The interval is multiplied by 1000 to compare it with the millisecond age, so it is in
        // seconds. Example: an interval of 300 gives 300000; a fix 360000 ms old is old.
        if (diff >= (initAppModel.getOldLocationInterval() * 1000))
            return true;

        return false;
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

}
