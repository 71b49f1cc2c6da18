// Stand-in for the Firebase Realtime Database API (com.google.firebase.database.ValueEventListener):
// gets the whole data at a location or query, first when added and again after each change.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
