/*
 * Declares the contract for an AR object that owns an Android MediaPlayer. It covers creating and
 * initializing the player, both of which may throw IOException, and tracking its prepared state,
 * seek position and play-once mode. It also covers starting, stopping, toggling, resetting and
 * releasing playback. Implementers hold the player and these flags, and callers can replace the
 * player through setMediaPlayer.
 */
package com.dradetra.magictags.surfaces.mesh.media;

import android.media.MediaPlayer;

import java.io.IOException;

public interface ThyngARObjectMedia {
    public static final String TAG_AUDIO = "_THAUDIO";
    public static final String TAG_PLAYONCE = "_THPLAYONCE";

    public void createMediaPlayerInstance() throws IOException;

    public MediaPlayer getMediaPlayer();

    public void setMediaPlayer(MediaPlayer mediaPlayer);

    public boolean isMediaPlaying();

    public void setMediaPlayerPrepared(boolean playerPrepared);

    public boolean isMediaPlayerPrepared();

    public int getSeekPosition();

    public void setSeekPosition(int seekPosition);

    public boolean isPlayOnce();

    public void setPlayOnce(boolean playOnce);

    public void initializeMediaPlayer() throws IOException;

    public void releaseMediaPlayer();

    public void startMediaPlayer();

    public void stopMediaPlayer();

    public boolean toggleMediaPlayback();

    public void resetMediaPlayer();
}
