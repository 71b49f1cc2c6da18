/*
 * Shows a grid of session replay videos and switches to a single video player when one is picked.
 * onCreateView asks the file sharing manager for replays. sessionReplaysCallback appends each
 * result to sessionReplaysList and rebuilds the adapter, handing it playbackVideoCallBack. A pick
 * then reaches playVideo, which hides the grid and loads the replay's URL. videoPosition and
 * videoSessionReplay are shared by the lifecycle methods: onPause and the save-state methods
 * record them, and onCreateView and onResume restore playback from them. A bottom sheet opened
 * from the video menu deletes the shown replay from the database and the list, then returns to the
 * grid.
 */
package com.dradetra.magictags.fragments;

import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.dradetra.magictags.R;
import com.dradetra.magictags.adapters.SocialVideoShareListAdapter;
import com.dradetra.magictags.application.AnalyticsApplication;
import com.dradetra.magictags.application.ThyngDatabaseManager;
import com.dradetra.magictags.application.ThyngFileSharingManager;
import com.dradetra.magictags.application.data.SessionReplays;
import com.dradetra.magictags.views.alerts.SnackAlert;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class ThyngTVListFragment extends Fragment {
    /**
     * Formatted with Locale.ENGLISH in convertLongDateToString, so month names stay in English
     * whatever the device locale is.
     */
    private static final String DATE_STRING_FORMAT = "MMM dd, yyyy HH:mm a";
    /**
     * Bundle keys written by both onSaveInstanceState and saveInstance, and read back in
     * onCreateView.
     */
    public static final String OUT_VIDEO_POSITION = "social_video_position";
    public static final String OUT_VIDEO_REPLAY_DATA = "social_video_replay_data";

    // UI
    private RecyclerView videoListRecyclerView;
    private VideoView thyngTvVideoView;
    private TextView videoInfoTextView, deleteBottomSheetBtn, cancelBottomSheetBtn;
    private ImageView videoMenu;
    private SocialVideoShareListAdapter socialVideoShareListAdapter = null;
    private View rootView, myThyngTvSharingBottomSheet;
    private BottomSheetBehavior bottomSheetBehavior;

    /**
     * Set to true when a fetch is issued and cleared when either callback method runs.
     */
    private boolean isDoingSearchQuery = false;
    private ThyngFileSharingManager thyngFileSharingManager;

    /**
     * Stays null until the first non-empty result arrives; the callback uses null to tell the
     * first result from later ones.
     */
    private List<SessionReplays> sessionReplaysList;
    private long lastTimeStamp = 0, prevLastTimeStamp = 0;
    /**
     * videoPosition is a playback offset in milliseconds; zero means there is nothing to resume,
     * and completion and a non-playing pause both reset it to zero.
     */
    private int startPos = 0, endPos = 0, videoPosition = 0;
    private String userName, userID, replayID;
    private ThyngDatabaseManager thyngDatabaseManager;
    /**
     * The replay shown or last restored; the delete button acts on this object.
     */
    private SessionReplays videoSessionReplay;
    private ProgressBar videoStatusSpinner;
    private TextView thyngTVMsg;
    private GridLayoutManager rvLayoutManager;

    public static ThyngTVListFragment newInstance() {
        return new ThyngTVListFragment();
    }

    /**
     * Arguments are attached only when non-null, so getArguments() stays null for a null bundle.
     */
    public static ThyngTVListFragment newInstance(Bundle args) {
        ThyngTVListFragment fragment = new ThyngTVListFragment();

        // Bundle Data
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_thyngtv_list, container, false);
        thyngFileSharingManager = AnalyticsApplication.getFileSharingManager();
        userName = AnalyticsApplication.getAccountManager().getCurrentUserName();
        userID = AnalyticsApplication.getAccountManager().getCurrentUserGuid();

        // UI
        initializeViews();

        // Search video list from start (-1); a recreated view starts a new list, so the replays
        // already shown are not added twice
        sessionReplaysList = null;
        thyngFileSharingManager.getAllSessionReplays(-1, sessionReplaysCallback, userID);
        isDoingSearchQuery = true;

        // Initialize video position and video session reply object
        videoPosition = 0; videoSessionReplay = null;

        // Check if resuming from previous state
        if (savedInstanceState != null) {
            // Restored values are only stored here; onResume runs after onCreateView and acts on
            // them.
            videoPosition = savedInstanceState.getInt(OUT_VIDEO_POSITION, 0);
            videoSessionReplay = (SessionReplays) savedInstanceState.getSerializable(OUT_VIDEO_REPLAY_DATA);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        // The branch order matters: the first case is a narrower form of the second. For example,
        // videoPosition 5000 with a restored replay and a recreated, hidden video view goes to
        // playVideo(replay, 5000), not to resumePlayingVideo.
        super.onResume();
        // A video restored from saved state has a fresh video view with no URI, so it is played
        // again from its saved position
        if (videoPosition > 0 && videoSessionReplay != null && !isVideoDisplayed()) {
            playVideo(videoSessionReplay, videoPosition);
        }
        // If previous video position above 0, then continue playing video
        else if (videoPosition > 0 && videoSessionReplay != null) {
            resumePlayingVideo(videoPosition);
        }
        // Check if video view is displayed
        else if (isVideoDisplayed() && videoSessionReplay != null) {
            playVideo(videoSessionReplay, 0);
        }
        else if (isVideoDisplayed()) {
            resumePlayingVideo(0);
        }
    }

    @Override
    public void onPause() {
        // Pause Video OnPause
        super.onPause();
        // Only a playing video records its offset; paused or finished video leaves 0, so nothing
        // is saved and onResume restarts at 0 instead.
        if (thyngTvVideoView.isPlaying()) {
            videoPosition = thyngTvVideoView.getCurrentPosition();
            thyngTvVideoView.pause();
        }
        else {
            videoPosition = 0;
        }
        // Keeps the spinner from staying visible over a paused player.
        showVideoStatusSpinner(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        showVideoStatusSpinner(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys are written only when there is something to resume; otherwise onCreateView falls
        // back to position 0 and a null replay.
        if (videoPosition > 0 && videoSessionReplay != null) {
            outState.putInt(OUT_VIDEO_POSITION, videoPosition);
            outState.putSerializable(OUT_VIDEO_REPLAY_DATA, videoSessionReplay);
        }
    }

    /**
     * Writes the same two keys as onSaveInstanceState into a bundle supplied by a caller.
     */
    public void saveInstance(Bundle outState) {
        if (videoPosition > 0 && videoSessionReplay != null) {
            outState.putInt(OUT_VIDEO_POSITION, videoPosition);
            outState.putSerializable(OUT_VIDEO_REPLAY_DATA, videoSessionReplay);
        }
    }

    private void initializeViews() {
        videoListRecyclerView = rootView.findViewById(R.id.videoListRecyclerview);
        thyngTvVideoView = rootView.findViewById(R.id.thyngTvVideoView);
        videoInfoTextView = rootView.findViewById(R.id.videoInfoText);
        videoMenu = rootView.findViewById(R.id.videoMenuOption);
        deleteBottomSheetBtn = rootView.findViewById(R.id.bottomSheetDeleteBtn);
        cancelBottomSheetBtn = rootView.findViewById(R.id.bottomSheetCancelBtn);
        videoStatusSpinner = rootView.findViewById(R.id.videoStatusSpinner);
        thyngTVMsg = rootView.findViewById(R.id.thyngTVMsg);
        thyngTVMsg.setVisibility(View.GONE);

        myThyngTvSharingBottomSheet = rootView.findViewById(R.id.thyngTvListBottomSheetLayout);
        // BottomSheetBehavior.from needs the sheet to be a direct child of a CoordinatorLayout.
        // setHideable comes before STATE_HIDDEN because the behavior only accepts the hidden state
        // when hideable.
        bottomSheetBehavior = BottomSheetBehavior.from(myThyngTvSharingBottomSheet);
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        // The view is visible, but the hidden state keeps it off-screen until displayBottomSheet
        // expands it.
        myThyngTvSharingBottomSheet.setVisibility(View.VISIBLE);

        thyngTvVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Reset so a finished video is not resumed at its end offset.
                videoPosition = 0;
            }
        });

        thyngTvVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Hides the spinner shown by playVideo or resumePlayingVideo once the player is
                // ready.
                showVideoStatusSpinner(false);
            }
        });
        videoMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayBottomSheet();
            }
        });

        deleteBottomSheetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sheet is opened from videoMenu, which is visible only in video mode, so this
                // is the replay on screen.
                String replayID = videoSessionReplay.replayUID;
                deleteThyngTvVideo(replayID);
                // Remove selected item
                int listPos = sessionReplaysList.indexOf(videoSessionReplay);
                sessionReplaysList.remove(listPos);

                socialVideoShareListAdapter.notifyItemRemoved(listPos);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                // Hides the player and brings the grid back, now without the deleted item.
                switchToDisplayVideo(false);
            }
        });

        cancelBottomSheetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });

        // VideoStatus Spinner
        videoStatusSpinner = rootView.findViewById(R.id.videoStatusSpinner);
        showVideoStatusSpinner(false);

        // Column count, spacing and edge flag come from resources, so they can differ by
        // configuration qualifier.
        int gridSize = getResources().getInteger(R.integer.social_video_list_grid_columns);
        int gridSpacingInPx = getResources().getInteger(R.integer.social_video_list_grid_spacing);
        boolean includeGridEdge = getResources().getBoolean(R.bool.social_video_list_grid_include_edge);

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), gridSize);
        videoListRecyclerView.setLayoutManager(layoutManager);
        videoListRecyclerView.addItemDecoration(new GridSpacingItemDecoration(gridSize, gridSpacingInPx, includeGridEdge));

        // Kept as a GridLayoutManager so getLastVisibleItemPosition can query it directly.
        rvLayoutManager = (GridLayoutManager) videoListRecyclerView.getLayoutManager();

    }

    private void deleteThyngTvVideo(String videoID) {
        // Delete replay and replay report entries
        thyngDatabaseManager = ThyngDatabaseManager.getInstance();
        // Both the replay entry and its report entry are removed under the same ID.
        thyngDatabaseManager.deleteSessionReplayID(videoID);
        thyngDatabaseManager.deleteSessionReplayReportID(videoID);
    }

    private int getLastVisibleItemPosition() {
        // Returns RecyclerView.NO_POSITION (-1) when no item is visible.
        return rvLayoutManager.findLastVisibleItemPosition();
    }

    private void displayBottomSheet() {
        // Display bottom deleteItemSheet
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Creates a new adapter over the whole list on each call, so every appended page rebuilds the
     * grid; an empty or null list shows the empty message instead.
     */
    private void displayList() {
        // Display sharing video list

        if (sessionReplaysList != null && sessionReplaysList.size() > 0) {
            socialVideoShareListAdapter  = new SocialVideoShareListAdapter(getContext(), sessionReplaysList, playbackVideoCallBack);
            videoListRecyclerView.setAdapter(socialVideoShareListAdapter);
        }
        else {
            videoListRecyclerView.setAdapter(null);
            thyngTVMsg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * switchToDisplayVideo blanks the info text, so it must run before the text is set below.
     * seekTo is called on a freshly set URI; VideoView applies that offset once the player is
     * prepared, and then start begins playback there.
     */
    private void playVideo(SessionReplays sessionReplay, int vPosition) {

        videoSessionReplay = sessionReplay;

        // Display video view (hide video list)
        switchToDisplayVideo(true);

        // Set Video Info
        String videoInfoStr;
        if (sessionReplay.userName != null) {
            videoInfoStr = sessionReplay.userName + ": " + convertLongDateToString(sessionReplay.timeStamp);
        }
        else {
            videoInfoStr = convertLongDateToString(sessionReplay.timeStamp);
        }
        videoInfoTextView.setText(videoInfoStr);

        // Set video attributes
        showVideoStatusSpinner(true);
        Uri uri = Uri.parse(sessionReplay.replayURL);
        thyngTvVideoView.setVideoURI(uri);
        thyngTvVideoView.seekTo(vPosition);
        thyngTvVideoView.start();

        // A new controller is created and attached on each call, tied to this video view.
        MediaController mediaController = new MediaController(getContext());
        mediaController.setMediaPlayer(thyngTvVideoView);
        thyngTvVideoView.setMediaController(mediaController);
        thyngTvVideoView.requestFocus();


    }

    /**
     * The spinner stays up until the prepared listener hides it after VideoView.resume reopens the
     * stream.
     */
    private void resumePlayingVideo(int position) {
        showVideoStatusSpinner(true);
        thyngTvVideoView.seekTo(position);
        thyngTvVideoView.resume();
    }

    // ==================================================================== //
    // Public Methods
    // ==================================================================== //
    private String convertLongDateToString(long dateInMS) {
        // A new formatter per call, since SimpleDateFormat instances are not thread-safe;
        // format(Object) accepts the long millisecond value as a Number.
        SimpleDateFormat format = new SimpleDateFormat(DATE_STRING_FORMAT, Locale.ENGLISH);
        return format.format(dateInMS);
    }

    /**
     * true enters video mode with empty info text; false returns to the grid and also hides the
     * spinner.
     */
    public void switchToDisplayVideo(boolean flag) {
        if (flag) {
            videoListRecyclerView.setVisibility(View.GONE);
            thyngTvVideoView.setVisibility(View.VISIBLE);
            videoInfoTextView.setVisibility(View.VISIBLE);
            videoInfoTextView.setText("");
            videoMenu.setVisibility(View.VISIBLE);
        }
        else {
            videoListRecyclerView.setVisibility(View.VISIBLE);
            thyngTvVideoView.setVisibility(View.GONE);
            videoInfoTextView.setVisibility(View.GONE);
            videoMenu.setVisibility(View.GONE);
            showVideoStatusSpinner(false);
        }
    }

    public boolean isVideoDisplayed() {
        // Visibility of the video view is the only marker of video mode that onResume checks.
        return thyngTvVideoView.getVisibility() == View.VISIBLE ? true : false;
    }

    public void showVideoStatusSpinner(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        videoStatusSpinner.setVisibility(visibility);
    }

    // =========================== ===========================  ===========================
    // Callbacks and Listeners
    // =========================== ===========================  ===========================

    ThyngFileSharingManager.SessionReplaysCallback sessionReplaysCallback= new ThyngFileSharingManager.SessionReplaysCallback() {
        @Override
        public void onSuccess(List<SessionReplays> replayList) {
            // A first result with no items only shows the empty message and leaves the list null.
            // Otherwise results accumulate: a first page of 10 then a page of 5 gives 15 items and
            // a rebuilt adapter.
            if (sessionReplaysList == null && (replayList == null || replayList.size() == 0)) {
                thyngTVMsg.setVisibility(View.VISIBLE);
            }
            else {
                // Initialize Session Replays List
                if (sessionReplaysList == null) {
                    sessionReplaysList = new ArrayList<>();
                }

                // Search query finished
                isDoingSearchQuery = false;

                // Add new values to sessionReplaysList
                sessionReplaysList.addAll(replayList);
                displayList();
            }

        }

        @Override
        public void onError(String errMsg) {
            isDoingSearchQuery = false;
            // An error that arrives after the user has left the screen is not shown.
            if (!isAdded()) {
                return;
            }
            // Logged with the server message, but the snackbar shows only the localized text.
            Timber.e(getResources().getString(R.string.retrieving_session_replays_error_txt) + ": " + errMsg);
            SnackAlert.showError(rootView, getResources().getString(R.string.retrieving_session_replays_error_txt));
        }
    };

    /**
     * Handed to each adapter built in displayList; a pick always starts playback from offset 0.
     */
    SocialVideoShareFragment.PlayVideoCallback playbackVideoCallBack = new SocialVideoShareFragment.PlayVideoCallback() {
        @Override
        public void onStartVideo(SessionReplays sessionReplay) {
            playVideo(sessionReplay, 0);
        }

        @Override
        public void onError(String errMsg) {

        }
    };

    // ================================= ================================= =================================
    // Interfaces
    // ================================= ================================= =================================
    public interface PlayVideoCallback {
        void onStartVideo(SessionReplays sessionReplay);
        void onError(String errMsg);
    }

    // ================================= ================================= =================================
    // Inner Classes
    // ================================= ================================= =================================
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            // Positions fill rows left to right, so position 4 in a 3-column grid falls in column
            // 1.
            int column = position % spanCount; // item column

            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // With edges, only the first row gets top spacing and every row gets bottom
                // spacing; without edges, every row except the first gets top spacing.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }
}
