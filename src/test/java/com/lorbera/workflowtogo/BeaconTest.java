/*
 * Drives the app under Robolectric on a faked Bluetooth stack and checks how it reacts to beacon
 * ranging results. start() sets up the device: the Bluetooth LE feature flag, an enabled adapter,
 * a cleared BeaconManager singleton and the stored registration. It then launches Splash and waits
 * for the main screen. range() plays the scanner's part: it hands a list of beacons to every
 * RangeNotifier the app registered, for each ranged region whose major matches. beaconsGroup()
 * then reads the menu's BEACONS group to show which beacons the app counts as active. bluetooth()
 * changes the adapter and sends the system broadcast, so the tests can follow how the app reloads
 * its regions.
 */
package com.lorbera.workflowtogo;

import static com.lorbera.workflowtogo.AppDriver.alert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorbera.workflowtogo.fragment.WorkflowDetailsFragment;
import com.lorbera.workflowtogo.fragment.WorkflowToGoMenuFragment;
import com.lorbera.workflowtogo.model.ExpandListGroup;
import com.lorbera.workflowtogo.utils.Utils;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eu.newish.workflowtogo.R;

/** Beacons of the organization that are near show in the menu's BEACONS group and start their workflow. */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest {

    /**
     * The stub server's data for these tests; the third test loads a changed copy of it through
     * AppDriver.serverData.
     */
    private static final String DATA = "src/test/resources/beacons/beacon-data.json";
    /**
     * Used as id1 of every beacon built by beacon(), so all scanned beacons share it and differ
     * only in major and minor.
     */
    private static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";

    /** Starts the app on a device of organization 1025 whose radio has Bluetooth LE or not; Bluetooth is on. */
    private static AppDriver start(boolean ble) throws Exception {
        Application ctx = RuntimeEnvironment.getApplication();
        // Set before Splash launches so the app's feature check already sees it; start(false)
        // relies on this to get the "Bluetooth LE not available" alert.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
        // With the adapter on, no Bluetooth dialog shows at start, which the third test asserts
        // with assertNull(alert()).
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A new app process: no run going on, and a new BeaconManager (the library keeps it in a static field).
        WorkflowDetailsFragment.WORKFLOW_STARTED = false;
        // Nulling the field makes the next getInstanceForApplication build a new manager, so
        // ranged regions and notifiers from an earlier start() don't count here.
        Field instance = BeaconManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // A fixed curve, so the distance the app derives from rssi and txPower is the same on
        // every run and matches the distances given for beacon().
        Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
        // The constructor loads DATA into the server and sets workflowtogo.url before the
        // preferences are written or any activity starts.
        AppDriver app = new AppDriver(DATA);
        // These values are stored before launch so that Splash finds a registered device that is
        // past its walkthrough and skips registration.
        Utils.putValueToSPreffs(ctx, "udid", "020000000000");
        Utils.putValueToSPreffs(ctx, "currently_used_uoid", 1025);
        Utils.putValueToSPreffs(ctx, "currently_used_rid", 1);
        Utils.putValueToSPreffs(ctx, "owner", "Ruth Meyer");
        Utils.putValueToSPreffs(ctx, "isWalkthroughComplete", true);
        app.launch(Splash.class);
        app.run(2500); // the tour checks the membership; the main screen's menu closes, loads the togos, opens again
        return app;
    }

    private static BeaconManager manager() {
        // Returns the singleton the app itself got from the application context; after start()
        // this is the newly built one.
        return BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication());
    }

    /** Hands the app's RangeNotifier what a scan found in the region of the beacon with this major. */
    private static void range(AppDriver app, String major, Beacon... found) {
        // Regions are matched by id2 as text, so major "1" reaches only the region(s) with that
        // major; if none matches, nothing is delivered.
        for (Region region : manager().getRangedRegions()) {
            if (region.getId2().toString().equals(major)) {
                for (RangeNotifier notifier : manager().getRangingNotifiers()) {
                    // Each notifier gets its own mutable list. With no beacons passed the list is
                    // empty, which is how the tests make a region report nothing.
                    notifier.didRangeBeaconsInRegion(new ArrayList<Beacon>(Arrays.asList(found)), region);
                }
            }
        }
        // Lets the app rebuild its menu from the ranging result before the caller asserts on it.
        app.settle();
    }

    /** A beacon as a scan reports it. With a measured power of -59 dBm: -76 dBm is 3 m away, -92 dBm 17 m, -113 dBm 39 m. */
    private static Beacon beacon(String major, String minor, int rssi) {
        // The major and minor go in as strings in id2 and id3. Only the rssi changes the distance,
        // because txPower is always -59.
        return new Beacon.Builder().setId1(UUID).setId2(major).setId3(minor).setTxPower(-59).setRssi(rssi).build();
    }

    /** The beacons in the BEACONS group, with its position when it is not at the top; "none" without the group. */
    private static String beaconsGroup(AppDriver app) {
        ExpandableListView list = (ExpandableListView) app.current.findViewById(R.id.list_view_expand);
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            // The group is found by its mId rather than its index, because the BEACONS group is
            // only present while at least one beacon is active.
            ExpandListGroup group = (ExpandListGroup) list.getExpandableListAdapter().getGroup(g);
            if (group.mId == WorkflowToGoMenuFragment.PANEL_ELEMENT_TYPE.BEACONS) {
                List<String> names = new ArrayList<String>();
                for (com.lorbera.workflowtogo.model.Beacon beacon : group.mBeacons) {
                    names.add(beacon.mName);
                }
                // For example, "[Main entrance]" when the group is first, and "at 2 [Side door]"
                // when two groups come before it.
                return (g == 0 ? "" : "at " + g + " ") + names;
            }
        }
        return "none";
    }

    private static void ok(AppDriver app) {
        // Needs an alert to be showing; if none is, alert() returns null and this line throws.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
    }

    /** The user turns Bluetooth on or off; the system tells the apps. */
    private static void bluetooth(AppDriver app, boolean on) {
        // The adapter state changes before the broadcast, so an app that reads isEnabled when it
        // gets the broadcast sees the new state.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        app.settle();
    }

    @Test
    public void aBeaconNearbyShowsInTheMenuAndStartsItsWorkflowWithTheBeaconAsOrigin() throws Exception {
        AppDriver app = start(true);
        range(app, "1", beacon("1", "1", -76));
        // At -113 dBm this beacon is about 39 m away, so only the beacon at 3 m is listed.
        range(app, "2", beacon("2", "7", -113));
        assertEquals("[Main entrance]", beaconsGroup(app));

        // BEACONS is at index 0 here; the assertion above showed it with no "at" prefix.
        app.tapMenu(ExpandableListView.getPackedPositionForGroup(0));
        ExpandableListView list = (ExpandableListView) app.current.findViewById(R.id.list_view_expand);
        assertTrue(list.isGroupExpanded(0));
        // The child row is built straight from the adapter with no view to reuse; its text is the
        // workflow title, a newline, then the beacon's location.
        TextView row = list.getExpandableListAdapter().getChildView(0, 0, true, null, list)
                .findViewById(R.id.tv_list_item_expand_child_wo_title);
        assertEquals("Visitor sign-in\nBuilding A", row.getText().toString());
        app.tapMenu(ExpandableListView.getPackedPositionForChild(0, 0));
        // These are the texts of the start dialog, which texts() reads in place of the activity's.
        assertEquals(Arrays.asList("Visitor sign-in", "1. Welcome", "Back", "Start", "Don't show again"), app.texts());
        app.click(R.id.start_dialog_start);
        app.run(600);
        // Whether the location alert shows depends on the emulated location settings, so the test
        // accepts both cases.
        if (alert() != null) {
            ok(app); // location is off: the run goes on without a position
        }
        WebView page = (WebView) ((ViewPager) app.current.findViewById(R.id.view_pager)).getChildAt(0).findViewById(R.id.web_view);
        // Robolectric doesn't run pages, so the client is told by hand that the step's page has
        // finished, which lets the run screen show "1 of 1".
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl()); // the step's page has loaded
        app.run(500);
        assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("Welcome", "1 of 1")));

        // The entry id the app saved when the run started is used to read the entry back from the
        // stub server, with the same uoid and udid as the stored preferences.
        int id = Utils.getIntegerFromSPreffs(app.current, "currently_used_entry_id");
        try (InputStream in = new URL(System.getProperty("workflowtogo.url") + "api/v1/entries/" + id
                + ".json?uoid=1025&udid=020000000000").openStream()) {
            JsonObject origin = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("origin").getAsJsonObject("beacon");
            // The name, uuid, major and minor, plus the locations array as JSON, are joined by
            // spaces so that a single comparison checks the whole recorded origin.
            assertEquals("Main entrance " + UUID + " 1 1 [\"Building A\"]", origin.get("name").getAsString() + " " + origin.get("uuid").getAsString()
                    + " " + origin.get("major").getAsString() + " " + origin.get("minor").getAsString() + " " + origin.get("locations"));
        }
    }

    @Test
    public void beaconsCloserThan20MetresAreActiveAndAnEmptyRegionMakesItsBeaconInactive() throws Exception {
        AppDriver app = start(true);
        // The app ranges three regions after start, and range() picks among them by major.
        assertEquals(3, manager().getRangedRegions().size());
        assertEquals("none", beaconsGroup(app));
        range(app, "1", beacon("1", "1", -76));
        // At -92 dBm the beacon is about 17 m away, so it counts as near and joins the group.
        range(app, "2", beacon("2", "7", -92));
        assertEquals("[Main entrance, Boiler room]", beaconsGroup(app));
        // At -113 dBm (about 39 m) the same beacon drops out of the group.
        range(app, "2", beacon("2", "7", -113));
        assertEquals("[Main entrance]", beaconsGroup(app));
        range(app, "2", beacon("2", "7", -92));
        // An empty result for region "1" deactivates Main entrance, while Boiler room stays from
        // the -92 reading just before.
        range(app, "1");
        assertEquals("[Boiler room]", beaconsGroup(app));
        range(app, "2");
        assertEquals("none", beaconsGroup(app));
        // The side door shares the main entrance's uuid and major, and differs in the minor.
        range(app, "1", beacon("1", "2", -76));
        // Boiler room was removed by the empty region "2" result above, so only the side door is
        // listed.
        assertEquals("[Side door]", beaconsGroup(app));
    }

    @Test
    public void bluetoothOffAndOnReloadTheBeaconsAndWithoutBluetoothTheDialogsShow() throws Exception {
        AppDriver app = start(true);
        assertNull(alert());
        range(app, "1", beacon("1", "1", -76));
        assertEquals("[Main entrance]", beaconsGroup(app));

        bluetooth(app, false);
        // Turning Bluetooth off brings up the alert, clears the BEACONS group and stops ranging
        // every region.
        assertEquals("Bluetooth not enabled", shadowOf(alert()).getTitle());
        assertEquals("none", beaconsGroup(app));
        assertEquals(0, manager().getRangedRegions().size());
        ok(app);

        bluetooth(app, true);
        assertNull(alert());
        // Turning Bluetooth on again brings back all three regions, without an alert.
        assertEquals(3, manager().getRangedRegions().size());
        range(app, "1", beacon("1", "1", -76));
        assertEquals("[Main entrance]", beaconsGroup(app));

        // The organization's beacons are taken away: the next reload finds none (204).
        AppDriver.serverData(DATA, "\"beacons\": [", "\"beacons\": [], \"removed\": [");
        // The replaced text empties the beacons array and moves the old list under another key.
        // The "on" broadcast then makes the app reload its beacons from the server.
        bluetooth(app, true);
        app.run(200);
        assertEquals("none", beaconsGroup(app));
        // The list's row count includes expanded children, so equality with the group count means
        // no group shows any child rows.
        assertEquals(((ExpandableListView) app.current.findViewById(R.id.list_view_expand)).getExpandableListAdapter().getGroupCount(),
                ((ExpandableListView) app.current.findViewById(R.id.list_view_expand)).getCount());

        // A second start in the same test: the server keeps the emptied data, and the radio now
        // lacks Bluetooth LE.
        start(false);
        assertEquals("Bluetooth LE not available", shadowOf(alert()).getTitle());
    }
}
