/*
 * Binds a channel's object list into RecyclerView rows, with the image loaded by Glide from the
 * object's photo URL and the description as text. Each holder keeps the object bound to it and
 * handles its own taps. In store mode a tap only shows a preview toast; otherwise the object is
 * added through ThyngARObjectManager and both the objects dialog and the channel list dialog are
 * closed.
 */
package com.dradetra.magictags.surfaces.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dradetra.magictags.R;
import com.dradetra.magictags.application.api.models.ThyngSurfaceObjectData;
import com.dradetra.magictags.surfaces.ThyngARObjectManager;

import java.util.List;

public class ThyngSurfaceChannelObjectsAdapter extends RecyclerView
        .Adapter<ThyngSurfaceChannelObjectsAdapter.ChannelObjectListViewHolder> {

    private List<ThyngSurfaceObjectData> data;
    private View.OnClickListener itemClickListener;
    private Context context;
    /**
     * Fixed at construction; it decides what a row tap does.
     */
    private boolean isInProductStore;

    public ThyngSurfaceChannelObjectsAdapter(Context context, List<ThyngSurfaceObjectData> data,
                                             boolean inProductStore) {
        this.context = context;
        this.data = data;
        this.isInProductStore = inProductStore;
    }

    @Override
    public ChannelObjectListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View newRow = LayoutInflater.from(context).inflate(R.layout.channel_object_list_item, parent, false);
        return new ChannelObjectListViewHolder(newRow);
    }

    @Override
    public void onBindViewHolder(ChannelObjectListViewHolder holder, int position) {
        ThyngSurfaceObjectData rowObjectData = data.get(position);
        Glide.with(context).load(rowObjectData.getPhotoUrl()).into(holder.itemImage);
        holder.itemDescription.setText(rowObjectData.getObjectDescription());
        // Stored on the holder so that a tap acts on the row's current object after the view is
        // recycled.
        holder.objectData = rowObjectData;
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of throwing.
        return data == null ? 0 : data.size();
    }

    public void setItemClickListener(View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public class ChannelObjectListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView itemImage;
        TextView itemDescription;
        ThyngSurfaceObjectData objectData;

        public ChannelObjectListViewHolder(View itemView) {
            super(itemView);

            itemImage = itemView.findViewById(R.id.object_item_image);
            itemDescription = itemView.findViewById(R.id.object_item_description);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // In the store, objects are shown for preview only and cannot be added.
            if (isInProductStore) {
                Toast.makeText(context, R.string.product_preview_click_toast, Toast.LENGTH_SHORT).show();
            } else {
                ThyngARObjectManager.addARObjectData(context, objectData);
                // The objects dialog is closed first; the channel list dismissDialog would also
                // close it, and does nothing if the list is not showing.
                ThyngSurfaceChannelObjectsDialog.dismissDialog();
                ThyngSurfaceChannelListDialog.dismissDialog();
            }
        }
    }
}
