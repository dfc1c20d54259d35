/*
 * Robolectric tests that drive the main activity through an AppDriver and check what a user sees.
 * Each test seeds shared preferences and the cache as a registered device would have them,
 * launches MainActivity, then clicks, taps menu groups and advances looper time. Results are read
 * back from views, the expandable menu's adapter, the stored favourites and request queue, and
 * HTTP GETs to the server whose base URL is the "workflowtogo.url" system property. Helpers find
 * panel groups by PANEL_ELEMENT_TYPE and flatten each child row's visible texts into one string,
 * so assertions compare plain lists of strings.
 */
package com.lorbera.workflowtogo;

import static com.lorbera.workflowtogo.fragment.WorkflowToGoMenuFragment.PANEL_ELEMENT_TYPE.ALL;
import static com.lorbera.workflowtogo.fragment.WorkflowToGoMenuFragment.PANEL_ELEMENT_TYPE.FAVOURITES;
import static com.lorbera.workflowtogo.fragment.WorkflowToGoMenuFragment.PANEL_ELEMENT_TYPE.HISTORY;
import static com.lorbera.workflowtogo.fragment.WorkflowToGoMenuFragment.PANEL_ELEMENT_TYPE.REFRESH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorbera.workflowtogo.fragment.ScanViewFragment;
import com.lorbera.workflowtogo.fragment.ScannerStartingFragment;
import com.lorbera.workflowtogo.fragment.SettingsFragment;
import com.lorbera.workflowtogo.fragment.WorkflowDetailsFragment;
import com.lorbera.workflowtogo.fragment.WorkflowToGoMenuFragment;
import com.lorbera.workflowtogo.fragment.WorkflowToGoMenuFragment.PANEL_ELEMENT_TYPE;
import com.lorbera.workflowtogo.model.RequestQueueElement;
import com.lorbera.workflowtogo.model.Togo;
import com.lorbera.workflowtogo.utils.NetworkChangeReceiver;
import com.lorbera.workflowtogo.utils.Utils;
import com.lorbera.workflowtogo.utils.Walkthrough;
import com.lorbera.workflowtogo.view.ExpandListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import eu.newish.workflowtogo.R;

