package com.dradetra.magictags.surfaces.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import com.dradetra.magictags.surfaces.mesh.ThyngARObject;
import com.dradetra.magictags.surfaces.render.ThyngARSurfaceRenderer;
import com.dradetra.magictags.utils.mesh.Vector3;
import com.dradetra.magictags.utils.mesh.helper.MeshCollisionHelper;

import java.util.List;

import timber.log.Timber;

/**
 * A modified extension of the standard GestureDetector class that handles AR interaction easier.
 */
@SuppressWarnings({"WeakerAccess", "EmptyMethod"})
public class ThyngSurfaceTouchController extends GestureDetector implements View.OnTouchListener {
    public static final String TAG = ThyngSurfaceTouchController.class.getSimpleName();

    protected OnGestureListener gestureListener;

    protected ScaleGestureDetector scaleGestureDetector;
    protected OnSurfaceTouchListener surfaceTouchListener;

    protected boolean scaleEvent;
    private Float previousX = null;
    private Float previousY = null;
    private Float angle = null;

    private TouchType touchType = TouchType.NONE;

    protected MotionEvent lastEvent = null;
    protected boolean tripleTapConsumed = false;
    private float prevDistance = 0f;

    private int touchSlop = 0;

    public ThyngSurfaceTouchController(final Context context, final OnGestureListener listener) {
        super(context, listener);
        this.gestureListener = listener;
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
    }

