/*
 * Shows a sized, centred dialog that lists surface channels fetched from ThyngChannelsApi, with
 * three add-menu buttons and a store entry. onCreateView chooses the start from the purchase
 * manager's flag: either it opens ThyngSurfaceChannelObjectsDialog in store mode at once, or it
 * starts the channel request behind a spinner. The response callback then fills the RecyclerView
 * or shows an empty or error message. Channel rows send taps to this fragment's onClick, which
 * opens the objects dialog for that channel. The static showDialog, dismissDialog and cancelDialog
 * reach the live dialog through the static channelDialog field and close the objects dialog along
 * with it.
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
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradetra.magictags.R;
import com.dradetra.magictags.application.AnalyticsApplication;
import com.dradetra.magictags.application.ThyngAnalyticsManager;
import com.dradetra.magictags.application.api.ThyngChannelsApi;
import com.dradetra.magictags.application.api.models.ThyngSurfaceChannelWithPromos;
import com.dradetra.magictags.application.purchase.InAppPurchaseManager;
import com.dradetra.magictags.surfaces.utils.LoadImageUtil;

import java.util.List;

import timber.log.Timber;

public class ThyngSurfaceChannelListDialog extends DialogFragment implements View.OnClickListener {

    public static final String TAG = ThyngSurfaceChannelListDialog.class.getSimpleName();
    /**
     * Fractions of the screen applied in onStart, so a 1080 by 1920 pixel screen gives a 972 by
     * 1344 dialog.
     */
    public static final float DIALOG_WIDTH_PERCENTAGE = .9f;
    public static final float DIALOG_HEIGHT_PERCENTAGE = .7f;

    private final String TRACKER_SCREEN_NAME = "ListThyngSurfaceChannelsView";
    private RecyclerView channelRecyclerView;
    private DialogInterface.OnCancelListener cancelListener;
    private LoadImageUtil.SelectLocalImageCallBack selectLocalImageCallBack;
    /**
     * Static so the static dismiss and cancel methods can reach the showing dialog. It is set in
     * onCreateView and cleared when the dialog closes.
     */
    private static Dialog channelDialog;
    private View addMenu3dObjectButton;
    private View addMenuPhotoButton;
    private View addMenuVideoButton;
    private ThyngChannelsApi channelsApi;
    /**
     * Static, so it keeps the last successful channel list across dialog instances. When the
     * dialog opens straight into the store no request is made, and the list shown after going back
     * is whatever an earlier load left, or nothing.
     */
    private static List<ThyngSurfaceChannelWithPromos> channels;
    private View loadingSpinner;
    private View dialogMessageContainer;
    private TextView dialogMessageHeader;
    private TextView dialogMessageBody;
    private View channelListBackArrow;
    private View channelBackButton;
    /**
     * True while the store is opened from this dialog, so the back controls return to the list
     * instead of cancelling the dialog.
     */
    private boolean isInAppProductListing = false;
    private InAppPurchaseManager inAppPurchaseManager;
    private TextView storeTextView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_surface_channels, container);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        channelRecyclerView = view.findViewById(R.id.channel_list);
        channelRecyclerView.setLayoutManager(layoutManager);
        channelRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), layoutManager.getOrientation()));
        loadingSpinner = view.findViewById(R.id.loading_spinner);
        loadingSpinner.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        dialogMessageContainer = view.findViewById(R.id.dialog_message_container);
        dialogMessageHeader = view.findViewById(R.id.dialog_message_header);
        dialogMessageBody = view.findViewById(R.id.dialog_message_body);
        storeTextView = view.findViewById(R.id.store_title);
        channelListBackArrow = view.findViewById(R.id.channel_list_back_arrow);
        channelListBackArrow.setOnClickListener(backOnClickListener);
        channelBackButton = view.findViewById(R.id.channel_dialog_back);
        channelBackButton.setOnClickListener(backOnClickListener);
        addMenu3dObjectButton = view.findViewById(R.id.add_menu_3d_object_button);
        addMenuPhotoButton = view.findViewById(R.id.add_menu_photo_button);
        addMenuVideoButton = view.findViewById(R.id.add_menu_video_button);
        addMenu3dObjectButton.setOnClickListener(addMenuOnClickListener);
        addMenuPhotoButton.setOnClickListener(addMenuOnClickListener);
        addMenuVideoButton.setOnClickListener(addMenuOnClickListener);

        // The manager's getDisplayProductStoreFromDialog flag below decides whether the dialog
        // opens on the store or on the channel list.
        inAppPurchaseManager = AnalyticsApplication.getInAppPurchaseManager();
        storeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before opening the store so that the next back tap redisplays the list
                // rather than cancelling.
                isInAppProductListing = true;
                displayProductStore();
                ThyngAnalyticsManager.trackSurfaceChannelStoreButtonTap();
            }
        });



        // On the store path no channel request is made, no button is preselected and no screen is
        // tracked.
        if (inAppPurchaseManager.getDisplayProductStoreFromDialog()) {
            //Checking if Product Store is SHOWN and setting transparent.
            channelDialog = getDialog();
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            displayProductStore();
        } else {
            channelsApi = new ThyngChannelsApi();
            // The request is asynchronous; channelsApiResponse hides the spinner again on both
            // success and error.
            channelsApi.getChannels(channelsApiResponse);
            showLoadingSpinner(true);
            channelDialog = getDialog();
            //Set dialog background to transparent
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            resetAllAddButtons();
            // The 3D object button starts selected; resetAllAddButtons first clears any other
            // selection.
            addMenu3dObjectButton.setSelected(true);
        ThyngAnalyticsManager.trackScreen(TRACKER_SCREEN_NAME);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The cast truncates, so a fractional pixel width is rounded down.
        int dialogWidth = (int) (getResources().getDisplayMetrics().widthPixels * DIALOG_WIDTH_PERCENTAGE);
        int dialogHeight = (int) (getResources().getDisplayMetrics().heightPixels * DIALOG_HEIGHT_PERCENTAGE);

        getDialog().getWindow().setGravity(Gravity.CENTER);
        getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The listener is optional and is called only after the base class has handled the cancel.
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // However the dialog closed, the static reference lets go of it.
        if (channelDialog == dialog) {
            channelDialog = null;
        }
    }

    /**
     * Clears all three buttons so that the caller can then select exactly one.
     */
    private void resetAllAddButtons() {
        addMenu3dObjectButton.setSelected(false);
        addMenuPhotoButton.setSelected(false);
        addMenuVideoButton.setSelected(false);
    }

    /**
     * Uses the activity as the cancel listener only if it implements OnCancelListener. No image
     * callback is passed, so the photo and video buttons only close the dialog.
     */
    public static void showDialog(AppCompatActivity activityContext) {
        if (activityContext != null) {
            if (activityContext instanceof DialogInterface.OnCancelListener) {
                showDialog(activityContext.getSupportFragmentManager(), (DialogInterface.OnCancelListener)
                        activityContext, null);
            } else {
                showDialog(activityContext.getSupportFragmentManager(), null, null);
            }
        }
    }

    public static void showDialog(FragmentManager fragmentManager, DialogInterface.OnCancelListener cancelListener,
                                  LoadImageUtil.SelectLocalImageCallBack selectLocalImageCallBack) {
        if (fragmentManager != null) {
            // Closes any showing instance, together with its objects dialog, so that channelDialog
            // only ever tracks one dialog.
            dismissDialog();
            try {
                ThyngSurfaceChannelListDialog dialogFragment = new ThyngSurfaceChannelListDialog();

                if (cancelListener != null) {
                    dialogFragment.setCancelListener(cancelListener);
                }

                if (selectLocalImageCallBack != null) {
                    dialogFragment.setSelectLocalImageCallBack(selectLocalImageCallBack);
                }
                dialogFragment.show(fragmentManager, TAG);
            } catch (IllegalStateException ex) {
                Timber.e(ex, "Unable to display network connection dialog!");
            }
        }
    }

    /**
     * Does nothing unless a dialog is showing. It closes the objects dialog before this one and
     * clears the reference, so repeated calls are harmless.
     */
    public static void dismissDialog() {
        if (channelDialog != null && channelDialog.isShowing()) {
            ThyngSurfaceChannelObjectsDialog.dismissDialog();
            channelDialog.dismiss();
            channelDialog = null;
        }
    }

    /**
     * Same as dismissDialog but uses cancel, which runs onCancel and so the cancel listener, if
     * one was set.
     */
    public static void cancelDialog() {
        if (channelDialog != null && channelDialog.isShowing()) {
            ThyngSurfaceChannelObjectsDialog.cancelDialog();
            channelDialog.cancel();
            channelDialog = null;
        }
    }

    private void showLoadingSpinner(boolean isLoading) {
        loadingSpinner.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * The empty and error messages share one container. Hiding either one clears both texts, so
     * passing false to either method removes whichever message is visible.
     */
    private void showEmptyMessage(boolean showEmptyChannelPurchaseMessage) {
        if (showEmptyChannelPurchaseMessage) {
            dialogMessageHeader.setText(R.string.surface_channels_dialog_empty);
            dialogMessageBody.setText(R.string.surface_channel_my_thing_list_empty_body);
            dialogMessageContainer.setVisibility(View.VISIBLE);
        } else {
            dialogMessageContainer.setVisibility(View.GONE);
            dialogMessageHeader.setText(null);
            dialogMessageBody.setText(null);
        }
    }

    private void showErrorMessage(boolean showErrorMessage, String errorMessage) {
        if (showErrorMessage) {
            dialogMessageHeader.setText(R.string.surface_channels_dialog_error_header);
            dialogMessageBody.setText(errorMessage);
            dialogMessageContainer.setVisibility(View.VISIBLE);
        } else {
            dialogMessageContainer.setVisibility(View.GONE);
            dialogMessageHeader.setText(null);
            dialogMessageBody.setText(null);
        }
    }

    public void setCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setSelectLocalImageCallBack(LoadImageUtil.SelectLocalImageCallBack selectLocalImageCallBack) {
        this.selectLocalImageCallBack = selectLocalImageCallBack;
    }

    /**
     * A tap on the 3D object button only reselects it and tracks the tap when it is not already
     * selected, so repeated taps do nothing.
     */
    private View.OnClickListener addMenuOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.add_menu_3d_object_button:
                    if (!addMenu3dObjectButton.isSelected()) {
                        resetAllAddButtons();
                        addMenu3dObjectButton.setSelected(true);
                        ThyngAnalyticsManager.trackSurfaceAddObjectButtonTap();
                    }
                    break;
                // Photo and video close the dialog before calling the image callback, if any.
                // That callback is set only through the three-argument showDialog.
                case R.id.add_menu_photo_button:
                    // dismissDialog is the static method, so it also closes any objects dialog
                    // opened from this list.
                    addMenuPhotoButton.setSelected(true);
                    dismissDialog();
                    if (selectLocalImageCallBack != null) {
                        selectLocalImageCallBack.onSelectLocalImage(ThyngLoadLocalContentDialog.ImportType.IMAGE);
                    }
                    ThyngAnalyticsManager.trackSurfaceAddPhotoButtonTap();
                    break;
                case R.id.add_menu_video_button:
                    addMenuVideoButton.setSelected(true);
                    dismissDialog();
                    if (selectLocalImageCallBack != null) {
                        selectLocalImageCallBack.onSelectLocalImage(ThyngLoadLocalContentDialog.ImportType.VIDEO);
                    }
                    ThyngAnalyticsManager.trackSurfaceAddVideoButtonTap();
                    break;
            }
        }
    };

    /**
     * Builds a new adapter from the static list each time it is called; when the list is null the
     * RecyclerView keeps its current adapter. Either way the store flag is cleared.
     */
    private void displayChannelListing() {
        if (channels != null) {
            ThyngSurfaceChannelListAdapter channelsAdapter = new ThyngSurfaceChannelListAdapter(getContext(), channels);
            // Row taps come back to this fragment's onClick.
            channelsAdapter.setChannelItemClickListener(this);
            channelRecyclerView.setAdapter(channelsAdapter);
        }
        isInAppProductListing = false;
    }

    /**
     * Used by both the back arrow and the back button.
     */
    View.OnClickListener backOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isInAppProductListing) {
                displayChannelListing();
            } else {
                // Cancelling rather than dismissing makes the caller's cancel listener run.
                cancelDialog();
            }

        }
    };

    private void displayProductStore() {
        // Clearing the flag means a later dialog opens on the channel list unless the flag is set
        // again.
        inAppPurchaseManager.setDisplayProductStoreFromDialog(false);
        // A null channel name together with true opens the objects dialog as the product store.
        ThyngSurfaceChannelObjectsDialog.showDialog(getFragmentManager(), null, true);
    }

    @Override
    public void onClick(View view) {
        // Each channel row carries its model in the view tag; a tap on a row with no tag is
        // ignored.
        ThyngSurfaceChannelWithPromos selectedChannelData = (ThyngSurfaceChannelWithPromos) view.getTag();
        if (selectedChannelData != null) {
            // Only the first promo and its ID are passed on to the objects dialog.
            ThyngSurfaceChannelObjectsDialog.showDialog(getFragmentManager(), selectedChannelData.getChannelName(),
                    selectedChannelData.getPromo1(), selectedChannelData.getPromo1ID(), false);
            ThyngAnalyticsManager.trackSurfaceChannelSelected(selectedChannelData.getChannelName());
        }
        }


    private ThyngChannelsApi.ChannelListResponseCallback channelsApiResponse = new ThyngChannelsApi
            .ChannelListResponseCallback()
    {

        @Override
        public void onSuccess(ThyngChannelsApi.ChannelListResponse result) {
            // Clears any earlier error before the new result decides what is shown.
            showErrorMessage(false, null);
            // A null result or one without channel data shows the empty message and leaves the
            // static list unchanged.
            if (result != null && result.hasChannelData()) {
                showEmptyMessage(false);
                channels = result.getSurfaceChannels();
                displayChannelListing();
            } else {
                showEmptyMessage(true);
            }
            showLoadingSpinner(false);
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            // On error the static list and the adapter are left as they were, and only the message
            // changes.
            showLoadingSpinner(false);
            Timber.e("Thyng channel error! " + errorCode);
            showErrorMessage(true, errorMessage);
        }
    };
}
