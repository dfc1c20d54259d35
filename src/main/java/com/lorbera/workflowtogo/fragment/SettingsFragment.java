/*
 * Runs the settings screen, where the user picks an active organization and role, edits the owner
 * name and email sent with the device info, removes organizations from this device and turns the
 * Podio integration on or off. Data comes from WorkflowToGoAPI through AsyncTask subclasses, or
 * from the Utils cache. Each result is parsed into the mOrganizations, mRoles or integrations
 * list, wrapped in SettingsPanelViewItem lists and handed to SettingsPanelView adapters. Choices
 * are saved in shared preferences under keys such as currently_used_uoid and currently_used_rid,
 * and static REFRESH flags on WorkflowToGoMenuFragment are raised after changes. While a first-run
 * Walkthrough exists, its step id decides which panels react: step 1 for organizations, step 2 for
 * roles, and step 3 once roles are touched.
 */
package com.lorbera.workflowtogo.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.lorbera.lib.fmabs.slidingmenu.lib.SlidingMenu;
import com.lorbera.workflowtogo.MainActivity;
import com.lorbera.workflowtogo.model.DeviceInfo;
import com.lorbera.workflowtogo.model.Integration;
import com.lorbera.workflowtogo.model.Organization;
import com.lorbera.workflowtogo.model.Role;
import com.lorbera.workflowtogo.model.SettingsPanelViewItem;
import com.lorbera.workflowtogo.model.UpdateDevice;
import com.lorbera.workflowtogo.podio.PodioExtended;
import com.lorbera.workflowtogo.utils.Constants;
import com.lorbera.workflowtogo.utils.NetworkChangeReceiver;
import com.lorbera.workflowtogo.utils.PodioUtils;
import com.lorbera.workflowtogo.utils.ResponseParser;
import com.lorbera.workflowtogo.utils.Utils;
import com.lorbera.workflowtogo.utils.Walkthrough;
import com.lorbera.workflowtogo.utils.WorkflowToGoAPI;
import com.lorbera.workflowtogo.view.IntegrationsPanelViewAdapter;
import com.lorbera.workflowtogo.view.RegisterView;
import com.lorbera.workflowtogo.view.RolesPanelViewAdapter;
import com.lorbera.workflowtogo.view.SettingsPanelView;
import com.lorbera.workflowtogo.view.SettingsPanelViewAdpater;
import com.lorbera.workflowtogo.view.TourView;
import com.lorbera.workflowtogo.workflowtogo;

import eu.newish.workflowtogo.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * 
 * User settings and preferences
 * 
 */

public class SettingsFragment extends SherlockFragment implements View.OnClickListener, View.OnTouchListener, SettingsPanelView.OnSettingsPannelViewItemClickListener, SlidingMenu.OnClosedListener {

    /**
     * Set in onAttach; switchFragment and onClosed use it to reach MainActivity and its fragment
     * manager.
     */
    private FragmentActivity parentActivity;
    /**
     * Set only when the host is MainActivity; the walkthrough disables sliding through it at step
     * 1 and turns sliding back on when a role is picked.
     */
    private SlidingMenu smInstance;

    /**
     * Null or empty until a load succeeds; 204 and 401 responses set it back to null.
     * deleteOrganization edits it in place and then writes it back to the organizations cache.
     */
    private ArrayList<Organization> mOrganizations = null;
    /**
     * Roles of the active organization, indexed by the saved spinner position. setActiveRole and
     * AsyncRolesChecker both index it by that position.
     */
    private ArrayList<Role> mRoles = null;
    /**
     * Replaced on each AsyncIntegrationsLoader run and set to null on any response that is not a
     * JSON body.
     */
    private ArrayList<Integration> integrations = null;

    private SettingsPanelView mOrganizationsListView;
    /**
     * Rebuilt from mOrganizations on each call; when mOrganizations is null the rebuild is skipped
     * and the previous list stays.
     */
    private ArrayList<SettingsPanelViewItem> mOLVAdapterData;
    private SettingsPanelViewAdpater mOrganizationsListViewAdapter;

    private SettingsPanelView mDeviceInfoView;
    /**
     * Always three rows: index 0 owner, 1 email, 2 udid. updateUserInfoFields and the edit dialog
     * write rows 0 and 1 directly by index.
     */
    private ArrayList<SettingsPanelViewItem> mDIVAdapterData;
    private SettingsPanelViewAdpater mDeviceInfoViewAdapter;

    private SettingsPanelView mRolesListView;
    private ArrayList<SettingsPanelViewItem> mRolesAdapterData;
    private RolesPanelViewAdapter mRolesListViewAdapter;

    private View integrationsContainer;
    private SettingsPanelView integrationsListView;
    private ArrayList<SettingsPanelViewItem> integrationsAdapterData;
    private IntegrationsPanelViewAdapter integrationsListViewAdapter;

    /**
     * Non-null only while the first-run walkthrough runs; it is set to null when a role is picked,
     * which also allows adding and deleting organizations again.
     */
    private Walkthrough mWalkthrough;
    /**
     * First integration of type Podio from the latest successful integrations load; the Podio
     * login and logout callbacks read it.
     */
    private Integration podioIntegration = null;

    /**
     * Switches the content through the hosting MainActivity.
     */
    private void switchFragment(Fragment fragment, String fragmentTitle, boolean show) {
        // Content can only be switched when the host is MainActivity; otherwise the call does
        // nothing.
        if (parentActivity != null) {
            if (parentActivity instanceof MainActivity) {
                ((MainActivity) parentActivity).switchContent(fragment, fragmentTitle, show);
            }
        }
    }

