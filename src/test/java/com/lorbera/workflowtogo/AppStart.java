package com.lorbera.workflowtogo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Objects;

/**
 * Starts the app as a user does, from its launcher activity, against the replacement server
 * (data file: -Ddata=..., the shipped one by default), and prints each screen it reaches.
 * Run: mvn -q test -Dtest=AppStart [-Ddata=file] (see README); not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        AppDriver app = new AppDriver(System.getProperty("data", "stubs/data/server-data.json"));
        System.out.println("server: " + System.getProperty("workflowtogo.url"));
        app.launch(Splash.class);
        String last = null;
        for (int i = 0; i < 20; i++) {
            List<String> texts = app.texts();
            String screen = app.current.getClass().getSimpleName() + (app.dialog() != null ? " (dialog)" : "")
                    + ": " + texts + (app.toast() != null ? "\n  toast: " + app.toast() : "");
            if (!Objects.equals(screen, last)) {
                System.out.println("on screen: " + screen);
                last = screen;
            }
            app.run(500);
        }
    }
}
