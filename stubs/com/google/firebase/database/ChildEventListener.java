// Stand-in for the Firebase Realtime Database API (com.google.firebase.database.ChildEventListener):
// gets one event per child of a location or query that is added, changed, removed or moved. The
// String argument is the key of the child that now precedes it in the order, or null if it is first.
package com.google.firebase.database;

public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
