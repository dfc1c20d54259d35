/*
 * Shows the introductory tour pager and, each time the screen resumes, either checks the device's
 * organization membership in the background or, when Utils.generateUdid2 returns false, shows a
 * dialog offering the Wi-Fi settings. The pager reports page changes back to this activity, which
 * moves the PageCounter's highlighted element, and the register button opens RegisterView.
 * OrganizationsMembershipVerifier fetches the organization list off the UI thread and reduces it
 * to a status string. onPostExecute then turns that string into stored preferences and cache
 * updates, and for three of its outcomes it opens MainActivity and closes the tour.
 */
package com.lorbera.workflowtogo.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.lorbera.workflowtogo.MainActivity;
import com.lorbera.workflowtogo.model.Organization;
import com.lorbera.workflowtogo.utils.ResponseParser;
import com.lorbera.workflowtogo.utils.Utils;
import com.lorbera.workflowtogo.utils.WorkflowToGoAPI;

import eu.newish.workflowtogo.R;

import java.util.ArrayList;

/*
 * This TourView guides the user through introduction before using our application
 */
public class TourView extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Page indicator that onPageSelected keeps in step with the pager; it is assigned in onCreate,
     * so the page callbacks rely on onCreate having run.
     */
    private PageCounter mPageCounter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tour);
        ViewPager vp = (ViewPager) findViewById(R.id.vp_tour_view);
        vp.setAdapter(new TourViewPagerAdapter(getSupportFragmentManager()));
        // Registering the activity as the listener is what lets onPageSelected move the page
        // counter as the user swipes.
        vp.setOnPageChangeListener(this);
        mPageCounter = (PageCounter) findViewById(R.id.pc_tour_view);

        Button register = (Button) findViewById(R.id.btn_tour_register);
        register.setOnClickListener(this);
    }

    /**
     * Built on the first resume without an identifier and reused afterwards, so repeated resumes
     * do not create a second dialog.
     */
    private AlertDialog resumeDialog;

    protected void onResume() {
        // Runs on every resume, so coming back from the Wi-Fi settings screen repeats the check
        // and starts the verifier once generateUdid2 reports true.
        if (Utils.generateUdid2(this)) {
            new OrganizationsMembershipVerifier().execute();
        } else {
            if (resumeDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.tour_page_alert_dialog_no_udid_message)).setCancelable(true)
                        .setTitle(getString(R.string.tour_page_alert_dialog_no_udid_title))
                        .setPositiveButton(getString(R.string.tour_page_alert_dialog_go_to_wifi_settings),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                                    }
                                }).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                resumeDialog = builder.create();
            }
            // If the dialog is still visible when the activity resumes again, it is not shown a
            // second time.
            if (!resumeDialog.isShowing()) {
                resumeDialog.show();
            }
        }
        super.onResume();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Pager positions start at zero, so the counter receives 0 for the first of the three tour
        // pages.
        mPageCounter.setActiveElement(position);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Starts a fresh instance of this activity and closes the current one.
            case R.id.btn_take_tour:
                startActivity(new Intent(this, TourView.class));
                finish();
                break;
            // Finishing after starting RegisterView takes the tour off the back stack, so Back
            // from registration does not return here.
            case R.id.btn_tour_register:
                startActivity(new Intent(this, RegisterView.class));
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Runs the organization lookup on a background thread and hands one status string to
     * onPostExecute, which runs on the UI thread.
     */
    private class OrganizationsMembershipVerifier extends AsyncTask<Void, Void, String> {

        /**
         * Starts true and turns false only when the stored uoid matches an unblocked organization;
         * a later matching blocked entry sets it back to true, so the last matching entry in the
         * list decides.
         */
        private boolean mUoidNotExistOrBlocked = true;
        private ProgressDialog mProgressDialog;
        /**
         * Raw server response kept so onPostExecute can cache it; it is set only when the response
         * is longer than three characters.
         */
        private String mCachedOrganizations;

        protected void onPreExecute() {
            // Indeterminate, cancelable progress dialog that the end of onPostExecute dismisses
            // whatever the result.
            mProgressDialog = ProgressDialog.show(TourView.this, "", getResources()
                    .getString(R.string.wtg_string32), true, true);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            String response = new WorkflowToGoAPI().getOrganizations(Utils.getUdid(TourView.this));

            // A response of three characters or fewer, such as a bare "204", skips parsing and is
            // returned unchanged for onPostExecute to match.
            if (response != null && response.length() > 3) {
                mCachedOrganizations = response;
                ArrayList<Organization> mOrganizations = ResponseParser.parseOrganizationResponse(response);
                // Default once a list has been parsed: "200" survives only if every organization
                // is blocked or the list is empty, and any unblocked entry changes it to
                // "associated".
                response = "200";
                for (Organization o : mOrganizations) {
                    if (!o.mIsBlocked) {
                        if (Utils.getUoid(TourView.this) == o.mId) {
                            mUoidNotExistOrBlocked = false;
                        }
                        response = "associated";
                    } else {
                        if (Utils.getUoid(TourView.this) == o.mId) {
                            mUoidNotExistOrBlocked = true;
                        }
                    }
                }

                // Clears the stored organization choice when the current uoid was not found among
                // the unblocked organizations.
                if (mUoidNotExistOrBlocked) {
                    Utils.putValueToSPreffs(TourView.this, "currently_used_uoid", 0);
                }

            } else if (!Utils.isConnectionWithNetwork(TourView.this)) {
                //Offline mode
                //Check list of orgs
                ArrayList<Organization> mOrganizations = ResponseParser.parseOrganizationResponse(Utils.getFromCache("organizations"));
                // When offline, a non-empty cached list still lets the user in through the
                // "network" result; otherwise the original null or short response is returned.
                if (mOrganizations != null && mOrganizations.size() > 0)
                    response = "network";
            }
            return response;
        }

        protected void onPostExecute(String result) {

            // A null result, for example no response and no cached list, leaves the user on the
            // tour with only the progress dialog dismissed.
            if (result != null) {
                if (result.equals("associated")) {
                    Utils.putValueToSPreffs(TourView.this, "isDeviceUnlockedForAnyOrganization", true);
                    Utils.saveToCache(mCachedOrganizations, "organizations");
                    startActivity(new Intent(TourView.this, MainActivity.class));
                    finish();
                } else if (result.equals("200")) {
                    Utils.putValueToSPreffs(TourView.this, "isDeviceUnlockedForAnyOrganization", false);
                    Utils.saveToCache(mCachedOrganizations, "organizations");
                    startActivity(new Intent(TourView.this, MainActivity.class));
                    finish();
                } else if (result.equals("204")) {
                    Utils.putValueToSPreffs(TourView.this, "isDeviceUnlockedForAnyOrganization", false);
                    Utils.removeFromCache("organizations");
                    Toast.makeText(TourView.this, getResources()
                            .getString(R.string.toast_registration_no_organizations), Toast.LENGTH_LONG).show();
                }else if(result.equals("network")){
                    startActivity(new Intent(TourView.this, MainActivity.class));
                    finish();
                }

            }
            mProgressDialog.dismiss();


            super.onPostExecute(result);
        }
    }
}