    @Override public boolean onTouch(final View v, final MotionEvent event) {
        Timber.d("Touched. Touch count: " + event.getPointerCount());
        boolean result = this.onTouchEvent(event);

        // The first event the detector consumes is only stored, not tracked; tracking begins with
        // the next event or when the detector returns false. This means a move only reaches the
        // switch once lastEvent is set or the detector declined it.
        if (lastEvent == null && result) {
            lastEvent = event;
        } else {
            Timber.d("Processing touch. Touch count: " + event.getPointerCount());
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    break;
                case MotionEvent.ACTION_MOVE:
                    Timber.d("In ACTION_MOVE. Touch count: " + event.getPointerCount());
                    // A third finger during a multi-finger gesture fires the triple tap once per
                    // gesture. tripleTapConsumed blocks repeats until the reset after ACTION_UP.
                    if (TouchType.MULTI_FINGER.equals(touchType) && event.getPointerCount() > 2 && gestureListener instanceof ThyngSimpleGestureListener && !tripleTapConsumed) {
                        ((ThyngSimpleGestureListener) gestureListener).onTripleTapEvent(event);
                        tripleTapConsumed = true;
                        return true;
                    }

                    // Once a gesture has become MULTI_FINGER it never drops back to single-finger
                    // translation, even when fingers lift, until ACTION_UP or ACTION_CANCEL resets touchType.
                    if (!TouchType.MULTI_FINGER.equals(touchType) && event.getPointerCount() <= 1) {
                        if (event.getPointerCount() == 1) {
                            touchType = TouchType.SINGLE;
                            float currentX = event.getX();
                            float currentY = event.getY();
                            // The first tracked move seeds the previous position, so its delta is
                            // zero and the reported direction is UP.
                            if (previousX == null) {
                                previousX = currentX;
                            }
                            if (previousY == null) {
                                previousY = currentY;
                            }
                            float deltaX = currentX - previousX;
                            float deltaY = currentY - previousY;
                            Direction dir;
                            // The larger axis wins; on a tie the vertical branch is taken.
                            // Positive deltaX maps to LEFT and negative to RIGHT, so x=100 to
                            // x=110 reports LEFT.
                            if (Math.abs(deltaX) > Math.abs(deltaY)) {
                                if(deltaX > 0) {
                                    dir = Direction.LEFT;
                                } else {
                                    dir = Direction.RIGHT;
                                }
                            } else {
                                if(deltaY > 0) {
                                    dir = Direction.DOWN;
                                } else {
                                    dir = Direction.UP;
                                }
                            }
                            if (hasSurfaceTouchListener()) {
                                getSurfaceTouchListener().onTranslate(new Vector3(currentX, currentY, 0), new Vector3(deltaX, deltaY, 0), 0f, dir);
                            }
                            // Deltas are per event, not from the gesture start, so each
                            // onTranslate carries only the movement since the previous move.
                            previousX = currentX;
                            previousY = currentY;
                            return true;
                        } else {
                            break;
                        }
                    }
                    touchType = TouchType.MULTI_FINGER;
                    // Reaching here with under two pointers only happens in multi-finger mode; the
                    // pinch baseline is cleared so the next two-finger move starts a fresh
                    // baseline.
                    if (event.getPointerCount() < 2) {
                      // Only one finger left, reset the pinch distance
                        prevDistance = 0f;
                        return true;
                    }

                    // A zero baseline also covers a first distance that fell within touch slop, so
                    // the baseline keeps being re-read until the fingers are farther apart than
                    // the slop.
                    if (prevDistance == 0f) {
                      // Setting previous distance starting point
                        prevDistance = getTwoFingerDistance(event);
                    } else {
                        float currentFingerDistance = getTwoFingerDistance(event);
                        int scaleFactor = 0;
                        // Only the sign of the change is reported; a distance of zero (within
                        // slop) yields no scale. For example, 200 then 230 gives +1.
                        if (currentFingerDistance != 0 && currentFingerDistance > prevDistance) {
                            scaleFactor = 1;
                        } else if (currentFingerDistance != 0 && currentFingerDistance < prevDistance) {
                            scaleFactor = -1;
                        }
                        if (hasSurfaceTouchListener() && scaleFactor != 0) {
                            getSurfaceTouchListener().onScale(scaleFactor);
                            // The baseline moves only when a scale was reported, so equal
                            // distances keep the old baseline.
                            prevDistance = currentFingerDistance;
                        }
                    }

                    // ROTATION AROUND Z AXIS (GESTURE)
                    if (angle == null) {
                        angle = getTwoFingerRotation(event);
                    } else {
                        float current = getTwoFingerRotation(event);
                        // angle + delta always equals current, so totalRot is the absolute finger
                        // angle and delta is the change since the last event, taken the short way
                        // round across ±180 (170 to -170 is 20).
                        float delta = current - angle;
                        angle = angle + delta;
                        if (delta > 180f) {
                            delta -= 360f;
                        } else if (delta < -180f) {
                            delta += 360f;
                        }
                        Timber.d("Finger rotation: " + angle + " delta: " + delta);
                        if (hasSurfaceTouchListener()) {
                            getSurfaceTouchListener().onRotation(angle, delta);
                        }
                    }
                    return true;
                default:
                    // Other actions, including ACTION_DOWN and pointer up/down, bypass tracking
                    // and return the detector's result. A single-finger move with no pointers also
                    // breaks here into the reset below. A finger lifting or touching down makes a
                    // new pair, so the rotation and pinch baselines are read again from it.
                    if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                        angle = null;
                        prevDistance = 0f;
                    }
                    return result;
            }
            // Gesture finished, reset the tracking state
            if (gestureListener instanceof ThyngSimpleGestureListener) {
                ((ThyngSimpleGestureListener) gestureListener).onUp(event);
            }
            // Everything below runs only on ACTION_UP, ACTION_CANCEL or the zero-pointer move break. It clears
            // all per-gesture state so the next touch starts fresh.
            lastEvent = null;
            tripleTapConsumed = false;
            previousX = null;
            previousY = null;
            angle = null;
            touchType = TouchType.NONE;
            prevDistance = 0f;
        }

        return result;
    }

    public OnSurfaceTouchListener getSurfaceTouchListener() {
        return surfaceTouchListener;
    }

    public void setSurfaceTouchListener(OnSurfaceTouchListener surfaceTouchListener) {
        this.surfaceTouchListener = surfaceTouchListener;
    }

    public boolean hasSurfaceTouchListener() {
        return surfaceTouchListener != null;
    }

    // Requires at least two pointers, since index 1 is read unguarded. It returns 0 when the
    // fingers coincide or are no farther apart than the system touch slop.
    public float getTwoFingerDistance (MotionEvent event) {
        float pinchDistance = 0f;
        float firstPointerX = event.getX(0);
        float firstPointerY = event.getY(0);
        float secondPointerX = event.getX(1);
        float secondPointerY = event.getY(1);

        float pinchDistanceX = 0, pinchDistanceY = 0;
        // The branches equal an absolute difference; equal coordinates leave the axis at 0.
        if (firstPointerX > secondPointerX) {
            // 1st - 2nd = -----*2nd--1st*------
            pinchDistanceX = Math.abs(secondPointerX - firstPointerX);
        } else if (firstPointerX < secondPointerX) {
            // -----*1st--2nd*------
            pinchDistanceX = Math.abs(firstPointerX - secondPointerX);
        }
        if (firstPointerY > secondPointerY) {
            // 1st - 2nd = -----*2nd--1st*------
            pinchDistanceY = Math.abs(secondPointerY - firstPointerY);
        } else if (firstPointerY < secondPointerY) {
            // -----*1st--2nd*------
            pinchDistanceY = Math.abs(firstPointerY - secondPointerY);
        }

        if (pinchDistanceX != 0 || pinchDistanceY != 0) {
            pinchDistance = Math.abs((float) Math.sqrt(pinchDistanceX * pinchDistanceX + pinchDistanceY * pinchDistanceY));
            if (pinchDistance <= touchSlop) {
                pinchDistance = 0;
            }
        }

        return pinchDistance;
    }

    // Angle of the line from pointer 1 to pointer 0 in degrees, in (-180, 180]. It is negated
    // because screen y grows downward, so counter-clockwise on screen is positive. Fewer than two
    // pointers gives 0.
    public static float getTwoFingerRotation(MotionEvent event) {
        if (event != null && event.getPointerCount() >= 2) {
            double deltaX = event.getX(0) - event.getX(1);
            double deltaY = event.getY(0) - event.getY(1);
            double radians = Math.atan2(deltaY, deltaX);
            return (float) -Math.toDegrees(radians);
        } else {
            return 0f;
        }
    }

    // Returns null for a null or empty list without touching the renderer. Raw screen coordinates
    // are used, not view-relative ones.
    public static ThyngARObject getARObjectTouched(ThyngARSurfaceRenderer arRenderer, List<ThyngARObject> thyngDisplayList, MotionEvent selectionTap) {
        ThyngARObject thyngTouched = null;

        if (thyngDisplayList != null && !thyngDisplayList.isEmpty()) {
            thyngTouched = MeshCollisionHelper.getBoxIntersection(thyngDisplayList,
                    arRenderer,
                    selectionTap.getRawX(),
                    selectionTap.getRawY());
        }

        return thyngTouched;
    }

    /**
     * An interface that can be used to receive callbacks from the touch controller.
     */
    public interface OnSurfaceTouchListener {

        /**
         * A translation has been performed on a Thyng object.
         *
         * @param currentPos    The current vector position of the Thyng object.
         * @param deltaPos      The change in position of the Thyng object as a vector.
         */
        void onTranslate(final Vector3 currentPos, final Vector3 deltaPos, float rate, Direction dir);

        /**
         * A rotation has been performed on a Thyng object.
         *
         * @param totalRot The total rotation amount applied.
         * @param deltaRot The change in rotation as a value.
         */
        void onRotation(final float totalRot, final float deltaRot);

        /**
         * A scale has been performed on a Thyng object.
         *
         * @param scaleFactor The scale factor applied.
         */
        void onScale(final int scaleFactor);
    }

    // Extra callbacks the controller invokes when the gesture listener is this type:
    // onTripleTapEvent once per multi-finger gesture, and onUp at gesture reset.
    public static class ThyngSimpleGestureListener extends SimpleOnGestureListener {

        public boolean onTripleTapEvent(MotionEvent event) {
            return false;
        }

        public void onUp(MotionEvent event) {

        }
    }

    public static class ThyngTouchEvent {
        MotionEvent motionEvent;
        TouchType touchType;

        public ThyngTouchEvent() {}

        public ThyngTouchEvent(MotionEvent motionEvent, TouchType touchType) {
            this.motionEvent = motionEvent;
            this.touchType = touchType;
        }

        public MotionEvent getMotionEvent() {
            return motionEvent;
        }

        public void setMotionEvent(MotionEvent motionEvent) {
            this.motionEvent = motionEvent;
        }

        public TouchType getTouchType() {
            return touchType;
        }

        public void setTouchType(TouchType touchType) {
            this.touchType = touchType;
        }
    }

    public enum Direction {
        UP, DOWN, LEFT, RIGHT
    }

    // The ints are carried values only; nothing here reads them.
    public enum TouchType {
        SINGLE(1),
        MULTI_FINGER(2),
        SCALE(3),
        FOCUS_TAP(700),
        NONE(0);

        private int value;
        private TouchType(int i) {
            this.value = i;
        }

        public int getValue() {
            return value;
        }
    }
}
