package com.dradetra.magictags;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.ThyngServiceStandIn;

/**
 * Plays the host's part for the app under Robolectric: starts the stand-in service, launches
 * activities as the system would (each one an activity starts goes on top of the stack), lets
 * time pass on the main looper, and shows what the screen holds.
 */
public class AppHost {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Set<GLSurfaceView> surfacesCreated = new HashSet<>();

    /** Starts the stand-in service on the loopback address and points the app's URLs at it. */
    public static void startServices() throws IOException {
        System.setProperty("thyng.server.url", ThyngServiceStandIn.start(0));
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

    /** Lets the given time pass on the main looper and starts what the activities asked for. */
    public Activity settle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        List<Intent> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
            started.add(0, next); // Robolectric hands back the latest first
        }
        for (Intent next : started) {
            start(next);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!started.isEmpty()) {
            return settle(Duration.ZERO);
        }
        stack.removeIf(c -> c.get().isFinishing() || c.get().isDestroyed());
        return foreground();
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

    /** Presses Back on the foreground activity; a finished activity uncovers the one below. */
    public Activity back() {
        foreground().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        if (top.get().isFinishing()) {
            top.pause().stop().destroy();
            stack.remove(top);
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).restart().resume();
            }
        }
        return settle(Duration.ZERO);
    }

    /** Clicks the first shown view whose text (or, for a clickable picture, description) is the given one. */
    public Activity click(String text) {
        View view = find(foreground().getWindow().getDecorView(), text);
        if (view == null) {
            throw new IllegalStateException("nothing on screen reads \"" + text + "\"");
        }
        view.performClick();
        return settle(Duration.ofMillis(100));
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if ((view instanceof TextView && text.contentEquals(((TextView) view).getText()))
                || (view.hasOnClickListeners() && text.equals(String.valueOf(view.getContentDescription())))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the shown text views of the foreground activity, in layout order. */
    public List<String> screenTexts() {
        List<String> texts = new ArrayList<>();
        collect(foreground().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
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

    /** Draws the foreground activity's window into a PNG file. */
    public File screenshot(String name) throws IOException {
        View root = foreground().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
