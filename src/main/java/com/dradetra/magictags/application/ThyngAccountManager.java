/*
 * Keeps the signed-in Thyng user as a process-wide instance and is the one place the app reads and
 * writes that user's profile, search entry and follow relations in the realtime database. The
 * constructor restores the saved fields and publishes itself through getInstance, so it must run
 * before any caller uses the shared instance. Login and account creation are handed to
 * ThyngAccountApi. Profile loads arrive through single-value reads, which fill the profile cache
 * only if the uid still matches the current guid. Follow lists and counts are live listeners kept
 * by uid in four maps, so each register call replaces the earlier one for that uid and each
 * unregister detaches it from the database.
 */
package com.dradetra.magictags.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dradetra.magictags.application.api.ThyngAccountApi;
import com.dradetra.magictags.application.data.UserSearch;
import com.dradetra.magictags.application.data.Users;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * The logged-in Thyng user and their social data. Name, email and GUID are kept in
 * SharedPreferences so a login survives an app restart; the profile (users/<uid>), the search
 * entry (user_search/<uid>) and the follow lists live in the database.
 */
public class ThyngAccountManager {

    private static final String ACCOUNT_PREFS_NAME = "thyng_account_prefs";
    private static final String USER_NAME_KEY = "user_name";
    private static final String USER_EMAIL_KEY = "user_email";
    private static final String USER_GUID_KEY = "user_guid";

    private static final String USER_SEARCH_TREE_NAME = "user_search";
    private static final String FOLLOWERS_NODE_NAME = "followers";
    private static final String FIRST_NAME_FIELD = "first_name";
    private static final String LAST_NAME_FIELD = "last_name";
    private static final String SEARCHABLE_USERNAME_FIELD = "searchable_username";
    private static final String ORDER_FIELD = "order";

    /**
     * The query applies this limit before the current user is filtered out, so a suggestion list
     * holds 49 entries when that user is among the first 50 and 50 otherwise.
     */
    private static final int SUGGESTED_USERS_AMOUNT = 50;

    /**
     * Set by the constructor, not created lazily: getInstance returns null until a
     * ThyngAccountManager is built, and the last one built replaces any earlier one.
     */
    private static ThyngAccountManager instance;

    private SharedPreferences sharedPrefs;

    /**
     * Non-null exactly when a user is logged in; isLoggedIn and getCurrentUserName both go by it.
     */
    private ThyngUser currentUser;

    /**
     * Saved and restored apart from the user, and read back only when a user name was saved;
     * getUserProfileData and addUserProfileEntryIfNotExist compare their replies against it.
     */
    private String currentUserGuid;

    /**
     * In-memory copy of users/<uid> for the current user; it is not persisted, so it stays null
     * after a restart until a profile load completes.
     */
    private Users userProfile;

    // Live database listeners, keyed by the uid they watch
    private final Map<String, DatabaseListener> followerListeners = new HashMap<>();
    /**
     * The four registries are kept apart, so a follower list and a follower count for the same uid
     * can both be live without one replacing the other.
     */
    private final Map<String, DatabaseListener> followingListeners = new HashMap<>();
    private final Map<String, DatabaseListener> followerCountListeners = new HashMap<>();
    private final Map<String, DatabaseListener> followingCountListeners = new HashMap<>();

    /**
     * Restores the user saved by an earlier login and becomes the shared instance.
     */
    public ThyngAccountManager(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app; logoutUser clears every key in
        // it.
        sharedPrefs = context.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);

        String userName = sharedPrefs.getString(USER_NAME_KEY, null);
        if (userName != null) {
            // Whether a user is restored depends only on the saved name; the email may come back
            // null if it was never stored.
            currentUser = new ThyngUser(userName, sharedPrefs.getString(USER_EMAIL_KEY, null));
            currentUserGuid = sharedPrefs.getString(USER_GUID_KEY, null);
        }

