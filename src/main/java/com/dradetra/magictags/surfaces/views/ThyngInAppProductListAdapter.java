/*
 * Lists store products in a RecyclerView. Each row pairs a ThyngInAppProductIDs entry with the
 * billing SkuDetails whose SKU matches the entry's product ID; the constructor indexes the
 * SkuDetails once. A row with no matching SKU shows placeholder text and is drawn as already
 * purchased, which hides its purchase button. Tapping a row sets preview state on the
 * InAppPurchaseManager and forwards the view to productItemClickListener. Tapping purchase starts
 * a purchase with purchaseProductCallback. Both taps also record analytics. Both listeners are
 * read at click time, so they can be set at any point before the user taps.
 */
package com.dradetra.magictags.surfaces.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.bumptech.glide.Glide;
import com.dradetra.magictags.R;
import com.dradetra.magictags.application.AnalyticsApplication;
import com.dradetra.magictags.application.ThyngAnalyticsManager;
import com.dradetra.magictags.application.api.models.ThyngInAppProductIDs;
import com.dradetra.magictags.application.purchase.InAppPurchaseManager;

import java.util.HashMap;
import java.util.List;

public class ThyngInAppProductListAdapter extends RecyclerView.Adapter<ThyngInAppProductListAdapter.InAppProductListViewHolder> {
    private Context context;
    private List<ThyngInAppProductIDs> thyngData;
    /**
     * Keyed by SKU string; if two entries share a SKU, the later one replaces the earlier one.
     */
    private HashMap<String, SkuDetails> skuDataMap = new HashMap<>();
    private View.OnClickListener productItemClickListener;
    private InAppPurchaseManager inAppPurchaseManager;
    InAppPurchaseManager.OnPurchaseProductCallback purchaseProductCallback;

    /**
     * skuData is iterated directly, so it must not be null. thyngData may be null, which gives
     * zero rows.
     */
    public ThyngInAppProductListAdapter(Context context, List<SkuDetails> skuData, List<ThyngInAppProductIDs> thyngData) {
        this.context = context;
        this.thyngData = thyngData;
        mapSkuDetails(skuData);
        inAppPurchaseManager = AnalyticsApplication.getInAppPurchaseManager();
    }

    @Override
    public InAppProductListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(context).inflate(R.layout.in_app_product_item, parent, false);
        return new InAppProductListViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(InAppProductListViewHolder holder, int position) {
        ThyngInAppProductIDs thyngInAppProductID = thyngData.get(position);
        SkuDetails skuDetail = skuDataMap.get(thyngInAppProductID.getProductID());

        // A product ID with no SkuDetails gets placeholder name and description and an empty
        // price. It is marked purchased so no purchase button is offered.
        if (skuDetail == null) {
            holder.name = context.getString(R.string.product_item_not_found_name);
            holder.description = context.getString(R.string.product_item_not_found_description);
            holder.price = "";
            holder.setAlreadyPurchased(true);
        } else {
            holder.name = removeTrailingThyngText(skuDetail.getTitle());
            holder.description = skuDetail.getDescription();
            holder.price = skuDetail.getPrice();
            // The flag is an int, and only the value 1 counts as purchased. Any other value, such
            // as 0 or 2, leaves the purchase row visible.
            holder.setAlreadyPurchased(thyngInAppProductID.getAlreadyPurchased() == 1 ? true : false);
        }

        // productId and imageUrl are set in both branches; Glide loads the thumbnail from the URL
        // into the row.
        holder.productId = thyngInAppProductID.getProductID();
        holder.imageUrl = thyngInAppProductID.getImageUrl();
        Glide.with(context).load(holder.imageUrl).into(holder.productThumbnailImageView);
        holder.productNameTextView.setText(holder.name);
        holder.productDescTextView.setText(holder.description);
        holder.productPriceTextView.setText(holder.price);
    }

    @Override
    public int getItemCount() {
        return thyngData == null ? 0 : thyngData.size();
    }


