/*
 * Builds the app's sliding side menu: a fixed top list for settings and scanning, a search box
 * over published togos, and an expandable panel whose groups (beacons, all workflows, favourites,
 * history, news, Podio tasks, refresh) are added and removed as their content arrives. Background
 * tasks fetch togos, beacons and log entries through WorkflowToGoAPI, cache the responses and hand
 * the parsed lists to the initialize methods, which insert groups at positions ordered by
 * PANEL_ELEMENT_TYPE and then notify the adapter. The fragment is also an AltBeacon consumer: a
 * server beacon list starts ranging one region per beacon, and range results mark known beacons
 * active so that only those appear in the panel. Sliding menu open and close events, gated by
 * static REFRESH flags and a 12-hour timer, decide when to reload from cache or server. Choosing a
 * workflow checks its version with the server first, then shows a start dialog that switches the
 * main content to the workflow.
 */
package com.lorbera.workflowtogo.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lorbera.lib.fmabs.slidingmenu.lib.SlidingMenu;
import com.lorbera.workflowtogo.MainActivity;
import com.lorbera.workflowtogo.model.Beacon;
import com.lorbera.workflowtogo.model.ExpandListGroup;
import com.lorbera.workflowtogo.model.Integration;
import com.lorbera.workflowtogo.model.LogEntry;
import com.lorbera.workflowtogo.model.LogEntryCreate;
import com.lorbera.workflowtogo.model.MenuListItem;
import com.lorbera.workflowtogo.model.RequestQueueElement;
import com.lorbera.workflowtogo.model.Togo;
import com.lorbera.workflowtogo.model.TogoResponse;
import com.lorbera.workflowtogo.model.Workflow;
import com.lorbera.workflowtogo.model.Workspace;
import com.lorbera.workflowtogo.podio.PodioExtended;
import com.lorbera.workflowtogo.utils.Constants;
import com.lorbera.workflowtogo.utils.NetworkChangeReceiver;
import com.lorbera.workflowtogo.utils.PodioUtils;
import com.lorbera.workflowtogo.utils.ResponseParser;
import com.lorbera.workflowtogo.utils.Utils;
import com.lorbera.workflowtogo.utils.Walkthrough;
import com.lorbera.workflowtogo.utils.WorkflowToGoAPI;
import com.lorbera.workflowtogo.view.EntryView;
import com.lorbera.workflowtogo.view.ExpandListAdapter;
import com.lorbera.workflowtogo.view.MenuListAdapter;
import com.lorbera.workflowtogo.view.PodioViewTasksDialog;
import com.lorbera.workflowtogo.view.SearchListAdapter;
import com.lorbera.workflowtogo.view.StartWorkflowDialog;
import com.lorbera.workflowtogo.workflowtogo;

import eu.newish.workflowtogo.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.joda.time.DateTime;

