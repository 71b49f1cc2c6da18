package com.dradetra.magictags;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.dradetra.magictags.application.AnalyticsApplication;
import com.dradetra.magictags.application.ThyngAccountManager;
import com.dradetra.magictags.application.api.ThyngAccountApi;
import com.dradetra.magictags.surfaces.activities.ThyngARBaseActivity;
import com.dradetra.magictags.surfaces.mesh.ThyngFocusPlane;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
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

    /**
     * Bottom first; the last entry is the foreground activity. Only activities this host started
     * are here.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Surfaces whose renderer has already had onSurfaceCreated and onSurfaceChanged, so that
     * happens once per surface.
     */
    private final Set<GLSurfaceView> surfacesCreated = new HashSet<>();
    /**
     * The request code each activity was started for, keyed by that activity. close() uses it to
     * hand the result to the activity below.
     */
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    private boolean answerSystemScreens;

    /**
     * A device's WebView restores nothing from a null state (a dialog's first creation);
     * Robolectric's throws, so the host plays the device's part there.
     */
    @Implements(WebView.class)
    public static class DeviceWebView extends ShadowWebView {
        @Implementation
        @Override
        protected WebBackForwardList restoreState(Bundle inState) {
            // A null state returns null without reaching Robolectric's restore.
            return inState == null ? null : super.restoreState(inState);
        }
    }

    /**
     * Starts the stand-in service on the loopback address, on the port the app's URLs point at
     * (the build reserves one), or else on a free one that they are pointed at, and puts the
     * database stand-in back to its seed.
     */
    public static void startServices() throws IOException {
        String url = System.getProperty("thyng.server.url");
        System.setProperty("thyng.server.url", ThyngServiceStandIn.start(url == null ? 0 : URI.create(url).getPort()));
        // Runs after every start, so each test begins from the seed data whatever an earlier test
        // wrote.
        DatabaseSeed.load();
    }

    /** Starts the stand-ins as startServices does, on the service's seed data with one text in it replaced. */
    public static void startServicesWithData(String text, String replacement) throws IOException {
        File seed = new File(ThyngServiceStandIn.DEFAULT_DATA_FILE);
        File edited = File.createTempFile("thyng-service-data", ".txt");
        edited.deleteOnExit();
        String data = new String(Files.readAllBytes(seed.toPath()), java.nio.charset.StandardCharsets.UTF_8);
        // Every occurrence of the text is replaced, not just the first.
        Files.write(edited.toPath(), data.replace(text, replacement).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        System.setProperty(ThyngServiceStandIn.DATA_FILE_PROPERTY, edited.getPath());
        try {
            startServices();
        } finally {
            // Cleared even when the start fails, so a later startServices uses the default data
            // file again.
            System.clearProperty(ThyngServiceStandIn.DATA_FILE_PROPERTY);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Answers the permission requests the way a user who allows them does. */
    public static void allowPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The device's back camera, which records 480p. */
    public static void recordingCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The profile below is registered for camera 0, the same id as this back camera.
        ShadowCamera.addCameraInfo(0, back);
        // A 480p MPEG-4 profile with H.264 video at 720x480, 2,000,000 bit/s and 30 frames/s, and
        // AAC audio at 96000 bit/s, 44100 Hz, one channel.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
                ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4,
                        MediaRecorder.VideoEncoder.H264, 2000000, 30, 720, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
    }

    /**
     * The device's photo and video library (what MediaStore answers) holds the pictures (.png,
     * .jpg) and videos (.mp4) of the folder, in name order, with ids from 1; its videos play.
     */
    public static void useMedia(File folder) {
        DeviceMedia.folder = folder;
        for (File video : DeviceMedia.files(true)) {
            // Each video is reported as 5000 ms long and ready with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse(video.getAbsolutePath())),
                    new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        // Registered under MediaStore's authority, so the app's media queries through the content
        // resolver reach DeviceMedia.
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
    }

    public static class DeviceMedia extends ContentProvider {
        /**
         * Static so both the provider instance Robolectric creates and answer() read the same
         * folder.
         */
        static File folder;

        static List<File> files(boolean videos) {
            List<File> files = new ArrayList<>();
            // No folder, or one that cannot be listed, gives an empty library.
            File[] all = folder == null ? null : folder.listFiles();
            for (File file : all == null ? new File[0] : all) {
                String name = file.getName().toLowerCase();
                if (videos ? name.endsWith(".mp4") : name.endsWith(".png") || name.endsWith(".jpg")) {
                    files.add(file);
                }
            }
            // Natural File order sorts by path, so the ids (index + 1) stay the same between
            // calls.
            files.sort(null);
            return files;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Video URIs start with the video collection's URI; every other URI is answered from
            // the pictures.
            boolean videos = uri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString());
            // A null projection returns only the DATA column.
            String[] columns = projection != null ? projection : new String[]{MediaStore.MediaColumns.DATA};
            MatrixCursor cursor = new MatrixCursor(columns);
            List<File> files = files(videos);
            for (int i = 0; i < files.size(); i++) {
                // "media" as the last segment means the whole collection. A number means only the
                // file with that id; for example, …/media/2 is the second file by name.
                if (uri.getLastPathSegment().equals("media") || uri.getLastPathSegment().equals(String.valueOf(i + 1))) {
                    Object[] row = new Object[columns.length];
                    for (int c = 0; c < columns.length; c++) {
                        // Columns other than DATA and _ID all get the folder's name.
                        row[c] = MediaStore.MediaColumns.DATA.equals(columns[c]) ? files.get(i).getAbsolutePath()
                                : BaseColumns._ID.equals(columns[c]) ? (Object) (i + 1) : folder.getName();
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The system's screen projection: consent given, the screen mirrored into a virtual display. */
    @Implements(MediaProjectionManager.class)
    public static class DeviceProjectionManager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            // A refused consent (result not OK) or missing data gives null, as the system's
            // manager does.
            return resultCode == Activity.RESULT_OK && resultData != null ? Shadow.newInstanceOf(MediaProjection.class) : null;
        }
    }

    @Implements(MediaProjection.class)
    public static class DeviceProjection {
        @Implementation
        protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
        }

        @Implementation
        protected void unregisterCallback(MediaProjection.Callback callback) {
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                      Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            // The mirror goes through the DisplayManager, whose parameter order puts the surface
            // before the flags.
            return ((DisplayManager) app().getSystemService(Context.DISPLAY_SERVICE))
                    .createVirtualDisplay(name, width, height, dpi, surface, flags);
        }

        @Implementation
        protected void stop() {
        }
    }

    /** The device's recorder writes its output file while it records. */
    @Implements(MediaRecorder.class)
    public static class DeviceMediaRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            super.start();
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                // 2048 zero bytes, so the output file exists and is not empty while recording.
                out.write(new byte[2048]);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** From now on the host answers the system's own screens as a user who goes along with them. */
    public void answerSystemScreens() {
        answerSystemScreens = true;
    }

    /**
     * Answers a system screen: the gallery gives the library's first picture, the camera writes
     * it to the given output, and a consent is given.
     */
    private static void answer(Activity requester, Intent request) {
        Intent data = new Intent();
        int result = Activity.RESULT_OK;
        List<File> pictures = DeviceMedia.files(false);
        // Both a gallery pick and a camera capture need a picture from the library.
        boolean picture = Intent.ACTION_PICK.equals(request.getAction()) || MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction());
        // With no picture in the library, both are answered as if the user backed out.
        if (picture && pictures.isEmpty()) {
            result = Activity.RESULT_CANCELED;
        } else if (Intent.ACTION_PICK.equals(request.getAction())) {
            // Id 1 is the first picture by name, as DeviceMedia numbers from 1.
            data.setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1));
        } else if (picture) {
            // The camera writes to the URI the requester passed in EXTRA_OUTPUT. A failed write is
            // answered as cancelled.
            try (OutputStream out = app().getContentResolver().openOutputStream(request.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                Files.copy(pictures.get(0).toPath(), out);
            } catch (IOException e) {
                result = Activity.RESULT_CANCELED;
            }
        }
        // The result goes straight to the requester; no activity is started for the system screen.
        shadowOf(requester).receiveResult(request, result, data);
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
        // Lets the first activity's posted work run and starts whatever it asks for before
        // returning.
        settle(Duration.ZERO);
        return foreground();
    }

    /**
     * Lets the given time pass on the main looper, starts what the activities asked for, and
     * closes the finished ones: their results go to the activity below, which comes back.
     */
    public Activity settle(Duration time) {
        // Idles first, so work already posted runs before the started activities are collected.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        Activity requester = foreground();
        List<Intent> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
            if (isAppActivity(next)) { // the system's own screens (pickers, permission asks, consents) are the test's to answer
                started.add(0, next); // Robolectric hands back the latest first
            }
        }
        List<ShadowActivity.IntentForResult> forResult = new ArrayList<>();
        // Only the activity in front before this settle is asked for its requests. Its results
        // also go to it alone.
        for (ShadowActivity.IntentForResult next; requester != null
                && (next = shadowOf(requester).getNextStartedActivityForResult()) != null; ) {
            forResult.add(next);
        }
        boolean answered = false;
        for (ShadowActivity.IntentForResult request : forResult) {
            // Until answerSystemScreens() is called, system screens stay unanswered for the test
            // to handle.
            if (answerSystemScreens && !isAppActivity(request.intent)) {
                answer(requester, request.intent);
                answered = true;
            }
        }
        for (Intent next : started) {
            Integer requestCode = null;
            for (ShadowActivity.IntentForResult request : forResult) {
                // No break: when several requests match, the last one's code is used.
                if (request.intent.filterEquals(next)) {
                    requestCode = request.requestCode;
                }
            }
            start(next);
            if (requestCode != null) {
                // Keyed by the new foreground activity, which is the one just started.
                requestCodes.put(foreground(), requestCode);
            }
            // Idles after each start, so each new activity's posted work runs before the next one
            // starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
        boolean closed = false;
        // Closes from the top down for as long as the top activity is finished. Each close
        // delivers a result and brings back the activity below.
        while (!stack.isEmpty() && (foreground().isFinishing() || foreground().isDestroyed())) {
            close();
            closed = true;
        }
        // Finished activities lower down are dropped without lifecycle calls or results.
        stack.removeIf(c -> c.get().isFinishing() || c.get().isDestroyed());
        // Settles again until a pass starts, closes and answers nothing. A screen that keeps
        // starting activities never returns from here.
        return started.isEmpty() && !closed && !answered ? foreground() : settle(Duration.ZERO);
    }

    /** Closes the finished top activity; the one below gets its result and comes back. */
    private void close() {
        // Removed from the stack before the lifecycle calls, so foreground() no longer returns it.
        ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
        Integer requestCode = requestCodes.remove(top.get());
        if (!top.get().isDestroyed()) {
            top.pause().stop().destroy();
        }
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            if (requestCode != null) {
                // Only an activity started for a result hands its result code and intent back.
                shadowOf(below.get()).callOnActivityResult(requestCode,
                        shadowOf(top.get()).getResultCode(), shadowOf(top.get()).getResultIntent());
            }
            // Restart, then resume, as the system does for a stopped activity it uncovers.
            below.restart().resume();
        }
    }

    private static boolean isAppActivity(Intent intent) {
        try {
            // Only intents naming a class on the classpath that is an Activity count. Implicit
            // intents with no component are system screens.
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
                // The activity below is paused and stopped before the new one is built, in the
                // system's order.
                below.pause().stop();
                // A noHistory activity is destroyed and dropped as soon as another covers it.
                if ((app().getPackageManager().getActivityInfo(below.get().getComponentName(), 0).flags
                        & ActivityInfo.FLAG_NO_HISTORY) != 0) {
                    below.destroy();
                    stack.remove(below);
                }
            }
            // setup() takes the new activity through create, start and resume.
            stack.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the host waits for. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Lets time pass on the main looper, the service threads run and, on an AR screen, frames be
     * drawn (running what was queued for the GL thread) until the condition holds.
     */
    public Activity waitFor(String what, Condition condition) throws Exception {
        // The 20-second limit is wall-clock time, since background threads run on real time.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen: "
                        + (foreground() == null ? "none" : screenTexts()) + "; toast: " + ShadowToast.getTextOfLatestToast());
            }
            // On an AR screen, drawing a frame also settles the looper, because drawFrames ends
            // with a settle.
            if (foreground() != null && findSurface(foreground().getWindow().getDecorView()) != null) {
                drawFrames(1);
            } else {
                settle(Duration.ofMillis(50));
            }
            // The sleep gives the service and GL threads real time to run.
            Thread.sleep(20);
        }
        return foreground();
    }

    /**
     * Logs the user in through the app's account manager, as LoginActivity does, and waits until
     * the user's id and profile have come back. Returns the id.
     */
    public String logIn(String user, String password) throws Exception {
        ThyngAccountManager accounts = AnalyticsApplication.getAccountManager();
        // Logs out first, so a previous user's id cannot satisfy the wait.
        accounts.logoutUser();
        String[] error = new String[1];
        accounts.loginUser(user, password, new ThyngAccountApi.ThyngAccountResponseCallback() {
            @Override
            public void onSuccess(Boolean result) {
            }

            @Override
            public void onError(int errorCode, String message) {
                error[0] = message;
            }
        });
        // Succeeds only once both the id and the profile are set. Any error ends the wait early.
        waitFor("the log-in of " + user, () -> error[0] != null
                || (accounts.getCurrentUserGuid() != null && accounts.getUserProfile() != null));
        if (error[0] != null) {
            throw new AssertionError("the log-in of " + user + " failed: " + error[0]);
        }
        return accounts.getCurrentUserGuid();
    }

    /** What the database holds at the path (a/b/c), read as the app reads it. */
    public DataSnapshot read(String path) throws Exception {
        DataSnapshot[] result = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                throw new AssertionError("reading " + path + " failed: " + error);
            }
        });
        waitFor("the database's " + path, () -> result[0] != null);
        return result[0];
    }

    /** The windows on screen, bottom first: the foreground activity's, then its shown dialogs. */
    public List<View> windows() {
        List<View> windows = new ArrayList<>();
        // Needs a foreground activity; with an empty stack this throws.
        windows.add(foreground().getWindow().getDecorView());
        for (Dialog dialog : shownDialogs()) {
            windows.add(dialog.getWindow().getDecorView());
        }
        return windows;
    }

    private static List<Dialog> shownDialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Keeps only the dialogs that are still showing.
            if (dialog.isShowing()) {
                shown.add(dialog);
            }
        }
        return shown;
    }

    /** The focus marker an AR screen draws (its screens keep it to themselves). */
    public static ThyngFocusPlane focusPlane(Activity arScreen) throws Exception {
        // Read by reflection, so renaming that field breaks this.
        Field field = ThyngARBaseActivity.class.getDeclaredField("focusPlane");
        field.setAccessible(true);
        return (ThyngFocusPlane) field.get(arScreen);
    }

    /**
     * Where the AR screen's display shows the translation of the given matrix: fractions of the
     * view's width (from the left) and height (from the top).
     */
    public static float[] onView(ThyngARBaseActivity arScreen, float[] matrix) {
        float[] viewProjection = new float[16];
        float[] onScreen = new float[4];
        Matrix.multiplyMM(viewProjection, 0, arScreen.getModelProjectionMatrix(), 0, arScreen.getModelViewMatrix(), 0);
        // Elements 12 to 14 hold the translation in OpenGL's column-major layout.
        Matrix.multiplyMV(onScreen, 0, viewProjection, 0, new float[]{matrix[12], matrix[13], matrix[14], 1}, 0);
        // Divides by w to get -1..1 coordinates, then maps them to 0..1 with y flipped, because
        // the view's y grows downward. For example, (0.5, 0.5) becomes (0.75, 0.25).
        return new float[]{(1 + onScreen[0] / onScreen[3]) / 2, (1 - onScreen[1] / onScreen[3]) / 2};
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
        // The renderer is read from GLSurfaceView's private field by reflection.
        Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field.get(surface);
        // add returns true only the first time, so each surface is created and sized once.
        boolean create = surfacesCreated.add(surface);
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        surface.queueEvent(() -> {
            try {
                if (create) {
                    // The GL10 and config arguments are null, so the renderer must not rely on
                    // them.
                    renderer.onSurfaceCreated(null, null);
                    renderer.onSurfaceChanged(null, surface.getWidth(), surface.getHeight());
                }
                for (int i = 0; i < frames; i++) {
                    renderer.onDrawFrame(null);
                }
            } catch (Throwable t) {
                // Caught on the GL thread and rethrown on the test thread after the wait.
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
        View target = touchTarget();
        // Fractions become pixels; for example, 0.5 across a 1080-pixel view is 540.
        float px = x * target.getWidth();
        float py = y * target.getHeight();
        long now = SystemClock.uptimeMillis();
        touch(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
        touch(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, px, py, 0));
        return settle(Duration.ofMillis(100));
    }

    /** A one-finger drag on the surface from (x, y) by (dx, dy) pixels in the given number of moves. */
    public Activity drag(float x, float y, float dx, float dy, int moves) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Makes moves + 1 moves, from the start point to the end point, 20 ms apart. moves must be
        // at least 1, because 0 gives NaN coordinates.
        for (int i = 0; i <= moves; i++) {
            touch(MotionEvent.obtain(down, down + 20 * (i + 1), MotionEvent.ACTION_MOVE,
                    x + dx * i / moves, y + dy * i / moves, 0));
        }
        touch(MotionEvent.obtain(down, down + 20 * (moves + 2), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        return settle(Duration.ofMillis(100));
    }

    /**
     * A two-finger gesture on the surface around (cx, cy): the fingers start 'from' pixels apart
     * on a horizontal line and end 'to' pixels apart, turned by 'degrees' (counter-clockwise on
     * screen).
     */
    public Activity twoFingers(float cx, float cy, float from, float to, float degrees, int moves) {
        long time = SystemClock.uptimeMillis();
        long down = time;
        touch(twoPointer(down, time, MotionEvent.ACTION_DOWN, 1, cx, cy, from, 0));
        // The pointer index in the action's index bits marks the second finger (index 1) as the
        // one going down.
        touch(twoPointer(down, time += 20, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, from, 0));
        for (int i = 0; i <= moves; i++) {
            // For example, from 100 to 300 in 4 moves gives distances 100, 150, 200, 250 and 300.
            float distance = from + (to - from) * i / moves;
            touch(twoPointer(down, time += 20, MotionEvent.ACTION_MOVE, 2, cx, cy, distance, degrees * i / moves));
        }
        // The second finger lifts first while both are still reported. The final up then carries
        // one finger.
        touch(twoPointer(down, time += 20, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, to, degrees));
        touch(twoPointer(down, time + 20, MotionEvent.ACTION_UP, 1, cx, cy, to, degrees));
        return settle(Duration.ofMillis(100));
    }

    private static MotionEvent twoPointer(long down, long time, int action, int count, float cx, float cy,
                                          float distance, float degrees) {
        double angle = Math.toRadians(degrees);
        float hx = (float) (Math.cos(angle) * distance / 2);
        // The sine is negated because screen y grows downward, so positive degrees turn
        // counter-clockwise on screen.
        float hy = (float) (-Math.sin(angle) * distance / 2);
        float[] xy = new float[2 * count];
        for (int i = 0; i < count; i++) {
            // The fingers sit opposite each other around (cx, cy). With count 1, only the first
            // finger, at the positive offset, is reported.
            float sign = i == 0 ? 1 : -1;
            xy[2 * i] = cx + sign * hx;
            xy[2 * i + 1] = cy + sign * hy;
        }
        return pointers(down, time, action, xy);
    }

    /** One touch event on the surface, with a finger at each (x, y) pair given. */
    public void fingers(int action, float... xy) {
        long now = SystemClock.uptimeMillis();
        touch(pointers(now, now, action, xy));
    }

    private static MotionEvent pointers(long down, long time, int action, float... xy) {
        // One finger per pair; an odd last value is ignored.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their index, so a finger keeps its id across the events of one
            // gesture.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Meta and button state, device, edge flags, source and flags are all 0, and precision is
        // 1 on both axes.
        return MotionEvent.obtain(down, time, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The view the fingers touch: the foreground activity's GL surface, or else its window. */
    public View touchTarget() {
        View target = findSurface(foreground().getWindow().getDecorView());
        return target != null ? target : foreground().getWindow().getDecorView();
    }

    private void touch(MotionEvent event) {
        touchTarget().dispatchTouchEvent(event);
        // The event is recycled straight after dispatch, so nothing may keep a reference to it.
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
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
        // Needs a foreground activity; an empty stack throws here.
        stack.get(stack.size() - 1).recreate();
        return settle(Duration.ofMillis(100));
    }

    /**
     * Presses Back: a shown dialog takes it first, else the foreground activity; a finished
     * activity uncovers the one below.
     */
    public Activity back() {
        List<Dialog> dialogs = shownDialogs();
        if (!dialogs.isEmpty()) {
            // The last dialog shown is the top one, so it takes Back.
            dialogs.get(dialogs.size() - 1).onBackPressed();
        } else {
            foreground().onBackPressed();
        }
        return settle(Duration.ZERO);
    }

    /**
     * Finishes the app's activities, as when the user swipes the app away, and launches the
     * launcher again in the same process: the database stand-in, the settings and the files stay.
     */
    public Activity restart() {
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
            if (!top.get().isDestroyed()) {
                // Finished before the lifecycle calls, so the activity sees isFinishing() as true
                // while it stops.
                top.get().finish();
                top.pause().stop().destroy();
            }
        }
        // Drops codes still kept for activities that are now gone.
        requestCodes.clear();
        return launch(null);
    }

    /**
     * Clicks the first shown clickable view whose text (or, for a picture, description) is the
     * given one, or else the clickable row around the first shown text (or picture) that reads so.
     */
    public Activity click(String text) {
        View view = null;
        List<View> windows = windows();
        // Searches from the top window down, so a dialog wins over the activity behind it.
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
        // If no ancestor takes clicks, the topmost view reached is clicked anyway.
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
        // A missing hint reads as the text "null".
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
        // a list item's text or picture takes clicks through its row
        View row = view.getParent() instanceof View ? (View) view.getParent() : view;
        boolean clickable = view.hasOnClickListeners() || view.isClickable() || row.hasOnClickListeners();
        if ((view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || text.equals(String.valueOf(view.getContentDescription()))) && (clickable || !clickableOnly)) {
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

    /** Adds the texts of the shown text views in the view, in layout order, with the state of a switch. */
    public static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // A switch or checkbox adds " [on]" or " [off]" after its text.
            texts.add(((TextView) view).getText() + (view instanceof CompoundButton
                    ? (((CompoundButton) view).isChecked() ? " [on]" : " [off]") : ""));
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
        // At least 1 pixel on each side, because Bitmap refuses a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (View dialog : windows.subList(1, windows.size())) { // dimmed behind, centred like the system does
            // Each dialog dims everything drawn before it, so stacked dialogs darken the layers
            // beneath more.
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((root.getWidth() - dialog.getWidth()) / 2f, (root.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
            canvas.restore();
        }
        // The path is relative to the working directory the tests run in.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
