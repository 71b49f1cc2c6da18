/*
 * Holds one shared Firebase Realtime Database root reference and builds references to fixed paths
 * under it, such as user profiles, search entries, follow lists, session replays, hosted AR
 * objects and global objects. Most getters only build a path, and callers attach listeners or
 * write values themselves. Constructing the single instance also attaches a listener that keeps an
 * in-memory list of enabled slider items in step with the database. That list is empty until the
 * first snapshot arrives. The id-taking getters from getSessionReplayReferenceForID on return null
 * for a null or empty id, so their callers must check for null.
 */
package com.dradetra.magictags.application;

import android.text.TextUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dradetra.magictags.application.data.ThyngSliderItem;
import com.dradetra.magictags.application.data.UserSearch;
import com.dradetra.magictags.application.data.Users;
import com.dradetra.magictags.surfaces.hosting.HostedARObjectUpdateListener;

import java.util.ArrayList;
import java.util.List;

public class ThyngDatabaseManager {

    /**
     * These are path segments and field keys under the root. Both the users tree and the
     * user_search tree hold a profile_image_url child, and each is reached by its own getter.
     */
    private static final String FOLLOWING_NODE_NAME         = "following";

    private static final String FOLLOWERS_NODE_NAME         = "followers";

    private static final String USERS_TREE_NAME             = "users";

    private static final String USER_SEARCH_TREE_NAME       = "user_search";

    private static final String SESSION_REPLAYS_TREE_NAME   = "session_replays";

    private static final String SESSION_REPLAY_REPORTS_TREE_NAME = "session_replay_reports";

    /**
     * The constant names do not match the path text. getUserHostedObjectsReference uses
     * "view_relative_objects", while getWorldOSHostedObjectsReference uses
     * "world_os_user_objects".
     */
    private static final String WORLD_OS_USER_OBJECT_TREE   = "view_relative_objects";

    private static final String WORLD_OS_HOSTED_OBJECTS_TREE = "world_os_user_objects";

    private static final String GLOBAL_USER_OBJECTS_TREE    = "global_user_objects";

    private static final String PROFILE_IMAGE_URL           = "profile_image_url";

    private static final String FIRST_NAME_FIELD            = "first_name";

    private static final String LAST_NAME_FIELD             = "last_name";

    private static final String USERS_SESSION_URL_FIELD     = "session_url";

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ThyngDatabaseManager instance;

    private HostedARObjectUpdateListener worldOSHostedCallback;

    private FirebaseDatabase database;

    private DatabaseReference thyngDatabaseRef;

    private Users userData;

    private List<UserSearch> allUserList;

    /**
     * One list object lasts for the manager's whole life. Snapshots clear and refill it in place,
     * so references handed out earlier see every update.
     */
    private List<ThyngSliderItem> thyngSliderList = new ArrayList<ThyngSliderItem>();

    /**
     * The root reference must be assigned before updateThyngSliderData runs, because that method
     * reads thyngDatabaseRef.
     */
    private ThyngDatabaseManager() {
        database = FirebaseDatabase.getInstance("https://app-database.example/");
        thyngDatabaseRef = database.getReference();
        updateThyngSliderData();
    }

    public static ThyngDatabaseManager getInstance() {
        if (instance == null) {
            instance = new ThyngDatabaseManager();
        }
        return instance;
    }

