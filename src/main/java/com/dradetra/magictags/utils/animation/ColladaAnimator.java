package com.dradetra.magictags.utils.animation;

import android.opengl.Matrix;
import android.os.SystemClock;

import com.dradetra.magictags.surfaces.mesh.ThyngMeshAnimatedObject;
import com.dradetra.magictags.utils.math.Quaternion;
import com.dradetra.magictags.utils.services.collada.entities.Joint;
import com.dradetra.magictags.utils.services.collada.entities.SceneNode;

import java.util.List;

/**
 * Plays a mesh's Animation: each update advances the clip time by the time since the last update
 * (while playing, looping at the end) and writes the animated transforms of the mesh's joints and
 * scene nodes for that time. Without an animation the bind pose is written.
 */
public class ColladaAnimator {

    public interface AnimationListener {
        void onAnimationStart(ColladaAnimator animator);

        void onAnimationRepeat(ColladaAnimator animator);

        void onAnimationEnd(ColladaAnimator animator);
    }

    private AnimationListener animationListener;
    private boolean playing = true;
    private boolean started = false;
    private boolean finished = false;
    private float animationTime = 0f;
    /**
     * -1 marks that no update has run yet, so the first update advances by zero.
     */
    private long lastUpdateMillis = -1;
    // clip length when the last update wrapped around, else 0
    private float wrappedLength = 0f;

    public void setAnimationListener(AnimationListener animationListener) {
        this.animationListener = animationListener;
    }

    public void playAnimation(boolean play) {
        // Resuming fires onAnimationStart again; after a play-once end the clip restarts from 0,
        // otherwise it resumes where it paused.
        if (play && !playing) {
            started = false;
            if (finished) {
                animationTime = 0f;
                finished = false;
            }
        }
        if (!play && playing && wrappedLength > 0f) {
            // stopped right after this animator wrapped, by the end of another one (play once)
            // in the same frame: hold the last pose like the one that ended
            animationTime = wrappedLength;
            finished = true;
        }
        this.playing = play;
    }

    /**
     * @param time clip time in seconds
     */
    public void setAnimationTime(float time) {
        this.animationTime = time;
        this.finished = false;
    }

    public void update(ThyngMeshAnimatedObject mesh) {
        long now = SystemClock.uptimeMillis();
        float delta = (lastUpdateMillis < 0) ? 0f : (now - lastUpdateMillis) / 1000f;
        lastUpdateMillis = now;
        // Reset on every update so playAnimation only sees a wrap made in this same frame.
        wrappedLength = 0f;

        Animation animation = mesh.getAnimation();
        // A missing, zero-length or paused animation keeps the current time, but the pose is still
        // written on every update.
        if (animation != null && animation.getLength() > 0f && playing) {
            advance(delta, animation.getLength());
        }
        applyPose(mesh, animation, animationTime);
    }

    private void advance(float delta, float length) {
        if (!started) {
            started = true;
            if (animationListener != null) {
                animationListener.onAnimationStart(this);
            }
        }
        animationTime += delta;
        // The end listener may call playAnimation(false) to stop after one pass, which the playing
        // check below then sees.
        if (animationTime >= length) {
            if (animationListener != null) {
                animationListener.onAnimationEnd(this);
            }
            if (playing) {
                // Modulo keeps the overshoot: with length 2 s, time 2.3 s resumes at 0.3 s. A
                // delta spanning several clips still gives only one repeat callback.
                animationTime %= length;
                wrappedLength = length;
                if (animationListener != null) {
                    animationListener.onAnimationRepeat(this);
                }
            } else {
                // stopped by the end listener (play once): hold the last pose
                animationTime = length;
                finished = true;
            }
        }
    }

    /**
     * Writes the joint and scene node transforms of the mesh for the given clip time.
     */
    public static void applyPose(ThyngMeshAnimatedObject mesh, Animation animation, float time) {
        Joint rootJoint = mesh.getRootJoint();
        if (rootJoint != null) {
            // The root's parent is identity, so each joint's current transform is the product of
            // the local poses from the root down.
            float[] identity = new float[16];
            Matrix.setIdentityM(identity, 0);
            applyJointPose(rootJoint, identity, animation, time);
        }
        List<SceneNode> parents = mesh.getParents();
        if (parents != null) {
            for (SceneNode parent : parents) {
                applyNodePose(parent, animation, time);
            }
        }
        if (mesh.getLocalNode() != null) {
            applyNodePose(mesh.getLocalNode(), animation, time);
        }
    }

