/*
 * Signs a driver in. The form is checked, then the carrier code is looked up under "carriers" in
 * the Firebase Realtime Database to get that carrier's server url, and the username and password
 * are posted to that server. handleLogin starts the chain, the Firebase listener calls login, and
 * login calls postLoginDataToServer, whose Volley callbacks finish it. On an OK reply the driver
 * is stored locally and the notification token is sent. The carrier code is saved to default
 * shared preferences for the next launch, and the app moves to NavigationDrawerActivity. The form
 * values are kept in fields because the asynchronous callbacks read them after handleLogin has
 * returned.
 */
package com.zalronix.fourun_driver.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalronix.fourun_driver.R;
import com.zalronix.fourun_driver.dataSevice.RequestQueue;
import com.zalronix.fourun_driver.dataSevice.ResponseDeserializer;
import com.zalronix.fourun_driver.database.Repositories.UserRepository;
import com.zalronix.fourun_driver.interfaces.DialogCallbackInterface;
import com.zalronix.fourun_driver.models.DataResponse;
import com.zalronix.fourun_driver.models.FirebaseCarrier;
import com.zalronix.fourun_driver.models.LoginResponse;
import com.zalronix.fourun_driver.models.UserModel;
import com.zalronix.fourun_driver.utilities.Helper;
import com.zalronix.fourun_driver.utilities.TypefaceUtil;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, TextView.OnEditorActionListener {
    private static final String TAG = LoginActivity.class.getSimpleName();
    private static final int REQUEST_CODE_PERMISSIONS = 1;
    private AppCompatButton loginButton;
    private EditText etUsername;
    private EditText etCarrierCode;
    private EditText etPassword;
    /**
     * username, carrierCode and password hold the text read at the last handleLogin, so the
     * carrier code saved on success comes from this field and not from the edit text at reply
     * time.
     */
    private String username;
    private String carrierCode;
    private String password;
    private Toast mToast = null;
    /**
     * Created by Helper.getProgressDialog in login, shown when the request is queued and dismissed
     * in both Volley callbacks.
     */
    private ProgressDialog progressDialog = null;
    private FirebaseAnalytics mFirebaseAnalytics;
    private AlertDialog alertDialog = null;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Root reference of the default Firebase Realtime Database, taken when the activity object is
     * built; handleLogin reads carriers/<code> from it.
     */
    private DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();


    private ImageView ivLogo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is reported with the user stored by UserRepository and
        // logged, and the activity stays open with whatever views were set up before the failure.
        try {
            super.onCreate(savedInstanceState);
            TypefaceUtil.overrideFont(getApplicationContext(), "MONOSPACE", "fonts/Raleway-Regular.ttf");
            setContentView(R.layout.activity_login);
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            editor = preferences.edit();

            etUsername = (EditText) findViewById(R.id.input_username);
            etCarrierCode = (EditText) findViewById(R.id.input_carrier_code);
            etPassword = (EditText) findViewById(R.id.input_password);


            // Prefills the carrier code saved after the last successful login; the empty default
            // leaves the field blank on first use.
            String carrierCodeLastUsed = preferences.getString("CARRIER_CODE", "");
            etCarrierCode.setText(carrierCodeLastUsed);


            TextView copyrightFooter = (TextView) findViewById(R.id.copyright_footer);

            // A space and the current calendar year are appended after the footer's existing text.
            String copyrightYear = " " + Calendar.getInstance().get(Calendar.YEAR);
            copyrightFooter.append(copyrightYear);

            loginButton = (AppCompatButton) findViewById(R.id.btn_login);
            loginButton.setOnClickListener(this);
            // The keyboard's Done key on the password field also starts login, through
            // onEditorAction.
            etPassword.setOnEditorActionListener(this);

            if (!Helper.isGPSEnabled(LoginActivity.this)) {
                Helper.showSettingsAlert(LoginActivity.this);
            }

            Helper.ifHuaweiAlert(LoginActivity.this);
            Helper.initPermissions(this, REQUEST_CODE_PERMISSIONS);


        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(LoginActivity.this).getUser());

            Log.e(TAG, "onCreate: ", e);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_login) {
            handleLogin(v);
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (view.getId() == R.id.input_password && actionId == EditorInfo.IME_ACTION_DONE) {
            handleLogin(view);
        }

        // Returning false leaves the action unconsumed, so the system's default Done handling
        // still runs after login starts.
        return false;
    }

    /**
     * Hides the keyboard first and only shows an alert when there is no network. Otherwise it
     * reads and validates the three fields, rejects carrier codes that can't be a single database
     * key, and reads carriers/<code> once; login is called only from that read's callback.
     */
    private void handleLogin(View v) {
        Helper.hideSoftKeyboard(LoginActivity.this, v);

        if (Helper.isNetworkConnected(this)) {
            username = etUsername.getText().toString();
            password = etPassword.getText().toString();
            carrierCode = etCarrierCode.getText().toString();
            if (!validate(username, carrierCode, password)) {
                return;
            }
            // the code names one carrier under carriers, so it can't hold a path character
            if (!carrierCode.matches("[^./#$\\[\\]]+")) {
                // For example "acme" passes, while "acme.1" or "a/b" ends here with the
                // carrier-not-found toast and no database read.
                mToast = Helper.showToast(mToast, getApplicationContext(), getResources().getString(R.string.carrier_code_not_found), Toast.LENGTH_SHORT);
                return;
            }

            // A single-value listener delivers the current value once and then detaches, so each
            // login attempt makes one read.
            mDatabase.child("carriers").child(carrierCode).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A missing node, a value that throws while mapping to FirebaseCarrier and a
                    // database error each end in a toast; a carrier with a null url ends with no
                    // request at all.
                    if (dataSnapshot.exists()) {
                        try {
                            FirebaseCarrier firebaseCarrier = dataSnapshot.getValue(FirebaseCarrier.class);
                            if (firebaseCarrier != null) {

                                if (firebaseCarrier.getUrl() != null) {

                                    // Makes sure the base url ends in "/" so the endpoint path can
                                    // be appended, e.g. ".../api" becomes ".../api/" and the
                                    // request goes to ".../api/mobile/driver_api/login_driver".
                                    // The same value is later stored on the user as its base url.
                                    String url = firebaseCarrier.getUrl().endsWith("/") ? firebaseCarrier.getUrl() : firebaseCarrier.getUrl() + "/";

                                    firebaseCarrier.setUrl(url);

                                    login(username, carrierCode, password, firebaseCarrier);
                                }
                            }
                        } catch (Exception e) {
                            Helper.reportException(e);

                            mToast = Helper.showToast(mToast, getApplicationContext(), getResources().getString(R.string.carrier_code_not_found), Toast.LENGTH_SHORT);
                        }
                    } else {
                        mToast = Helper.showToast(mToast, getApplicationContext(), getResources().getString(R.string.carrier_code_not_found), Toast.LENGTH_SHORT);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    mToast = Helper.showToast(mToast, getApplicationContext(), getResources().getString(R.string.warning_server_issue), Toast.LENGTH_SHORT);
                }
            });

        } else {
            //show alert
            alertDialog = Helper.alertDialog(alertDialog, LoginActivity.this, 0, getString(R.string.warning), getString(R.string.warning_internet_connection), true, "Ok", new DialogCallbackInterface() {
                @Override
                public void run() {
                    alertDialog.cancel();
                }
            });

        }

    }

    /**
     * Checks the fields again, so a direct call with empty values stops here. It then creates the
     * progress dialog and checks the network once more, because time has passed during the
     * Firebase read.
     */
    public void login(String username, String carrierCode, String password, FirebaseCarrier firebaseCarrier) {
        try {
            if (!validate(username, carrierCode, password)) {
                return;
            }

            progressDialog = Helper.getProgressDialog(progressDialog, this, getString(R.string.authenticating));

            if (Helper.isNetworkConnected(this))
                postLoginDataToServer(username, password, firebaseCarrier);
            else {
                alertDialog = Helper.alertDialog(alertDialog, LoginActivity.this, 0, getString(R.string.warning), getString(R.string.warning_internet_connection), true, "Ok", new DialogCallbackInterface() {
                    @Override
                    public void run() {
                        alertDialog.cancel();
                    }
                });
            }

        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(LoginActivity.this).getUser());

            Log.e(TAG, "onCreate: ", e);
        }
    }

    /**
     * Checks username, carrier code and password in that order and stops at the first empty one,
     * so only that field shows an error and the fields before it have theirs cleared. For example
     * "bob", "", "x" clears the username error, sets the carrier code error, leaves the password
     * error as it was and returns false. Only a non-empty password after the other two gives true;
     * whitespace counts as content because isEmpty is used.
     */
    public boolean validate(String username, String carrierCode, String password) {
        boolean valid = false;

        if (username.isEmpty()) {
            etUsername.setError(getResources().getString(R.string.missing_username));
            return false;
        } else {
            etUsername.setError(null);
        }

        if (carrierCode.isEmpty()) {
            etCarrierCode.setError(getResources().getString(R.string.missing_carrier_code));
            return false;
        } else {
            etCarrierCode.setError(null);
        }

        if (password.isEmpty()) {
            etPassword.setError(getResources().getString(R.string.missing_password));
        } else {
            etPassword.setError(null);
            valid = true;
        }

        return valid;
    }

    /**
     * Shows the progress dialog and queues a form POST to the carrier's login endpoint on the
     * RequestQueue singleton; the outcome arrives later in onResponse or onErrorResponse, which
     * both dismiss the dialog first.
     */
    private void postLoginDataToServer(final String username, final String password, final FirebaseCarrier firebaseCarrier) {
        try {
            // isFinishing keeps the dialog from being shown or dismissed while the activity is
            // closing and its window is going away.
            if (progressDialog != null && !isFinishing()) {
                progressDialog.show();
            }
            //set string which our request is going to send
            StringRequest request = new StringRequest(Request.Method.POST, firebaseCarrier.getUrl() + "mobile/driver_api/login_driver", new Response.Listener<String>() {

                @Override
                public void onResponse(String serverResponse) {
                    try {
                        Log.d(TAG + ", response", serverResponse);

                        if (progressDialog != null && !isFinishing()) {
                            progressDialog.dismiss();
                        }

                        //handle server's response
                        DataResponse result = new ResponseDeserializer().deserializeResponse(serverResponse);

                        // ResponseDeserializer turns the body into a DataResponse. "OK" means
                        // success, "FAIL" shows the server's message when one is sent, and a null
                        // result or any other status shows the generic connection warning.
                        if (result != null && result.getStatus().equals("OK")) {
                            // The payload is written back to JSON and read again as LoginResponse
                            // so Gson maps it onto that class.
                            String payload = new Gson().toJson(result.getPayload());

                            LoginResponse loginResponse = new Gson().fromJson(payload, new TypeToken<LoginResponse>() {
                            }.getType());

                            UserModel user = loginResponse.getDriver();

                            // The carrier's normalized url and type are copied onto the driver
                            // before it is stored.
                            user.setBaseUrl(firebaseCarrier.getUrl());
                            user.setCarrierType(firebaseCarrier.getType());

                            // createUser runs before updateNotificationToken and before
                            // NavigationDrawerActivity is started; each of the two catches its own
                            // exceptions, so a failure in one doesn't stop the rest of the success
                            // path.
                            createUser(user);
                            updateNotificationToken(user);

                            Log.d(TAG, "user successfully register and data uploaded to server");
                            // commit writes synchronously, so the carrier code is saved before the
                            // activity finishes.
                            editor.putString("CARRIER_CODE", carrierCode);
                            editor.commit();

                            boolean isPlayServicesAvailable = Helper.checkPlayServices(LoginActivity.this, false);
                            mFirebaseAnalytics.setUserProperty("PlayServices", isPlayServicesAvailable ? "1" : "0");

                            Helper.logEvent(mFirebaseAnalytics, "login", null, user);

                            Intent intent = new Intent(LoginActivity.this, NavigationDrawerActivity.class);
                            startActivity(intent);
                            // Finishing removes the login screen from the back stack, so Back from
                            // the next screen doesn't return here.
                            LoginActivity.this.finish();


                        } else if (result != null && "FAIL".equals(result.getStatus())) {
                            Log.d(TAG, "login failed, " + result.getStatus());
                            if (result.getMessage() != null) {
                                mToast = Helper.showToast(mToast, LoginActivity.this, result.getMessage(), Toast.LENGTH_SHORT);
                            }
                        } else {
                            //some thing went wrong
                            Log.d(TAG, "login failed, " + (result != null ? result.getStatus() : null));
                            mToast = Helper.showToast(mToast, LoginActivity.this, getResources().getString(R.string.warning_internet_isse), Toast.LENGTH_SHORT);

                        }


                    } catch (Exception e) {
                        Helper.reportException(e, new UserRepository(LoginActivity.this).getUser());

                        Log.e(TAG, "onResponse: ", e);
                    }
                }
            }, new Response.ErrorListener() {

                // Network failures, timeouts and error status codes land here and show the
                // server-issue toast.
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        if (progressDialog != null && !isFinishing()) {
                            progressDialog.dismiss();
                        }
                        Log.w("VolleyHelper: ", error);
                        mToast = Helper.showToast(mToast, LoginActivity.this, getResources().getString(R.string.warning_server_issue), Toast.LENGTH_SHORT);
                    } catch (Exception e) {
                        Helper.reportException(e, new UserRepository(LoginActivity.this).getUser());

                        error.printStackTrace();
                    }
                }
            }) {
                //Set data to be sent to server
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();

                    params.put("username", username);
                    params.put("password", password);
                    params.put("deviceModel", Helper.getDeviceModelName());
                    params.put("isGoogleAPIAvailable", Helper.checkPlayServices(LoginActivity.this, false) ? "1" : "0");

                    return params;
                }
            };

            //set time out for request, otherwise it will take default one
            request.setRetryPolicy(new DefaultRetryPolicy(
                    60000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            //Execute the request
            RequestQueue.getInstance(this).addToRequestQueue(request);
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(LoginActivity.this).getUser());

            Log.e(TAG, "postLoginDataToServer: ", e);
        }

    }

    /**
     * Null values from getNameAr, getNameEn and getPhoneNumber become empty strings before
     * UserRepository stores the user; a failure is reported with that user and login goes on.
     */
    private void createUser(UserModel user) {
        try {
            if (user.getNameAr() == null) user.setNameAr("");
            if (user.getNameEn() == null) user.setNameEn("");
            if (user.getPhoneNumber() == null) user.setPhoneNumber("");

            //Save User into database
            UserRepository userRepository = new UserRepository(this);

            userRepository.create(user);

        } catch (Exception e) {
            Helper.reportException(e, user);
            Log.e(TAG, "createUser: ", e);
        }

    }

    /**
     * Does nothing for a null user; otherwise it reads the current Firebase instance ID token and
     * passes it with the user to Helper.sendNotificationTokenToServer, reporting any exception.
     */
    private void updateNotificationToken(UserModel user) {
        if (user != null) {

            try {
                String registrationId = FirebaseInstanceId.getInstance().getToken();

                Helper.sendNotificationTokenToServer(registrationId, LoginActivity.this, user);

            } catch (Exception e) {
                Helper.reportException(e, user);

                Log.e(TAG, "onCreate: ", e);
            }
        }
    }
}
