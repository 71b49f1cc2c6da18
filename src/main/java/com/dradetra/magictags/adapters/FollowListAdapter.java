/*
 * Binds a list of searched users into rows that show a photo, the username, the full name and a
 * Follow/Unfollow button. The button state on each row comes from whether that user's uid is a key
 * in the followingMap passed to the constructor. That state is kept on the button as a tag holding
 * one of two Integer constants. Tapping the button flips the tag and the label. It also asks the
 * shared account manager, reached through AnalyticsApplication, to add or remove the follow for
 * the logged-in user's uid.
 */
package com.dradetra.magictags.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dradetra.magictags.R;
import com.dradetra.magictags.application.AnalyticsApplication;
import com.dradetra.magictags.application.ThyngAccountManager;
import com.dradetra.magictags.application.data.UserSearch;
import com.dradetra.magictags.application.data.Users;

import java.util.HashMap;
import java.util.List;

/**
 * The main data adapter class to display various {@link UserSearch} views on the screen.
 */
public class FollowListAdapter extends RecyclerView.Adapter<FollowListAdapter.FollowListViewHolder> {

    private List<UserSearch> userList;
    private Context mContext;
    /**
     * Tag values for the action button. onClick compares the tag by reference, which matches
     * because setTag stores these same boxed objects.
     */
    private static final Integer followed = 1;
    private static final Integer notFollowed = 2;
    private Users loggedInUserProfile;
    /**
     * Keyed by uid. isUserFollowed only checks whether a key is present and never reads the
     * values.
     */
    private HashMap<String,UserSearch> followingMap;

    /**
     * Creates an instance of {@link FollowListAdapter}.
     * @param context The context in which this view is displayed.
     * @param userSearchList List of {@link UserSearch}.
     * @param loggedInUserProfile The {@link Users} profile info of the logged in user.
     */
    public FollowListAdapter(Context context, List<UserSearch> userSearchList, Users loggedInUserProfile, HashMap<String,UserSearch> followingMap) {
        this.mContext = context;
        this.userList = userSearchList;
        this.loggedInUserProfile = loggedInUserProfile;
        this.followingMap = followingMap;
    }

    @Override
    public FollowListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.follow_list_item, parent, false);
        return new FollowListViewHolder(convertView);
    }

    @Override
    public int getItemCount() {
        // A null list shows as an empty list instead of failing.
        return (null == userList) ? 0 : userList.size();
    }

    @Override
    public void onBindViewHolder(FollowListViewHolder viewHolder, int position) {
        final UserSearch selectedUserProfile = userList.get(position);
        // Stored on the holder so that its click handler acts on the user bound to this row at the
        // moment of the tap.
        viewHolder.selectedUserProfile = selectedUserProfile;
        viewHolder.userName = selectedUserProfile.username;
        viewHolder.imageUrl = selectedUserProfile.profileImageUrl;
        // When there is no URL, the placeholder is set explicitly so that a recycled row does not
        // keep another user's image.
        if(viewHolder.imageUrl != null) {
            Glide.with(mContext).load(viewHolder.imageUrl).into(viewHolder.rowImage);
        } else {
            viewHolder.rowImage.setImageResource(R.drawable.profile_image_placeholder);
        }
        viewHolder.rowName.setText(viewHolder.userName);
        String combinedName;
        // Example: first "Ana" and last "Li" give "Ana Li". If only one name is present, that name
        // is used alone.
        if(selectedUserProfile.firstName != null && selectedUserProfile.lastName != null) {
            combinedName = selectedUserProfile.firstName + " " + selectedUserProfile.lastName;
        } else if(selectedUserProfile.firstName != null){
            combinedName = selectedUserProfile.firstName;
        } else {
            combinedName = selectedUserProfile.lastName;
        }
        // When both names are null, setText is skipped.
        if(combinedName!=null) {
            viewHolder.rowFullName.setText(combinedName);
        }
        // The label and the tag are set together so that onClick reads the same state the user
        // sees.
        boolean isUserFollowed = isUserFollowed(selectedUserProfile);
        if(isUserFollowed){
            viewHolder.rowButton.setText("Unfollow");
            viewHolder.rowButton.setTag(followed);
        }else{
            viewHolder.rowButton.setText("Follow");
            viewHolder.rowButton.setTag(notFollowed);
        }
    }

    private boolean isUserFollowed(UserSearch user){
        boolean isFollowed = false;
        // Returns false when there is no logged-in profile or when the map is null or empty,
        // whatever the uid.
        if(loggedInUserProfile != null && followingMap != null && !followingMap.isEmpty()){
            if(followingMap.containsKey(user.uid)) isFollowed = true;
        }
        return isFollowed;
    }

    public class FollowListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        UserSearch selectedUserProfile;
        String imageUrl;
        String userName;
        ImageView rowImage;
        TextView rowName;
        TextView rowFullName;
        Button rowButton;

        public FollowListViewHolder(View itemView) {
            super(itemView);
            rowImage = itemView.findViewById(R.id.userImage);
            rowName = itemView.findViewById(R.id.userName);
            rowButton = itemView.findViewById(R.id.actionBtn);
            rowFullName = itemView.findViewById(R.id.fullName);
            // The button and the whole row share this listener, but only clicks on the button id
            // do anything.
            rowButton.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(R.id.actionBtn == v.getId()) {
                // Reference comparison with the constants that onBindViewHolder or an earlier
                // click stored through setTag.
                if(v.getTag() == followed){
                    if(removeFromFollowing(selectedUserProfile)) {
                        rowButton.setText(R.string.follow_list_btn_name_follow);
                        rowButton.setTag(notFollowed);
                    }else{
                        Toast.makeText(mContext, "Unable to unfollow this person.", Toast.LENGTH_LONG).show();
                    }
                }else if (v.getTag() == notFollowed){
                    // Requests the follow and switches the row to Unfollow without waiting for any
                    // result.
                    addToFollowing(selectedUserProfile);
                    rowButton.setText(R.string.follow_list_btn_name_unfollow);
                    rowButton.setTag(followed);
                }
            }

        }
    }

    private void addToFollowing(UserSearch followingUser){
        ThyngAccountManager thyngAccountManager = AnalyticsApplication.getAccountManager();
        // Requires loggedInUserProfile to be non-null, because its uid is read here.
        thyngAccountManager.addFollowingToUser(this.loggedInUserProfile.uid, followingUser.uid);
    }

    /**
     * Returns true as soon as removeFollowingFromUser returns.
     */
    private boolean removeFromFollowing(UserSearch followingUser){
        ThyngAccountManager thyngAccountManager = AnalyticsApplication.getAccountManager();
        thyngAccountManager.removeFollowingFromUser(this.loggedInUserProfile.uid, followingUser.uid);
        return true;
    }
}
