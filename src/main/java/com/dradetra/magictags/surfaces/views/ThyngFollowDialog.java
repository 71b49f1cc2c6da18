/*
 * A dialog fragment that shows a FollowFragment as a child, sized to a share of the screen. A
 * static showDialog dismisses any dialog of this class that is showing and then shows a new one. A
 * static field holds the current Dialog so dismissDialog and the back key can close it, and
 * onDismiss clears it.
 */
package com.dradetra.magictags.surfaces.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dradetra.magictags.R;
import com.dradetra.magictags.fragments.FollowFragment;

import timber.log.Timber;

public class ThyngFollowDialog extends DialogFragment {
    public static final String TAG = ThyngFollowDialog.class.getSimpleName();
    public static final float DIALOG_WIDTH_PERCENTAGE = .95f;  // 95%
    /**
     * On a 1920 px high display the dialog gets (int)(1920 * 0.75) = 1440 px.
     */
    public static final float DIALOG_HEIGHT_PERCENTAGE = .75f;  // 75%

    private static Dialog followDialog;
    private View rootView;
    private FollowFragment followFragment;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The child transaction below is committed asynchronously, so the fragment is placed into
        // follow_dialog_container after this view is returned.
        rootView = inflater.inflate(R.layout.dialog_follow, null, false);

        followFragment = FollowFragment.newInstance();

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.follow_dialog_container, followFragment);
        fragmentTransaction.commit();

        followDialog = getDialog();
        // A tap outside the dialog cancels it, and onDismiss then clears the static reference.
        followDialog.setCanceledOnTouchOutside(true);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Size the dialog as a fraction of the screen.
        int width = (int) (getResources().getDisplayMetrics().widthPixels*DIALOG_WIDTH_PERCENTAGE);
        int height = (int) (getResources().getDisplayMetrics().heightPixels*DIALOG_HEIGHT_PERCENTAGE);
        getDialog().getWindow().setLayout(width, height);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The back key goes through dismissDialog instead of the default cancel, so the static
        // reference is cleared on that path too.
        return new Dialog(getActivity(), getTheme()){
            @Override
            public void onBackPressed() {
                dismissDialog();
            }
        };
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // However the dialog closed, the static reference lets go of it.
        if (followDialog == dialog) {
            followDialog = null;
        }
    }

    public static void showDialog(AppCompatActivity activityContext) {
        if (null != activityContext) {
            showDialog(activityContext.getSupportFragmentManager());
        }
    }

    public static void showDialog(FragmentManager fragmentManager) {
        if (null != fragmentManager) {
            // If dialog is displaying, then dismiss it.
            dismissDialog();

            try {
                ThyngFollowDialog dialogFragment = new ThyngFollowDialog();
                // An IllegalStateException from show, such as one thrown after the activity saved
                // its state, is logged and no dialog appears.
                dialogFragment.show(fragmentManager, TAG);
            } catch (IllegalStateException e) {
                Timber.e(e, "Unable to display Thyng Follow dialog in Surfaces!");
            }
        }
    }

    public static void dismissDialog() {
        if (null != followDialog && followDialog.isShowing()) {
            followDialog.dismiss();
            followDialog = null;
        }
    }
}
