/*
 * Shows the driver's notifications in a list backed by a local NotificationsRepository, refreshed
 * from the server each time the view is created. onCreateView starts the server request and then
 * immediately shows whatever the repository already holds. When an OK response arrives, the stored
 * notifications are replaced and initViews rebuilds the list from storage. A non-cancelable
 * progress dialog created in onCreate covers the request and is dismissed on success or error
 * while the activity is alive. An empty repository hides the list and shows an empty-state message
 * instead.
 */
package com.zalronix.fourun_driver.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalronix.fourun_driver.R;
import com.zalronix.fourun_driver.activities.NavigationDrawerActivity;
import com.zalronix.fourun_driver.adapters.NotificationsAdapter;
import com.zalronix.fourun_driver.dataSevice.RequestQueue;
import com.zalronix.fourun_driver.dataSevice.ResponseDeserializer;
import com.zalronix.fourun_driver.database.Repositories.NotificationsRepository;
import com.zalronix.fourun_driver.database.Repositories.UserRepository;
import com.zalronix.fourun_driver.models.DataResponse;
import com.zalronix.fourun_driver.models.NotificationModel;
import com.zalronix.fourun_driver.models.UserModel;
import com.zalronix.fourun_driver.utilities.Helper;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class NotificationsFragment extends Fragment {

    /**
     * Member Fields
     */
    private static final String TAG = NotificationsFragment.class.getSimpleName();
    private NavigationDrawerActivity navigationDrawerActivity;
    private RecyclerView mRecyclerView;
    private NotificationsAdapter notificationAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private View view;
    private ProgressDialog progressDialog = null;
    /**
     * The list last read from the repository; initViews chooses between the list and the empty
     * message from it.
     */
    List<NotificationModel> notificationModels;


    /**
     * Stores the section number in the arguments bundle for the framework to keep with the
     * fragment.
     */
    public static NotificationsFragment newInstance(int sectionNumber) {
        NotificationsFragment fragment = new NotificationsFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navigationDrawerActivity = (NavigationDrawerActivity) getActivity();
        // The dialog is non-cancelable, so it stays until the response or error callback dismisses
        // it.
        progressDialog = Helper.getProgressDialog(progressDialog,navigationDrawerActivity,navigationDrawerActivity.getString(R.string.loading));
        progressDialog.setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is reused when onCreateView runs again, but a new request is sent each
        // time.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_notifications, container, false);
        }
        // The request is sent first, but its callback runs later, so initViews here shows the
        // stored notifications until the response replaces them.
        getServerNotifications();
        initViews();
        return view;

    }

    /*
     * =====================================================================================================
     *                                          [ Get Notifications ]
     * =====================================================================================================
     */

    /**
     * Get  notifications from server
     */
    public void getServerNotifications()
    {

        // Without a network connection, no request is made and no dialog is shown; the stored list
        // stays on screen.
        if(Helper.isNetworkConnected(navigationDrawerActivity))
        {
            if(progressDialog != null)
            {
                progressDialog.show();
            }
            final UserModel userModel = new UserRepository(navigationDrawerActivity).getUser();
            String baseUrl = userModel.getBaseUrl();
            StringRequest stringRequest = new StringRequest(Request.Method.GET,
                    baseUrl+"mobile/driver_api/get_driver_notifications?token=" + userModel.getToken(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try
                    {
                        // The dialog is dismissed only while the activity is alive and not
                        // finishing, since the response may arrive after the user has left.
                        if(progressDialog != null && getActivity()!=null && !getActivity().isFinishing())
                        {
                            progressDialog.dismiss();
                        }
                        DataResponse dataResponse = new ResponseDeserializer().deserializeResponse(response);
                        // Only status OK replaces stored data; any other status is logged and the
                        // stored list stays, and a null response throws into the catch below.
                        if(dataResponse.getStatus().equals("OK"))
                        {
                            // Converting the payload to JSON and back turns the generic object
                            // into a typed list.
                            List<NotificationModel> notificationModels = new Gson().fromJson(new Gson().toJson(dataResponse.getPayload()),new TypeToken<ArrayList<NotificationModel>>(){}.getType());
                            NotificationsRepository notificationsRepository = new NotificationsRepository(navigationDrawerActivity);
                            // deleteAll before create makes the server list replace the stored
                            // notifications rather than merge with them, so an empty server list
                            // leaves the screen empty.
                            notificationsRepository.deleteAll();
                            notificationsRepository.create(notificationModels);
                            // The list is rebuilt from the repository rather than from the parsed
                            // list, so the screen shows what was stored.
                            initViews();
                        }else
                        {
                            //The response is not ok
                            Log.e(TAG,"Uploader failed, " + dataResponse.getStatus());
                        }
                    }
                    catch (Exception e) {
                        Helper.reportException(e,userModel);
                        Log.e(TAG, "onResponse: ",e);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if(progressDialog != null && getActivity()!=null && !getActivity().isFinishing())
                    {
                        progressDialog.dismiss();
                    }
                    Log.w("VolleyHelper: ", error);
                }
            });
            // Uses a 60000 ms timeout with one retry and no backoff growth.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
            RequestQueue.getInstance(navigationDrawerActivity).addToRequestQueue(stringRequest);
        }
    }

    private void getNotifications() {
        try {
            NotificationsRepository notificationRepository = new NotificationsRepository(navigationDrawerActivity);
            // Reads every stored notification ordered on timeStamp, and the adapter is built over
            // that same list.
            notificationModels  = notificationRepository.getAllOrderBy("timeStamp", false);
            notificationAdapter = new NotificationsAdapter(navigationDrawerActivity, notificationModels);
        } catch (Exception ex) {
            Helper.reportException(ex, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "getNotifications: ", ex);
        }
    }

    private void initViews() {
        try
        {
            getNotifications();
            mRecyclerView = (RecyclerView) view.findViewById(R.id.rvNotifications);
            // A null list, left by a failed read, shows the empty message just as an empty list
            // does.
            if (notificationModels != null && notificationModels.size() > 0) {
                view.findViewById(R.id.tvEmptyNotifications).setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
                mRecyclerView.setAdapter(notificationAdapter);
                mRecyclerView.setHasFixedSize(true);
                // The adapter and layout manager are set again on every non-empty rebuild,
                // including the one after the server response.
                mLayoutManager = new LinearLayoutManager(getActivity());
                mRecyclerView.setLayoutManager(mLayoutManager);
            } else {
                mRecyclerView.setVisibility(View.GONE);
                view.findViewById(R.id.tvEmptyNotifications).setVisibility(View.VISIBLE);
            }
        }
        catch (Exception ex) {
            Helper.reportException(ex, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "onCreateView: ", ex);
        }
    }
}
