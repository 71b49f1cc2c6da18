// Stand-in for GlideSlider's SliderLayout (com.glide.slider.library): a RelativeLayout holding a
// ViewPager of slides (BaseSliderView.getView() builds each page) with a PagerIndicator of dots
// along its bottom. startAutoCycle() moves on to the next slide every few seconds, wrapping round.
package com.glide.slider.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.glide.slider.library.Indicators.PagerIndicator;
import com.glide.slider.library.SliderTypes.BaseSliderView;

import java.util.ArrayList;
import java.util.List;

public class SliderLayout extends RelativeLayout {

    private static final long CYCLE_MILLIS = 4000;

    private final ViewPager viewPager;
    private final PagerIndicator pagerIndicator;
    private final SliderAdapter sliderAdapter = new SliderAdapter();
    private final Handler cycleHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts false and only startAutoCycle sets it, whereas the library's layout by default begins
     * cycling by itself once built.
     */
    private boolean autoCycling = false;

    /**
     * Wraps to slide 0 with a modulo on an ordinary ViewPager, whereas the library pages through
     * an endlessly repeating adapter; a touch never pauses the cycle here, unlike the library.
     */
    private final Runnable cycleTask = new Runnable() {
        @Override
        public void run() {
            int count = sliderAdapter.getCount();
            if (count > 1) {
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % count, true);
            }
            if (autoCycling) {
                cycleHandler.postDelayed(this, CYCLE_MILLIS);
            }
        }
    };

    public SliderLayout(Context context) {
        this(context, null);
    }

    public SliderLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * None of the layout's own XML attributes (indicator visibility, page transition, auto
     * cycling) are read here, unlike the library's layout.
     */
    public SliderLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        viewPager = new ViewPager(context);
        viewPager.setId(View.generateViewId());
        viewPager.setAdapter(sliderAdapter);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        pagerIndicator = new PagerIndicator(context);
        LayoutParams indicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        indicatorParams.addRule(ALIGN_PARENT_BOTTOM);
        indicatorParams.addRule(CENTER_HORIZONTAL);
        indicatorParams.bottomMargin = Math.round(8 * getResources().getDisplayMetrics().density);
        addView(pagerIndicator, indicatorParams);
        pagerIndicator.setViewPager(viewPager);
    }

    public <T extends BaseSliderView> void addSlider(T slider) {
        sliderAdapter.sliders.add(slider);
        sliderAdapter.notifyDataSetChanged();
        pagerIndicator.redraw();
    }

    public void removeAllSliders() {
        sliderAdapter.sliders.clear();
        sliderAdapter.notifyDataSetChanged();
        pagerIndicator.redraw();
    }

    public void setIndicatorVisibility(PagerIndicator.IndicatorVisibility visibility) {
        pagerIndicator.setIndicatorVisibility(visibility);
    }

    public void startAutoCycle() {
        autoCycling = true;
        cycleHandler.removeCallbacks(cycleTask);
        if (isAttachedToWindow()) {
            cycleHandler.postDelayed(cycleTask, CYCLE_MILLIS);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoCycling) {
            cycleHandler.removeCallbacks(cycleTask);
            cycleHandler.postDelayed(cycleTask, CYCLE_MILLIS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        cycleHandler.removeCallbacks(cycleTask);
        super.onDetachedFromWindow();
    }

    /** Pages are the slide views themselves; every change rebuilds them. */
    private static class SliderAdapter extends PagerAdapter {
        private final List<BaseSliderView> sliders = new ArrayList<>();

        @Override
        public int getCount() {
            return sliders.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = sliders.get(position).getView();
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