    /**
     * addValueEventListener stays attached and fires on every change under the slider node. Each
     * extra call attaches another listener that clears and refills the same list.
     */
    public void updateThyngSliderData() {
        // Rebuilds the slider list from the enabled items, sorted by their "order" field
        thyngDatabaseRef.child("thyng_image_slider_gifs").orderByChild("order").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Clearing first makes each snapshot replace the list instead of adding to it. For
                // example, items with order 1, 2 and 3 where item 2 is disabled yield the list [1,
                // 3].
                thyngSliderList.clear();
                for(DataSnapshot child : dataSnapshot.getChildren()) {
                    ThyngSliderItem item = child.getValue(ThyngSliderItem.class);
                    if(item.enabled) {
                        thyngSliderList.add(item);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }

    /**
     * This returns the live list, not a copy, so its contents change whenever a new snapshot
     * arrives.
     */
    public List<ThyngSliderItem> getThyngSliderList() {
        return thyngSliderList;
    }

    public DatabaseReference getUserDataByUidRef(String uid) {
        return thyngDatabaseRef.child(USERS_TREE_NAME).child(uid);
    }

    public DatabaseReference getThyngDatabaseRef() {
        return thyngDatabaseRef;
    }

    /**
     * The path is users/<UID>/following.
     */
    public DatabaseReference followingDatabaseRefForUser(String UID) {
        return thyngDatabaseRef.child(USERS_TREE_NAME).child(UID).child(FOLLOWING_NODE_NAME);
    }

    public DatabaseReference updateUsersProfileImageUrlRef(String userID) {
        return thyngDatabaseRef.child(USERS_TREE_NAME).child(userID).child(PROFILE_IMAGE_URL);
    }

    public DatabaseReference updateUsersSearchProfileImageUrlRef(String userID) {
        return thyngDatabaseRef.child(USER_SEARCH_TREE_NAME).child(userID).child(PROFILE_IMAGE_URL);
    }

    public DatabaseReference getUserProfileEntryRef(String userID) {
        return thyngDatabaseRef.child(USERS_TREE_NAME).child(userID);
    }

    public DatabaseReference getUserSearchEntryRef(String userID) {
        return thyngDatabaseRef.child(USER_SEARCH_TREE_NAME).child(userID);
    }

    public DatabaseReference getUserProfileTreeRef() {
        return thyngDatabaseRef.child(USERS_TREE_NAME);
    }

    /**
     * Returns null for a null or empty id, so the caller must check before attaching a listener.
     */
    public DatabaseReference getSessionReplayReferenceForID(String replayID) {
        if(TextUtils.isEmpty(replayID)) return null;
        return thyngDatabaseRef.child(SESSION_REPLAYS_TREE_NAME).child(replayID);
    }

    /**
     * removeValue deletes the replay node and everything under it. A null or empty id does
     * nothing.
     */
    public void deleteSessionReplayID(String replayID) {
        if(!TextUtils.isEmpty(replayID)) {
            thyngDatabaseRef.child(SESSION_REPLAYS_TREE_NAME).child(replayID).removeValue();
        }
    }

    public void deleteSessionReplayReportID(String replayID) {
        if(!TextUtils.isEmpty(replayID)) {
            thyngDatabaseRef.child(SESSION_REPLAY_REPORTS_TREE_NAME).child(replayID).removeValue();
        }
    }

    /**
     * The path is view_relative_objects/<userID>, and the method returns null for a null or empty
     * id.
     */
    public DatabaseReference getUserHostedObjectsReference(String userID) {
        if(TextUtils.isEmpty(userID)) return null;
        return thyngDatabaseRef.child(WORLD_OS_USER_OBJECT_TREE).child(userID);

    }

    public DatabaseReference getWorldOSHostedObjectsReference(String userID) {
        if(TextUtils.isEmpty(userID)) return null;
        return thyngDatabaseRef.child(WORLD_OS_HOSTED_OBJECTS_TREE).child(userID);
    }

    /**
     * The path is users/<userID>/session_url, and the method returns null for a null or empty id.
     */
    public DatabaseReference updateUsersSessionUrlReference(String userID) {
        if(TextUtils.isEmpty(userID)) return null;
        return thyngDatabaseRef.child(USERS_TREE_NAME).child(userID).child(USERS_SESSION_URL_FIELD);
    }

    /**
     * This points at the whole global_user_objects tree, with no per-user child.
     */
    public DatabaseReference getAllGlobalUserObjectsReference() {
        return thyngDatabaseRef.child(GLOBAL_USER_OBJECTS_TREE);
    }
}
