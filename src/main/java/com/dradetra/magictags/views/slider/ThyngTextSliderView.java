package com.dradetra.magictags.views.slider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.dradetra.magictags.R;
import com.glide.slider.library.SliderTypes.BaseSliderView;

/**
 * A slide of the home screen's image slider: shows the product's promo image and carries the id
 * of the product that a click on it opens in the store.
 */
public class ThyngTextSliderView extends BaseSliderView {

    private String productId;

    public ThyngTextSliderView(Context context) {
        super(context);
    }

    /**
     * Returns this so it chains with the base class's builder-style setters.
     */
    public ThyngTextSliderView productId(String productId) {
        this.productId = productId;
        return this;
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public View getView() {
        // Inflated without a parent, so the layout_ attributes on the layout's root are not
        // applied.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.thyng_slider_item, null);
        ImageView target = v.findViewById(R.id.slider_image);
        bindEventAndShow(v, target);
        return v;
    }
}
