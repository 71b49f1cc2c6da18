/*
 * Shows the signed-in user's profile (username, full name, follower and following counts, picture)
 * and lets them edit their first and last name, replace the picture, open the video list, or log
 * out. onCreateView picks the logged-in or logged-out layout state; onResume and onPause register
 * and unregister the live follow-count callbacks. A new picture comes from the gallery or the
 * camera after a permission check, is scaled to 300x300, rotated by its EXIF orientation, and
 * uploaded through the storage manager. The upload callback stores the returned URL on the profile
 * and shows it with Glide.
 */
package com.dradetra.magictags.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileUriExposedException;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dradetra.magictags.R;
import com.dradetra.magictags.application.AnalyticsApplication;
import com.dradetra.magictags.application.ThyngAccountManager;
import com.dradetra.magictags.application.ThyngAnalyticsManager;
import com.dradetra.magictags.application.ThyngStorageManager;
import com.dradetra.magictags.application.data.Users;
import com.dradetra.magictags.application.purchase.InAppPurchaseManager;
import com.dradetra.magictags.utils.ExternalStorageAndCameraPermissionHelper;
import com.dradetra.magictags.views.alerts.SnackAlert;

import java.io.File;

import timber.log.Timber;

public class ProfileFragment extends Fragment implements View.OnClickListener {
    /**
     * Request codes for startActivityForResult; onActivityResult tells the camera and gallery
     * flows apart by them, so they must stay distinct. GALLERY_REQUEST also serves as the
     * permission request code checked in onRequestPermissionsResult.
     */
    public static final int GALLERY_REQUEST = 1012;
    public static final int CAMERA_REQUEST = 1011;
    /**
     * Target size of the uploaded picture; both axes are scaled to these values independently, so
     * any source becomes a 300x300 square.
     */
    public static final int PROFILE_PICTURE_WIDTH_IN_PIXELS = 300;
    public static final int PROFILE_PICTURE_HEIGHT_IN_PIXELS = 300;
    private View rootView;

    private TextView userNotLoggedInTextView;
    private TextView userNameTextView;
    private TextView fullNameTextView;
    private TextView followsTextView;
    private TextView followingTextView;
    private TextView doneEditingTextView;
    private ThyngAccountManager thyngAccountManager;

    private TextView firstNameLabel;
    private TextView lastNameLabel;
    private TextView userNameLabel;
    private TextView fullNameLabel;
    private TextView followsLabel;
    private TextView followingLabel;
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private Button saveButton;
    private Button logoutButton;
    private Button thyngTvButton;
    private ImageView profilePictureImageView;
    private ImageView profileEditImageView;
    private CardView profileImageCardView;

    private Users userProfile;
    /**
     * Last counts delivered by the follow-count callbacks; they are zeroed in onPause, and
     * showUserProfile displays them as they stand.
     */
    private long followerCount = 0;
    private long followingCount = 0;
    private ThyngStorageManager thyngStorageManager;
    private String userName;
    private String userID;
    /**
     * Filesystem path of the picked gallery image, read from the media store's DATA column.
     */
    private String selectedImagePath;

    /**
     * Holds this fragment so the dialog's anonymous listeners can pass it to the permission
     * helper, where `this` would be the listener instead.
     */
    private Fragment mFragment;

    /**
     * Non-null once the video button has replaced the frame container with the list fragment;
     * onCreateView resets it, and the isInMyThyng... queries read it.
     */
    private Fragment thyngTVListFragment = null;

