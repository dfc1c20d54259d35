/*
 * Drives the app under Robolectric through an AppDriver loaded with a Podio fixture. It signs in
 * and out of the Podio integration from Settings, then lists, filters, completes, opens and
 * creates a workspace's Podio tasks from the side menu. Each test builds its own driver through
 * openSettings, directly or via openTasks, and server-side results are checked over HTTP against
 * the base URL in the workflowtogo.url system property. openTasks pins Joda-Time's clock to a
 * fixed Friday noon so the Today and Week filters see a known moment, and the @After hook unpins
 * it. The helpers follow one order: openSettings before tapPodioSwitch or signIn, with app.settle
 * after each click so posted work runs before anything is read.
 */
package com.lorbera.workflowtogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorbera.workflowtogo.fragment.WorkflowToGoMenuFragment;
import com.lorbera.workflowtogo.model.ExpandListGroup;
import com.lorbera.workflowtogo.model.Workspace;
import com.lorbera.workflowtogo.utils.Utils;
import com.lorbera.workflowtogo.view.ExpandListAdapter;
import com.podio.sdk.domain.Task;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eu.newish.workflowtogo.R;

/** Podio sign-in from Settings, and a workspace's Podio tasks from the menu. */
@RunWith(RobolectricTestRunner.class)
public class PodioTest {


    /**
     * Set by openSettings and used by every other helper, so those helpers only work after
     * openSettings has run in the same test.
     */
    private AppDriver app;

    @After
    public void systemClock() {
        // setCurrentMillisFixed changes a static Joda-Time clock; without this reset, one test's
        // frozen time would carry into every later test in the same JVM.
        DateTimeUtils.setCurrentMillisSystem();
    }

    /** The main screen of this device, a member of organization 1025 (Podio integration), then Settings. */
    private void openSettings() {
        app = new AppDriver("src/test/resources/podio/podio-data.json");
        // Presets the app's preferences so the launch starts as a returning user with the
        // walkthrough done, organization 1025 and role 1 already chosen.
        RuntimeEnvironment.getApplication().getSharedPreferences("workflow-to-go", Context.MODE_PRIVATE).edit().putInt("currently_used_uoid", 1025)
                .putInt("currently_used_rid", 1).putBoolean("isWalkthroughComplete", true).commit();
        app.launch(Splash.class);
        // Runs 600 ms of scheduled work so Splash has handed over to the main screen before the
        // menu list is looked up.
        app.run(600);
        // Only dismissed when present, so the helper works whether or not the device-check dialog
        // appears.
        if (app.dialog() != null) {
            app.dialog().dismiss(); // Bluetooth LE not available
        }
        ListView menu = (ListView) app.current.findViewById(R.id.list_view_menu_up);
        // Row 0 of the upper menu list opens Settings; performItemClick needs that child view, so
        // the list must already have laid out at least one row.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        app.run(400); // Settings shows 50 ms after the tap and loads the roles 300 ms later
    }

    /** Taps the Podio row of Settings' integrations and returns the dialog it opens. */
    private AlertDialog tapPodioSwitch() {
        ((ViewGroup) app.current.findViewById(R.id.spv_settings_integrations)).getChildAt(0).performClick();
        // Settles first so the dialog posted by the click is shown before app.dialog() reads the
        // top one.
        app.settle();
        // The same row opens the credentials dialog when signed out and the sign-out dialog when
        // signed in; both are AlertDialogs, which is why the cast holds in either state.
        return (AlertDialog) app.dialog();
    }

    /**
     * Only usable while signed out: when signed in, tapPodioSwitch returns the sign-out dialog,
     * which has no email or password fields.
     */
    private void signIn(String mail, String password) {
        AlertDialog credentials = tapPodioSwitch();
        ((EditText) credentials.findViewById(R.id.podio_credentials_dialog_email)).setText(mail);
        ((EditText) credentials.findViewById(R.id.podio_credentials_dialog_password)).setText(password);
        credentials.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.settle();
    }

