/*
 * Registers this device with an organization. The user enters a name, an email and a
 * four-character organization number, and the input is checked. An AsyncTask then posts a JSON
 * description of the device and user and acts on the status code it gets back. The static flags
 * are shared with the rest of the app. ADD_NEW_ORGANIZATION_MODE switches the screen to adding
 * another organization for a user who is already saved, and onDestroy clears it unless the screen
 * is only being recreated. Focus and touch listeners on the three fields scroll the form so the
 * field in use stays in view, and the tour button leaves for TourView instead.
 */
package com.lorbera.workflowtogo.view;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.lorbera.workflowtogo.MainActivity;
import com.lorbera.workflowtogo.model.Device;
import com.lorbera.workflowtogo.model.DeviceInfo;
import com.lorbera.workflowtogo.utils.Utils;
import com.lorbera.workflowtogo.utils.WorkflowToGoAPI;

import eu.newish.workflowtogo.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterView extends SherlockActivity implements View.OnClickListener, View.OnFocusChangeListener,
        View.OnTouchListener {
    private EditText etEmail, etName, etUoid;
    private Button mTakeTourButton;
    private ScrollView mScrollView;
    public static boolean AUTHENTICATION_ENABLED = true;
    public static boolean USER_LOGGED = false;

    public static final String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
    /**
     * Compiled on first use by validateEmail and kept for later calls.
     */
    public static Pattern pattern;
    public static Matcher matcher;

    /**
     * Bottom edge of the field last scrolled to; onFocusChange compares against it to choose the
     * scroll direction.
     */
    private int currentScrollOffset = 0;

    /**
     * When true, onCreate fills in name and email from saved preferences and hides the tour
     * button. A successful registration then reports RESULT_OK and finishes, instead of saving the
     * user and opening MainActivity.
     */
    public static boolean ADD_NEW_ORGANIZATION_MODE = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_register);
        super.onCreate(savedInstanceState);
        prepareView();

        if (ADD_NEW_ORGANIZATION_MODE) {
            ActionBar mActionBar = getSupportActionBar();
            mActionBar.setDisplayHomeAsUpEnabled(false);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(getResources().getString(R.string.wtg_string18));

            mTakeTourButton.setVisibility(View.GONE);

            etName.setText(Utils.getStringFromSPreffs(this, "owner"));
            etEmail.setText(Utils.getStringFromSPreffs(this, "email"));
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared so the next normal launch does not start in add-organization mode, but kept
        // while the screen is recreated, e.g. after a rotation.
        if (!isChangingConfigurations()) {
            ADD_NEW_ORGANIZATION_MODE = false;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Home closes the screen. Control then falls into default and goes on to the superclass.
        case android.R.id.home:
            finish();
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void prepareView() {
        findViewById(R.id.btn_register).setOnClickListener(this);
        mTakeTourButton = (Button) findViewById(R.id.btn_take_tour);
        mTakeTourButton.setOnClickListener(this);
        mScrollView = (ScrollView) findViewById(R.id.register_scroll_view);
        etName = (EditText) findViewById(R.id.et_name);
        etEmail = (EditText) findViewById(R.id.et_email);
        etUoid = (EditText) findViewById(R.id.et_organ_nr);
        etName.setOnFocusChangeListener(this);
        etName.setOnTouchListener(this);
        etEmail.setOnFocusChangeListener(this);
        etEmail.setOnTouchListener(this);
        etUoid.setOnFocusChangeListener(this);
        etUoid.setOnTouchListener(this);
    }

    /**
     * The checks run in order and stop at the first failure, each showing its own toast. All three
     * fields must be non-empty, then the email must match the pattern, then the organization
     * number must be exactly four characters long. Returns true only if all three pass.
     */
    private boolean verifyRegistrationData() {
        boolean registrationDataValid = false;
        if (!etEmail.getText().toString().equals("") && !etName.getText().toString().equals("") && !etUoid.getText().toString().equals("")) {
            if (validateEmail(etEmail.getText().toString())) {
                if (etUoid.getText().toString().length() == 4) {
                    registrationDataValid = true;
                } else {
                    Toast.makeText(this, getResources().getString(R.string.wtg_alert_dialog_bad_uoid_message), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.wtg_alert_dialog_bad_email_message), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.wtg_alert_dialog_empty_data_message), Toast.LENGTH_LONG).show();
        }
        return registrationDataValid;
    }

    public static boolean validateEmail(String email) {
        if (pattern == null) {
            pattern = Pattern.compile(EMAIL_PATTERN);
        }
        // matches() requires the whole string to fit the pattern, not just a part of it.
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_register:
            if (Utils.isConnectionWithNetwork(this)) {
                if (verifyRegistrationData()) {
                    // The organization number is parsed as an int only after
                    // verifyRegistrationData has accepted its length.
                    new AsyncRegister(etName.getText().toString(), etEmail.getText().toString(),
                            Integer.parseInt(etUoid.getText().toString())).execute();
                }
            } else {
                Utils.showAlertDialog(this, R.string.wtg_alert_dialog_error_title, R.string.wtg_alert_dialog_no_network_conn_message);
            }
            break;
        case R.id.btn_take_tour:
            startActivity(new Intent(this, TourView.class));
            // Finishing here takes this screen off the back stack once the tour opens.
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // Scrolls by one field height: up if the previous field's bottom was lower than this
            // one's, down otherwise. Moving from a field ending at 400 to one of height 100 ending
            // at 250 scrolls up by 100.
            mScrollView.scrollBy(0, (this.currentScrollOffset > v.getBottom()) ? -v.getHeight() : v.getHeight());
            this.currentScrollOffset = v.getBottom();
        }
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        // The touch listener is removed from all three fields, so this delayed scroll happens only
        // on the first touch into any of them.
        etName.setOnTouchListener(null);
        etEmail.setOnTouchListener(null);
        etUoid.setOnTouchListener(null);

        Handler handler = new Handler();
        // After 800 ms the form scrolls down by the touched field's height and records that
        // field's bottom for onFocusChange.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mScrollView.scrollBy(0, v.getHeight());
                currentScrollOffset = v.getBottom();
            }
        }, 800);

        // Returning false leaves the touch unconsumed, so the field still takes focus and places
        // the cursor as usual.
        return false;
    }

    /**
     * Carries the validated input into the background. The progress dialog it opens is dismissed
     * in onPostExecute whatever the outcome.
     */
    private class AsyncRegister extends AsyncTask<Void, Void, Integer> {
        private ProgressDialog mProgressDialog;
        private String owner, email;
        private int uoid;

        public AsyncRegister(String owner, String email, int uoid) {
            this.owner = owner;
            this.email = email;
            this.uoid = uoid;
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog = ProgressDialog.show(RegisterView.this, "", getResources().getString(R.string.wtg_string_please_wait), true, true);
            super.onPreExecute();
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        protected Integer doInBackground(Void... params) {
            LocationManager service = (LocationManager) getApplication().getSystemService(Context.LOCATION_SERVICE);
            WindowManager wm = (WindowManager) RegisterView.this.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();

            int screenWidth = 0, screenHeight = 0;
            // Display.getSize needs API 13; older versions use the deprecated width and height
            // getters.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                display.getSize(size);
                screenWidth = size.x;
                screenHeight = size.y;
            } else {
                screenWidth = display.getWidth();
                screenHeight = display.getHeight();
            }

            // GPS state is sent as the string "true" or "false", not as a boolean.
            DeviceInfo deviceInfo = new DeviceInfo("Android", Build.VERSION.RELEASE, Build.MODEL + " (" + Build.PRODUCT + ")", screenWidth,
                    screenHeight, (service.isProviderEnabled(LocationManager.GPS_PROVIDER)) ? "true" : "false");

            WorkflowToGoAPI api = new WorkflowToGoAPI();
            // onPostExecute treats the returned integer as an HTTP status.
            return api.postOrganizationDevice(uoid, new Gson().toJson(new Device(Utils.getUdid(RegisterView.this), owner, email, deviceInfo)));
        }

        @Override
        protected void onPostExecute(Integer result) {
            // 201 means registered. 400 and 402 each get their own message, and any other code
            // gets a generic error.
            if (result == 201) {
                if (!ADD_NEW_ORGANIZATION_MODE) {
                    // On a first registration the name and email are saved before MainActivity
                    // opens. In add-organization mode they are already saved, and only RESULT_OK
                    // is reported.
                    Utils.saveUserData(RegisterView.this, owner, email);
                    startActivity(new Intent(RegisterView.this, MainActivity.class));
                    finish();
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            } else if (result == 400) {
                Toast.makeText(RegisterView.this, getResources().getString(R.string.toast_registration_membership_not_approved), Toast.LENGTH_LONG)
                        .show();
            } else if (result == 402) {
                Toast.makeText(RegisterView.this, getResources().getString(R.string.toast_registration_payment_required), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(RegisterView.this, getResources().getString(R.string.toast_registration_error), Toast.LENGTH_LONG).show();
            }
            mProgressDialog.dismiss();
            super.onPostExecute(result);
        }
    }
}
