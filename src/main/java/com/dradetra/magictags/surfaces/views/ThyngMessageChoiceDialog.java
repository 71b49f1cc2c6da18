/*
 * Shows a message dialog with an optional title and text and two buttons, Continue and Cancel,
 * that report through a MessageChoiceDialogCallback. The static showDialog closes any earlier
 * dialog, copies title, text and callback into a new fragment's fields and shows it. onCreateView
 * writes those fields into the layout and records the Dialog in a static handle. Any cancel runs
 * onCancel, which calls the empty cancelListener and then the callback's onCancel, and onDismiss
 * clears the handle.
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

public class ThyngMessageChoiceDialog extends DialogFragment {

    public static final String TAG = ThyngMessageChoiceDialog.class.getSimpleName();

    private static Dialog messageChoiceDialog;

        /**
         * On a 1080 x 1920 screen these fractions give an 864 x 960 pixel dialog, centered by
         * onStart.
         */
        public static final float DIALOG_WIDTH_PERCENTAGE = .8f;
        public static final float DIALOG_HEIGHT_PERCENTAGE = .5f;

        private TextView dialogTitle;
    private TextView dialogMessage;
    private Button continueButton;
    private Button cancelButton;


        /**
         * A null value leaves the layout's own text in place, because onCreateView skips setText
         * for nulls.
         */
        private String msgText =null;
    private String msgTitle = null;

    private View rootView;

        /**
         * onContinue is called only by the Continue button. onCancel is called on every cancel,
         * but not on a plain dismiss through dismissDialog.
         */
        public interface MessageChoiceDialogCallback {
            void onContinue();
            void onCancel();
        }

        private MessageChoiceDialogCallback messageChoiceDialogCallback = null;

        @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

            rootView = inflater.inflate(R.layout.message_choice_dialog, container);

            dialogTitle = rootView.findViewById(R.id.message_title);
        dialogMessage = rootView.findViewById(R.id.msg_text);
        continueButton = rootView.findViewById(R.id.continue_button);
        cancelButton = rootView.findViewById(R.id.cancel_button);




        continueButton.setOnClickListener(dialogOnClickListener);
        cancelButton.setOnClickListener(dialogOnClickListener);
            // These getters read the fields that showDialog filled before show, so the values are
            // already in place when this runs.
            msgTitle = getDialogTitle();
            msgText = getDialogMessage();

               if(msgTitle != null ) {
                   dialogTitle.setText(msgTitle);
               }
                if(msgText != null) {
                    dialogMessage.setText(msgText);
                }


            messageChoiceDialog = getDialog();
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
        // Cancel, Back and an outside touch all end here, and the caller's callback learns of it.
        cancelListener.onCancel(dialog);
        if (messageChoiceDialogCallback != null) {
            messageChoiceDialogCallback.onCancel();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // However the dialog closed, the static handle lets go of it.
        if (messageChoiceDialog == dialog) {
            messageChoiceDialog = null;
        }
    }

    View.OnClickListener dialogOnClickListener = new View.OnClickListener() {



        @Override
        public void onClick(View view) {
            if (view != null) {
                switch (view.getId()) {
                    case R.id.continue_button :
                        // Without a callback, as in showDialog(AppCompatActivity), this does
                        // nothing. The dialog stays open after onContinue.
                        if (messageChoiceDialogCallback != null) {
                            messageChoiceDialogCallback.onContinue();
                        }
                           break;
                    case R.id.cancel_button :

                        // Cancel closes through the static handle; onCancel then calls the
                        // callback's onCancel.
                        cancelDialog();

                        break;
                    default :
                        break;
                }
            }
        }
    };

        /**
         * Has an empty body. onCancel calls it before the callback.
         */
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {


        @Override
        public void onCancel(DialogInterface dialog) {


        }
    };

    /**
     * The setters are private and are called only from the static showDialog, before show.
     */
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

    private void setMessageChoiceDialogCallback(MessageChoiceDialogCallback messageChoiceDialogCallback) {

                this.messageChoiceDialogCallback = messageChoiceDialogCallback;
    }

    private MessageChoiceDialogCallback getMessageChoiceDialogCallback(){
            return messageChoiceDialogCallback;
    }

    /**
     * Opens with no title, text or callback, so the layout's default texts appear.
     */
    public static void showDialog(final AppCompatActivity activityContext) {
                 if(activityContext != null && activityContext instanceof AppCompatActivity) {
                     showDialog(activityContext.getSupportFragmentManager(), null, null, null);
                 }
    }

    public static void showDialog(FragmentManager fragmentManager, String msgTitle, String msgText,  MessageChoiceDialogCallback messageChoiceDialogCallback) {

        if (fragmentManager == null) {
            return;
        }



        // Closes any dialog held by the static handle first, so only the newest dialog stays open
        // through it.
        ThyngMessageChoiceDialog.dismissDialog();
        try {
            ThyngMessageChoiceDialog dialogFragment = new ThyngMessageChoiceDialog();
            if(msgTitle != null) {
                dialogFragment.setDialogTitle(msgTitle);
            }
            if(msgText != null) {
                dialogFragment.setDialogMessage(msgText);
            }

           if(messageChoiceDialogCallback != null) {
               dialogFragment.setMessageChoiceDialogCallback(messageChoiceDialogCallback);
           }
            // If show throws IllegalStateException, for example after the activity has saved its
            // state, the error is logged and no dialog appears.
            dialogFragment.show(fragmentManager, TAG);
        } catch (IllegalStateException e) {
            Timber.e(e, "Unable to display network connection dialog!");
        }
    }



    public static void dismissDialog() {
        if (messageChoiceDialog != null && messageChoiceDialog.isShowing()) {
            messageChoiceDialog.dismiss();
            messageChoiceDialog = null;
        }
    }

    /**
     * Goes through Dialog.cancel rather than dismiss, so onCancel runs and the callback's onCancel
     * is called.
     */
    public static void cancelDialog() {
        if (messageChoiceDialog != null && messageChoiceDialog.isShowing()) {
            messageChoiceDialog.cancel();
            messageChoiceDialog = null;
        }
    }
}
