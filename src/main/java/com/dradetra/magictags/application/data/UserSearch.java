/*
 * Firebase database record in which @PropertyName maps each public field to a snake_case key, and
 * stored keys with no matching field are ignored on read. Both constructors that take a name set
 * searchableUsername to that name in lowercase, while the no-argument one leaves it null.
 */
package com.dradetra.magictags.application.data;

import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.PropertyName;

@IgnoreExtraProperties
public class UserSearch {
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
    public String profileImageUrl;
    @PropertyName("order")
    public int order;

    public UserSearch() {
        // Default constructor required for calls to DataSnapshot.getValue(UserSearch.class)
    }

    /**
     * Leaves order at 0 and the first name, last name and image fields null.
     */
    public UserSearch(String uid, String userName) {
        this.uid = uid;
        this.username = userName;
        // userName must not be null, since toLowerCase is called on it; for example "JaneDoe" is
        // stored as "janedoe".
        this.searchableUsername = userName.toLowerCase();
    }

    public UserSearch(String uid, String userName, String fName, String lName, String profileImageUrl) {
        this.uid = uid;
        this.username = userName;
        this.firstName = fName;
        this.lastName = lName;
        this.profileImageUrl = profileImageUrl;
        this.searchableUsername = userName.toLowerCase();
    }
}
