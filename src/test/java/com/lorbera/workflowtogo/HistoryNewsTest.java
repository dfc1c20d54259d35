/*
 * Checks the menu's HISTORY and NEWS groups and the screens they open, driving the app through
 * AppDriver against the stub server. registered() writes the device's registration before launch,
 * and queueRun() puts unsent run updates into the app's request queue, either before start() or
 * before a Refresh. The history is read back by rendering each child row through the adapter, so
 * it shows what the user would see. One test opens an entry in EntryView and checks the HTML, the
 * mail intent and the PDF. Another recreates EntryView while its load is held back. The news tests
 * follow a link into LinkView and answer its sign-in request. The last test builds a server data
 * file with sixteen runs to check the length of the history and how queued runs are shown.
 */
package com.lorbera.workflowtogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.lorbera.workflowtogo.fragment.NewsFragment;
import com.lorbera.workflowtogo.fragment.SettingsFragment;
import com.lorbera.workflowtogo.fragment.WorkflowToGoMenuFragment.PANEL_ELEMENT_TYPE;
import com.lorbera.workflowtogo.model.LogEntryUpdate;
import com.lorbera.workflowtogo.model.RequestQueueElement;
import com.lorbera.workflowtogo.utils.Utils;
import com.lorbera.workflowtogo.view.EntryView;
import com.lorbera.workflowtogo.view.ExpandListAdapter;
import com.lorbera.workflowtogo.view.LinkView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eu.newish.workflowtogo.R;

/** The history of runs (EntryView) and the news (LinkView), with the rules of the history list. */
@RunWith(RobolectricTestRunner.class)
public class HistoryNewsTest {

    /**
     * History data served by the stub server; the last test writes a changed copy to a temp file
     * in its place.
     */
    private static final String DATA = "src/test/resources/history/history-data.json";

    /** A run that ended at endedAt and whose PATCH is still in the app's queue. */
    private static void queueRun(long key, String title, String endedAt) {
        LogEntryUpdate update = new LogEntryUpdate();
        // Only endedAt is set on the update; the history places the queued run among the others by
        // this time and labels it "Not sent yet".
        update.endedAt = endedAt;
        // The key and title go into the queue element, and the history row shows the title.
        Utils.addRequestElementToQueue(new RequestQueueElement(RequestQueueElement.REQUEST_TYPE.PATCH, key, title, update));
    }

    /** A device of organization 1025 with role 1, past its walkthrough; the queue is filled before the app starts. */
    private static AppDriver registered(String data) {
        // The driver is created first so the server is running and workflowtogo.url is set before
        // anything reads them.
        AppDriver app = new AppDriver(data);
        // commit() writes the preferences at once, so they are in place before Splash reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("workflow-to-go", Context.MODE_PRIVATE).edit().putInt("currently_used_uoid", 1025)
                .putInt("currently_used_rid", 1).putBoolean("isWalkthroughComplete", true).commit();
        // mkdirs returns false without failing when the directory already exists, so each test can
        // call this.
        new File(Environment.getExternalStorageDirectory(), "workflow-to-go/cache").mkdirs();
        return app;
    }

