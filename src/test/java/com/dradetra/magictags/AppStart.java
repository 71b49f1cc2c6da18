package com.dradetra.magictags;

import android.app.Activity;
import android.graphics.BitmapFactory;

import com.google.ar.core.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Duration;

/**
 * The start command (see README): starts the app as a user does, under Robolectric, with the
 * stand-ins up, and shows what is on screen after the splash and after each click.
 * -Dthyng.link=URI opens the app through a deep link; -Dthyng.clicks="Text 1,Text 2" clicks the
 * views that read those texts in turn ("Hint=text" types the text into the field with that hint,
 * "tap:0.5:0.9" taps the AR surface at those fractions of its width and height); -Dthyng.camera=PNG shows the stand-in AR camera that picture.
 * Permissions are answered as a user who allows them; an AR screen gets frames drawn before it is
 * shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.DeviceWebView.class)
public class AppStart {

    private static int toastsShown;

    @Test
    public void start() throws Exception {
        AppHost.startServices();
        AppHost.allowPermissions();
        String camera = System.getProperty("thyng.camera");
        if (camera != null) {
            try (InputStream in = new FileInputStream(camera)) {
                Session.showCameraImage(BitmapFactory.decodeStream(in));
            }
        }
        AppHost host = new AppHost();
        show(host, host.launch(System.getProperty("thyng.link")), "0-launch");
        host.settle(Duration.ofSeconds(2));
        show(host, waitForAnswers(host), "1-after-splash");
        String clicks = System.getProperty("thyng.clicks", "");
        int step = 2;
        for (String text : clicks.split(",")) {
            String[] field = text.split("=", 2);
            if (text.trim().startsWith("tap:")) {
                String[] at = text.trim().substring(4).split(":");
                host.tap(Float.parseFloat(at[0]), Float.parseFloat(at[1]));
                show(host, waitForAnswers(host), step++ + "-tap");
            } else if (field.length == 2) {
                host.type(field[0].trim(), field[1]);
            } else if (!text.trim().isEmpty()) {
                host.click(text.trim());
                show(host, waitForAnswers(host), step++ + "-" + text.trim().replaceAll("\\W+", "_"));
            }
        }
    }

    /** Two seconds for answers to arrive, with frames drawn on an AR screen. */
    private static Activity waitForAnswers(AppHost host) throws Exception {
        for (int i = 0; i < 10; i++) {
            host.drawFrames(6);
            Thread.sleep(200);
            host.settle(Duration.ofMillis(200));
        }
        return host.foreground();
    }

    private static void show(AppHost host, Activity activity, String name) throws Exception {
        System.out.println("=== screen " + name + ": " + activity.getClass().getName());
        for (String text : host.screenTexts()) {
            System.out.println("  | " + text);
        }
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println("  screenshot: " + host.screenshot(name).getAbsolutePath());
    }
}
