/*
 * Drives the delivery step once a driver reaches the customer: it shows the order chosen in the
 * hosting NavigationDrawerActivity, collects payment method, paid amount, national ID number, an
 * ID photo and a signature (photographed or drawn), and on "delivered" posts a DELIVERED status
 * before uploading the captured images. Images come back through startActivityForResult.
 * onActivityResult puts them into the image views and sets the availability flags that
 * handleDeliveredEvent reads. The idUploaded and signatureUploaded flags are shared by
 * handleDeliveredEvent and the upload callbacks, and the screen moves to the deliver-orders item
 * once both are true.
 */
package com.zalronix.fourun_driver.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.zalronix.fourun_driver.R;
import com.zalronix.fourun_driver.activities.NavigationDrawerActivity;
import com.zalronix.fourun_driver.activities.SignatureActivity;
import com.zalronix.fourun_driver.dataSevice.RequestQueue;
import com.zalronix.fourun_driver.database.Repositories.OrderRepository;
import com.zalronix.fourun_driver.database.Repositories.UserRepository;
import com.zalronix.fourun_driver.database.Repositories.VendorRepository;
import com.zalronix.fourun_driver.models.VendorModel;
import com.zalronix.fourun_driver.enums.OrderStatus;
import com.zalronix.fourun_driver.interfaces.DialogCallbackInterface;
import com.zalronix.fourun_driver.interfaces.OnUpdateCallback;
import com.zalronix.fourun_driver.models.OrderModel;
import com.zalronix.fourun_driver.models.OrderVolleyModel;
import com.zalronix.fourun_driver.models.UserModel;
import com.zalronix.fourun_driver.utilities.Helper;
import com.zalronix.fourun_driver.utilities.VolleyMultipartRequest;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArrivedToCustomerFragment extends Fragment implements View.OnClickListener {

    private static String TAG = ArrivedToCustomerFragment.class.getSimpleName();

    /**
     * Request codes must stay distinct, since onActivityResult and onRequestPermissionsResult
     * branch on them alone.
     */
    private static final int CAPTURE_IMAGE_ID_REQUEST_CODE = 1;
    private static final int CAPTURE_IMAGE_SIGNATURE_REQUEST_CODE = 2;
    private static final int PERMISSIONS_REQUEST_CAMERA = 3;
    private static final int BUILT_IN_SIGNATURE_REQUEST_CODE = 4;
    /**
     * Defaults to CASH until the switch is toggled; the value is sent as the payment method in the
     * DELIVERED status update.
     */
    private String paymentMethod = OrderModel.CASH;
    /**
     * Both flags become true only after an image has actually been loaded in onActivityResult, and
     * both are reset to false whenever onCreateView runs.
     */
    boolean isSignatureAvailable;
    boolean isNationalIDAvailable;

    /**
     * Cached so the layout is inflated once per fragment instance; onCreateView returns the same
     * view on later calls.
     */
    private View view;
    private LinearLayout btnDelivered, btnReturn;
    private EditText etId;
    private ImageView ivVendor, ivCall, ivId, ivSignature;
    private TextView tvName, tvCode, tvPrice, tvPayment;
    private Switch paymentMethodSwitch;
    private OrderModel selectedOrder;
    private ProgressDialog uploadProgressDialog = null;
    private AlertDialog alertDialog = null;
    private AlertDialog radioButtonDialog;
    private Bitmap imageBitmap;
    /**
     * Shared between openCamera, which hands it to the camera as the output target, and
     * onActivityResult, which reads the image from it and then deletes it.
     */
    private Uri imageUri;
    private Toast mToast = null;
    /**
     * Success flags for the two image uploads; set in handleDeliveredEvent and in the upload
     * response and error listeners.
     */
    private boolean idUploaded, signatureUploaded;
    private NavigationDrawerActivity navigationDrawerActivity;
    private SharedPreferences sharedPreferences;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static ArrivedToCustomerFragment newInstance(int sectionNumber) {
        // Stores the section number under "section_number"; nothing in this class reads it back.
        ArrivedToCustomerFragment fragment = new ArrivedToCustomerFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be a NavigationDrawerActivity, otherwise a
        // ClassCastException is thrown here; the selected order is captured once, and refreshView
        // re-reads it.
        navigationDrawerActivity = (NavigationDrawerActivity) getActivity();
        selectedOrder = navigationDrawerActivity.selectedOrder;
        // set shared preference
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(navigationDrawerActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_arrived_to_customer, container, false);
        }

        // Made non-cancelable so the user cannot dismiss it while uploads are still running.
        uploadProgressDialog = Helper.getProgressDialog(uploadProgressDialog, getActivity(), "Upload Images");
        uploadProgressDialog.setCancelable(false);
        // Because the view is cached, the image views may still show pictures from before;
        // clearing the flags means only images captured after this point are uploaded.
        isSignatureAvailable = false;
        isNationalIDAvailable = false;

        // With no selected order the views stay unbound and no listeners are set; refreshView can
        // bind them later.
        if (selectedOrder != null) {
            initViews();
        }

        return view;
    }

    /**
     * Binds the views, fills in the order text, builds the signature chooser and registers
     * listeners. Runs from both onCreateView and refreshView, and each run replaces the previous
     * listeners and dialog. Any exception is reported with the current user and logged, which
     * leaves the views after the failing step unbound.
     */
    private void initViews() {
        try {
            ivVendor = (ImageView) view.findViewById(R.id.ivVendor);
            ivCall = (ImageView) view.findViewById(R.id.ivCall);
            ivId = (ImageView) view.findViewById(R.id.ivId);
            ivSignature = (ImageView) view.findViewById(R.id.ivSignature);
            tvName = (TextView) view.findViewById(R.id.tvName);
            tvCode = (TextView) view.findViewById(R.id.tvCode);
            tvPrice = (TextView) view.findViewById(R.id.tvPrice);
            tvPayment = (TextView) view.findViewById(R.id.tvPayment);
            paymentMethodSwitch = (Switch) view.findViewById(R.id.PaymentMethodSwitch);
            btnDelivered = (LinearLayout) view.findViewById(R.id.btnDelivered);
            btnReturn = (LinearLayout) view.findViewById(R.id.btnReturn);
            etId = (EditText) view.findViewById(R.id.etId);

            tvName.setText(selectedOrder.getName());
            tvCode.setText(selectedOrder.getBarcode());
            // Concatenating with an empty string turns the amount into text for setText.
            tvPrice.setText("" + selectedOrder.getCOD_AMT());

            initializeRadioButtonDialog();

            // An order whose vendor is not stored shows no vendor image.
            VendorModel vendorModel = new VendorRepository(navigationDrawerActivity).getById(selectedOrder.getVendorId());
            if (vendorModel != null)
                Helper.loadImageURL(navigationDrawerActivity, vendorModel.getImage(), ivVendor, null);

            ivCall.setOnTouchListener(Helper.imageOnTouchListener());
            ivCall.setOnClickListener(this);
            ivId.setOnClickListener(this);
            ivSignature.setOnClickListener(this);
            btnDelivered.setOnClickListener(this);
            btnReturn.setOnClickListener(this);

            // The listener fires only when the switch changes, so the switch's initial state in
            // the layout never updates paymentMethod on its own.
            paymentMethodSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Checked means cash and unchecked means card; it reads the switch itself,
                    // which holds the same value as isChecked.
                    if (paymentMethodSwitch.isChecked()) {
                        paymentMethod = OrderModel.CASH;
                    } else {
                        paymentMethod = OrderModel.CARD;
                    }
                }
            });

        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "initViews: ", e);
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id. The call needs CALL_PHONE already granted and only
        // shows a toast otherwise. Return goes back to order details without any status change.
        // The ID icon opens the camera directly, while the signature icon goes through the chooser
        // dialog built in initViews.
        switch (view.getId()) {
            case R.id.ivCall:
                if (ActivityCompat.checkSelfPermission(navigationDrawerActivity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    Helper.makeCall(navigationDrawerActivity, selectedOrder);
                } else {
                    mToast = Helper.showToast(mToast, navigationDrawerActivity, getResources().getString(R.string.missing_call_permission), Toast.LENGTH_LONG);
                }
                break;
            case R.id.btnDelivered:
                if (checkInputs()) {
                    handleDeliveredEvent();
                }
                break;
            case R.id.btnReturn:
                navigationDrawerActivity.selectDrawerItem(R.id.nav_order_details);
                break;
            case R.id.ivId:
                openCamera(CAPTURE_IMAGE_ID_REQUEST_CODE);
                break;
            case R.id.ivSignature:
                radioButtonDialog.show();
                break;
            default:
                break;
        }
    }

    private boolean checkInputs() {
        try {
            // Only orders with a positive cash-on-delivery amount need a paid amount. The entered
            // value must equal it exactly as a double: with an amount of 150.0, "150" or "150.00"
            // passes, while "149.5" shows the expected amount and fails.
            if (selectedOrder.getCOD_AMT() > 0) {
                if (tvPayment.getText().toString().equals("")) {
                    mToast = Helper.showToast(mToast, navigationDrawerActivity, getResources().getString(R.string.enter_paid_amount), Toast.LENGTH_LONG);
                    return false;
                }
                if (Double.parseDouble(tvPayment.getText().toString()) != selectedOrder.getCOD_AMT()) {
                    mToast = Helper.showToast(mToast, navigationDrawerActivity, getResources().getString(R.string.expected_payment_amount) + " " + selectedOrder.getCOD_AMT(), Toast.LENGTH_LONG);
                    return false;
                }
            }
            return true;
        } catch (NumberFormatException e) {
            Log.e(TAG, "checkInputs: ", e);
            mToast = Helper.showToast(mToast, navigationDrawerActivity, getResources().getString(R.string.enter_valid_money_amount), Toast.LENGTH_LONG);
            return false;
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "checkInputs: ", e);
            return false;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only logs a denial; a grant does not reopen the camera, so the user has to tap again.
        if (requestCode == PERMISSIONS_REQUEST_CAMERA) {
            // Request for camera permission.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // permission not granted
                Log.d(TAG, "Access location permission not granted");
            }
        }
    }

    /**
     * Does nothing but show a warning when offline. Online, it sends a one-element status list
     * with the order id, DELIVERED, the payment method, the paid amount, the user's stored
     * coordinates and the national ID text. On success it marks the order delivered locally and
     * then uploads whichever images were captured.
     */
    private void handleDeliveredEvent() {
        try {
            if (Helper.isNetworkConnected(navigationDrawerActivity)) {
                List<OrderVolleyModel> orderList = new ArrayList<>();
                Double paidAmount = 0.0;
                // onClick only gets here after checkInputs passed, so this parse sees a validated
                // number; without cash on delivery the paid amount stays 0.0.
                if (selectedOrder.getCOD_AMT() > 0) {
                    paidAmount = Double.parseDouble(tvPayment.getText().toString());
                }
                String nationalID = etId.getText().toString();
                UserModel userModel = new UserRepository(navigationDrawerActivity).getUser();
                orderList.add(new OrderVolleyModel(selectedOrder.getId(),
                        OrderStatus.DELIVERED,
                        0,
                        paymentMethod,
                        paidAmount,
                        userModel.getLatitude(),
                        userModel.getLongitude(),
                        "",
                        nationalID));

                // The activity's own progress dialog is passed to Helper for the status request;
                // onChange runs on success and onFail on failure.
                Helper.updateOrderStatus(navigationDrawerActivity, navigationDrawerActivity.progressDialog, orderList, new OnUpdateCallback() {
                    @Override
                    public void onChange() {
                        // The local record is marked delivered before any image upload, so it
                        // stays delivered even if the uploads later fail.
                        selectedOrder.setStatus(OrderStatus.DELIVERED);
                        selectedOrder.setLastDeliveredDate(Helper.dateFormat(System.currentTimeMillis()));
                        new OrderRepository(navigationDrawerActivity).update(selectedOrder);

                        if (uploadProgressDialog != null) {
                            uploadProgressDialog.show();
                        }
                        // An image that was not captured counts as already uploaded. Otherwise the
                        // completion checks here and in the upload callbacks could never both
                        // pass. Flags left from an earlier delivery are cleared first.
                        idUploaded = false;
                        signatureUploaded = false;
                        // uploadIdImage only queues the request; its listeners set the matching
                        // flag when the response comes back.
                        if (isNationalIDAvailable && ivId.getDrawable() != null)
                            uploadIdImage(ivId.getDrawable(), "id");
                        else
                            idUploaded = true;
                        if (isSignatureAvailable && ivSignature.getDrawable() != null)
                            uploadIdImage(ivSignature.getDrawable(), "signature");
                        else
                            signatureUploaded = true;

                        // Navigates right away only when no upload is pending, that is when
                        // neither image was captured; otherwise the upload response listener
                        // navigates once both flags are true.
                        if (idUploaded) {
                            if (signatureUploaded) {
                                if (uploadProgressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                                    uploadProgressDialog.dismiss();
                                }
                                navigationDrawerActivity.selectDrawerItem(R.id.nav_deliver_orders);
                            }
                        }
                        // Overwrites the stored in-transit order id with Integer.MIN_VALUE; commit
                        // writes synchronously.
                        sharedPreferences.edit().putInt("IN_TRANSIT_ORDER_ID", Integer.MIN_VALUE).commit();
                    }

                    @Override
                    public void onFail() {
                        // The upload dialog has not been shown at this point in a failed update;
                        // the order is left unchanged, so tapping delivered again retries.
                        if (uploadProgressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                            uploadProgressDialog.dismiss();
                        }
                    }
                });
            } else {
                // Kept in the field so the button callback can cancel this same dialog.
                alertDialog = Helper.alertDialog(alertDialog, navigationDrawerActivity, 0, getString(R.string.warning), getString(R.string.warning_internet_connection), true, "Ok", new DialogCallbackInterface() {
                    @Override
                    public void run() {
                        alertDialog.cancel();
                    }
                });
            }
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "handleDeliveredEvent: ", e);
        }
    }


    /**
     * Inserts an empty MediaStore entry to get a content Uri and passes it as EXTRA_OUTPUT, so the
     * camera writes the full-size image there. The request code tells onActivityResult which view
     * gets the image. Failures such as a missing camera app are caught and reported.
     */
    private void openCamera(int captureImageRequestCode) {
        try {
            ContentValues values = new ContentValues();

            values.put(MediaStore.Images.Media.TITLE, "New Picture");
            values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
            // Cleared first so that, if the insert throws, a stale Uri from an earlier capture is
            // not reused.
            imageUri = null;
            imageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(intent, captureImageRequestCode);
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared so the field only ever holds the latest capture.
        imageBitmap = null;
        switch (requestCode) {
            case CAPTURE_IMAGE_ID_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        imageBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
                        ivId.setImageBitmap(imageBitmap);
                        isNationalIDAvailable = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case CAPTURE_IMAGE_SIGNATURE_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        imageBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
                        ivSignature.setImageBitmap(imageBitmap);
                        isSignatureAvailable = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case BUILT_IN_SIGNATURE_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        imageUri = Uri.parse(data.getStringExtra("signature_image_uri"));
                        ivSignature.setImageURI(imageUri);
                        isSignatureAvailable = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
        // remove the temporary image once it has been loaded: the camera's media store entry, or
        // the signature screen's file
        try {
            // A content Uri is the MediaStore row created in openCamera and is removed through the
            // resolver. If imageUri is null, this throws and the outer catch ends the cleanup.
            if ("content".equals(imageUri.getScheme())) {
                getActivity().getContentResolver().delete(imageUri, null, null);
            }
            // Also tries the Uri's path as a plain file; File.delete just returns false when
            // nothing is there.
            File file = new File(imageUri.getPath());
            file.delete();
            // Fallbacks for a file that survived: first its canonical path, then the app-private
            // file with the same name through deleteFile.
            if (file.exists()) {
                try {
                    file.getCanonicalFile().delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (file.exists()) {
                    getActivity().getApplicationContext().deleteFile(file.getName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads one drawable, for either the ID or the signature, as a multipart POST to the user's
     * base URL. imageType ("id" or "signature") is sent as the "type" field and decides which
     * success flag the listeners change. userModel is read once and made final so the anonymous
     * classes can use it.
     */
    private void uploadIdImage(final Drawable drawable, final String imageType) {
        final UserModel userModel = new UserRepository(getActivity()).getUser();
        VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, userModel.getBaseUrl() + "mobile/driver_api/save_order_img",
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {

                        // Any response that reaches this listener counts as success for that
                        // image; the body is not inspected. With both images captured, the first
                        // response sets one flag, and the second sets the other and navigates.
                        if (imageType == "id") {
                            idUploaded = true;
                        } else {
                            signatureUploaded = true;
                        }
                        if (idUploaded && signatureUploaded) {
                            if (uploadProgressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                                uploadProgressDialog.dismiss();
                            }
                            navigationDrawerActivity.selectDrawerItem(R.id.nav_deliver_orders);
                        } else if (!idUploaded && !signatureUploaded) {
                            if (uploadProgressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                                uploadProgressDialog.dismiss();
                            }
                            Helper.alertDialog(alertDialog, getActivity(), 0, getResources().getString(R.string.upload_images_error), getResources().getString(R.string.upload_images_error_message), true, "Ok", new DialogCallbackInterface() {
                                @Override
                                public void run() {
                                    if (uploadProgressDialog != null) {
                                        uploadProgressDialog.show();
                                    }
                                    uploadIdImage(ivId.getDrawable(), "id");
                                    uploadIdImage(ivSignature.getDrawable(), "signature");
                                }
                            });
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if (uploadProgressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                        uploadProgressDialog.dismiss();
                    }
                    if (imageType == "id") {
                        idUploaded = false;
                    } else {
                        signatureUploaded = false;
                    }
                    if (!idUploaded && signatureUploaded) {
                        Helper.alertDialog(alertDialog, getActivity(), 0, "", getResources().getString(R.string.id_image_error), true, "Ok", new DialogCallbackInterface() {
                            @Override
                            public void run() {
                                if (uploadProgressDialog != null) {
                                    uploadProgressDialog.show();
                                }
                                // The retry reads the drawable from the view when the button is
                                // tapped, so a newer capture is the one sent.
                                uploadIdImage(ivId.getDrawable(), "id");
                            }
                        });
                    } else if (idUploaded && !signatureUploaded) {
                        Helper.alertDialog(alertDialog, getActivity(), 0, "", getResources().getString(R.string.signature_image_error), true, "Ok", new DialogCallbackInterface() {
                            @Override
                            public void run() {
                                if (uploadProgressDialog != null) {
                                    uploadProgressDialog.show();
                                }
                                uploadIdImage(ivSignature.getDrawable(), "signature");
                            }
                        });
                    }
                    error.printStackTrace();
                    // Shown for every failed upload, whichever branch ran above.
                    mToast = Helper.showToast(mToast, getActivity(), getResources().getString(R.string.image_not_uploaded) + " !!", Toast.LENGTH_SHORT);
                } catch (Exception e) {
                    Helper.reportException(e, userModel);
                    Log.e(TAG, "onResponse: ", e);
                }
            }
        }) {

            /*
             * Form parameters sent along with the image
             * */
            @Override
            protected Map<String, String> getParams() {
                // The order id is read from selectedOrder when the request body is built, not when
                // the upload was started.
                Map<String, String> params = new HashMap<>();
                params.put("token", userModel.getToken());
                params.put("orderId", "" + selectedOrder.getId());
                params.put("type", imageType);
                return params;
            }

            /*
             * The drawable is sent as a PNG file part
             * */
            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                // The drawable is converted to PNG bytes by Helper and sent as the "image" part
                // with a fixed file name.
                params.put("image", new DataPart("cropped.png", Helper.getFileDataFromDrawable(drawable), "image/png"));
                return params;
            }

            @Override
            public String getBodyContentType() {
                return super.getBodyContentType();
            }
        };
        //adding the request to volley
        RequestQueue.getInstance(getActivity()).addToRequestQueue(volleyMultipartRequest);
    }

    /**
     * The result comes back under BUILT_IN_SIGNATURE_REQUEST_CODE, and onActivityResult expects
     * the image Uri as a string in the "signature_image_uri" extra.
     */
    private void launchSignatureActivity() {
        Intent intent = new Intent(getActivity(), SignatureActivity.class);
        startActivityForResult(intent, BUILT_IN_SIGNATURE_REQUEST_CODE);
    }

    /**
     * Builds the two-item signature chooser with the custom dialog style: index 0 photographs the
     * signature after the permission check, and index 1 opens the drawing screen. It is rebuilt on
     * every initViews call.
     */
    private void initializeRadioButtonDialog() {
        final CharSequence[] items = {getResources().getString(R.string.take_picture_of_signature), getResources().getString(R.string.draw_signature)};

        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
        builder.setTitle(getResources().getString(R.string.choose_option));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int item) {
                switch (item) {
                    case 0:
                        handleOpenCamera(CAPTURE_IMAGE_SIGNATURE_REQUEST_CODE);
                        break;
                    case 1:
                        launchSignatureActivity();
                        break;
                    default:
                        break;
                }
                radioButtonDialog.dismiss();
            }

        });
        radioButtonDialog = builder.create();
    }

    private void handleOpenCamera(int captureImageRequestCode) {
        // Permissions are checked at runtime only from API 23 on. If either camera or storage
        // permission is missing, both are requested and the camera is not opened, so the user must
        // choose again after granting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Marshmallow+
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{
                                Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        PERMISSIONS_REQUEST_CAMERA);
            } else {
                openCamera(captureImageRequestCode);
            }
        } else {
            openCamera(captureImageRequestCode);
        }
    }

    /**
     * Re-reads the activity's selected order and rebinds the views. It relies on onCreate having
     * set navigationDrawerActivity; if the view was never inflated, initViews fails inside its try
     * and the error is reported.
     */
    public void refreshView() {
        selectedOrder = navigationDrawerActivity.selectedOrder;
        if (selectedOrder != null) {
            initViews();
        }
    }

}
