/*
 * Shows the failed-delivery screen for the order currently selected in the host drawer activity:
 * its attempt and call counts, its vendor image, and buttons to call, record another attempt,
 * record a last attempt or go back to the order details. The fragment reads the order from the
 * activity's public selectedOrder field in onCreate and again in every refreshView, so it always
 * reflects what the activity holds. Both failure buttons open a ReasonsFragment dialog carrying an
 * OrderStatus. When that dialog is dismissed, the fragment re-reads the order and rebinds the
 * views. A dialogOpened flag, set before the dialog opens and cleared on dismiss, lets only one
 * reasons dialog be open at a time.
 */
package com.zalronix.fourun_driver.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalronix.fourun_driver.R;
import com.zalronix.fourun_driver.activities.NavigationDrawerActivity;
import com.zalronix.fourun_driver.database.Repositories.UserRepository;
import com.zalronix.fourun_driver.database.Repositories.VendorRepository;
import com.zalronix.fourun_driver.models.VendorModel;
import com.zalronix.fourun_driver.enums.OrderStatus;
import com.zalronix.fourun_driver.interfaces.DialogCallbackInterface;
import com.zalronix.fourun_driver.models.OrderModel;
import com.zalronix.fourun_driver.utilities.Helper;

public class FailedFragment extends Fragment  implements View.OnClickListener {

    private static String TAG = FailedFragment.class.getSimpleName();

    private View view;
    private NavigationDrawerActivity navigationDrawerActivity;
    private OrderModel selectedOrder;
    private LinearLayout btnMoreAttempt, btnLastAttempt, btnReturn;
    private TextView tvNumberOfAttempts, tvNumberOfCalls, tvCalls, tvAttempts;
    private ImageView ivVendor, ivCall;
    private Toast mToast = null;

    /**
     * Guards handleFailedEvent against opening a second reasons dialog, for example on a quick
     * double tap; only the dismiss listener clears it again.
     */
    private boolean dialogOpened = false;
    private ProgressDialog progressDialog = null;
    private AlertDialog alertDialog = null;

