package com.dradetra.magictags.surfaces.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dradetra.magictags.R;
import com.dradetra.magictags.application.api.models.ThyngSurfaceObjectData;
import com.dradetra.magictags.surfaces.hosting.HostedARObjectUpdateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * This adapter will repsonsibly for
 * 1. Reading ThyngSurfaceObject data list populate view row for hosted objects
 * 2. Marking the hosted object to delete by changing the checkbox.
 * 3. Provide data back to callback let the parent activity know which hosted objects are to be deleted
 */

public class ThyngDeleteHostedObjectsAdapter
        extends RecyclerView.Adapter<ThyngDeleteHostedObjectsAdapter.HostedObjectDeleteViewHolder> {


    /**
     * One entry per row, in the order of the list given to the constructor; each pairs the object
     * with its own deletion mark.
     */
    List<HostedItem> hostedObjectList;
    Context mContext;
    HostedARObjectUpdateListener hostedARObjectUpdateListener;

    /**
     * A null or empty list gives an adapter with no rows. Every row starts unmarked, whatever the
     * dialog has already collected.
     */
    public ThyngDeleteHostedObjectsAdapter(Context context, List<ThyngSurfaceObjectData> objectList, HostedARObjectUpdateListener listener) {
        this.mContext = context;
        this.hostedARObjectUpdateListener = listener;
        this.hostedObjectList = new ArrayList<>();
        if (objectList != null && objectList.size() > 0) {
            for (ThyngSurfaceObjectData objectData : objectList) {
                hostedObjectList.add(new HostedItem(objectData, false));
            }
        }
    }

    @Override
    public HostedObjectDeleteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View rowView = inflater.inflate(R.layout.hosted_object_delete_item, parent, false);
        return new HostedObjectDeleteViewHolder(rowView);
    }

    @Override
    public int getItemCount() {
        // The list is always built in the constructor, so this null check only guards a later
        // reassignment.
        return hostedObjectList == null ? 0 : hostedObjectList.size();
    }

    @Override
    public void onBindViewHolder(HostedObjectDeleteViewHolder holder, int position) {
        HostedItem hostedItem = hostedObjectList.get(position);
        ThyngSurfaceObjectData objectData = hostedItem.getObjectData();
        // The holder copies name, URL and mark from the item on every bind, because a recycled
        // holder still carries the previous row's values.
        holder.objectName = objectData.getObjectDescription();
        holder.objectImageUrl = objectData.getPhotoUrl();
        holder.markedForDeletion = hostedItem.isMarkedForDeletion();
        holder.rowName.setText(holder.objectName);
        holder.rowChecked.setChecked(holder.markedForDeletion);
        // With a null URL the previous row's load and image are cleared, so a recycled row shows
        // no other object's image.
        if (null != holder.objectImageUrl) {
            Glide.with(mContext).load(holder.objectImageUrl).into(holder.rowImage);
        } else {
            Glide.clear(holder.rowImage);
        }
    }

    public class HostedObjectDeleteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView rowImage;
        CheckedTextView rowChecked;
        TextView rowName;

        String objectImageUrl;
        String objectName;
        boolean markedForDeletion;

        public HostedObjectDeleteViewHolder(View itemView) {
            super(itemView);
            rowImage = itemView.findViewById(R.id.objectImage);
            rowName = itemView.findViewById(R.id.objectName);
            rowChecked = itemView.findViewById(R.id.checkmark);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            

            // The position is read at click time rather than saved at bind time, because rows move
            // as holders are recycled.
            int pos = getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            HostedItem hostedItem = hostedObjectList.get(pos);
            ThyngSurfaceObjectData surfaceObjectData = hostedItem.getObjectData();

            // The toggle follows the checkbox on screen, not the stored mark. After
            // markAllSelected the two agree only once the row has been rebound.
            if (rowChecked.isChecked()) {
                // Toggle off the checkbox and update the hosted data object to be not selected
                rowChecked.setChecked(false);
                hostedItem.setMarkedForDeletion(false);
                // Unchecking reports a removal and checking reports an update; the listener uses
                // these to keep its own set of objects marked for deletion.
                hostedARObjectUpdateListener.onObjectRemove(surfaceObjectData);
            } else {
                // Toggle on the checkbox and update the hosted data object to be selected
                rowChecked.setChecked(true);
                hostedItem.setMarkedForDeletion(true);
                hostedARObjectUpdateListener.onObjectUpdate(surfaceObjectData);
            }
        }
    }

    /**
     * Tag this {@link ThyngSurfaceObjectData} when user select or unselect the row.
     */
    private class HostedItem {
        ThyngSurfaceObjectData objectData;
        boolean markedForDeletion;

        public HostedItem(ThyngSurfaceObjectData objectData, boolean markedForDeletion) {
            this.objectData = objectData;
            this.markedForDeletion = markedForDeletion;
        }

        public ThyngSurfaceObjectData getObjectData() {
            return objectData;
        }

        public boolean isMarkedForDeletion() {
            return markedForDeletion;
        }

        public void setMarkedForDeletion(boolean markedForDeletion) {
            this.markedForDeletion = markedForDeletion;
        }
    }

    /**
     * Calls this method when select all, unselect all button clicks.
     * @param selected Toggle button state
     */
    public void markAllSelected(boolean selected) {
        // This changes only the stored marks. It neither redraws rows nor calls the listener, so
        // the caller must notify the adapter and update its own selection set.
        for (HostedItem hostedItem : hostedObjectList) {
            hostedItem.setMarkedForDeletion(selected);
        }
    }
}