    /** Signs in, opens the menu and taps the workspace row under TASKS on Friday 2026-12-18. */
    private Dialog openTasks() {
        openSettings();
        signIn("demo@example.com", "demo1234");
        // Pinned after sign-in and before the menu opens, so the tasks dialog computes its date
        // filters against this Friday noon; the @After hook undoes it.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 12, 18, 12, 0).getMillis());
        ((MainActivity) app.current).toggle();
        // Gives the opened side menu 500 ms to build its expandable list before it is read.
        app.run(500);
        ExpandableListView menu = (ExpandableListView) app.current.findViewById(R.id.list_view_expand);
        ExpandListAdapter groups = (ExpandListAdapter) menu.getExpandableListAdapter();
        List<String> rows = new ArrayList<>();
        int row = -1;
        // Records an "id name" string per group for the order check below, and keeps the index of
        // the last TASKS_ELEMENT group; row stays -1 if there is none.
        for (int i = 0; i < groups.getGroupCount(); i++) {
            ExpandListGroup group = groups.getGroup(i);
            rows.add(group.mId + " " + group.mName);
            row = group.mId == WorkflowToGoMenuFragment.PANEL_ELEMENT_TYPE.TASKS_ELEMENT ? i : row;
        }
        // The Maintenance workspace must sit directly under the Tasks divider: with the divider at
        // index 4, the element must be at index 5. A missing divider turns the left side into 0.
        assertEquals(rows.indexOf("TASKS_DIVIDER Tasks") + 1, rows.indexOf("TASKS_ELEMENT Maintenance"));
        // A packed group position with no child part taps the group row itself.
        app.tapMenu(ExpandableListView.getPackedPositionForGroup(row));
        // The tap is expected to leave the tasks dialog on top; any other dialog would be returned
        // instead.
        return app.dialog();
    }

    private void tab(Dialog tasks, int id) {
        // Each tab is a view inside the tasks dialog; settle lets the reload posted by its click
        // finish before titles are read.
        tasks.findViewById(id).performClick();
        app.settle();
    }

    private static ListAdapter list(Dialog dialog, int id) {
        // Throws if the id is missing from the dialog or is not a ListView.
        return ((ListView) dialog.findViewById(id)).getAdapter();
    }

