/*
 * Drives Settings under Robolectric with a shared server fixture in which the device belongs to
 * organizations 1025 and 2048, checking both the screens and what the test server stores
 * afterwards. Every test starts its own AppDriver from DATA and reaches Settings by tapping the
 * first row of the menu; openSettings also marks the walkthrough done first. Settings panels are
 * ViewGroups whose child rows are tapped by index, each tap followed by 400 ms of scheduled work,
 * and read back with rows, selected and value. Server state comes from plain GETs against the base
 * URL in the workflowtogo.url system property, and local state from the "workflow-to-go" shared
 * preferences.
 */
package com.lorbera.workflowtogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorbera.workflowtogo.model.MenuListItem;
import com.lorbera.workflowtogo.view.RegisterView;
import com.lorbera.workflowtogo.view.TourView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eu.newish.workflowtogo.R;

/** Settings (organizations, roles, owner and the integrations list), with the device in organizations 1025 and 2048. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Server fixture loaded by every test's AppDriver.
     */
    private static final String DATA = "src/test/resources/settings/server-data.json";


    @Test
    public void chooseThenSwitchOrganizationAndRole() {
        // A new user: the walkthrough leads from the menu's owner row to the organizations (step 1), then the roles (2).
        AppDriver app = new AppDriver(DATA);
        // No preferences are preset here, so the app starts as a new user and the walkthrough
        // runs.
        app.launch(Splash.class);
        tapOwnerRow(app);
        assertEquals(1, prefs().getInt("currentWalkthroughStep", -1));
        assertEquals(Arrays.asList("Northgate Facilities", "Lakeside Clinic"), rows(app, R.id.spv_settings_organizations_list));

        // Picking the first organization selects it, moves the walkthrough to step 2 and loads
        // that organization's roles.
        tap(app, R.id.spv_settings_organizations_list, 0);
        assertEquals(2, prefs().getInt("currentWalkthroughStep", -1));
        assertEquals("Northgate Facilities", selected(app, R.id.spv_settings_organizations_list));
        assertEquals(Arrays.asList("Technician", "Supervisor"), rows(app, R.id.spinner_settings_roles));
        // Picking a role ends the walkthrough and stores its role id, 2 for the second role here.
        tap(app, R.id.spinner_settings_roles, 1);
        assertTrue(prefs().getBoolean("isWalkthroughComplete", false));
        assertEquals("Supervisor", selected(app, R.id.spinner_settings_roles));
        assertEquals(2, prefs().getInt("currently_used_rid", 0));

        // Switching to the second organization stores uoid 2048 and resets the role to that
        // organization's first one.
        tap(app, R.id.spv_settings_organizations_list, 1);
        assertEquals(2048, prefs().getInt("currently_used_uoid", 0));
        assertEquals("Lakeside Clinic", selected(app, R.id.spv_settings_organizations_list));
        assertEquals(Arrays.asList("Nurse", "Doctor"), rows(app, R.id.spinner_settings_roles));
        assertEquals("Nurse", selected(app, R.id.spinner_settings_roles));
        tap(app, R.id.spinner_settings_roles, 1);
        assertEquals("Doctor", selected(app, R.id.spinner_settings_roles));
        assertEquals(4, prefs().getInt("currently_used_rid", 0));
        // Both the role id and the role's name are stored when a role is chosen.
        assertEquals("Doctor", prefs().getString("currently_used_role", null));
    }

    @Test
    public void editOwnerNameUpdatesServerAndMenu() {
        AppDriver app = openSettings();
        // An organization is selected first so the device info panel shows that organization's
        // owner and e-mail.
        tap(app, R.id.spv_settings_organizations_list, 0);
        assertEquals("Ruth Meyer", value(app, 0));

        // Row 0 of device info opens an edit dialog prefilled with the current owner.
        tap(app, R.id.spv_settings_device_info, 0);
        EditText field = (EditText) app.dialog().findViewById(R.id.sett_page_dialog_et);
        assertEquals("Ruth Meyer", field.getText().toString());
        field.setText("Ruth Fischer");
        app.click(R.id.sett_page_dialog_ll_btn_done);

        assertNull(app.dialog());
        assertEquals("Ruth Fischer", value(app, 0));
        // The new owner is saved only on the device record of the active organization 1025; the
        // record under 2048 keeps the old name.
        assertEquals("Ruth Fischer", device(1025).get("device_owner").getAsString());
        assertEquals("Ruth Meyer", device(2048).get("device_owner").getAsString());

        // Home returns to the menu, whose first row then shows the new owner.
        shadowOf(app.current).clickMenuItem(android.R.id.home);
        app.run(500);
        assertEquals("Ruth Fischer", ((MenuListItem) menu(app).getAdapter().getItem(0)).mTitle);
    }

    @Test
    public void removeAndAddOrganization() {
        AppDriver app = openSettings();
        Activity main = app.current;
        tap(app, R.id.spv_settings_organizations_list, 0);

        // Removes the second organization both in the list and on the server.
        deleteRow(app, 1);
        assertEquals(Arrays.asList("Northgate Facilities"), rows(app, R.id.spv_settings_organizations_list));
        assertFalse(organizationsOnServer().containsKey(2048));

        // The add-organization menu item opens RegisterView.
        shadowOf(main).clickMenuItem(R.id.add_new_organization);
        app.settle();
        assertTrue(app.current instanceof RegisterView);
        // Turning the device keeps the screen in add-organization mode.
        app.current = app.controller.recreate().get();
        assertEquals("Ruth Meyer", ((EditText) app.current.findViewById(R.id.et_name)).getText().toString());
        ((EditText) app.current.findViewById(R.id.et_organ_nr)).setText("3100");
        app.click(R.id.btn_register);
        // Hands RegisterView's result back to the main activity, which then reloads the
        // organizations list.
        returnResult(app, main);
        assertEquals(Arrays.asList("Northgate Facilities", "Old Mill Workshop"), rows(app, R.id.spv_settings_organizations_list));
        assertTrue(organizationsOnServer().containsKey(3100));

        // Removing the last one resets the walkthrough and goes back to the tour.
        deleteRow(app, 0);
        // Deleting the first of two rows leaves the newly added organization 3100 active.
        assertEquals(3100, prefs().getInt("currently_used_uoid", 0));
        // Removing the last organization shows the tour again and resets the walkthrough flag.
        deleteRow(app, 0);
        assertTrue(app.current instanceof TourView);
        assertFalse(prefs().getBoolean("isWalkthroughComplete", true));
        assertTrue(organizationsOnServer().isEmpty());
    }

    @Test
    public void organizationWithoutOwnerAsksForTheName() throws IOException {
        AppDriver app = new AppDriver(DATA);
        // Clears the device owner of organization 2048 straight on the server before the app
        // launches, so the app finds it empty.
        HttpURLConnection put = (HttpURLConnection) new URL(System.getProperty("workflowtogo.url")
                + "backbone/api/v3/organizations/2048/devices/020000000000.json").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write("{\"device_owner\":null}".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, put.getResponseCode());
        prefs().edit().putBoolean("isWalkthroughComplete", true).commit();
        app.launch(Splash.class);
        tapOwnerRow(app);

        // Selecting the organization without an owner opens the owner name dialog.
        tap(app, R.id.spv_settings_organizations_list, 1);
        assertEquals(2048, prefs().getInt("currently_used_uoid", 0));
        Dialog askName = null;
        // Picks the last dialog still showing that has the edit field, since other dialogs may be
        // on screen at the same time.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            askName = d.isShowing() && d.findViewById(R.id.sett_page_dialog_et) != null ? d : askName;
        }
        // Cancel is refused while no owner is set: a toast appears and the dialog stays open.
        askName.findViewById(R.id.sett_page_dialog_ll_btn_cancel).performClick();
        assertEquals(app.current.getString(R.string.wtg_alert_dialog_bad_owner_message), app.toast());
        assertTrue(askName.isShowing());
    }

    @Test
    public void organizationsReloadFindingNoneEmptiesTheList() {
        AppDriver app = openSettings();
        Activity main = app.current;
        tap(app, R.id.spv_settings_organizations_list, 0);
        shadowOf(main).clickMenuItem(R.id.add_new_organization);
        app.settle();
        ((EditText) app.current.findViewById(R.id.et_organ_nr)).setText("3100");
        app.click(R.id.btn_register);
        // Meanwhile the device has been removed from all its organizations.
        AppDriver.server("stubs/data/server-data.json");
        returnResult(app, main);
        assertEquals(Arrays.asList(), rows(app, R.id.spv_settings_organizations_list));
    }

    @Test
    public void integrationsOfTheActiveOrganizationListed() {
        AppDriver app = openSettings();
        View container = app.current.findViewById(R.id.settings_integrations_container);
        // The integrations container stays hidden until an organization is selected.
        assertFalse(container.isShown());

        tap(app, R.id.spv_settings_organizations_list, 0);
        assertTrue(container.isShown());
        ViewGroup list = (ViewGroup) app.current.findViewById(R.id.spv_settings_integrations);
        // Organization 1025 has one integration, Podio, and its switch starts off; selecting 2048
        // hides the container again.
        assertEquals(1, list.getChildCount());
        assertEquals("Podio", ((TextView) list.getChildAt(0).findViewById(R.id.sett_page_item_content)).getText().toString());
        assertFalse(list.getChildAt(0).findViewById(R.id.sett_page_item_switch).isActivated());

        tap(app, R.id.spv_settings_organizations_list, 1);
        assertFalse(container.isShown());
    }

    @Test
    public void rolePositionIsSavedPerOrganization() {
        // The saved role position is stored per organization under this key with the uoid
        // appended; 5 is past the end of 2048's two roles.
        prefs().edit().putInt("currently_used_role_spinner_pos2048", 5).commit();
        AppDriver app = openSettings();
        tap(app, R.id.spv_settings_organizations_list, 0);
        tap(app, R.id.spinner_settings_roles, 1);

        // A saved position past the end of the list falls back to the first role.
        tap(app, R.id.spv_settings_organizations_list, 1);
        // The out-of-range position falls back to the first role and is overwritten with 0.
        assertEquals("Nurse", selected(app, R.id.spinner_settings_roles));
        assertEquals(0, prefs().getInt("currently_used_role_spinner_pos2048", -1));

        tap(app, R.id.spv_settings_organizations_list, 0);
        // Returning to 1025 restores the role chosen there earlier.
        assertEquals("Supervisor", selected(app, R.id.spinner_settings_roles));
        assertEquals(2, prefs().getInt("currently_used_rid", 0));
    }

    @Test
    public void updateDialogRejectsEmptyInputAndKeepsUnchangedInput() {
        AppDriver app = openSettings();
        tap(app, R.id.spv_settings_organizations_list, 0);
        String badOwner = app.current.getString(R.string.wtg_alert_dialog_bad_owner_message);
        String badEmail = app.current.getString(R.string.wtg_alert_dialog_bad_email_message);

        tap(app, R.id.spv_settings_device_info, 0);
        Dialog dialog = app.dialog();
        // Both an empty name and an e-mail-like name are rejected with the bad-owner toast, and
        // the dialog stays open each time.
        for (String name : new String[] {"", "ruth@northgate.example"}) {
            ((EditText) dialog.findViewById(R.id.sett_page_dialog_et)).setText(name);
            app.click(R.id.sett_page_dialog_ll_btn_done);
            assertEquals(badOwner, app.toast());
            assertTrue(dialog.isShowing());
        }
        app.click(R.id.sett_page_dialog_ll_btn_cancel);
        assertFalse(dialog.isShowing());
        // Cancel leaves the stored owner as it was.
        assertEquals("Ruth Meyer", prefs().getString("owner", null));

        tap(app, R.id.spv_settings_device_info, 1);
        dialog = app.dialog();
        ((EditText) dialog.findViewById(R.id.sett_page_dialog_et)).setText("");
        app.click(R.id.sett_page_dialog_ll_btn_done);
        // Row 1 edits the e-mail; an empty value gets the bad-email toast, and a valid one closes
        // the dialog and is saved on the server.
        assertEquals(badEmail, app.toast());
        ((EditText) dialog.findViewById(R.id.sett_page_dialog_et)).setText("ruth.meyer@northgate.example");
        app.click(R.id.sett_page_dialog_ll_btn_done);
        assertFalse(dialog.isShowing());
        assertEquals("ruth.meyer@northgate.example", value(app, 1));
        assertEquals("Ruth Meyer", device(1025).get("device_owner").getAsString());
        assertEquals("ruth.meyer@northgate.example", device(1025).get("owner_email").getAsString());
    }

    // --- helpers ---

    /** A returning user (first-run walkthrough done) starts the app and taps the menu's owner row. */
    private static AppDriver openSettings() {
        AppDriver app = new AppDriver(DATA);
        prefs().edit().putBoolean("isWalkthroughComplete", true).commit();
        app.launch(Splash.class);
        tapOwnerRow(app);
        return app;
    }

    private static void tapOwnerRow(AppDriver app) {
        // 2000 ms covers the splash and the menu load before the menu's first row is tapped; 1000
        // ms then lets Settings load.
        app.run(2000);
        ListView menu = menu(app);
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        app.run(1000);
    }

    private static SharedPreferences prefs() {
        // The same preferences file the app writes, so tests can preset and read its state.
        return RuntimeEnvironment.getApplication().getSharedPreferences("workflow-to-go", Context.MODE_PRIVATE);
    }

    private static ListView menu(AppDriver app) {
        return (ListView) app.current.findViewById(R.id.list_view_menu_up);
    }

    private static ViewGroup panel(AppDriver app, int id) {
        return (ViewGroup) app.current.findViewById(id);
    }

    private static void tap(AppDriver app, int panel, int row) {
        // Taps a child view by index, so the row must already be laid out; 400 ms lets the work
        // that follows run.
        panel(app, panel).getChildAt(row).performClick();
        app.run(400);
    }

    private static List<String> rows(AppDriver app, int panel) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < panel(app, panel).getChildCount(); i++) {
            // Reads the option text of every row, in child order.
            out.add(((TextView) panel(app, panel).getChildAt(i).findViewById(R.id.tv_sett_page_item_content_option)).getText().toString());
        }
        return out;
    }

    /** The row that shows the selected mark, or null. */
    private static String selected(AppDriver app, int panel) {
        for (int i = 0; i < panel(app, panel).getChildCount(); i++) {
            ImageView mark = (ImageView) panel(app, panel).getChildAt(i).findViewById(R.id.iv_sett_page_item_selected);
            // The first row whose mark uses the tableview_selected drawable is taken as the
            // selected one.
            if (shadowOf(mark.getDrawable()).getCreatedFromResId() == R.drawable.tableview_selected) {
                return rows(app, panel).get(i);
            }
        }
        return null;
    }

    /** The value shown in a device info row (0 owner, 1 e-mail). */
    private static String value(AppDriver app, int row) {
        // Throws if the row has not been laid out or has no value view.
        return ((TextView) panel(app, R.id.spv_settings_device_info).getChildAt(row).findViewById(R.id.tv_sett_page_item_content_value)).getText().toString();
    }

    /** Taps the edit-mode icon of an organization row and confirms the removal. */
    private static void deleteRow(AppDriver app, int row) {
        // The edit-mode icon asks for confirmation; android.R.id.button1 is the AlertDialog's
        // positive button.
        panel(app, R.id.spv_settings_organizations_list).getChildAt(row).findViewById(R.id.iv_sett_page_item_edit_mode).performClick();
        app.settle();
        app.dialog().findViewById(android.R.id.button1).performClick();
        app.run(400);
    }

    /** RegisterView has finished: it is destroyed and its result reaches the activity that started it. */
    private static void returnResult(AppDriver app, Activity caller) {
        // RegisterView must already be finishing; its result code is read before the controller
        // destroys it.
        assertTrue(app.current.isFinishing());
        int code = shadowOf(app.current).getResultCode();
        app.controller.pause().stop().destroy();
        app.current = caller;
        // Delivers the code with an intent naming RegisterView and no data, then 400 ms lets the
        // caller's reload run.
        shadowOf(caller).receiveResult(new Intent(caller, RegisterView.class), code, null);
        app.run(400);
    }

    /** The organizations the server lists for this device, by id. */
    private static Map<Integer, JsonObject> organizationsOnServer() {
        Map<Integer, JsonObject> out = new HashMap<>();
        String body = get("backbone/api/v3/organizations.json?udid=020000000000");
        // An empty body counts as no organizations; otherwise the array is mapped by id, a later
        // duplicate id replacing an earlier one.
        if (!body.isEmpty()) {
            for (JsonElement e : JsonParser.parseString(body).getAsJsonArray()) {
                out.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
            }
        }
        return out;
    }

    private static JsonObject device(int uoid) {
        // Null when the server lists no organization with that id for the device.
        return organizationsOnServer().get(uoid);
    }

    private static String get(String path) {
        // The stream is closed by try-with-resources, and IOException is wrapped so callers need
        // no throws clause.
        try (InputStream in = new URL(System.getProperty("workflowtogo.url") + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
