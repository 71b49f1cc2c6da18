/*
 * Binds a list of channels to rows that show each channel's image, loaded with Glide, and its
 * name. The name is colored differently for premium channels. Row clicks go to one listener set
 * through setChannelItemClickListener, which receives the clicked row view with the bound channel
 * stored as its tag. A null list yields no rows.
 */
package com.dradetra.magictags.surfaces.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dradetra.magictags.R;
import com.dradetra.magictags.application.api.models.ThyngSurfaceChannelWithPromos;

import java.util.List;

public class ThyngSurfaceChannelListAdapter extends RecyclerView.Adapter<ThyngSurfaceChannelListAdapter.ChannelListViewHolder> {

    private Context context;
    private List<ThyngSurfaceChannelWithPromos> data;

    private View.OnClickListener channelItemClickListener;

    public ThyngSurfaceChannelListAdapter(Context context, List<ThyngSurfaceChannelWithPromos> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public ChannelListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(context).inflate(R.layout.channel_list_item, parent, false);
        return new ChannelListViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(ChannelListViewHolder holder, int position) {
         ThyngSurfaceChannelWithPromos channel = data.get(position);
        // Only position 0 shows the spacer. Every bind sets its visibility, because a recycled
        // holder may have shown it before.
        holder.showSpacer(position == 0);
        // Holder fields are overwritten on each bind because holders are reused for other
        // positions; onClick reads channel from here.
        holder.channel = channel;
        holder.name = channel.getChannelName();
        holder.imageUrl = channel.getChannelImageUrl();
        holder.premium = channel.getChannelPremium();

        Glide.with(context).load(holder.imageUrl).into(holder.rowImage);
        // The value "1", compared ignoring case, marks a premium channel, and any other value gets
        // black. Both branches set a color, so a recycled row never keeps the premium color.
        if(holder.premium.equalsIgnoreCase("1")) {
              holder.rowName.setTextColor(ContextCompat.getColor(context, R.color.premium_text_color));
        } else {
            holder.rowName.setTextColor(ContextCompat.getColor(context, R.color.black));
        }
        holder.rowName.setText(channel.getChannelName());
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so RecyclerView binds nothing.
        return data == null ? 0: data.size();
    }

    /**
     * A non-static inner class, so it reads the adapter's current listener at click time. A
     * listener set after rows are bound still receives clicks.
     */
    public class ChannelListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        View  rowSpacer;
        ImageView rowImage;
        TextView rowName;
        ThyngSurfaceChannelWithPromos channel;
        String imageUrl;
        String name;
        String premium;



        public ChannelListViewHolder(View itemView) {
            super(itemView);
            rowImage = itemView.findViewById(R.id.channel_image);
            rowName = itemView.findViewById(R.id.channel_name);
            rowSpacer = itemView.findViewById(R.id.channel_item_spacer);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (channelItemClickListener != null) {
                // The listener gets the channel back through view.getTag(), because
                // View.OnClickListener has no slot for item data.
                view.setTag(channel);
                channelItemClickListener.onClick(view);
            }
        }

        public void showSpacer(boolean shown) {
            rowSpacer.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }


    public void setChannelItemClickListener(View.OnClickListener channelItemClickListener) {
        this.channelItemClickListener = channelItemClickListener;
    }
}
