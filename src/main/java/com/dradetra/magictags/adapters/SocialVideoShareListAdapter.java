/*
 * Shows session replay thumbnails in a RecyclerView and hands the tapped replay to a callback
 * supplied by the caller. Rows are inflated from a fixed layout. Each bind loads the replay's
 * thumbnail URL with Glide and stores the replay on the holder. The holder's click listener then
 * passes that stored replay to onStartVideo, and playback is left to the callback.
 */
package com.dradetra.magictags.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dradetra.magictags.R;
import com.dradetra.magictags.application.data.SessionReplays;
import com.dradetra.magictags.fragments.SocialVideoShareFragment;

import java.util.List;

/**
 * The simple data adapter class to display {@link SessionReplays} views on the screen.
 */

public class SocialVideoShareListAdapter extends RecyclerView.Adapter<SocialVideoShareListAdapter.VideoListViewHolder> {

    Context mContext;
    List<SessionReplays> sessionReplayList;
    /**
     * Receives the replay of whichever row is tapped. It must be non-null, because each tap calls
     * it directly.
     */
    SocialVideoShareFragment.PlayVideoCallback playVideoCallback;

    /**
     * Creates an instance of {@link SocialVideoShareListAdapter}.
     * @param context The context to give access to the various application states.
     * @param list List of all the {@link SessionReplays}.
     */
    public SocialVideoShareListAdapter(Context context, List<SessionReplays> list, SocialVideoShareFragment.PlayVideoCallback playVideoCallBack) {
        this.mContext = context;
        sessionReplayList = list;
        this.playVideoCallback = playVideoCallBack;
    }

    @Override
    public VideoListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.social_video_list_item, parent, false);
        return new VideoListViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // A null list is treated as having no rows.
        return (null == sessionReplayList) ? 0 : sessionReplayList.size();
    }

    @Override
    public void onBindViewHolder(VideoListViewHolder viewHolder, int position) {

        SessionReplays item = sessionReplayList.get(position);
        // Kept on the holder so that a later tap sends the replay bound to the row now, not the
        // one the holder was first created for.
        viewHolder.sessionReplay = item;
        Glide.with(mContext).load(item.thumbnailURL).into(viewHolder.thumbNailImage);
    }

    public class VideoListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        SessionReplays sessionReplay;
        ImageView thumbNailImage;

        public VideoListViewHolder(View itemView) {
            super(itemView);
            thumbNailImage = itemView.findViewById(R.id.videoThumbnailImage);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The qualified this reaches the outer adapter's callback from inside the inner holder
            // class.
            SocialVideoShareListAdapter.this.playVideoCallback.onStartVideo(sessionReplay);
        }
    }
}
