/*
 * Lets the driver review and edit an Arabic name, an English name and a phone number, prefilled
 * from the stored user. On confirm, the values are written to the local user record and posted to
 * save_driver_info. An OK reply opens NavigationDrawerActivity and finishes this screen; any other
 * reply that has a message shows it in a toast. A progress dialog covers the request and is
 * dismissed on reply or network error. onCreate must create userRepository before calling
 * initFields, because initFields reads the user through it.
 */
package com.zalronix.fourun_driver.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.zalronix.fourun_driver.R;
import com.zalronix.fourun_driver.dataSevice.RequestQueue;
import com.zalronix.fourun_driver.dataSevice.ResponseDeserializer;
import com.zalronix.fourun_driver.database.Repositories.UserRepository;
import com.zalronix.fourun_driver.models.DataResponse;
import com.zalronix.fourun_driver.models.UserModel;
import com.zalronix.fourun_driver.utilities.Helper;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class ConfirmationActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = ConfirmationActivity.class.getSimpleName();
    private AppCompatButton confirmButton;
    private SharedPreferences.Editor editor;
    private EditText etNameAr;
    private EditText etNameEn;
    private EditText etPhoneNumber;
    private SharedPreferences preferences;
    /**
     * Created once in onCreate and reused on every confirm; the response and error callbacks
     * dismiss it.
     */
    public ProgressDialog progressDialog = null;
    /**
     * Passed into Helper.showToast and replaced by what it returns, so later toasts go through the
     * same reference.
     */
    private Toast mToast = null;
    /**
     * Loaded in initFields and null when no user is stored. postDataToServer dereferences it, so
     * with no user the request is not sent and the exception is reported instead.
     */
    private UserModel userModel;
    private UserRepository userRepository;

    @Override
    protected void onCreate(Bundle bundle) {
        try {
            super.onCreate(bundle);
            setContentView(R.layout.activity_confirmation);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
            this.editor = this.preferences.edit();
            this.userRepository = new UserRepository(this);
            this.progressDialog = Helper.getProgressDialog(this.progressDialog, this, getString(R.string.confirming));
            initFields();
            this.confirmButton = (AppCompatButton) findViewById(R.id.btn_confirm);
            this.confirmButton.setOnClickListener(this);
        } catch (Exception e) {
            Helper.reportException(e, this.userModel);
            Log.e(TAG, "onCreate: ", e);
        }
    }

    private void initFields() {
        try {
            this.etNameAr = (EditText) findViewById(R.id.input_name_ar);
            this.etNameEn = (EditText) findViewById(R.id.input_name_en);
            this.etPhoneNumber = (EditText) findViewById(R.id.input_phone_number);
            this.userModel = this.userRepository.getUser();
            if (this.userModel != null) {
                // A null name or phone throws here and is caught below, which leaves the remaining
                // fields blank.
                this.etNameAr.setText(this.userModel.getNameAr().toString());
                this.etNameEn.setText(this.userModel.getNameEn().toString());
                this.etPhoneNumber.setText(this.userModel.getPhoneNumber().toString());
            }
        } catch (Exception e) {
            Helper.reportException(e, this.userModel);
            Log.e(TAG, "initFields: ", e);
        }
    }

    private void confirmData() {
        try {
            String nameAr = this.etNameAr.getText().toString();
            String nameEn = this.etNameEn.getText().toString();
            String phoneNumber = this.etPhoneNumber.getText().toString();
            // The local record is updated before the server call, so the edits stay on the device
            // even if the request fails.
            if (this.userModel != null) {
                this.userModel.setNameAr(nameAr);
                this.userModel.setNameEn(nameEn);
                this.userModel.setPhoneNumber(phoneNumber);
                this.userRepository.update(this.userModel);
            }
            postDataToServer(nameAr, nameEn, phoneNumber);
        } catch (Exception e) {
            Helper.reportException(e, this.userModel);
            Log.e(TAG, "initFields: ", e);
        }
    }

    private void postDataToServer(String nameAr, String nameEn, String phoneNumber) {
        try {
            if (this.progressDialog != null) {
                this.progressDialog.show();
            }
            final Map<String, String> params = new HashMap<>();
            // Concatenating with an empty string turns a null token into the text "null" instead
            // of a null map value.
            params.put("token", "" + this.userModel.getToken());
            params.put("nameAr", nameAr);
            params.put("nameEn", nameEn);
            params.put("phoneNumber", phoneNumber);
            StringRequest request = new StringRequest(Request.Method.POST, this.userModel.getBaseUrl() + "mobile/driver_api/save_driver_info", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    DataResponse deserializeResponse = new ResponseDeserializer().deserializeResponse(response);
                    // Comparing with "OK" as the receiver tolerates a null status. A reply that is
                    // neither OK nor carries a message only dismisses the dialog.
                    if (deserializeResponse != null && "OK".equals(deserializeResponse.getStatus())) {
                        ConfirmationActivity.this.navigateToNavigationDrawerActivity();
                    } else if (deserializeResponse != null && deserializeResponse.getMessage() != null) {
                        ConfirmationActivity.this.mToast = Helper.showToast(ConfirmationActivity.this.mToast, ConfirmationActivity.this.getApplicationContext(), deserializeResponse.getMessage(), Toast.LENGTH_LONG);
                    }
                    // Dismissing after the activity is destroyed would touch a dead window, hence the
                    // isDestroyed check; a finishing activity still has its window.
                    if (ConfirmationActivity.this.progressDialog != null && !ConfirmationActivity.this.isDestroyed()) {
                        ConfirmationActivity.this.progressDialog.dismiss();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    try {
                        Log.w("VolleyHelper: ", volleyError);
                        // A network error dismisses the dialog and only logs; the user sees no
                        // message.
                        if (ConfirmationActivity.this.progressDialog != null) {
                            ConfirmationActivity.this.progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        Helper.reportException(e, ConfirmationActivity.this.userModel);
                        volleyError.printStackTrace();
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    return params;
                }
            };
            // 60-second timeout, one retry, backoff multiplier 1.0.
            request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
            RequestQueue.getInstance(this).addToRequestQueue(request);
        } catch (Exception e) {
            Helper.reportException(e, this.userModel);
            Log.w("VolleyHelper: ", e);
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }
        }
    }

    private void navigateToNavigationDrawerActivity() {
        Intent intent = new Intent(this, NavigationDrawerActivity.class);
        // CLEAR_TOP removes activities above an existing instance of the drawer, and finish drops
        // this screen from the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View view) {
        // Only the confirm button is wired to this listener; the keyboard is hidden before the
        // data is read and sent.
        if (view.getId() == R.id.btn_confirm) {
            Helper.hideSoftKeyboard(this, view);
            confirmData();
        }
    }
}