/** The main screen, the workflows menu and the offline queue. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * One hour in milliseconds, 60 * 60 * 1000 = 3,600,000. The L suffix makes the product a long
     * so it can be subtracted from System.currentTimeMillis(). The cache test uses it to set the
     * last refresh 11 or 12 hours back.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    private final Application ctx = RuntimeEnvironment.getApplication();

    @Before
    public void noRunUnderWay() {
        // These are static fields, so a value set by one test can still be there in the next. For
        // example, resumingDuringARun sets WORKFLOW_STARTED, and a keyword sort sets
        // areTogosSortedByKeyword. Clearing them makes every test start with no run under way,
        // title sorting and no pending togo refresh.
        WorkflowDetailsFragment.WORKFLOW_STARTED = false;
        MainActivity.VIEW_PRESENTED = false;
        ExpandListAdapter.areTogosSortedByKeyword = false;
        WorkflowToGoMenuFragment.REFRESH_TOGOS = false;
    }

    /** This device in organization 1025 as a Technician, the way onboarding and Settings leave it. */
    private AppDriver prepare(boolean walkthroughDone) {
        AppDriver app = new AppDriver("src/test/resources/mainscreen/server-data.json");
        // Reports Bluetooth LE and the camera as present, so any code that checks these features
        // sees a capable device.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Utils.createResourcesDirectories();
        // This udid is the one used in every get() query string and the one rewritten in
        // togosBackAfterARefusal. Organization 1025 with role 1 gives the "_1025_1" suffix of the
        // togo, beacon and refresh-time keys.
        Utils.putValueToSPreffs(ctx, "udid", "020000000000");
        Utils.putValueToSPreffs(ctx, "currently_used_uoid", 1025);
        Utils.putValueToSPreffs(ctx, "currently_used_rid", 1);
        Utils.putValueToSPreffs(ctx, "owner", "Ada Test");
        Utils.putValueToSPreffs(ctx, "isDeviceUnlockedForAnyOrganization", true);
        // When this is false, the main screen shows the walkthrough hint that firstRunWalkthrough
        // checks.
        Utils.putValueToSPreffs(ctx, "isWalkthroughComplete", walkthroughDone);
        return app;
    }

    /** Starts the main screen: the menu closes after creation, the togos load, and the menu opens again. */
    private static MainActivity open(AppDriver app) {
        app.launch(MainActivity.class);
        // 1500 ms of looper time lets the close, load and reopen sequence finish before callers
        // assert that the menu is showing.
        app.run(1500);
        return (MainActivity) app.current;
    }

    private static void home(AppDriver app) {
        // The home button toggles the sliding menu, as the first test shows. The 500 ms that
        // follow let the toggle and any fragment swap complete.
        shadowOf(app.current).clickMenuItem(android.R.id.home);
        app.run(500);
    }

    private static Fragment content(AppDriver app) {
        return ((MainActivity) app.current).getSupportFragmentManager().findFragmentById(R.id.frame_content);
    }

    private static ExpandableListView panel(AppDriver app) {
        return (ExpandableListView) app.current.findViewById(R.id.list_view_expand);
    }

    private static List<PANEL_ELEMENT_TYPE> groups(AppDriver app) {
        // Group positions in the returned list match the adapter's positions. tapGroup and child
        // depend on this to turn a type into a position.
        ExpandListAdapter adapter = (ExpandListAdapter) panel(app).getExpandableListAdapter();
        List<PANEL_ELEMENT_TYPE> out = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            out.add(adapter.getGroup(i).mId);
        }
        return out;
    }

    private static void tapGroup(AppDriver app, PANEL_ELEMENT_TYPE type) {
        // The position is looked up again on every call, so taps still land correctly after
        // FAVOURITES or ALL appears or disappears.
        app.tapMenu(ExpandableListView.getPackedPositionForGroup(groups(app).indexOf(type)));
    }

    /** The row of a group's child as the adapter binds it, with the menu's listeners on its buttons. */
    private static View child(AppDriver app, PANEL_ELEMENT_TYPE type, int position) {
        ExpandableListView panel = panel(app);
        // Calls getChildView directly with a null convertView, so every call inflates and binds a
        // fresh row instead of reading the on-screen list. Clicks on the row's buttons still reach
        // the listeners the adapter sets.
        return panel.getExpandableListAdapter().getChildView(groups(app).indexOf(type), position, false, null, panel);
    }

    private static List<String> children(AppDriver app, PANEL_ELEMENT_TYPE type) {
        List<String> out = new ArrayList<>();
        // One string per child row, made from the row's visible texts joined by spaces. A togo row
        // gives its title, the sort row gives "Title Keyword", and a keyword header gives the
        // keyword.
        for (int i = 0; i < panel(app).getExpandableListAdapter().getChildrenCount(groups(app).indexOf(type)); i++) {
            out.add(String.join(" ", texts(child(app, type, i), new ArrayList<String>())));
        }
        return out;
    }

    /**
     * Walks the view tree depth-first and collects the non-empty text of each visible TextView.
     * Buttons extend TextView, so their labels are included. A view that is not VISIBLE is skipped
     * together with everything under it.
     */
    private static List<String> texts(View v, List<String> out) {
        if (v.getVisibility() == View.VISIBLE) {
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                out.add(((TextView) v).getText().toString());
            }
            // The instanceof test sits in the loop condition, so a leaf view runs the loop zero
            // times.
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    private void star(AppDriver app, PANEL_ELEMENT_TYPE type, int position) {
        child(app, type, position).findViewById(R.id.iv_list_item_expand_child_wo_favorite).performClick();
        // Settling lets the menu rebuild its groups after the favourite changes, before the caller
        // reads them.
        app.settle();
    }

    private int favourites(int rid) {
        List<Togo> list = Utils.getFavoritesTogosWithRoleId(ctx, rid);
        // A null list from Utils counts as no favourites.
        return list == null ? 0 : list.size();
    }

    private static String status(AppDriver app) {
        return ((TextView) app.current.findViewById(R.id.statusTextView)).getText().toString();
    }

    /** A request to the replacement server: the body, or the status code when it isn't 200. */
    private static String get(String path) throws Exception {
        // The path has no leading slash, so the property value needs to end with one.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("workflowtogo.url") + path).openConnection();
        // Any status other than 200 comes back as text, for example "404" for the deleted entry in
        // the queued-run test.
        if (c.getResponseCode() != 200) {
            return String.valueOf(c.getResponseCode());
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String post(long key, int id) {
        // Builds a queued create request. The key pairs a POST with its PATCH. An id of -1 means
        // the entry is not created yet, and replay replaces it with the server's id: post(31, -1)
        // becomes "POST 31 9".
        return "{\"type\":\"POST\",\"id\":" + id + ",\"key\":" + key + ",\"workflowTitle\":\"Boiler inspection\",\"createData\":{"
                + "\"started_at\":\"2025-03-20T10:00:00+01:00\",\"device_owner\":\"Ada Test\",\"origin\":\"togo\","
                + "\"workflow\":{\"id\":101,\"version\":3,\"title\":\"Boiler inspection\",\"step_count\":1}}}";
    }

    /**
     * Builds the matching update. Its step's attachment_note "1.6 bar" is the marker the tests
     * look for in server entries, to see whether the PATCH reached an entry.
     */
    private static String patch(long key, int id) {
        return "{\"type\":\"PATCH\",\"id\":" + id + ",\"key\":" + key + ",\"workflowTitle\":\"Boiler inspection\",\"updateData\":{"
                + "\"ended_at\":\"2025-03-20T10:20:00+01:00\",\"steps\":[{\"title\":\"Check the pressure\",\"elements\":\"[]\",\"attachment_note\":\"1.6 bar\"}]}}";
    }

    /** Hands a connectivity change to the receivers the manifest names for it, as the system does. */
    private void connectivityChange() throws Exception {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Asks the package manager which receivers the manifest registers for CONNECTIVITY_ACTION
        // and requires exactly one. The receiver is then instantiated by class name and its
        // onReceive is called directly.
        List<ResolveInfo> receivers = ctx.getPackageManager().queryBroadcastReceivers(change, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(ctx, change);
    }

    private static List<String> queue() {
        List<String> out = new ArrayList<>();
        for (RequestQueueElement e : Utils.getRequestQueueElements()) {
            // Each element becomes "TYPE key id", e.g. "PATCH 42 8", so a whole queue compares as
            // one list.
            out.add(e.getType() + " " + e.getKey() + " " + e.getId());
        }
        return out;
    }

    // --- the jobs, as a user runs them ---

    @Test
    public void menuOpensAndClosesAndItsListenersSwapTheScanner() {
        AppDriver app = prepare(true);
        MainActivity main = open(app);
        assertTrue(main.getSlidingMenu().isMenuShowing());

        // Tapping scan closes the menu and puts the scan view in the content frame. Opening the
        // menu again brings back the starting fragment, and closing it brings back the scan view.
        app.click(R.id.tap_to_scan);
        app.run(300);
        assertFalse(main.getSlidingMenu().isMenuShowing());
        assertTrue(content(app) instanceof ScanViewFragment);

        home(app);
        assertTrue(main.getSlidingMenu().isMenuShowing());
        assertTrue(content(app) instanceof ScannerStartingFragment);

        home(app);
        assertFalse(main.getSlidingMenu().isMenuShowing());
        assertTrue(content(app) instanceof ScanViewFragment);
    }

    @Test
    public void firstRunWalkthroughPointsAtTheFirstRowWhichOpensSettings() {
        AppDriver app = prepare(false);
        app.launch(MainActivity.class);
        app.run(1000);
        // The latest popup is the walkthrough hint. Its only visible text is wtg_string15.
        PopupWindow hint = shadowOf(ctx).getLatestPopupWindow();
        assertTrue(hint.isShowing());
        assertEquals(Arrays.asList(ctx.getString(R.string.wtg_string15)), texts(hint.getContentView(), new ArrayList<String>()));

        ListView rows = (ListView) app.current.findViewById(R.id.list_view_menu_up);
        // Clicks row 0 of the upper menu list. After 100 ms the hint is dismissed, the walkthrough
        // has moved to step 1 and Settings fills the content frame.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(hint.isShowing());
        assertEquals(1, new Walkthrough(ctx).getStepId());
        assertTrue(content(app) instanceof SettingsFragment);
    }

    @Test
    public void resumingDuringARunTellsHowLongItWasPaused() {
        AppDriver app = prepare(true);
        MainActivity main = open(app);
        WorkflowDetailsFragment.WORKFLOW_STARTED = true;

        app.controller.pause();
        // Moves the last interaction back by 86400 + 3600 + 60 + 1 seconds, which is 90,061,000
        // ms, or 1 day, 1 hour, 1 minute and 1 second. The dialog spells out each unit.
        main.userInteractionTime -= (86400 + 3600 + 60 + 1) * 1000L;
        app.controller.resume();
        app.settle();
        assertEquals(Arrays.asList("Workflow paused", "The workflow was paused 1 days 1 hours 1 minutes 1 seconds ago.", "Continue"), app.texts());

        app.controller.pause();
        // Only the 5000 ms just subtracted count, because this pause records a fresh time. Units
        // that are zero are left out of the message.
        main.userInteractionTime -= 5000;
        app.controller.resume();
        app.settle();
        assertEquals("The workflow was paused 5 seconds ago.", app.texts().get(1));

        // The screen is recreated, e.g. on rotation: the new one measures from the same pause.
        app.controller.recreate();
        // recreate() builds a new activity instance, so the driver's current activity must point
        // at it.
        app.current = app.controller.get();
        app.run(1500);
        assertEquals("The workflow was paused 0 seconds ago.", shadowOf(AppDriver.alert()).getMessage().toString());
    }

    @Test
    public void networkBannerShowsTheConnectionAfterAConnectivityChange() throws Exception {
        AppDriver app = prepare(true);
        open(app);
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the active network so it can be restored after simulating its loss.
        NetworkInfo network = cm.getActiveNetworkInfo();

        shadowOf(cm).setActiveNetworkInfo(null);
        connectivityChange();
        app.settle();
        assertEquals(ctx.getString(R.string.network_status_lost), status(app));

        shadowOf(cm).setActiveNetworkInfo(network);
        connectivityChange();
        app.settle();
        assertEquals(ctx.getString(R.string.network_status_excellent), status(app));
    }

    @Test
    public void workflowsMenuListsSortsSearchesAndKeepsFavouritesPerRole() {
        AppDriver app = prepare(true);
        MainActivity main = open(app);
        tapGroup(app, ALL);
        // Row 0 is the sort row, whose buttons read "Title Keyword". After it come the togo titles
        // in title order.
        List<String> byTitle = Arrays.asList("Title Keyword", "Boiler inspection", "Fire door check", "Visitor sign-in");
        assertEquals(byTitle, children(app, ALL));

        child(app, ALL, 0).findViewById(R.id.btn_list_item_expand_child_sc_keyword).performClick();
        // Keyword sort puts each keyword before the togos that carry it, so a togo repeats under
        // each of its keywords. "Fire door check" appears under both "doors" and "fire".
        assertEquals(Arrays.asList("Title Keyword", "boiler", "Boiler inspection", "doors", "Fire door check", "fire", "Fire door check",
                "safety", "Boiler inspection", "Visitor sign-in", "visitors", "Visitor sign-in"), children(app, ALL));
        child(app, ALL, 0).findViewById(R.id.btn_list_item_expand_child_sc_title).performClick();
        assertEquals(byTitle, children(app, ALL));

        EditText search = (EditText) main.findViewById(R.id.et_menu_search);
        ListView found = (ListView) main.findViewById(R.id.list_view_search);
        search.requestFocus();
        // The search field needs focus before text is entered. Typing "door" then shows the search
        // list with the one matching togo.
        search.setText("door");
        app.run(200);
        assertEquals(View.VISIBLE, found.getVisibility());
        assertEquals(1, found.getAdapter().getCount());
        assertEquals("Fire door check", ((Togo) found.getAdapter().getItem(0)).mTitle);
        // Cancel empties the field and hides both the result list and the cancel button.
        app.click(R.id.btn_menu_cancel);
        assertEquals("", search.getText().toString());
        assertEquals(View.GONE, found.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_menu_cancel).getVisibility());

        // Row 0 is the sort row, so position 2 is the second togo, "Fire door check".
        star(app, ALL, 2);
        assertEquals(Arrays.asList("Fire door check"), children(app, FAVOURITES));
        // Favourites are kept per role: role 1 now has one and role 2 has none.
        assertEquals(1, favourites(1));
        assertEquals(0, favourites(2));
        star(app, FAVOURITES, 0);
        // Removing the only favourite removes the FAVOURITES group as well.
        assertFalse(groups(app).contains(FAVOURITES));
        assertEquals(0, favourites(1));
    }

    @Test
    public void queuedRunIsCreatedThenPatchedWhenTheMainScreenStarts() throws Exception {
        AppDriver app = prepare(true);
        // The cached queue holds a POST and a PATCH for key 31, both with id -1. Entry id 8 is
        // recorded as the current entry of a run that never started.
        Utils.saveToCache("[" + post(31, -1) + "," + patch(31, -1) + "]", "request_queue");
        Utils.putValueToSPreffs(ctx, "currently_used_entry_id", 8);
        app.launch(MainActivity.class);

        // After launch, both elements carry the id 9 that the server gave the new entry, so the
        // PATCH was sent to that entry.
        assertEquals(Arrays.asList("POST 31 9", "PATCH 31 9"), queue());
        assertTrue(get("api/v1/entries/9.json?uoid=1025&udid=020000000000").contains("\"attachment_note\":\"1.6 bar\""));
        assertTrue(get("api/v1/entries.json?uoid=1025&udid=020000000000").contains("\"ended_at\":\"2025-03-20T10:20:00+01:00\""));
        // The entry left by a run that never started is deleted.
        assertEquals("404", get("api/v1/entries/8.json?uoid=1025&udid=020000000000"));
        assertTrue(ShadowToast.showedToast(ctx.getString(R.string.wtg_string24)));
        // The current entry id is reset to -1 once the leftover entry is deleted.
        assertEquals(-1, Utils.getIntegerFromSPreffs(ctx, "currently_used_entry_id"));
    }

    // --- the rules these jobs rest on ---

    @Test
    public void panelGroupsFollowThePanelElementOrder() {
        AppDriver app = prepare(true);
        open(app);
        assertTrue(groups(app).containsAll(Arrays.asList(ALL, HISTORY, REFRESH)));
        // FAVOURITES is shown only once something is starred.
        assertFalse(groups(app).contains(FAVOURITES));

        tapGroup(app, ALL);
        // Row 1 is the first togo. Starring it makes the FAVOURITES group appear.
        star(app, ALL, 1);
        List<PANEL_ELEMENT_TYPE> shown = groups(app);
        List<PANEL_ELEMENT_TYPE> ordered = new ArrayList<>(shown);
        // Naturally ordered enum constants follow declaration order. Groups therefore appear in
        // PANEL_ELEMENT_TYPE order, with FAVOURITES directly after ALL and REFRESH last.
        ordered.sort(Comparator.naturalOrder());
        assertEquals(ordered, shown);
        assertEquals(shown.indexOf(ALL) + 1, shown.indexOf(FAVOURITES));
        assertEquals(REFRESH, shown.get(shown.size() - 1));
    }

    @Test
    public void keywordSortHeadsEachKeywordWithItsTogosAndTitleSortIsCaseSensitive() {
        List<Togo> togos = new ArrayList<>();
        // The first string of each array is the title and the rest are its keywords. "Audit" has
        // no keywords.
        for (String[] t : new String[][] {{"pump check", "water", "Pumps"}, {"Boiler", "water"}, {"Audit"}}) {
            Togo togo = new Togo();
            togo.mTitle = t[0];
            togo.mKeywords = new ArrayList<>(Arrays.asList(t).subList(1, t.length));
            togos.add(togo);
        }
        List<String> rows = new ArrayList<>();
        for (Togo t : Utils.getTogosSortedByKeyword(new ArrayList<>(togos))) {
            // Rows whose mDescription is "KEY" are keyword headers and get a "# " prefix here.
            rows.add(("KEY".equals(t.mDescription) ? "# " : "") + t.mTitle);
        }
        // "Pumps" comes before "water" because uppercase sorts first. Under "water", "pump check"
        // stays ahead of "Boiler" in list order, not title order. "Audit" has no keyword, so it
        // gets no row.
        assertEquals(Arrays.asList("# Pumps", "pump check", "# water", "pump check", "Boiler"), rows);

        rows.clear();
        // Each sort gets its own copy of the list.
        for (Togo t : Utils.getTogosSortedByTitle(new ArrayList<>(togos))) {
            rows.add(t.mTitle);
        }
        // The comparison is case-sensitive: "Boiler" comes before "pump check" because 'B' sorts
        // before 'p'.
        assertEquals(Arrays.asList("Audit", "Boiler", "pump check"), rows);
    }

    @Test
    public void togosComeFromTheCacheForTwelveHoursAndTheRefreshRowReloads() {
        AppDriver app = prepare(true);
        // The ALL rows show titles URL-decoded, each time they are drawn from the same text.
        String cached = "[{\"id\":101,\"version\":3,\"title\":\"Boiler at 100%25 (cached)\",\"keywords\":[],\"steps\":[{\"title\":\"Check\"}]}]";
        String beacons = "[{\"name\":\"Gate\",\"uuid\":\"2f234454-cf6d-4a0f-adf2-f4911ba9ffa6\",\"major\":\"1\",\"minor\":\"1\"}]";
        Utils.saveToCache(cached, "togos_1025_1");
        Utils.saveToCache(beacons, "beacons_1025_1");
        // Eleven hours is under the twelve-hour limit, so the togos come from this cache and not
        // from the server.
        Utils.putValueToSPreffs(ctx, "lastDataRefreshTime_1025_1", System.currentTimeMillis() - 11 * HOUR);
        open(app);
        tapGroup(app, ALL);
        assertEquals(Arrays.asList("Title Keyword", "Boiler at 100% (cached)"), children(app, ALL));
        assertEquals(Arrays.asList("Title Keyword", "Boiler at 100% (cached)"), children(app, ALL));

        // The refresh row loads the server's list and stamps the refresh time, which must now be
        // less than an hour old.
        tapGroup(app, REFRESH);
        List<String> fromServer = Arrays.asList("Title Keyword", "Boiler inspection", "Fire door check", "Visitor sign-in");
        assertEquals(fromServer, children(app, ALL));
        assertTrue(System.currentTimeMillis() - Utils.getLongFromSPreffs(ctx, "lastDataRefreshTime_1025_1") < HOUR);

        // Twelve hours on, closing the menu shows the cache and then reloads from the server.
        Utils.saveToCache(cached, "togos_1025_1");
        // At twelve hours the cache has expired, so closing the menu reloads from the server.
        Utils.putValueToSPreffs(ctx, "lastDataRefreshTime_1025_1", System.currentTimeMillis() - 12 * HOUR);
        home(app);
        assertEquals(fromServer, children(app, ALL));
    }

    @Test
    public void emptyAndRefusedTogoListsShowTheirToasts() {
        AppDriver app = prepare(true);
        // Role 4 gets an empty togo list: a toast with wtg_string29 and no ALL group.
        Utils.putValueToSPreffs(ctx, "currently_used_rid", 4);
        open(app);
        assertTrue(ShadowToast.showedToast(ctx.getString(R.string.wtg_string29)));
        assertFalse(groups(app).contains(ALL));

        // Refreshing for organization 2048 is refused, which shows wtg_string26.
        Utils.putValueToSPreffs(ctx, "currently_used_uoid", 2048);
        tapGroup(app, REFRESH);
        assertTrue(ShadowToast.showedToast(ctx.getString(R.string.wtg_string26)));
    }

    @Test
    public void togosBackAfterARefusalComeBackBeforeTheFavourites() throws Exception {
        AppDriver app = prepare(true);
        open(app);
        tapGroup(app, ALL);
        // Stars "Fire door check", position 2 after the sort row.
        star(app, ALL, 2);
        String data = "src/test/resources/mainscreen/server-data.json";
        String device = "\"udid\": \"020000000000\", \"device_owner\"";
        // Rewrites the device's udid in the server data so it no longer matches this device's. The
        // next refresh is refused, which keeps FAVOURITES and drops ALL.
        AppDriver.serverData(data, device, device.replace("0000\"", "0009\""));
        tapGroup(app, REFRESH);
        assertTrue(groups(app).contains(FAVOURITES) && !groups(app).contains(ALL));

        // Allowed again, and the favourite's workflow is gone from the server.
        AppDriver.serverData(data, "\"id\": 102,", "\"id\": 105,");
        tapGroup(app, REFRESH);
        // The titles are unchanged, but the favourite's id is no longer on the server. So
        // favourites are matched by id, and the group disappears.
        assertFalse(groups(app).contains(FAVOURITES));
        assertEquals(Arrays.asList("Title Keyword", "Boiler inspection", "Fire door check", "Visitor sign-in"), children(app, ALL));
    }

    @Test
    public void bannerGradesTheTimedCheckByItsThresholds() throws Exception {
        AppDriver app = prepare(true);
        app.launch(MainActivity.class);
        // networkCheckStartTime is a private static field, so it is set through reflection, with
        // null as the instance.
        Field started = NetworkChangeReceiver.class.getDeclaredField("networkCheckStartTime");
        started.setAccessible(true);
        // The banner is redrawn when the status changes, so it starts from a known one.
        NetworkChangeReceiver.networkTimerStart();
        NetworkChangeReceiver.networkTimerStop("500");
        NetworkChangeReceiver.networkTimerStop("200");
        // Each row is a status code, the elapsed ms and the expected banner. A 200 after 1500 ms
        // is excellent and a 304 after 2500 ms is average. A 404 after 5000 ms is poor and a 200
        // after 9000 ms is lost. A 500 is lost even at 0 ms, while a 401 at 0 ms is excellent.
        Object[][] checks = {{"304", 2500, R.string.network_status_average}, {"404", 5000, R.string.network_status_poor},
                {"200", 9000, R.string.network_status_lost}, {"200", 1500, R.string.network_status_excellent},
                {"500", 0, R.string.network_status_lost}, {"401", 0, R.string.network_status_excellent}};
        for (Object[] check : checks) {
            // Backdates the start by the row's elapsed time, so the stop measures exactly that
            // interval.
            started.setLong(null, System.currentTimeMillis() - (Integer) check[1]);
            NetworkChangeReceiver.networkTimerStop((String) check[0]);
            assertEquals(check[0] + " after " + check[1] + " ms", ctx.getString((Integer) check[2]), status(app));
        }
    }

    @Test
    public void queueReplayDropsSentPairsPatchesCreatedOnesAndKeepsALoneRequest() throws Exception {
        AppDriver app = prepare(true);
        // Six elements: a pair for key 41 already created as entry 7, a lone PATCH 40, and a POST
        // 42 already created as entry 8 whose PATCH still has id -1. Last comes a lone PATCH 43.
        Utils.saveToCache("[" + post(41, 7) + "," + patch(41, 7) + "," + patch(40, -1) + "," + post(42, 8) + "," + patch(42, -1) + ","
                + patch(43, -1) + "]", "request_queue");
        app.launch(MainActivity.class);

        // The key 41 pair is dropped. PATCH 42 takes id 8 from its POST, and the lone PATCHes stay
        // with id -1.
        assertEquals(Arrays.asList("PATCH 40 -1", "POST 42 8", "PATCH 42 8", "PATCH 43 -1"), queue());
        assertTrue(get("api/v1/entries/8.json?uoid=1025&udid=020000000000").contains("\"attachment_note\":\"1.6 bar\""));
        String listed = get("api/v1/entries.json?uoid=1025&udid=020000000000");
        // Entry 7 keeps its own end time, so the dropped pair was not sent again. Entry 8 now has
        // the PATCH's end time, and no entry 9 was created.
        assertTrue(listed.contains("\"id\":7,\"started_at\":\"2025-03-18T08:00:00+01:00\",\"ended_at\":\"2025-03-18T08:10:00+01:00\""));
        assertTrue(listed.contains("\"id\":8,\"started_at\":\"2025-03-19T08:00:00+01:00\",\"ended_at\":\"2025-03-20T10:20:00+01:00\""));
        assertFalse(listed.contains("\"id\":9"));
    }
}
