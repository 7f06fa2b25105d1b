/*
 * Records which assigned orders a driver has loaded by scanning their barcodes, either with the
 * camera through a DecoratedBarcodeView or from broadcasts with action "com.scanner.broadcast"
 * carrying the code in the "data" extra. Both paths reach scanOrder, which looks the order up in
 * the local OrderRepository, shows one of three panels, and adds the id of each newly scanned
 * ASSIGNED order to selectedOrderIds. loadedCount and assignedCount drive the loaded and
 * not-loaded counters. Tapping the return layout sends the list back with RESULT_OK under
 * "list_of_orders".
 */
package com.zalronix.fourun_driver.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalronix.fourun_driver.R;
import com.zalronix.fourun_driver.database.Repositories.OrderRepository;
import com.zalronix.fourun_driver.database.Repositories.VendorRepository;
import com.zalronix.fourun_driver.enums.OrderStatus;
import com.zalronix.fourun_driver.models.OrderModel;
import com.zalronix.fourun_driver.models.VendorModel;
import com.zalronix.fourun_driver.utilities.Helper;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.ArrayList;
import java.util.List;

public class ScanOrderActivity extends Activity implements View.OnClickListener {

    private final String TAG = ScanOrderActivity.class.getSimpleName();
    private static final int REQUEST_CODE_PERMISSIONS = 1;
    /**
     * Ids of orders loaded earlier, passed in by the caller under "already_selected_orders"; null
     * when the intent carries none.
     */
    private ArrayList<Integer> alreadySelectedOrderList;
    private DecoratedBarcodeView barcodeView;
    private BeepManager beepManager;
    private ArrayList<Integer> selectedOrderIds;
    private LinearLayout llOrderInfo;
    private TextView tvLoaded;
    private TextView tvNotLoaded;
    private TextView tvWarningAlreadyLoaded;
    private TextView tvOrderNumber;
    private ImageView ivVendor;

    /**
     * Text of the last accepted camera result, used with lastScanTimeStamp to drop repeats of the
     * same code within five seconds; broadcasts don't use it.
     */
    private String oldBarcode;
    private LinearLayout llSuccess;
    private LinearLayout llNotYours;
    private LinearLayout llAlreadyLoaded;

    private LinearLayout returnButtonLayout;

    private OrderRepository orderRepository;
    /**
     * assignedCount is the number of orders the repository returns as assigned and loadedCount the
     * number of ids in selectedOrderIds; the not-loaded figure is their difference.
     */
    int assignedCount;
    int loadedCount;
    private long lastScanTimeStamp = 0;

