/*
 * Shows thumbnails for a list of image paths in a RecyclerView. Tapping one closes
 * ThyngLoadLocalContentDialog and passes the path and the import type to a new LoadImageUtil,
 * built with the activity and the surface layout.
 */
package com.dradetra.magictags.surfaces.views;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.dradetra.magictags.R;
import com.dradetra.magictags.surfaces.utils.LoadImageUtil;

import java.util.ArrayList;

public class ThyngLoadLocalContentAdapter extends RecyclerView.Adapter<ThyngLoadLocalContentAdapter.LoadImageListViewHolder> {
    private Activity activity;
    private ArrayList<String> data;
    private RelativeLayout surfaceRelativeLayout;
    /**
     * Passed unchanged with every selection, so every row in one adapter imports the same way.
     */
    private ThyngLoadLocalContentDialog.ImportType importType;

    public ThyngLoadLocalContentAdapter(ArrayList<String> data, Activity activity, RelativeLayout surfaceRelativeLayout, ThyngLoadLocalContentDialog.ImportType importType) {
        this.data = data;
        this.activity = activity;
        this.surfaceRelativeLayout = surfaceRelativeLayout;
        this.importType = importType;
    }

    @Override
    public LoadImageListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(activity).inflate(R.layout.load_images_list_item, parent, false);
        return new LoadImageListViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(LoadImageListViewHolder holder, int position) {
        String imagePath = data.get(position);
        Glide.with(activity).load(imagePath).into(holder.imageItem);
        // The path is stored on the holder so a click acts on the row currently bound, even after
        // recycling.
        holder.imagePath = imagePath;
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of failing.
        return data == null ? 0 : data.size();
    }

    public class LoadImageListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageItem;
        String imagePath;

        public LoadImageListViewHolder(View itemView) {
            super(itemView);
            imageItem = itemView.findViewById(R.id.image_item);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The loader is built first, then the dialog is closed, and only then is the chosen
            // image loaded onto the surface.
            LoadImageUtil loadImageUtil = new LoadImageUtil(activity, surfaceRelativeLayout);
            ThyngLoadLocalContentDialog.dismissDialog();
            loadImageUtil.loadImageSelected(imagePath, importType);
        }
    }
}
