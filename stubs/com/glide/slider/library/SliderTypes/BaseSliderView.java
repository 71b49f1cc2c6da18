// Stand-in for GlideSlider's BaseSliderView (com.glide.slider.library.SliderTypes): one slide of
// the stand-in SliderLayout. A subclass builds the slide's view in getView() and hands it to
// bindEventAndShow(view, imageView), which loads the slide's image (Glide) into the ImageView,
// applies the background colour, shows a ProgressBar found in the view while the image loads
// (unless setProgressBarVisible(false)), and makes a click on the view report this slide to its
// OnSliderClickListener.
package com.glide.slider.library.SliderTypes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public abstract class BaseSliderView {

    public interface OnSliderClickListener {
        void onSliderClick(BaseSliderView slider);
    }

    private final Context context;
    private String url;
    private boolean progressBarVisible = true;
    private Integer backgroundColor;
    private OnSliderClickListener onSliderClickListener;

    protected BaseSliderView(Context context) {
        this.context = context;
    }

    public BaseSliderView setProgressBarVisible(boolean visible) {
        this.progressBarVisible = visible;
        return this;
    }

    public BaseSliderView setBackgroundColor(int color) {
        this.backgroundColor = color;
        return this;
    }

    public BaseSliderView image(String url) {
        this.url = url;
        return this;
    }

    public BaseSliderView setOnSliderClickListener(OnSliderClickListener listener) {
        this.onSliderClickListener = listener;
        return this;
    }

    public Context getContext() {
        return context;
    }

    /** Builds a new view for this slide; it must call bindEventAndShow on it. */
    public abstract View getView();

    protected void bindEventAndShow(View view, ImageView targetImageView) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSliderClickListener != null) {
                    onSliderClickListener.onSliderClick(BaseSliderView.this);
                }
            }
        });
        if (backgroundColor != null) {
            view.setBackgroundColor(backgroundColor);
        }
        final ProgressBar progressBar = findProgressBar(view);
        if (progressBar != null) {
            progressBar.setVisibility(progressBarVisible ? View.VISIBLE : View.GONE);
        }
        Glide.with(context)
                .load(url)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        hide(progressBar);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                                                   boolean isFromMemoryCache, boolean isFirstResource) {
                        hide(progressBar);
                        return false;
                    }
                })
                .into(targetImageView);
    }

    private static void hide(ProgressBar progressBar) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private static ProgressBar findProgressBar(View view) {
        if (view instanceof ProgressBar) {
            return (ProgressBar) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ProgressBar found = findProgressBar(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