    private static final String NEW_BARCODE = "com.scanner.broadcast";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_scan_order);

        alreadySelectedOrderList = getIntent().getIntegerArrayListExtra("already_selected_orders");

        initViews();
    }

    private void initViews() {
        try {
            // loadedCount starts at the incoming list's size so the counter includes orders loaded
            // before this screen opened.
            if (alreadySelectedOrderList != null)
                loadedCount = alreadySelectedOrderList.size();
            else
                loadedCount = 0;
            assignedCount = 0;


            beepManager = new BeepManager(this);
            beepManager.setVibrateEnabled(true);

            Helper.initPermissions(this, REQUEST_CODE_PERMISSIONS);

            orderRepository = new OrderRepository(this);

            // scanned orders are appended to the list that was passed in, or to a new one when
            // the load screen had no list to pass
            selectedOrderIds = alreadySelectedOrderList != null ? alreadySelectedOrderList : new ArrayList<Integer>();

            llNotYours = (LinearLayout) findViewById(R.id.llNotYours);
            llAlreadyLoaded = (LinearLayout) findViewById(R.id.llAlreadyLoaded);
            llSuccess = (LinearLayout) findViewById(R.id.llSuccess);

            returnButtonLayout = (LinearLayout) findViewById(R.id.llReturn);

            barcodeView = (DecoratedBarcodeView) findViewById(R.id.barcode_scanner);
            tvLoaded = (TextView) findViewById(R.id.tvLoaded);
            tvNotLoaded = (TextView) findViewById(R.id.tvNotLoaded);
            tvWarningAlreadyLoaded = (TextView) findViewById(R.id.tvWarningAlreadyLoaded);

            ivVendor = (ImageView) findViewById(R.id.ivVendor);
            tvOrderNumber = (TextView) findViewById(R.id.tvOrderNumber);
            llOrderInfo = (LinearLayout) findViewById(R.id.llOrderInfo);
            llOrderInfo.setVisibility(View.INVISIBLE);

            llAlreadyLoaded.setVisibility(View.GONE);
            llNotYours.setVisibility(View.GONE);
            llSuccess.setVisibility(View.GONE);

            returnButtonLayout.setOnClickListener(this);

            barcodeView.getStatusView().setText("");
            // For example 10 assigned orders and 3 incoming ids show 3 loaded and 7 not loaded;
            // each new successful scan moves one from the second figure to the first.
            assignedCount = orderRepository.getAssignedOrders().size();
            tvNotLoaded.setText((assignedCount - loadedCount) + "");
            tvLoaded.setText(loadedCount + "");

            // Decodes camera frames continuously and hands every result to callback, which filters
            // repeats.
            barcodeView.decodeContinuous(callback);
        } catch(Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }

    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // A code is handled when it differs from the previous one or when at least 5000 ms
            // have passed since the last handled scan. Holding the same label in view fires once
            // and then again every five seconds; lastScanTimeStamp starting at 0 lets the first
            // scan through.
            if ((result.getText() != null && !result.getText().equals(oldBarcode)) || !checkScanTime()) {
                String barcode = result.getText();
                oldBarcode = result.getText();

                // The beep comes before the lookup, so any accepted code beeps whether or not the
                // order is found.
                if (beepManager != null)
                    beepManager.playBeepSoundAndVibrate();

                if (barcode != null && barcode.length() > 0) {
                    scanOrder(barcode);
                }

                lastScanTimeStamp = System.currentTimeMillis();
            }

        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    private final BroadcastReceiver barcodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (intent == null || intent.getStringExtra("data") == null)
                return;

            // Newline and tab characters are removed before the lookup and an empty code is
            // ignored. Broadcast codes skip the repeat filter, but scanning an already loaded
            // order again only shows the already-scanned warning.
            String barcode = intent.getStringExtra("data").replace("\n", "").replace("\t", "");
            if (barcode != null && barcode.length() > 0) {
                scanOrder(barcode);
            }
            Log.d(TAG, "onReceive: " + action);
        }
    };

    /**
     * True while fewer than 5000 ms have passed since the last accepted camera scan.
     */
    private boolean checkScanTime() {
        long interval = System.currentTimeMillis() - lastScanTimeStamp;

        return interval < 5000;
    }

    /**
     * Shows the order number and vendor image when the code is found. An ASSIGNED order not yet in
     * selectedOrderIds is added and counted, and one already there shows the already-scanned
     * warning. Any other status shows the already-loaded warning without changing the list, and an
     * unknown code shows the not-yours panel and hides the order info. A NumberFormatException is
     * only logged; other exceptions are reported.
     */
    private void scanOrder(String barcode) {
        try {
            Log.d("Scanned barcode: ", barcode);

            //get order data from db
            try {
                OrderModel orderModel = orderRepository.getByBarCode(barcode);

                if (orderModel != null) {
                    OrderStatus orderStatus = orderModel.getStatus();


                    VendorModel vendorModel = new VendorRepository(ScanOrderActivity.this).getById(orderModel.getVendorId());

                    if (vendorModel != null) {
                        Helper.loadImageURL(ScanOrderActivity.this, vendorModel.getImage(), ivVendor, null);
                    }
                    tvOrderNumber.setText("#" + orderModel.getBarcode());
                    llOrderInfo.setVisibility(View.VISIBLE);

                    switch (orderStatus) {
                        case ASSIGNED:
                            // The contains check keeps each id in the list once, so loadedCount
                            // rises once per order.
                            if (selectedOrderIds.contains(orderModel.getId())) {
                                //already scanned
                                llAlreadyLoaded.setVisibility(View.VISIBLE);
                                llNotYours.setVisibility(View.GONE);
                                llSuccess.setVisibility(View.GONE);
                                tvWarningAlreadyLoaded.setText(getResources().getString(R.string.already_scanned));
                            } else {
                                //add to array
                                llAlreadyLoaded.setVisibility(View.GONE);
                                llNotYours.setVisibility(View.GONE);
                                llSuccess.setVisibility(View.VISIBLE);
                                selectedOrderIds.add(orderModel.getId());
                                updateLoadedText();
                            }

                            break;
                        default:
                            llAlreadyLoaded.setVisibility(View.VISIBLE);
                            llNotYours.setVisibility(View.GONE);
                            llSuccess.setVisibility(View.GONE);
                            llOrderInfo.setVisibility(View.VISIBLE);

                            tvWarningAlreadyLoaded.setText(getResources().getString(R.string.already_loaded));

                    }
                } else {
                    llAlreadyLoaded.setVisibility(View.GONE);
                    llNotYours.setVisibility(View.VISIBLE);
                    llSuccess.setVisibility(View.GONE);
                    llOrderInfo.setVisibility(View.INVISIBLE);
                }
            } catch (NumberFormatException e) {
                Log.d(TAG, e.getMessage());
            }
        } catch (Exception e) {
            Helper.reportException(e);
        }
    }

    /**
     * Returns the whole list, including the ids that came in, and always with RESULT_OK.
     */
    void returnToPreviousActivity() {
        Intent returnIntent = new Intent();

        returnIntent.putIntegerArrayListExtra("list_of_orders", selectedOrderIds);

        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.llReturn) {
            returnToPreviousActivity();
        }
    }

    /**
     * Runs after each add to selectedOrderIds so the counters keep matching the list size.
     */
    void updateLoadedText() {
        loadedCount++;

        tvLoaded.setText(loadedCount+"");
        tvNotLoaded.setText((assignedCount - loadedCount) + "");
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            if (barcodeView != null)
                barcodeView.pause();
            // The receiver is registered in onResume and unregistered here, so broadcasts are
            // handled only while this screen is in the foreground; the two calls have to stay
            // paired.
            if (barcodeReceiver != null)
                unregisterReceiver(barcodeReceiver);
        } catch (Exception e) {
            Helper.reportException(e);
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            if (barcodeView != null)
                barcodeView.resume();
            //register global broadcast receiver
            if (barcodeReceiver != null)
                registerReceiver(barcodeReceiver, new IntentFilter(NEW_BARCODE));
        } catch (Exception e) {
            Helper.reportException(e);
        }
    }
}