    /**
     * Wraps each organization in a panel item. For the one whose id matches the stored active
     * uoid, it also pushes owner and email into the device info rows, passing refresh on as the
     * update flag of updateUserInfoFields.
     */
    private void prepareOrganizationsListViewAdapterData(boolean refresh) {
        if (mOrganizations != null) {

            mOLVAdapterData = new ArrayList<SettingsPanelViewItem>();

            for (Organization o : mOrganizations) {

                // Only the organization matching the stored active uoid changes the owner and
                // email rows; if none matches, the rows keep their values.
                if (o.mId == Utils.getUoid(getActivity())) {
                    updateUserInfoFields(o.mOwner, o.mEmail, refresh);
                }

                SettingsPanelViewItem item = new SettingsPanelViewItem();
                item.mode = 0;
                item.data = o;

                mOLVAdapterData.add(item);
            }
        }
    }

    private void prepareDeviceInfoViewAdapterData() {
        mDIVAdapterData = new ArrayList<SettingsPanelViewItem>();

        // Row order matters: owner is row 0 and email row 1, and a click opens the edit dialog
        // only for those two positions, so the udid row stays read-only.
        mDIVAdapterData.add(new SettingsPanelViewItem(3, getResources().getString(R.string.wtg_string13) + ":", Utils.getStringFromSPreffs(getActivity(), "owner")));
        mDIVAdapterData.add(new SettingsPanelViewItem(3, "Email:", Utils.getStringFromSPreffs(getActivity(), "email")));
        mDIVAdapterData.add(new SettingsPanelViewItem(3, "Udid:", Utils.getUdid(getActivity())));
    }

    /**
     * A null mRoles gives an empty list, so the roles panel is cleared, unlike the organizations
     * panel.
     */
    private void prepareRolesViewAdapterData() {

        mRolesAdapterData = new ArrayList<SettingsPanelViewItem>();

        if (mRoles != null) {
            for (Role role : mRoles) {

                SettingsPanelViewItem item = new SettingsPanelViewItem();
                item.mode = 0;
                item.data = role;

                mRolesAdapterData.add(item);
            }
        }
    }

