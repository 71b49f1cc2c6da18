package com.dradetra.magictags;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.bumptech.glide.request.GenericRequest;
import com.dradetra.magictags.application.ThyngSettingsManager;
import com.dradetra.magictags.application.data.BaseARObjectManager;
import com.dradetra.magictags.surfaces.DeepLinkObjectManager;
import com.dradetra.magictags.surfaces.GlobalUserObjectsManager;
import com.dradetra.magictags.surfaces.ThyngARObjectManager;
import com.dradetra.magictags.surfaces.ThyngARSessionManager;
import com.dradetra.magictags.surfaces.activities.ThyngARBaseActivity;
import com.dradetra.magictags.surfaces.hosting.WorldOSHostedObjectManager;
import com.dradetra.magictags.surfaces.mesh.ThyngARColladaObject;
import com.dradetra.magictags.surfaces.mesh.ThyngARColladaSubObject;
import com.dradetra.magictags.surfaces.mesh.ThyngARObject;
import com.dradetra.magictags.surfaces.mesh.ThyngFocusPlane;
import com.dradetra.magictags.utils.mesh.Vector3;
import com.google.ar.core.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The start command (see README): starts the app as a user does, under Robolectric, with the
 * stand-ins up, and shows what is on screen after the splash and after each step.
 * -Dthyng.link=URI opens the app through a deep link; -Dthyng.clicks="Text 1,Text 2" clicks the
 * views that read those texts in turn ("Hint=text" types the text into the field with that hint,
 * "tap:0.5:0.9" taps the AR surface at those fractions of its width and height, "drag:X1:Y1:X2:Y2"
 * drags one finger, "pinch:FACTOR" and "twist:DEGREES" move two fingers, "back" presses Back,
 * "restart" starts the app again, "open:URI" and "open:clipboard" open a link as the system does);
 * -Dthyng.camera=PNG shows the stand-in AR camera that picture; -Dthyng.media=DIR is the device's
 * photo and video library. Permissions and the system's screens are answered as a user who goes
 * along with them; an AR screen gets frames drawn before it is shown, and what its display would
 * show is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {AppHost.DeviceWebView.class, AppHost.DeviceProjectionManager.class,
        AppHost.DeviceProjection.class, AppHost.DeviceMediaRecorder.class})
public class AppStart {

    private static int toastsShown;
    // the focus marker as last shown, and its moves while the app was given time since
    private static String marker;
    private static final StringBuilder moves = new StringBuilder();

