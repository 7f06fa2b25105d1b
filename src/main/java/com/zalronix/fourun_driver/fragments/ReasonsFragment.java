/*
 * Shows a full-screen dialog where the driver picks the reason an order was not delivered, adds an
 * optional note and submits it. The caller must call setOnDismissListener before the dialog is
 * created, because that call sets the status whose reasons onCreateDialog loads through initViews
 * and getReasons into a ReasonsAdapter. The adapter's callbacks keep the choice in selectedReason.
 * onStart wires the positive button to handleSubmit. When online, handleSubmit sends one
 * OrderVolleyModel through Helper.updateOrderStatus; on success it updates the stored order,
 * notifies the listener, closes the dialog, returns to the order list and clears
 * "IN_TRANSIT_ORDER_ID".
 */
package com.zalronix.fourun_driver.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.zalronix.fourun_driver.R;
import com.zalronix.fourun_driver.activities.NavigationDrawerActivity;
import com.zalronix.fourun_driver.adapters.ReasonsAdapter;
import com.zalronix.fourun_driver.database.Repositories.OrderRepository;
import com.zalronix.fourun_driver.database.Repositories.ReasonsRepository;
import com.zalronix.fourun_driver.database.Repositories.UserRepository;
import com.zalronix.fourun_driver.enums.OrderStatus;
import com.zalronix.fourun_driver.interfaces.DialogCallbackInterface;
import com.zalronix.fourun_driver.interfaces.OnReasonChooseListener;
import com.zalronix.fourun_driver.interfaces.OnUpdateCallback;
import com.zalronix.fourun_driver.models.OrderModel;
import com.zalronix.fourun_driver.models.OrderVolleyModel;
import com.zalronix.fourun_driver.models.ReasonModel;
import com.zalronix.fourun_driver.models.UserModel;
import com.zalronix.fourun_driver.utilities.Helper;

import java.util.ArrayList;
import java.util.List;

public class ReasonsFragment extends DialogFragment {
    private static final String TAG = ReasonsFragment.class.getSimpleName();

    /**
     * Passed back to Helper.showToast on each call and replaced with its return value.
     */
    private Toast mToast = null;
    private AlertDialog alertDialog = null;
    private SharedPreferences sharedPreferences;


    /**
     * Set and cleared by the adapter's choose callbacks; handleSubmit refuses to send while it is
     * null.
     */
    private ReasonModel selectedReason;
    /**
     * Chooses which reasons are listed; only setOnDismissListener sets it, so that call must come
     * before the dialog is created.
     */
    private OrderStatus orderStatus;

    /**
     * Inflated once per fragment instance and reused if onCreateDialog runs again.
     */
    private View view;
    private RecyclerView rvReasons;
    private EditText etNote;

    private RecyclerView.LayoutManager layoutManager;
    private ReasonsAdapter reasonsAdapter;

    private NavigationDrawerActivity navigationDrawerActivity;

    public ReasonsFragment() {

    }

    public static ReasonsFragment newInstance(int sectionNumber) {
        ReasonsFragment fragment = new ReasonsFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    private DialogInterface.OnDismissListener onDismissListener;
    /**
     * Null until onDismiss has run; the success path in handleSubmit forwards it to the listener
     * only once it is set.
     */
    private DialogInterface dialogInterface;

    /**
     * Call this before showing the dialog; besides storing the listener, it sets the status whose
     * reasons getReasons loads.
     */
    public void setOnDismissListener(OrderStatus orderStatus, DialogInterface.OnDismissListener onDismissListener) {
        this.orderStatus = orderStatus;
        this.onDismissListener = onDismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            super.onDismiss(dialog);
            this.dialogInterface = dialog;

            if (onDismissListener != null) {
                onDismissListener.onDismiss(dialog);
            }
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "onDismiss: ", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            navigationDrawerActivity = (NavigationDrawerActivity) getActivity();
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(navigationDrawerActivity);
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "onCreate: ", e);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.FullScreenDialogStyle);

        if (view == null) {
            view = getActivity().getLayoutInflater().inflate(R.layout.fragment_reasons, null);
        }

        // Each time the dialog is built, this refills the reused view with a fresh reasons list
        // for the current orderStatus.
        initViews(view);

        builder.setView(view);


        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        // The submit button is wired in onStart, so a refused submit leaves the dialog open.
        builder.setPositiveButton(getString(R.string.submit), null);