        instance = this;
    }

    public static ThyngAccountManager getInstance() {
        return instance;
    }

    /** Current user */

    public ThyngUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Persists only name and email, since the guid has its own setter, so a later restart restores
     * both only if both were called. A null user throws a NullPointerException here, because its
     * fields are read.
     */
    public void setCurrentUser(ThyngUser user) {
        currentUser = user;
        sharedPrefs.edit()
                .putString(USER_NAME_KEY, user.userName)
                .putString(USER_EMAIL_KEY, user.email)
                .apply();
    }

    public String getCurrentUserName() {
        return (currentUser != null) ? currentUser.getUserName() : null;
    }

    public String getCurrentUserGuid() {
        return currentUserGuid;
    }

    public void setCurrentUserGuid(String uid) {
        currentUserGuid = uid;
        // apply writes asynchronously, but the field is set at once, so getCurrentUserGuid returns
        // the new value before the write lands.
        sharedPrefs.edit().putString(USER_GUID_KEY, uid).apply();
    }

    public boolean isLoggedIn() {
        return currentUser != null;
    }

    /** Account service */

    public void loginUser(String userName, String password, ThyngAccountApi.ThyngAccountResponseCallback callback) {
        // Each call uses a fresh ThyngAccountApi and reports only to the given callback; the
        // current user is not set here.
        new ThyngAccountApi().userLogin(userName, password, callback);
    }

    public void createUser(String userName, String password, String email, ThyngAccountApi.ThyngAccountResponseCallback callback) {
        new ThyngAccountApi().userCreate(userName, password, email, callback);
    }

    public void userGuid(String userName, ThyngAccountApi.ThyngUserGuidCallback callback) {
        new ThyngAccountApi().userGuid(userName, callback);
    }

    /**
     * Clears the whole preferences file rather than the three keys and drops the profile cache;
     * the listeners in the four registries are not touched here.
     */
    public void logoutUser() {
        currentUser = null;
        currentUserGuid = null;
        userProfile = null;
        sharedPrefs.edit().clear().apply();
    }

    /** Profile */

    public Users getUserProfile() {
        return userProfile;
    }

    /**
     * Loads users/<uid> into the profile cache. A reply for someone other than the current user
     * (e.g. after a logout) is dropped.
     */
    public void getUserProfileData(final String uid) {
        ThyngDatabaseManager.getInstance().getUserProfileEntryRef(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Users profile = dataSnapshot.getValue(Users.class);
                // The guid is read when the reply arrives, not when the request was made, so a
                // logout or a switch of account in between discards the result.
                if (profile != null && uid.equals(currentUserGuid)) {
                    userProfile = profile;
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Timber.e("Error loading user profile: " + databaseError.getMessage());
            }
        });
    }

    /**
     * Creates users/<uid> and user_search/<uid> for a user seen for the first time, then caches
     * the profile (new or existing) for the current user.
     */
    public void addUserProfileEntryIfNotExist(final String uid, final String userName, final boolean enabled) {
        // An empty or null uid returns at once with no read, so no entry is created under an empty
        // key.
        if (TextUtils.isEmpty(uid)) return;

        final ThyngDatabaseManager databaseManager = ThyngDatabaseManager.getInstance();
        databaseManager.getUserProfileEntryRef(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Users profile = dataSnapshot.getValue(Users.class);
                // Only a missing profile triggers the two writes. For uid u1 named ann, a first
                // call writes users/u1 and user_search/u1, and a later call just caches the
                // existing profile with its names and image untouched.
                if (profile == null) {
                    profile = new Users(uid, userName, enabled);
                    databaseManager.getUserProfileEntryRef(uid).setValue(profile);
                    databaseManager.getUserSearchEntryRef(uid).setValue(new UserSearch(uid, userName));
                }
                if (uid.equals(currentUserGuid)) {
                    userProfile = profile;
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Timber.e("Error checking user profile entry: " + databaseError.getMessage());
            }
        });
    }

    /**
     * Saves the names in the profile and in the search entry (shown in the follow lists).
     */
    public void updateUserProfileData(String uid, String firstName, String lastName) {
        // Writes only the two name children of each entry, so other fields such as the image URL
        // and the follow lists stay as they are; the cache is left to updateUserProfile.
        ThyngDatabaseManager databaseManager = ThyngDatabaseManager.getInstance();
        databaseManager.getUserProfileEntryRef(uid).child(FIRST_NAME_FIELD).setValue(firstName);
        databaseManager.getUserProfileEntryRef(uid).child(LAST_NAME_FIELD).setValue(lastName);
        databaseManager.getUserSearchEntryRef(uid).child(FIRST_NAME_FIELD).setValue(firstName);
        databaseManager.getUserSearchEntryRef(uid).child(LAST_NAME_FIELD).setValue(lastName);
    }

    /**
     * Updates the cached profile's names.
     */
    public void updateUserProfile(String firstName, String lastName) {
        // Does nothing when no profile is cached; it changes memory only and saves nothing.
        if (userProfile != null) {
            userProfile.firstName = firstName;
            userProfile.lastName = lastName;
        }
    }

    public void updateUsersProfileImageUrl(String uid, String imageUrl) {
        ThyngDatabaseManager databaseManager = ThyngDatabaseManager.getInstance();
        databaseManager.updateUsersProfileImageUrlRef(uid).setValue(imageUrl);
        databaseManager.updateUsersSearchProfileImageUrlRef(uid).setValue(imageUrl);
        // The cache changes only for the user whose profile it holds, so setting another user's
        // image leaves it alone; the two database writes happen either way.
        if (userProfile != null && uid.equals(userProfile.uid)) {
            userProfile.profile_image_url = imageUrl;
        }
    }

    /** Following */

    /**
     * The follow is stored on both sides: users/<me>/following/<them> and
     * users/<them>/followers/<me>.
     */
    public void addFollowingToUser(String userUid, String followingUid) {
        ThyngDatabaseManager databaseManager = ThyngDatabaseManager.getInstance();
        // Both sides store the value true, so a repeated follow rewrites the same keys and still
        // leaves one entry on each side.
        databaseManager.followingDatabaseRefForUser(userUid).child(followingUid).setValue(true);
        followersRef(followingUid).child(userUid).setValue(true);
    }

    public void removeFollowingFromUser(String userUid, String followingUid) {
        ThyngDatabaseManager databaseManager = ThyngDatabaseManager.getInstance();
        // Removes both sides, mirroring addFollowingToUser; removing a follow that doesn't exist
        // leaves the data unchanged.
        databaseManager.followingDatabaseRefForUser(userUid).child(followingUid).removeValue();
        followersRef(followingUid).child(userUid).removeValue();
    }

    public void registerFollowerForUID(String uid, UpdateListCallback callback) {
        registerUserList(followerListeners, uid, followersRef(uid), callback);
    }

    public void unregisterFollowerForUID(String uid) {
        unregister(followerListeners, uid);
    }

    public void registerFollowingForUID(String uid, UpdateListCallback callback) {
        registerUserList(followingListeners, uid, ThyngDatabaseManager.getInstance().followingDatabaseRefForUser(uid), callback);
    }

    public void unregisterFollowingForUID(String uid) {
        unregister(followingListeners, uid);
    }

    public void registerProfileFollowerCount(String uid, UpdateFollowCountsCallback callback) {
        registerCount(followerCountListeners, uid, followersRef(uid), callback);
    }

    public void unregisterProfileFollowerCount(String uid) {
        unregister(followerCountListeners, uid);
    }

    public void registerProfileFollowingCount(String uid, UpdateFollowCountsCallback callback) {
        registerCount(followingCountListeners, uid, ThyngDatabaseManager.getInstance().followingDatabaseRefForUser(uid), callback);
    }

    public void unregisterProfileFollowingCount(String uid) {
        unregister(followingCountListeners, uid);
    }

    /** Finding users */

    /**
     * Users whose lower-case name starts with the given text.
     */
    public void getSearchForUsersStartingWith(String startsWith, UpdateAllUsersListCallback callback) {
        // The suffix U+F8FF sorts after most characters, so the range covers every value that
        // begins with the text: for ann it includes anna and annie but not ano. The text is used
        // as given, with no change of case here.
        Query query = userSearchTreeRef().orderByChild(SEARCHABLE_USERNAME_FIELD)
                .startAt(startsWith).endAt(startsWith + "\uf8ff");
        loadUserList(query, null, callback);
    }

    /**
     * The first users by their "order" field, without the current user.
     */
    public void getSuggestedUsers(UpdateAllUsersListCallback callback) {
        Query query = userSearchTreeRef().orderByChild(ORDER_FIELD).limitToFirst(SUGGESTED_USERS_AMOUNT);
        // Passing the current guid drops that user from the results after the 50 are fetched.
        loadUserList(query, currentUserGuid, callback);
    }

    /** Helper Methods: */

    private DatabaseReference followersRef(String uid) {
        // followers sits inside users/<uid>, while following has its own reference from
        // ThyngDatabaseManager.
        return ThyngDatabaseManager.getInstance().getUserProfileEntryRef(uid).child(FOLLOWERS_NODE_NAME);
    }

    private DatabaseReference userSearchTreeRef() {
        return ThyngDatabaseManager.getInstance().getThyngDatabaseRef().child(USER_SEARCH_TREE_NAME);
    }

    private void loadUserList(Query query, final String excludedUid, final UpdateAllUsersListCallback callback) {
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Children arrive in query order, so the list keeps the ordering by searchable
                // name or by the order field.
                List<UserSearch> usersList = new ArrayList<>();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    UserSearch user = child.getValue(UserSearch.class);
                    // Entries that fail to map are skipped; a null excludedUid keeps every entry.
                    if (user != null && (excludedUid == null || !excludedUid.equals(user.uid))) {
                        usersList.add(user);
                    }
                }
                // On success the list is handed over before the in-progress flag is cleared; an
                // empty result still calls onUpdate with an empty list.
                callback.onUpdate(usersList);
                callback.setSearchInProgress(false);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Timber.e("Error loading users: " + databaseError.getMessage());
                // On failure onUpdate is not called, so the caller keeps its previous list and
                // only the progress flag changes.
                callback.setSearchInProgress(false);
            }
        });
    }

    /**
     * Watches a uid -> true list (followers or following): each added uid is looked up in
     * user_search and handed on, each removed uid is passed on as is.
     */
    private void registerUserList(Map<String, DatabaseListener> registry, String uid, DatabaseReference ref, final UpdateListCallback callback) {
        // Removing any earlier listener first keeps one live listener per uid in this registry;
        // registering the same uid twice replaces the first callback.
        unregister(registry, uid);

        ChildEventListener listener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                // onChildAdded also fires once for each child already present when the listener is
                // attached, so the first pass fills the list. Each uid costs one extra read of
                // user_search/<uid>, and onAdd calls come as those reads finish.
                ThyngDatabaseManager.getInstance().getUserSearchEntryRef(dataSnapshot.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot userSnapshot) {
                        UserSearch user = userSnapshot.getValue(UserSearch.class);
                        // A uid without a search entry produces no onAdd, yet its removal still
                        // produces onRemove, so callers can get removals for uids they never saw.
                        if (user != null) {
                            callback.onAdd(user);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Timber.e("Error loading user: " + databaseError.getMessage());
                    }
                });
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {}

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // Only the key is passed, since the entry is gone; callers match it against
                // UserSearch.uid.
                callback.onRemove(dataSnapshot.getKey());
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {}

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Timber.e("Error watching follow list: " + databaseError.getMessage());
            }
        };
        ref.addChildEventListener(listener);
        registry.put(uid, new DatabaseListener(ref, null, listener));
    }

    private void registerCount(Map<String, DatabaseListener> registry, String uid, DatabaseReference ref, final UpdateFollowCountsCallback callback) {
        unregister(registry, uid);

        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Counts the node's children, e.g. followers {a: true, b: true} gives 2, and a
                // missing node gives 0. It fires once on attach and again after each change.
                callback.onSetCount(dataSnapshot.getChildrenCount());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Timber.e("Error watching follow count: " + databaseError.getMessage());
            }
        };
        // A value listener re-sends the whole count after every add or remove rather than a delta.
        ref.addValueEventListener(listener);
        registry.put(uid, new DatabaseListener(ref, listener, null));
    }

    private void unregister(Map<String, DatabaseListener> registry, String uid) {
        // Removing from the map first means a second unregister for the same uid finds nothing and
        // does nothing.
        DatabaseListener registered = registry.remove(uid);
        if (registered != null) {
            registered.remove();
        }
    }

    /**
     * A listener together with the reference it was added to.
     */
    private static class DatabaseListener {
        /**
         * Exactly one of the two listeners is set, by registerCount or registerUserList. The
         * reference is the one the listener was added to, because it must be removed from that
         * same reference.
         */
        private final DatabaseReference ref;
        private final ValueEventListener valueListener;
        private final ChildEventListener childListener;

        DatabaseListener(DatabaseReference ref, ValueEventListener valueListener, ChildEventListener childListener) {
            this.ref = ref;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }

        void remove() {
            // A non-null value listener decides which removeEventListener overload is used;
            // otherwise the child listener is the one that was added.
            if (valueListener != null) {
                ref.removeEventListener(valueListener);
            } else {
                ref.removeEventListener(childListener);
            }
        }
    }

    /** Types */

    public static class ThyngUser {
        /**
         * setCurrentUser reads this directly, which the enclosing class may do with a private
         * field; email has no getter and is only saved to preferences.
         */
        private String userName;
        private String email;

        public ThyngUser(String userName, String email) {
            this.userName = userName;
            this.email = email;
        }

        public String getUserName() {
            return userName;
        }
    }

    /**
     * Incremental follow-list updates: one onAdd for each user whose search entry loads, and one
     * onRemove for each removed uid.
     */
    public interface UpdateListCallback {
        void onAdd(UserSearch userSearch);

        void onRemove(String uid);
    }

    /**
     * One-shot results for search and suggestions; setSearchInProgress(false) follows every reply,
     * success or failure.
     */
    public interface UpdateAllUsersListCallback {
        void onUpdate(List<UserSearch> usersList);

        void setSearchInProgress(boolean whether);
    }

    /**
     * Receives the full count after each change, as the long from getChildrenCount.
     */
    public interface UpdateFollowCountsCallback {
        void onSetCount(long followCount);
    }
}
