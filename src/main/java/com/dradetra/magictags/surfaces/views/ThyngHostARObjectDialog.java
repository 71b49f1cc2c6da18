/*
 * Shows a dialog that lets the user share, unshare or delete either one selected AR object or all
 * objects, and passes each choice to a HostARObjectDialogCallback given at show time. The static
 * showDialog methods store the FragmentManager in a static field, close any dialog still showing,
 * then build and show a new instance. onCreateView keeps the underlying Dialog in a static field,
 * which lets the static dismissDialog and cancelDialog close the current dialog. Both unshare
 * actions first open a ThyngMessageChoiceDialog confirmation, and only its continue path notifies
 * the callback. Cancelling, by button or by the system, reaches onCancel and then the callback's
 * onCancel.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradetra.magictags.R;
import com.dradetra.magictags.surfaces.hosting.WorldOSHostedObjectManager;
import com.dradetra.magictags.surfaces.mesh.ThyngARObject;

import timber.log.Timber;

public class ThyngHostARObjectDialog extends DialogFragment {
    public static final String TAG = ThyngHostARObjectDialog.class.getSimpleName();
    /**
     * Shared by all instances and replaced on every showDialog call that gets a non-null manager;
     * the unshare confirmations are shown with it.
     */
    private static FragmentManager fragmentManager;
    /**
     * Holds the Dialog of the most recently created view, so the static dismiss and cancel methods
     * can reach it; both set it back to null after closing.
     */
    private static Dialog hostDialog;

    private WorldOSHostedObjectManager worldOSHostedObjectManager;
    /**
     * Stays null when the dialog is shown without an object, as the activity overload does, and is
     * passed unchanged to the single-object callbacks.
     */
    private ThyngARObject selectedARObject;
    private HostARObjectDialogCallback hostARObjectCallback;
    private TextView dialogShare;
    private TextView dialogShareAll;
    private TextView dialogDelete;
    private TextView dialogDeleteAll;
    private TextView dialogUnShare;
    private TextView dialogUnShareAll;
    private TextView dialogCancel;
    private View dialogCloseButton;
    private View loadingSpinner;
    private final String TRACKER_SCREEN_NAME = "ThyngHostARObjectView";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_host_objects, container);
        worldOSHostedObjectManager = WorldOSHostedObjectManager.getInstance();

        dialogShare = rootView.findViewById(R.id.dialog_share_object);
        dialogShareAll = rootView.findViewById(R.id.dialog_share_all_objects);
        dialogUnShare = rootView.findViewById(R.id.dialog_unshare_object);
        dialogUnShareAll = rootView.findViewById(R.id.dialog_unshare_all_objects);
        dialogDelete = rootView.findViewById(R.id.dialog_delete_object);
        dialogDeleteAll = rootView.findViewById(R.id.dialog_delete_all_objects);
        dialogCancel = rootView.findViewById(R.id.dialog_cancel);
        dialogCloseButton = rootView.findViewById(R.id.dialog_close);

        dialogShare.setOnClickListener(dialogOnClickListener);
        dialogShareAll.setOnClickListener(dialogOnClickListener);
        dialogUnShare.setOnClickListener(dialogOnClickListener);
        dialogUnShareAll.setOnClickListener(dialogOnClickListener);
        dialogDeleteAll.setOnClickListener(dialogOnClickListener);
        dialogDelete.setOnClickListener(dialogOnClickListener);
        dialogCancel.setOnClickListener(dialogOnClickListener);
        dialogCloseButton.setOnClickListener(dialogOnClickListener);

        // The unshare buttons are enabled only when the manager exists and reports hosted objects
        // in the scene; the share and delete buttons keep their layout state.
        if (worldOSHostedObjectManager != null && worldOSHostedObjectManager.hasHostedObjectsInScene()) {
            dialogUnShare.setEnabled(true);
            dialogUnShareAll.setEnabled(true);
        } else {
            dialogUnShare.setEnabled(false);
            dialogUnShareAll.setEnabled(false);
        }

        // The dialog is stored before returning so the static close methods can find it; a
        // transparent background and zero dim keep the scene behind fully visible.
        hostDialog = getDialog();
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setDimAmount(0.0f);
        return rootView;
    }

    /**
     * Close and cancel both go through cancelDialog, so the callback's onCancel fires. Share and
     * delete act only when a callback is set; otherwise the tap does nothing and the dialog stays
     * open.
     */
    View.OnClickListener dialogOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view != null) {
                switch (view.getId()) {
                    case R.id.dialog_close:
                    case R.id.dialog_cancel:
                        cancelDialog();
                        break;
                    case R.id.dialog_share_object:
                        if (hostARObjectCallback != null) {
                            hostARObjectCallback.onShareObject(selectedARObject);
                            dismissDialog();
                        }
                        break;
                    case R.id.dialog_share_all_objects:
                        if (hostARObjectCallback != null) {
                            hostARObjectCallback.onShareAllObjects();
                            dismissDialog();
                        }
                        break;
                    // No callback check happens here; the confirmation's onContinue checks for the
                    // callback after the user agrees.
                    case R.id.dialog_unshare_object:
                        // Ask for confirmation before unsharing
                        ThyngMessageChoiceDialog.showDialog(fragmentManager, "Unshare Object", "Unsharing object will no longer be viewable by others.  Still Unshare selected object?", messageSingleObjectChoiceDialogCallback);
                        break;
                    case R.id.dialog_unshare_all_objects:
                        // Ask for confirmation before unsharing
                        ThyngMessageChoiceDialog.showDialog(fragmentManager, "Unshare All Objects", "Unsharing objects will no longer be viewable by others.  Still Unshare all your objects?", messageAllObjectsChoiceDialogCallback);
                        break;
                    case R.id.dialog_delete_object:
                        if (hostARObjectCallback != null) {
                            hostARObjectCallback.onDeleteObject(selectedARObject);
                            dismissDialog();
                        }
                        break;
                    case R.id.dialog_delete_all_objects:
                        if (hostARObjectCallback != null) {
                            hostARObjectCallback.onDeleteAllObjects();
                            dismissDialog();
                        }
                        break;
                }
            }
        }
    };

    /**
     * On continue, the confirmation is closed first and then the callback is notified; without a
     * callback, this dialog stays open. Cancel closes only the confirmation and leaves this dialog
     * showing.
     */
    public ThyngMessageChoiceDialog.MessageChoiceDialogCallback messageSingleObjectChoiceDialogCallback = new ThyngMessageChoiceDialog.MessageChoiceDialogCallback() {
        @Override
        public void onContinue() {
            ThyngMessageChoiceDialog.dismissDialog();

            if (hostARObjectCallback != null) {
                hostARObjectCallback.onUnShareObject(selectedARObject);
                dismissDialog();
            }
        }

        @Override
        public void onCancel() {
            ThyngMessageChoiceDialog.dismissDialog();
        }
    };

    /**
     * Same flow as the single-object confirmation, but it calls onUnShareAllObjects, which takes
     * no object.
     */
    public ThyngMessageChoiceDialog.MessageChoiceDialogCallback messageAllObjectsChoiceDialogCallback = new ThyngMessageChoiceDialog.MessageChoiceDialogCallback() {
        @Override
        public void onContinue() {
            ThyngMessageChoiceDialog.dismissDialog();

            if (hostARObjectCallback != null) {
                hostARObjectCallback.onUnShareAllObjects();
                dismissDialog();
            }
        }

        @Override
        public void onCancel() {
            ThyngMessageChoiceDialog.dismissDialog();
        }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            if (hostARObjectCallback != null) {
                hostARObjectCallback.onCancel();
            }
        }
    };

    /**
     * Runs when the dialog is cancelled, either through cancelDialog or by the system, and
     * forwards to the callback. Closing through dismissDialog is not a cancel, so it never reaches
     * this method.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        cancelListener.onCancel(dialog);

    }

    public ThyngARObject getSelectedARObject() {
        return selectedARObject;
    }

    public void setSelectedARObject(ThyngARObject selectedARObject) {
        this.selectedARObject = selectedARObject;
    }

    public HostARObjectDialogCallback getHostARObjectCallback() {
        return hostARObjectCallback;
    }

    public void setHostARObjectCallback(HostARObjectDialogCallback hostARObjectCallback) {
        this.hostARObjectCallback = hostARObjectCallback;
    }

    public interface HostARObjectDialogCallback {
        void onShareObject(ThyngARObject selectedARObject);

        void onShareAllObjects();

        void onUnShareObject(ThyngARObject selectedARObject);

        void onUnShareAllObjects();

        void onDeleteObject(ThyngARObject selectedARObject);

        void onDeleteAllObjects();

        void onCancel();
    }

    /**
     * Shows the dialog with no object and no callback, so its share and delete taps do nothing.
     */
    public static void showDialog(AppCompatActivity activityContext) {

        if (activityContext != null && activityContext instanceof AppCompatActivity) {
            ThyngHostARObjectDialog.showDialog(activityContext.getSupportFragmentManager(), null);
        }
    }

    public static void showDialog(FragmentManager fragmentManager, ThyngARObject arObject) {
        showDialog(fragmentManager, arObject, null);
    }

    /**
     * The steps run in this order: store the manager, close the previous dialog, then create,
     * configure and show the new one. The new dialog's hostDialog is set only later, in
     * onCreateView.
     */
    public static void showDialog(FragmentManager fragManager, ThyngARObject arObject, HostARObjectDialogCallback hostARObjectCallback) {
        if (fragManager != null) {
            fragmentManager = fragManager;
            // Only the dialog currently held in hostDialog is closed, so at most one dialog
            // tracked this way stays open.
            ThyngHostARObjectDialog.dismissDialog();

            try {
                ThyngHostARObjectDialog dialogFragment = new ThyngHostARObjectDialog();

                if (arObject != null) {
                    dialogFragment.setSelectedARObject(arObject);
                }
                if (hostARObjectCallback != null) {
                    dialogFragment.setHostARObjectCallback(hostARObjectCallback);
                }

                dialogFragment.show(fragmentManager, ThyngHostARObjectDialog.TAG);
            } catch (IllegalStateException stateException) {
                Timber.e(stateException, "Unable to display network connection dialog!");
            }
        }
    }

    public static void dismissDialog() {
        // The method acts only on a dialog that exists and is showing; a held dialog that is not
        // showing keeps its reference. Dismissing does not call the callback's onCancel.
        if (hostDialog != null && hostDialog.isShowing()) {
            hostDialog.dismiss();
            hostDialog = null;
        }
    }

    public static void cancelDialog() {
        if (hostDialog != null && hostDialog.isShowing()) {
            // cancel() reaches this fragment's onCancel, which notifies the callback, before the
            // reference is cleared.
            hostDialog.cancel();
            hostDialog = null;
        }
    }
}
