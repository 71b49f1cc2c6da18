/*
 * A dialog fragment that lists hosted surface objects as checkable rows, lets the user mark some
 * or all of them, and hands the marked set to a delete callback. A static showDialog builds a new
 * fragment, gives it the list, an optional cancel listener and the callback, and shows it.
 * onCreateView then finds the views and fills the RecyclerView through
 * ThyngDeleteHostedObjectsAdapter. Row taps reach the inner update listener, which adds to or
 * removes from markedForDeletionSet and sets the Select All and Delete buttons by comparing the
 * set size with the list size. Static fields hold the current fragment and its Dialog so that
 * static dismiss and update calls reach the one on screen.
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
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dradetra.magictags.R;
import com.dradetra.magictags.application.api.models.ThyngSurfaceObjectData;
import com.dradetra.magictags.surfaces.hosting.DeleteRequestedHostedObjectsCallback;
import com.dradetra.magictags.surfaces.hosting.HostedARObjectUpdateListener;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class ThyngDeleteHostedObjectsDialog extends DialogFragment
        implements View.OnClickListener {
    public static final String TAG = ThyngDeleteHostedObjectsDialog.class.getSimpleName();
    /**
     * Applied in onStart: on a 1080 px wide display the dialog gets (int)(1080 * 0.95) = 1026 px.
     */
    public static final float DIALOG_WIDTH_PERCENTAGE = .95f;  // 95%
    /**
     * On a 1920 px high display the dialog gets (int)(1920 * 0.8) = 1536 px.
     */
    public static final float DIALOG_HEIGHT_PERCENTAGE = .8f;  // 80%

  //  TODO: Check how this could impact the previous hosted description dialog,
   // if someone opening the delete hosted objects dialog box and leave it for awhile,
   // then they open the AR and hosted new object, then update the hosted object box?
    private static ThyngDeleteHostedObjectsDialog thyngDeleteHostedObjectsDialog;
    /**
     * Set in onCreateView and cleared by dismissDialog and onDismiss. Whether it is non-null and
     * showing decides if dismissDialog, cancelDialog and updateHostedObjectData do anything.
     */
    private static Dialog hostedObjectsDialog;
    private DialogInterface.OnCancelListener cancelListener;
    private View rootView;
    private TextView deleteTextview;
    private ToggleButton selectAllToggleBtn;
    /**
     * Holds the data objects whose rows are checked. It is a HashSet, so adding the same object
     * again leaves its size unchanged. Its size compared with the list size drives
     * changeButtonState.
     */
    private Set<ThyngSurfaceObjectData> markedForDeletionSet;
    private DeleteRequestedHostedObjectsCallback deleteRequestedHostedObjectsCallback;
    private ThyngDeleteHostedObjectsAdapter deleteHostAdapter;
    private RecyclerView hostedObjectsRecyclerView;
    private View dialogMessageContainer;
    private TextView dialogMessageHeader;
    private TextView dialogMessageBody;
    private View listBackArrow;
    private View backButton;

    /**
     * Set by showDialog before the fragment is shown and replaced by updateDataAndView. A null or
     * empty list means only the empty message is shown.
     */
    private List<ThyngSurfaceObjectData> surfaceObjectDataList;



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.delete_hosted_objects, container);
        LinearLayoutManager layoutManager=new LinearLayoutManager(getContext());
        hostedObjectsRecyclerView = rootView.findViewById(R.id.hosted_objects_list);
        hostedObjectsRecyclerView.setLayoutManager(layoutManager);
        hostedObjectsRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(),layoutManager.getOrientation()));

        selectAllToggleBtn = rootView.findViewById(R.id.select_all_btn);
        // For both buttons, the selected flag is the state the click handler reads: Select All
        // uses it as its on/off state, and Delete acts only while selected.
        selectAllToggleBtn.setSelected(false);
        deleteTextview = rootView.findViewById(R.id.delete_btn);
        deleteTextview.setSelected(false);
        selectAllToggleBtn.setOnClickListener(this);
        deleteTextview.setOnClickListener(this);

        dialogMessageContainer = rootView.findViewById(R.id.dialog_message_container);
        dialogMessageHeader = rootView.findViewById(R.id.dialog_message_header);
        dialogMessageBody = rootView.findViewById(R.id.dialog_message_body);

        listBackArrow = rootView.findViewById(R.id.hosted_objects_dialog_back_arrow);
        listBackArrow.setOnClickListener(backOnClickListener);
        backButton = rootView.findViewById(R.id.hosted_objects_delete_dialog_back);
        backButton.setOnClickListener(backOnClickListener);

        // Saved so the static dismissDialog can reach the window, and the updates this fragment,
        // also when the system re-creates it.
        hostedObjectsDialog = getDialog();
        thyngDeleteHostedObjectsDialog = this;
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Created before displayHostedObjects because the adapter's listener writes to it on every
        // row tap. A re-created view starts with an empty set, which matches the new adapter's
        // rows, since they all start unmarked.
        markedForDeletionSet = new HashSet<>();
        // Needs the RecyclerView and the message views found above, so it must stay after those
        // lookups.
        displayHostedObjects();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Size the dialog as a fraction of the screen.
        int width = (int) (getResources().getDisplayMetrics().widthPixels*DIALOG_WIDTH_PERCENTAGE);
        int height = (int) (getResources().getDisplayMetrics().heightPixels*DIALOG_HEIGHT_PERCENTAGE);
        // Runs after super.onStart, when the dialog's window exists, so the size is applied to the
        // shown window.
        getDialog().getWindow().setLayout(width, height);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (this.cancelListener != null) {
            // Reached when the dialog is cancelled, such as by the back key. The back arrow and
            // back button call dismiss instead, so they do not reach this listener.
            this.cancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // However the dialog closed, the static reference lets go of it.
        if (hostedObjectsDialog == dialog) {
            // Cleared only when the closing dialog is the one stored. If an older dialog closes
            // after a newer one was stored, the newer reference stays.
            hostedObjectsDialog = null;
        }
    }

    public static void showDialog(AppCompatActivity activityContext,
                                  List<ThyngSurfaceObjectData> surfaceObjectDataList,
                                  DeleteRequestedHostedObjectsCallback deleteRequestedHostedObjectsCallback) {
        if (activityContext != null) {
            // An activity that implements OnCancelListener becomes the cancel listener; otherwise
            // the dialog gets none.
            if (activityContext instanceof DialogInterface.OnCancelListener) {
                showDialog(activityContext.getSupportFragmentManager(),
                        (DialogInterface.OnCancelListener)activityContext,
                        surfaceObjectDataList,
                        deleteRequestedHostedObjectsCallback);
            } else {
                showDialog(activityContext.getSupportFragmentManager(), null,
                        surfaceObjectDataList,
                        deleteRequestedHostedObjectsCallback);
            }
        }
    }

    public static void showDialog(FragmentManager fragmentManager,
                                  DialogInterface.OnCancelListener cancelListener,
                                  List<ThyngSurfaceObjectData> surfaceObjectDataList,
                                  DeleteRequestedHostedObjectsCallback deleteRequestedHostedObjectsCallback) {
        if (fragmentManager != null) {
            // Any dialog of this class that is already showing is dismissed first, so at most one
            // is shown through this path.
            dismissDialog();

            try {
                // The static field points at the new fragment now, and onCreateView stores it
                // again when the view is built.
                thyngDeleteHostedObjectsDialog = new ThyngDeleteHostedObjectsDialog();

                if (null != cancelListener) {
                    thyngDeleteHostedObjectsDialog.setCancelListener(cancelListener);
                }

                if (null != surfaceObjectDataList) {
                    thyngDeleteHostedObjectsDialog.setSurfaceObjectDataList(surfaceObjectDataList);
                }

                if (null != deleteRequestedHostedObjectsCallback) {
                    thyngDeleteHostedObjectsDialog.setDeleteRequestedHostedObjectsCallback(deleteRequestedHostedObjectsCallback);
                }

                // show commits a fragment transaction. An IllegalStateException, such as one
                // thrown after the activity saved its state, is logged and no dialog appears.
                thyngDeleteHostedObjectsDialog.show(fragmentManager, TAG);
            } catch (IllegalStateException e) {
                Timber.e(e, "Unable to display network connection dialog!");
            }
        }
    }

    /**
     * Does nothing unless the stored dialog is showing. Nulling here and in onDismiss leaves the
     * field null either way.
     */
    public static void dismissDialog() {
        if (hostedObjectsDialog != null && hostedObjectsDialog.isShowing() ) {
            hostedObjectsDialog.dismiss();
            hostedObjectsDialog = null;
        }
    }

    /**
     * Uses dismiss, not cancel, so the cancel listener is not called on this path.
     */
    public static void cancelDialog () {
        if (hostedObjectsDialog != null && hostedObjectsDialog.isShowing() ) {
            // If the dialog is showing then send it away
            dismissDialog();
        }
    }

    public void setCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    /**
     * The setters run before show, so the values are in place when onCreateView reads them.
     */
    private void setSurfaceObjectDataList(List<ThyngSurfaceObjectData> surfaceObjectDataList) {
        this.surfaceObjectDataList = surfaceObjectDataList;
    }

    private void setDeleteRequestedHostedObjectsCallback (
            DeleteRequestedHostedObjectsCallback deleteRequestedHostedObjectsCallback) {
        this.deleteRequestedHostedObjectsCallback = deleteRequestedHostedObjectsCallback;
    }

    /**
     * Shows or hides the message panel and recolors Select All. The button stays clickable;
     * onClick ignores it through its own list-size check.
     */
    private void showEmptyMessage(boolean show) {
        if (show) {
            dialogMessageHeader.setText(R.string.hosted_objects_dialog_message_header);
            dialogMessageBody.setText(R.string.hosted_objects_dialog_message_detail);
            dialogMessageContainer.setVisibility(View.VISIBLE);
            selectAllToggleBtn.setTextColor(ContextCompat.getColor(getContext(),R.color.hosted_objects_dialog_disabled_btn_color));
        } else {
            dialogMessageContainer.setVisibility(View.GONE);
            dialogMessageHeader.setText(null);
            dialogMessageBody.setText(null);
            selectAllToggleBtn.setTextColor(ContextCompat.getColor(getContext(),R.color.hosted_objects_dialog_enabled_btn_color));
        }
    }

    /**
     * Setting up the {@link RecyclerView} to display each of the hosted objects in a row.
     */
    private void displayHostedObjects() {
        // With a null or empty list no adapter is set and deleteHostAdapter stays unset. The
        // select-all branch checks the list size before it uses the adapter.
        if (surfaceObjectDataList != null && surfaceObjectDataList.size() != 0) {
            showEmptyMessage(false);
            // The adapter gets the inner listener, so each row tap updates markedForDeletionSet
            // here.
            deleteHostAdapter = new ThyngDeleteHostedObjectsAdapter(getContext(), surfaceObjectDataList, hostedARObjectUpdateListener);
            hostedObjectsRecyclerView.setAdapter(deleteHostAdapter);
        }else {
            showEmptyMessage(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.select_all_btn:
                // The state read below is the selected flag, not the checked flag. The
                // ToggleButton flips its own checked flag on click, and changeButtonState keeps
                // the two in step after row taps.
                if (markedForDeletionSet !=null &&
                        surfaceObjectDataList != null && surfaceObjectDataList.size()!=0) {
                    //there are items in the list
                    if (selectAllToggleBtn.isSelected()) {
                        selectAllToggleBtn.setSelected(false);
                        deleteTextview.setSelected(false);
                        // The set is cleared and the adapter marks are reset before
                        // notifyDataSetChanged, so the rebound rows show unchecked.
                        markedForDeletionSet.clear();
                        deleteHostAdapter.markAllSelected(false);
                        deleteHostAdapter.notifyDataSetChanged();
                    }else {
                        selectAllToggleBtn.setSelected(true);
                        deleteTextview.setSelected(true);
                        // This path fills the set directly and sets the buttons itself, without
                        // changeButtonState.
                        updateMarkedForDeletionWhenSelectingAll();
                        deleteHostAdapter.markAllSelected(true);
                        deleteHostAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case R.id.delete_btn:
                // Nothing happens while the set is empty. Otherwise the callback is called only
                // while the Delete button is selected, which changeButtonState and select-all keep
                // true whenever the set has items.
                if (markedForDeletionSet !=null && markedForDeletionSet.size() == 0) {
                    //do nothing since no item is selected yet for deletion

                }else if (deleteTextview.isSelected()) {
                    //one has been selected
                    if (markedForDeletionSet !=null && markedForDeletionSet.size() > 0 ) {
                        deleteSelectedHostedObjects();
                    }

                }
                break;
            default:
                break;
        }
    }

    View.OnClickListener backOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cancelDialog();
        }
    };

    /**
     * The adapter calls onObjectUpdate when a row becomes checked and onObjectRemove when it
     * becomes unchecked. Each call updates the set and then recomputes the buttons.
     */
    HostedARObjectUpdateListener hostedARObjectUpdateListener = new HostedARObjectUpdateListener() {
        @Override
        public void onObjectUpdate(ThyngSurfaceObjectData surfaceObjectData) {
            markedForDeletionSet.add(surfaceObjectData);
            changeButtonState();
        }

        @Override
        public void onObjectRemove(ThyngSurfaceObjectData surfaceObjectData) {
            markedForDeletionSet.remove(surfaceObjectData);
            changeButtonState();
        }

        @Override
        public void onError(String message) {
            // Do I still need a way to provide any  error messages to the user?
        }
    };

    private void updateMarkedForDeletionWhenSelectingAll() {
        if (markedForDeletionSet !=null && surfaceObjectDataList != null && surfaceObjectDataList.size() > 0) {
            // After this the set holds every listed object, matching the adapter's
            // markAllSelected(true) that follows.
            markedForDeletionSet.addAll(surfaceObjectDataList);
        }
    }

    private void deleteSelectedHostedObjects() {
        // The live set is passed, not a copy, so later changes in this dialog show through to the
        // callback. A re-created dialog has no callback, and its Delete does nothing.
        if (deleteRequestedHostedObjectsCallback != null) {
            deleteRequestedHostedObjectsCallback.onDeleteObject(markedForDeletionSet);
        }
    }

    /**
     * Updates the "Select All" and "Delete" buttons from how many of the listed items are marked for deletion.
     */
    private void changeButtonState() {
        // Example with 3 listed items: 1 or 2 marked selects Delete and turns Select All off; 3
        // marked turns both on; 0 turns both off. Both the selected and checked flags of Select
        // All are set so the click handler and the toggle's look agree.
        if (surfaceObjectDataList != null && surfaceObjectDataList.size() !=0) {
            //there are items in the list
            if (markedForDeletionSet != null && markedForDeletionSet.size() > 0 && markedForDeletionSet.size() < surfaceObjectDataList.size()) {
                deleteTextview.setSelected(true);
                selectAllToggleBtn.setSelected(false);
                selectAllToggleBtn.setChecked(false);
            } else if (markedForDeletionSet != null && markedForDeletionSet.size() > 0 && markedForDeletionSet.size() == surfaceObjectDataList.size()) {
                deleteTextview.setSelected(true);
                selectAllToggleBtn.setSelected(true);
                selectAllToggleBtn.setChecked(true);
            } else {
                selectAllToggleBtn.setSelected(false);
                selectAllToggleBtn.setChecked(false);
                deleteTextview.setSelected(false);
            }
        }else {
            // The data list is empty: show the empty message and deselect the delete button.
            showEmptyMessage(true);
            deleteTextview.setSelected(false);
        }
    }
    /**
     * Replaces the data shown by the dialog if it is currently showing.
     * @param objectDataList list of {@link ThyngSurfaceObjectData}
     */
    public static void updateHostedObjectData(List<ThyngSurfaceObjectData> objectDataList) {
        // The update goes to the fragment stored in the static field, and only while its dialog is
        // showing; otherwise the list is not applied anywhere.
        if (hostedObjectsDialog != null && hostedObjectsDialog.isShowing()) {
            // Whether getting the valid list or null, we will update the data set for the adapter.
                thyngDeleteHostedObjectsDialog.updateDataAndView(objectDataList);
        }

    }

    /**
     * This method will assign the new data to the adapter, reload the adapter and update the buttons.
     * @param objectDataList list of {@link ThyngSurfaceObjectData}
     */
    private void updateDataAndView(List<ThyngSurfaceObjectData> objectDataList) {
        // Old marks are cleared because the new adapter starts with every row unmarked. With a
        // null list the adapter has 0 rows, the empty message shows, and changeButtonState
        // deselects Delete.
        markedForDeletionSet.clear();
        surfaceObjectDataList = objectDataList;
        deleteHostAdapter = new ThyngDeleteHostedObjectsAdapter(getContext(), objectDataList, hostedARObjectUpdateListener);
        hostedObjectsRecyclerView.setAdapter(deleteHostAdapter);
        showEmptyMessage(objectDataList == null || objectDataList.size() == 0);
        changeButtonState();
    }
}
