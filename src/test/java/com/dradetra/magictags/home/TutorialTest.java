/*
 * Robolectric tests of the welcome tutorial. It appears on a fresh start, and the Home tab's info
 * button opens it again. The first test steps the pager through each of the seven pages. At each
 * page it checks that the page's title matches `TITLES` and that the dot tabs follow the pager. It
 * then checks that Skip finishes the tutorial and brings up the home screen.
 */
package com.dradetra.magictags.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.dradetra.magictags.AppHost;
import com.dradetra.magictags.R;
import com.dradetra.magictags.activities.HomeScreenActivity;
import com.dradetra.magictags.activities.WelcomeActivity;
import com.dradetra.magictags.adapters.InfoPageAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The welcome tutorial: seven titled pages with dots, Skip, and the Home tab's info button. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    /**
     * The expected title of each page, in pager order; its length drives the page loop below.
     */
    private static final int[] TITLES = {R.string.title_1, R.string.title_2, R.string.title_3, R.string.title_4,
            R.string.title_5, R.string.title_6, R.string.title_7};

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        HomeTestSupport.freshStart();
    }

    @Test
    public void sevenTitledPagesWithDotsAndSkipClosesIt() {
        // Launches without a deep link; after `freshStart` the first screen to settle is the
        // welcome activity, which `settle` returns.
        host.launch(null);
        Activity welcome = host.settle(Duration.ofSeconds(2));
        assertTrue(welcome instanceof WelcomeActivity);

        ViewPager pager = welcome.findViewById(R.id.info_viewpager);
        TabLayout dots = welcome.findViewById(R.id.tab_dot_layout);
        InfoPageAdapter adapter = (InfoPageAdapter) pager.getAdapter();
        assertEquals(7, adapter.getCount());
        assertEquals(7, dots.getTabCount());
        for (int page = 0; page < TITLES.length; page++) {
            // Passing false switches pages without a smooth scroll; the settle that follows lets
            // the page fragment create its view before its title is read.
            pager.setCurrentItem(page, false);
            host.settle(Duration.ofMillis(50));
            TextView title = adapter.getItem(page).getView().findViewById(R.id.video_title);
            assertEquals(welcome.getString(TITLES[page]), title.getText().toString());
            // The dot tab selected must match the pager's current page.
            assertEquals(page, dots.getSelectedTabPosition());
        }

        // `click` returns the activity in front afterwards, so this checks both that the welcome
        // screen finishes and that home follows it.
        Activity after = host.click(welcome.getString(R.string.skip_info));
        assertTrue(welcome.isFinishing());
        assertTrue(after instanceof HomeScreenActivity);
    }

    @Test
    public void homeInfoButtonOpensTheTutorialAgain() {
        HomeTestSupport.openHome(host);
        // `foreground()` is the home activity opened just above; its info button reopens the
        // tutorial at the first page.
        Activity shown = host.click(host.foreground().getString(R.string.home_info_button));
        assertTrue(shown instanceof WelcomeActivity);
        assertNotNull("the first page's title shows",
                HomeTestSupport.findText(shown.getWindow().getDecorView(), shown.getString(R.string.title_1)));
    }
}