    public class InAppProductListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView productNameTextView;
        TextView productDescTextView;
        TextView productPriceTextView;
        TextView productPreviewTextView;
        TextView productPurchaseTextView;
        TextView productAlreadyPurchasedTextView;
        ImageView productThumbnailImageView;
        View purchaseButtonRow;
        /**
         * These hold the values of the item last bound to this holder. The click handlers read
         * them, so a recycled holder acts on its current row.
         */
        String name;
        String description;
        String price;
        String imageUrl;
        String productId;
        boolean alreadyPurchased = false;

        public InAppProductListViewHolder(View itemView) {
            super(itemView);
            productNameTextView = itemView.findViewById(R.id.product_name);
            productDescTextView = itemView.findViewById(R.id.product_description);
            productPriceTextView = itemView.findViewById(R.id.product_price);
            productPreviewTextView = itemView.findViewById(R.id.preview_text_view);
            productPurchaseTextView = itemView.findViewById(R.id.purchase_text_view);
            productAlreadyPurchasedTextView = itemView.findViewById(R.id.alread_purchased_text_view);
            productThumbnailImageView = itemView.findViewById(R.id.product_image);
            purchaseButtonRow = itemView.findViewById(R.id.purchase_button_row);
            productPreviewTextView.setOnClickListener(this);
            // The purchase is requested with name, which is the displayed title with the suffix
            // stripped, or the placeholder text. The adapter's purchaseProductCallback is read at
            // click time and stays null until setPurchaseProductCallback is called.
            productPurchaseTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InAppPurchaseManager inAppPurchaseManager = AnalyticsApplication.getInAppPurchaseManager();
                    inAppPurchaseManager.purchaseProduct(name, purchaseProductCallback);
                    ThyngAnalyticsManager.trackThyngStorePurchaseItem(productId);
                }
            });
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The preview setup runs only when a listener is set. The name becomes both the
            // selected channel and the view's tag, so the listener can read it from the view. The
            // preview analytics event is recorded either way.
            if (productItemClickListener != null) {
                inAppPurchaseManager.setPreviewFromStore(true);
                inAppPurchaseManager.setSelectedChannel(name);
                view.setTag(name);
                productItemClickListener.onClick(view);
            }

            if (alreadyPurchased) {
                // Track that the user clicked on an already purchased item
                ThyngAnalyticsManager.trackThyngStoreAlreadyPurchasedItemClick(productId);
            }

            ThyngAnalyticsManager.trackThyngStorePreviewItem(productId);
        }

        /**
         * Both branches set the row visibility, the label visibility and the alpha, so a recycled
         * holder never keeps the previous row's state.
         */
        public void setAlreadyPurchased(boolean alreadyPurchased) {
            this.alreadyPurchased = alreadyPurchased;

            if (this.alreadyPurchased) {
                purchaseButtonRow.setVisibility(View.GONE);
                productAlreadyPurchasedTextView.setVisibility(View.VISIBLE);
                itemView.setAlpha(.75f);
            } else {
                productAlreadyPurchasedTextView.setVisibility(View.GONE);
                purchaseButtonRow.setVisibility(View.VISIBLE);
                itemView.setAlpha(1.0f);
            }
        }
    }

    public void setProductItemClickListener(View.OnClickListener productItemClickListener) {
        this.productItemClickListener = productItemClickListener;
    }

    private void mapSkuDetails(List<SkuDetails> skuList) {
        for (SkuDetails skuDetails : skuList) {
            skuDataMap.put(skuDetails.getSku(), skuDetails);
        }
    }

    private String removeTrailingThyngText(String itemName) {
        String newText = itemName;

        // The whole title is replaced only when it ends with " (Thyng)", but replace then removes
        // every occurrence. For example, "Cat (Thyng)" becomes "Cat", and "A (Thyng) B (Thyng)"
        // becomes "A B".
        if (itemName.endsWith(" (Thyng)")) {
            newText = itemName.replace(" (Thyng)", "");
        }

        return newText;
    }

    public void setPurchaseProductCallback(InAppPurchaseManager.OnPurchaseProductCallback purchaseProductCallback) {
        this.purchaseProductCallback = purchaseProductCallback;
    }
}
