// Stand-in for the Firebase Realtime Database API (com.google.firebase.database.DatabaseError):
// the reason a listener was cancelled. The in-memory database has no security rules and no network,
// so it never cancels a listener; the type exists for the listeners' onCancelled signature.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    private final String details;

    DatabaseError(String message, String details) {
        this.message = message;
        this.details = details;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }
}