public class WorkflowToGoMenuFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, View.OnFocusChangeListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnGroupExpandListener, ExpandableListView.OnChildClickListener, SlidingMenu.OnOpenedListener, SlidingMenu.OnClosedListener,
                                                                  ExpandableListView.OnGroupCollapseListener, BeaconConsumer {

    protected static final String             TAG                        = "MenuActivity";

    private ListView						  mMenuListUp;
    private EditText						  mEditTextSearch;
    private Button							  mCancelButton;
    private ListView						  mSearchList;
    private ExpandableListView	              mExpandableListView;
    private ExpandListAdapter				  mExpandListAdapter;
    private ArrayList<ExpandListGroup>	      mExpandListGroups;
    private SearchListAdapter				  mSearchListAdapter;
    private MenuListAdapter					  mMenuListUpAdapter;
    private ArrayList<MenuListItem>			  mMenuListItems;

    private SlidingMenu						  smInstance;
    private Walkthrough						  mWalkthrough;

    /**
     * Position of the group most recently expanded; onGroupExpand collapses it when another group
     * opens, and onGroupCollapse and onFocusChange act on it instead of on the position they are
     * handed. It starts at 0 and is not shifted when groups are inserted or removed, so it can
     * name a different group or lie past the end of the list.
     */
    private int								  mLastExpandedGroupPosition;
    /**
     * Holds the togos sorted by title after a successful load and is set to null when
     * initializeObjects gets no togos. The sort buttons in onClick read it only when the ALL group
     * exists, and initializeObjects removes ALL in the same branch that nulls this field.
     */
    private TogoResponse					  mTogoResponse;
    private ArrayList<LogEntry>               mEntriesList               = null;
    private ArrayList<Togo>                   mFavoritesTogosList        = null;

    /**
     * Counts how often onClosed has reopened the menu over the start content; the check there
     * stops at one reopen per fragment instance.
     */
    private int								  mSlidingMenuOpenCounter    = 0;

    /**
     * Static, so they outlive fragment instances; other code sets them, and onOpened reads each
     * one, reloads the matching data and clears it again.
     */
    public static boolean					  REFRESH_TOGOS              = false;
    public static boolean					  REFRESH_OWNER              = false;
    public static boolean					  REFRESH_INTEGRATIONS       = false;
    /**
     * Scan timings in milliseconds, passed to the beacon manager in setupBeaconManager; the
     * background scan period reuses the foreground value of 5000.
     */
    public static final int	                  BEACON_FOREGROUND_REFRESH_INTERVAL = 5000;
    public static final int	                  BEACON_BACKGROUND_REFRESH_INTERVAL = 10000;
    private BeaconManager					  beaconManager              = null;
    /**
     * Last beacon list received from the server. The range notifier flips isActive on these same
     * objects, and initializeBeacons rebuilds the BEACONS group from them, keeping only the active
     * ones.
     */
    private ArrayList<Beacon>			      mBeacons;

    public static final String			START_DIALOG_TAG = "start_dialog_tag";

    public static final String			PODIO_VIEW_TASKS_DIALOG_TAG = "podio_view_tasks_dialog_tag";

    /**
     * First cached integration whose type equals Constants.PODIO_INTEGRATION_NAME, or null when
     * there is none; loadIntegrations sets it, and the tasks groups and their dialog need it.
     */
    private Integration podioIntegration;
    /**
     * Cached Podio workspaces; their list order matches the order of the TASKS_ELEMENT groups,
     * which onGroupClick relies on to map a clicked group back to its workspace.
     */
    private ArrayList<Workspace> workspaces;


    /**
     * Declaration order is the display order: getInsertPos compares ordinals, and BEACONS must
     * stay first because initializeBeacons inserts it at its own ordinal.
     */
    public enum PANEL_ELEMENT_TYPE {
    	
        BEACONS,
        WORKFLOWS_DIVIDER,
        ALL,
        FAVOURITES,
        HISTORY,
        NEWS_DIVIDER,
        NEWS_ELEMENT,
        TASKS_DIVIDER,
        TASKS_ELEMENT,
        REFRESH,
    }

    /**
     * Registered on the search box in onCreateView; it sets mSearchList's visibility from the
     * result count of the adapter's filter.
     */
    private TextWatcher						  mSearchTextWatcher         = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The adapter exists only once togos have been loaded, so typing before that changes
            // nothing.
            // Filtering runs in the background; the list is shown or hidden once its result is in.
            if (mSearchListAdapter != null) {
                final String query = s.toString();
                mSearchListAdapter.getFilter().filter(query, new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                        if (count == 0) {
                            mSearchList.setVisibility(View.GONE);
                        } else if (mEditTextSearch.hasFocus()) {
                            mSearchList.setVisibility(View.VISIBLE);
                        }

                        // An empty query hides the list even when the filter returned every item,
                        // so clearing the box always closes the results.
                        if (query.equals("")) {
                            mSearchList.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void afterTextChanged(Editable s) { }
    };

    /**
     * Method that prepares data for the ExpandListAdapter.<br>
     */
    private void prepareExpandListAdapterData() {
        //GENERAL CATEGORIES - CATEGORIES
        ExpandListGroup elgFav, elgHis;
        new ExpandListGroup(PANEL_ELEMENT_TYPE.BEACONS, R.drawable.beacons_icon, "Beacons", true);
        new ExpandListGroup(PANEL_ELEMENT_TYPE.WORKFLOWS_DIVIDER, 0, "Workflows", false);
        new ExpandListGroup(PANEL_ELEMENT_TYPE.ALL, R.drawable.all_workflows_icon, getResources().getString(R.string.wtg_string05), true);
        elgFav = new ExpandListGroup(PANEL_ELEMENT_TYPE.FAVOURITES, R.drawable.favorites_icon, getResources().getString(R.string.wtg_string06), true);
        elgHis = new ExpandListGroup(PANEL_ELEMENT_TYPE.HISTORY, R.drawable.history_icon, getResources().getString(R.string.wtg_string07), true);
        new ExpandListGroup(PANEL_ELEMENT_TYPE.NEWS_DIVIDER, 0, getResources().getString(R.string.wtg_string08), false);
        new ExpandListGroup(PANEL_ELEMENT_TYPE.TASKS_DIVIDER, 0, getResources().getString(R.string.tasks), false);
        new ExpandListGroup(PANEL_ELEMENT_TYPE.REFRESH, R.drawable.refresh_icon, getResources().getString(R.string.wtg_string09), false);


        //GENERAL CATEGORIES - CONTENT
        elgFav.mTogos = mFavoritesTogosList;
        elgHis.mEntries = mEntriesList;

        // Groups are added later, as their content gets loaded
        mExpandListGroups = new ArrayList<ExpandListGroup>();
        // The panel starts with only the news divider and the news entry; every other group is
        // inserted later by getInsertPos as its data arrives. The adapter created in onCreateView
        // wraps this same list object, so later changes only need notifyDataSetChanged.
        mExpandListGroups.add(new ExpandListGroup(PANEL_ELEMENT_TYPE.NEWS_DIVIDER, 0, getResources().getString(R.string.wtg_string08), false));
        mExpandListGroups.add(new ExpandListGroup(PANEL_ELEMENT_TYPE.NEWS_ELEMENT, 0, getResources().getString(R.string.wtg_string08), false));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the beacon service binding and the Bluetooth state receiver, both taken in
        // onCreate; the beacon manager itself is the application-wide instance and stays alive.
        beaconManager.unbind(this);
        getActivity().unregisterReceiver(mReceiver);

    }

    @Override
    public void onPause() {
        // Background mode makes the manager use the background scan timings while the fragment is
        // not in the foreground; onResume switches them back.
        if (beaconManager.isBound(this)) {
            beaconManager.setBackgroundMode(true);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (beaconManager.isBound(this)) {
            beaconManager.setBackgroundMode(false);
        }
        super.onResume();
    }

    /**
     * Returns true only when the beacon manager reports Bluetooth as available. When it is off, a
     * dialog appears only if showMessage is set and the fragment is attached; setupBeaconManager
     * passes false at creation so no dialog appears then, and true from setBeacons.
     */
    private boolean verifyBluetooth(boolean showMessage) {
        try {
            if (!BeaconManager.getInstanceForApplication(workflowtogo.getInstance()).checkAvailability()) {
                if (showMessage && getActivity() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Bluetooth not enabled");
                    builder.setMessage("You could have beacons nearby - turn on bluetooth to find out.");
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    });
                    builder.show();
                }
                return false;
            }
        }
        catch (RuntimeException e) {
            // checkAvailability throws a RuntimeException on devices without Bluetooth LE; this
            // message is shown whenever the fragment is attached, whatever showMessage says, and
            // the method reports false.
            if(getActivity() != null){
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Bluetooth LE not available");
                builder.setMessage("Sorry, this device does not support Bluetooth LE.");
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
                builder.show();
            }
            return false;
        }
        return true;
    }

    /**
     * Unlike verifyBluetooth this shows nothing and does not catch the RuntimeException that
     * checkAvailability can throw; the range notifier uses it to ignore results while Bluetooth is
     * off.
     */
    private boolean checkIfBluetoothEnabled() {
        return (BeaconManager.getInstanceForApplication(workflowtogo.getInstance()).checkAvailability());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager is fetched before setupBeaconManager runs, because every beacon method in
        // this class dereferences it; a failed setup at this point is silent and is retried from
        // setBeacons.
        beaconManager = BeaconManager.getInstanceForApplication(getActivity());
        setupBeaconManager(false);

        final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Bluetooth on and off transitions reach mReceiver, which reloads beacons; onDestroy
        // unregisters it.
        getActivity().registerReceiver(mReceiver, filter);
    }

    /**
     * Binds this fragment as a beacon consumer when it is not bound yet and Bluetooth is
     * available, configuring the parser and scan timings first. It returns true when already bound
     * or when binding starts, and false when verifyBluetooth fails; onBeaconServiceConnect runs
     * once the binding completes.
     */
    private boolean setupBeaconManager(boolean showMessage) {
        if (!beaconManager.isBound(this)) {
            if (verifyBluetooth(showMessage)) {
                // The layout parser is added only while no consumer is bound to the shared
                // manager.
                if (!beaconManager.isAnyConsumerBound()) {
                    beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
                }
                beaconManager.setForegroundBetweenScanPeriod(BEACON_FOREGROUND_REFRESH_INTERVAL);
                beaconManager.setForegroundScanPeriod(BEACON_FOREGROUND_REFRESH_INTERVAL);
                beaconManager.setBackgroundBetweenScanPeriod(BEACON_BACKGROUND_REFRESH_INTERVAL);
                beaconManager.setBackgroundScanPeriod(BEACON_FOREGROUND_REFRESH_INTERVAL);
                beaconManager.bind(this);
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are wired here, but the panel groups come from prepareExpandListAdapterData and
        // the loaders; the adapter must be built after that method creates mExpandListGroups.
        View view = inflater.inflate(R.layout.fragment_workflow_menu, null);

        // Row 0 shows the owner name stored in preferences and opens settings; row 1 opens the
        // scanner. onItemClick depends on this order, and onOpened rewrites row 0's title when
        // REFRESH_OWNER is set.
        mMenuListItems = new ArrayList<MenuListItem>();
        mMenuListItems.add(new MenuListItem(R.drawable.organization_icon, Utils.getStringFromSPreffs(getActivity(), "owner")));
        mMenuListItems.add(new MenuListItem(R.drawable.scan_icon, "Scan"));
        mMenuListUpAdapter = new MenuListAdapter(workflowtogo.getInstance(), mMenuListItems);
        mMenuListUp = (ListView)	view.findViewById(R.id.list_view_menu_up);
        mMenuListUp.setAdapter(mMenuListUpAdapter);
        mMenuListUp.setOnItemClickListener(this);

        mCancelButton =				(Button)			view.findViewById(R.id.btn_menu_cancel);
        mCancelButton.setOnClickListener(this);

        mEditTextSearch =	(EditText)			view.findViewById(R.id.et_menu_search);
        mEditTextSearch.addTextChangedListener(mSearchTextWatcher);
        mEditTextSearch.setOnFocusChangeListener(this);

        mSearchList =		(ListView)			view.findViewById(R.id.list_view_search);
        mSearchList.setOnItemClickListener(this);

        prepareExpandListAdapterData();
        // Integrations must be loaded before loadWorkspaces, which reads podioIntegration to
        // decide whether any tasks groups are shown.
        loadIntegrations();

        // Without a Podio integration the cached workspaces, the in-memory Podio credentials and
        // the enabled flag are all cleared, so loadWorkspaces then removes every tasks group.
        if(podioIntegration == null){
            Utils.removeWorkspacesFromCache();
            workflowtogo.setPodioEmail(null);
            workflowtogo.setPodioPassword(null);
            Utils.setPodioEnabled(getActivity(), false);
        }

        loadWorkspaces();

        mExpandableListView = (ExpandableListView) view.findViewById(R.id.list_view_expand);
        mExpandListAdapter = new ExpandListAdapter(workflowtogo.getInstance(), mExpandListGroups, this);
        mExpandableListView.setAdapter(mExpandListAdapter);
        mExpandableListView.setOnGroupClickListener(this);
        mExpandableListView.setOnGroupExpandListener(this);
        mExpandableListView.setOnGroupCollapseListener(this);
        mExpandableListView.setOnFocusChangeListener(this);
        mExpandableListView.setOnChildClickListener(this);


        // Open and close listeners are set only when hosted by MainActivity; onOpened and onClosed
        // drive reloading, and onClosed also uses smInstance to reopen the menu.
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            smInstance = mainActivity.getSlidingMenu();
            smInstance.setOnOpenedListener(this);
            smInstance.setOnClosedListener(this);
        }

        return view;
    }

    /**
     * Rebuilds the ALL and FAVOURITES groups and the search list. A null list means no togos are
     * available: ALL is removed and search is emptied. Positions are read first; inserting ALL
     * moves FAVOURITES, whose position is then read again. Ends by reloading history entries.
     */
    private void initializeObjects(ArrayList<Togo> mTogos) {
        // Each of these lookups returns -1 when the group is absent, and -1 means create or skip
        // in every branch below.
        int allPos = getElementPos(PANEL_ELEMENT_TYPE.ALL);
        int favouritesPos = getElementPos(PANEL_ELEMENT_TYPE.FAVOURITES);
        int refreshPos = getElementPos(PANEL_ELEMENT_TYPE.REFRESH);

        if(mTogos != null){
            mTogoResponse = new TogoResponse();
            mTogoResponse.mTogos = Utils.getTogosSortedByTitle(mTogos);

            // Favourites are read from local storage for the current role id, not from the server
            // response, so they can include togos that the server list no longer returns until a
            // refresh prunes them.
            mFavoritesTogosList =Utils.getFavoritesTogosWithRoleId(workflowtogo.getInstance(), Utils.getRid(workflowtogo.getInstance()));

            // In search list must be all checkboxes in the same state like
            // them in favourites list
            Utils.replaceTogosOnList(mTogoResponse.mTogos, mFavoritesTogosList);

            mSearchListAdapter = new SearchListAdapter(workflowtogo.getInstance(), mTogoResponse.mTogos, this);
            mSearchList.setAdapter(mSearchListAdapter);

            // Insert before looking up by position; get(allPos) below assumes the group is there.
            // The insert moves the later FAVOURITES group, so its position is read again.
            if(allPos == -1){
                allPos = getInsertPos(PANEL_ELEMENT_TYPE.ALL);
                mExpandListGroups.add(allPos, new ExpandListGroup(PANEL_ELEMENT_TYPE.ALL, R.drawable.all_workflows_icon, getResources().getString(R.string.wtg_string05), true));
                favouritesPos = getElementPos(PANEL_ELEMENT_TYPE.FAVOURITES);
            }

            if(mFavoritesTogosList != null && mFavoritesTogosList.size() > 0){
                if(favouritesPos == -1){
                    favouritesPos = getInsertPos(PANEL_ELEMENT_TYPE.FAVOURITES);
                    mExpandListGroups.add(favouritesPos, new ExpandListGroup(PANEL_ELEMENT_TYPE.FAVOURITES, R.drawable.favorites_icon, getResources().getString(R.string.wtg_string06), true));
                }

                // FAVOURITES gets the same list object kept in mFavoritesTogosList, so toggling a
                // favourite later only has to edit that list.
                mExpandListGroups.get(favouritesPos).mTogos = mFavoritesTogosList;
            }else{
                if(favouritesPos != -1)
                    mExpandListGroups.remove(favouritesPos);
            }

            // ALL and the search adapter share this one sorted list; the checkboxes in both views
            // reflect the same Togo objects.
            mExpandListGroups.get(allPos).mTogos = mTogoResponse.mTogos;
        }else{
            // No togos, as after a 204 or 401 response: favourites still come from local storage,
            // ALL is removed and search gets an empty adapter.
            mTogoResponse = null;
            // FAVORITES
            mFavoritesTogosList =
                    Utils.getFavoritesTogosWithRoleId(workflowtogo.getInstance(), Utils.getRid(workflowtogo.getInstance()));
            if(mFavoritesTogosList != null && mFavoritesTogosList.size() > 0){
                if(favouritesPos == -1){
                	
                    favouritesPos = getInsertPos(PANEL_ELEMENT_TYPE.FAVOURITES);
                    mExpandListGroups.add(favouritesPos, new ExpandListGroup(PANEL_ELEMENT_TYPE.FAVOURITES, R.drawable.favorites_icon, getResources().getString(R.string.wtg_string06), true));
                }
                mExpandListGroups.get(favouritesPos).mTogos = mFavoritesTogosList;
            }else{
                if(favouritesPos != -1){
                    mExpandListGroups.remove(favouritesPos);
                }
            }

            // ALL TOGOS
            if(allPos != -1){
                mExpandListGroups.remove(allPos);
            }
            	

            // Clear ListView adapter
            mSearchListAdapter = new SearchListAdapter(workflowtogo.getInstance(), new ArrayList<Togo>(), this);
            mSearchList.setAdapter(mSearchListAdapter);
        }

        // Keep the refresh element at the end of the list
        if(mExpandListGroups.size() <= 0 || mExpandListGroups.get(mExpandListGroups.size() - 1).mId != PANEL_ELEMENT_TYPE.REFRESH){
            // REFRESH has the highest ordinal, so getInsertPos never places a group after it; this
            // branch adds REFRESH when it is missing. On the first load the panel holds only the
            // two news groups, so REFRESH is appended here as the last group.
            if(refreshPos != -1)
                mExpandListGroups.remove(refreshPos);

            mExpandListGroups.add(new ExpandListGroup(PANEL_ELEMENT_TYPE.REFRESH, R.drawable.refresh_icon, getResources().getString(R.string.wtg_string09), false));
        }

        mExpandListAdapter.notifyDataSetChanged();

        // Every rebuild of the togo groups also reloads the history entries, which calls
        // initializeEntries on completion.
        new AsyncEntriesLoader(workflowtogo.getInstance()).execute();
    }

    /**
     * Adds, refreshes or removes the BEACONS group from the given list, keeping only beacons
     * marked active by the range notifier. A null or empty list removes the group outright. Each
     * call builds a new child list, so a beacon that went out of range disappears on the next
     * call.
     */
    private void initializeBeacons(ArrayList<Beacon> beacons) {
        if (beacons == null || beacons.size() == 0) {
            for (int i = 0; i < mExpandListGroups.size(); i++) {
                if (mExpandListGroups.get(i).mId == PANEL_ELEMENT_TYPE.BEACONS) {
                    mExpandListGroups.remove(i);
                    collapseAll();
                    mExpandListAdapter.notifyDataSetChanged();
                }
            }
        } else {
            ExpandListGroup beaconsGroup = null;
            int beaconsPos = getElementPos(PANEL_ELEMENT_TYPE.BEACONS);

            // An existing group is reused in place, so only its child list changes and its
            // position stays the same.
            if(beaconsPos == -1){
                beaconsGroup = new ExpandListGroup(PANEL_ELEMENT_TYPE.BEACONS, R.drawable.beacons_icon, "Beacons", true);
            }else{
                beaconsGroup = mExpandListGroups.get(beaconsPos);
            }
            beaconsGroup.mBeacons = new ArrayList<Beacon>();

            for (int i = 0; i < beacons.size(); i++) {
                Beacon beacon = beacons.get(i);
                if (beacon.isActive) {
                    beaconsGroup.mBeacons.add(beacon);
                }
            }

            if (beaconsGroup.mBeacons.size() != 0 && beaconsPos == -1) { // add only if active beacon(s) available
                // Index 0 is BEACONS' own ordinal, which puts the group first, as the enum order
                // requires; it is inserted only when at least one beacon is active.
                mExpandListGroups.add(PANEL_ELEMENT_TYPE.BEACONS.ordinal(), beaconsGroup);
                collapseAll();
            }else if(beaconsGroup.mBeacons.size() == 0 && beaconsPos != -1 && mExpandListGroups.get(beaconsPos).mId == PANEL_ELEMENT_TYPE.BEACONS){
                mExpandListGroups.remove(beaconsPos);
                collapseAll();
            }

            mExpandListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Iterates over the adapter's group count, so it covers the same groups the ExpandableListView
     * shows.
     */
    private void collapseAll(){
        int groupCount = mExpandListAdapter.getGroupCount();

        for (int i = 0; i < groupCount; i++) {
            if (mExpandableListView.isGroupExpanded(i)) {
                mExpandableListView.collapseGroup(i);
            }
        }
    }

    /**
     * Same as collapseAll but leaves ALL open; performActionOnFavoritesList calls it before
     * removing an empty FAVOURITES group.
     */
    private void collapseAllButAllTab(){
        int groupCount = mExpandListAdapter.getGroupCount();

        for (int i = 0; i < groupCount; i++) {
            if (mExpandableListView.isGroupExpanded(i) && mExpandListGroups.get(i).mId != PANEL_ELEMENT_TYPE.ALL) {
                mExpandableListView.collapseGroup(i);
            }
        }
    }

    /**
     * Shows HISTORY with the given entries when there are any, creating the group at its ordinal
     * position when needed, and removes the group when the list is null or empty. The panel group
     * gets the loader's list, while mEntriesList is reloaded separately from Utils.
     */
    private void initializeEntries(ArrayList<LogEntry> mEntries) {
        int entriesPos = getElementPos(PANEL_ELEMENT_TYPE.HISTORY);

        if(mEntries != null && mEntries.size() > 0){
            if(entriesPos == -1){
                entriesPos = getInsertPos(PANEL_ELEMENT_TYPE.HISTORY);
                mExpandListGroups.add(entriesPos, new ExpandListGroup(PANEL_ELEMENT_TYPE.HISTORY, R.drawable.history_icon, getResources().getString(R.string.wtg_string07), true));
            }
            mEntriesList = Utils.getEntriesList(workflowtogo.getInstance());
            mExpandListGroups.get(entriesPos).mEntries = mEntries;
        }else{
            if(entriesPos != -1)
                mExpandListGroups.remove(entriesPos);
        }
        mExpandListAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the togo and beacon groups from cached responses, calling each initializer only
     * when its cached list is non-empty. It returns true only when both lists are non-empty; for
     * example cached togos with no cached beacons give false, and onOpened and onClosed then start
     * a full togo download.
     */
    private boolean loadContentFromCache() {
        boolean success = true;

        String response = Utils.getFromCache(Utils.generateResourceName(getActivity(), "togos", true));
        ArrayList<Togo> togos = ResponseParser.parseTogosList(response);

        if (togos != null && togos.size() > 0) {
            initializeObjects(togos);
        }

        response = Utils.getFromCache(Utils.generateResourceName(getActivity(), "beacons", true));
        ArrayList<Beacon> beacons = ResponseParser.parseBeaconsList(response);

        if (beacons != null && beacons.size() > 0) {
            initializeBeacons(beacons);
        }

        if(beacons == null || togos == null || beacons.size() <= 0 || togos.size() <= 0){
            success = false;
        }

        return success;
    }

    /**
     * True when at least 12 hours, 43,200,000 ms, have passed since the time saved after the last
     * successful togo load. For example a load saved 13 hours ago gives true and the caller starts
     * a refresh-mode download.
     */
    private boolean isTimeForRefresh() {
        long timestamp = Utils.getLongFromSPreffs(workflowtogo.getInstance(), Utils.generateResourceName(workflowtogo.getInstance(), "lastDataRefreshTime", true));

        if (System.currentTimeMillis() - timestamp >= 12 * 60 * 60 * 1000) { // 12hours
            return true;
        }

        return false;
    }

    /**
     * Builds the log entry record, tagged with the beacon or with the source "togo", then switches
     * the main content to WorkflowToGoStartContent with a back stack entry before calling
     * prepareForDetails with that record.
     */
    private void startWorkflow(Workflow workflow, boolean isBeacon, Beacon beacon){
        LogEntryCreate le;

        if(isBeacon)
            le = new LogEntryCreate(beacon, workflow, workflowtogo.getInstance());
        else
            le = new LogEntryCreate("togo", workflow, workflowtogo.getInstance());

        Fragment fragment = WorkflowToGoStartContent.newInstance(null);
        switchFragment(fragment, getResources().getString(R.string.wtg_string01), true);
        workflow.prepareForDetails(getActivity(), le);
    }

    /**
     * Public hook for other screens to reload history; the result is applied through
     * initializeEntries.
     */
    public void updateEntries(FragmentActivity activity){
        new AsyncEntriesLoader(activity).execute();
    }

    /**
     * Picks the first cached integration whose type matches the Podio name and leaves
     * podioIntegration null when none matches.
     */
    public  void loadIntegrations(){
        // Check is Podio integration profile information stored locally
        ArrayList<Integration> integrations= Utils.getIntegrationsFromCache();
        podioIntegration = null;
        for(Integration integration : integrations){
            if(Constants.PODIO_INTEGRATION_NAME.equals(integration.type)){
                podioIntegration = integration;
                break;
            }
        }
    }

    /**
     * Shows cached workspaces as tasks groups when Podio is enabled in preferences, an integration
     * exists and the cache is non-empty; in every other case the tasks groups are removed. It does
     * not notify the adapter, so callers outside onCreateView must do so.
     */
    public void loadWorkspaces(){
        if(Utils.getPodioEnabled(getActivity()) && podioIntegration != null){
            // Check is Podio user information (email, password) stored locally
            if(workflowtogo.getPodioEmail() == null || workflowtogo.getPodioPassword() == null){
                workspaces = Utils.getWorkspacesFromCache();
                // Try to load previously saved workspaces
                if (workspaces != null && workspaces.size() > 0) {
                    showWorkspaces(workspaces);
                } else {
                    clearWorkspaces();
                }
            }else{
                workspaces = Utils.getWorkspacesFromCache();
                // Try to load previously saved workspaces
                if (workspaces != null && workspaces.size() > 0 ) {
                    showWorkspaces(workspaces);
                } else {
                    clearWorkspaces();
                }

            }
        }else{
            clearWorkspaces();
        }
    }

    /**
     * Removes all TASKS_ELEMENT groups first and then the divider, so that showWorkspaces can
     * rebuild the section from scratch; the divider is looked up after the removals because they
     * can shift its position.
     */
    public void clearWorkspaces(){
        ArrayList<ExpandListGroup> toRemove = new ArrayList<ExpandListGroup>();
        for(ExpandListGroup group : mExpandListGroups){
            if(group.mId == PANEL_ELEMENT_TYPE.TASKS_ELEMENT){
                toRemove.add(group);
            }
        }
        mExpandListGroups.removeAll(toRemove);
        int pos = getElementPos(PANEL_ELEMENT_TYPE.TASKS_DIVIDER);
        if(pos != -1)mExpandListGroups.remove(pos);

    }

    /**
     * Inserts the divider at its ordinal position and the workspaces right after it in list order.
     * For example with the divider at index 2 and three workspaces, they land at 3, 4 and 5, which
     * is the layout onGroupClick uses to map a group back to a workspace.
     */
    public void showWorkspaces(ArrayList<Workspace> workspaces){
        clearWorkspaces();
        int tasksDividerPos = getInsertPos(PANEL_ELEMENT_TYPE.TASKS_DIVIDER);
        mExpandListGroups.add(tasksDividerPos,
                new ExpandListGroup(PANEL_ELEMENT_TYPE.TASKS_DIVIDER, 0, getResources().getString(R.string.tasks), false));
        int i = 0;
        for(Workspace workspace : workspaces){
            mExpandListGroups.add(tasksDividerPos+1+i, new ExpandListGroup(PANEL_ELEMENT_TYPE.TASKS_ELEMENT,
                    R.drawable.podio_task_icon, workspace.name, false));
            i++;
        }
    }

    @Override
    public void onClick(View v) {
        // Handles the search cancel button and the favourite and sort controls inside list rows;
        // the row views carry the positions needed to find their item.
        switch (v.getId()) {
            case R.id.btn_menu_cancel: {
                // Clearing the text runs the watcher, and moving focus to the menu list makes
                // onFocusChange hide the results and the keyboard.
                mEditTextSearch.setText(null);
                mCancelButton.setVisibility(View.GONE);
                mMenuListUp.requestFocus();
                break;
            }
            case R.id.iv_list_item_expand_child_wo_favorite: {
                // The child row stores its group and child positions in view tags so this handler
                // can look up the Togo the star belongs to.
                int groupPosition = (Integer) v.getTag(R.id.expand_list_group_id);
                int childPosition = (Integer) v.getTag(R.id.expand_list_child_id);
                Togo mTogo = mExpandListAdapter.getChild(groupPosition, childPosition);
                if (mTogo != null) {
                    performActionOnFavoritesList(mTogo);
                    mExpandListAdapter.notifyDataSetChanged();
                }
                break;
            }
            case R.id.btn_list_item_expand_child_sc_title: {
                // The static flag on ExpandListAdapter tells it which sort is active; the ALL
                // group is then given a freshly sorted copy of the full togo list.
                ExpandListAdapter.areTogosSortedByKeyword = false;
                int allPos = getElementPos(PANEL_ELEMENT_TYPE.ALL);
                if(allPos != -1){
                mExpandListGroups.get(allPos).mTogos = Utils.getTogosSortedByTitle(mTogoResponse.mTogos);
                mExpandListAdapter.notifyDataSetChanged();
                }
                break;
            }
            case R.id.btn_list_item_expand_child_sc_keyword: {
                ExpandListAdapter.areTogosSortedByKeyword = true;
                int allPos = getElementPos(PANEL_ELEMENT_TYPE.ALL);
                if(allPos != -1){
                mExpandListGroups.get(allPos).mTogos =  Utils.getTogosSortedByKeyword(mTogoResponse.mTogos);
                mExpandListAdapter.notifyDataSetChanged();
                }
                break;
            }
            case R.id.iv_list_item_search_favorite: {
                // Search rows carry their adapter position as the plain view tag.
                int position = (Integer) v.getTag();
                Togo mTogo = mSearchListAdapter.getItem(position);
                performActionOnFavoritesList(mTogo);
                mSearchListAdapter.notifyDataSetChanged();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Does nothing when detached or when the host is not MainActivity; otherwise the main activity
     * swaps its content fragment.
     */
    private void switchFragment(Fragment fragment, String fragmentTitle, boolean addToBackStack) {
        if (getActivity() == null) {
            return;
        }

        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.switchContent(fragment, fragmentTitle, addToBackStack);
        } else {
            return;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // While a workflow is running in the details screen, a tap on any menu or search row
        // cancels that workflow and opens nothing.
        if (checkWorkflowStatusAndCancel(false)) {
            return;
        }

        if (parent.equals(mMenuListUp)) {
            if (position == 0) {
                // During the walkthrough, opening settings from step 0 closes the hint and
                // advances to step 1.
                if (mWalkthrough != null && mWalkthrough.getStepId() == 0) {
                    mWalkthrough.dismissQuickAction();
                    mWalkthrough.setStepId(1);
                }
                Fragment fragment = new SettingsFragment();
                switchFragment(fragment, getResources().getString(R.string.wtg_string02), true);
            } else if (position == 1) {
                Fragment fragment = new ScannerStartingFragment();
                switchFragment(fragment, getResources().getString(R.string.wtg_string03), true);
            }
        } else if (parent.equals(mSearchList)) {
            // Search results start a workflow straight away, without the version check that the
            // ALL and FAVOURITES groups run through AsyncTogoChecker.
            final Togo mTogo = mSearchListAdapter.getItem(position);

            if (mTogo != null) {
                final Workflow w = mTogo.convertToWorkflow();
                if(w != null && w.mSteps != null && w.mSteps.size() > 0){
                    // The favourites cache is rewritten on a separate thread so the dialog can
                    // open at once.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            updateTogoDateOnFavoritesList(mTogo);
                        }
                    }).start();
                    showStartWorkflowDialog(w, false, null);
                }else{
                    Toast.makeText(getActivity(), "This workflow doesn't contain any steps to display", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Losing focus resets the search UI: the results are hidden, the text is cleared and the
        // soft keyboard is closed. Gaining focus shows the cancel button unless a running workflow
        // is cancelled instead.
        if (v.getId() == R.id.et_menu_search) {
            if (!mEditTextSearch.hasFocus()) {
                mCancelButton.setVisibility(View.GONE);
                mSearchList.setVisibility(View.GONE);
                mEditTextSearch.setText(null);

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
            } else {
                if (checkWorkflowStatusAndCancel(false)) {
                    return;
                }
                mCancelButton.setVisibility(View.VISIBLE);
            }

        } else if (v.getId() == R.id.list_view_expand) {
            // Focus moving to the panel collapses the last expanded group.
            mExpandableListView.collapseGroup(mLastExpandedGroupPosition);
        }
    }

    /**
     * Returning true consumes the click so the list skips its default expand or collapse. HISTORY
     * toggles itself here without animation; REFRESH, news and tasks open other content and let
     * the click through.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        parent.requestFocus();
        boolean consumed = false;

        if (checkWorkflowStatusAndCancel(false)) {
            consumed = true;
        } else {
            switch (mExpandListGroups.get(groupPosition).mId) {
                case REFRESH: {
                    // Argument 1 selects refresh mode; togos and beacons reload side by side, each
                    // with its own progress dialog.
                    new AsyncTogosLoader().execute(1);
                    new AsyncBeaconsLoader().execute(1);
                    break;
                }
                case NEWS_ELEMENT: {
                    Fragment fragment = new NewsFragment();
                    switchFragment(fragment, getResources().getString(R.string.wtg_string08), true);
                    break;
                }
                case TASKS_ELEMENT:{
                    if(workspaces != null && workspaces.size() > 0){
                        int firstWorkspacePos = getElementPos(PANEL_ELEMENT_TYPE.TASKS_ELEMENT);
                        if(firstWorkspacePos != -1 && podioIntegration != null){
                            // The workspace index is the click position minus the first tasks
                            // group's position. For example with the first workspace group at 4, a
                            // click on group 5 opens workspaces.get(1).
                            showPodioTasksViewDialog(podioIntegration, workspaces.get(groupPosition - firstWorkspacePos));
                        }
                    }

                    break;
                }
                case HISTORY:{
                    if (!parent.isGroupExpanded(groupPosition)) {
                        parent.expandGroup(groupPosition, false);
                    } else {
                        parent.collapseGroup(groupPosition);
                    }
                    consumed = true;
                    break;
                }
                default:
                    break;
            }
        }
        return consumed;
    }

    /**
     * Only one group stays open: the previous one is collapsed. Groups that are not expandable are
     * collapsed right away, but the position is still recorded. The scroll is posted 50 ms later
     * so it runs after this expand event.
     */
    @Override
    public void onGroupExpand(int groupPosition) {
        if (groupPosition != mLastExpandedGroupPosition) {
            mExpandableListView.collapseGroup(mLastExpandedGroupPosition);
        }

        if (isElementExpandable(mExpandListGroups.get(groupPosition).mId)) {
            mExpandListGroups.get(groupPosition).isActiveGroup = true;
        } else {
            mExpandableListView.collapseGroup(groupPosition);
        }
        mLastExpandedGroupPosition = groupPosition;

        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mExpandableListView.smoothScrollToPosition(mLastExpandedGroupPosition);
            }
        }, 50);
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        try {
            // Clears the active flag of the last expanded group, not necessarily of the group
            // passed in; if groups were removed the stored position can be out of range, and that
            // exception is caught and printed.
            mExpandListGroups.get(mLastExpandedGroupPosition).isActiveGroup = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onChildClick(final ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Like the other handlers, a click while a workflow is running only cancels that workflow;
        // returning false leaves the click unconsumed.
        if (checkWorkflowStatusAndCancel(false)) {
            return false;
        }

        PANEL_ELEMENT_TYPE mGroupId = mExpandListAdapter.getGroup(groupPosition).mId;

        if (mGroupId == PANEL_ELEMENT_TYPE.HISTORY) {
            LogEntry entry = mExpandListAdapter.getEntryChild(groupPosition, childPosition);
            // Entries that are not completed, including the placeholders built from the unsent
            // request queue, show an error toast instead of opening the entry view.
            if(entry.isCompleted){
                Intent intent = new Intent(getActivity(), EntryView.class);
                intent.putExtra("title", entry.mTitle);
                intent.putExtra("created", entry.mCreateAt);
                intent.putExtra("ended", entry.mEndedAt);
                intent.putExtra("entryid", entry.mId);
                intent.putExtra("isScanned", entry.mIsScanned);
                intent.putExtra("isBeacon", entry.mIsBeacon);
                startActivity(intent);

            }else{
                Toast.makeText(workflowtogo.getInstance(), R.string.not_synched_with_observer_error, Toast.LENGTH_LONG).show();
            }
        } else if (mGroupId == PANEL_ELEMENT_TYPE.ALL) {
            final Togo mTogo = mExpandListAdapter.getChild(groupPosition, childPosition);

            // Children whose description is "KEY" start nothing; every other togo with at least
            // one step is checked against the server before the start dialog appears.
            if (mTogo != null && !mTogo.mDescription.equals("KEY")) {
                Workflow w = mTogo.convertToWorkflow();
                if (w != null) {
                    if(w.mSteps != null && w.mSteps.size() > 0){
                        new AsyncTogoChecker().execute(w);
                    }else{
                        Toast.makeText(getActivity(), "This workflow doesn't contain any steps to display", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (mGroupId == PANEL_ELEMENT_TYPE.BEACONS) {
        	
            final Beacon beacon = mExpandListAdapter.getBeaconChild(groupPosition, childPosition);

            // The beacon's workflow must have steps; a missing workflow and an empty step list
            // both give the same toast.
            if (beacon != null && beacon.workflow != null && beacon.workflow.mSteps.size() != 0) {
                new AsyncBeaconChecker().execute(beacon);
            } else {
                Toast.makeText(getActivity(), "This workflow doesn't contain any steps to display", Toast.LENGTH_SHORT).show();
            }
        } else if (mGroupId == PANEL_ELEMENT_TYPE.FAVOURITES) {
            final Togo mTogo = mExpandListAdapter.getChild(groupPosition, childPosition);

            if (mTogo != null) {
                Workflow w = mTogo.convertToWorkflow();
                if (w != null) {
                    if(w.mSteps != null && w.mSteps.size() > 0){
                        new AsyncTogoChecker().execute(w);
                    }else{
                        Toast.makeText(getActivity(), "This workflow doesn't contain any steps to display", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        return false;
    }

    /**
     * Toggles favourite status: the flag on the Togo, the stored favourites for the current role
     * id, the mFavoritesTogosList list and the FAVOURITES group are changed together. Adding
     * creates the group at its ordinal position when absent; removing the last favourite removes
     * the group. Callers notify their adapter afterwards.
     */
    private void performActionOnFavoritesList(Togo mTogo) {
        if (!mTogo.mIsOnFavoritesList) {
            mTogo.mIsOnFavoritesList = true;
            Utils.addTogoToFavorites(workflowtogo.getInstance(), mTogo, Utils.getRid(workflowtogo.getInstance()));

            int favouritesPos = getElementPos(PANEL_ELEMENT_TYPE.FAVOURITES);
            if(favouritesPos == -1){
                favouritesPos = getInsertPos(PANEL_ELEMENT_TYPE.FAVOURITES);
                mExpandListGroups.add(favouritesPos, new ExpandListGroup(PANEL_ELEMENT_TYPE.FAVOURITES, R.drawable.favorites_icon, getResources().getString(R.string.wtg_string06), true));
            }

            if (mFavoritesTogosList == null) {
                mFavoritesTogosList = new ArrayList<Togo>();
            }

            mFavoritesTogosList.add(mTogo);

            mExpandListGroups.get(favouritesPos).mTogos = mFavoritesTogosList;
        } else {
            mTogo.mIsOnFavoritesList = false;
            Utils.removeTogoFromFavorites(workflowtogo.getInstance(), mTogo, Utils.getRid(workflowtogo.getInstance()));
            mFavoritesTogosList.remove(mTogo);

            int favouritesPos = getElementPos(PANEL_ELEMENT_TYPE.FAVOURITES);
            if(favouritesPos != -1){
                if (mFavoritesTogosList.size() == 0) {
                    // Every group except ALL is collapsed before FAVOURITES is removed.
                    collapseAllButAllTab();
                    mExpandListGroups.remove(favouritesPos);
                } else {
                    mExpandListGroups.get(favouritesPos).mTogos = mFavoritesTogosList;
                }
            }
        }
    }

    /**
     * Updates the date of the given togo on the favorites list and saves the list to cache.
     *
     * @param mTogo {@link com.lorbera.workflowtogo.model.Togo} object.
     */
    private void updateTogoDateOnFavoritesList(Togo mTogo) {
        if (mTogo.mIsOnFavoritesList && mFavoritesTogosList != null) {
            for (Togo t : mFavoritesTogosList) {
                // Matching is by togo id; on each match the date is copied and the whole
                // favourites list is serialised with Gson and written to the togosFavorites cache
                // entry.
                if (t.mId == mTogo.mId) {
                    t.mDate = mTogo.mDate;
                    String updatedTogosFavoritesList = new Gson().toJson(mFavoritesTogosList);
                    Utils.saveToCache(updatedTogosFavoritesList,
                            Utils.generateResourceName(workflowtogo.getInstance(), "togosFavorites", true));
                }
            }
        }
    }

    /**
     * Both the on and the off transition reload beacons in refresh mode; the result goes through
     * setBeacons, which starts or stops ranging depending on the response and on Bluetooth
     * availability.
     */
    private final BroadcastReceiver	mReceiver	= new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                    case BluetoothAdapter.STATE_ON:{
                        new AsyncBeaconsLoader().execute(1);

                        break;
                    }
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Runs whenever the sliding menu opens. The owner title refresh runs first, before the
     * walkthrough check; togo, beacon and integration reloads happen only once the walkthrough is
     * complete and only when their static flag is set, and each flag is cleared afterwards.
     */
    @Override
    public void onOpened() {
        if (REFRESH_OWNER) {
            mMenuListItems.get(0).mTitle = Utils.getStringFromSPreffs(workflowtogo.getInstance(), "owner");
            mMenuListUpAdapter.notifyDataSetChanged();
            REFRESH_OWNER = false;
        }

        if (Utils.getBooleanFromSPreffs(workflowtogo.getInstance(), "isWalkthroughComplete")) {
            if (REFRESH_TOGOS) {
                // A failed cache load on an unlocked device triggers a full download in mode 0;
                // otherwise mode 1 runs only when 12 hours have passed since the last refresh.
                if (Utils.getBooleanFromSPreffs(workflowtogo.getInstance(), "isDeviceUnlockedForAnyOrganization") && !loadContentFromCache()) {
                    new AsyncTogosLoader().execute(0);
                }else if (isTimeForRefresh()) {
                    new AsyncTogosLoader().execute(1);
                }

                REFRESH_TOGOS = false;

                new AsyncBeaconsLoader().execute(0);
            }

            if(REFRESH_INTEGRATIONS){
                if (Utils.getBooleanFromSPreffs(workflowtogo.getInstance(), "isDeviceUnlockedForAnyOrganization")) {
                    loadIntegrations();
                    loadWorkspaces();
                    mExpandListAdapter.notifyDataSetChanged();
                }
                REFRESH_INTEGRATIONS = false;
            }
            // If the camera scan view is showing when the menu opens, it is replaced by the
            // scanner start screen without a back stack entry; onClosed does the reverse.
            if (getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_content) instanceof ScanViewFragment) {
                switchFragment(new ScannerStartingFragment(), getResources().getString(R.string.wtg_string03), false);
            }
        }
    }

    /**
     * Runs whenever the sliding menu closes. Before the walkthrough is complete it reopens the
     * menu after 500 ms to show step 0 anchored at the first menu row, or shows a toast for later
     * steps. Afterwards it can reopen the menu once over the start screen, reloads togos on the
     * start or details screen, and starts the camera view when the scanner start screen is
     * showing.
     */
    @Override
    public void onClosed() {
        Handler h = new Handler();

        if (!Utils.getBooleanFromSPreffs(workflowtogo.getInstance(), "isWalkthroughComplete")) {

            mWalkthrough = new Walkthrough(workflowtogo.getInstance());

            h.postDelayed(new Runnable() {

                @Override
                public void run() {
                    smInstance.showMenu();

                    if (mWalkthrough.getStepId() == 0) {
                        mWalkthrough.createStep(0, mMenuListUp.getChildAt(0), 0);
                    } else {
                        Toast.makeText(workflowtogo.getInstance(), getResources().getString(R.string.wtg_string30), Toast.LENGTH_SHORT).show();
                    }
                }
            }, 500);

        } else {
            // mSlidingMenuOpenCounter limits this reopening to once per fragment instance; the
            // menu is shown again after 1000 ms.
            if (getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_content) instanceof WorkflowToGoStartContent && mSlidingMenuOpenCounter < 1) {
                h.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        smInstance.showMenu();
                        mSlidingMenuOpenCounter++;
                    }
                }, 1000);
            }

            if (getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_content) instanceof WorkflowToGoStartContent
                    || getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_content) instanceof WorkflowDetailsFragment) {

                // Same reload rule as onOpened: full download when an unlocked device has no
                // usable cache, otherwise refresh mode after 12 hours.
                if (Utils.getBooleanFromSPreffs(workflowtogo.getInstance(), "isDeviceUnlockedForAnyOrganization") && !loadContentFromCache()) {
                    new AsyncTogosLoader().execute(0);
                }else if (isTimeForRefresh()) {
                    new AsyncTogosLoader().execute(1);
                }

            }

            if (getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_content) instanceof ScannerStartingFragment) {
                switchFragment(new ScanViewFragment(), getResources().getString(R.string.wtg_string03), true);
            }
        }

    }

    /**
     * Loads history entries from the server, merges in queued entries not yet uploaded, sorts them
     * newest first and keeps at most 15 before handing them to initializeEntries on the UI thread.
     * The context is passed in because the loader can be started from another activity through
     * updateEntries.
     */
    public class AsyncEntriesLoader extends AsyncTask<Integer, Void, String> {

        private ArrayList<LogEntry> mEntries;

        private Context context = null;

        public AsyncEntriesLoader(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            String allEntriesResponse = null;
            // Without a context nothing is fetched; onPostExecute then gets null and mEntries is
            // still null, so initializeEntries removes HISTORY.
            if (context == null)
                return allEntriesResponse;

            allEntriesResponse = new WorkflowToGoAPI().getEntries(
                    Utils.getUoid(context),
                    Utils.getUdid(context));

            // The API returns either a response body or a short status string such as "204" or
            // "401"; length above three separates a body from those three-character codes.
            if (allEntriesResponse != null && allEntriesResponse.length() > 3) {
                mEntries = ResponseParser.parseEntriesList(allEntriesResponse);
            }

            ArrayList<LogEntry> extraEntries = getNotUploadedEntriesFromCache();

            // A failed or empty server response still shows the unsent queued entries.
            if(mEntries == null) mEntries = new ArrayList<LogEntry>();
            mEntries.addAll(extraEntries);

            // Orders by end time, newest first; entries with equal times keep their order.
            Collections.sort(mEntries, new Comparator<LogEntry>() {
                @Override
                public int compare(LogEntry entry, LogEntry entry2) {
                    DateTime date1 = DateTime.parse(entry.mEndedAt);
                    DateTime date2 = DateTime.parse(entry2.mEndedAt);

                    if (date1.isEqual(date2.getMillis())) {
                        return 0;
                    }
                    if (date1.isAfter(date2.getMillis())) {
                        return -1;
                    }
                    return 1;
                }
            });

            // Keeps the 15 newest entries; a copy is made because subList is only a view of the
            // larger list.
            if (mEntries.size() > 15) {
                mEntries = new ArrayList<LogEntry>(mEntries.subList(0, 15));
            }

            // Only a real body is cached; status strings never overwrite the "entries" cache.
            if(allEntriesResponse != null && allEntriesResponse.length() > 3)
                Utils.saveToCache(allEntriesResponse, "entries");

            return allEntriesResponse;
        }

        @Override
        protected void onPostExecute(String result) {
            // History is rebuilt before the status toasts, so a 204 or 401 still shows any unsent
            // entries.
            initializeEntries(mEntries);

            if(result != null){
                if (result.equals("204")) { // 204 - NO RESPONSE WITH ENTRIES
                    Toast.makeText(context, getResources().getString(R.string.no_entries_found), Toast.LENGTH_SHORT).show();
                } else if (result.equals("401")) {
                    Toast.makeText(context, getResources().getString(R.string.wtg_string26), Toast.LENGTH_SHORT).show();
                }
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Downloads the togo list with a cancelable progress dialog and the network timer running.
     * Parameter 0 is a plain load and 1 is refresh mode, which also prunes favourites against the
     * new list. A body updates the panel and the refresh time; 204 clears the togo caches, and 204
     * and 401 both rebuild the panel without togos.
     */
    public class AsyncTogosLoader extends AsyncTask<Integer, Void, String> {

        private ProgressDialog mProgressDialog;
        private boolean        isRefreshMode;
        private ArrayList<Togo> mTogos;

        @Override
        protected void onPreExecute() {
            NetworkChangeReceiver.networkTimerStart();
            mProgressDialog = ProgressDialog.show(
                    getActivity(),
                    "",
                    getResources().getString(R.string.wtg_string_please_wait),
                    true, true);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            String response = null;
            if (workflowtogo.getInstance() == null)
                return response;

            // Refresh mode is read from the first parameter, so execute must always be given one
            // value.
            isRefreshMode = params[0] == 1;

            response =
                    new WorkflowToGoAPI().getTogo(Utils.getUoid(workflowtogo.getInstance()), Utils.getUdid(workflowtogo.getInstance()),
                            Utils.getRid(workflowtogo.getInstance()));

            if (response == null)
                return response;

            if (response.length() > 3) {
                mTogos = ResponseParser.parseTogosList(response);
                Utils.saveToCache(response, Utils.generateResourceName(workflowtogo.getInstance(), "togos", true));
                if(isRefreshMode){
                    // Refresh mode drops favourites that are no longer in the server list, both in
                    // memory and in the stored favourites for the current role id.
                    mFavoritesTogosList = Utils.removeUnusedTogos(mFavoritesTogosList, mTogos);
                    Utils.removeUnpublishedTogosFromFavourites(workflowtogo.getInstance(), mTogos, Utils.getRid(workflowtogo.getInstance()));
                }
            } else if (response.equals("204")) {
                // A 204 means no togos are published, so both the togo list cache and the
                // favourites cache are removed.
                Utils.removeFromCache(Utils.generateResourceName(workflowtogo.getInstance(), "togos", true));
                Utils.removeFromCache(Utils.generateResourceName(workflowtogo.getInstance(), "togosFavorites", true));
            }

            return response;
        }

        /**
         * Each outcome stops the network timer with a status string: "200" for a body, the code
         * itself for other strings and "500" when the request returned null. The refresh time is
         * saved only after a successful body.
         */
        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                if (result.length() > 3) {
                    initializeObjects(mTogos);
                    Utils.putValueToSPreffs(workflowtogo.getInstance(), Utils.generateResourceName(workflowtogo.getInstance(), "lastDataRefreshTime", true),
                            System.currentTimeMillis());
                    NetworkChangeReceiver.networkTimerStop("200");
                } else if (result.equals("204")) { // 204 - NO RESPONSE WITH TOGOS
                    initializeObjects(null);
                    Toast.makeText(workflowtogo.getInstance(), getResources().getString(R.string.wtg_string29), Toast.LENGTH_SHORT).show();
                    NetworkChangeReceiver.networkTimerStop("204");
                } else if (result.equals("401")) {
                    initializeObjects(null);
                    Toast.makeText(workflowtogo.getInstance(), getResources().getString(R.string.wtg_string26), Toast.LENGTH_SHORT).show();
                    NetworkChangeReceiver.networkTimerStop("401");
                } else {
                    NetworkChangeReceiver.networkTimerStop(result);
                }
            } else {
                NetworkChangeReceiver.networkTimerStop("500");
            }
            mProgressDialog.dismiss();

            super.onPostExecute(result);
        }

    }

    /**
     * Asks the server whether the beacon's workflow has changed, sending the beacon ids and the
     * workflow version. A body holds the updated togo, 204 means it was deleted and 304 means the
     * held version is current; on a body or 304 the start dialog opens only when a network
     * connection exists.
     */
    public class AsyncBeaconChecker extends AsyncTask<Beacon, Void, String> {

        private ProgressDialog mProgressDialog;
        private Beacon mBeacon;

        @Override
        protected void onPreExecute() {
            NetworkChangeReceiver.networkTimerStart();
            mProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.wtg_string_please_wait), true, true);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Beacon... params) {
            mBeacon = params[0];

            return new WorkflowToGoAPI().checkBeaconUpdate(
                            mBeacon.mUuid,
                            Utils.getUoid(workflowtogo.getInstance()), Utils.getUdid(workflowtogo.getInstance()),
                            Utils.getRid(workflowtogo.getInstance()), mBeacon.workflow.mVersion, mBeacon.mMajor, mBeacon.mMinor);
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is dismissed first, so every outcome, including null, closes it.
            mProgressDialog.dismiss();

            if (result != null) {
                if (result.length() > 3) { // 200
                    NetworkChangeReceiver.networkTimerStop("200");
                    // The single togo object is wrapped in brackets so the list parser can read
                    // it; the first element becomes the beacon's workflow.
                    ArrayList<Togo> updatedTogosList = ResponseParser.parseTogosList("[" + result + "]");
                    mBeacon.workflow = updatedTogosList.get(0).convertToWorkflow(); // take first Togo

                    if (Utils.isConnectionWithNetwork(workflowtogo.getInstance())) {
                        showStartWorkflowDialog(mBeacon.workflow, true, mBeacon);
                    } else {
                        if(getActivity() != null){
                            Utils.showAlertDialog(getActivity(), R.string.wtg_alert_dialog_error_title, R.string.wtg_alert_dialog_no_network_conn_message);
                        }
                    }
                } else if (result.equals("204")) {
                    NetworkChangeReceiver.networkTimerStop("204");
                    Toast.makeText(workflowtogo.getInstance(), getResources().getString(R.string.wtg_menu_alert_dialog_togo_deleted), Toast.LENGTH_SHORT).show();
                    // The deleted workflow is dropped from the panel by reloading the beacon list
                    // in refresh mode.
                    new AsyncBeaconsLoader().execute(1);
                } else if (result.equals("304")) {
                    NetworkChangeReceiver.networkTimerStop("304");
                    if (Utils.isConnectionWithNetwork(workflowtogo.getInstance())) {
                        showStartWorkflowDialog(mBeacon.workflow, true, mBeacon);
                    } else {
                        if(getActivity() != null){
                            Utils.showAlertDialog(getActivity(), R.string.wtg_alert_dialog_error_title, R.string.wtg_alert_dialog_no_network_conn_message);
                        }
                    }
                }
            }

            super.onPostExecute(result);
        }

    }

    /**
     * Same version check as AsyncBeaconChecker, but for togos from the ALL and FAVOURITES groups.
     * doInBackground turns a body into the status "200", so onPostExecute only has to compare
     * codes.
     */
    public class AsyncTogoChecker extends AsyncTask<Workflow, Void, String> {

        private ProgressDialog			mProgressDialog;
        private ArrayList<Togo>			mTogos;
        private Workflow				mWorkflow;

        @Override
        protected void onPreExecute() {
            NetworkChangeReceiver.networkTimerStart();
            mProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.wtg_string_please_wait), true, true);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Workflow... params) {
            String response = null;
            mWorkflow = params[0];

            response = new WorkflowToGoAPI().checkTogoUpdate(mWorkflow.mId, Utils.getUoid(workflowtogo.getInstance()), Utils.getUdid(workflowtogo.getInstance()),
                    Utils.getRid(workflowtogo.getInstance()), mWorkflow.mVersion);

            if (response == null)
                return response;

            if (response.length() > 3) {
                // The single togo object is wrapped in brackets so the list parser can read it;
                // the parsed list is merged into the cached togos in onPostExecute.
                mTogos = ResponseParser.parseTogosList("[" + response + "]");
                response = "200";
            } else if (response.equals("204")) {
                // A deleted togo is removed from the local togo store and from the favourites of
                // the current role id before the panel is rebuilt.
                Utils.removeTogo(workflowtogo.getInstance(), mWorkflow.convertToTogo());
                Utils.removeTogoFromFavorites(workflowtogo.getInstance(), mWorkflow.convertToTogo(), Utils.getRid(workflowtogo.getInstance()));
            } else if (response.equals("304")) {
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            NetworkChangeReceiver.networkTimerStop(result);
            mProgressDialog.dismiss();

            if (result != null) {
                if (result.equals("200")) { // 200
                    // The updated togo replaces its cached copy in the full list, the panel is
                    // rebuilt from that list and the refresh time is saved, so the next menu open
                    // does not refetch.
                    ArrayList<Togo> togos = Utils.getAllTogos(workflowtogo.getInstance());
                    Utils.replaceTogosOnList(togos, mTogos);
                    initializeObjects(togos);
                    Utils.putValueToSPreffs(workflowtogo.getInstance(), Utils.generateResourceName(workflowtogo.getInstance(), "lastDataRefreshTime", true),
                            System.currentTimeMillis());
                    final Workflow workflow = mTogos.get(0).convertToWorkflow(); // take first Togo
                    if (Utils.isConnectionWithNetwork(workflowtogo.getInstance())) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                updateTogoDateOnFavoritesList(mTogos.get(0));
                            }
                        }).start();
                        showStartWorkflowDialog(workflow, false, null);
                    } else {
                        if(getActivity() != null){
                            Utils.showAlertDialog(getActivity(), R.string.wtg_alert_dialog_error_title, R.string.wtg_alert_dialog_no_network_conn_message);
                        }
                    }
                } else if (result.equals("204")) { // No togos
                    Toast.makeText(workflowtogo.getInstance(), getResources().getString(R.string.wtg_menu_alert_dialog_togo_deleted), Toast.LENGTH_SHORT).show();
                    ArrayList<Togo> togos = Utils.getAllTogos(workflowtogo.getInstance());
                    initializeObjects(togos);
                } else if (result.equals("304")) { // Not modified (latest version available)
                    // 304 starts the workflow that was already held, after updating its date in
                    // the favourites cache on a separate thread.
                    if (Utils.isConnectionWithNetwork(workflowtogo.getInstance())) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                updateTogoDateOnFavoritesList(mWorkflow.convertToTogo());
                            }
                        }).start();
                        showStartWorkflowDialog(mWorkflow, false, null);
                    } else {
                        if(getActivity() != null){
                            Utils.showAlertDialog(getActivity(), R.string.wtg_alert_dialog_error_title, R.string.wtg_alert_dialog_no_network_conn_message);
                        }
                    }
                }
            }

            super.onPostExecute(result);
        }

    }

    // for canceling entry
    private boolean checkWorkflowStatusAndCancel(boolean isEntries) {
        // Returns whether a workflow is running; every menu handler bails out when it is true.
        // With isEntries false and the details screen showing, the running workflow's log entry is
        // deleted first. The cast assumes MainActivity is the host.
        Fragment mCurrentFragment = ((MainActivity) getActivity()).mContent;
        boolean isWfDetailsFragment = mCurrentFragment instanceof WorkflowDetailsFragment;

        if (!isEntries && WorkflowDetailsFragment.WORKFLOW_STARTED && isWfDetailsFragment) {
            ((WorkflowDetailsFragment) mCurrentFragment).deleteCurrentLogEntry();
        }

        return WorkflowDetailsFragment.WORKFLOW_STARTED;
    }

    /**
     * Method responsible for showing a dialog that allow to start the workflow from togo item from search list.<br>
     * Or from beacon item.
     */
    private void showStartWorkflowDialog(final Workflow workflow, final boolean isBeacon, final Beacon beacon) {
        StartWorkflowDialog dialog = StartWorkflowDialog.newInstance(workflow);
        dialog.setRunnable(new Runnable() {
            @Override
            public void run() {
                startWorkflow(workflow, isBeacon, beacon);
            }
        });

        // Workflows whose id is in the stored disabled list start directly without the dialog;
        // otherwise the dialog runs startWorkflow through its runnable.
        ArrayList<Integer> disabledDialogEntryIds = Utils.getDisabledStartWorkflowDialogEntries(workflowtogo.getInstance());
        if (!disabledDialogEntryIds.contains(workflow.mId)) {
            dialog.show(getActivity().getFragmentManager(), START_DIALOG_TAG);
        } else {
            startWorkflow(workflow, isBeacon, beacon);
        }
    }

    /**
     * Sets up the Podio library with the integration's client id and secret, then shows the
     * workspace's tasks dialog at once when credentials are held in memory. Otherwise a
     * credentials dialog runs first and shows the tasks dialog from its callback, provided the
     * fragment is still attached.
     */
    private void showPodioTasksViewDialog(Integration integration, final Workspace workspace){
        // Init Podio library
        PodioExtended.setup(getActivity(), integration.clientId, integration.clientSecret);
        final PodioViewTasksDialog dialog = PodioViewTasksDialog.newInstance(workspace);
        if(workflowtogo.getPodioEmail() != null && workflowtogo.getPodioPassword() != null){

            dialog.show(getActivity().getFragmentManager(), PODIO_VIEW_TASKS_DIALOG_TAG);
            return;
        }
        PodioUtils.showPodioCredentialsDialog(this.getActivity(), integration.type, new Runnable() {
            @Override
            public void run() {
                if(getActivity() != null){
                    dialog.show(getActivity().getFragmentManager(), PODIO_VIEW_TASKS_DIALOG_TAG);
                }
            }
        });

    }

    /**
     * Runs once the beacon service binding completes: the beacon list is reloaded, which starts
     * ranging through setBeacons, and a range notifier is installed that updates the active flags
     * of known beacons.
     */
    @Override
    public void onBeaconServiceConnect() {
        new AsyncBeaconsLoader().execute(1);
        beaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<org.altbeacon.beacon.Beacon> beacons, Region region) {
                if(checkIfBluetoothEnabled()){
                    // An empty result marks the beacon matching the region's identifiers inactive.
                    if (beacons.size() == 0) {
                        // The region carries the uuid, major and minor of one known beacon, so the
                        // beacon matching those ids is looked up in mBeacons.
                        Beacon beacon = Beacon.getBeacon(mBeacons, region.getId1().toString(), region.getId2().toString(),
                                region.getId3().toString());
                        if (beacon != null) {
                            beacon.isActive = false;
                        }
                    } else {
                        for (org.altbeacon.beacon.Beacon rangedBeacon : beacons) {
                            Log.i(TAG, "Beacon " + rangedBeacon.getDistance() + " meters away.." + region.getId1().toString());

                            Beacon knownBeacon = Beacon.getBeacon(mBeacons, rangedBeacon.getId1().toString(), rangedBeacon.getId2().toString(),
                                    rangedBeacon.getId3().toString());
                            if (knownBeacon != null) {
                                // Active means a measured distance above -1 and below 20. For
                                // example a reading of 3.2 marks the beacon active and one of 25
                                // marks it inactive.
                                knownBeacon.isActive = rangedBeacon.getDistance() > -1 && rangedBeacon.getDistance() < 20;
                            }
                        }
                    }
                    // The panel rebuild is posted to the UI thread because it edits the adapter's
                    // list; it is skipped once the fragment is detached.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initializeBeacons(mBeacons);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * BeaconConsumer callbacks: the library binds its service through these, using the application
     * context and the host activity.
     */
    @Override
    public Context getApplicationContext() {
        return workflowtogo.getInstance();
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        if(getActivity() != null)
            getActivity().unbindService(serviceConnection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
        // When detached the bind reports false, so the beacon service never connects to this
        // consumer.
        if(getActivity() != null)
            return getActivity().bindService(intent, serviceConnection, i);

        return false;
    }

    /**
     * Downloads the beacon list with a cancelable progress dialog and the network timer running,
     * caches it, and passes the result through setBeacons so ranging follows the list. Any
     * non-body response caches null and leaves an empty list.
     */
    public class AsyncBeaconsLoader extends AsyncTask<Integer, Void, String> {

        private ProgressDialog mProgressDialog;
        private ArrayList<Beacon> beacons;

        @Override
        protected void onPreExecute() {
            NetworkChangeReceiver.networkTimerStart();
            mProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.wtg_string_please_wait), true, true);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            String response = null;
            if (getActivity() == null)
                return response;

            response =
                    new WorkflowToGoAPI().getBeaconsList(Utils.getUoid(workflowtogo.getInstance()), Utils.getUdid(workflowtogo.getInstance()),
                            Utils.getRid(workflowtogo.getInstance()));

            if (response == null)
                return response;

            if (response.length() > 3) {
                beacons = ResponseParser.parseBeaconsList(response);
                Utils.saveToCache(response, Utils.generateResourceName(workflowtogo.getInstance(), "beacons", true));
            } else {
                // A status string replaces the cached beacons with null and leaves an empty list,
                // which setBeacons treats as "stop ranging".
                beacons = new ArrayList<Beacon>();
                Utils.saveToCache(null, Utils.generateResourceName(workflowtogo.getInstance(), "beacons", true));
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                if (result.length() > 3) {
                    setBeacons(beacons);
                    NetworkChangeReceiver.networkTimerStop("200");
                } else if (result.equals("204")) { // 204 - NO RESPONSE WITH BEACONS
                    // setBeacons with the empty list stops ranging and clears mBeacons' content;
                    // initializeBeacons(null) then removes the BEACONS group.
                    setBeacons(beacons);
                    initializeBeacons(null);
                    NetworkChangeReceiver.networkTimerStop("204");
                } else if (result.equals("401")) {
                    setBeacons(beacons);
                    initializeBeacons(null);
                    Toast.makeText(workflowtogo.getInstance(), getResources().getString(R.string.wtg_string26), Toast.LENGTH_SHORT).show();
                    NetworkChangeReceiver.networkTimerStop("401");
                } else {
                    NetworkChangeReceiver.networkTimerStop(result);
                }
            } else {
                NetworkChangeReceiver.networkTimerStop("500");
            }
            mProgressDialog.dismiss();

            super.onPostExecute(result);
        }

    }

    /**
     * Region ids are uuid, major and minor, so stopRangingKnownBeacons can rebuild the same
     * regions.
     */
    private void startRangingBeacons(ArrayList<Beacon> beaconsList) {
        // One ranging region per beacon: for example uuid U, major 1 and minor 2 give the unique
        // id U12 with those three identifiers. A RemoteException from the service is logged and
        // the loop continues with the next beacon.
        for (Beacon beacon : beaconsList) {
            try {
                beaconManager.startRangingBeaconsInRegion(new Region(beacon.mUuid + beacon.mMajor + beacon.mMinor, org.altbeacon.beacon.Identifier.parse(beacon.mUuid),
                        org.altbeacon.beacon.Identifier.parse(beacon.mMajor), org.altbeacon.beacon.Identifier
                        .parse(beacon.mMinor)));
            } catch (RemoteException e) {
                Log.i(TAG, e.getMessage());
            }
        }
    }

    /**
     * The old regions must be stopped before mBeacons is replaced, because stopRangingKnownBeacons
     * rebuilds them from mBeacons. A non-empty list starts ranging only when setupBeaconManager
     * succeeds, showing the Bluetooth dialog if needed; the panel is rebuilt in every case.
     */
    public void setBeacons(ArrayList<Beacon> beaconList) {
        if(beaconList.size() == 0){
            stopRangingKnownBeacons();
        }else {
            if (setupBeaconManager(true)) {
                startRangingBeacons(beaconList);
            } else {
                stopRangingKnownBeacons();
            }
        }

        mBeacons = beaconList;
        initializeBeacons(mBeacons);
    }

    /**
     * Rebuilds each region with the same unique id that startRangingBeacons used, so the beacon
     * manager can match and stop it; nothing happens before the first beacon list arrives.
     */
    private void stopRangingKnownBeacons() {
        if(mBeacons != null){
            for (Beacon beacon : mBeacons) {
                try {
                    beaconManager.stopRangingBeaconsInRegion(new Region(beacon.mUuid + beacon.mMajor + beacon.mMinor, org.altbeacon.beacon.Identifier.parse(beacon.mUuid),
                            org.altbeacon.beacon.Identifier.parse(beacon.mMajor), org.altbeacon.beacon.Identifier.parse(beacon.mMinor)));
                } catch (RemoteException e) {
                    Log.i(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Index of the first group with the given type, or -1 when it is absent.
     */
    private int getElementPos(PANEL_ELEMENT_TYPE element){
        for(int i = 0; i < mExpandListGroups.size(); i++){
            if(mExpandListGroups.get(i).mId == element) return i;
        }
        return -1;
    }

    /**
     * Returns the index of the first group whose type comes later in the enum, or the list size
     * when none does, so inserts keep declaration order. For example with NEWS_DIVIDER,
     * NEWS_ELEMENT and REFRESH in the panel, ALL goes to 0; after that, HISTORY goes to 1.
     */
    private int getInsertPos(PANEL_ELEMENT_TYPE element){
        for(int i = 0; i < mExpandListGroups.size(); i++){
            if(mExpandListGroups.get(i).mId.ordinal() > element.ordinal()) return i;
        }
        return mExpandListGroups.size();
    }


    /**
     * Only HISTORY, ALL, FAVOURITES and BEACONS have children; onGroupExpand collapses any other
     * type straight away.
     */
    private boolean isElementExpandable(PANEL_ELEMENT_TYPE element){
        switch(element){
            case HISTORY:
            case ALL:
            case FAVOURITES:
            case BEACONS:{
                return true;
            }
        }

        return false;
    }

    /**
     * Turns queued PATCH requests with id -1 into placeholder history entries marked not
     * completed, using the workflow title and end time stored in the request; these sort into
     * history by that end time.
     */
    private ArrayList<LogEntry> getNotUploadedEntriesFromCache(){
        ArrayList<RequestQueueElement> requests = Utils.getRequestQueueElements();
        ArrayList<LogEntry> result = new ArrayList<LogEntry>();

        for(RequestQueueElement element : requests){
            if(element.getType() == RequestQueueElement.REQUEST_TYPE.PATCH && element.getId() == -1){
                LogEntry newEntry = new LogEntry();
                newEntry.mTitle = element.getWorkflowTitle();
                newEntry.isCompleted = false;
                newEntry.mEndedAt = element.getUpdateData().endedAt;
                result.add(newEntry);
            }
        }

        return result;
    }


}
