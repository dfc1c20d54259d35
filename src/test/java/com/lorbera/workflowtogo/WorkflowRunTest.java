/*
 * End-to-end tests that drive the app through AppDriver, from the splash screen into the sliding
 * menu and through the start dialog into a run of a workflow's pages. Each test first stores the
 * preferences of a device that is already set up. Most tests then call openApp, which sets main,
 * before tap or start, and re-read main after any step that reopens MainActivity. Results are
 * checked on screen, in shared preferences, in the request queue, and on the server itself:
 * entry() fetches the stored entry over HTTP from the base URL in the workflowtogo.url system
 * property. WORKFLOW_STARTED and mPhotoAttachments are static fields of WorkflowDetailsFragment,
 * so they carry state between steps of a test.
 */
package com.lorbera.workflowtogo;

import static com.lorbera.workflowtogo.AppDriver.alert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorbera.workflowtogo.fragment.WorkflowDetailsFragment;
import com.lorbera.workflowtogo.fragment.WorkflowToGoMenuFragment.PANEL_ELEMENT_TYPE;
import com.lorbera.workflowtogo.fragment.WorkflowToGoStartContent;
import com.lorbera.workflowtogo.model.ExpandListGroup;
import com.lorbera.workflowtogo.model.LogEntryUpdateStep;
import com.lorbera.workflowtogo.model.RequestQueueElement;
import com.lorbera.workflowtogo.model.Togo;
import com.lorbera.workflowtogo.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import eu.newish.workflowtogo.R;

/** A workflow started from the menu, run, attached to, approved and cancelled. */
@RunWith(RobolectricTestRunner.class)
public class WorkflowRunTest {

    private static final String DATA = "src/test/resources/workflowrun/server-data.json";
    /**
     * One text element labelled Flow with the value "68". A form page hands it back as its data,
     * and the run test later finds the same 68 in the server's stored step.
     */
    private static final String READINGS = "[{\"id\":\"e1\",\"label\":\"Flow\",\"type\":\"text\",\"options\":[],\"values\":[\"68\"],\"data\":{}}]";

    private Application ctx;
    private AppDriver app;
    /**
     * Reassigned whenever the run reopens MainActivity or the activity is recreated, because
     * helpers look views up through it.
     */
    private MainActivity main;

