/*
 * Shows a transparent, undimmed dialog that offers cloud actions for AR objects: create or delete
 * a link, host the selected object or all objects, and remove the selected object or all objects.
 * The static showDialog records the fragment manager, closes any dialog still tracked, and builds
 * a fresh fragment carrying the selected object and the CloudOptionDialogCallback. onCreateView
 * wires every button to one click listener and enables buttons from singleton manager state. It
 * also asks DeepLinkObjectManager whether the user has a session link, and the reply toggles
 * delete-link. Most actions forward to the callback and close the dialog, but both removals wait
 * for a ThyngMessageChoiceDialog confirmation. The static hostDialog and fragmentManager are
 * shared by all instances, so only the most recent dialog is tracked.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradetra.magictags.R;
import com.dradetra.magictags.application.AnalyticsApplication;
import com.dradetra.magictags.application.ThyngAccountManager;
import com.dradetra.magictags.application.api.models.ThyngSurfaceObjectData;
import com.dradetra.magictags.application.data.SessionReplays;
import com.dradetra.magictags.surfaces.DeepLinkObjectManager;
import com.dradetra.magictags.surfaces.ThyngARObjectManager;
import com.dradetra.magictags.surfaces.hosting.WorldOSHostedObjectManager;
import com.dradetra.magictags.surfaces.mesh.ThyngARObject;
import com.dradetra.magictags.views.alerts.SnackAlert;

import timber.log.Timber;

public class ThyngSurfaceCloudOptionDialog extends DialogFragment {
    public static final String TAG = ThyngSurfaceCloudOptionDialog.class.getSimpleName();
    private final String TRACKER_SCREEN_NAME = "ThyngHostARObjectView";

    private TextView dialogCreateLink, dialogDeleteLink, dialogHostSelectedObject, dialogHostAll, dialogRemoveSelected, dialogRemoveAll, dialogCancel, dialogTitle;
    private View dialogCloseButton;
    private View rootView;
    private View loadingSpinner;
    /**
     * Dialog of the most recently created view, kept static so the static dismissDialog and
     * cancelDialog can close it without an instance; it is cleared by those methods and by
     * onDismiss.
     */
    private static Dialog hostDialog;
    /**
     * Set only by showDialog with a non-null manager; the removal confirmations are shown through
     * it.
     */
    private static FragmentManager fragmentManager;
    private CloudOptionDialogCallback cloudOptionCallback;
    /**
     * Set before showing through setSelectedARObject; null means nothing is selected, which makes
     * host-selected and remove-selected show an error snack instead of acting.
     */
    private ThyngARObject selectedARObject;
    private DeepLinkObjectManager deepLinkObjectManager;
    private WorldOSHostedObjectManager worldOSHostedObjectManager;
    private ThyngARObjectManager thyngARObjectManager;
    private ThyngAccountManager accountManager;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_cloud_options, container);

        // Managers are fetched again on each view creation; the null checks below treat a missing
        // manager as "feature off" and leave the related buttons disabled.
        deepLinkObjectManager = DeepLinkObjectManager.getInstance();
        worldOSHostedObjectManager = WorldOSHostedObjectManager.getInstance();
        thyngARObjectManager = ThyngARObjectManager.getInstance();
        accountManager = AnalyticsApplication.getAccountManager();

        dialogCreateLink = rootView.findViewById(R.id.dialog_create_link);
        dialogHostSelectedObject = rootView.findViewById(R.id.dialog_host_selected_object);
        dialogHostAll = rootView.findViewById(R.id.dialog_host_all_objects);
        dialogRemoveSelected = rootView.findViewById(R.id.dialog_remove_selected_object);
        dialogRemoveAll = rootView.findViewById(R.id.dialog_remove_all_objects);
        dialogCancel = rootView.findViewById(R.id.dialog_cancel);
        dialogCloseButton = rootView.findViewById(R.id.dialog_close);
        dialogDeleteLink = rootView.findViewById(R.id.dialog_delete_link);
        dialogTitle = rootView.findViewById(R.id.cloud_dialog_title);


        dialogCreateLink.setOnClickListener(dialogOnClickListener);
        dialogHostSelectedObject.setOnClickListener(dialogOnClickListener);
        dialogHostAll.setOnClickListener(dialogOnClickListener);
        dialogRemoveSelected.setOnClickListener(dialogOnClickListener);
        dialogRemoveAll.setOnClickListener(dialogOnClickListener);
        dialogCancel.setOnClickListener(dialogOnClickListener);
        dialogCloseButton.setOnClickListener(dialogOnClickListener);
        dialogDeleteLink.setOnClickListener(dialogOnClickListener);

        // getSelectedARObject returns this same field, so this only re-reads the object passed in
        // before show.
        selectedARObject = getSelectedARObject();

        if (selectedARObject != null) {
            ThyngSurfaceObjectData objectData = selectedARObject.getObjectData();

            // TextUtils.isEmpty is true for both null and "", so the layout's default title stays
            // unless a description exists; objectData itself is used without a null check.
            if (!TextUtils.isEmpty(objectData.getObjectDescription())) {
                dialogTitle.setText(objectData.getObjectDescription());
            }
        }

        // This is only the initial state; the deepLinkCallBack reply started below may overwrite
        // it.
        if (deepLinkObjectManager != null && deepLinkObjectManager.getDeepLinkUrlHasBeenCreated()) {
            dialogDeleteLink.setEnabled(true);
        } else {
            dialogDeleteLink.setEnabled(false);
        }

        // Both removal buttons depend on the same flag: with no hosted objects in the scene,
        // neither can be pressed.
        if (worldOSHostedObjectManager != null && worldOSHostedObjectManager.hasHostedObjectsInScene()) {
            dialogRemoveSelected.setEnabled(true);
            dialogRemoveAll.setEnabled(true);
        } else {
            dialogRemoveSelected.setEnabled(false);
            dialogRemoveAll.setEnabled(false);
        }

        // Runs after the flag-based enabling above, so the manager's reply wins over the cached
        // flag.
        checkIfUserHadCreatedASessionLink();

        // getDialog is used without a null check, so this fragment must be shown as a dialog, as
        // showDialog does.
        hostDialog = getDialog();

        // A transparent window background and zero dim mean only the layout's own drawing shows,
        // and the scene behind is not darkened.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setDimAmount(0.0f);

        return rootView;
    }

    /**
     * One listener serves all eight views and dispatches by view id; ids outside the switch are
     * ignored.
     */
    View.OnClickListener dialogOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v != null) {
                switch (v.getId()) {
                    // Close and cancel go through Dialog.cancel, which reaches onCancel and so the
                    // callback's onCancel; action branches use dismissDialog, which does not.
                    case R.id.dialog_close:
                    case R.id.dialog_cancel:
                        cancelDialog();
                        break;
                    // Both a callback and a selection are required; if either is missing the same
                    // "select an object" snack appears, even when only the callback is absent.
                    case R.id.dialog_host_selected_object:
                        // Host currently selected object
                        if (cloudOptionCallback != null && selectedARObject != null) {
                            cloudOptionCallback.onHostSelectedObject(selectedARObject);
                            dismissDialog();
                        } else {
                            SnackAlert.showError(rootView,
                                    "Please Select an Object");
                        }
                        break;
                    case R.id.dialog_remove_selected_object:
                        // Remove currently selected object
                        if (selectedARObject != null) {
                            // Nothing is removed here; removal happens only in
                            // messageSingleObjectChoiceDialogCallback.onContinue after the user
                            // confirms.
                            ThyngMessageChoiceDialog.showDialog(fragmentManager,
                                    "Object Removal",
                                    "Removed object will no longer be shared.  Still remove selected object?",
                                    messageSingleObjectChoiceDialogCallback);
                        } else {
                            SnackAlert.showError(rootView,
                                    "Please Select an Object");
                        }
                        break;
                    case R.id.dialog_host_all_objects:
                        // Host all loaded objects
                        if (cloudOptionCallback != null) {
                            cloudOptionCallback.onHostAllObjects();
                            dismissDialog();
                        }
                        break;
                    case R.id.dialog_remove_all_objects:
                        // Remove all objects
                        ThyngMessageChoiceDialog.showDialog(fragmentManager,
                                "Object Removal",
                                "Removed objects will no longer be shared.  Still remove all your objects?",
                                messageAllObjectsChoiceDialogCallback);
                        break;

                    case R.id.dialog_create_link:
                        if (cloudOptionCallback != null) {
                            cloudOptionCallback.onCreateLink();
                            dismissDialog();
                        }
                        break;
                    case R.id.dialog_delete_link:
                        if (cloudOptionCallback != null) {
                            //delete link
                            cloudOptionCallback.onDeleteLink();
                            dismissDialog();
                        }
                        break;
                }
            }
        }
    };

    /**
     * Confirm closes the confirmation, forwards the selected object, then closes this dialog even
     * when no callback is set; Cancel closes only the confirmation and leaves this dialog open.
     */
    public ThyngMessageChoiceDialog.MessageChoiceDialogCallback messageSingleObjectChoiceDialogCallback = new ThyngMessageChoiceDialog.MessageChoiceDialogCallback() {
        @Override
        public void onContinue() {
            ThyngMessageChoiceDialog.dismissDialog();
            if (cloudOptionCallback != null) {
                cloudOptionCallback.onRemoveSelectedObject(selectedARObject);
            }
            dismissDialog();
        }

        @Override
        public void onCancel() {
            ThyngMessageChoiceDialog.dismissDialog();
        }
    };

    /**
     * Same flow as the single-object handler, forwarding onRemoveAllObjects instead.
     */
    public ThyngMessageChoiceDialog.MessageChoiceDialogCallback messageAllObjectsChoiceDialogCallback = new ThyngMessageChoiceDialog.MessageChoiceDialogCallback() {
        @Override
        public void onContinue() {
            ThyngMessageChoiceDialog.dismissDialog();
            if (cloudOptionCallback != null) {
                cloudOptionCallback.onRemoveAllObjects();
            }
            dismissDialog();
        }

        @Override
        public void onCancel() {
            ThyngMessageChoiceDialog.dismissDialog();
        }
    };

    /**
     * Only onUserHasSessionLinkCreated acts; it writes to dialogDeleteLink, which onCreateView
     * assigns before starting the check.
     */
    DeepLinkObjectManager.DeepLinkCallBack deepLinkCallBack = new DeepLinkObjectManager.DeepLinkCallBack() {
        @Override
        public void onDisplayMsg(String message) {

        }

        @Override
        public void onDisplayErrorMsg(String errorMsg) {

        }

        @Override
        public void onUserHasWorldObjects(boolean userHaSessionLinks) {

        }

        @Override
        public void onUserHasSessionLinkCreated(boolean userHasLinkCreated) {
            dialogDeleteLink.setEnabled(userHasLinkCreated);
        }

        @Override
        public void onVideoReplay(SessionReplays sessionReplay) {

        }
    };

    /**
     * Bridges dialog cancellation to the callback's onCancel; it is invoked from the onCancel
     * override below.
     */
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (cloudOptionCallback != null) {
                cloudOptionCallback.onCancel();
            }
        }
    };

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        cancelListener.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // However the dialog closed, the static reference lets go of it.
        if (hostDialog == dialog) {
            hostDialog = null;
        }
    }

    public ThyngARObject getSelectedARObject() {
        return selectedARObject;
    }

    public void setSelectedARObject(ThyngARObject selectedARObject) {
        this.selectedARObject = selectedARObject;
    }

    public CloudOptionDialogCallback getCloudOptionCallback() {
        return cloudOptionCallback;
    }

    public void setCloudOptionCallback(CloudOptionDialogCallback dialogCallback) {
        cloudOptionCallback = dialogCallback;
    }

    /**
     * If either manager is missing, no request is made and delete-link keeps its flag-based state.
     */
    private void checkIfUserHadCreatedASessionLink() {
        if (accountManager != null && deepLinkObjectManager != null) {
            deepLinkObjectManager.userHasSessionLinkCreated(accountManager.getCurrentUserGuid(), deepLinkCallBack);
        }
    }

    /**
     * Passes no object and no callback, so selected-object actions report no selection and the
     * other actions forward nothing.
     */
    public static void showDialog(AppCompatActivity context) {
        if (context != null && context instanceof AppCompatActivity) {
            showDialog(context.getSupportFragmentManager(), null);
        }
    }

    public static void showDialog(FragmentManager fragManager, ThyngARObject arObject) {
        showDialog(fragManager, arObject, null);
    }

    /**
     * The static fragmentManager is updated before anything else, any tracked dialog is closed,
     * and a new fragment is built each time; an IllegalStateException from show is logged and the
     * dialog is simply not shown.
     */
    public static void showDialog(FragmentManager fragManager, ThyngARObject arObject, CloudOptionDialogCallback callback) {
        if (fragManager != null) {
            fragmentManager = fragManager;

            dismissDialog();

            try {
                ThyngSurfaceCloudOptionDialog dialogFragment = new ThyngSurfaceCloudOptionDialog();

                if (arObject != null) {
                    dialogFragment.setSelectedARObject(arObject);
                }

                if (callback != null) {
                    dialogFragment.setCloudOptionCallback(callback);
                }


                dialogFragment.show(fragManager, TAG);
            } catch (IllegalStateException e) {
                Timber.e(e, "Unable to display network connection dialog!");
            }
        }
    }

    /**
     * Acts only on a tracked dialog that is showing; it closes through dismiss, so the callback's
     * onCancel is not called.
     */
    public static void dismissDialog() {
        if (hostDialog != null) {
            if (hostDialog.isShowing()) {
                hostDialog.dismiss();
                // Cleared here, and by onDismiss when the dialog closed another way.
                hostDialog = null;
            }
        }
    }

    /**
     * Dialog.cancel triggers onCancel, which forwards to the callback's onCancel, and then
     * onDismiss.
     */
    public static void cancelDialog() {
        if (hostDialog != null) {
            if (hostDialog.isShowing()) {
                hostDialog.cancel();
                hostDialog = null;
            }
        }
    }

    /**
     * onCancel is called only on cancellation; the other methods follow a button press or a
     * confirmation, after which this dialog is dismissed.
     */
    public interface CloudOptionDialogCallback {
        void onCancel();

        void onCreateLink();

        void onDeleteLink();

        void onHostSelectedObject(ThyngARObject selectedObject);

        void onRemoveSelectedObject(ThyngARObject selectedObject);

        void onHostAllObjects();

        void onRemoveAllObjects();
    }

}