    private static void applyJointPose(Joint joint, float[] parentTransform, Animation animation, float time) {
        float[] localPose = sample(animation, joint.nameId, time);
        if (localPose == null) {
            localPose = joint.getLocalBindTransform();
        }
        float[] currentTransform = new float[16];
        Matrix.multiplyMM(currentTransform, 0, parentTransform, 0, localPose, 0);
        float[] animated = new float[16];
        // Multiplying by the inverse bind transform gives the joint's movement from its bind pose,
        // the matrix that skinning applies to bind-pose vertices.
        Matrix.multiplyMM(animated, 0, currentTransform, 0, joint.getInverseBindTransform(), 0);
        joint.setAnimationTransform(animated);
        for (Joint child : joint.children) {
            // Children get the transform from before the inverse bind, so the chain composes in
            // model space.
            applyJointPose(child, currentTransform, animation, time);
        }
    }

    private static void applyNodePose(SceneNode node, Animation animation, float time) {
        float[] pose = sample(animation, node.nameId, time);
        if (pose == null) {
            pose = node.getLocalTransform();
        }
        // Identity is the last resort when a node has neither a track nor a local transform.
        if (pose == null) {
            pose = new float[16];
            Matrix.setIdentityM(pose, 0);
        }
        node.setAnimatedTransform(pose);
    }

    /**
     * The target's transform at the given time: translation and scale interpolated linearly and
     * rotation by slerp between the two keyframes around it; before the first or after the last
     * keyframe, that keyframe. Null when the target is not animated.
     */
    public static float[] sample(Animation animation, String targetId, float time) {
        Animation.KeyFrames keyFrames = (animation != null) ? animation.getKeyFrames(targetId) : null;
        if (keyFrames == null || keyFrames.times.length == 0) {
            return null;
        }
        float[] times = keyFrames.times;
        int last = times.length - 1;
        if (time <= times[0]) {
            // Copies are returned, so callers may change or keep them without touching the
            // keyframes.
            return keyFrames.transforms[0].clone();
        }
        if (time >= times[last]) {
            return keyFrames.transforms[last].clone();
        }
        int next = 1;
        // Linear scan for the first keyframe after time; times must be ascending. E.g. times 0, 1,
        // 2 and time 1.5 give previous 1, next 2, blend 0.5.
        while (next < last && times[next] <= time) {
            next++;
        }
        int previous = next - 1;
        float span = times[next] - times[previous];
        // Two keyframes at the same time give blend 0, that is, the earlier one.
        float blend = (span > 0f) ? (time - times[previous]) / span : 0f;
        return interpolate(keyFrames.transforms[previous], keyFrames.transforms[next], blend);
    }

    private static float[] interpolate(float[] a, float[] b, float blend) {
        // Each matrix is split into scale, rotation and translation so the rotation can be
        // slerped; a linear blend of raw matrices would not stay a rotation.
        float[] scaleA = scaleOf(a);
        float[] scaleB = scaleOf(b);
        Quaternion rotation = Quaternion.slerp(rotationOf(a, scaleA), rotationOf(b, scaleB), blend);
        float[] result = rotation.toRotationMatrix();
        for (int column = 0; column < 3; column++) {
            float scale = scaleA[column] + (scaleB[column] - scaleA[column]) * blend;
            for (int row = 0; row < 3; row++) {
                // Column c of the rotation is scaled by the blended scale of axis c, the reverse
                // of what scaleOf and rotationOf take apart.
                result[column * 4 + row] *= scale;
            }
            // Translation sits in elements 12 to 14 of a column-major matrix and is blended
            // linearly.
            result[12 + column] = a[12 + column] + (b[12 + column] - a[12 + column]) * blend;
        }
        return result;
    }

    private static float[] scaleOf(float[] m) {
        float[] scale = new float[3];
        for (int column = 0; column < 3; column++) {
            // Each axis scale is the length of one of the first three columns, so a mirroring
            // (negative) scale comes out positive.
            scale[column] = (float) Math.sqrt(m[column * 4] * m[column * 4]
                    + m[column * 4 + 1] * m[column * 4 + 1]
                    + m[column * 4 + 2] * m[column * 4 + 2]);
        }
        return scale;
    }

    private static Quaternion rotationOf(float[] m, float[] scale) {
        float[] rotation = new float[16];
        for (int column = 0; column < 3; column++) {
            // A zero scale would divide by zero, so that column is left as it is.
            float s = (scale[column] != 0f) ? scale[column] : 1f;
            for (int row = 0; row < 3; row++) {
                rotation[column * 4 + row] = m[column * 4 + row] / s;
            }
        }
        rotation[15] = 1f;
        return Quaternion.fromMatrix(rotation);
    }
}
