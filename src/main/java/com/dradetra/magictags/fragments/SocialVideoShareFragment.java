/*
 * Lists the user's session replays in a grid, loading them page by page from the file sharing
 * manager as the user scrolls, and plays a chosen replay in a VideoView that replaces the grid. A
 * deep-link argument can instead fetch a single replay through DeepLinkObjectManager and play it.
 * Paging state (startPos, endPos, lastTimeStamp, prevLastTimeStamp, isDoingSearchQuery) is shared
 * between sessionReplaysCallback, the scroll listener and displayList. Playback state
 * (videoPosition, videoSessionReplay) is written by playVideo, onPause and the completion
 * listener, saved in onSaveInstanceState, read back in onCreateView and acted on in onResume. A
 * bottom sheet opened from the video menu copies the playing replay's session URL to the
 * clipboard.
 */
package com.dradetra.magictags.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
import com.dradetra.magictags.application.ThyngFileSharingManager;
import com.dradetra.magictags.application.data.SessionReplays;
import com.dradetra.magictags.surfaces.DeepLinkObjectManager;
import com.dradetra.magictags.views.alerts.SnackAlert;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class SocialVideoShareFragment extends Fragment {

    /**
     * Formatting uses Locale.ENGLISH, so month names are English whatever the device locale.
     */
    private static final String DATE_STRING_FORMAT = "MMM dd, yyyy HH:mm a";

    private SocialVideoShareListAdapter socialVideoShareListAdapter = null;

    private View rootView;

    private RecyclerView videoListRecyclerView;
    private VideoView socialVideoView;
    private TextView videoInfoTextView;
    private ImageView videoMenu;
    private ProgressBar videoLoadingSpinner;
    private TextView shareBottomSheetBtn;
    private TextView cancelBottomSheetBtn;
    private View videoReplaySharingBottomSheet;
    private BottomSheetBehavior bottomSheetBehavior;

    /**
     * Every replay loaded so far, in display order. It is the list given to the adapter, is null
     * until the first successful page, and is reset to null in onCreateView.
     */
    private List<SessionReplays> sessionReplaysList;
    /**
     * The most recent page, after its repeated first item has been dropped; displayList uses its
     * size as the number of inserted rows.
     */
    private List<SessionReplays> replaysList;
    /**
     * True from the moment a page request is sent until a callback clears it; while true,
     * scrolling does not send another request.
     */
    private boolean isDoingSearchQuery = false;
    /**
     * Cursor for the next page: the negTimeStamp of the last replay in the latest added page.
     */
    private long lastTimeStamp = 0;
    /**
     * Cursor of the last scroll-triggered request; a new request is sent only when lastTimeStamp
     * differs from it, so the same page is not requested twice.
     */
    private long prevLastTimeStamp = 0;
    /**
     * startPos and endPos bound the latest page in sessionReplaysList. For example, a first page
     * of 20 gives 0 and 20; a second page of 21 items, minus its repeated first item, gives 20 and
     * 40.
     */
    private int startPos = 0;
    private int endPos = 0;

    /**
     * Playback position in milliseconds, stored on pause while playing and set to 0 when playback
     * completes or when paused while not playing.
     */
    private int videoPosition = 0;

    private GridLayoutManager rvLayoutManager;

    private ThyngFileSharingManager thyngFileSharingManager;

    /**
     * Replay currently loaded in the video view. The share button reads its sessionURL, and it is
     * saved with videoPosition.
     */
    private SessionReplays videoSessionReplay;

    /**
     * Replay identifier taken from the "deep_link" argument; when it is set, onResume plays that
     * replay in preference to anything else.
     */
    private String replayID;


    /**
     * Bundle keys used by both onSaveInstanceState and saveInstance and read back in onCreateView.
     */
    public static final String OUT_VIDEO_POSITION = "social_video_position";
    public static final String OUT_VIDEO_REPLAY_DATA = "social_video_replay_data";
    public static final String CLIP_TITLE = "video_replay";
    public static final String CLIP_MESSAGE = "Video Reply Session URL has been Saved to Your ClipBoard.";


    /**
     * Receives the replay fetched by playDeepLinkVideo; a non-null replay is played from the
     * start.
     */
    DeepLinkObjectManager.DeepLinkCallBack deepLinkCallBack = new DeepLinkObjectManager.DeepLinkCallBack() {
        @Override
        public void onDisplayMsg(String msg) {

        }

        @Override
        public void onDisplayErrorMsg(String msg) {

        }

        @Override
        public void onUserHasWorldObjects(boolean userHasWorldObjects) {

        }

        @Override
        public void onUserHasSessionLinkCreated(boolean userHasSessionLinkCreated) {

        }

        @Override
        public void onVideoReplay(SessionReplays sessionReplay) {
            if (sessionReplay != null){
                playVideo(sessionReplay, 0);
            }
        }
    };

    ThyngFileSharingManager.SessionReplaysCallback sessionReplaysCallback = new ThyngFileSharingManager.SessionReplaysCallback() {

        @Override
        public void onSuccess(List<SessionReplays> replaysList) {
            // The page is stored in a field so displayList can later read its size as the
            // insertion count.
            SocialVideoShareFragment.this.replaysList = replaysList;

            showVideoLoadingSpinner(false);

            // The "not found" error appears only when nothing has been listed yet and this page is
            // empty; once the list exists, an empty page changes nothing.
            if (sessionReplaysList == null && (SocialVideoShareFragment.this.replaysList == null || SocialVideoShareFragment.this.replaysList.size() == 0)){
                SnackAlert.showError(rootView, "No ThyngTV Videos Found!");

            } else {
                if (sessionReplaysList == null)
                    sessionReplaysList = new ArrayList<SessionReplays>();

                // A follow-up page starts with the last item already shown
                if (sessionReplaysList.size() > 0 && endPos > 0 && SocialVideoShareFragment.this.replaysList.size() > 0){
                    // endPos > 0 means at least one page was already added, so this drops only the
                    // first item of a follow-up page.
                    SocialVideoShareFragment.this.replaysList.remove(0);
                }

                // A page that is empty after the removal leaves the positions, cursor and list
                // untouched.
                if (SocialVideoShareFragment.this.replaysList.size() > 0){
                    int prevStartPos = startPos;
                    startPos = endPos;
                    // Example: endPos 20 and a 20-item page give startPos 20 and endPos 40.
                    endPos = startPos + SocialVideoShareFragment.this.replaysList.size();

                    SessionReplays lastReplay = SocialVideoShareFragment.this.replaysList.get(SocialVideoShareFragment.this.replaysList.size()-1);
                    // The next request starts from this value, which is how onScrollStateChanged
                    // continues after this page.
                    lastTimeStamp = lastReplay.negTimeStamp;

                    sessionReplaysList.addAll(SocialVideoShareFragment.this.replaysList);


                    // Called after addAll, with startPos already set to the old endPos, so
                    // displayList notifies the inserted range of rows.
                    displayList();

                    isDoingSearchQuery = false;
                }
            }

        }

        @Override
        public void onError(String error) {
            // The spinner and request flag are reset before the attachment check, so a later
            // scroll can retry even if this error is not shown.
            showVideoLoadingSpinner(false);

            isDoingSearchQuery = false;

            // An error that arrives after the user has left the screen is not shown.
            if (!isAdded()) {
                return;
            }

            String msg = getResources().getString(R.string.retrieving_session_replays_error_txt);
            // The raw error text goes only to the log; the snackbar shows the localized message
            // alone.
            Timber.e(msg + ": "+ error);

            SnackAlert.showError(rootView, getResources().getString(R.string.retrieving_session_replays_error_txt));

        }
    };

    /**
     * Handed to the adapter in displayList; choosing a listed replay plays it from the start.
     */
    PlayVideoCallback playbackVideoCallBack = new PlayVideoCallback(){

        @Override
        public void onStartVideo(SessionReplays sessionReplay) {
            playVideo(sessionReplay, 0);
        }

        @Override
        public void onError(String error) {

        }
    };

    public static SocialVideoShareFragment newInstance() {
        return new SocialVideoShareFragment();
    }

    /**
     * The bundle becomes the fragment's arguments, and onCreateView reads its "deep_link" entry.
     */
    public static SocialVideoShareFragment newInstance(Bundle savedInstanceState){
        SocialVideoShareFragment fragment = new SocialVideoShareFragment();
        if (savedInstanceState != null) {
            fragment.setArguments(savedInstanceState);
        }

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_social_video_share, container, false);

        // Must be set before the first page request below; initializeViews must also run first,
        // because the spinner it looks up is toggled right after.
        thyngFileSharingManager = AnalyticsApplication.getFileSharingManager();

        initializeViews();

        Bundle bundle = getArguments();

        if (bundle != null){
            replayID = bundle.getString("deep_link", null);
        }

        // A start timestamp of -1 requests the first page. A recreated view starts a new list, so
        // the replays already shown are not added twice.
        long startTimeStamp = -1;
        sessionReplaysList = null;
        startPos = endPos = 0;
        prevLastTimeStamp = 0;
        // The request is asynchronous; its result arrives in sessionReplaysCallback, which builds
        // the list and adapter.
        thyngFileSharingManager.getAllSessionReplays(startTimeStamp, sessionReplaysCallback, null);
        showVideoLoadingSpinner(true);

        isDoingSearchQuery = true;

        // Reset first so that a view created without saved state never reuses a replay or position
        // from a previous view.
        videoPosition = 0;
        videoSessionReplay = null;

        // Get saved state information
        if (savedInstanceState != null ){
            videoPosition = savedInstanceState.getInt(OUT_VIDEO_POSITION, 0);
            // Both values are present only when onSaveInstanceState found a position above 0 and a
            // replay.
            videoSessionReplay = (SessionReplays) savedInstanceState.getSerializable(OUT_VIDEO_REPLAY_DATA);

        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Priority order: a deep-linked replay first, then a saved position (played again on a
        // fresh view restored from saved state, which has no URI), then restarting the shown
        // replay, then resuming the view as it is.
        if (replayID != null){
            playDeepLinkVideo();

        } else if (videoPosition > 0 && videoSessionReplay != null && !isVideoDisplayed()){
            // Uses playVideo rather than resume because the video view has not yet been given a
            // URI for this replay.
            playVideo(videoSessionReplay, videoPosition);

        } else if (videoPosition > 0 && videoSessionReplay != null){
            // The video view is already showing this replay, so it seeks to the stored position
            // and resumes.
            resumePlayingVideo(videoPosition);

        } else if (isVideoDisplayed() && videoSessionReplay != null){
                // A shown replay with no stored position, for example one paused while not playing
                // or one that finished, restarts from 0.
                playVideo(videoSessionReplay, 0);

        } else if (isVideoDisplayed()){
            resumePlayingVideo(0);

        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only a playing video keeps its position; otherwise 0 is stored, which onResume treats as
        // starting over.
        if (socialVideoView.isPlaying()){
            videoPosition = socialVideoView.getCurrentPosition();
            socialVideoView.pause();
        } else {
            videoPosition = 0;
        }

        // The loading spinner is hidden on pause and stop so it does not stay visible while the
        // fragment is in the background.
        showVideoLoadingSpinner(false);

    }

    @Override
    public void onStop() {
        super.onStop();

        showVideoLoadingSpinner(false);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is written when there is no position or replay, so onCreateView falls back to 0
        // and null.
        if (videoPosition > 0 && videoSessionReplay != null){
            outState.putInt(OUT_VIDEO_POSITION, videoPosition);
            outState.putSerializable(OUT_VIDEO_REPLAY_DATA, videoSessionReplay);
        }

    }

    /**
     * Writes the same playback state as onSaveInstanceState into a bundle the caller supplies.
     */
    public void saveInstance(Bundle outState) {
        if (videoPosition > 0 && videoSessionReplay != null){
            outState.putInt(OUT_VIDEO_POSITION, videoPosition);
            outState.putSerializable(OUT_VIDEO_REPLAY_DATA, videoSessionReplay);
        }

    }



    private void initializeViews() {

        videoListRecyclerView = rootView.findViewById(R.id.videoListRecyclerview);

        socialVideoView = rootView.findViewById(R.id.socialVideoView);
        videoInfoTextView = rootView.findViewById(R.id.videoInfoText);
        videoMenu = rootView.findViewById(R.id.videoMenuOption);

        shareBottomSheetBtn = rootView.findViewById(R.id.bottomSheetShareBtn);
        cancelBottomSheetBtn = rootView.findViewById(R.id.bottomSheetCancelBtn);
        videoReplaySharingBottomSheet = rootView.findViewById(R.id.videoReplayBottomSheetLayout);

        // BottomSheetBehavior.from needs the view to be a CoordinatorLayout child with a bottom
        // sheet behavior set in the layout.
        bottomSheetBehavior = BottomSheetBehavior.from(videoReplaySharingBottomSheet);

        // Hideable is set before requesting STATE_HIDDEN so the sheet can start hidden; the video
        // menu later expands it.
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        videoReplaySharingBottomSheet.setVisibility(View.VISIBLE);

        socialVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Clearing the position on completion makes pause, save and resume treat a
                // finished video as starting over.
                videoPosition = 0;
            }
        });

        socialVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Hides the spinner shown by playVideo and resumePlayingVideo once the media is
                // ready.
                showVideoLoadingSpinner(false);
            }
        });

        videoMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayBottomSheet();
            }
        });

        shareBottomSheetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

                // videoSessionReplay is set here, because the menu that opens this sheet becomes
                // visible only through playVideo. The confirmation message is shown even when
                // there was no URL to copy.
                if (!TextUtils.isEmpty(videoSessionReplay.sessionURL)){
                    ClipData clip = ClipData.newPlainText(CLIP_TITLE, videoSessionReplay.sessionURL);

                    clipboard.setPrimaryClip(clip);
                }

                SnackAlert.showMessage(view, CLIP_MESSAGE);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });

        cancelBottomSheetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });

        videoLoadingSpinner = rootView.findViewById(R.id.videoLoadingSpinner);
        videoLoadingSpinner.setVisibility(View.GONE);

        // Column count, spacing and edge handling come from resources; the spacing value is used
        // directly as pixels.
        int gridSize = getResources().getInteger(R.integer.social_video_list_grid_columns);
        int gridSpacingInPx = getResources().getInteger(R.integer.social_video_list_grid_spacing);
        boolean includeGridEdge = getResources().getBoolean(R.bool.social_video_list_grid_include_edge);

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), gridSize);
        videoListRecyclerView.setLayoutManager(layoutManager);

        videoListRecyclerView.addItemDecoration(new GridSpacingItemDecoration(gridSize, gridSpacingInPx, includeGridEdge));

        // This is the same GridLayoutManager set just above, kept typed for the scroll listener.
        rvLayoutManager = (GridLayoutManager)videoListRecyclerView.getLayoutManager();

        videoListRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Load the next page when settling near the end of the list
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    int position = getLastVisibleItemPosition();
                    int totalItemCount = rvLayoutManager.getItemCount();

                    // Requests the next page when the last visible item is within 50 of the end,
                    // for example 120 items with item 75 visible (120 <= 125), and only when no
                    // request is pending and the cursor has moved.
                    if (!isDoingSearchQuery && totalItemCount <= position + 50 &&
                            lastTimeStamp != prevLastTimeStamp) {

                        thyngFileSharingManager.getAllSessionReplays(lastTimeStamp, sessionReplaysCallback, null);
                        showVideoLoadingSpinner(true);

                        isDoingSearchQuery = true;
                        // Recording the cursor blocks repeat requests for this page until a new
                        // page moves lastTimeStamp.
                        prevLastTimeStamp = lastTimeStamp;
                    }

                }

            }

        });


    }

    private int getLastVisibleItemPosition() {
            return rvLayoutManager.findLastVisibleItemPosition();
        }

    /**
     * The result comes back asynchronously through deepLinkCallBack.onVideoReplay, which plays it.
     */
    private void playDeepLinkVideo(){
        DeepLinkObjectManager deepLinkObjectManager = DeepLinkObjectManager.getNewInstance(null);

        deepLinkObjectManager.retrieveDeepLinkVideoReplay(replayID, deepLinkCallBack);

    }

    private void displayBottomSheet(){
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void displayList(){
        if (sessionReplaysList != null && sessionReplaysList.size() > 0){
            // The first page creates the adapter over sessionReplaysList. Later pages only notify
            // that replaysList.size() rows were inserted at startPos, so the adapter must see the
            // items appended to the list it was given.
            if (startPos == 0){
                socialVideoShareListAdapter = new SocialVideoShareListAdapter(getContext(), sessionReplaysList, playbackVideoCallBack);
                videoListRecyclerView.setAdapter(socialVideoShareListAdapter);
            } else {
                socialVideoShareListAdapter.notifyItemRangeInserted(startPos, replaysList.size());
            }
        } else {
            videoListRecyclerView.setAdapter(null);
        }

    }

    private void playVideo(SessionReplays sessionReplay, int vPosition){
        // Stored first so that sharing, saving state and onResume refer to this replay.
        videoSessionReplay = sessionReplay;


        switchToDisplayVideo(true);
        String videoInfoStr = null;

        // The label is "userName: formatted time", or just the formatted time when there is no
        // user name.
        if (sessionReplay.userName != null){
            videoInfoStr = sessionReplay.userName + ": " + convertLongDateToString(sessionReplay.timeStamp);
        } else {
            videoInfoStr = convertLongDateToString(sessionReplay.timeStamp);
        }

        videoInfoTextView.setText(videoInfoStr);

        // The spinner stays until the prepared listener hides it.
        showVideoLoadingSpinner(true);

        Uri uri = Uri.parse(sessionReplay.replayURL);

        socialVideoView.setVideoURI(uri);

        // Seeks to vPosition milliseconds before starting, so a restored replay continues where it
        // left off.
        socialVideoView.seekTo(vPosition);

        socialVideoView.start();

        // A new MediaController is attached on every call, bound to this video view.
        MediaController mediaController = new MediaController(getContext());
        mediaController.setMediaPlayer(socialVideoView);
        socialVideoView.setMediaController(mediaController);

        socialVideoView.requestFocus();

    }

    private void resumePlayingVideo(int position){
        showVideoLoadingSpinner(true);
        // VideoView.resume reopens the current video, and the prepared listener hides the spinner
        // again.
        socialVideoView.seekTo(position);
        socialVideoView.resume();

    }

    /**
     * Formats an epoch time in milliseconds, with a new formatter on each call.
     */
    private String convertLongDateToString(long dateInMS){
        SimpleDateFormat format = new SimpleDateFormat(DATE_STRING_FORMAT, Locale.ENGLISH);

        return format.format(dateInMS);

    }

    /**
     * true hides the grid and shows the video, its info text and the menu; false does the reverse
     * and hides the spinner.
     */
    public void switchToDisplayVideo(boolean flag){
        if (flag){
            videoListRecyclerView.setVisibility(View.GONE);
            socialVideoView.setVisibility(View.VISIBLE);
            videoInfoTextView.setVisibility(View.VISIBLE);
            videoInfoTextView.setText("");
            videoMenu.setVisibility(View.VISIBLE);

        }else {
            videoListRecyclerView.setVisibility(View.VISIBLE);
            socialVideoView.setVisibility(View.GONE);
            videoInfoTextView.setVisibility(View.GONE);
            videoMenu.setVisibility(View.GONE);

            // Ensure Loading Spinner does not appear when going back to display video list
            showVideoLoadingSpinner(false);
        }

    }

    /**
     * The video view's visibility is what onResume uses to tell whether a replay screen is
     * showing.
     */
    public boolean isVideoDisplayed(){
        return socialVideoView.getVisibility() == View.VISIBLE;

    }


    public void showVideoLoadingSpinner(boolean showSpinner){
        int visibility = showSpinner ? View.VISIBLE : View.GONE;

        videoLoadingSpinner.setVisibility(visibility);

    }



    /**
     * Splits the spacing across columns so that every column gets the same width. Example with 3
     * columns and 12 px including edges: left/right are 12/4, 8/8 and 4/12, so each gap between
     * columns is 4+8 = 12. Without edges they are 0/8, 4/4 and 8/0, so each gap is still 12.
     * Integer division rounds each share down.
     */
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
            int column = position % spanCount; // item column

            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f /    spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f /    spanCount) * spacing)

                // With edges, only the first row gets top spacing and every item gets bottom
                // spacing; without edges, every row after the first gets top spacing.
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

    /**
     * Implemented by playbackVideoCallBack and passed to SocialVideoShareListAdapter.
     */
    public interface PlayVideoCallback {
        void onStartVideo(SessionReplays sessionReplay);

        void onError(String error);
    }

}
