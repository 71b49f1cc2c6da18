/*
 * Firebase Realtime Database record for one shared session replay. @PropertyName maps each field
 * to its snake_case key, and @IgnoreExtraProperties lets stored keys that have no field be skipped
 * on read.
 */
package com.dradetra.magictags.application.data;

import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.PropertyName;

import java.io.Serializable;

@IgnoreExtraProperties
public class SessionReplays implements Serializable {
    @PropertyName("author_username")
    public String userName;

    @PropertyName("author_uid")
    public String userUID;

    @PropertyName("replay_uid")
    public String replayUID;

    @PropertyName("replay_url")
    public String replayURL;

    @PropertyName("thumbnail_url")
    public String thumbnailURL;

    @PropertyName("report_count")
    public int reportCount;

    @PropertyName("timestamp")
    public long timeStamp;

    /**
     * The negated timestamp, stored separately so ascending queries return the newest first.
     */
    @PropertyName("neg_timestamp")
    public long negTimeStamp;

    @PropertyName("session_url")
    public String sessionURL;

    /**
     * Empty constructor used by Firebase when it rebuilds a record from the database.
     */
    public SessionReplays() {

    }

    /**
     * Sets every field except replayUID, which stays null until it is assigned directly.
     */
    public SessionReplays(String authorUID, String authorUserName, String replayURL, String thumbnailURL, int reportCount, long timeStamp, long negTimeStamp, String sessionURL) {
        this.userUID = authorUID;
        this.userName = authorUserName;
        this.replayURL = replayURL;
        this.thumbnailURL = thumbnailURL;
        this.reportCount = reportCount;
        this.timeStamp = timeStamp;
        this.negTimeStamp = negTimeStamp;
        this.sessionURL = sessionURL;
    }
}
