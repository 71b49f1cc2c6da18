/*
 * Builds a Collada model as one child sub object per mesh group, draws the children, and can play
 * an audio track alongside the animation. prepareMesh creates one ThyngARColladaSubObject per
 * group and picks the animator of the group with the most keyframes as the main animator. That
 * animator's listener starts, restarts or stops the audio. The object counts as prepared only when
 * the mesh flag and the media player flag both hold, and with no media file path the player always
 * counts as prepared. The media file path must be set before prepareMesh, because prepareMesh
 * creates and initializes the player from it.
 */
package com.dradetra.magictags.surfaces.mesh;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.dradetra.magictags.application.AnalyticsApplication;
import com.dradetra.magictags.application.api.models.ThyngSurfaceObjectData;
import com.dradetra.magictags.surfaces.mesh.media.ThyngARObjectMedia;
import com.dradetra.magictags.surfaces.render.ObjectRenderer;
import com.dradetra.magictags.utils.FileHelper;
import com.dradetra.magictags.utils.animation.ColladaAnimator;

import java.io.IOException;

import timber.log.Timber;

public class ThyngARColladaObject extends ThyngARGroupedObject implements ThyngARObjectMedia,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    public static final String TAG = ThyngARColladaObject.class.getSimpleName();

    //audio data
    protected String mediaFilePath;
    /**
     * Null until createMediaPlayerInstance runs with a media path set, and null again after
     * releaseMediaPlayer.
     */
    protected MediaPlayer mediaPlayer = null;
    /**
     * Set true at the end of prepareMesh and combined with the player flag in isPrepared.
     */
    protected boolean meshPrepared;
    /**
     * Set by onPrepared; cleared when a player is created, released or reset.
     */
    protected boolean mpPrepared;
    /**
     * Derived from the media file path in setMediaFilePath; when true, the audio is not restarted
     * at animation end and the animators are stopped instead.
     */
    private boolean playOnce = false;
    /**
     * Player position in milliseconds, saved by stop, release and reset and applied when the main
     * animation starts.
     */
    private int seekPosition = 0;
    /**
     * Only this animator receives the listener, so audio start and restart follow the longest
     * clip's timeline.
     */
    private ColladaAnimator mainAnimator;

    private ColladaAnimator.AnimationListener animationListener = new ColladaAnimator.AnimationListener() {

        // Resumes audio from the saved seek position, but only when a media path exists and the
        // player is not already playing.
        @Override
        public void onAnimationStart(ColladaAnimator animator) {
            //if the sub object containing the main animator started then play the animation's audio file if exists
            if (hasMediaFilePath() && !isMediaPlaying()) {
                mediaPlayer.seekTo(getSeekPosition());
                startMediaPlayer();
            }
        }

        @Override
        public void onAnimationRepeat(ColladaAnimator animator) {
            //TODO maybe handle this some other way
        }

        // Looping is off on the player, so this is what loops the audio: it rewinds and restarts
        // it at each animation end. In play-once mode it halts every animator instead.
        @Override
        public void onAnimationEnd(ColladaAnimator animator) {
            if (hasMediaFilePath() && getMediaPlayer() != null && !isPlayOnce()) {
                MediaPlayer mp = getMediaPlayer();
                setSeekPosition(0);
                mp.seekTo(0);
                startMediaPlayer();
            } else if (getMediaPlayer() != null && isPlayOnce()) {
                playAnimation(false);
            }
        }
    };

    @Override
    public void prepareMesh(ThyngMeshObject objectFile, String textureFilePath) throws IOException {
        AnalyticsApplication.getInstance();

        // Marks the object unprepared while it is rebuilt, so it is not drawn meanwhile.
        setPrepared(false);
        setMeshData(objectFile);
        setTextureFilePath(textureFilePath);
        setObjectType(objectFile.getObjectType());

        // The texture is decoded once and shared by every sub object, then recycled after all of
        // them are prepared.
        Bitmap textureBitmap = null;
        if (textureFilePath != null) {
            textureBitmap = FileHelper.fetchTextureMapFromFile(getTextureFilePath());
        }

        //create media player instance
        createMediaPlayerInstance();

        // Any mesh that is not Collada data is rejected with an IOException.
        if (!(objectFile instanceof ThyngColladaMeshObject)) {
            throw new IOException("Invalid Collada mesh data!");
        } else {
            //grab the animator for the mesh with the longest animation time
            ThyngARColladaSubObject longestAnimNode = null;
            for (ThyngMeshObject obj : ((ThyngColladaMeshObject) objectFile).getMeshObjectGroups()) {

                ThyngARColladaSubObject arObject = new ThyngARColladaSubObject();
                //set up materials for the sub object
                arObject.setDiffuse(getDiffuse());
                arObject.setAmbient(getAmbient());
                arObject.setSpecular(getSpecular());
                arObject.setSpecularPower(getSpecularPower());

                if (obj instanceof ThyngMeshAnimatedObject) {
                    ThyngMeshAnimatedObject thisMeshObj = (ThyngMeshAnimatedObject) obj;

                    //this threshold prevents use of an empty clip (no keyframes) as the master clip
                    if (longestAnimNode == null && thisMeshObj.getNumKeyframes() > 0) {
                        longestAnimNode = arObject;
                    } else if (longestAnimNode != null) {
                        int currentAnimSize = thisMeshObj.getNumKeyframes();
                        ThyngMeshAnimatedObject prevMeshObject = longestAnimNode.getAnimatedMeshData();
                        if (prevMeshObject == null || prevMeshObject.getNumKeyframes() <= currentAnimSize) {
                            longestAnimNode = arObject;
                        }
                    }
                }

                // prepareMeshAssets runs only after the selection step, and addObjectGroup then
                // adds the child's vertex and face counts to this object's totals.
                arObject.prepareMeshAssets(obj, textureFilePath, textureBitmap);
                addObjectGroup(arObject);
            }

            // Groups with no keyframes, or a node without an animator, leave mainAnimator unset,
            // so no audio callbacks are wired.
            if (longestAnimNode != null && longestAnimNode.getAnimator() != null) {
                mainAnimator = longestAnimNode.getAnimator();
                mainAnimator.setAnimationListener(animationListener);
            }
        }

        if (textureBitmap != null) {
            textureBitmap.recycle();
        }

        // initializeMediaPlayer ends with prepareAsync, so the player flag is usually set later,
        // in onPrepared.
        initializeMeshMatricies();
        initializeMediaPlayer();

        //update prepared state info
        meshPrepared = true;
        // With an audio path this stays false until onPrepared recomputes it; without one it
        // becomes true here.
        setPrepared(this.isPrepared());
    }

    /**
     * Draws nothing until both mesh and audio are prepared.
     */
    @Override
    public void draw(float[] cameraView, float[] cameraPerspective, float lightIntensity) {
        if (hasObjectGroups() && isPrepared()) {

            // Runs before the loop so the model matrix passed to every child is current for this
            // frame.
            applyMeshTransformations();

            for (ThyngARObject objectRenderer : arObjectGroups) {
                //pass in parent model matrix
                objectRenderer.setMeshParentMatrix(this.modelMatrix);
                // The selection highlight is added to the light intensity each child receives.
                objectRenderer.draw(cameraView, cameraPerspective, selectionHighlight + lightIntensity);
            }

        }
    }

    /**
     * Re initializes the AR Object.
     * This will refresh all the mesh data and reset all internal mesh arrays.
     * This is an incredibly costly operation and should be called sparingly
     *
     * @throws IOException
     */
    @Override
    public void reInitialize() throws IOException {
        // Only an object that already has groups is rebuilt: the children are dropped and
        // prepareMesh is rerun from the stored mesh data and texture path.
        if (hasObjectGroups()) {
            arObjectGroups.clear();
            prepareMesh(getMeshData(), getTextureFilePath());
        }
    }

    /**
     * Returns null if any step fails, including reflective construction, which needs an accessible
     * no-argument constructor.
     */
    @Override
    public ThyngARColladaObject cloneInstance() {
        ThyngARColladaObject object = null;
        try {
            object = getClass().newInstance();
            object.setDiffuse(getDiffuse());
            object.setAmbient(getAmbient());
            object.setSpecular(getSpecular());
            object.setSpecularPower(getSpecularPower());
            object.setMeshScale(getMeshScale());

            // The clone gets its own copy of the mesh data, retyped as COLLADA.
            ThyngColladaMeshObject cloneMeshData = new ThyngColladaMeshObject((ThyngColladaMeshObject) getMeshData());
            cloneMeshData.setObjectType(ThyngObjectType.COLLADA);

            // The media path is set before prepareMesh, so the clone creates and prepares its own
            // player.
            object.setMediaFilePath(getMediaFilePath());
            object.prepareMesh(cloneMeshData, getTextureFilePath());
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
            object = null;
        }
        return object;
    }

    /**
     * Example: with a media path whose player has not reached onPrepared, this is false even after
     * meshPrepared is set.
     */
    @Override
    public boolean isPrepared() {
        return (isMediaPlayerPrepared() && meshPrepared);
    }

    @Override
    public void setBlendMode(ObjectRenderer.BlendMode blendMode) {
        super.setBlendMode(blendMode);

        if (hasObjectGroups()) {
        }
    }

    @Override
    public void setObjectData(ThyngSurfaceObjectData objectData) {
        this.objectData = objectData;
    }

    @Override
    public ThyngSurfaceObjectData getObjectData() {
        return this.objectData;
    }

    /**
     * The totals only grow; clearing the group list does not reduce them.
     */
    @Override
    public void addObjectGroup(ThyngARObject arObject) {
        arObjectGroups.add(arObject);
        addNumVerticies(arObject.getNumVerticies());
        addNumFaces(arObject.getNumFaces());
    }

    @Override
    public boolean hasObjectGroups() {
        return (arObjectGroups != null && !arObjectGroups.isEmpty());
    }

    @Override
    public void addNumVerticies(int numVerticies) {
        this.numVerticies += numVerticies;
    }

    @Override
    public void addNumFaces(int numFaces) {
        this.numFaces += numFaces;
    }

    public String getMediaFilePath() {
        return this.mediaFilePath;
    }

    /**
     * Also recomputes play-once mode, so changing the path can switch it on or off.
     */
    public void setMediaFilePath(String mediaFilePath) {
        this.mediaFilePath = mediaFilePath;
        checkForMediaControlTags(this.mediaFilePath);
    }

    public boolean hasMediaFilePath() {
        return (getMediaFilePath() != null);
    }

    /**
     * Enables or disables the sub object's animation mapped to new scene updates.
     *
     * @param play - play animation
     */
    public void playAnimation(boolean play) {
        //all animators should be playing the same thing in tune.  The loop should end up for later cases
        for (ThyngARObject arObject : arObjectGroups) {
            if (arObject instanceof ThyngARColladaSubObject){
                ThyngARColladaSubObject subObject = (ThyngARColladaSubObject) arObject;
                ColladaAnimator objectAnimator = subObject.getAnimator();
                objectAnimator.playAnimation(play);
            }
        }
    }

    /**
     * Sets the current animation time
     *
     * @param time (float in seconds)
     */
    public void setAnimationTime(float time) {
        for (ThyngARObject arObject : arObjectGroups) {
            if (arObject instanceof ThyngARColladaSubObject){
                ThyngARColladaSubObject subObject = (ThyngARColladaSubObject) arObject;
                ColladaAnimator objectAnimator = subObject.getAnimator();
                objectAnimator.setAnimationTime(time);
            }
        }
    }

    /**
     * Called when media player is done preparing.
     *
     * @param mp - MediaPlayer that is ready for playback
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        //update the prepared state
        setMediaPlayerPrepared(true);
        setPrepared(this.isPrepared());
    }

    /**
     * Returns true only for this object's current player, telling MediaPlayer the error was
     * handled; errors from any other player return false.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        boolean result = false;
        Timber.e("media player encountered an error!");
        if (mp == mediaPlayer) {
            String error = "Unknown error " + what;
            // Codes not listed keep the generic message with the numeric code, and the extra code
            // is appended to the log in every case.
            switch (what) {
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    error = "Media server died";
                    break;
                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    error = "The animation audio is streamed and its container is not valid for progressive playback";
                    break;
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    error = "Unspecified media player error";
                    break;
            }
            Timber.e("Error playing animation audio (" + error + ", " + extra + ")");
            result = true;
        }
        return result;
    }

    /**
     * Does nothing without a media path, so mediaPlayer stays as it was.
     */
    @Override
    public void createMediaPlayerInstance() throws IOException {
        if (this.getMediaFilePath() != null) {
            // An earlier player (from a previous prepareMesh) is released before it is replaced.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            // A new player is prepared only once its own onPrepared arrives.
            setMediaPlayerPrepared(false);
        }
    }

    /**
     * The listeners are registered before prepareAsync so onPrepared and onError reach this
     * object; a path with no player throws IOException.
     */
    @Override
    public void initializeMediaPlayer() throws IOException {
        if (hasMediaFilePath()) {
            if (mediaPlayer != null) {
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setDataSource(getMediaFilePath());
                mediaPlayer.setScreenOnWhilePlaying(false);
                mediaPlayer.setLooping(false);
                mediaPlayer.setVolume(0.8f, 0.8f);
                mediaPlayer.prepareAsync();
            } else {
                throw new IOException("Failed to initialize AR video object. Missing a media player instance!");
            }
        }
    }

    @Override
    public MediaPlayer getMediaPlayer() {
        return this.mediaPlayer;
    }

    @Override
    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    /**
     * Example: with no media path this returns true even when mediaPlayer is null.
     */
    @Override
    public boolean isMediaPlayerPrepared() {
        return (getMediaFilePath() == null || (mediaPlayer != null && mpPrepared));
    }

    @Override
    public void setMediaPlayerPrepared(boolean prepared) {
        mpPrepared = prepared;
    }

    @Override
    public boolean isMediaPlaying() {
        return (mediaPlayer != null && mediaPlayer.isPlaying());
    }

    @Override
    public void startMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    /**
     * Saves the pause point in seekPosition, then rewinds the player itself to 0; onAnimationStart
     * later seeks back to the saved point.
     */
    @Override
    public void stopMediaPlayer() {
        if (mediaPlayer != null && mediaPlayer.isPlaying() && mpPrepared) {
            mediaPlayer.pause();
            setSeekPosition(mediaPlayer.getCurrentPosition());
            mediaPlayer.seekTo(0);
        }
    }

    /**
     * Does nothing unless the player was prepared; afterwards the player is null until
     * createMediaPlayerInstance runs again.
     */
    @Override
    public void releaseMediaPlayer() {
        if (mediaPlayer != null && mpPrepared) {
            mediaPlayer.stop();
            setSeekPosition(mediaPlayer.getCurrentPosition());
            mediaPlayer.release();
            mediaPlayer = null;
            setMediaPlayerPrepared(false);
        }
    }

    /**
     * reset returns the player to the idle state, so it needs a new data source and prepare before
     * it can play again.
     */
    @Override
    public void resetMediaPlayer() {
        if (mediaPlayer != null && mpPrepared) {
            mediaPlayer.stop();
            setSeekPosition(mediaPlayer.getCurrentPosition());
            mediaPlayer.reset();
            setMediaPlayerPrepared(false);
        }
    }

    @Override
    public void setSeekPosition(int seekPosition) {
        this.seekPosition = seekPosition;
    }

    @Override
    public int getSeekPosition() {
        return this.seekPosition;
    }

    @Override
    public boolean isPlayOnce() {
        return playOnce;
    }

    @Override
    public void setPlayOnce(boolean playOnce) {
        this.playOnce = playOnce;
    }

    /**
     * Returns true only when this call started playback. Stopping also rewinds all animations to
     * 0, and starting clears the saved seek position before playing.
     */
    @Override
    public boolean toggleMediaPlayback() {
        boolean result = false;
        if (getMediaPlayer() != null && hasMediaFilePath()) {
            if (getMediaPlayer().isPlaying()) {
                stopMediaPlayer();
                playAnimation(false);
                setAnimationTime(0f);
            } else {
                setSeekPosition(0);
                startMediaPlayer();
                playAnimation(true);
                result = true;
            }
        }
        return result;
    }

    /**
     * Checks the media path for media playback tags in the filename
     *
     * @param url - media path to search for tags
     */
    private void checkForMediaControlTags(String url) {
        boolean playOnce = !TextUtils.isEmpty(url) && url.contains(TAG_PLAYONCE);
        setPlayOnce(playOnce);
    }
}
