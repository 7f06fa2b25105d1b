/*
 * Shows the About screen, whose version label reads the version string resource followed by the
 * app's version name. onCreate casts and keeps the host activity. The inflated view is kept across
 * onCreateView calls, and initViews fills the label each time the view is handed out. Any error
 * there is reported with the stored user and logged.
 */
package com.zalronix.fourun_driver.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalronix.fourun_driver.R;
import com.zalronix.fourun_driver.activities.NavigationDrawerActivity;
import com.zalronix.fourun_driver.database.Repositories.UserRepository;
import com.zalronix.fourun_driver.utilities.Helper;

public class AboutUsFragment extends Fragment {
    private static String TAG = "AboutUsFragment";
    private NavigationDrawerActivity navigationDrawerActivity;
    private View view;

    public AboutUsFragment() {
    }

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static AboutUsFragment newInstance(int sectionNumber) {
        AboutUsFragment fragment = new AboutUsFragment();
        Bundle args = new Bundle();
        // Stored under section_number in the arguments bundle, which the framework keeps across
        // recreation.
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException unless the host is a NavigationDrawerActivity.
        navigationDrawerActivity = (NavigationDrawerActivity) getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the inflated view when the fragment's view is recreated; attachToRoot is false
        // because the fragment manager adds it to the container.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_about_us, container, false);
        }
        initViews();
        return view;
    }

    private void initViews() {
        try {

            TextView tv = view.findViewById(R.id.textViewAppVersion);
            // The label is set whole, so a reused view shows the version once.
            tv.setText(getString(R.string.version) + " " + Helper.getApplicationVersionName(getActivity()));

        } catch (Exception e) {
            // getUser returns null when no user row exists or the query fails.
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "initViews: ", e);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }
}
