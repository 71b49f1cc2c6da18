/*
 * Shows a message dialog with an optional title and text and a single Close button. The static
 * showDialog closes any earlier dialog, copies title and text into a new fragment and shows it.
 * onCreateView puts them into the layout and records the Dialog in a static handle, which
 * dismissDialog and cancelDialog use and onDismiss clears. No caller callback is attached, so a
 * cancel reaches only the empty cancelListener.
 */
package com.dradetra.magictags.surfaces.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dradetra.magictags.R;

import timber.log.Timber;

public class ThyngMessageDialog extends DialogFragment {

    public static final String TAG = ThyngMessageDialog.class.getSimpleName();

    private static Dialog messageDialog;

            /**
             * On a 1080 x 1920 screen these fractions give a 756 x 960 pixel dialog, centered by
             * onStart.
             */
            public static final float DIALOG_WIDTH_PERCENTAGE = .7f;
             public static final float DIALOG_HEIGHT_PERCENTAGE = .5f;

    private TextView dialogTitle;
    private TextView dialogMessage;
    private Button closeButton;


         private String msgText =null;
    private String msgTitle = null;

    private View rootView;

        public interface MessageDialogCallback {
                 void onShowSuccessDialog(String title,String msg);
                 void onShowFailureDialog( String title, String msg);
        }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.message_dialog, container);

        dialogTitle = rootView.findViewById(R.id.message_title);
        dialogMessage = rootView.findViewById(R.id.msg_text);
        closeButton = rootView.findViewById(R.id.close_button);

        closeButton.setOnClickListener(dialogOnClickListener);

        msgTitle = getDialogTitle();
        msgText = getDialogMessage();




        // Null title or text leaves the layout's default text, as with the activity overload of
        // showDialog.
        if(msgTitle != null ) {
                dialogTitle.setText(msgTitle);
        }
        if(msgText != null) {
            dialogMessage.setText(msgText);
        }


        messageDialog = getDialog();
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A zero dim amount leaves the screen behind the dialog undarkened.
        getDialog().getWindow().setDimAmount(0.0f);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        int dialogWidth =  (int)(getResources().getDisplayMetrics().widthPixels * DIALOG_WIDTH_PERCENTAGE);
        int dialogHeight = (int)(getResources().getDisplayMetrics().heightPixels * DIALOG_HEIGHT_PERCENTAGE);

        getDialog().getWindow().setGravity(Gravity.CENTER);
              getDialog().getWindow().setLayout(dialogWidth, dialogHeight);

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The listener has an empty body, so a cancel has no effect beyond closing the dialog.
        cancelListener.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // However the dialog closed, the static handle lets go of it.
        if (messageDialog == dialog) {
            messageDialog = null;
        }
    }

    View.OnClickListener dialogOnClickListener = new View.OnClickListener() {



        @Override
        public void onClick(View view) {
            if (view != null) {
                switch (view.getId()) {

                    case R.id.close_button :
                        // Close goes through cancel rather than dismiss, so it takes the same
                        // onCancel path as Back or an outside touch.
                        cancelDialog();
                        break;
                    default :
                        break;
                }
            }
        }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {


        @Override
        public void onCancel(DialogInterface dialog) {


        }
    };

    private void setDialogMessage(String msgText) {
            this.msgText = msgText;
    }

    private String getDialogMessage() {
        return msgText;
    }

    private void setDialogTitle(String msgTitle) {
        this.msgTitle = msgTitle;
    }

    private String getDialogTitle() {
        return msgTitle;
    }



    /**
     * Opens with no title or text, so the layout's default texts are shown.
     */
    public static void showDialog(final AppCompatActivity activityContext) {
                 if(activityContext != null && activityContext instanceof AppCompatActivity) {
                     showDialog(activityContext.getSupportFragmentManager(), null, null);
                 }
    }

    public static void showDialog(FragmentManager fragmentManager, String msgTitle, String msgText) {

        if (fragmentManager == null) {
            return;
        }



        // Closes any dialog held by the static handle before a new one is created.
        ThyngMessageDialog.dismissDialog();
        try {
            ThyngMessageDialog dialogFragment = new ThyngMessageDialog();
            if(msgTitle != null) {
                dialogFragment.setDialogTitle(msgTitle);
            }
            if(msgText != null) {
                dialogFragment.setDialogMessage(msgText);
            }

            // If show throws IllegalStateException, the error is logged and no dialog appears.
            dialogFragment.show(fragmentManager, TAG);
        } catch (IllegalStateException e) {
            Timber.e(e, "Unable to display network connection dialog!");
        }
    }



    public static void dismissDialog() {
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
            messageDialog = null;
        }
    }

    /**
     * Unlike dismissDialog, this runs onCancel before the dialog closes.
     */
    public static void cancelDialog() {
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.cancel();
            messageDialog = null;
        }
    }
}
