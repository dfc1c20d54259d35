/*
 * Drives the camera scanner under Robolectric: each test opens the scan fragment from the main
 * screen, starts its shadow camera preview by hand, then feeds synthetic NV21 preview frames
 * carrying a ZXing-encoded QR code through the camera's preview callback. Results are read from
 * the dialogs shown, the intents between activities, and the shadow camera and wake-lock state.
 * The fragment's private fields mCamera and mMenuInstance are read by reflection, so renaming them
 * breaks these tests. openScanner must run first in each test because it sets the app field that
 * every helper uses.
 */
package com.lorbera.workflowtogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorbera.workflowtogo.fragment.ScanViewFragment;
import com.lorbera.workflowtogo.model.LogEntryCreate;
import com.lorbera.workflowtogo.model.TagOrigin;
import com.lorbera.workflowtogo.utils.CameraPreview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

import eu.newish.workflowtogo.R;

/** The camera scanner decodes a tag's QR code and starts its workflow, or fills a step page; the flash menu item. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /**
     * Set by openScanner; the scan and flash helpers use it.
     */
    private AppDriver app;

    /** A registered device with a camera, on the main screen, taps "Tap to scan". */
    private ScanViewFragment openScanner() {
        // Declares a camera on the shadow package manager so the app takes the camera path instead
        // of treating the device as camera-less.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Presets a registered device id, organization 1025 and role 1, and a finished
        // walkthrough, so MainActivity opens on the main screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("workflow-to-go", Context.MODE_PRIVATE).edit().putString("udid", "020000000000")
                .putInt("currently_used_uoid", 1025).putInt("currently_used_rid", 1).putBoolean("isWalkthroughComplete", true).commit();
        app = new AppDriver("src/test/resources/scan/scan-data.json");
        app.launch(MainActivity.class);
        // Uses showing() rather than app.dialog() so that dialogs already gone are not picked; it
        // is called twice and may return a different dialog only if one closes in between.
        if (showing() != null) { // no Bluetooth LE under Robolectric
            showing().dismiss();
        }
        app.click(R.id.tap_to_scan);
        // Gives the fragment switch 100 ms to happen before mContent is read.
        app.run(100);
        // mContent is MainActivity's current fragment; the cast fails if "Tap to scan" did not
        // switch to the scanner.
        return onScreen((ScanViewFragment) ((MainActivity) app.current).mContent);
    }

    /** The device makes the preview's surface once it is on screen; Robolectric's does not. */
    private ScanViewFragment onScreen(ScanViewFragment scanner) {
        // Finds the preview anywhere under the decor view, since the fragment adds it at runtime.
        CameraPreview preview = preview(app.current.getWindow().getDecorView());
        // Calls surfaceCreated on each callback registered with the fake surface holder, which
        // starts the preview; the assertion below checks that it did.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        assertTrue(shadowOf(camera(scanner)).isPreviewing());
        return scanner;
    }

    private static Camera camera(ScanViewFragment scanner) {
        // Reads the private camera field by reflection; null once the fragment has released the
        // camera.
        return ReflectionHelpers.getField(scanner, "mCamera");
    }

    /**
     * Depth-first search in child order returning the first CameraPreview found, or null; for a
     * view that is not a ViewGroup the loop condition fails at once.
     */
    private static CameraPreview preview(View v) {
        if (v instanceof CameraPreview) {
            return (CameraPreview) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            CameraPreview found = preview(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** An NV21 preview frame, as the camera delivers it, of a QR code holding text (null: no code). */
    private static byte[] frame(Camera camera, String text) throws Exception {
        // The frame is sized from the camera's own preview size, so the callback gets a buffer
        // matching the dimensions the scanner was set up with.
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width;
        // NV21 stores a full width-by-height luma plane, then an interleaved chroma plane of half
        // that size; for 640 by 480 that is 307200 plus 153600, 460800 bytes.
        byte[] frame = new byte[width * size.height * 3 / 2];
        // A uniform light luma background of 200, which contains no code.
        Arrays.fill(frame, (byte) 200);
        // Fills the chroma plane with 128, the mid value that in YUV means no color, so only the
        // luma carries the image.
        Arrays.fill(frame, width * size.height, frame.length, (byte) 128);
        if (text != null) {
            // The code is asked for a square whose side is half the frame height, 240 for a 480
            // high preview; the actual matrix size is read back below.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height / 2, size.height / 2);
            // Centers the code: a 240 square in 640 by 480 starts at column 200 and row 120.
            int left = (width - code.getWidth()) / 2;
            int top = (size.height - code.getHeight()) / 2;
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    // Writes only the luma plane, row times width plus column; set modules become
                    // dark (20) and unset ones light (230).
                    frame[(top + y) * width + left + x] = (byte) (code.get(x, y) ? 20 : 230);
                }
            }
        }
        return frame;
    }

    private void scan(ScanViewFragment scanner, String text) throws Exception {
        // Delivers the frame through the camera's preview callback, as the hardware would; 200 ms
        // then lets the decode result act.
        shadowOf(camera(scanner)).invokePreviewCallback(frame(camera(scanner), text));
        app.run(200);
    }

    /** The dialog on top; progress dialogs of the menu's loaders may have come and gone after it. */
    private static Dialog showing() {
        // Keeps the last dialog in show order that is still showing, or null when none is.
        Dialog top = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            top = d.isShowing() ? d : top;
        }
        return top;
    }

    private void setFlashModes(Camera camera, String... modes) {
        Camera.Parameters parameters = camera.getParameters();
        // An empty list removes the supported flash modes key entirely, the case of a camera that
        // reports no flash at all.
        if (modes.length == 0) {
            parameters.remove("flash-mode-values");
        } else {
            shadowOf(parameters).setSupportedFlashModes(modes);
        }
        // Written back so later getParameters calls, by the app and the assertions, see the new
        // modes.
        camera.setParameters(parameters);
    }

    private int flashIcon(ScanViewFragment scanner) {
        Menu menu = ReflectionHelpers.getField(scanner, "mMenuInstance");
        // Compares the flash item's icon by its drawable resource id: flash_disable while the
        // torch is on, flash_enable otherwise.
        return shadowOf(menu.findItem(R.id.flash).getIcon()).getCreatedFromResId();
    }

    @Test
    public void scannedTagOpensItsStartDialog() throws Exception {
        ScanViewFragment scanner = openScanner();
        Camera camera = camera(scanner);
        scan(scanner, "NG-0001");

        // A decoded tag stops the preview and removes the preview view from the screen.
        assertFalse(shadowOf(camera).isPreviewing());
        assertNull(preview(app.current.getWindow().getDecorView()));
        Dialog start = showing();
        assertEquals("Boiler inspection", ((TextView) start.findViewById(R.id.start_dialog_title)).getText().toString());
        assertEquals(2, ((ListView) start.findViewById(R.id.start_dialog_steps_list)).getAdapter().getCount());

        start.onBackPressed();
        app.run(100);
        View tapToScan = app.current.findViewById(R.id.tap_to_scan);
        // After backing out, the tap-to-scan view must not be both shown and unclickable.
        assertFalse(tapToScan.isShown() && !tapToScan.hasOnClickListeners());
    }

    /** The run's step page asks for a scan; ScanView's decoded value goes back into the page. */
    @Test
    public void stepPageScanPutsTheValueIntoThePage() throws Exception {
        scan(openScanner(), "NG-0001");
        MainActivity main = (MainActivity) app.current;
        // Starting the workflow opens a new MainActivity for page 7, carrying the run as a
        // LogEntryCreate with the scanned tag as its origin.
        showing().findViewById(R.id.start_dialog_start).performClick();
        app.settle();
        assertTrue(app.current instanceof MainActivity && app.current != main);
        assertEquals(7, app.current.getIntent().getIntExtra("PAGE_ID", -1));
        LogEntryCreate run = app.current.getIntent().getParcelableExtra("data");
        assertEquals("Boiler inspection", run.mWorkflow.mTitle);
        assertEquals("NG-0001", ((TagOrigin) run.mOrigin).mTag.mId);

        main = (MainActivity) app.current;
        WebView page = (WebView) main.findViewById(R.id.web_view);
        // Simulates the page asking for a scan into its field named "serial", which starts the
        // scan activity for a result.
        AppDriver.callPage(page, "handleWebViewScan", "serial");
        app.settle();
        Activity scanView = app.current;
        // The value holds an apostrophe and a percent sign to test how it is escaped on the way
        // back into the page.
        scan(onScreen((ScanViewFragment) ((FragmentActivity) scanView).getSupportFragmentManager().findFragmentById(android.R.id.content + 1)), "SN 4'11 100%");
        assertTrue(scanView.isFinishing());
        app.returnResult(main, scanView);
        // The apostrophe is escaped with a backslash for the JavaScript string and the percent
        // sign becomes %25, because loadUrl treats the whole call as a URL.
        assertEquals("javascript:insertScannedValue('serial','SN 4\\'11 100%25')", shadowOf(page).getLastLoadedUrl());

        AppDriver.callPage(page, "handleWebViewScan", "serial");
        // A cancelled scan with ERROR_INFO shows a toast of "Scan Result = " followed by the
        // message.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, new Intent().putExtra("ERROR_INFO", "no camera"));
        assertEquals("Scan Result = no camera", app.toast());
    }

    @Test
    public void tagWithoutWorkflowOffersToScanAgain() throws Exception {
        scan(openScanner(), "NG-0002");

        // A tag with no workflow shows an alert whose negative button offers to scan again.
        AlertDialog dialog = (AlertDialog) showing();
        assertEquals(app.current.getString(R.string.no_workflow_for_tag_content),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // 600 ms lets the scanner come back with a camera and a preview on screen.
        app.run(600);
        ScanViewFragment again = (ScanViewFragment) ((MainActivity) app.current).mContent;
        assertTrue(camera(again) != null && preview(app.current.getWindow().getDecorView()) != null);
    }

    @Test
    public void flashTurnsTheTorchOnAndOff() {
        ScanViewFragment scanner = openScanner();
        Camera camera = camera(scanner);
        // The torch is listed, so the flash item can switch it on.
        setFlashModes(camera, "off", "auto", "torch");

        shadowOf(app.current).clickMenuItem(R.id.flash);
        assertEquals("torch", camera.getParameters().getFlashMode());
        assertEquals(R.drawable.flash_disable, flashIcon(scanner));
        // Turning the torch on also takes a wake lock, so the screen stays on while the light is
        // lit.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // The screen goes off and on: the torch and its wake lock go with the camera and come back, under one overlay.
        app.controller.pause();
        assertFalse(lock.isHeld());
        app.controller.resume();
        camera = camera(scanner);
        assertEquals("torch", camera.getParameters().getFlashMode());
        assertTrue(lock.isHeld());
        // The hint text appears exactly once, so resuming did not stack a second overlay.
        assertEquals(1, Collections.frequency(app.texts(), app.current.getString(R.string.layout_scan_hint)));

        shadowOf(app.current).clickMenuItem(R.id.flash);
        assertEquals("off", camera.getParameters().getFlashMode());
        assertEquals(R.drawable.flash_enable, flashIcon(scanner));
        assertFalse(lock.isHeld());
    }

    @Test
    public void frameWithoutCodeKeepsThePreviewRunning() throws Exception {
        ScanViewFragment scanner = openScanner();
        // A null text gives a blank frame; the scanner must keep previewing and remain the current
        // fragment.
        scan(scanner, null);
        assertTrue(shadowOf(camera(scanner)).isPreviewing());
        assertSame(scanner, ((MainActivity) app.current).mContent);
    }

    @Test
    public void torchNeedsTheCameraToListIt() {
        ScanViewFragment scanner = openScanner();
        Camera camera = camera(scanner);
        String noFlash = app.current.getString(R.string.wtg_string20);
        // Two cases: no flash list at all, and a list without "torch"; each must give the no-flash
        // toast, leave the mode at "auto", keep the enable icon and take no wake lock.
        for (String[] modes : new String[][] {{}, {"off", "auto", "on"}}) {
            setFlashModes(camera, modes);
            // Clears earlier toasts so app.toast() reads the one from this iteration.
            ShadowToast.reset();
            shadowOf(app.current).clickMenuItem(R.id.flash);
            assertEquals(noFlash, app.toast());
            assertEquals("auto", camera.getParameters().getFlashMode());
            assertEquals(R.drawable.flash_enable, flashIcon(scanner));
            assertNull(ShadowPowerManager.getLatestWakeLock());
        }
    }
}
