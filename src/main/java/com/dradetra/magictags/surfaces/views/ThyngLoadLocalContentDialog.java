/*
 * Shows the device's photos or videos in a three-column grid inside a dialog sized to a share of
 * the screen. It also shows a row of add-menu buttons that report the chosen import type through a
 * callback. Callers open it through the static showDialog, which closes any earlier dialog, puts
 * the type into the fragment arguments and attaches the optional cancel listener and callback
 * before show. onCreate reads the type back, and onCreateView queries the media store and hands
 * the path list to ThyngLoadLocalContentAdapter or shows the empty message. A static Dialog handle
 * lets the static dismissDialog and cancelDialog reach the open dialog without an instance.
 */
package com.dradetra.magictags.surfaces.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradetra.magictags.R;
import com.dradetra.magictags.surfaces.utils.LoadImageUtil;
import com.dradetra.magictags.surfaces.utils.PermissionsAndContentDataPersistence;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * Dialog that displays the device's photos or videos in a grid view.
 * Displays a No Photos / No Videos message when none are found.
 */
public class ThyngLoadLocalContentDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Only IMAGE selects the photo store and the photo texts. VIDEO and MESH both fall into the
     * else branches, so a dialog opened with MESH lists videos under the videos title.
     */
    public static enum ImportType {
        IMAGE,
        VIDEO,
        MESH
    }

    public static final String IMPORT_TYPE_KEY = "import_type_key";

    public static final String TAG = ThyngLoadLocalContentDialog.class.getSimpleName();

    /**
     * Written by each showDialog call, which replaces the previous fragment reference.
     */
    private static ThyngLoadLocalContentDialog dialogFragment;

    private View loadingSpinner;

    private TextView dialogTitleTextView;

    private View imageListBackButton;

    /**
     * Fractions of the screen's pixel width and height applied in onStart. On a 1080 x 1920 screen
     * the dialog becomes 972 x 1344 pixels.
     */
    public static final float DIALOG_WIDTH_PERCENTAGE = .9f;
    public static final float DIALOG_HEIGHT_PERCENTAGE = .7f;

    private RecyclerView imageListRecyclerView;
    private ArrayList<String> imageArrayList = null;
    /**
     * Static handle to the showing Dialog so the static dismissDialog and cancelDialog can reach
     * it. It is set in onCreateView and cleared when the dialog closes.
     */
    private static Dialog loadImageDialog;
    private TextView noItemsFoundMessage;

    private View addMenu3dObjectButton;

    private View addMenuPhotoButton;

    private View addMenuVideoButton;

    //keeps track of which import option (photos or videos) is shown
    private ImportType importType;
    private LoadImageUtil.SelectLocalImageCallBack selectLocalImageCallBack;
    private PermissionsAndContentDataPersistence permissionsAndContentDataPersistence = null;

    private DialogInterface.OnCancelListener cancelListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must hold IMPORT_TYPE_KEY before onCreate runs. showDialog always sets it
        // and replaces a null type with IMAGE.
        importType = (ImportType) getArguments().getSerializable(IMPORT_TYPE_KEY);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_load_images, container);

        // Three cells per row. Each cell is bound by ThyngLoadLocalContentAdapter from one entry
        // of imageArrayList.
        int numberOfColumnsInGridView = 3;
        //grid view layout manager
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), numberOfColumnsInGridView);

        //recyclerview that displays a grid view containing device image gallery
        imageListRecyclerView = rootView.findViewById(R.id.images_list);
        imageListRecyclerView.setLayoutManager(layoutManager);

        dialogTitleTextView = rootView.findViewById(R.id.load_images_dialog_title);

        // Any type other than IMAGE gets the videos title, matching the query branch in
        // getPhotosFromGallery.
        if(importType == ImportType.IMAGE) {
            dialogTitleTextView.setText(R.string.loading_photos_dialog_title);
        } else {
            dialogTitleTextView.setText(R.string.loading_videos_dialog_title);
        }

        loadingSpinner = rootView.findViewById(R.id.loading_spinner);
        loadingSpinner.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        imageListBackButton = rootView.findViewById(R.id.load_images_dialog_back);
        imageListBackButton.setOnClickListener(this);

        noItemsFoundMessage = rootView.findViewById(R.id.no_items_found_message);

        //add menu buttons and their click listeners
        addMenu3dObjectButton = rootView.findViewById(R.id.add_menu_3d_object_button);
        addMenuPhotoButton = rootView.findViewById(R.id.add_menu_photo_button);
        addMenuVideoButton = rootView.findViewById(R.id.add_menu_video_button);

        addMenu3dObjectButton.setOnClickListener(addMenuOnClickListener);
        addMenuPhotoButton.setOnClickListener(addMenuOnClickListener);
        addMenuVideoButton.setOnClickListener(addMenuOnClickListener);

        // The adapter receives its surface layout from this shared singleton.
        permissionsAndContentDataPersistence = PermissionsAndContentDataPersistence.getInstance();

        // Clears any image path held on the shared singleton, so no earlier pick is held while
        // this grid is open.
        permissionsAndContentDataPersistence.setAbsolutePathOfImageToLoad(null);

        //load either photo or video paths
        imageArrayList = getPhotosFromGallery();


        // An empty result, from no matching media or a null cursor, hides the grid and attaches no
        // adapter.
        if(!imageArrayList.isEmpty()) {
            imageListRecyclerView.setAdapter(new ThyngLoadLocalContentAdapter(imageArrayList,
                    getActivity(),
                    permissionsAndContentDataPersistence.getSurfaceRelativeLayout(),
                    importType));
        } else {
            noItemsFoundMessage();
        }

        // Recorded here rather than in showDialog because the Dialog object only exists once the
        // fragment has created it during its own lifecycle.
        loadImageDialog = getDialog();
        // A transparent window background leaves only the layout's own drawables visible around
        // the content.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The cast truncates. For example, a width of 1081 * 0.9 = 972.9 becomes 972 pixels.
        int dialogWidth =  (int)(getResources().getDisplayMetrics().widthPixels * DIALOG_WIDTH_PERCENTAGE);
        int dialogHeight = (int)(getResources().getDisplayMetrics().heightPixels * DIALOG_HEIGHT_PERCENTAGE);

        getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // However the dialog closed, the static handle lets go of it.
        if (loadImageDialog == dialog) {
            // The identity check means that closing an older dialog after showDialog has replaced
            // it does not clear the newer dialog's handle.
            loadImageDialog = null;
        }
    }

    public void setCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null) {
            // Runs only on a cancel: Back, an outside touch or cancelDialog. dismissDialog and the
            // layout's back button close the dialog without reaching this listener.
            cancelListener.onCancel(dialog);
        }
    }

    /**
     * Add button click listeners here,
     *
     * cases:
     * load_images_dialog_back => dismiss the dialog
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.load_images_dialog_back:
                // Uses dismiss rather than cancel, so the cancel listener passed to showDialog is
                // not told about this close.
                dismissDialog();
                break;
        }
    }

    /**
     * The 3D object button always fires its callback, even if it is already selected. Photo and
     * video fire only when switching away from another choice. Without a selectLocalImageCallBack
     * (the activity overload of showDialog, or a re-created dialog) these clicks do nothing.
     */
    View.OnClickListener addMenuOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (selectLocalImageCallBack == null) {
                return;
            }
            switch (view.getId()) {
                case R.id.add_menu_3d_object_button:
                    resetAllAddButtons();
                    addMenu3dObjectButton.setSelected(true);
                    selectLocalImageCallBack.onSelectLocalImage(ImportType.MESH);
                    break;
                case R.id.add_menu_photo_button:
                    if(!addMenuPhotoButton.isSelected()) {
                        resetAllAddButtons();
                        addMenuPhotoButton.setSelected(true);
                        selectLocalImageCallBack.onSelectLocalImage(ImportType.IMAGE);
                    }
                    break;
                case R.id.add_menu_video_button:
                    if(!addMenuVideoButton.isSelected()) {
                        resetAllAddButtons();
                        addMenuVideoButton.setSelected(true);
                        selectLocalImageCallBack.onSelectLocalImage(ImportType.VIDEO);
                    }
                    break;
            }
        }
    };

    /**
     * Queries the media store of an android device for all photos or videos, newest first
     * @return Array of absolute paths to all photos or videos on the device
     */
    private ArrayList<String> getPhotosFromGallery() {

        // The projection depends on the import type: IMAGE reads the photo store, and every other
        // type reads the video store.
        String[] projection;

        //projection lists the columns to return
        Uri uri;
        if(importType == ImportType.IMAGE) {
            projection = new String[]{MediaStore.Images.Media.DATA,
                            MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else {
            projection = new String[]{MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME};
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }

        // DATE_ADDED here names the shared MediaColumns date column, so the same sort applies to
        // the video query. DESC puts the newest items first.
        String orderBy = MediaStore.Images.Media.DATE_ADDED + " DESC";
        ArrayList<String> listOfAllImages = new ArrayList<String>();

        showLoadingSpinner(true);
        // query may return null (no media provider), which leaves the list empty.
        Cursor cursor = getActivity().getContentResolver().query(uri,
                projection,
                null,
                null,
                orderBy);
        if (cursor != null) {
            // Images.Media.DATA and Video.Media.DATA are both the MediaColumns.DATA name, so this
            // one lookup works for either projection.
            int columnIndexData = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // Rows are appended in the cursor's order, so index 0 of the returned list is the most
            // recently added item.
            while (cursor.moveToNext()) {
                String absolutePathOfImage = cursor.getString(columnIndexData);
                listOfAllImages.add(absolutePathOfImage);
            }
            cursor.close();
        }
        showLoadingSpinner(false);

        return listOfAllImages;
    }

    /**
     * Hide the grid view and display the No Photos / No Videos message
     */
    private void noItemsFoundMessage() {
        String message;

        if(importType == ImportType.IMAGE) {
            message = "No Photos Found";
        } else {
            message = "No Videos Found";
        }

        noItemsFoundMessage.setText(message);
        imageListRecyclerView.setVisibility(View.GONE);
        noItemsFoundMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Clearing all three before setting one keeps exactly one add-menu button selected after each
     * handled click.
     */
    private void resetAllAddButtons() {
        addMenu3dObjectButton.setSelected(false);
        addMenuPhotoButton.setSelected(false);
        addMenuVideoButton.setSelected(false);
    }

    /**
     * Set whether or not the loading spinner is displayed
     *
     * @param shown true if the loading spinner is to be shown, false otherwise
     */
    private void showLoadingSpinner(boolean shown) {
        loadingSpinner.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /**
     * A null activity is ignored. Otherwise the call goes to the FragmentManager overload with no
     * cancel listener and no callback.
     */
    public static void showDialog(final AppCompatActivity activityContext, final ImportType importType) {
        if(activityContext != null) {
            showDialog(activityContext.getSupportFragmentManager(), importType, null, null);
        }
    }

    public static void showDialog(FragmentManager fragmentManager, final ImportType importType,
                                  final DialogInterface.OnCancelListener cancelListener,
                                  LoadImageUtil.SelectLocalImageCallBack selectLocalImageCallBack) {

        Bundle args = new Bundle();

        if (fragmentManager == null) {
            return;
        }

        // A null type becomes IMAGE, so onCreate always finds a type in the arguments.
        ImportType type = importType;

        if(type == null) {
            type = ImportType.IMAGE;
        }

        // Closes any dialog still held by the static handle first, so a new call replaces the
        // earlier dialog instead of stacking on top of it.
        ThyngLoadLocalContentDialog.dismissDialog();
        try {
            args.putSerializable(IMPORT_TYPE_KEY, type);
            dialogFragment = new ThyngLoadLocalContentDialog();

            if (selectLocalImageCallBack != null) {
                dialogFragment.setSelectLocalImageCallBack(selectLocalImageCallBack);
            }

            dialogFragment.setArguments(args);
            dialogFragment.setCancelListener(cancelListener);
            // show commits a fragment transaction. If it throws IllegalStateException, for example
            // after the activity has saved its state, the error is logged and no dialog appears.
            dialogFragment.show(fragmentManager, TAG);
        } catch (IllegalStateException e) {
            Timber.e(e, "Unable to display Thyng Load Image dialog!");
        }
    }



    /**
     * Does nothing when no dialog is held or the held one is already hidden. A dismiss does not
     * run onCancel, so the cancel listener stays silent.
     */
    public static void dismissDialog() {
        if (loadImageDialog != null && loadImageDialog.isShowing()) {
            loadImageDialog.dismiss();
            loadImageDialog = null;
        }
    }

    /**
     * Like dismissDialog but goes through Dialog.cancel, so onCancel runs and forwards the close
     * to the cancel listener.
     */
    public static void cancelDialog() {
        if (loadImageDialog != null && loadImageDialog.isShowing()) {
            loadImageDialog.cancel();
            loadImageDialog = null;
        }
    }

    /**
     * Takes effect only if set before the add-menu buttons are clicked; showDialog sets it before
     * show.
     */
    public void setSelectLocalImageCallBack(LoadImageUtil.SelectLocalImageCallBack selectLocalImageCallBack) {
        this.selectLocalImageCallBack = selectLocalImageCallBack;
    }

}
