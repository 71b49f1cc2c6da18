/*
 * Shows a full-screen, swipeable tutorial of seven video pages, with dot indicators and a skip
 * button that closes the screen. onCreate builds the layout, links the dots to the pager and calls
 * setViewPager. setViewPager fills the pager with one InfoFragment for each entry of the parallel
 * path and title arrays, and it listens for page changes. The listener keeps lastPage so that,
 * when a new page is selected, the previous page's video is stopped and the new page's video is
 * reset. onStart reports the screen to analytics each time the activity starts.
 */
package com.dradetra.magictags.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dradetra.magictags.R;
import com.dradetra.magictags.adapters.InfoPageAdapter;
import com.dradetra.magictags.application.ThyngAnalyticsManager;
import com.dradetra.magictags.fragments.InfoFragment;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView titleTextView;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TextView skipTextView;
    private Context applicationContext;
    /**
     * Index of the page whose video counts as current. It stays -1 until the pager first reports a
     * scroll or a selection, which tells the listener that there is no previous page to stop yet.
     */
    private int lastPage = -1;
    private final String TRACKER_SCREEN_NAME = "TutorialVideoView";

    public static String video_res_path = "android.resource://com.magictags.thyng/";
    /**
     * Each entry joins the resource URI prefix with a raw resource id. Entry i must line up with
     * infoPageTitleIDs[i], because getFragments reads both arrays with the same index and loops
     * over this array's length.
     */
    public static final String[] infoPageVideoPaths = {video_res_path + R.raw.tutorial_page_1, video_res_path + R.raw.tutorial_page_2, video_res_path + R.raw.tutorial_page_3, video_res_path + R.raw.tutorial_page_4, video_res_path + R.raw.tutorial_page_5, video_res_path + R.raw.tutorial_page_6, video_res_path + R.raw.tutorial_page_7};

    public static final int[] infoPageTitleIDs = {R.string.title_1, R.string.title_2, R.string.title_3, R.string.title_4, R.string.title_5, R.string.title_6, R.string.title_7};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Get rid of the action bar title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //Get rid of the status bar to maximize real estate
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Placed after the no-title request and the fullscreen flag, because Android rejects
        // window feature requests once content has been set.
        setContentView(R.layout.activity_welcome);
        applicationContext = getApplicationContext();
        View rootView = LayoutInflater.from(applicationContext).inflate(R.layout.fragment_info, null, false);
        viewPager = findViewById(R.id.info_viewpager);

        titleTextView = rootView.findViewById(R.id.video_title);
        skipTextView = findViewById(R.id.skip_info);
        skipTextView.setOnClickListener(this);
        tabLayout = findViewById(R.id.tab_dot_layout);
        // Passing true makes the dots follow the adapter, so they are filled in when setViewPager
        // installs the adapter just after this line.
        tabLayout.setupWithViewPager(viewPager, true);
        setViewPager();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the tutorial is tracked again.
        ThyngAnalyticsManager.trackScreen(TRACKER_SCREEN_NAME);
    }

    /**
     * Helper method to setup tab layout with view pager
     */
    private void setViewPager() {

        final List<Fragment> fragmentList = getFragments();
        InfoPageAdapter infoPageAdapter = new InfoPageAdapter(getSupportFragmentManager(), fragmentList);
        viewPager.setAdapter(infoPageAdapter);
        // Keeps one page on each side of the current page in memory next to it.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // The first scroll sets lastPage to the page the pager is on (0 at launch), so
                // that the first selection has a page to stop.
                if (lastPage == -1)
                    lastPage = position;
            }

            @Override
            public void onPageSelected(int position) {
                // Example: swiping from page 2 to page 3 stops the video in fragment 2 and resets
                // fragment 3. Selecting the same page only updates lastPage. The casts work
                // because getFragments fills the list with InfoFragments only.
                if (lastPage != -1 && lastPage != position) {
                    InfoFragment infoFragment = (InfoFragment) fragmentList.get(lastPage);
                    infoFragment.stopVideo();
                    InfoFragment infoFragment2 = (InfoFragment) fragmentList.get(position);
                    infoFragment2.resetVideo();
                }
                lastPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Gets the list of info fragments to be displayed
     *
     * @return The fragments
     */
    private List<Fragment> getFragments() {

        List<Fragment> fList = new ArrayList<>();
        for (int i = 0; i < infoPageVideoPaths.length; i++) {
            fList.add(InfoFragment.newInstance(infoPageVideoPaths[i], infoPageTitleIDs[i]));
        }

        return fList;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.skip_info:
                // Skip only finishes the activity, and this switch handles no other view id.
                finish();
                break;
        }
    }
}