    @Test
    public void start() throws Exception {
        // Services, permissions and the recording camera are set up before the app is created, so
        // the first screen already finds them.
        AppHost.startServices();
        AppHost.allowPermissions();
        AppHost.recordingCamera();
        String camera = System.getProperty("thyng.camera");
        if (camera != null) {
            try (InputStream in = new FileInputStream(camera)) {
                // The camera picture is set before launch, so the first AR frame can already show
                // it.
                Session.showCameraImage(BitmapFactory.decodeStream(in));
            }
        }
        if (System.getProperty("thyng.media") != null) {
            AppHost.useMedia(new File(System.getProperty("thyng.media")));
        }
        AppHost host = new AppHost();
        host.answerSystemScreens();
        show(host, host.launch(System.getProperty("thyng.link")), "0-launch");
        host.settle(Duration.ofSeconds(2));
        show(host, waitForAnswers(host), "1-after-splash");
        // With no clicks given, the split yields one empty item, which the loop skips.
        String clicks = System.getProperty("thyng.clicks", "");
        int step = 2;
        // Items are split on commas, so a view text that contains a comma can't be clicked.
        for (String item : clicks.split(",")) {
            String text = item.trim();
            // Both splits run before the empty check; each branch uses only the one it needs.
            String[] at = text.split(":");
            // The limit of 2 keeps any later '=' in the typed text, so "Name=a=b" types "a=b".
            String[] field = text.split("=", 2);
            if (text.isEmpty()) {
                continue;
            } else if (text.startsWith("tap:")) {
                // Tap takes the fractions as given, while drag below converts them to pixels.
                host.tap(Float.parseFloat(at[1]), Float.parseFloat(at[2]));
            } else if (text.startsWith("drag:")) {
                View surface = host.touchTarget();
                float x = Float.parseFloat(at[1]) * surface.getWidth();
                float y = Float.parseFloat(at[2]) * surface.getHeight();
                // The drag is passed as a start point plus a difference in pixels:
                // "drag:0.5:0.5:0.5:0.25" on a 1000-pixel-high view starts at y 500 and moves
                // -250.
                host.drag(x, y, Float.parseFloat(at[3]) * surface.getWidth() - x,
                        Float.parseFloat(at[4]) * surface.getHeight() - y, 10);
            } else if (text.startsWith("pinch:") || text.startsWith("twist:")) {
                // two fingers around the selected object's usual place, low in the middle of the view
                View surface = host.touchTarget();
                // The finger distance starts at a quarter of the width. For a pinch, FACTOR scales
                // it ("pinch:2" on a 1080-wide view goes from 270 to 540). For a twist, the
                // distance stays the same and DEGREES is passed instead.
                float from = surface.getWidth() / 4f;
                boolean pinch = text.startsWith("pinch:");
                host.twoFingers(surface.getWidth() / 2f, surface.getHeight() * 0.8f, from,
                        pinch ? from * Float.parseFloat(at[1]) : from, pinch ? 0 : Float.parseFloat(at[1]), 10);
            } else if (text.startsWith("open:")) {
                // Substring rather than the ':' split, so the colons inside the URI survive.
                String link = text.substring(5);
                if (link.equals("clipboard")) {
                    ClipboardManager clipboard = (ClipboardManager) AppHost.app().getSystemService(Context.CLIPBOARD_SERVICE);
                    link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
                }
                System.out.println("  opening " + link);
                host.launch(link);
                host.settle(Duration.ofSeconds(2));
            } else if (text.equals("back")) {
                host.back();
            } else if (text.equals("restart")) {
                host.restart();
                host.settle(Duration.ofSeconds(2));
            } else if (field.length == 2) {
                host.type(field[0].trim(), field[1]);
                // Typing shows no screen and uses no step number, so the next shown step keeps the
                // count.
                continue;
            } else {
                host.click(text);
            }
            // The screen name takes the item with each run of non-word characters replaced by '_',
            // so "tap:0.5:0.9" becomes "tap_0_5_0_9".
            show(host, waitForAnswers(host), step++ + "-" + text.replaceAll("\\W+", "_"));
        }
    }

    /** Two seconds for answers to arrive, with frames drawn on an AR screen; the focus marker's moves are shown. */
    private static Activity waitForAnswers(AppHost host) throws Exception {
        // The loop stops early once the app has closed. Each of the up to 10 rounds is counted as
        // 0.4 s in the move log below.
        for (int i = 0; i < 10 && host.foreground() != null; i++) {
            host.drawFrames(6);
            String now = host.foreground() instanceof ThyngARBaseActivity ? focusMarker((ThyngARBaseActivity) host.foreground()) : null;
            // Only changes are logged. Marker is static and is reset by showScene, so moves are
            // reported relative to the last shown screen.
            if (now != null && !now.equals(marker)) {
                marker = now;
                moves.append(String.format(Locale.ROOT, "  scene at %.1f s: focus marker %s%n", i * 0.4, marker));
            }
            Thread.sleep(200);
            host.settle(Duration.ofMillis(200));
        }
        return host.foreground();
    }

    private static void show(AppHost host, Activity activity, String name) throws Exception {
        if (activity == null) {
            System.out.println("=== screen " + name + ": the app is closed");
            return;
        }
        System.out.println("=== screen " + name + ": " + activity.getClass().getName());
        for (String text : host.screenTexts()) {
            System.out.println("  | " + text);
        }
        // The static count ensures each toast is printed once. If several appeared since the last
        // screen, only the latest is printed.
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (View window : host.windows()) {
            showPictures(window);
        }
        // The moves gathered since the last screen are printed once here, then cleared.
        System.out.print(moves);
        moves.setLength(0);
        if (activity instanceof ThyngARBaseActivity) {
            showScene((ThyngARBaseActivity) activity);
        }
        System.out.println("  screenshot: " + host.screenshot(name).getAbsolutePath());
    }

