package com.dradetra.magictags;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.DatabaseSeed;
import stubserver.ThyngServiceStandIn;

/**
 * Plays the host's part for the app under Robolectric: starts the stand-in service, launches
 * activities as the system would (each one an activity starts goes on top of the stack), lets
 * time pass on the main looper, and shows what the screen holds.
 */
public class AppHost {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Set<GLSurfaceView> surfacesCreated = new HashSet<>();
    private final Map<Activity, Integer> requestCodes = new HashMap<>();

    /**
     * A device's WebView restores nothing from a null state (a dialog's first creation);
     * Robolectric's throws, so the host plays the device's part there.
     */
    @Implements(WebView.class)
    public static class DeviceWebView extends ShadowWebView {
        @Implementation
        @Override
        protected WebBackForwardList restoreState(Bundle inState) {
            return inState == null ? null : super.restoreState(inState);
        }
    }

    /**
     * Starts the stand-in service on the loopback address, points the app's URLs at it and puts
     * the database stand-in back to its seed.
     */
    public static void startServices() throws IOException {
        System.setProperty("thyng.server.url", ThyngServiceStandIn.start(0));
        DatabaseSeed.load();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Answers the permission requests the way a user who allows them does. */
    public static void allowPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Launches the activity the manifest declares as launcher, with an optional deep link. */
    public Activity launch(String deepLink) {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        if (intent == null) {
            throw new IllegalStateException("the manifest declares no launcher activity");
        }
        if (deepLink != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(deepLink));
        }
        start(intent);
        settle(Duration.ZERO);
        return foreground();
    }

