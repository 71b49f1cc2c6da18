// Stand-in for the Firebase Realtime Database API (com.google.firebase.database.DatabaseException):
// thrown for an invalid path or key, and for a value that cannot be written or mapped to a class.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    DatabaseException(String message) {
        super(message);
    }

    DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