    /** The address of each shown picture loaded from the network (Glide keeps its request on the view) and video. */
    private static void showPictures(View view) throws Exception {
        // Returning here also skips every child of a hidden view.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof ImageView && view.getTag() instanceof GenericRequest) {
            System.out.println("  picture: " + field(view.getTag(), "model"));
        } else if (view instanceof VideoView) {
            System.out.println("  video: " + shadowOf((VideoView) view).getVideoURIString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                showPictures(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** What the AR display shows: the focus marker and each object of each manager. */
    private static void showScene(ThyngARBaseActivity activity) throws Exception {
        marker = focusMarker(activity);
        System.out.println("  scene: focus marker " + marker);
        boolean labels = ThyngSettingsManager.getInstance().getShowHostedContentLabelsSetting();
        showObjects(activity, "placed", ThyngARObjectManager.getInstance(), false);
        showObjects(activity, "shared", WorldOSHostedObjectManager.getInstance(), labels);
        showObjects(activity, "linked", DeepLinkObjectManager.getInstance(), false);
        showObjects(activity, "global", GlobalUserObjectsManager.getInstance(), labels);
        showObjects(activity, "target", ThyngARSessionManager.getImageTargetManager(), false);
    }

    private static String focusMarker(ThyngARBaseActivity activity) throws Exception {
        ThyngFocusPlane focus = AppHost.focusPlane(activity);
        // The ternary binds loosely, so a hidden marker prints just "hidden", with no place.
        return focus.isHidden() ? "hidden" : (focus.isActive() ? "active" : "inactive")
                + (focus.isOverTargetImage() ? " over a target" : "") + " at " + place(activity, focus);
    }

    private static void showObjects(ThyngARBaseActivity activity, String kind, BaseARObjectManager manager, boolean labels) throws Exception {
        // A missing manager, or one with no objects that has not begun loading, prints nothing.
        if (manager == null || (manager.getARObjectReferences().isEmpty() && manager.getLoadingStatus() == BaseARObjectManager.LoadingStatus.EMPTY)) {
            return;
        }
        System.out.println("  scene: " + kind + " objects, loading status " + manager.getLoadingStatus());
        // The loop runs over a copy, so changes to the manager's list during printing don't affect
        // it.
        for (ThyngARObject object : new ArrayList<>(manager.getARObjectReferences())) {
            StringBuilder line = new StringBuilder("  scene:   ").append(name(object))
                    .append(" (").append(object.getObjectType()).append(object.isPrepared() ? ", prepared" : ", not prepared")
                    .append(object.getSceneAnchor() != null ? ", anchored" : "").append(object.isObjectHosted() ? ", hosted" : "")
                    .append(") at ").append(place(activity, object))
                    .append(" offset ").append(xyz(object.getMeshPosition())).append(" rotation ").append(xyz(object.getMeshRotation()))
                    .append(" scale ").append(xyz(object.getMeshScale()));
            // This is an identity check against the manager's selected object.
            if (object == manager.getSelectedARObject()) {
                line.append(", selected");
            }
            if (labels && object.getObjectData() != null) {
                line.append(", label \"").append(object.getObjectData().getUserName()).append('"');
            }
            if (object instanceof ThyngARColladaObject) {
                // Only the first sub-object that has an animator reports its time.
                for (ThyngARObject part : ((ThyngARColladaObject) object).getArObjectGroups()) {
                    if (part instanceof ThyngARColladaSubObject && ((ThyngARColladaSubObject) part).getAnimator() != null) {
                        line.append(String.format(Locale.ROOT, ", animation time %.2f s",
                                (Float) field(((ThyngARColladaSubObject) part).getAnimator(), "animationTime")));
                        break;
                    }
                }
            }
            System.out.println(line);
        }
    }

    private static String name(ThyngARObject object) {
        if (object.getObjectData() == null) {
            return "?";
        }
        String name = object.getObjectData().getObjectName();
        // When the name is null, the description is used, which may itself print as "null".
        return name != null ? name : object.getObjectData().getObjectDescription();
    }

    /** A field the display reads that the classes keep to themselves. */
    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, not its superclasses, and throws if
        // the field is declared higher up.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Where the object stands in the world, and where on the view (fractions of its width and height). */
    private static String place(ThyngARBaseActivity activity, ThyngARObject object) {
        float[] onView = AppHost.onView(activity, object.getModelMatrix());
        return xyz(Vector3.positionFromMatrix(object.getModelMatrix()))
                + String.format(Locale.ROOT, ", on the view at (%.2f, %.2f)", onView[0], onView[1]);
    }

    private static String xyz(Vector3 v) {
        // %.3g gives three significant digits, so 0.123456 prints 0.123 and 12.3456 prints 12.3. A
        // missing vector prints "-".
        return v == null ? "-" : String.format(Locale.ROOT, "(%.3g, %.3g, %.3g)", v.getX(), v.getY(), v.getZ());
    }
}