    /**
     * Lets the given time pass on the main looper, starts what the activities asked for, and
     * closes the finished ones: their results go to the activity below, which comes back.
     */
    public Activity settle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        Activity requester = foreground();
        List<Intent> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
            if (isAppActivity(next)) { // the system's own screens (pickers, permission asks, consents) are the test's to answer
                started.add(0, next); // Robolectric hands back the latest first
            }
        }
        List<ShadowActivity.IntentForResult> forResult = new ArrayList<>();
        for (ShadowActivity.IntentForResult next; requester != null
                && (next = shadowOf(requester).getNextStartedActivityForResult()) != null; ) {
            forResult.add(next);
        }
        for (Intent next : started) {
            Integer requestCode = null;
            for (ShadowActivity.IntentForResult request : forResult) {
                if (request.intent.filterEquals(next)) {
                    requestCode = request.requestCode;
                }
            }
            start(next);
            if (requestCode != null) {
                requestCodes.put(foreground(), requestCode);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        boolean closed = false;
        while (!stack.isEmpty() && (foreground().isFinishing() || foreground().isDestroyed())) {
            close();
            closed = true;
        }
        stack.removeIf(c -> c.get().isFinishing() || c.get().isDestroyed());
        return started.isEmpty() && !closed ? foreground() : settle(Duration.ZERO);
    }

    /** Closes the finished top activity; the one below gets its result and comes back. */
    private void close() {
        ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
        Integer requestCode = requestCodes.remove(top.get());
        if (!top.get().isDestroyed()) {
            top.pause().stop().destroy();
        }
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            if (requestCode != null) {
                shadowOf(below.get()).callOnActivityResult(requestCode,
                        shadowOf(top.get()).getResultCode(), shadowOf(top.get()).getResultIntent());
            }
            below.restart().resume();
        }
    }

    private static boolean isAppActivity(Intent intent) {
        try {
            return intent.getComponent() != null
                    && Activity.class.isAssignableFrom(Class.forName(intent.getComponent().getClassName()));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        try {
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty()) {
                ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                below.pause().stop();
                if ((app().getPackageManager().getActivityInfo(below.get().getComponentName(), 0).flags
                        & ActivityInfo.FLAG_NO_HISTORY) != 0) {
                    below.destroy();
                    stack.remove(below);
                }
            }
            stack.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The windows on screen, bottom first: the foreground activity's, then its shown dialogs. */
    public List<View> windows() {
        List<View> windows = new ArrayList<>();
        windows.add(foreground().getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                windows.add(dialog.getWindow().getDecorView());
            }
        }
        return windows;
    }

    public Activity foreground() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * Plays the display's part for the foreground activity's GL surface: on the surface's GL
     * thread, creates and sizes the surface once, then draws the given number of frames.
     */
    public Activity drawFrames(int frames) throws Exception {
        GLSurfaceView surface = findSurface(foreground().getWindow().getDecorView());
        if (surface == null) {
            return foreground();
        }
        Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field.get(surface);
        boolean create = surfacesCreated.add(surface);
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        surface.queueEvent(() -> {
            try {
                if (create) {
                    renderer.onSurfaceCreated(null, null);
                    renderer.onSurfaceChanged(null, surface.getWidth(), surface.getHeight());
                }
                for (int i = 0; i < frames; i++) {
                    renderer.onDrawFrame(null);
                }
            } catch (Throwable t) {
                failure[0] = t;
            } finally {
                done.countDown();
            }
        });
        if (!done.await(60, TimeUnit.SECONDS)) {
            throw new IllegalStateException("the GL thread did not draw");
        }
        if (failure[0] != null) {
            throw new IllegalStateException("drawing a frame failed", failure[0]);
        }
        return settle(Duration.ofMillis(50));
    }

    /**
     * Taps the foreground activity's GL surface (or else its window) at the given fractions of
     * its width and height, as a finger down and up.
     */
    public Activity tap(float x, float y) {
        View target = findSurface(foreground().getWindow().getDecorView());
        if (target == null) {
            target = foreground().getWindow().getDecorView();
        }
        long now = SystemClock.uptimeMillis();
        float px = x * target.getWidth();
        float py = y * target.getHeight();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, px, py, 0);
        target.dispatchTouchEvent(down);
        target.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        return settle(Duration.ofMillis(100));
    }

    private static GLSurfaceView findSurface(View view) {
        if (view instanceof GLSurfaceView) {
            return (GLSurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                GLSurfaceView found = findSurface(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Recreates the foreground activity as a configuration change does. */
    public Activity recreate() {
        stack.get(stack.size() - 1).recreate();
        return settle(Duration.ofMillis(100));
    }

    /** Presses Back on the foreground activity; a finished activity uncovers the one below. */
    public Activity back() {
        foreground().onBackPressed();
        return settle(Duration.ZERO);
    }

    /**
     * Clicks the first shown clickable view whose text (or, for a picture, description) is the
     * given one, or else the clickable row around the first shown text that reads so.
     */
    public Activity click(String text) {
        View view = null;
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0 && view == null; i--) {
            view = findText(windows.get(i), text);
        }
        if (view == null) {
            throw new IllegalStateException("nothing on screen reads \"" + text + "\"");
        }
        return click(view);
    }

    /** Clicks the view, or the nearest of its parents that takes clicks (a list item's text clicks its row). */
    public Activity click(View view) {
        while (!(view.hasOnClickListeners() || view.isClickable()) && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        return settle(Duration.ofMillis(100));
    }

    /** The first shown view in the window that reads the text (or describes a picture so), a clickable one first. */
    public static View findText(View window, String text) {
        View view = find(window, text, true);
        return view != null ? view : find(window, text, false);
    }

    /** Types the text into the shown field whose hint is the given one. */
    public Activity type(String hint, String text) {
        View field = null;
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0 && field == null; i--) {
            field = findField(windows.get(i), hint);
        }
        if (field == null) {
            throw new IllegalStateException("no field on screen hints \"" + hint + "\"");
        }
        ((EditText) field).setText(text);
        return settle(Duration.ofMillis(100));
    }

    private static View findField(View view, String hint) {
        if (view.isShown() && view instanceof EditText && hint.contentEquals(String.valueOf(((EditText) view).getHint()))) {
            return view;
        }
        if (view.isShown() && view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findField(group.getChildAt(i), hint);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View find(View view, String text, boolean clickableOnly) {
        if (!view.isShown()) {
            return null;
        }
        boolean clickable = view.hasOnClickListeners() || view.isClickable();
        if ((view instanceof TextView && text.contentEquals(((TextView) view).getText()) && (clickable || !clickableOnly))
                || (clickable && text.equals(String.valueOf(view.getContentDescription())))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text, clickableOnly);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the shown text views of the windows on screen, in layout order. */
    public List<String> screenTexts() {
        List<String> texts = new ArrayList<>();
        for (View window : windows()) {
            collect(window, texts);
        }
        return texts;
    }

    /** Adds the texts of the shown text views in the view, in layout order. */
    public static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the windows on screen into a PNG file. */
    public File screenshot(String name) throws IOException {
        List<View> windows = windows();
        View root = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (View dialog : windows.subList(1, windows.size())) { // dimmed behind, centred like the system does
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((root.getWidth() - dialog.getWidth()) / 2f, (root.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
            canvas.restore();
        }
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