    /** This device belongs to organization 1025 and has been set up before (role chosen, walkthrough done). */
    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The flag is static and outlives a test, so a run left open by an earlier test would
        // otherwise make this one start with a workflow already running.
        WorkflowDetailsFragment.WORKFLOW_STARTED = false;
        app = new AppDriver(DATA);
        // The same device id appears in entry()'s query and is the value one test swaps in the
        // server data.
        Utils.putValueToSPreffs(ctx, "udid", "020000000000");
        Utils.putValueToSPreffs(ctx, "currently_used_uoid", 1025);
        Utils.putValueToSPreffs(ctx, "currently_used_rid", 1);
        Utils.putValueToSPreffs(ctx, "currently_used_org", "Northgate Facilities");
        Utils.putValueToSPreffs(ctx, "currently_used_role", "Technician");
        Utils.putValueToSPreffs(ctx, "owner", "Sam Ortiz");
        Utils.putValueToSPreffs(ctx, "isDeviceUnlockedForAnyOrganization", true);
        Utils.putValueToSPreffs(ctx, "isWalkthroughComplete", true);
    }

    /**
     * Enables GPS and gives it a last known fix, so a started run can take its position at once.
     * The server later shows it as "52.52, 13.405". A test that skips this step gets the
     * location-off dialog instead.
     */
    private void located() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Starts the app from its launcher; the menu loads the workflows when it closes. */
    private void openApp() {
        app.launch(Splash.class);
        app.run(1000);
        // By now the splash must have opened MainActivity; otherwise the cast throws and the test
        // fails here.
        main = (MainActivity) app.current;
        main.getSlidingMenu().showContent();
        app.run(1500);
    }

    /** Taps the workflow's row in the menu group; false when the group doesn't list it. */
    private boolean tap(PANEL_ELEMENT_TYPE type, String title) {
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.list_view_expand);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // The group type is part of the loop condition, so a group of another type is skipped
            // with no children read. Null children are passed over.
            for (int c = 0; ((ExpandListGroup) adapter.getGroup(g)).mId == type && c < adapter.getChildrenCount(g); c++) {
                Togo togo = (Togo) adapter.getChild(g, c);
                if (togo != null && title.equals(togo.mTitle)) {
                    // The group is expanded before the tap so that the packed child position names
                    // a visible row. Example: child 1 of group 0 becomes
                    // getPackedPositionForChild(0, 1).
                    list.expandGroup(g);
                    app.tapMenu(ExpandableListView.getPackedPositionForChild(g, c));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Taps the workflow in ALL, then the start dialog's button (0: no dialog expected); MainActivity
     * re-opens on the run, and the user reads its first page for 3 s.
     */
    private int start(String title, int button) {
        assertTrue(tap(PANEL_ELEMENT_TYPE.ALL, title));
        if (button != 0) {
            app.click(button);
        }
        app.run(600);
        // The run reopens MainActivity, so the new instance must replace main before any view
        // lookup.
        main = (MainActivity) app.current;
        assertTrue(main.mContent instanceof WorkflowDetailsFragment);
        pagesLoaded();
        app.run(2500);
        // Returns the id of the entry the run created; it is -1 when none was made, as the
        // location-off case shows.
        return Utils.getIntegerFromSPreffs(main, "currently_used_entry_id");
    }

    private List<WebView> pages() {
        ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
        // One slot per page the pager currently holds; callers use the list position as the step
        // index, so get(2) is the third step.
        WebView[] out = new WebView[pager.getChildCount()];
        for (int i = 0; i < out.length; i++) {
            out[i] = (WebView) pager.getChildAt(i).findViewById(R.id.web_view);
        }
        return Arrays.asList(out);
    }

    private void pagesLoaded() {
        for (WebView page : pages()) {
            // Fires each page's successful-load callbacks so the app's page-finished handling runs
            // before the next assertions.
            shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        }
        app.run(500);
    }

    /** The step's page answers the app's script through its window.Android.getFormData bridge. */
    private void pageAnswers(int step, String answer) throws Exception {
        // Form pages answer with a JSON array of elements such as READINGS; for the cancel check a
        // page answers "true" or "false".
        AppDriver.callPage(pages().get(step), "getFormData", answer);
        app.run(300);
    }

    private void menu(int item) {
        // Triggers the options item on main, so it acts on whatever run main currently shows.
        shadowOf(main).clickMenuItem(item);
        app.run(200);
    }

    /** Writes the text in NoteView, taps its button, and hands the result back to the caller. */
    private void note(String text, Activity caller) {
        ((EditText) app.current.findViewById(R.id.let_note)).setText(text);
        app.click(R.id.btn_attach_note);
        // The result goes to the given caller, which is main or the photo view, depending on who
        // opened NoteView.
        app.returnResult(caller, app.current);
        app.run(700);
    }

    /** The camera app writes a photo of the given width where the app asked, and returns RESULT_OK. */
    private void camera(Activity caller, int width) throws Exception {
        // The output URI comes from the last intent sent outside the app, which here is the
        // capture request.
        Uri photo = lastExternal().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The JPEG is always 480 pixels high; only the width changes, so a retaken photo differs
        // from the first one.
        ImageIO.write(new BufferedImage(width, 480, BufferedImage.TYPE_INT_RGB), "jpg", new File(photo.getPath()));
        // Delivers RESULT_OK with no data intent for the caller's next activity started for a
        // result, as a camera does once it has written to EXTRA_OUTPUT.
        shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        app.run(700);
    }

    private void press(int button) {
        // Acts on the dialog that alert() returns, so a dialog must be showing.
        alert().getButton(button).performClick();
        app.run(300);
    }

    /** The entry as the server holds it, or null when it has none. */
    private static JsonObject entry(int id) throws Exception {
        // Queries as organization 1025 with the device id stored in setUp, so the server sees the
        // same device the app does.
        URL url = new URL(System.getProperty("workflowtogo.url") + "api/v1/entries/" + id + ".json?uoid=1025&udid=020000000000");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // Any status other than 200 yields null; the cancel tests rely on this to show that the
        // server no longer holds the entry.
        return c.getResponseCode() != 200 ? null
                : JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonArray steps(JsonObject entry) {
        return entry.getAsJsonObject("workflow").getAsJsonArray("steps");
    }

    private Intent lastExternal() {
        // Callers unwrap the chooser's EXTRA_INTENT themselves when the app shares through one.
        return app.external.get(app.external.size() - 1);
    }

    @Test
    public void runFromTheMenuWithNoteAndPhotoIsApprovedAndMailedAsPdf() throws Exception {
        located();
        openApp();
        assertTrue(tap(PANEL_ELEMENT_TYPE.ALL, "Pump check"));
        // The start dialog lists the workflow title and its steps, numbered from 1.
        assertTrue(app.texts().containsAll(Arrays.asList("Pump check", "1. Look at the pump", "2. Pump readings")));
        app.click(R.id.start_dialog_start);
        app.run(600);
        main = (MainActivity) app.current;
        pagesLoaded();
        assertTrue(app.texts().containsAll(Arrays.asList("Look at the pump", "1 of 2")));
        // The back arrow is hidden on the first step.
        assertEquals(View.GONE, main.findViewById(R.id.iv_wrk_step_prev_page).getVisibility());
        assertTrue(WorkflowDetailsFragment.WORKFLOW_STARTED);
        int id = Utils.getIntegerFromSPreffs(main, "currently_used_entry_id");
        assertEquals("52.52, 13.405", entry(id).get("gps_coordinates").getAsString());
        // The run's entry is the first request queued in this test.
        assertEquals(id, Utils.getRequestQueueElements().get(0).getId());
        // The position is taken once: the next fix ends the app's location requests.
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        app.settle();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        // The page stores a time through its bridge and reads it back whole.
        WebView page = pages().get(0);
        // SET stores start as 10:30. GET then asks for start with shown as the callback, and the
        // colon inside the value must survive the round trip.
        AppDriver.callPage(page, "handleAPICall", "SET;start:10:30");
        AppDriver.callPage(page, "handleAPICall", "GET;start,shown");
        app.settle();
        assertEquals("javascript:shown('[\"10:30\"]')", shadowOf(page).getLastLoadedUrl());

        app.click(R.id.tv_wrk_step_share);
        Intent shared = lastExternal().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text ends with the current step page's address on the server.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith(System.getProperty("workflowtogo.url") + "pages/pump.html"));

        menu(R.id.item_attach_note);
        // The quotes in this note are checked byte for byte on the server below.
        note("No \"leaks\"", main);
        app.click(R.id.iv_wrk_step_next_page);
        pagesLoaded();
        assertTrue(app.texts().containsAll(Arrays.asList("Pump readings", "2 of 2")));

        menu(R.id.item_attach_foto);
        camera(main, 640);
        note("Gauge at 67", main);
        // Attachments are indexed by step, so [1] is the second step's photo. Its data is kept to
        // compare with the retaken photo.
        String first = WorkflowDetailsFragment.mPhotoAttachments[1].mBinary;
        menu(R.id.item_attach_foto);
        // With a photo already attached, the attach item opens the photo view, which shows the
        // photo's note.
        Activity photoView = app.current;
        assertTrue(app.texts().contains("Gauge at 67"));
        app.click(R.id.btn_reattach_photo);
        camera(photoView, 480);
        // The retake and its note are returned to the photo view, which then finishes.
        note("Gauge at 68", photoView);
        assertTrue(photoView.isFinishing());
        // The photo view is finishing, so the driver is pointed back at main by hand.
        app.current = main;
        assertFalse(first.equals(WorkflowDetailsFragment.mPhotoAttachments[1].mBinary));

        app.run(1000);
        menu(R.id.item_approve_workflow);
        // The second step is a form page; its answer completes the approval and opens the finish
        // screen.
        pageAnswers(1, READINGS);
        List<String> finish = app.texts();
        assertTrue(finish.containsAll(Arrays.asList("Pump check", "2 of 2 steps completed")));
        // Positions 2 and 3 hold the step lines, each with the seconds spent on that step.
        assertTrue(finish.get(2).matches("1\\. Look at the pump \\(\\d+ s\\)") && finish.get(3).matches("2\\. Pump readings \\(\\d+ s\\)"));
        JsonArray steps = steps(entry(id));
        assertEquals("No \"leaks\"", steps.get(0).getAsJsonObject().get("attachment_note").getAsString());
        JsonObject second = steps.get(1).getAsJsonObject();
        assertEquals("68", second.getAsJsonArray("elements").get(0).getAsJsonObject().getAsJsonArray("values").get(0).getAsString());
        assertEquals("Gauge at 68", second.getAsJsonObject("attachment_image").get("note").getAsString());
        // The MIME decoder ignores line breaks inside the stored base64 text.
        byte[] jpeg = Base64.getMimeDecoder().decode(second.getAsJsonObject("attachment_image").get("binary").getAsString());
        // The server holds a photo 300 pixels high, although the camera wrote one 480 high.
        assertEquals(300, ImageIO.read(new ByteArrayInputStream(jpeg)).getHeight());

        app.click(R.id.finish_dialog_send);
        Uri pdf = ((Intent) lastExternal().getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // ISO-8859-1 maps each byte to one character, so the binary file's header can be read as
        // text.
        assertTrue(new String(Files.readAllBytes(Paths.get(pdf.getPath())), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        app.click(R.id.finish_dialog_done);
        app.run(600);
        assertTrue(main.mContent instanceof WorkflowToGoStartContent);
        assertFalse(WorkflowDetailsFragment.WORKFLOW_STARTED);
    }

    @Test
    public void recreatedRunScreenBuildsTheRunAgain() throws Exception {
        located();
        openApp();
        start("Pump check", R.id.start_dialog_start);
        // Recreation replaces the activity, so main and the driver's current activity must be
        // taken from the controller again.
        app.controller.recreate();
        main = (MainActivity) app.controller.get();
        app.current = main;
        app.run(600);
        View run = main.mContent.getView();
        assertEquals("Look at the pump", ((TextView) run.findViewById(R.id.tv_wrk_step_title)).getText().toString());
    }

    @Test
    public void runIsCancelledFromItsMenuOrByATapInTheMenu() throws Exception {
        located();
        openApp();
        // This button also turns the start dialog off for this workflow; the second start below
        // passes 0 because no dialog appears.
        int id = start("Pump check", R.id.start_dialog_show_again);
        assertTrue(entry(id) != null);
        menu(R.id.item_cancel_workflow);
        // A cancelled run deletes its entry on the server.
        assertNull(entry(id));
        assertEquals("Workflow cancelled.", app.toast());
        app.run(600);
        assertTrue(main.mContent instanceof WorkflowToGoStartContent);

        // "Don't show again": the next tap starts the run at once
        int again = start("Pump check", 0);
        assertTrue(again != id && entry(again) != null);
        // Tapping another workflow while a run is open cancels the open run and deletes its entry.
        assertTrue(tap(PANEL_ELEMENT_TYPE.ALL, "Boiler inspection"));
        app.run(600);
        assertNull(entry(again));
        assertFalse(WorkflowDetailsFragment.WORKFLOW_STARTED);
    }

    @Test
    public void runApprovedAfterSkippingStepsAsksFirst() throws Exception {
        located();
        openApp();
        int id = start("Boiler inspection", R.id.start_dialog_start);
        menu(R.id.item_approve_workflow);
        // Only the first of three steps was visited, so approving asks for confirmation first.
        assertEquals("Not all steps were visited. Finish the workflow anyway?", shadowOf(alert()).getTitle().toString());
        ((CheckBox) alert().findViewById(R.id.not_all_steps_dont_show_again)).setChecked(true);
        press(AlertDialog.BUTTON_POSITIVE);
        List<String> finish = app.texts();
        assertTrue(finish.get(2).matches("1\\. Check the pressure \\(\\d+ s\\)"));
        // Position 2 holds the visited step's line with its seconds; position 3 is the heading for
        // the steps not visited.
        assertEquals(Arrays.asList("Boiler inspection", "1 of 3 steps completed", "Steps not visited", "2. Record the readings", "3. Sign off"),
                Arrays.asList(finish.get(0), finish.get(1), finish.get(3), finish.get(4), finish.get(5)));
        // The server stores only the visited step.
        assertEquals(1, steps(entry(id)).size());
        // Ticking the checkbox records exactly this one entry in the list that no longer gets the
        // dialog.
        assertEquals(Arrays.asList(101), Utils.getDisabledFinishWorkflowWithoutAllStepsDialogEntries(ctx));
    }

    @Test
    public void designerPagesAreThoseOnTheDesignerServer() throws Exception {
        // The check is private, so it is reached through reflection.
        Method isDesignerPage = WorkflowDetailsFragment.class.getDeclaredMethod("isDesignerPage", String.class);
        isDesignerPage.setAccessible(true);
        WorkflowDetailsFragment details = new WorkflowDetailsFragment();
        // Accepted cases are a designer host with a path, the same host without one, and the bare
        // host "designer".
        for (String url : new String[] {"https://designer.wtg.example/forms/a", "https://designer.wtg.example", "https://designer"}) {
            assertTrue(url, (Boolean) isDesignerPage.invoke(details, url));
        }
        // Rejected cases are a local page, a host that only begins with the designer host, and an
        // unrelated host.
        for (String url : new String[] {"http://127.0.0.1:8080/pages/a.html", "https://designer.wtg.example.org/x", "https://other.example/"}) {
            assertFalse(url, (Boolean) isDesignerPage.invoke(details, url));
        }
    }

    @Test
    public void approvedStepsAreNumberedFromOneAndSortedWhenTheDesignerPageAnswersLast() throws Exception {
        located();
        openApp();
        int id = start("Boiler inspection", R.id.start_dialog_start);
        // The third page stays unloaded until the user reaches the second; one tap on next loads
        // it.
        assertNull(shadowOf(pages().get(2)).getLastLoadedUrl());
        app.click(R.id.iv_wrk_step_next_page);
        assertTrue(shadowOf(pages().get(2)).getLastLoadedUrl().endsWith("pages/sign-off.html"));
        app.click(R.id.iv_wrk_step_next_page);
        pagesLoaded();
        menu(R.id.item_approve_workflow);
        // All steps were visited, so no confirmation dialog appears.
        assertNull(alert());
        pageAnswers(1, READINGS);
        // The second queued request is the PATCH that carries the steps. Their ids run 1 to 3 in
        // step order, and their titles match the server's order, although the form page on step 2
        // answers last.
        List<LogEntryUpdateStep> sent = Utils.getRequestQueueElements().get(1).getUpdateData().mSteps;
        assertEquals(RequestQueueElement.REQUEST_TYPE.PATCH, Utils.getRequestQueueElements().get(1).getType());
        for (int i = 0; i < 3; i++) {
            assertEquals(i + 1, sent.get(i).mId);
            assertEquals(sent.get(i).mTitle, steps(entry(id)).get(i).getAsJsonObject().get("title").getAsString());
        }
        assertEquals("Record the readings", sent.get(1).mTitle);
    }

    @Test
    public void cancelAsksOnlyWhenANoteOrPageDataWouldBeLost() throws Exception {
        located();
        openApp();
        int id = start("Pump check", R.id.start_dialog_start);
        app.click(R.id.iv_wrk_step_next_page);
        pagesLoaded();
        menu(R.id.item_cancel_workflow);
        // "true" means the page holds data, so a confirmation dialog opens. Its negative button
        // keeps the run and the entry.
        pageAnswers(1, "true");
        assertEquals("Cancel workflow", alert().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(entry(id) != null && WorkflowDetailsFragment.WORKFLOW_STARTED);
        menu(R.id.item_cancel_workflow);
        // "false" cancels at once, with no dialog to press.
        pageAnswers(1, "false");
        assertNull(entry(id));

        id = start("Pump check", R.id.start_dialog_start);
        menu(R.id.item_attach_note);
        // A note alone is enough to bring up the confirmation dialog.
        note("Leaking", main);
        menu(R.id.item_cancel_workflow);
        press(AlertDialog.BUTTON_POSITIVE);
        assertNull(entry(id));
    }

    @Test
    public void entryIsCreatedAfterTheGpsDialogAndNotWhenTheServerRefuses() throws Exception {
        openApp();
        int id = start("Pump check", R.id.start_dialog_start);
        // No GPS was set up, so the run waits on the location-off dialog and no entry exists yet.
        assertEquals(-1, id);
        assertEquals("Location off", shadowOf(alert()).getTitle().toString());
        ((CheckBox) alert().findViewById(R.id.location_disabled_dont_show_again)).setChecked(true);
        press(AlertDialog.BUTTON_POSITIVE);
        id = Utils.getIntegerFromSPreffs(main, "currently_used_entry_id");
        assertTrue(entry(id) != null && WorkflowDetailsFragment.WORKFLOW_STARTED);
        // Ticking the checkbox and confirming leaves no location error stored.
        assertFalse(Utils.getLocationError(ctx));
        menu(R.id.item_cancel_workflow);
        app.run(600);

        assertTrue(tap(PANEL_ELEMENT_TYPE.ALL, "Pump check"));
        // Swaps the device id in the server data for another one, so the server refuses the next
        // entry.
        AppDriver.serverData(DATA, "020000000000", "020000000001");
        app.click(R.id.start_dialog_start);
        app.run(600);
        main = (MainActivity) app.current;
        assertTrue(ShadowToast.showedToast("Error creating log entry"));
        assertFalse(WorkflowDetailsFragment.WORKFLOW_STARTED);
        assertEquals(-1, Utils.getIntegerFromSPreffs(main, "currently_used_entry_id"));
        // The refused create stays in the queue with id -1.
        assertEquals(-1, Utils.getRequestQueueElements().get(Utils.getRequestQueueElements().size() - 1).getId());
    }

    @Test
    public void startDialogComesFromSearchAndFavouritesAndAfterTheVersionCheck() throws Exception {
        openApp();
        EditText search = (EditText) main.findViewById(R.id.et_menu_search);
        // The search list is filled once the search field has focus and holds text; the first
        // match opens the start dialog.
        search.requestFocus();
        search.setText("pump");
        ListView found = (ListView) main.findViewById(R.id.list_view_search);
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        app.settle();
        assertTrue(app.texts().containsAll(Arrays.asList("Pump check", "1. Look at the pump", "Start")));
        app.click(R.id.start_dialog_back);
        search.setText("");
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.list_view_expand);
        list.expandGroup(0);
        // Taps the favourite icon on the second workflow of the first group, which then appears
        // under FAVOURITES.
        list.getExpandableListAdapter().getChildView(0, 1, false, null, list).findViewById(R.id.iv_list_item_expand_child_wo_favorite).performClick();
        assertTrue(tap(PANEL_ELEMENT_TYPE.FAVOURITES, "Boiler inspection"));
        assertTrue(app.texts().containsAll(Arrays.asList("Boiler inspection", "3. Sign off", "Start")));
        app.click(R.id.start_dialog_back);

        // The server now holds version 3 under a new title, and the start dialog shows the new
        // title.
        AppDriver.serverData(DATA, "\"version\": 2, \"title\": \"Pump check\"", "\"version\": 3, \"title\": \"Pump check v3\"");
        assertTrue(tap(PANEL_ELEMENT_TYPE.ALL, "Pump check"));
        assertTrue(app.texts().containsAll(Arrays.asList("Pump check v3", "1. Look at the pump")));
        app.click(R.id.start_dialog_back);

        // The workflow's id changes on the server, so tapping it shows the deleted toast, opens no
        // dialog and removes it from the menu; other workflows can still be tapped.
        AppDriver.serverData(DATA, "\"id\": 104", "\"id\": 105");
        assertTrue(tap(PANEL_ELEMENT_TYPE.ALL, "Pump check v3"));
        assertTrue(ShadowToast.showedToast("This workflow has been deleted."));
        assertNull(app.dialog());
        assertFalse(tap(PANEL_ELEMENT_TYPE.ALL, "Pump check v3"));
        assertTrue(tap(PANEL_ELEMENT_TYPE.ALL, "Boiler inspection"));
    }
}
