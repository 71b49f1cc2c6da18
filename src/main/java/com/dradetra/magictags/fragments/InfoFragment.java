/*
 * Shows one titled video that loops. newInstance packs a video path and a title string resource
 * into the arguments, onCreate unpacks them, and onCreateView sets the title and prepares the
 * VideoView. Playback begins once the player is prepared and restarts on completion, while
 * stopVideo and resetVideo let the host stop or restart it.
 */
package com.dradetra.magictags.fragments;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.dradetra.magictags.R;

/**
 * A {@link Fragment} subclass.
 */
public class InfoFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_VIDEO_PATH = "param1";
    /**
     * Argument keys; newInstance and onCreate must use the same ones.
     */
    private static final String ARG_TITLE = "param2";

    private String videoPath;
    /**
     * Stays 0 when no arguments were given.
     */
    private int titleResourceID;

    private VideoView videoView;

    public InfoFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters
     *
     * @param videoPathAndName the path of the video name
     * @return A new instance of fragment InfoFragment.
     */
    public static InfoFragment newInstance(String videoPathAndName, int titleID) {
        InfoFragment infoFragment = new InfoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_VIDEO_PATH, videoPathAndName);
        args.putInt(ARG_TITLE, titleID);
        infoFragment.setArguments(args);
        return infoFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            videoPath = getArguments().getString(ARG_VIDEO_PATH);
            titleResourceID = getArguments().getInt(ARG_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        TextView titleTextView = view.findViewById(R.id.video_title);
        // setText(int) treats the value as a string resource ID, not as a number to print.
        titleTextView.setText(titleResourceID);
        videoView = view.findViewById(R.id.page_video);
        // Must run after videoView is found, and it reads videoPath, so arguments must already be
        // unpacked in onCreate.
        setUpVideo();
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    private void setUpVideo() {
        Uri uri = Uri.parse(videoPath);
        videoView.setVideoURI(uri);
        // Restarting on completion makes the video loop endlessly.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoView.start();
            }
        });
        // Playback starts only once the player is prepared; the seek to 0 makes it begin from the
        // start.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.seekTo(0);
                videoView.start();
            }
        });
        videoView.seekTo(0);
        videoView.requestFocus();
    }

    public void stopVideo() {
        // stopPlayback releases the player, which is why resetVideo sets the URI again before
        // restarting.
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        videoView.seekTo(0);
    }

    public void resetVideo() {
        // After stopVideo the view is not playing, so this branch reloads the URI; if the video is
        // still playing, it just rewinds and continues.
        if (!videoView.isPlaying()) {
            Uri uri = Uri.parse(videoPath);
            videoView.setVideoURI(uri);
            videoView.requestFocus();
            videoView.seekTo(0);
            videoView.start();
        } else {
            videoView.seekTo(0);
            videoView.start();
        }
    }
}