    /** Starts the app and answers the Bluetooth notice; the menu closes once created, loads and opens again. */
    private static void start(AppDriver app) {
        app.launch(Splash.class);
        // Splash needs about this long to hand over to MainActivity; the assertion after it checks
        // that this happened.
        app.run(600);
        assertTrue(app.current instanceof MainActivity);
        // If a dialog is showing (the Bluetooth notice), it is taken to be an AlertDialog and
        // confirmed.
        if (app.dialog() != null) {
            ((AlertDialog) app.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // Enough time for the menu to close, load its data and open again, which the following
        // assertion checks.
        app.run(1500);
        assertTrue(((MainActivity) app.current).getSlidingMenu().isMenuShowing());
    }

    private static ExpandableListView menu(AppDriver app) {
        return (ExpandableListView) app.current.findViewById(R.id.list_view_expand);
    }

    private static ExpandListAdapter adapter(AppDriver app) {
        return (ExpandListAdapter) menu(app).getExpandableListAdapter();
    }

    private static int group(AppDriver app, PANEL_ELEMENT_TYPE type) {
        for (int i = 0; i < adapter(app).getGroupCount(); i++) {
            if (adapter(app).getGroup(i).mId == type) {
                return i;
            }
        }
        // -1 when the menu has no group of that type; a caller that packs -1 into a position would
        // tap nothing valid.
        return -1;
    }

    /** The texts of the HISTORY rows, as the menu draws them. */
    private static List<String> historyRows(AppDriver app) {
        int h = group(app, PANEL_ELEMENT_TYPE.HISTORY);
        List<String> rows = new ArrayList<>();
        for (int c = 0; c < adapter(app).getChildrenCount(h); c++) {
            // Each row is built with no view to reuse, so the text is what the adapter draws now,
            // not a stale view.
            TextView text = adapter(app).getChildView(h, c, false, null, menu(app)).findViewById(R.id.tv_list_item_expand_child_wo_title);
            rows.add(text.getText().toString());
        }
        return rows;
    }

    @Test
    public void historyListsFinishedAndQueuedRunsAndAnEntryOpensWithItsPdf() throws Exception {
        AppDriver app = registered(DATA);
        // Queued before start, so the first menu load already includes it in the history.
        queueRun(42, "Fire door check", "2025-03-15T12:00:00+01:00");
        start(app);

        int h = group(app, PANEL_ELEMENT_TYPE.HISTORY);
        app.tapMenu(ExpandableListView.getPackedPositionForGroup(h));
        assertTrue(menu(app).isGroupExpanded(h));
        // Rows run newest first by end time. The queued run sits between the two server runs
        // according to its endedAt, and the scanned run gets the "(Scan)" suffix.
        assertEquals(Arrays.asList("Visitor sign-in\n2025-03-16 10:05:00", "Fire door check\nNot sent yet",
                "Boiler inspection\n2025-03-14 09:31:00 (Scan)"), historyRows(app));

        // Child 2 is the scanned run; tapping it opens EntryView, which AppDriver.follow picks up
        // as the current activity.
        app.tapMenu(ExpandableListView.getPackedPositionForChild(h, 2));
        assertTrue(app.current instanceof EntryView);
        assertEquals("Boiler inspection", ((TextView) app.current.findViewById(R.id.entry_title)).getText().toString());
        // EntryView puts its HTML in through loadDataWithBaseURL, so the test checks the text it
        // passed in.
        String html = shadowOf((WebView) app.current.findViewById(R.id.web_view_news)).getLastLoadDataWithBaseURL().data;
        for (String part : new String[] {"NG-0001", "Technician", "Boiler inspection", "2025-03-14 09:31:00", "Steps (2/3):",
                "Check the pressure", "Pressure 1.6 bar", "Record the readings", "Flow temperature", "68"}) {
            assertTrue(part, html.contains(part));
        }

        // The mail goes out wrapped in a chooser, which AppDriver records in external because it
        // doesn't target the app; the last entry is therefore this chooser.
        app.click(R.id.btn_attach_note);
        Intent chooser = app.external.get(app.external.size() - 1);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Boiler inspection", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The stream URI points to a PDF file on disk, which is read and checked for the same
        // details as the HTML, using only the first page.
        PdfReader pdf = new PdfReader(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        String text = PdfTextExtractor.getTextFromPage(pdf, 1);
        for (String part : new String[] {"NG-0001", "Technician", "Boiler inspection", "2025-03-14 09:31:00", "Check the pressure",
                "Record the readings", "68"}) {
            assertTrue(part, text.contains(part));
        }

        // Left with the back button, the screen no longer counts as shown over the main screen.
        app.current.onBackPressed();
        // The controller is EntryView's, because launching it replaced MainActivity's; going
        // through destroy runs the teardown that clears the flag.
        app.controller.pause().stop().destroy();
        assertFalse(MainActivity.VIEW_PRESENTED);
    }

    @Test
    public void entryTurnedWhileLoadingDropsItsDialogAndLoadsAgain() {
        AppDriver app = registered(DATA);
        // start() isn't called in this test, so the udid is written by hand before EntryView is
        // built.
        Utils.putValueToSPreffs(RuntimeEnvironment.getApplication(), "udid", "020000000000");
        // These extras describe the scanned run with entry id 1, which the stub server returns as
        // the boiler inspection.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), EntryView.class).putExtra("title", "Boiler inspection")
                .putExtra("created", "2025-03-14T09:12:00+01:00").putExtra("ended", "2025-03-14T09:31:00+01:00")
                .putExtra("entryid", 1).putExtra("isScanned", true);
        List<Runnable> slowNetwork = new ArrayList<>();
        // Background tasks started while this is set go into a list that is never run, so the load
        // stays pending and its loading dialog stays on screen.
        ShadowPausedAsyncTask.overrideExecutor(slowNetwork::add);
        ActivityController<EntryView> entry = Robolectric.buildActivity(EntryView.class, open).setup();
        // Back to the normal executor, so the recreated activity's load really runs.
        ShadowPausedAsyncTask.overrideExecutor(null);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        entry.recreate();
        // Recreating the activity dismisses the dialog of the old instance.
        assertFalse(loading.isShowing());
        // app.current is null here, because EntryView was built without launch(), so settle only
        // runs the looper and the pool.
        app.settle();
        assertTrue(shadowOf((WebView) entry.get().findViewById(R.id.web_view_news)).getLastLoadDataWithBaseURL().data.contains("NG-0001"));
    }

    @Test
    public void newsRowShowsTheNewsAndALinkOpensLinkView() {
        AppDriver app = registered(DATA);
        start(app);
        List<PANEL_ELEMENT_TYPE> groups = new ArrayList<>();
        for (int i = 0; i < adapter(app).getGroupCount(); i++) {
            groups.add(adapter(app).getGroup(i).mId);
        }
        // With no beacons and no queued runs, the menu has exactly these groups, in this order.
        assertEquals(Arrays.asList(PANEL_ELEMENT_TYPE.ALL, PANEL_ELEMENT_TYPE.HISTORY, PANEL_ELEMENT_TYPE.NEWS_DIVIDER,
                PANEL_ELEMENT_TYPE.NEWS_ELEMENT, PANEL_ELEMENT_TYPE.REFRESH), groups);

        // Left for Settings at once: the news page's load, due half a second later, finds it gone.
        app.tapMenu(ExpandableListView.getPackedPositionForGroup(group(app, PANEL_ELEMENT_TYPE.NEWS_ELEMENT)));
        // Row 0 of the list above the menu is taken to be Settings, which the assertion below
        // confirms. It is tapped before the news load that was scheduled half a second later.
        ListView rows = (ListView) app.current.findViewById(R.id.list_view_menu_up);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // The one second covers the delayed news load, which must leave Settings as the content.
        app.run(1000);
        assertTrue(((MainActivity) app.current).mContent instanceof SettingsFragment);

        app.tapMenu(ExpandableListView.getPackedPositionForGroup(group(app, PANEL_ELEMENT_TYPE.NEWS_ELEMENT)));
        app.run(1000);
        MainActivity main = (MainActivity) app.current;
        assertTrue(main.mContent instanceof NewsFragment);
        assertEquals("News", main.getSupportActionBar().getTitle());
        WebView news = (WebView) main.findViewById(R.id.web_view_news);
        String page = shadowOf(news).getLastLoadDataWithBaseURL().data;
        // The page's text comes from the server's news data, passed in through
        // loadDataWithBaseURL.
        assertTrue(page.contains("Beacons in the menu"));

        // The page can't run here, so the test follows its link the way the WebView would.
        String link = System.getProperty("workflowtogo.url") + "pages/link.html";
        assertTrue(page.contains("href=\"" + link + "\""));
        // Returning true means the app handled the link itself; it starts LinkView, which settle()
        // then follows.
        assertTrue(shadowOf(news).getWebViewClient().shouldOverrideUrlLoading(news, link));
        app.settle();
        assertTrue(app.current instanceof LinkView);
        WebView linked = (WebView) app.current.findViewById(R.id.web_view_link);
        assertEquals(link, shadowOf(linked).getLastLoadedUrl());

        // The linked page asks for a sign-in and the user cancels it: the page's request is answered.
        final boolean[] cancelled = {false};
        // The handler only records whether cancel() was called; the app's sign-in alert decides
        // which method runs.
        shadowOf(linked).getWebViewClient().onReceivedHttpAuthRequest(linked, new HttpAuthHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, "127.0.0.1", "Staff");
        // The negative button is expected to cancel the request and so call cancel() on the
        // handler.
        AppDriver.alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        app.settle();
        assertTrue(cancelled[0]);
    }

    @Test
    public void historyKeepsTheNewest15AndShowsQueuedRunsAsNotSent() throws Exception {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray entries = new JsonArray();
        // Sixteen runs with ids 1 to 16, one per day, each ending an hour after it starts; Run 16
        // is the newest.
        for (int day = 1; day <= 16; day++) {
            JsonObject entry = JsonParser.parseString("{\"udid\":\"020000000000\",\"origin\":\"togo\",\"workflow\":{\"title\":\"Run "
                    + day + "\"}}").getAsJsonObject();
            entry.addProperty("id", day);
            entry.addProperty("started_at", String.format("2025-04-%02dT09:00:00+02:00", day));
            entry.addProperty("ended_at", String.format("2025-04-%02dT10:00:00+02:00", day));
            entries.add(entry);
        }
        // Replaces the first organization's entries, so these sixteen are the only server runs.
        data.getAsJsonArray("organizations").get(0).getAsJsonObject().add("entries", entries);
        File file = File.createTempFile("history", ".json");
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        AppDriver app = registered(file.getPath());
        start(app);
        // Two runs of this session whose PATCH failed; the Refresh row reloads the menu and its history.
        queueRun(1, "Queued late", "2025-05-01T10:00:00+02:00");
        queueRun(2, "Queued early", "2025-03-01T10:00:00+01:00");
        // Tapping Refresh rebuilds the menu, so the two runs queued after start now show up.
        app.tapMenu(ExpandableListView.getPackedPositionForGroup(group(app, PANEL_ELEMENT_TYPE.REFRESH)));

        List<String> expected = new ArrayList<>(Arrays.asList("Queued late\nNot sent yet"));
        // Expected rows: Queued late first, then Run 16 down to Run 3, which makes 15. Run 2, Run
        // 1 and Queued early are the oldest three of 18 and are dropped.
        for (int day = 16; day >= 3; day--) {
            expected.add(String.format("Run %d\n2025-04-%02d 10:00:00", day, day));
        }
        assertEquals(expected, historyRows(app));

        // A queued run is not on the server yet: tapping it explains that and opens nothing.
        int h = group(app, PANEL_ELEMENT_TYPE.HISTORY);
        app.tapMenu(ExpandableListView.getPackedPositionForGroup(h));
        // The menu was rebuilt by Refresh, so HISTORY is expanded first and then its first child,
        // the queued run, is tapped.
        app.tapMenu(ExpandableListView.getPackedPositionForChild(h, 0));
        assertTrue(app.current instanceof MainActivity);
        assertEquals(app.current.getString(R.string.not_synched_with_observer_error), app.toast());
        // The queued run counts as not completed and the server run after it as completed.
        assertTrue(!adapter(app).getEntryChild(h, 0).isCompleted && adapter(app).getEntryChild(h, 1).isCompleted);
    }
}
