/*
 * Firebase account record in which @PropertyName maps public fields to snake_case keys, and
 * unknown stored keys are ignored on read. following and followers are maps from string keys to
 * Boolean values. Unlike UserSearch, this constructor never sets searchable_username.
 */
package com.dradetra.magictags.application.data;

import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.PropertyName;

import java.util.Map;

@IgnoreExtraProperties
public class Users {
    @PropertyName("username")
    public String username;
    @PropertyName("searchable_username")
    public String searchableUsername;
    @PropertyName("uid")
    public String uid;
    @PropertyName("first_name")
    public String firstName;
    @PropertyName("last_name")
    public String lastName;
    @PropertyName("profile_image_url")
    public String profile_image_url;
    @PropertyName("session_url")
    public String sessionUrl;
    @PropertyName("enabled")
    public boolean enabled;
    @PropertyName("following")
    public Map<String, Boolean> following;
    @PropertyName("followers")
    public Map<String, Boolean> followers;

    public Users() {
        // Default constructor required for calls to DataSnapshot.getValue(Users.class)
    }

    /**
     * following and followers stay null here rather than empty, so callers must check them before
     * use.
     */
    public Users(String uid, String userName, boolean enabled) {
        this.uid = uid;
        this.username = userName;
        this.enabled = enabled;
    }
}