    /**
     * Only Podio items get an enabled state, taken from the stored Podio flag; other integrations
     * keep the item's default.
     */
    private void prepareIntegrationsViewAdapterData() {

        integrationsAdapterData = new ArrayList<SettingsPanelViewItem>();

        if (integrations != null) {

            for (Integration i : integrations) {
                SettingsPanelViewItem item = new SettingsPanelViewItem();
                item.data = i;

                if (Constants.PODIO_INTEGRATION_NAME.equals(i.type)) {
                    item.enabled = Utils.getPodioEnabled(workflowtogo.getInstance());
                }

                integrationsAdapterData.add(item);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Needed for onCreateOptionsMenu to be called, which adds the add-organization action.
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_settings, null);

        mOrganizationsListView = (SettingsPanelView) view.findViewById(R.id.spv_settings_organizations_list);
        mOrganizationsListView.setOnSettingsPanelViewItemClickListener(this);
        mRolesListView = (SettingsPanelView) view.findViewById(R.id.spinner_settings_roles);
        mRolesListView.setOnSettingsPanelViewItemClickListener(this);

        // The device info rows must exist before any organization load, because loading calls
        // updateUserInfoFields, which writes rows 0 and 1 of mDIVAdapterData.
        prepareDeviceInfoViewAdapterData();

        mDeviceInfoView = (SettingsPanelView) view.findViewById(R.id.spv_settings_device_info);
        mDeviceInfoViewAdapter = new SettingsPanelViewAdpater(getActivity(), mDIVAdapterData, this);
        mDeviceInfoView.setData(mDeviceInfoViewAdapter);
        mDeviceInfoView.setOnSettingsPanelViewItemClickListener(this);

        integrationsContainer = view.findViewById(R.id.settings_integrations_container);
        integrationsListView = (SettingsPanelView) view.findViewById(R.id.spv_settings_integrations);
        integrationsListView.setOnSettingsPanelViewItemClickListener(this);

        // The walkthrough object is created only on first run; while it exists it blocks adding
        // and deleting organizations and limits which panels respond.
        if (!Utils.getBooleanFromSPreffs(getActivity(), "isWalkthroughComplete")) {
            mWalkthrough = new Walkthrough(getActivity());
        }

        // Cache first: the network is asked only when the cache holds no organizations, and with
        // no network an error dialog is shown instead.
        if (!loadOrganizationsFromCache()) {
            if (Utils.isConnectionWithNetwork(getActivity())) {
                new AsyncOrganizationsLoader().execute();
            } else {
                Utils.showAlertDialog(getActivity(), R.string.wtg_alert_dialog_error_title, R.string.wtg_alert_dialog_no_network_conn_message);
            }
        }

        // Integrations are always fetched from the server, whatever the organization cache holds.
        new AsyncIntegrationsLoader().execute();

        // Roles load only after the device has been unlocked for some organization, posted 300 ms
        // later on the main thread. Passing -1, -1 tells AsyncRolesLoader that a 401 should only
        // clear the roles.
        if (Utils.isDeviceUnlocked(getActivity())) {
            Handler h = new Handler();
            h.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (Utils.isConnectionWithNetwork(getActivity())) {
                        new AsyncRolesLoader(-1, -1).execute();
                    } else {
                        loadRolesFromCache();
                    }
                }
            }, 300);
        }

        // Registers for the sliding menu closing so that onClosed can swap in the scanner.
        if (getActivity() instanceof MainActivity) {
            MainActivity ma = (MainActivity) getActivity();

            smInstance = ma.getSlidingMenu();
            smInstance.setOnClosedListener(this);

        }

        return view;
    }

    /**
     * Returns true only when the cached organizations parse into a non-empty list. The panel is
     * then built with refresh false, so in-memory organization data is not rewritten.
     */
    private boolean loadOrganizationsFromCache() {

        boolean loaded = false;

        mOrganizations = ResponseParser.parseOrganizationResponse(Utils.getFromCache("organizations"));

        if (mOrganizations != null) {
            if (mOrganizations.size() > 0) {
                initializeOrganizationsViewObjects(false);
                loaded = true;
            }
        }

        return loaded;
    }

    /**
     * Same contract as loadOrganizationsFromCache, with the cache key built by
     * Utils.generateResourceName; on false the roles panel is left as it was.
     */
    private boolean loadRolesFromCache() {

        boolean loaded = false;

        mRoles = ResponseParser.parseRoleResponse(Utils.getFromCache(Utils.generateResourceName(getActivity(), "roles", false)));

        if (mRoles != null) {
            if (mRoles.size() > 0) {
                initializeRolesViewObjects();
                loaded = true;
            }
        }

        return loaded;
    }

    /**
     * Rebuilds the organization adapter. At walkthrough step 1 it waits 300 ms, anchors the first
     * hint on the panel's last child, and disables the home button and the sliding menu so the
     * user can only pick an organization.
     */
    private void initializeOrganizationsViewObjects(boolean refreshUserInfo) {

        prepareOrganizationsListViewAdapterData(refreshUserInfo);

        mOrganizationsListViewAdapter = new SettingsPanelViewAdpater(getActivity(), mOLVAdapterData, this);
        mOrganizationsListView.setData(mOrganizationsListViewAdapter);

        if (mWalkthrough != null) {
            Handler h = new Handler();
            if (mWalkthrough.getStepId() == 1) {
                h.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mWalkthrough.createStep(1, mOrganizationsListView.getChildAt(mOrganizationsListView.getChildCount() - 1), 0);
                        getSherlockActivity().getSupportActionBar().setHomeButtonEnabled(false);
                        smInstance.setSlidingEnabled(false);
                    }
                }, 300);
            }
        }
    }

    /**
     * Called after every roles load, from cache or from the network, to rebuild the panel and
     * restore the active role.
     */
    private void initializeRolesViewObjects() {

        prepareRolesViewAdapterData();

        mRolesListViewAdapter = new RolesPanelViewAdapter(getActivity(), mRolesAdapterData);
        mRolesListView.setData(mRolesListViewAdapter);

        if (mRoles != null) {
            // During walkthrough steps 1 and 2, a single role is picked automatically by
            // simulating a click at position 0, which also ends the walkthrough; with several
            // roles the user must choose.
            if (null != mWalkthrough && (mWalkthrough.getStepId() == 1 || mWalkthrough.getStepId() == 2)) {
                if (mRoles.size() == 1) {
                    onSettingsPanelViewItemClicked(mRolesListView, null, 0, 0);
                }
            } else {
                // Outside the walkthrough the saved position is applied again, where -1 means none
                // saved and falls back to the first role.
                int savedSpinnerPos = Utils.getRolePosition(getActivity());
                if (savedSpinnerPos == -1) {
                    setActiveRole(0);
                } else {
                    setActiveRole(savedSpinnerPos);
                }
            }
        }
    }

    private void initializeIntegrationsViewObjects() {

        prepareIntegrationsViewAdapterData();

        integrationsListViewAdapter = new IntegrationsPanelViewAdapter(getActivity(), integrationsAdapterData);
        integrationsListView.setData(integrationsListViewAdapter);

        // The whole integrations section is hidden when there is nothing to show.
        if (integrations != null && integrations.size() != 0) {
            integrationsContainer.setVisibility(View.VISIBLE);
        } else {
            integrationsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Saves the id, name and avatar file name of the chosen organization, then reloads its roles
     * and raises REFRESH_TOGOS.
     */
    private void setActiveOrganization(Organization organization) {
        Utils.putValueToSPreffs(getActivity(), "currently_used_uoid", organization.mId);
        Utils.putValueToSPreffs(getActivity(), "currently_used_org", organization.mName);
        // The avatar file name is the URL text after its last question mark plus .png, so a URL
        // ending in ?42 gives 42.png. With no question mark, lastIndexOf returns -1 and the whole
        // URL gets .png appended.
        Utils.putValueToSPreffs(getActivity(), "currently_used_avatar", organization.mAvatar.mUrl.substring(organization.mAvatar.mUrl.lastIndexOf("?") + 1) + ".png");

        // Position of the organization in mOrganizations, handed to AsyncRolesLoader so that a 401
        // can remove that entry; it stays -1 if the id is not found.
        int orgPos = -1;
        for (int i = 0; i < mOrganizations.size(); i++) {
            if (mOrganizations.get(i).mId == organization.mId) {
                orgPos = i;
                break;
            }
        }
        if (Utils.isConnectionWithNetwork(getActivity())) {
            // Passing the saved role position marks this as an organization switch: on a 401 the
            // loader deletes the organization at orgPos instead of only clearing roles, unless the
            // saved position is -1.
            new AsyncRolesLoader(Utils.getRolePosition(getActivity()), orgPos).execute();
        } else {
            loadRolesFromCache();
        }

        WorkflowToGoMenuFragment.REFRESH_TOGOS = true;
    }

    /**
     * Saves the position plus the role's id and name, refreshes the panel and raises
     * REFRESH_OWNER; does nothing while no roles are loaded.
     */
    private void setActiveRole(int posInSpinner) {
        if (mRoles != null) {

            // Positions past the end fall back to the first role: with 3 roles, a saved position
            // of 5 becomes 0.
            if (posInSpinner > mRoles.size() - 1) {
                posInSpinner = 0;
            }

            Utils.setRolePosition(getActivity(), posInSpinner);
            if (mRoles != null) {
                Utils.putValueToSPreffs(getActivity(), "currently_used_rid", mRoles.get(posInSpinner).mId);
                Utils.putValueToSPreffs(getActivity(), "currently_used_role", mRoles.get(posInSpinner).mRole);
            }

            mRolesListView.refreshView();

            WorkflowToGoMenuFragment.REFRESH_OWNER = true;
        }
    }

    // ////////////////////////////////////////////////////////////////////////////
    // //// UI
    // ////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Inflates the settings menu, which holds the add_new_organization action handled below.
        inflater.inflate(R.menu.settings, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.add_new_organization:

                // Ignored during the walkthrough. RegisterView's static mode flag is set before
                // launch, and request code 1 routes the result back to onActivityResult.
                if (mWalkthrough == null) {
                    RegisterView.ADD_NEW_ORGANIZATION_MODE = true;
                    startActivityForResult(new Intent(getActivity(), RegisterView.class), Constants.ADD_NEW_ORGANIZATION_REQUEST);
                }
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            // Request code 1 is the add-organization flow; only RESULT_OK triggers a reload from
            // the server.
            case Constants.ADD_NEW_ORGANIZATION_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    /**
                     * After adding a new organization we should update
                     * organizations list
                     */
                    new AsyncOrganizationsLoader().execute();
                }
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Any touch moves an active walkthrough to step 3. It returns true, consuming the touch, only
     * when exactly one role is loaded; with several roles, or when there are no roles outside the
     * walkthrough, it returns false.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        boolean handled = false;

        if (mWalkthrough != null) {
            if (mWalkthrough.getStepId() != 3) {

                mWalkthrough.dismissQuickAction();
                mWalkthrough.setStepId(3);
            } else if (mRoles == null) {
                return handled;
            }
        } else if (mRoles == null) {
            return handled;
        }

        handled = mRoles.size() == 1 ? true : false;

        return handled;
    }

    /**
     * The edit-mode icon carries its list position as an Integer tag; tapping it asks to delete
     * that organization, except during walkthrough steps 1 and 2.
     */
    @Override
    public void onClick(View v) {

        int position = -1;

        switch (v.getId()) {
            case R.id.iv_sett_page_item_edit_mode:
                if (mWalkthrough != null && (mWalkthrough.getStepId() == 1 || mWalkthrough.getStepId() == 2)) {
                    break;
                }

                position = (Integer) v.getTag();

                showDeleteOrganizationAlertDialog(position);

                break;
        }
    }

    /**
     * One handler for all four panels, which are told apart by comparing parent with each panel
     * field.
     */
    @Override
    public void onSettingsPanelViewItemClicked(ViewGroup parent, View view, int pos, long id) {

        Organization organization = null;

        if (parent.equals(mRolesListView)) {
            // Any role interaction moves the walkthrough to step 3.
            if (null != mWalkthrough) {
                if (mWalkthrough.getStepId() != 3) {
                    mWalkthrough.dismissQuickAction();
                    mWalkthrough.setStepId(3);
                } else if (mRoles == null) {
                    return;
                }
            } else if (mRoles == null) {

                return;
            }

            // The chosen role is checked against the server first, so the saved role changes only
            // when AsyncRolesChecker finishes and finds it still present.
            new AsyncRolesChecker(pos).execute();

            WorkflowToGoMenuFragment.REFRESH_TOGOS = true;

            // Picking a role ends the walkthrough: it is marked complete, navigation is turned
            // back on and the object is dropped. updateUserInfoFields then runs with the
            // completion flag set, so it asks for a missing email or name.
            if (null != mWalkthrough) {

                Utils.putValueToSPreffs(getActivity(), "isWalkthroughComplete", true);
                getSherlockActivity().getSupportActionBar().setHomeButtonEnabled(true);
                smInstance.setSlidingEnabled(true);
                mWalkthrough = null;

                String owner = Utils.getStringFromSPreffs(getActivity(), "owner");
                String email = Utils.getStringFromSPreffs(getActivity(), "email");

                updateUserInfoFields(owner, email, false);

            }

            mRolesListView.refreshView();

        } else if (parent.equals(mOrganizationsListView)) {
            // Organizations can only be picked outside the walkthrough or in its first step

            if (null != mWalkthrough && mWalkthrough.getStepId() != 1) {
                return;
            }

            // pos indexes the adapter's items, each of which wraps an Organization.
            organization = (Organization) mOrganizationsListViewAdapter.getItem(pos).data;

            updateUserInfoFields(organization.mOwner, organization.mEmail, false);

            // A blocked organization is not activated; the dialog offers a server re-check that
            // can unblock it.
            if (organization.mIsBlocked) {
                showCheckOrganizationAvailabilityDialog(organization, this);
            } else {

                // The first successful selection records that the device is unlocked, which lets
                // onCreateView load roles on later starts.
                if (!Utils.isDeviceUnlocked(getActivity())) {
                    Utils.putValueToSPreffs(getActivity(), "isDeviceUnlockedForAnyOrganization", true);
                }

                setActiveOrganization(organization);

                mOrganizationsListView.refreshView();

                // Integrations are fetched for the stored uoid, so they are reloaded after the
                // switch.
                new AsyncIntegrationsLoader().execute();

                // Walkthrough step 2 points at the roles panel.
                if (null != mWalkthrough && mWalkthrough.getStepId() == 1) {
                    mWalkthrough.dismissQuickAction();
                    mWalkthrough.createStep(2, mRolesListView, 1);
                }
            }
        } else if (parent.equals(mDeviceInfoView)) {

            // Only the owner and email rows are editable.
            if (pos == 0 || pos == 1) {
                showUpdateInfoDialog(pos);
            }
        } else if (parent.equals(integrationsListView)) {
            // Podio is the only integration that reacts to a click. The stored Podio flag picks
            // between the login and logout dialogs, and each callback sets this item's enabled
            // state and redraws the panel.
            if (Constants.PODIO_INTEGRATION_NAME.equals(((Integration) integrationsAdapterData.get(pos).data).type)) {

                if (!Utils.getPodioEnabled(getActivity())) {
                    PodioUtils.showPodioCredentialsDialog(getActivity(), podioIntegration.type, new Runnable() {

                        @Override
                        public void run() {
                            PodioUtils.loadAvailablePodioSpaces(podioIntegration);
                            integrationsAdapterData.get(pos).enabled = true;
                            integrationsListView.refreshView();
                        }
                    });
                } else {
                    PodioUtils.showPodioLogoutDialog(getActivity(), podioIntegration.type, new Runnable() {

                        @Override
                        public void run() {
                            integrationsAdapterData.get(pos).enabled = false;
                            integrationsListView.refreshView();
                        }
                    });
                }
            }
        }
    }

    /**
     * pos 0 edits the owner name and pos 1 the email; the field is prefilled from shared
     * preferences.
     */
    public void showUpdateInfoDialog(final int pos) {

        final Dialog mDialog = new Dialog(getActivity());

        mDialog.setTitle((pos == 1) ? getActivity().getString(R.string.settings_page_dialog_update_email_title) : getActivity().getString(R.string.settings_page_dialog_update_name_title));

        mDialog.setContentView(R.layout.dialog_update_info);
        mDialog.setCanceledOnTouchOutside(true);
        final EditText et = (EditText) mDialog.findViewById(R.id.sett_page_dialog_et);
        if (pos == 0) {
            String owner = Utils.getStringFromSPreffs(getActivity(), "owner");
            et.setText(owner);
        } else if (pos == 1) {
            String email = Utils.getStringFromSPreffs(getActivity(), "email");
            et.setText(email);
        }

        Button mDialogBtnOK = (Button) mDialog.findViewById(R.id.sett_page_dialog_ll_btn_done);
        mDialogBtnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String value = et.getText().toString();

                if (pos == 0) {
                    // A name needs at least two characters and must not itself be an email
                    // address; on failure the dialog stays open.
                    if (value.length() < 2 || RegisterView.validateEmail(value)) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.wtg_alert_dialog_bad_owner_message), Toast.LENGTH_LONG).show();
                        return;
                    }

                    Utils.putValueToSPreffs(getActivity(), "owner", value);
                    mDIVAdapterData.get(0).value = value;

                    WorkflowToGoMenuFragment.REFRESH_OWNER = true;

                    // Without a stored email the email dialog opens next, so the server update
                    // waits until both values exist.
                    if (Utils.getStringFromSPreffs(getActivity(), "email") == null) {
                        // If no email, show "Update Info" dialog for email
                        showUpdateInfoDialog(1);
                    } else {
                        // If there is email, update from owner pos (0)
                        new AsyncUpdate(value, mDIVAdapterData.get(1).value, Utils.getUoid(getActivity())).execute();
                    }

                } else if (pos == 1) {
                    // The server update sends the new email together with the current owner row
                    // value.
                    if (!RegisterView.validateEmail(value)) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.wtg_alert_dialog_bad_email_message), Toast.LENGTH_LONG).show();
                        return;
                    }

                    Utils.putValueToSPreffs(getActivity(), "email", value);
                    mDIVAdapterData.get(1).value = value;

                    // Update from email pos (1)
                    new AsyncUpdate(mDIVAdapterData.get(0).value, value, Utils.getUoid(getActivity())).execute();
                }

                // Reached only after valid input, since invalid input returns early and leaves the
                // dialog open.
                mDeviceInfoView.refreshView();

                mDialog.dismiss();
            }
        });

        Button mDialogBtnCancel = (Button) mDialog.findViewById(R.id.sett_page_dialog_ll_btn_cancel);
        mDialogBtnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel closes the dialog only when the stored value is already valid, so
                // cancelling cannot leave a missing or bad name or email in place.
                if (pos == 0) {
                    String owner = Utils.getStringFromSPreffs(getActivity(), "owner");
                    if (owner == null || owner.length() < 2 || RegisterView.validateEmail(owner)) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.wtg_alert_dialog_bad_owner_message), Toast.LENGTH_LONG).show();
                        return;
                    }
                } else if (pos == 1) {
                    String email = Utils.getStringFromSPreffs(getActivity(), "email");
                    if (email == null || !RegisterView.validateEmail(email)) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.wtg_alert_dialog_bad_email_message), Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                mDialog.dismiss();
            }
        });

        mDialog.show();
    }

    /**
     * Sends owner, email and a device description for organization uoid to the server, and returns
     * the HTTP status code.
     */
    private class AsyncUpdate extends AsyncTask<Void, Void, Integer> {

        private int uoid;
        private String owner;
        private String email;

        public AsyncUpdate(String owner, String email, int uoid) {
            this.owner = owner;
            this.email = email;
            this.uoid = uoid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
        @SuppressWarnings("deprecation")
        @Override
        protected Integer doInBackground(Void... params) {

            // GPS state is reported in DeviceInfo as the string true or false.
            LocationManager manager = (LocationManager) getActivity().getApplication().getSystemService(Context.LOCATION_SERVICE);

            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int width;
            int height;
            // Display.getSize exists only from API 13; older devices use the deprecated getWidth
            // and getHeight.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                display.getSize(size);
                width = size.x;
                height = size.y;
            } else {
                width = display.getWidth();
                height = display.getHeight();
            }

            DeviceInfo info = new DeviceInfo("Android", android.os.Build.VERSION.RELEASE, Build.MODEL + " (" + Build.PRODUCT + ")", width, height, manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? "true" : "false");

            // Gson serializes the UpdateDevice wrapper, with DeviceInfo inside it, as the request
            // body.
            String json = new Gson().toJson(new UpdateDevice(owner, email, info));

            return new WorkflowToGoAPI().updateUserInfo(uoid, Utils.getUdid(getActivity()), json);
        }

        @Override
        protected void onPostExecute(Integer result) {

            // On 200 the values are applied with update true, which also writes them into the
            // active organization in mOrganizations; 400 and 401 change nothing.
            if (result == 200)
                updateUserInfoFields(owner, email, true);
            else if (result == 400) {
            } else if (result == 401) {
            }

            super.onPostExecute(result);
        }

    }

    /**
     * position comes from the edit icon's tag. Confirming runs AsyncDeleteOrganization, which
     * removes the item only if the server answers 200.
     */
    private void showDeleteOrganizationAlertDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getActivity().getString(R.string.settings_page_alert_dialog_del_message)).setCancelable(true).setTitle(getActivity().getString(R.string.settings_page_alert_dialog_del_title)).setPositiveButton(getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                new AsyncDeleteOrganization(position).execute();
            }
        }).setNegativeButton(getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Runs after the item has left the adapter. It removes the organization from mOrganizations
     * and rewrites the cache, or restarts the tour when none remain; a null argument does nothing.
     */
    private void deleteOrganization(Organization organization) {
        boolean mChooseNew = false;
        if (organization != null) {

            // Deleting the active organization clears the stored uoid, name and role, so another
            // organization has to become active.
            if (organization.mId == Utils.getUoid(getActivity())) {
                mChooseNew = true;
                Utils.putValueToSPreffs(getActivity(), "currently_used_uoid", 0);
                Utils.putValueToSPreffs(getActivity(), "currently_used_org", "");
                Utils.setRolePosition(getActivity(), 0);
                Utils.putValueToSPreffs(getActivity(), "currently_used_role", "");
            }
            mOrganizations.remove(organization);

            if (mOrganizations.size() > 0) {
                if (mChooseNew) {
                    // Each remaining unblocked organization is activated in turn, so the last
                    // unblocked one in list order ends up active; each call starts its own roles
                    // load or cache read.
                    for (Organization o : mOrganizations) {
                        if (o.mId != organization.mId) {
                            if (!o.mIsBlocked) {
                                setActiveOrganization(o);
                            }
                        }
                    }
                    // Roles then come from cache, or from the network with -1, -1, so that a 401
                    // only clears them.
                    if (!loadRolesFromCache()) {
                        new AsyncRolesLoader(-1, -1).execute();
                    }
                }
                mOrganizationsListView.refreshView();

                Utils.saveToCache(new Gson().toJson(mOrganizations), "organizations");

            } else {
                // With no organizations left, the walkthrough is reset and the app returns to
                // TourView, finishing the current activity.
                Utils.putValueToSPreffs(getActivity(), "isWalkthroughComplete", false);
                Utils.putValueToSPreffs(getActivity(), "currentWalkthroughStep", -1);
                WorkflowToGoMenuFragment.REFRESH_OWNER = true;
                startActivity(new Intent(getActivity(), TourView.class));
                getActivity().finish();
            }
        }
    }

    /**
     * The refresh button fetches the organizations again through
     * AsyncCheckOrganizationAvailability; cancel just closes the dialog.
     */
    private void showCheckOrganizationAvailabilityDialog(final Organization mOrganization, View.OnClickListener mOnClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getActivity().getString(R.string.settings_page_alert_dialog_dev_blocked_message)).setCancelable(true).setTitle(getActivity().getString(R.string.settings_page_alert_dialog_dev_blocked_title)).setPositiveButton(getActivity().getString(R.string.settings_page_alert_dialog_refresh_button), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                new AsyncCheckOrganizationAvailability(mOrganization).execute();
            }
        }).setNegativeButton(getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    // ////////////////////////////////////////////////////////////////////////////
    // //// ASYNCTASK
    // ////////////////////////////////////////////////////////////////////////////
    private class AsyncOrganizationsLoader extends AsyncTask<Void, Void, String> {

        /**
         * Created in onPreExecute and dismissed in onPostExecute for every outcome.
         */
        private ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {

            // The network timer brackets the request and is stopped with the status it ended on:
            // 200, 204, 401, or 400 for a null response.
            NetworkChangeReceiver.networkTimerStart();

            mProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.wtg_string_please_wait), true, true);

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {

            WorkflowToGoAPI mWorkflowToGoAPI = new WorkflowToGoAPI();

            // Returns either a JSON body or a short status string.
            return mWorkflowToGoAPI.getOrganizations(Utils.getUdid(getActivity()));
        }

        @Override
        protected void onPostExecute(String result) {

            if (result != null) {
                // Status codes come back as three-character strings such as 204, so anything
                // longer is treated as a JSON body. A three-character string other than 204 or 401
                // leaves both the list and the timer unchanged.
                if (result.length() > 3) {
                    // Caching the json response and parsing it to the
                    // objects
                    Utils.saveToCache(result, "organizations");
                    mOrganizations = ResponseParser.parseOrganizationResponse(result);
                    // refresh true makes updateUserInfoFields also write the fresh owner and email
                    // into the matching organization entry.
                    initializeOrganizationsViewObjects(true);
                    NetworkChangeReceiver.networkTimerStop("200");
                } else if (result.equals("204")) {
                    // An empty list, not null, so the panel drops the organizations it still shows.
                    mOrganizations = new ArrayList<Organization>();
                    initializeOrganizationsViewObjects(true);
                    Toast.makeText(getActivity(), "No organizations", Toast.LENGTH_SHORT).show();
                    NetworkChangeReceiver.networkTimerStop("204");
                } else if (result.equals("401")) {
                    mOrganizations = new ArrayList<Organization>();
                    initializeOrganizationsViewObjects(true);
                    NetworkChangeReceiver.networkTimerStop("401");
                }
            } else {
                NetworkChangeReceiver.networkTimerStop("400");
            }

            mProgressDialog.dismiss();
            super.onPostExecute(result);
        }
    }

    /**
     * Fetches roles for the stored uoid and caches them; mPos and orgPos matter only when the
     * server answers 401.
     */
    private class AsyncRolesLoader extends AsyncTask<Void, Void, String> {

        private ProgressDialog mProgressDialog;
        private int mPos;
        private int orgPos;

        public AsyncRolesLoader(int mPos, int orgPos) {
            this.mPos = mPos;
            this.orgPos = orgPos;
        }

        @Override
        protected void onPreExecute() {

            mProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.wtg_string_please_wait), true, true);

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {

            WorkflowToGoAPI mWorkflowToGoAPI = new WorkflowToGoAPI();

            return mWorkflowToGoAPI.getRoles(Utils.getUoid(getActivity()), Utils.getUdid(getActivity()));
        }

        @Override
        protected void onPostExecute(String result) {

            if (result != null) {
                if (result.length() > 3) {
                    // Caching the json response and parsing it to the
                    // objects
                    Utils.saveToCache(result, Utils.generateResourceName(getActivity(), "roles", false));
                    mRoles = ResponseParser.parseRoleResponse(result);
                    initializeRolesViewObjects();
                } else if (result.equals("204")) {
                    mRoles = null;
                    initializeRolesViewObjects();
                    Toast.makeText(getActivity(), "No roles available for this organization", Toast.LENGTH_SHORT).show();
                } else if (result.equals("401")) {
                    // mPos -1 marks a plain load, which only clears the roles. Otherwise the
                    // organization at orgPos is taken out of the adapter and removed locally
                    // through deleteOrganization.
                    if (mPos == -1) {
                        mRoles = null;
                        initializeRolesViewObjects();

                    } else if (orgPos != -1) {
                        SettingsPanelViewItem item = mOrganizationsListViewAdapter.getItem(orgPos);
                        mOrganizationsListViewAdapter.remove(item);

                        Organization org = (Organization) item.data;
                        deleteOrganization(org);
                        mOrganizationsListView.refreshView();
                    }
                }
            }
            mProgressDialog.dismiss();
            super.onPostExecute(result);
        }
    }

    /**
     * Fetches the role list again without caching it, and activates the role at mPos only when a
     * role with the same id is still returned.
     */
    private class AsyncRolesChecker extends AsyncTask<Void, Void, String> {

        private ProgressDialog mProgressDialog;
        private int mPos;

        public AsyncRolesChecker(int pos) {
            this.mPos = pos;
        }

        @Override
        protected void onPreExecute() {

            mProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.wtg_string_please_wait), true, true);

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {

            WorkflowToGoAPI mWorkflowToGoAPI = new WorkflowToGoAPI();

            return mWorkflowToGoAPI.getRoles(Utils.getUoid(getActivity()), Utils.getUdid(getActivity()));
        }

        @Override
        protected void onPostExecute(String result) {

            if (result != null) {
                if (result.length() > 3) {
                    // Parsing the json response to the objects
                    final ArrayList<Role> availableRoles = ResponseParser.parseRoleResponse(result);

                    boolean isAvailable = false;
                    for (Role r : availableRoles) {
                        // mPos is the clicked roles panel position, which lines up with mRoles
                        // because the panel was built from that list in order.
                        if (r.mId == mRoles.get(mPos).mId) {
                            isAvailable = true;
                            setActiveRole(mPos);
                            break;
                        }
                    }

                    if (!isAvailable) {
                        // The toast uses the application instance as its context.
                        Toast.makeText(workflowtogo.getInstance(), R.string.role_not_available, Toast.LENGTH_LONG).show();
                    }

                }
            }
            mProgressDialog.dismiss();
            super.onPostExecute(result);
        }
    }

    /**
     * Re-checks a blocked organization; doInBackground also refreshes the organizations cache and
     * mOrganizations from the response.
     */
    private class AsyncCheckOrganizationAvailability extends AsyncTask<Void, Void, String> {

        private ProgressDialog mProgressDialog;
        private Organization mOrganization;

        public AsyncCheckOrganizationAvailability(Organization organization) {
            this.mOrganization = organization;
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.wtg_string31), true, true);

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {

            WorkflowToGoAPI mWorkflowToGoAPI = new WorkflowToGoAPI();

            String response = mWorkflowToGoAPI.getOrganizations(Utils.getUdid(getActivity()));
            if (response != null) {
                if (response.length() > 3) {
                    Utils.saveToCache(response, "organizations");
                    mOrganizations = ResponseParser.parseOrganizationResponse(response);
                    for (Organization o : mOrganizations) {
                        if (o.mId == mOrganization.mId) {
                            if (!o.mIsBlocked) {
                                // associated marks that the organization is now unblocked; any
                                // other result, including a plain JSON body, is ignored in
                                // onPostExecute.
                                response = "associated";
                                break;
                            }
                        }
                    }
                }
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {

            if (result != null) {
                if (result.equals("associated")) {

                    initializeOrganizationsViewObjects(true);

                    // The organization becomes active here only if no organization has unlocked
                    // the device yet; otherwise the user picks it again from the refreshed list.
                    if (!Utils.isDeviceUnlocked(getActivity())) {
                        Utils.putValueToSPreffs(getActivity(), "isDeviceUnlockedForAnyOrganization", true);
                        setActiveOrganization(mOrganization);
                    }

                    // Same walkthrough step as after a normal organization pick: step 2 points at
                    // the roles panel.
                    if (null != mWalkthrough && mWalkthrough.getStepId() == 1) {
                        mWalkthrough.dismissQuickAction();
                        mWalkthrough.createStep(2, mRolesListView, 1);
                    }

                }
            }

            mProgressDialog.dismiss();
            super.onPostExecute(result);
        }
    }

    /**
     * Loads integrations for the stored uoid. Every outcome rebuilds the panel and raises
     * REFRESH_INTEGRATIONS.
     */
    private class AsyncIntegrationsLoader extends AsyncTask<Void, Void, String> {

        private ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            mProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.wtg_string_please_wait), true, true);

        }

        @Override
        protected String doInBackground(Void... params) {

            WorkflowToGoAPI mWorkflowToGoAPI = new WorkflowToGoAPI();

            return mWorkflowToGoAPI.getIntegrations(Utils.getUoid(workflowtogo.getInstance()), Utils.getUdid(workflowtogo.getInstance()));
        }

        @Override
        protected void onPostExecute(String result) {

            if (result != null) {
                if (result.length() > 3) {
                    integrations = ResponseParser.parseIntegrationsList(result);
                    initializeIntegrationsViewObjects();
                    // The cache follows the list; every path without a JSON body below removes it.
                    Utils.addIntegrationsToCache(integrations);

                    for (Integration integr : integrations) {

                        // Only the first Podio integration configures PodioExtended with its
                        // client id and secret.
                        if (Constants.PODIO_INTEGRATION_NAME.equals(integr.type)) {
                            PodioExtended.setup(getActivity(), integr.clientId, integr.clientSecret);
                            podioIntegration = integr;
                            break;
                        }
                    }

                    // When Podio credentials are already held, the cached workspaces are dropped
                    // and loaded again for this integration.
                    if (workflowtogo.getPodioEmail() != null && workflowtogo.getPodioPassword() != null && podioIntegration != null) {
                        Utils.removeWorkspacesFromCache();
                        PodioUtils.loadAvailablePodioSpaces(podioIntegration);
                    }

                    WorkflowToGoMenuFragment.REFRESH_INTEGRATIONS = true;
                } else if (result.equals("204")) {
                    integrations = null;
                    initializeIntegrationsViewObjects();
                    Utils.removeIntegrationsFromCache();
                    WorkflowToGoMenuFragment.REFRESH_INTEGRATIONS = true;
                } else if (result.equals("401")) {
                    integrations = null;
                    initializeIntegrationsViewObjects();
                    Utils.removeIntegrationsFromCache();
                    Toast.makeText(getActivity(), "Not authorized", Toast.LENGTH_SHORT).show();
                    WorkflowToGoMenuFragment.REFRESH_INTEGRATIONS = true;
                } else {
                    integrations = null;
                    initializeIntegrationsViewObjects();
                    Utils.removeIntegrationsFromCache();
                    WorkflowToGoMenuFragment.REFRESH_INTEGRATIONS = true;
                }
            } else {
                integrations = null;
                initializeIntegrationsViewObjects();
                Utils.removeIntegrationsFromCache();
                WorkflowToGoMenuFragment.REFRESH_INTEGRATIONS = true;
            }

            mProgressDialog.dismiss();

        }
    }

    /**
     * Removes this device from the organization at the given adapter position. The position is
     * read twice, before the request and after it, so both reads assume the adapter has not
     * changed in between.
     */
    private class AsyncDeleteOrganization extends AsyncTask<Void, Void, Integer> {

        private ProgressDialog mProgressDialog;
        private int mPos;

        public AsyncDeleteOrganization(int mPos) {
            this.mPos = mPos;
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.wtg_string_please_wait), true, true);

            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {

            WorkflowToGoAPI mWorkflowToGoAPI = new WorkflowToGoAPI();

            SettingsPanelViewItem item = mOrganizationsListViewAdapter.getItem(mPos);
            Organization org = (Organization) item.data;

            return mWorkflowToGoAPI.deleteOrganizationDevice(org.mId, Utils.getUdid(getActivity()));
        }

        @Override
        protected void onPostExecute(Integer result) {

            if (result == 200) {

                // The item leaves the adapter first; deleteOrganization then updates
                // mOrganizations, the cache and the active organization.
                SettingsPanelViewItem item = mOrganizationsListViewAdapter.getItem(mPos);
                mOrganizationsListViewAdapter.remove(item);
                Organization org = (Organization) item.data;
                deleteOrganization(org);

                // Integrations and the togo list depend on the active organization, which
                // deleteOrganization may have changed.
                new AsyncIntegrationsLoader().execute();
                WorkflowToGoMenuFragment.REFRESH_TOGOS = true;

            } else if (result == 401) {
                // Only 401 shows a message; other failures just close the progress dialog.
                Toast.makeText(getActivity(), getResources().getString(R.string.toast_delete_org_error), Toast.LENGTH_LONG).show();
            }

            mProgressDialog.dismiss();
            super.onPostExecute(result);
        }
    }

    /**
     * Called when the sliding menu closes. If the content frame shows ScannerStartingFragment, it
     * is replaced with a ScanViewFragment titled Scanner.
     */
    @Override
    public void onClosed() {

        if (parentActivity.getSupportFragmentManager().findFragmentById(R.id.frame_content) instanceof ScannerStartingFragment) {
            switchFragment(new ScanViewFragment(), "Scanner", true);
        }
    }

    @Override
    public void onAttach(Activity activity) {

        // parentActivity is read from getActivity, not from the activity argument.
        parentActivity = getActivity();
        super.onAttach(activity);
    }

    /**
     * Shows and saves the owner and email: decodes the owner, validates both once the walkthrough
     * is complete, fills device info rows 0 and 1, saves through Utils.saveUserData and raises
     * REFRESH_OWNER. update also writes them into the active organization in mOrganizations.
     */
    private void updateUserInfoFields(String owner, String email, boolean update) {
        String UTF8Owner;

        try {
            // The owner may arrive URL-encoded, so Sales%20Team becomes Sales Team; if decoding
            // throws, the raw text is kept. A missing owner stays null.
            UTF8Owner = owner == null ? null : URLDecoder.decode(owner, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            UTF8Owner = owner;
        }
        // Owner and email are checked only after the walkthrough is complete
        if (Utils.getBooleanFromSPreffs(getActivity(), "isWalkthroughComplete")) {

            // An owner that is an email address is moved into the email field and the stored owner
            // is cleared, so the name prompt below follows.
            if (UTF8Owner != null && RegisterView.validateEmail(UTF8Owner)) {
                email = UTF8Owner;
                UTF8Owner = null;

                Utils.putValueToSPreffs(getActivity(), "owner", "");
                Utils.putValueToSPreffs(getActivity(), "email", email);
                mDIVAdapterData.get(0).value = "";
                mDIVAdapterData.get(1).value = email;
                mDeviceInfoView.refreshView();
            }

            // A missing email is asked for first, then a missing name. Both return early, so
            // nothing is saved until the dialogs finish and AsyncUpdate calls back here on 200.
            if (email == null || email.equalsIgnoreCase("")) {
                showUpdateInfoDialog(1);
                return;
            } else if (UTF8Owner == null || UTF8Owner.equalsIgnoreCase("")) {
                showUpdateInfoDialog(0);
                return;
            }
        }

        mDIVAdapterData.get(0).value = UTF8Owner;
        mDIVAdapterData.get(1).value = email;
        mDeviceInfoView.refreshView();

        if (update) {
            Utils.updateOrganizationWithID(getActivity(), mOrganizations, Utils.getUoid(getActivity()), UTF8Owner, email);
        }
        Utils.saveUserData(getActivity(), UTF8Owner, email);
        WorkflowToGoMenuFragment.REFRESH_OWNER = true;
    }
}
