/*
 * Robolectric tests of a device's first start and of registration, run through an AppDriver
 * against server data files: the shipped stub or a per-case JSON under the onboarding resources.
 * Tests launch the splash, the tour or the registration form. They then check which activity is
 * current, whether the device is unlocked, the cached organizations, the stored owner and email,
 * and the toast or dialog shown. The registration form is checked in a fixed order: empty fields,
 * email, organization number, then network.
 */
package com.lorbera.workflowtogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.lorbera.workflowtogo.fragment.WorkflowToGoMenuFragment;
import com.lorbera.workflowtogo.fragment.WorkflowToGoStartContent;
import com.lorbera.workflowtogo.utils.Utils;
import com.lorbera.workflowtogo.utils.WorkflowToGoAPI;
import com.lorbera.workflowtogo.view.RegisterView;
import com.lorbera.workflowtogo.view.TourView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.newish.workflowtogo.R;

/** The membership check when the tour resumes, and registering this device. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    private static final String SHIPPED = "stubs/data/server-data.json";
    private static final String DATA = "src/test/resources/onboarding/";

    /**
     * ADD_NEW_ORGANIZATION_MODE is static and set by the paid registration test. Clearing it makes
     * later RegisterView launches open in normal mode.
     */
    @After
    public void leaveAddMode() {
        RegisterView.ADD_NEW_ORGANIZATION_MODE = false;
    }

    /** Starts the app from the launcher and lets the splash hand over to the tour. */
    private static AppDriver start(String dataFile) {
        AppDriver app = new AppDriver(dataFile);
        app.launch(Splash.class);
        // 500 ms lets the splash finish handing over before the test reads the current activity.
        app.run(500);
        return app;
    }

    /** Opens the tour (whose resume runs the membership check) with the given active organization. */
    private static AppDriver tour(String dataFile, int uoid) {
        AppDriver app = new AppDriver(dataFile);
        // The organization is stored before the tour is launched, so the check that runs on resume
        // sees it.
        Utils.createResourcesDirectories();
        Utils.putValueToSPreffs(RuntimeEnvironment.getApplication(), "currently_used_uoid", uoid);
        app.launch(TourView.class);
        return app;
    }

    /**
     * Fills the three fields and presses register. It is called again on the same form with other
     * values.
     */
    private static void fill(AppDriver app, String name, String email, String uoid) {
        ((EditText) app.current.findViewById(R.id.et_name)).setText(name);
        ((EditText) app.current.findViewById(R.id.et_email)).setText(email);
        ((EditText) app.current.findViewById(R.id.et_organ_nr)).setText(uoid);
        app.click(R.id.btn_register);
    }

    private static String text(AppDriver app, int id) {
        // Resolves the string from the running app, so expected texts match the toasts exactly.
        return app.current.getString(id);
    }

    @Test
    public void associatedDeviceOpensTheMainScreenUnlocked() {
        // With member.json the device belongs to an organization. The splash goes straight to the
        // unlocked main screen, with the menu and start fragments in place and 1025 in the
        // organizations cache.
        AppDriver app = start(DATA + "member.json");

        assertTrue(app.current instanceof MainActivity);
        assertTrue(Utils.isDeviceUnlocked(app.current));
        assertTrue(Utils.getFromCache("organizations").contains("\"id\":1025"));
        FragmentActivity main = (FragmentActivity) app.current;
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_menu) instanceof WorkflowToGoMenuFragment);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_content) instanceof WorkflowToGoStartContent);
    }

    @Test
    public void deviceInNoOrganizationStaysOnTheTourWithAToast() {
        Utils.createResourcesDirectories();
        // A cached organization is stored first. When the server lists none for the device, the
        // check clears this stale cache, so getFromCache returns null.
        Utils.saveToCache("[{\"id\":1025}]", "organizations");
        AppDriver app = start(SHIPPED);

        assertTrue(app.current instanceof TourView);
        assertEquals(text(app, R.string.toast_registration_no_organizations), app.toast());
        assertFalse(Utils.isDeviceUnlocked(app.current));
        assertNull(Utils.getFromCache("organizations"));
    }

    @Test
    public void registrationRejectsABadEmailThenAnUnpaidOrganization() {
        AppDriver app = start(SHIPPED);
        app.click(R.id.btn_tour_register);
        assertTrue(app.current instanceof RegisterView);

        // An email without a dotted domain is rejected locally. A valid one reaches the server,
        // which answers payment_required, and nothing is saved as owner.
        fill(app, "Ruth Meyer", "ruth.meyer@northgate", "1025");
        assertEquals(text(app, R.string.wtg_alert_dialog_bad_email_message), app.toast());
        fill(app, "Ruth Meyer", "ruth.meyer@northgate.example", "1025");
        assertEquals(text(app, R.string.toast_registration_payment_required), app.toast());
        assertTrue(app.current instanceof RegisterView);
        assertNull(Utils.getStringFromSPreffs(app.current, "owner"));

        app.click(R.id.btn_take_tour);
        assertTrue(app.current instanceof TourView);
    }

    @Test
    public void registrationWithPaymentRecordedOpensTheMainScreen() {
        // paid.json accepts the registration. The owner and email are stored, and the server then
        // lists 1025 for this device.
        AppDriver app = start(DATA + "paid.json");
        app.click(R.id.btn_tour_register);
        fill(app, "Ruth Meyer", "ruth.meyer@northgate.example", "1025");

        assertTrue(app.current instanceof MainActivity);
        assertEquals("Ruth Meyer", Utils.getStringFromSPreffs(app.current, "owner"));
        assertEquals("ruth.meyer@northgate.example", Utils.getStringFromSPreffs(app.current, "email"));
        assertTrue(new WorkflowToGoAPI().getOrganizations("020000000000").contains("\"id\":1025"));

        // Settings' "add organization": the form comes filled, without the tour button, and 201 returns RESULT_OK.
        RegisterView.ADD_NEW_ORGANIZATION_MODE = true;
        // In add mode the form is filled from the stored owner. Registering 2048 finishes the
        // activity with RESULT_OK.
        app.launch(RegisterView.class);
        assertEquals("Ruth Meyer", ((EditText) app.current.findViewById(R.id.et_name)).getText().toString());
        assertEquals(View.GONE, app.current.findViewById(R.id.btn_take_tour).getVisibility());
        ((EditText) app.current.findViewById(R.id.et_organ_nr)).setText("2048");
        app.click(R.id.btn_register);
        assertTrue(app.current.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(app.current).getResultCode());
        assertTrue(new WorkflowToGoAPI().getOrganizations("020000000000").contains("\"id\":2048"));
    }

    @Test
    public void registrationChecksRunInOrder() {
        AppDriver app = new AppDriver(SHIPPED);
        app.launch(RegisterView.class);

        // An empty name is reported first even though the other fields are valid. For "ruth.meyer"
        // with "10" the email error wins, so email is checked before the number. Three digits and
        // five digits both fail, while the four-digit 1025 passes.
        fill(app, "", "ruth.meyer@northgate.example", "1025");
        assertEquals(text(app, R.string.wtg_alert_dialog_empty_data_message), app.toast());
        fill(app, "Ruth Meyer", "ruth.meyer", "10");
        assertEquals(text(app, R.string.wtg_alert_dialog_bad_email_message), app.toast());
        fill(app, "Ruth Meyer", "ruth.meyer@northgate.example", "102");
        assertEquals(text(app, R.string.wtg_alert_dialog_bad_uoid_message), app.toast());
        fill(app, "Ruth Meyer", "ruth.meyer@northgate.example", "10250");
        assertEquals(text(app, R.string.wtg_alert_dialog_bad_uoid_message), app.toast());

        ConnectivityManager cm = (ConnectivityManager) app.current.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the check shows a dialog, not a toast, so its text is read
        // through app.texts().
        shadowOf(cm).setActiveNetworkInfo(null);
        fill(app, "Ruth Meyer", "ruth.meyer@northgate.example", "1025");
        assertTrue(app.texts().contains(text(app, R.string.wtg_alert_dialog_no_network_conn_message)));
    }

    @Test
    public void emailPattern() {
        // Subdomains, underscores, hyphens and digits are accepted. A missing or one-letter
        // top-level domain, a space, a double dot, an empty local part and a trailing space are
        // all rejected.
        assertTrue(RegisterView.validateEmail("ruth.meyer@northgate.example"));
        assertTrue(RegisterView.validateEmail("r_m-1@mail.north-gate.co.uk"));
        assertFalse(RegisterView.validateEmail("ruth.meyer@northgate"));
        assertFalse(RegisterView.validateEmail("ruth.meyer@northgate.e"));
        assertFalse(RegisterView.validateEmail("ruth meyer@northgate.example"));
        assertFalse(RegisterView.validateEmail("ruth..meyer@northgate.example"));
        assertFalse(RegisterView.validateEmail("@northgate.example"));
        assertFalse(RegisterView.validateEmail("ruth.meyer@northgate.example "));
    }

    @Test
    public void verifierUnlocksOnlyForANotBlockedOrganization() {
        // Only a blocked organization: the main screen opens locked and the blocked choice is dropped.
        AppDriver app = tour(DATA + "blocked.json", 3100);
        assertTrue(app.current instanceof MainActivity);
        assertFalse(Utils.isDeviceUnlocked(app.current));
        // A uoid of 0 means the blocked organization was dropped as the active choice, although
        // 3100 is still listed in the organizations cache.
        assertEquals(0, Utils.getUoid(app.current));
        assertTrue(Utils.getFromCache("organizations").contains("\"id\":3100"));

        // One not blocked as well: unlocked, yet a blocked active organization is still dropped ...
        app = tour(DATA + "member.json", 3100);
        assertTrue(Utils.isDeviceUnlocked(app.current));
        assertEquals(0, Utils.getUoid(app.current));

        // ... while a not blocked active organization is kept.
        app = tour(DATA + "member.json", 1025);
        assertTrue(Utils.isDeviceUnlocked(app.current));
        assertEquals(1025, Utils.getUoid(app.current));
    }
}
