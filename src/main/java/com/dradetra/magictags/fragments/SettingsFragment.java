/*
 * Shows four on/off settings that are read from and saved to the settings manager that
 * AnalyticsApplication provides, plus two links that open the privacy policy and terms of service
 * in ViewSiteActivity. onCreateView inflates the layout, fetches the manager, wires the views and
 * listeners, then loads the stored values into the switches. Each switch listener saves its new
 * value at once and recolours that switch's track, so there is no separate save step.
 */
package com.dradetra.magictags.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.dradetra.magictags.R;
import com.dradetra.magictags.activities.ViewSiteActivity;
import com.dradetra.magictags.application.AnalyticsApplication;
import com.dradetra.magictags.application.ThyngSettingsManager;

public class SettingsFragment extends Fragment {
    /**
     * Each of these four switches is bound to one stored boolean in ThyngSettingsManager through
     * its listener in initViews.
     */
    private Switch globallyHostedContentSwitch;
    private Switch otherUsersHostedContentSwitch;
    private Switch myHostedContentSwitch;
    private Switch showHostedContentUserLabelsSwitch;
    private TextView privacyPolicy;
    private TextView termsOfService;

    /**
     * Assigned in onCreateView before initViews and setSavedSettings run; the switch listeners and
     * setSavedSettings both read it.
     */
    private ThyngSettingsManager thyngSettingsManager;
    /**
     * Every findViewById in initViews goes through this view, so it must be assigned before
     * initViews is called.
     */
    private View rootView;


    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * A null bundle leaves the fragment with no arguments, the same as the no-argument
     * newInstance; this fragment does not read its arguments itself.
     */
    public static SettingsFragment newInstance(Bundle bundle){
        SettingsFragment fragment = new SettingsFragment();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept in rootView because initViews looks up every widget through
        // it.
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // Fetched before initViews so the listeners and setSavedSettings have a manager to read
        // from and write to.
        thyngSettingsManager = AnalyticsApplication.getSettingsManager();

        initViews();
        // This runs after the listeners are attached, so each setChecked that changes a switch
        // also fires its listener. That listener writes the same value back and applies the track
        // colour. setChecked fires the listener only when the state actually changes, so
        // setSavedSettings colours each track itself as well.
        setSavedSettings();

        return rootView;
    }

    private void initViews() {
        globallyHostedContentSwitch = rootView.findViewById(R.id.globallyHostedContentSwitch);
        otherUsersHostedContentSwitch = rootView.findViewById(R.id.followedUserHostedContent);
        myHostedContentSwitch = rootView.findViewById(R.id.myHostedContent);
        showHostedContentUserLabelsSwitch = rootView.findViewById(R.id.showWorldOSUSerLabels);
        privacyPolicy = rootView.findViewById(R.id.privacyPolicy);
        termsOfService = rootView.findViewById(R.id.termsOfService);

        // The four switch listeners share one pattern: save first, then recolour the track with
        // the same isChecked value.
        globallyHostedContentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thyngSettingsManager.saveGlobalHostedContentSetting(isChecked);
                changeSwitchTrackColor(globallyHostedContentSwitch, isChecked);
            }
        });
        otherUsersHostedContentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thyngSettingsManager.saveOtherUsersHostedContentSetting(isChecked);
                changeSwitchTrackColor(otherUsersHostedContentSwitch, isChecked);
            }
        });
        myHostedContentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thyngSettingsManager.saveMyHostedContentSetting(isChecked);
                changeSwitchTrackColor(myHostedContentSwitch, isChecked);
            }
        });

        showHostedContentUserLabelsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thyngSettingsManager.saveShowHostedContentLabelsSetting(isChecked);
                changeSwitchTrackColor(showHostedContentUserLabelsSwitch, isChecked);
            }
        });

        // Both link handlers build the same kind of Intent and differ only in the string resources
        // put under "title_key" and "url_key".
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity() is used as the Intent's context, so this only works while the
                // fragment is attached.
                Intent i = new Intent(getActivity(), ViewSiteActivity.class);
                i.putExtra("title_key", getString(R.string.privacy_title));
                i.putExtra("url_key", getResources().getString(R.string.privacy_policy_url));
                startActivity(i);
            }
        });

        termsOfService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), ViewSiteActivity.class);
                i.putExtra("title_key", getString(R.string.terms_of_service));
                i.putExtra("url_key", getResources().getString(R.string.terms_of_service_url));
                startActivity(i);
            }
        });

    }

    /**
     * Checked tints the track light gray and unchecked tints it black. SRC_IN draws the tint where
     * the track drawable is.
     */
    private void changeSwitchTrackColor(Switch settingSwitch, boolean isChecked) {
        if (isChecked){
            // getContext() supplies the colour lookup, so this needs an attached fragment;
            // onCreateView and the listeners run while attached.
            settingSwitch.getTrackDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.light_gray), PorterDuff.Mode.SRC_IN);
        } else {
            settingSwitch.getTrackDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.black), PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Moves the stored values into the switches and colours their tracks. Because the listeners are
     * already attached, a changed switch also saves its value again.
     */
    private void setSavedSettings(){
        boolean flag;

        // The four blocks follow one pattern: read the stored value, set the switch (which may
        // fire its listener), then colour the track directly for the case where the switch state
        // did not change.
        flag = thyngSettingsManager.getGlobalHostedContentSetting();
        globallyHostedContentSwitch.setChecked(flag);
        changeSwitchTrackColor(globallyHostedContentSwitch, flag);

        flag = thyngSettingsManager.getOtherUsersHostedContentSetting();
        otherUsersHostedContentSwitch.setChecked(flag);
        changeSwitchTrackColor(otherUsersHostedContentSwitch, flag);

        flag = thyngSettingsManager.getMyHostedContentSetting();
        myHostedContentSwitch.setChecked(flag);
        changeSwitchTrackColor(myHostedContentSwitch, flag);

        flag = thyngSettingsManager.getShowHostedContentLabelsSetting();
        showHostedContentUserLabelsSwitch.setChecked(flag);
        changeSwitchTrackColor(showHostedContentUserLabelsSwitch, flag);

    }



}
