package com.lorbera.workflowtogo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lorbera.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import eu.newish.workflowtogo.R;

/**
 * Runs the app under Robolectric the way a device would: it starts activities, lets timers and
 * background tasks run against the replacement server, and follows each activity that gets started.
 */
public class AppDriver {

    private static StubServer server;

    /** Intents that leave the app (camera, e-mail, settings, browser), in the order they were sent. */
    public final List<Intent> external = new ArrayList<>();
    public Activity current;
    public ActivityController<? extends Activity> controller;

    /** Starts the replacement server once per JVM on a free port, or loads new data into it. */
    public static StubServer server(String dataFile) {
        if (server == null) {
            server = StubServer.start(0, new File(dataFile));
            System.setProperty("workflowtogo.url", server.url());
        } else {
            server.load(new File(dataFile));
        }
        return server;
    }

    /** Loads the data file into the server with the one change. */
    public static void serverData(String dataFile, String from, String to) throws IOException {
        File changed = File.createTempFile("server-data", ".json");
        changed.deleteOnExit();
        Files.write(changed.toPath(), new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8).replace(from, to)
                .getBytes(StandardCharsets.UTF_8));
        server(changed.getPath());
    }

    public AppDriver(String dataFile) {
        server(dataFile);
    }

    public Activity launch(Class<? extends Activity> activity) {
        return launch(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), activity));
    }

    public Activity launch(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            controller = Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        current = controller.get();
        settle();
        return current;
    }

    /** Lets the main looper and the background tasks run until nothing is left to do. */
    public void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 15000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            follow();
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
            sleep(idle ? 15 : 5);
        }
    }

    /** Moves the clock on by the given time, in small steps, running what falls due. */
    public void run(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - t)));
            settle();
        }
    }

    /** Opens the activity the current one started, if it belongs to the app. */
    private void follow() {
        if (current == null) {
            return;
        }
        Intent next = shadowOf(current).getNextStartedActivity();
        while (next != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(current.getPackageName())) {
                launch(next);
                return;
            }
            external.add(next);
            next = shadowOf(current).getNextStartedActivity();
        }
    }

    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The alert dialog showing on top, or null. */
    public static AlertDialog alert() {
        AlertDialog shown = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            shown = d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : shown;
        }
        return shown;
    }

    public String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts on screen: those of the showing dialog if there is one, else the activity's. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        Dialog d = dialog();
        collect(d != null ? d.getWindow().getDecorView() : current.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    public void click(int id) {
        View v = dialog() != null ? dialog().findViewById(id) : null;
        (v != null ? v : current.findViewById(id)).performClick();
        settle();
    }

    /** Taps the menu row at a packed group or child position, through the row's view when it is drawn. */
    public void tapMenu(long packed) {
        ExpandableListView list = (ExpandableListView) current.findViewById(R.id.list_view_expand);
        int flat = list.getFlatListPosition(packed);
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
        settle();
    }

    /** Calls a method of the page's window.Android bridge, as the page's script would. */
    public static void callPage(WebView page, String method, String argument) throws Exception {
        Object bridge = shadowOf(page).getJavascriptInterface("Android");
        Method call = bridge.getClass().getMethod(method, String.class);
        call.setAccessible(true);
        call.invoke(bridge, argument);
    }

    /** Hands a finished activity's result back to the caller that started it, and shows the caller again. */
    public void returnResult(Activity caller, Activity finished) {
        Intent asked = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(asked, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        current = caller;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