    /**
     * FileProvider authority for the camera output URI; getUriForFile only accepts an authority
     * that matches a provider declared for the app.
     */
    private static final String CAMERA_FILE_PROVIDER_AUTHORITY = "com.thyng_video_sharing_and_camera_file_provider";

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    /**
     * A null bundle leaves the fragment's arguments unset rather than setting an empty bundle.
     */
    public static ProfileFragment newInstance(Bundle args) {

        ProfileFragment fragment = new ProfileFragment();
        if (args != null) {
            fragment.setArguments(args);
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
        rootView = inflater.inflate(R.layout.fragment_profile,
                container, false);

        // Must run right after inflation: every display method below dereferences the views it
        // looks up.
        initFields();

        thyngAccountManager = AnalyticsApplication.getAccountManager();
        thyngStorageManager = ThyngStorageManager.getInstance();
        thyngTVListFragment = null;

        // A null userName marks the logged-out state; it is also used to build the picture file
        // name in openGallery and openCamera.
        userName = thyngAccountManager.isLoggedIn() ? thyngAccountManager.getCurrentUserName() : null;

        if (userName == null) {
            handleNotLoginMessage();
        }
        else {
            userID = thyngAccountManager.getCurrentUserGuid();
            userProfile = thyngAccountManager.getUserProfile();
            hideUserInfoFields(false);
            displayEditMode(false);
            showUserProfile();
        }

        // Stored here so the permission requests made from dialog listeners deliver their results
        // to this fragment's onRequestPermissionsResult.
        mFragment = this;

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration needs both a current user and the profile loaded in onCreateView;
        // registration is keyed by the profile's uid, and results arrive through the two callback
        // fields below.
        String uid = thyngAccountManager.getCurrentUserGuid();
        if (uid != null && userProfile != null) {
            thyngAccountManager.registerProfileFollowerCount(userProfile.uid, updateFollowerCountCallback);
            thyngAccountManager.registerProfileFollowingCount(userProfile.uid, updateFollowingCountCallback);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Mirrors onResume so listeners do not outlive the visible fragment; the counts are zeroed
        // but the text views keep their last values until the next callback.
        if (userProfile != null && userProfile.uid != null) {
            thyngAccountManager.unregisterProfileFollowerCount(userProfile.uid);
            thyngAccountManager.unregisterProfileFollowingCount(userProfile.uid);
            followerCount = 0;
            followingCount = 0;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        //Check For Gallery Selection
        if(requestCode == GALLERY_REQUEST) {
            // An empty grantResults array counts as a denial, so the gallery opens only on an
            // explicit grant.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                openGallery();
            }
            else{
                //External storage permission was denied by the user.
                SnackAlert.showMessage(rootView, R.string.camera_permission_request_denied_by_user_msg);
            }
        }
        else if(requestCode == ExternalStorageAndCameraPermissionHelper.PROFILE_IMAGE_CAMERA_PERMISSION_CODE){
            //Handle Request Permission Result for Camera and External Storage Permissions Group
            if (grantResults.length > 0 && (grantResults[0] + grantResults[1]) == PackageManager.PERMISSION_GRANTED)
            {
                openCamera();
            }
            else{
                SnackAlert.showMessage(rootView, R.string.camera_permission_request_denied_by_user_msg);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera branch does not read the returned intent's content, because the image was
        // written to the EXTRA_OUTPUT file set in openCamera.
        if (requestCode == CAMERA_REQUEST) {

            if (resultCode != Activity.RESULT_OK) {
                Timber.d("Thyng Profile Picture Capture Error");
            }
            else {
                handleCameraRequest(data);
            }

        }else if (requestCode == GALLERY_REQUEST) {

            if (resultCode != Activity.RESULT_OK) {
                Timber.d("Thyng Profile Gallery Image Error");
            }
            else if (data != null){

                handleGalleryRequest(data);
            }
            else{
                Toast.makeText(getActivity(), "Gallery Image Cancelled", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Finds the captured file by the name openCamera stored in the storage manager, then decodes,
     * scales, rotates and uploads it; the intent argument is not read.
     */
    private void handleCameraRequest(Intent data) {

        String profileImageFileName = thyngStorageManager.getProfileImageFileName();

        // A null name means openCamera never recorded one for this capture, so there is no file to
        // look for.
        if (profileImageFileName != null) {
            File file = new File(Environment.getExternalStorageDirectory().toString());
            // Linear scan of the external storage root for an exact name match; when nothing
            // matches, file still points at the root directory itself.
            for (File temp : file.listFiles()) {
                if (temp.getName().equals(profileImageFileName)) {
                    file = temp;
                    break;
                }
            }

            // Catches the no-match case above: the root directory is not a regular file, so the
            // user sees the capture error instead of a decode attempt.
            if (file != null && !file.isFile()) {
                Toast.makeText(getActivity(), getResources().getString(R.string.profile_camera_image_capture_error_message), Toast.LENGTH_LONG).show();
                return;
            }

            try {
                Bitmap bitmap;
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                // Scaling happens before rotation; since the target is square, a 90 or 270 degree
                // turn still leaves a 300x300 bitmap.
                bitmap = getResizedBitmap(bitmap, PROFILE_PICTURE_WIDTH_IN_PIXELS, PROFILE_PICTURE_HEIGHT_IN_PIXELS);
                // Orientation is read from the file's EXIF data, because the decoded bitmap
                // carries no orientation.
                int rotate = getRotationDegrees(file.getAbsolutePath());

                if (rotate != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotate);
                    bitmap = Bitmap.createBitmap(bitmap , 0, 0, bitmap .getWidth(), bitmap .getHeight(), matrix, true);
                }

                // Upload is asynchronous; the outcome arrives at profileImageUrlCallback.
                thyngStorageManager.uploadProfileBitmap(bitmap, profileImageUrlCallback);

            } catch (Exception e) {
                // Any decode, scale or rotation failure is only logged; the user gets no message
                // and nothing is uploaded.
                Timber.d("Thyng Profile Picture Capture Error: " + e.getMessage());
            }
        }
        else {
            Toast.makeText(getActivity(), getResources().getString(R.string.profile_image_file_name_has_not_been_created), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shared by the camera and gallery flows; success stores the download URL on the profile,
     * failure shows the error text in a snackbar.
     */
    OnProfileImageUrlCallback profileImageUrlCallback = new OnProfileImageUrlCallback() {

        @Override
        public void onSuccess(String imageUrl) {
            storeProfileImageDownloadUrl(imageUrl);
        }

        @Override
        public void onError(String errorMsg) {
            SnackAlert.showError(rootView, errorMsg);
        }
    };

    /**
     * Scales each axis on its own, so aspect ratio is not kept: a 4000x3000 source gets factors
     * 300/4000 = 0.075 and 300/3000 = 0.1, giving 300x300. The filter flag false skips bilinear
     * filtering during the scale.
     */
    private Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {

        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();

        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
    }

    private void handleGalleryRequest(Intent data) {

        // The picked item's content URI, resolved to a file path through the DATA column so
        // BitmapFactory and ExifInterface can open it by path.
        Uri selectedImage = data.getData();
        String[] filePath = { MediaStore.Images.Media.DATA };
        Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePath, null, null, null);

        cursor .moveToFirst();
        int columnIndex = cursor.getColumnIndex(filePath[0]);
        // A provider with no file path, such as a cloud photo, has no DATA column or a null path.
        selectedImagePath = columnIndex != -1 ? cursor.getString(columnIndex) : null;
        cursor.close();
        if (selectedImagePath == null) {
            Toast.makeText(getActivity(), "Gallery Image Error", Toast.LENGTH_SHORT).show();
            return;
        }

        // Same decode, scale, rotate and upload steps as the camera flow, but without a try block
        // here.
        Bitmap bitmap;
        bitmap = BitmapFactory.decodeFile(selectedImagePath );
        bitmap = getResizedBitmap(bitmap, PROFILE_PICTURE_WIDTH_IN_PIXELS, PROFILE_PICTURE_HEIGHT_IN_PIXELS);
        int rotate = getRotationDegrees(selectedImagePath);

        if (rotate != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);
            bitmap = Bitmap.createBitmap(bitmap , 0, 0, bitmap .getWidth(), bitmap .getHeight(), matrix, true);
        }

        thyngStorageManager.uploadProfileBitmap(bitmap, profileImageUrlCallback);
    }

    /**
     * True from the moment the video button is pressed until onCreateView runs again.
     */
    public boolean isInMyThyngTvList(){
        return (thyngTVListFragment != null) ? true : false;
    }

    /**
     * False when the list was never opened; otherwise asks the list fragment whether it is
     * currently showing a video.
     */
    public boolean isInMyThingTvVideo() {
        return (thyngTVListFragment != null) ? ((ThyngTVListFragment)thyngTVListFragment).isVideoDisplayed(): false;
    }

    /**
     * Casts without a null check, so callers should confirm isInMyThyngTvList first.
     */
    public void switchToVideoList() {
        ((ThyngTVListFragment)thyngTVListFragment).switchToDisplayVideo(false);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.profile_logout_button:
                showLogOffDialog();
                break;

            case R.id.profile_thyngtv_button:
                // A fresh list fragment replaces the container contents each time; the reference
                // is kept for the query methods above.
                thyngTVListFragment = ThyngTVListFragment.newInstance();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.home_frame_container, thyngTVListFragment);
                transaction.commit();
                break;

            case R.id.profile_save_button:
                updateProfileToDatabase();
                // falls through to leave edit mode
            case R.id.profile_edit_done:
                // Leaving edit mode does not restore the logout and video buttons, so both the
                // save and done paths make them visible here.
                displayEditMode(false);
                logoutButton.setVisibility(View.VISIBLE);
                thyngTvButton.setVisibility(View.VISIBLE);
                break;

            case R.id.profile_edit_image:
                // Edit mode reloads the profile into the name fields before the user types.
                displayEditMode(true);
                logoutButton.setVisibility(View.GONE);
                thyngTvButton.setVisibility(View.GONE);
                break;

            case R.id.profileImage:
                chooseProfileImage();
                break;
        }
    }

    //Returns the rotation in degrees required by the image's EXIF orientation.
    private int getRotationDegrees(String selectedImagePath) {
        int rotate = 0;
        try {
            ExifInterface exif = null;
            exif = new ExifInterface(selectedImagePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);


            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

        } catch (Exception e) {
            Timber.d("Thyng Profile Picture Rotation Error: " + e.getMessage());
        }

        return rotate;
    }

    /**
     * Also wires every clickable view to this fragment's onClick, which dispatches on view id.
     */
    private void initFields() {
        userNotLoggedInTextView = rootView.findViewById(R.id.profile_not_logged_in_message);
        userNameTextView = rootView.findViewById(R.id.profile_user_name);
        fullNameTextView = rootView.findViewById(R.id.profile_name);
        followsTextView = rootView.findViewById(R.id.profile_follows_count);
        followingTextView = rootView.findViewById(R.id.profile_following_count);
        doneEditingTextView = rootView.findViewById(R.id.profile_edit_done);
        firstNameLabel = rootView.findViewById(R.id.profile_first_name_label);
        lastNameLabel = rootView.findViewById(R.id.profile_last_name_label);
        userNameLabel = rootView.findViewById(R.id.profile_user_name_label);
        fullNameLabel = rootView.findViewById(R.id.profile_name_label);
        followsLabel = rootView.findViewById(R.id.profile_follows_label);
        followingLabel = rootView.findViewById(R.id.profile_following_label);
        firstNameEditText = rootView.findViewById(R.id.profile_first_name_edit);
        lastNameEditText = rootView.findViewById(R.id.profile_last_name_edit);
        saveButton = rootView.findViewById(R.id.profile_save_button);
        logoutButton = rootView.findViewById(R.id.profile_logout_button);
        thyngTvButton = rootView.findViewById(R.id.profile_thyngtv_button);
        profilePictureImageView = rootView.findViewById(R.id.profileImage);
        profileEditImageView = rootView.findViewById(R.id.profile_edit_image);
        profileImageCardView = rootView.findViewById(R.id.profile_image_cardview);

        logoutButton.setOnClickListener(this);
        thyngTvButton.setOnClickListener(this);
        doneEditingTextView.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        profileEditImageView.setOnClickListener(this);
        profilePictureImageView.setOnClickListener(this);
    }

    /**
     * Used both at creation when nobody is logged in and after a successful logout; the message
     * shows, user fields hide and edit controls hide.
     */
    private void handleNotLoginMessage(){
        displayNotLogInMessage(true);
        hideUserInfoFields(true);
        displayEditMode(false);
    }

    /**
     * Both branches also forward the flag to hideUserInfoFields, so showing the message always
     * hides the user fields.
     */
    private void displayNotLogInMessage(boolean flag) {
        if (flag) {
            userNotLoggedInTextView.setVisibility(View.VISIBLE);
            hideUserInfoFields(flag);

        } else {
            userNotLoggedInTextView.setVisibility(View.GONE);
            hideUserInfoFields(flag);
        }
    }

    /**
     * true shows the name editors, save and done controls and hides the edit icon, logout and
     * video buttons; false hides the editors but only re-shows the edit icon.
     */
    private void displayEditMode(boolean flag) {
        if (flag) {

            firstNameLabel.setVisibility(View.VISIBLE);
            lastNameLabel.setVisibility(View.VISIBLE);
            firstNameEditText.setVisibility(View.VISIBLE);
            lastNameEditText.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            doneEditingTextView.setVisibility(View.VISIBLE);
            profileEditImageView.setVisibility(View.GONE);
            logoutButton.setVisibility(View.GONE);
            thyngTvButton.setVisibility(View.GONE);

            // Refreshes userProfile from the account manager so the editors start from the latest
            // stored names.
            if (thyngAccountManager != null){
                userProfile = thyngAccountManager.getUserProfile();
                firstNameEditText.setText(userProfile.firstName);
                lastNameEditText.setText(userProfile.lastName);
            }
        } else {

            firstNameLabel.setVisibility(View.GONE);
            lastNameLabel.setVisibility(View.GONE);
            firstNameEditText.setVisibility(View.GONE);
            lastNameEditText.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the save button's layout space while not editing.
            saveButton.setVisibility(View.INVISIBLE);
            doneEditingTextView.setVisibility(View.GONE);
            profileEditImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Positive button picks from the gallery, negative takes a photo; each path first checks its
     * permissions and, if missing, requests them so the action resumes from
     * onRequestPermissionsResult.
     */
    private void chooseProfileImage() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(getActivity().getResources().getString(R.string.profile_picture_dialog_title));
        alertDialog.setMessage(getActivity().getResources().getString(R.string.profile_picture_dialog_message));

        alertDialog.setPositiveButton(getActivity().getResources().getString(R.string.profile_picture_dialog_pos_btn_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The gallery path needs external storage access only; the camera path below needs
                // camera and storage together.
                if (!ExternalStorageAndCameraPermissionHelper.hasExternalStoragePermission(getActivity()))
                {
                    ExternalStorageAndCameraPermissionHelper.requestExternalStoragePermission(mFragment);
                }
                else {
                    openGallery();
                }
            }
        });

        alertDialog.setNegativeButton(getActivity().getResources().getString(R.string.profile_picture_dialog_neg_btn_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!ExternalStorageAndCameraPermissionHelper.hasCameraAndExternalStoragePermission(getActivity()))
                {
                    //User has not yet granted the need camera / external storage access.
                    ExternalStorageAndCameraPermissionHelper.requestCameraAndExternalStoragePermission(mFragment);
                }
                else
                {
                    openCamera();
                }
            }
        });

        alertDialog.show();
    }

    private void openGallery() {
        Intent galleryActionIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Records the same name as openCamera in the storage manager before leaving the activity,
        // so it survives the round trip to the picker.
        String profileImageFileName = "profile_" + userName + ".jpg";

        thyngStorageManager.setProfileImageFileName(profileImageFileName);

        startActivityForResult(galleryActionIntent, GALLERY_REQUEST);
    }

    /**
     * Sends the camera app a content URI for a file named after the user in the external storage
     * root; handleCameraRequest later finds that file by name.
     */
    private void openCamera() {
        Intent cameraActionIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String profileImageFileName = "profile_" + userName + ".jpg";

        thyngStorageManager.setProfileImageFileName(profileImageFileName);

        try {
            File file = new File(Environment.getExternalStorageDirectory(), profileImageFileName);
            // getUriForFile throws IllegalArgumentException when the file lies outside the
            // provider's configured paths; the generic catch below turns that into the same error
            // snackbar.
            Uri photoURI = FileProvider.getUriForFile(getContext(),
                    CAMERA_FILE_PROVIDER_AUTHORITY,
                    file);
            cameraActionIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            // Lets the camera app act on the content URI handed to it.
            cameraActionIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivityForResult(cameraActionIntent, CAMERA_REQUEST);
        }
        catch (FileUriExposedException fuee){
            SnackAlert.showError(rootView, R.string.profile_camera_user_error_msg);
            Timber.e("Profile Camera Usage Error: " + fuee.getMessage());
        }
        catch (Exception e){
            SnackAlert.showError(rootView, R.string.profile_camera_user_error_msg);
            Timber.e("Profile Camera Usage Error: " + e.getMessage());
        }
    }

    /**
     * INVISIBLE keeps the layout positions of the hidden views; the edit icon is blanked by
     * clearing its image rather than by changing its visibility.
     */
    private void hideUserInfoFields(boolean flag) {
        if (flag) {
            profileImageCardView.setVisibility(View.INVISIBLE);
            profilePictureImageView.setVisibility(View.INVISIBLE);
            userNameTextView.setVisibility(View.INVISIBLE);
            fullNameTextView.setVisibility(View.INVISIBLE);
            followsTextView.setVisibility(View.INVISIBLE);
            followingTextView.setVisibility(View.INVISIBLE);
            userNameLabel.setVisibility(View.INVISIBLE);
            fullNameLabel.setVisibility(View.INVISIBLE);
            followsLabel.setVisibility(View.INVISIBLE);
            followingLabel.setVisibility(View.INVISIBLE);
            logoutButton.setVisibility(View.INVISIBLE);
            thyngTvButton.setVisibility(View.INVISIBLE);
            profileEditImageView.setImageResource(android.R.color.transparent);
        } else {
            profileImageCardView.setVisibility(View.VISIBLE);
            profilePictureImageView.setVisibility(View.VISIBLE);
            userNameTextView.setVisibility(View.VISIBLE);
            fullNameTextView.setVisibility(View.VISIBLE);
            followsTextView.setVisibility(View.VISIBLE);
            followingTextView.setVisibility(View.VISIBLE);
            userNameLabel.setVisibility(View.VISIBLE);
            fullNameLabel.setVisibility(View.VISIBLE);
            followsLabel.setVisibility(View.VISIBLE);
            followingLabel.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.VISIBLE);
            thyngTvButton.setVisibility(View.VISIBLE);
            profileEditImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With no profile nothing is saved or redisplayed, but the save click still falls through and
     * leaves edit mode.
     */
    private void updateProfileToDatabase() {

        userProfile = thyngAccountManager.getUserProfile();

        if (userProfile != null) {

            if (thyngAccountManager != null) {
                // The edited names go to two account manager updates, one keyed by the profile uid
                // and one for the current user, then the profile is re-read.
                thyngAccountManager.updateUserProfileData(userProfile.uid, firstNameEditText.getText().toString(), lastNameEditText.getText().toString());
                thyngAccountManager.updateUserProfile(firstNameEditText.getText().toString(), lastNameEditText.getText().toString());

                userProfile = thyngAccountManager.getUserProfile();
            }

            // The displayed name comes from the edit fields, so it changes immediately without
            // waiting on the stored profile.
            updateFullNameDisplay();
        }
    }

    /**
     * Joins with one space even if a field is empty, so an empty first name gives a leading space.
     */
    private void updateFullNameDisplay(){
        String fullName = firstNameEditText.getText().toString() + " "
                + lastNameEditText.getText().toString();
        fullNameTextView.setText(fullName);
    }
    
    /**
     * Builds the full name from whichever parts are present; with both absent fullName stays null
     * and the view shows empty text.
     */
    private void showUserProfile() {
        //Get the updated user profile.
        userProfile = thyngAccountManager.getUserProfile();

        if (userProfile != null) {
            String fullName = null;

            if (userProfile.firstName != null && userProfile.lastName != null) {
                fullName = userProfile.firstName + " " + userProfile.lastName;
            } else if (userProfile.firstName != null) {
                fullName = userProfile.firstName;
            } else if (userProfile.lastName != null) {
                fullName = userProfile.lastName;
            }

            userNameTextView.setText(userProfile.username);
            fullNameTextView.setText(fullName);
            // Shows the current stored counts, 0 on a fresh view, until the callbacks registered
            // in onResume deliver live values.
            followsTextView.setText(String.valueOf(followerCount));
            followingTextView.setText(String.valueOf(followingCount));

            // A stored URL is loaded with Glide; otherwise the bundled placeholder image is set.
            if (userProfile.profile_image_url != null){
                displayUserProfileImage();
            }
            else {
                //There is no user profile image URL to fetch so display a placeholder.
                profilePictureImageView.setImageResource(R.drawable.profile_image_placeholder);
            }
        }
    }

    /**
     * Keeps the field and the on-screen count in step on each delivery; active only between
     * onResume and onPause.
     */
    ThyngAccountManager.UpdateFollowCountsCallback updateFollowerCountCallback = new ThyngAccountManager.UpdateFollowCountsCallback() {
        public void onSetCount(long followCount){
            followerCount = followCount;
            followsTextView.setText(String.valueOf(followerCount));
        }
    };

    ThyngAccountManager.UpdateFollowCountsCallback updateFollowingCountCallback = new ThyngAccountManager.UpdateFollowCountsCallback() {
        public void onSetCount(long followCount){
            followingCount = followCount;
            followingTextView.setText(String.valueOf(followingCount));
        }
    };

    /**
     * Logout happens only on the positive button; the negative button's empty listener just lets
     * the dialog close.
     */
    public void showLogOffDialog() {

        android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(getString(R.string.logout_dialog_title));
        alertDialog.setMessage(getString(R.string.logout_dialog_msg));

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                getString(R.string.logout_dialog_positive_btn_text),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        logOut();
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                getString(R.string.logout_dialog_negative_btn_text),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.show();
    }

    private void logOut() {

        // Read before logoutUser so the analytics event gets the name of the account being logged
        // out.
        String currentUserName = thyngAccountManager.getCurrentUserName();

        thyngAccountManager.logoutUser();

        // The UI switches to the logged-out state and the event is tracked only when the account
        // manager confirms no one is logged in.
        if (!thyngAccountManager.isLoggedIn()) {
            handleNotLoginMessage();

            ThyngAnalyticsManager.trackThyngLogoutSuccessful(currentUserName);
        }

        // Runs whether or not logout succeeded.
        updateInAppProductListings();
    }

    private void updateInAppProductListings() {
        InAppPurchaseManager inAppPurchaseManager = AnalyticsApplication.getInAppPurchaseManager();
        if (inAppPurchaseManager != null) {
            // The purchase manager is pointed at this activity before it refreshes its product
            // IDs.
            inAppPurchaseManager.setCurrentActivity(getActivity());
            inAppPurchaseManager.updateProductIDListings();
        }
    }

    /**
     * Glide loads asynchronously into the image view using the hosting activity, so it must only
     * be called while the fragment is attached.
     */
    private void displayUserProfileImage() {
        Glide
                .with(getActivity())
                .load(userProfile.profile_image_url)
                .into(profilePictureImageView);
    }

    private void storeProfileImageDownloadUrl(String imageUrl){
        // Set on the in-memory profile first so displayUserProfileImage loads the new URL rather
        // than the old one.
        userProfile.profile_image_url = imageUrl;
        thyngAccountManager.updateUsersProfileImageUrl(userProfile.uid, imageUrl);
        // Once the user has left the profile the URL is only saved; the profile shows it next time.
        if (isAdded()) {
            displayUserProfileImage();
        }
    }

    /**
     * Result of a profile picture upload: the download URL on success or a message on failure.
     */
    public interface OnProfileImageUrlCallback {
        void onSuccess(String imageUrl);
        void onError(String errorMsg);
    }
}
