/*
 * Shows the app's info pages in a near-full-screen dialog: a ViewPager, with a dot indicator from
 * the TabLayout, holds one InfoFragment per entry of WelcomeActivity's video path and title
 * arrays. A page listener stops the video of the page being left and resets the video of the page
 * arriving. The dialog is kept in a static field so the static showDialog and dismissDialog can
 * reach it without a fragment instance, and the skip text and back key both close it through
 * dismissDialog.
 */
package com.dradetra.magictags.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradetra.magictags.R;
import com.dradetra.magictags.activities.WelcomeActivity;
import com.dradetra.magictags.adapters.InfoPageAdapter;
import com.dradetra.magictags.application.ThyngAnalyticsManager;
import com.dradetra.magictags.fragments.InfoFragment;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Thyng Info Dialog class shows a ViewPager of videos and text to describe the basic functionality of the Magic Tags app.
 */

public class ThyngInfoDialog extends DialogFragment implements View.OnClickListener
{
  public static final String TAG = ThyngInfoDialog.class.getSimpleName();
  private final String TRACKER_SCREEN_NAME = "InfoView";
  private ViewPager viewPager;
  public static final float DIALOG_WIDTH_PERCENTAGE = 0.90f;
  public static final float DIALOG_HEIGHT_PERCENTAGE = 0.99f;
  /**
   * Index of the page last seen, or -1 before any; onPageScrolled seeds it from the first scroll
   * callback so onPageSelected can tell which page was left.
   */
  private int lastPage = -1;

  private TabLayout tabLayout;

  private TextView titleTextView;
  private TextView skipTextView;
  /**
   * Captured in onCreateView and set back to null on dismiss or when the view is destroyed.
   */
  private static Dialog infoDialog;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // setStyle must run before the dialog is built, since onCreateDialog reads the theme through
    // getTheme().
    setStyle(STYLE_NO_TITLE, R.style.AppTheme);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
  {
    View rootView = inflater.inflate(R.layout.activity_welcome, container);
    View infoView = inflater.inflate(R.layout.fragment_info, null, false);

    viewPager = rootView.findViewById(R.id.info_viewpager);
    skipTextView = rootView.findViewById(R.id.skip_info);
    skipTextView.setOnClickListener(this);
    titleTextView = infoView.findViewById(R.id.video_title);
    titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.welcome_description_text_size_dialog));

    tabLayout = rootView.findViewById(R.id.tab_dot_layout);
    // With the second argument true the dots are rebuilt when the adapter is set or changes, so
    // setting the adapter afterwards in setViewPager still fills them.
    tabLayout.setupWithViewPager(viewPager, true);

    setViewPager();

    infoDialog = getDialog();

    ThyngAnalyticsManager.trackScreen(TRACKER_SCREEN_NAME);
    return rootView;
  }

  @Override
  public void onStart()
  {
    super.onStart();

    // Sizes the window to a fraction of the screen; a 1080 x 1920 px display gives 972 x 1900,
    // since 1900.8 is truncated by the int cast.
    int width = (int) (getResources().getDisplayMetrics().widthPixels * DIALOG_WIDTH_PERCENTAGE);
    int height = (int) (getResources().getDisplayMetrics().heightPixels * DIALOG_HEIGHT_PERCENTAGE);

    getDialog().getWindow().setLayout(width, height);
  }

  @Override
  public void onDestroyView()
  {
    // A dialog closed by rotation or the activity's end is let go too, so the static field does
    // not keep it and its activity.
    if (infoDialog == getDialog())
    {
      infoDialog = null;
    }
    super.onDestroyView();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // A plain Dialog with the fragment's theme whose back key goes through dismissDialog, so the
    // static reference is cleared along with the dismiss.
    return new Dialog(getActivity(), getTheme())
    {
      @Override
      public void onBackPressed()
      {
        dismissDialog();
      }
    };
  }

  private void setViewPager()
  {
    final List<Fragment> fragmentList = getFragments();
    InfoPageAdapter infoPageAdapter = new InfoPageAdapter(getChildFragmentManager(), fragmentList);
    viewPager.setAdapter(infoPageAdapter);
    viewPager.setOffscreenPageLimit(1);
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
    {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
      {
        if(lastPage == -1)
        {
          lastPage = position;
        }
      }

      @Override
      public void onPageSelected(int position)
      {
        // Acts only once the previous page is known and the page really changed; swiping from page
        // 0 to 1 stops video 0, resets video 1 and leaves lastPage at 1.
        if( lastPage != -1 && lastPage != position )
        {
          InfoFragment lastInfoFragment = (InfoFragment) fragmentList.get(lastPage);
          lastInfoFragment.stopVideo();

          InfoFragment infoFragment = (InfoFragment) fragmentList.get(position);
          infoFragment.resetVideo();

        }

        lastPage = position;
      }

      @Override
      public void onPageScrollStateChanged(int state)
      {

      }
    });

  }

  private List<Fragment> getFragments()
  {
    List<Fragment> fragmentList = new ArrayList<>();

    // Pairs the two arrays by index, so infoPageTitleIDs needs at least as many entries as
    // infoPageVideoPaths.
    for (int i = 0; i < WelcomeActivity.infoPageVideoPaths.length; i++)
    {
      fragmentList.add(InfoFragment.newInstance(WelcomeActivity.infoPageVideoPaths[i], WelcomeActivity.infoPageTitleIDs[i]));
    }

    return fragmentList;
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
      case R.id.skip_info:
        dismissDialog();
        break;
    }
  }

  public static void showDialog(AppCompatActivity activityContext)
  {
    if(activityContext != null)
      showDialog(activityContext.getSupportFragmentManager());
  }

  public static void showDialog(FragmentManager fragmentManager)
  {

    if (fragmentManager != null)
    {
      // Closes any info dialog still showing before a new one is added.
      dismissDialog();

      try
      {
        ThyngInfoDialog dialogFragment = new ThyngInfoDialog();
        dialogFragment.show(fragmentManager, ThyngInfoDialog.TAG);
      }
      catch (IllegalStateException e)
      {
        Timber.e(e, "Unable to display Thyng Info dialog!");
      }
    }
  }

  /**
   * Does nothing when no dialog was captured or it is already hidden. The static reference is
   * cleared after a dismiss, and by onDestroyView for a dialog closed some other way.
   */
  public static void dismissDialog()
  {
    if(infoDialog != null && infoDialog.isShowing())
    {
      infoDialog.dismiss();
      infoDialog = null;
    }
  }

}