        return builder.create();
    }

    private void initViews(View view) {
        try {
            // get order's reasons
            getReasons(orderStatus);

            // init views
            rvReasons = view.findViewById(R.id.rvReasons);
            etNote = view.findViewById(R.id.etNote);
            rvReasons.setAdapter(reasonsAdapter);
            rvReasons.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(getActivity());
            rvReasons.setLayoutManager(layoutManager);
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "initViews: ", e);
        }

    }

    /**
     * Loads the reasons matching the status and builds the adapter whose callbacks record the
     * driver's choice in selectedReason.
     */
    private void getReasons(OrderStatus orderStatus) {
        try {
            List<ReasonModel> reasonModels;
            ReasonsRepository reasonsRepository = new ReasonsRepository(navigationDrawerActivity);

            // init order's reasons
            reasonModels = reasonsRepository.getReasons(orderStatus);

            // create reasons adapter
            reasonsAdapter = new ReasonsAdapter(navigationDrawerActivity, reasonModels, new OnReasonChooseListener() {
                @Override
                public void select(ReasonModel _selectedReason) {
                    selectedReason = _selectedReason;
                }

                @Override
                public void unSelect() {
                    // Deselecting clears the choice, so a submit afterwards only shows the
                    // select-a-reason warning.
                    selectedReason = null;
                }
            });
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "getReasons: ", e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);
            if (getDialog() != null) {
                Window window = getDialog().getWindow();
                // Sets the animation and a full-screen size once the dialog exists; onStart later
                // sets the width again from the display size.
                window.getAttributes().windowAnimations = R.style.DialogAnimation;
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "onActivityCreated: ", e);
        }
    }

    // submit the selected reason for the order
    private void handleSubmit() {
        try {
            if (Helper.isNetworkConnected(navigationDrawerActivity)) {
                OrderModel orderModel;

                // get details about selected order
                if (navigationDrawerActivity.selectedOrder != null) {
                    orderModel = navigationDrawerActivity.selectedOrder;
                } else {
                    OrderRepository orderRepository = new OrderRepository(navigationDrawerActivity);
                    orderModel = orderRepository.getById(navigationDrawerActivity.selectedOrder.getId());
                }

                Integer numberOfAttempts = orderModel.getAttempts();

                if (selectedReason != null && orderModel != null) {
                    // initialize user object for latitude and longitude
                    final UserModel user = new UserRepository(navigationDrawerActivity).getUser();

                    List<OrderVolleyModel> orderVolleyModelList = new ArrayList<>();
                    OrderStatus orderStatus;

                    // A reason of type ReasonModel.REFUSED marks the order REFUSED; every other
                    // reason type marks it NOT_DELIVERED.
                    if (selectedReason.getType().equals(ReasonModel.REFUSED)) {
                        orderStatus = OrderStatus.REFUSED;
                    } else {
                        orderStatus = OrderStatus.NOT_DELIVERED;
                    }

                    // Builds a single update holding the order id, the new status, the reason id,
                    // the stored user's latitude and longitude and the trimmed note; a note of
                    // only spaces becomes an empty string.
                    OrderVolleyModel orderVolleyModel = new OrderVolleyModel(orderModel.getId(),
                            orderStatus, selectedReason.getId(), null,
                            0D, user.getLatitude(), user.getLongitude(),
                            etNote.getText().toString().trim(), null);
                    orderVolleyModelList.add(orderVolleyModel);

                    // Uses the activity's progress dialog; this code changes the stored order only
                    // in onChange, after the request succeeds.
                    Helper.updateOrderStatus(navigationDrawerActivity, navigationDrawerActivity.progressDialog, orderVolleyModelList, new OnUpdateCallback() {
                        @Override
                        public void onChange() {
                            // selectedReason is read again after the request, and if it was
                            // cleared in the meantime, reason id 0 is stored.
                            orderModel.setReasonId(selectedReason != null ? selectedReason.getId() : 0);
                            orderModel.setStatus(orderStatus);
                            // Counts submissions: an order with no recorded attempts gets 1, and
                            // one with 2 gets 3.
                            if (numberOfAttempts == null) {
                                orderModel.setAttempts(1);
                            } else {
                                orderModel.setAttempts(numberOfAttempts + 1);
                            }

                            // update order on local database
                            new OrderRepository(navigationDrawerActivity).update(orderModel);

                            // Notifies the listener only when dialogInterface is set, which
                            // happens only after onDismiss has run at least once.
                            if (onDismissListener != null && dialogInterface != null) {
                                onDismissListener.onDismiss(dialogInterface);
                            }

                            // dismiss current fragment
                            if (getDialog() != null && getActivity() != null && !getActivity().isFinishing()) {
                                getDialog().dismiss();
                            }

                            // return to list
                            navigationDrawerActivity.selectDrawerItem(R.id.nav_deliver_orders);

                            // reset in transit order id
                            sharedPreferences.edit().putInt("IN_TRANSIT_ORDER_ID", Integer.MIN_VALUE).commit();
                        }

                        @Override
                        public void onFail() {
                            // dismiss current fragment
                            if (getDialog() != null && getActivity() != null && !getActivity().isFinishing()) {
                                getDialog().dismiss();
                            }
                        }
                    });
                } else {
                    // With no reason chosen, a long toast appears and the dialog stays open,
                    // because the positive button no longer closes it by itself.
                    mToast = Helper.showToast(mToast, navigationDrawerActivity, getResources().getString(R.string.warning_you_should_select_reason_first), Toast.LENGTH_LONG);
                }
            } else {
                // Offline, a warning dialog opens whose Ok button cancels it, and the reasons
                // dialog stays open.
                alertDialog = Helper.alertDialog(alertDialog, navigationDrawerActivity, 0, getString(R.string.warning), getString(R.string.warning_internet_connection), true, "Ok", new DialogCallbackInterface() {
                    @Override
                    public void run() {
                        alertDialog.cancel();
                    }
                });
            }

        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "handleNotDelivered: ", e);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Runs after onActivityCreated, so the width set here replaces MATCH_PARENT while the
        // height keeps it.
        changeDialogWidth();
        // handleSubmit closes the dialog itself once the server has answered
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleSubmit();
            }
        });
    }

    /**
     * Set the dialog width to the full display width, keeping its current height
     */
    void changeDialogWidth() {
        // getDialog is null when the fragment is not shown as a dialog, and then nothing is
        // resized.
        if (getDialog() != null) {
            int width;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) { // at least api level 13
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                width = size.x;
            } else {
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                // getWidth serves older platforms; both branches yield the display width in
                // pixels.
                width = display.getWidth();
            }

            // Passes back the height the window already has, which is MATCH_PARENT after
            // onActivityCreated.
            int height = getDialog().getWindow().getAttributes().height;
            getDialog().getWindow().setLayout(width, height);
        }
    }
}