    /**
     * Returns the texts in adapter order, so equality checks against it also check the sort order;
     * every item must be a Podio SDK Task.
     */
    private static List<String> titles(Dialog tasks) {
        ListAdapter adapter = list(tasks, R.id.podio_view_tasks_dialog_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((Task) adapter.getItem(i)).getText());
        }
        return titles;
    }

    /** Asks the replacement server, signed in as the demo user, for the open tasks of space 3001. */
    private static JsonArray openTasksOnServer() throws IOException {
        // Paths are appended directly, so the property must end with a slash: base plus
        // "oauth/token" forms the token URL.
        String base = System.getProperty("workflowtogo.url");
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "oauth/token").openConnection();
        connection.setDoOutput(true);
        // Writing a body turns the connection into a POST; the password grant signs in as the same
        // account the app uses in signIn.
        connection.getOutputStream().write("grant_type=password&username=demo@example.com&password=demo1234".getBytes());
        // Reading the input stream sends the request; the token is the access_token member of the
        // JSON object returned.
        String token = JsonParser.parseString(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject().get("access_token").getAsString();
        // completed=false limits the answer to open tasks, which lets tests prove completion by a
        // task's absence.
        connection = (HttpURLConnection) new URL(base + "task/?space=3001&completed=false").openConnection();
        connection.setRequestProperty("Authorization", "OAuth2 " + token);
        return JsonParser.parseString(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray();
    }

    /**
     * Linear search for the first task whose text matches exactly; null when none matches, which
     * the tests use to show a task is no longer open.
     */
    private static JsonObject serverTask(JsonArray tasks, String text) {
        for (JsonElement task : tasks) {
            if (task.getAsJsonObject().get("text").getAsString().equals(text)) {
                return task.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void podioSwitchSignsInWithGoodCredentialsOutAndRefusesBadOnes() {
        openSettings();
        AlertDialog credentials = tapPodioSwitch();
        assertTrue(app.texts().containsAll(Arrays.asList("Podio", "Cancel", "Sign in")));
        // Cancelling first shows that dismissing the dialog is harmless; the sign-in below starts
        // from the same signed-out state.
        credentials.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        app.settle();

        // A static flag on the menu fragment; clearing it before each action makes the later
        // assertTrue prove that this action set it.
        WorkflowToGoMenuFragment.REFRESH_INTEGRATIONS = false;
        signIn("demo@example.com", "demo1234");
        assertEquals("demo@example.com", workflowtogo.getPodioEmail());
        assertEquals("demo1234", workflowtogo.getPodioPassword());
        assertTrue(Utils.getPodioEnabled(app.current));
        assertTrue(WorkflowToGoMenuFragment.REFRESH_INTEGRATIONS);
        List<Workspace> cached = Utils.getWorkspacesFromCache();
        assertEquals(1, cached.size());
        assertEquals(3001, cached.get(0).id);
        assertEquals("Maintenance", cached.get(0).name);

        // On again: the logout dialog, which clears all of it.
        WorkflowToGoMenuFragment.REFRESH_INTEGRATIONS = false;
        AlertDialog logout = tapPodioSwitch();
        assertTrue(app.texts().contains("Sign out"));
        logout.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.settle();
        assertNull(workflowtogo.getPodioEmail());
        assertNull(workflowtogo.getPodioPassword());
        assertFalse(Utils.getPodioEnabled(app.current));
        assertTrue(WorkflowToGoMenuFragment.REFRESH_INTEGRATIONS);
        assertTrue(Utils.getWorkspacesFromCache().isEmpty());

        // A wrong password must leave everything as it was after sign-out, including the flag,
        // which stays false because no refresh is asked for.
        WorkflowToGoMenuFragment.REFRESH_INTEGRATIONS = false;
        signIn("demo@example.com", "wrong");
        // app.toast() reads the latest toast; the login error string is expected there.
        assertEquals(app.current.getString(R.string.podio_login_error), app.toast());
        assertNull(workflowtogo.getPodioEmail());
        assertFalse(Utils.getPodioEnabled(app.current));
        assertFalse(WorkflowToGoMenuFragment.REFRESH_INTEGRATIONS);
        assertTrue(Utils.getWorkspacesFromCache().isEmpty());
    }

    @Test
    public void workspaceTasksFilteredCompletedOpenedAndCreated() throws IOException {
        Dialog tasks = openTasks();
        // On the pinned Friday the dialog's starting filter shows a single task.
        assertEquals(Arrays.asList("Check pump P-12"), titles(tasks));
        assertTrue(app.texts().containsAll(Arrays.asList("Today", "Week", "All", "Add", "Done")));
        // The All tab lists all seven open tasks, and the expected list fixes their order.
        tab(tasks, R.id.podio_view_tasks_dialog_all);
        assertEquals(Arrays.asList("Check pump P-12", "Replace filter in hall B", "Order spare belts", "Clean the workshop",
                "Week before", "Monday round", "Next Monday"), titles(tasks));

        // Ticked: the server completes it and, 1.5 s later, the list no longer has it.
        ListView list = (ListView) tasks.findViewById(R.id.podio_view_tasks_dialog_list);
        // getView with a null convertView builds a fresh row for position 0; clicking its check
        // view asks the server to complete that task.
        list.getAdapter().getView(0, null, list).findViewById(R.id.podio_view_tasks_dialog_check).performClick();
        app.settle();
        assertEquals(app.current.getString(R.string.podio_task_completed), app.toast());
        // 1600 ms passes the 1.5 s delay, so the reload has run before the list is read again.
        app.run(1600);
        assertFalse(titles(tasks).contains("Check pump P-12"));
        // Seven minus the completed one leaves six.
        assertEquals(6, titles(tasks).size());
        assertNull(serverTask(openTasksOnServer(), "Check pump P-12"));

        // A task opens its Podio page in the browser.
        list.getAdapter().getView(0, null, list).performClick();
        app.settle();
        // app.external records intents that leave the app; the last one is the browser launch from
        // the click above.
        Intent browser = app.external.get(app.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://podio.com/tasks/4002", browser.getDataString());

        // Add: the space's members, the signed-in user chosen; Anna Berg made responsible, due on 2026-12-21.
        tab(tasks, R.id.podio_view_tasks_dialog_add);
        Dialog create = app.dialog();
        // assertNotSame proves the Add tab opened a second dialog, rather than the tasks list
        // still being on top.
        assertNotSame(tasks, create);
        ListView members = (ListView) create.findViewById(R.id.podio_create_task_dialog_responsible_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < members.getAdapter().getCount(); i++) {
            View row = members.getAdapter().getView(i, null, members);
            // Each entry is the member's name plus " *" when its checkbox is activated, so the
            // signed-in member's row is expected as the only one with the star.
            names.add(((TextView) row.findViewById(R.id.podio_create_task_dialog_responsible_name)).getText()
                    + (row.findViewById(R.id.podio_create_task_dialog_responsible_checkbox).isActivated() ? " *" : ""));
        }
        assertEquals(Arrays.asList("Demo User *", "Anna Berg", "Tom Hall"), names);
        ((EditText) create.findViewById(R.id.podio_create_task_dialog_title)).setText("Call the pump supplier");
        ((EditText) create.findViewById(R.id.podio_create_task_dialog_description)).setText("About the seals");
        // Clicking row 1 makes that member responsible; the server later reports its profile_id as
        // 2002.
        members.getAdapter().getView(1, null, members).performClick();
        // The due-date switch must be turned on before the date picker becomes visible and its
        // date counts.
        create.findViewById(R.id.podio_create_task_dialog_due_date_switch).performClick();
        DatePicker date = (DatePicker) create.findViewById(R.id.podio_create_task_dialog_date_picker);
        assertEquals(View.VISIBLE, date.getVisibility());
        // DatePicker months are zero-based, so 11 is the twelfth month; the due_date checked below
        // confirms this.
        date.updateDate(2026, 11, 21);
        create.findViewById(R.id.podio_create_task_dialog_done).performClick();
        app.settle();

        // Done closes the form after the server has created the task.
        assertFalse(create.isShowing());
        JsonObject created = serverTask(openTasksOnServer(), "Call the pump supplier");
        assertEquals("About the seals", created.get("description").getAsString());
        assertEquals("2026-12-21", created.get("due_date").getAsString());
        assertEquals(2002, created.getAsJsonObject("responsible").get("profile_id").getAsInt());
        // The list dialog reloads and now includes the new task, still under the All tab chosen
        // earlier.
        assertTrue(titles(tasks).contains("Call the pump supplier"));

        // Ticked and closed before the 1.5 s reload: the closed dialog is not reloaded.
        list.getAdapter().getView(0, null, list).findViewById(R.id.podio_view_tasks_dialog_check).performClick();
        app.settle();
        tab(tasks, R.id.podio_view_tasks_dialog_done);
        app.run(1600);
        assertFalse(tasks.isShowing());
        assertTrue(app.current instanceof MainActivity);
    }

    @Test
    public void todayIsTheDayAndWeekRunsMondayToSunday() {
        Dialog tasks = openTasks();
        // The clock moves while the dialog is open, so the next tab click refilters against a
        // Sunday at 23:30 rather than the pinned Friday.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 12, 20, 23, 30).getMillis()); // a Sunday
        tab(tasks, R.id.podio_view_tasks_dialog_today);
        assertEquals(Arrays.asList("Replace filter in hall B"), titles(tasks));
        // The Week tab covers Monday to Sunday, so on that Sunday it keeps the three tasks of the
        // week that ends there.
        tab(tasks, R.id.podio_view_tasks_dialog_week);
        List<String> week = Arrays.asList("Check pump P-12", "Replace filter in hall B", "Monday round");
        assertEquals(week, titles(tasks));

        // At 00:30 on the Monday of the same week, Week shows the same three tasks and Today shows
        // only that Monday's, so the week starts on Monday.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 12, 14, 0, 30).getMillis()); // its Monday
        tab(tasks, R.id.podio_view_tasks_dialog_week);
        assertEquals(week, titles(tasks));
        tab(tasks, R.id.podio_view_tasks_dialog_today);
        assertEquals(Arrays.asList("Monday round"), titles(tasks));
    }

    @Test
    public void createFormNeedsATitleAndAsksBeforeLeaving() throws IOException {
        Dialog tasks = openTasks();
        tab(tasks, R.id.podio_view_tasks_dialog_add);
        Dialog create = app.dialog();
        // Done with an empty title shows a "No title" alert and sends nothing; the server below
        // still lists seven open tasks.
        create.findViewById(R.id.podio_create_task_dialog_done).performClick();
        app.settle();
        assertTrue(app.texts().containsAll(Arrays.asList("No title", "Please enter a title for the task.")));
        app.dialog().dismiss();
        assertEquals(7, openTasksOnServer().size());

        // Back on the form asks before discarding; the negative button keeps the form open and the
        // positive button closes only the form.
        create.onBackPressed();
        app.settle();
        AlertDialog ask = (AlertDialog) app.dialog();
        assertTrue(app.texts().contains("Discard this new task?"));
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        app.settle();
        assertTrue(create.isShowing());
        create.onBackPressed();
        app.settle();
        ((AlertDialog) app.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.settle();
        assertFalse(create.isShowing());
        assertTrue(tasks.isShowing());

        // Ticked and closed before the server answers: the task is done all the same.
        ListView list = (ListView) tasks.findViewById(R.id.podio_view_tasks_dialog_list);
        // No settle between the tick and the Done tab, so the list closes before the request has
        // been answered; the server count still drops to six.
        list.getAdapter().getView(0, null, list).findViewById(R.id.podio_view_tasks_dialog_check).performClick();
        tab(tasks, R.id.podio_view_tasks_dialog_done);
        assertFalse(tasks.isShowing());
        assertEquals(6, openTasksOnServer().size());
    }
}