    /**
     * The fragment argument representing the section number for the
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    @Override
    public void onDestroy() {
        // The dismiss only happens while the host activity exists and is not finishing.
        if (progressDialog != null) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                progressDialog.dismiss();
            }
        }
        super.onDestroy();
    }

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static FailedFragment newInstance(int sectionNumber) {
        FailedFragment fragment = new FailedFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Casts the host directly, so attaching this fragment to any other activity type throws
        // ClassCastException here.
        navigationDrawerActivity = (NavigationDrawerActivity) getActivity();
        selectedOrder = navigationDrawerActivity.selectedOrder;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated view is cached in a field, so a recreated view hierarchy reuses the same
        // layout instead of inflating a new one.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_failed, container, false);
        }
        // With no selected order, the layout is returned unbound: no counts are set and no click
        // listeners are attached.
        if (selectedOrder != null) {
            initViews();
        }

        return view;
    }

    private void initViews() {
        try {
            ivVendor = (ImageView) view.findViewById(R.id.ivVendor);
            ivCall = (ImageView) view.findViewById(R.id.ivCall);

            btnMoreAttempt = (LinearLayout) view.findViewById(R.id.btnMoreAttempt);
            btnLastAttempt = (LinearLayout) view.findViewById(R.id.btnLastAttempt);
            btnReturn = (LinearLayout) view.findViewById(R.id.btnReturn);

            tvNumberOfAttempts = (TextView) view.findViewById(R.id.tvNumberOfAttempts);
            tvNumberOfCalls = (TextView) view.findViewById(R.id.tvNumberOfCalls);
            tvCalls = (TextView) view.findViewById(R.id.tvCalls);
            tvAttempts = (TextView) view.findViewById(R.id.tvAttempts);

            // Attempts is a boxed value that can be null. When it is null, only the number is set
            // to "0" and the singular/plural label keeps whatever text it already had.
            if (selectedOrder.getAttempts() != null) {
                // Chooses the label by the count: 1 gives the singular "attempt" string, while 0,
                // 3 or any other value gives the plural one.
                if(selectedOrder.getAttempts().intValue() == 1)
                {
                    tvAttempts.setText(getResources().getString(R.string.attempt));
                }
                else
                {
                    tvAttempts.setText(getResources().getString(R.string.attempts));
                }
                tvNumberOfAttempts.setText(selectedOrder.getAttempts() + "");
            } else {
                tvNumberOfAttempts.setText("0");
            }
            // Calls use the same rule without a null check: 1 gives the singular label and any
            // other count gives the plural.
            if(selectedOrder.getNumberOfCalls() == 1)
            {
                tvCalls.setText(getResources().getString(R.string.call));
            }
            else
            {
                tvCalls.setText(getResources().getString(R.string.calls));
            }
            tvNumberOfCalls.setText(selectedOrder.getNumberOfCalls() + "");

            // An order whose vendor is not stored shows no vendor image.
            VendorModel vendorModel = new VendorRepository(navigationDrawerActivity).getById(selectedOrder.getVendorId());
            if (vendorModel != null)
                Helper.loadImageURL(navigationDrawerActivity, vendorModel.getImage(), ivVendor, null);

            ivCall.setOnTouchListener(Helper.imageOnTouchListener());
            ivCall.setOnClickListener(this);

            btnMoreAttempt.setOnClickListener(this);
            btnLastAttempt.setOnClickListener(this);
            btnReturn.setOnClickListener(this);

        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "initViews: ", e);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnReturn:
                navigationDrawerActivity.selectDrawerItem(R.id.nav_order_details);
                break;
            case R.id.btnMoreAttempt:
                // More attempts remain, so the order is flagged NOT_DELIVERED. The last-attempt
                // button below uses REFUSED instead.
                handleFailedEvent(OrderStatus.NOT_DELIVERED);
                break;
            case R.id.btnLastAttempt:
                handleFailedEvent(OrderStatus.REFUSED);
                break;
            case R.id.ivCall:
                // Permission is checked on every tap rather than requested. When it is missing,
                // the driver only sees a toast and no call is placed.
                boolean isPermissionGranted = (ActivityCompat.checkSelfPermission(navigationDrawerActivity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED);

                if (isPermissionGranted) {
                    Helper.makeCall(navigationDrawerActivity, selectedOrder);
                } else {
                    // The returned toast is stored so that the next message passes it back to
                    // Helper.showToast.
                    mToast = Helper.showToast(mToast, navigationDrawerActivity, getResources().getString(R.string.missing_call_permission), Toast.LENGTH_LONG);
                }
                break;
        }
    }

    private void handleFailedEvent(OrderStatus status) {
        try {
            // Without a network connection, no reasons dialog opens and a warning alert is shown
            // instead. The alert's OK callback cancels the stored alertDialog.
            if (Helper.isNetworkConnected(navigationDrawerActivity)) {
                if (!dialogOpened) {
                    // Set before the dialog is shown, so a second tap arriving before the dismiss
                    // is ignored.
                    dialogOpened = true;
                    if (progressDialog != null)
                    {
                        progressDialog.show();
                    }

                    FragmentTransaction ft = this.getFragmentManager().beginTransaction();

                    ReasonsFragment dialogFragment = ReasonsFragment.newInstance(7);
                    // The chosen status is passed along with the listener. On dismiss, the
                    // listener clears the guard flag and calls refreshView so the counts match the
                    // activity's current order.
                    dialogFragment.setOnDismissListener(status, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            dialogOpened = false;
                            if (progressDialog != null)
                            {
                                if (getActivity() != null && !getActivity().isFinishing())
                                {
                                    progressDialog.dismiss();
                                }
                            }
                            refreshView();
                        }
                    });
                    dialogFragment.show(ft, "dialog");
                }
            } else {
                alertDialog = Helper.alertDialog(alertDialog, navigationDrawerActivity, 0, getString(R.string.warning), getString(R.string.warning_internet_connection), true, "Ok", new DialogCallbackInterface() {
                    @Override
                    public void run() {
                        alertDialog.cancel();
                    }
                });
            }
        } catch (Exception e) {
            Helper.reportException(e);
            if (progressDialog != null)
            {
                if (getActivity() != null && !getActivity().isFinishing())
                {
                    progressDialog.dismiss();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding on every resume picks up any change to the activity's selected order made
        // while this screen was in the background.
        refreshView();
    }

    public void refreshView() {
        // Re-reads the order from the activity on each call. A null order leaves the current views
        // untouched.
        selectedOrder = navigationDrawerActivity.selectedOrder;
        if (selectedOrder != null) {
            initViews();
        }
    }
}
