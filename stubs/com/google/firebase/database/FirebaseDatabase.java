// Stand-in for the Firebase Realtime Database API (com.google.firebase.database.FirebaseDatabase):
// the entry point to a database that lives in memory in this process. There is one tree per process,
// whatever URL is asked for, so the app and a test reach the same data; nothing goes over a network.
package com.google.firebase.database;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /**
     * The URL names the real database; here all URLs share the one in-memory tree.
     */
    public static FirebaseDatabase getInstance(String url) {
        return getInstance();
    }

    /**
     * The root of the tree.
     */
    public DatabaseReference getReference() {
        return new DatabaseReference(new String[0]);
    }
}
